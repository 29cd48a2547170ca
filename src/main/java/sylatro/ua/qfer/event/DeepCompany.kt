/*
 * Holds one mutable company id, with data-class equality and copy.
 */
package sylatro.ua.qfer.event

data class DeepCompany(
        var compId: Int
)
