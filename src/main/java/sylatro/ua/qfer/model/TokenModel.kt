/*
 * Holds a token string with its last update date, serializable.
 */
package sylatro.ua.qfer.model

import java.io.Serializable
import java.util.Date

data class TokenModel(
        var token : String,
        var lastUpdate: Date
) : Serializable {
        private val serialVersionUID : Long = 10L
}
