/*
 * One paged call keyed by location id, filter string, page and order type.
 */
package sylatro.ua.qfer.presenter

interface StampListPresenter {
    fun getLocationStamp(locationId: Int, filter: String, page: Int, orderType: String)
}
