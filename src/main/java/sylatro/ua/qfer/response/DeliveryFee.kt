/*
 * Delivery pricing terms read from JSON. All five fields are nullable Float, so a key missing from
 * the payload leaves its field null rather than zero.
 */
package sylatro.ua.qfer.response

import com.google.gson.annotations.SerializedName

data class DeliveryFee(
    @SerializedName("delivery_fee")
    var deliveryFee: Float?,
    @SerializedName("free_delivery_price")
    var freeDeliveryPrice: Float?,
    @SerializedName("max_delivery_distance")
    var maxDeliveryDistance: Float?,
    @SerializedName("min_order_price")
    var minOrderPrice: Float?,
    @SerializedName("price_per_km")
    var pricePerKm: Float?
)
