/*
 * Basket contract: buy and synchronizeBasket take location id, order type and payment method;
 * checkDeliveryFee takes a Float total with coordinates, longitude first.
 */
package sylatro.ua.qfer.presenter

interface OrderBucketPresenter {
    fun buy(locationId: Int, orderType: String, paymentMethod: String, phone: String, notes: String)
    fun synchronizeBasket(locationId: Int, orderType: String, isForceSynchronizeBasket: Boolean, paymentMethod: String)
    fun checkDeliveryFee(locationId: Int, totalPrice: Float, longitude: Double, latitude: Double)
}
