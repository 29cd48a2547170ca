/*
 * Holds one feedback record (an order, a company and a time value) and is Serializable, so the
 * whole object can be passed or stored as one value.
 */
package sylatro.ua.qfer.model

import java.io.Serializable

class FeedbackModel(var orderId: Int? = 0,
                    var companyId: Int? = 0,
                    var companyName: String? = null,
                    var time: Long? = 0) : Serializable {

    /**
     * Equality and hashCode both use orderId, companyId and companyName but ignore time, so
     * records that differ only in time count as duplicates.
     */
    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (javaClass != other?.javaClass) return false

        other as FeedbackModel

        if (orderId != other.orderId) return false
        if (companyId != other.companyId) return false
        if (companyName != other.companyName) return false

        return true
    }

    override fun hashCode(): Int {
        var result = orderId ?: 0
        result = 31 * result + (companyId ?: 0)
        result = 31 * result + (companyName?.hashCode() ?: 0)
        return result
    }
}
