/*
 * Contract for receiving a single Check object through one setData call.
 */
package sylatro.ua.qfer.view

import sylatro.ua.qfer.response.Check

interface CheckoutView: BaseView {
    fun setData(dataItem: Check)
}
