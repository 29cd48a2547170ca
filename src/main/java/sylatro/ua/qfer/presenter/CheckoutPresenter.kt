/*
 * Contract with one call, getOrder, taking an Int order id.
 */
package sylatro.ua.qfer.presenter

interface CheckoutPresenter {
    fun getOrder(orderId: Int)
}
