/*
 * Localization payload: an update date string and a string-to-string map, either null if missing.
 */
package sylatro.ua.qfer.response

import com.google.gson.annotations.SerializedName

data class Localization(
    @SerializedName("date_updated")
    var dateUpdated: String?,
    @SerializedName("localization")
    var localization: Map<String, String>?
)
