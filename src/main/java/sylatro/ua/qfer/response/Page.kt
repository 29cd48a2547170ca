/*
 * Gson paging flags that tell whether later or earlier result pages exist.
 */
package sylatro.ua.qfer.response

import com.google.gson.annotations.SerializedName

data class Page(
    @SerializedName("has_next")
    var hasNext: Boolean,
    @SerializedName("has_prev")
    var hasPrev: Boolean
)
