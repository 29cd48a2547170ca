/*
 * Pairs a currency code with its display symbol.
 */
package sylatro.ua.qfer.response

import java.io.Serializable

data class Currency(var code: String, var symbol: String) : Serializable {
    companion object {
        /**
         * Fixed serialization version id; if it changes, instances serialized under the old id
         * fail to deserialize.
         */
        private const val serialVersionUID: Long = 14
    }
}
