/*
 * Gson model of one place suggestion. latitude and longitude are nullable and stay null when the
 * JSON omits them.
 */
package sylatro.ua.qfer.response

import com.google.gson.annotations.SerializedName

data class Prediction(
    @SerializedName("description")
    var description: String,
    @SerializedName("place_id")
    var placeId: String,
    @SerializedName("latitude")
    var latitude: Double? = null,
    @SerializedName("longitude")
    var longitude: Double? = null
)
