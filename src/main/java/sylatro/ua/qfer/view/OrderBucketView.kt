/*
 * Order basket contract covering emptiness events, moving to card payment or order progress by
 * order id, sync results, alerts and delivery fees.
 */
package sylatro.ua.qfer.view

import java.util.ArrayList

import sylatro.ua.qfer.event.BucketIsEmpty

interface OrderBucketView {
    fun basketIsEmpty(isEmpty: BucketIsEmpty)
    fun showCreditCardFragment(orderId: Int, directPostLink: String, totalOrderValue: String, flow: String?)
    fun showOrderProgressFragment(orderId: Int)
    /**
     * Elements are typed as Any, so implementers must check each element's type before use.
     */
    fun syncResult(resultList: ArrayList<Any>, cashback: Float, sellerInfo: String?)
    fun showAlert(message: String?, buttonText: String?)
    fun deliveryFeeResult(fee: Float)
}
