/*
 * Contract for one loaded Offer plus favourite and unfavourite notifications.
 */
package sylatro.ua.qfer.view

import sylatro.ua.qfer.response.Offer

interface OfferView {
    fun offerLoaded(offer: Offer)
    fun favourited()
    fun unfavourited()
}
