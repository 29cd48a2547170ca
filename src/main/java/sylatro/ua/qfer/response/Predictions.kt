/*
 * Gson wrapper that unpacks the top-level predictions array into a list of Prediction.
 */
package sylatro.ua.qfer.response

import com.google.gson.annotations.SerializedName

data class Predictions(
    @SerializedName("predictions")
    var predictions: ArrayList<Prediction>
)
