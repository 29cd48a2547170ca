/*
 * Card payment contract covering verification by redirect URL, progress display, alerts and
 * failure reasons.
 */
package sylatro.ua.qfer.view

interface CreditCardView: BaseView {
    fun verificate(redirectUrl: String)
    fun showProgressFragment()
    fun showAlert(message: String?, buttonText: String?, isNeedMoveBack: Boolean)
    fun showPaymentUnsuccessfullFragment(reason: String)
}
