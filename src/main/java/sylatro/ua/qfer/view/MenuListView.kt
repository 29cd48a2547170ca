/*
 * Contract signalling either a loaded menu OfferObject or a load error.
 */
package sylatro.ua.qfer.view

import sylatro.ua.qfer.response.OfferObject

interface MenuListView {
    fun menuLoaded(menuObject: OfferObject)
    fun menuLoadedError()
}
