/*
 * Gson maps the JSON "history" list and "page" object into this holder.
 */
package sylatro.ua.qfer.response

import com.google.gson.annotations.SerializedName

import java.util.ArrayList

data class HistoryObject(
    @SerializedName("history")
    var history: ArrayList<History>,
    @SerializedName("page")
    var page: Page
)
