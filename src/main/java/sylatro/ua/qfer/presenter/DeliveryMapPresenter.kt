/*
 * Both calls take longitude before latitude; closest also needs company id and order type.
 */
package sylatro.ua.qfer.presenter

interface DeliveryMapPresenter {
    fun geocodeAddress(longitude: Double, latitude: Double)
    fun closest(companyId: Int, orderType: String, longitude: Double, latitude: Double)
}
