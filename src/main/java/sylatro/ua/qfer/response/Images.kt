/*
 * Image entry from JSON with a number and URL, either null when absent.
 */
package sylatro.ua.qfer.response

import com.google.gson.annotations.SerializedName

import java.io.Serializable

data class Images(
    @SerializedName("nr")
    var nr: Int?,
    @SerializedName("url")
    var url: String?
) : Serializable {
    companion object {
        /**
         * Writer and reader must share this value, or Java deserialization fails.
         */
        private const val serialVersionUID = 13L
    }
}
