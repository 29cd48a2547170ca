/*
 * One paged call keyed by location id, category id, page and order type string.
 */
package sylatro.ua.qfer.presenter

interface MenuListPresenter {
    fun getLocationMenuItem(locationId: Int, categoryId: Int, page: Int, orderType: String)
}
