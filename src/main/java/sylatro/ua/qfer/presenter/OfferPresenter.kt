/*
 * Three calls, all taking a nullable offer id: open, favourite and unfavourite.
 */
package sylatro.ua.qfer.presenter

interface OfferPresenter {
    fun openOffer(offerId: Int?)
    fun favourite(offerId: Int?)
    fun unfavourite(offerId: Int?)
}
