/*
 * Sorts elements by ascending Tag orderNr, casting each element to Tag.
 */
package sylatro.ua.qfer.fragment

import java.util.Comparator
import sylatro.ua.qfer.response.Tag

class TagOrderComparator<T> : Comparator<T> {
    override fun compare(o1: T, o2: T) = compareValues((o1 as Tag).orderNr, (o2 as Tag).orderNr)
}
