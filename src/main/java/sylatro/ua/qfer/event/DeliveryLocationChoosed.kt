/*
 * Holds a location id, with an address that defaults to empty and coordinates that default to 0.0.
 */
package sylatro.ua.qfer.event

class DeliveryLocationChoosed(
        var locatiodId: Int,
        var address: String? = "",
        var longitude: Double = 0.0,
        var latitude: Double = 0.0
)
