/*
 * Contract signalling either a loaded stamp OfferObject or a load error.
 */
package sylatro.ua.qfer.view

import sylatro.ua.qfer.response.OfferObject

interface StampListView {
    fun stampLoaded(stampObject: OfferObject)
    fun stampLoadedError()
}
