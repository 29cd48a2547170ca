/*
 * Order progress contract reporting timing, a code and share cashback, plus sharing and payment
 * failure outcomes.
 */
package sylatro.ua.qfer.view

interface OrderProgressView {
    fun resultStartCheckStatus(leftSeconds: Double, totalSeconds: Float, deliverySeconds: Float, code: String, shareCashback: Float)
    fun orderShared()
    fun showPaymentUnsuccessfullFragment(reason: String)
}
