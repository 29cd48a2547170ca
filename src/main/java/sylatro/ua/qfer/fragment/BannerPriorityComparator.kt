/*
 * Orders elements by ascending Banner priority, casting each element to Banner before comparing.
 */
package sylatro.ua.qfer.fragment

import java.util.Comparator
import sylatro.ua.qfer.response.Banner

class BannerPriorityComparator<T> : Comparator<T> {
    override fun compare(o1: T, o2: T) = compareValues((o1 as Banner).priority, (o2 as Banner).priority)
}
