/*
 * Holds a country's code and name, with coordinates that may be absent.
 */
package sylatro.ua.qfer.response

data class Countries(
    var code: String,
    var name: String,
    var coordinates: Coordinates?
)
