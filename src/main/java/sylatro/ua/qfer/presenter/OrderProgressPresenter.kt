/*
 * Order status lookup by Int id; shareOrder alone accepts a nullable id.
 */
package sylatro.ua.qfer.presenter

interface OrderProgressPresenter {
    fun getOrderStatus(orderId: Int)
    fun shareOrder(orderId: Int?)
}
