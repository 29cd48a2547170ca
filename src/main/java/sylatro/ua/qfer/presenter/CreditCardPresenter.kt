/*
 * Two calls keyed by order id: cardSerializa with holder name and number, getOrderFailureStatus.
 */
package sylatro.ua.qfer.presenter

interface CreditCardPresenter {
    fun cardSerializa(cardholderName: String, number: String, orderId: Int)
    fun getOrderFailureStatus(orderId: Int)
}
