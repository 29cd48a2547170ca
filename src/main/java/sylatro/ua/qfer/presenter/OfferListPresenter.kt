/*
 * One paged call keyed by location id, filter string, page and order type.
 */
package sylatro.ua.qfer.presenter

interface OfferListPresenter {
    fun getLocationOffer(locationId: Int, filter: String, page: Int, orderType: String)
}
