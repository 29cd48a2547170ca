/*
 * Delivery map contract taking restaurant locations, an address and toast messages; it does not
 * extend BaseView.
 */
package sylatro.ua.qfer.view

import java.util.ArrayList

import sylatro.ua.qfer.response.Restaurants

interface DeliveryMapPresenterView {
    fun checkOpenedLocation(locations: ArrayList<Restaurants>)
    fun setAddress(address: String)
    fun showToast(message: String)
}
