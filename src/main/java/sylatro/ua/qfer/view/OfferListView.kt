/*
 * Contract signalling either a loaded offer OfferObject or a load error.
 */
package sylatro.ua.qfer.view

import sylatro.ua.qfer.response.OfferObject

interface OfferListView {
    fun offerLoaded(offerObject: OfferObject)
    fun offerLoadedError()
}
