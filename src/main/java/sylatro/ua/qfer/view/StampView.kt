/*
 * Contract for one loaded Stamp plus favourite and unfavourite notifications.
 */
package sylatro.ua.qfer.view

import sylatro.ua.qfer.response.Stamp

interface StampView {
    fun offerLoaded(stamp: Stamp)
    fun favourited()
    fun unfavourited()
}
