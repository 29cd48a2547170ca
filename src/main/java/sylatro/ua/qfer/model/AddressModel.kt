/*
 * A serializable address record that pairs the address text and country code with coordinates and
 * a last update time.
 */
package sylatro.ua.qfer.model

import java.io.Serializable
import java.util.Date

data class AddressModel(
        var address: String,
        var lastUpdate: Date,
        var lat: Double,
        var lng: Double,
        var countryCode: String
) : Serializable {
    private val serialVersionUID: Long = 100L
}
