/*
 * Gson maps one tag from JSON into this class, binding snake_case keys such as order_nr and
 * image_url to camelCase properties.
 */
package sylatro.ua.qfer.response

import com.google.gson.annotations.SerializedName

class Tag(
    @SerializedName("id") var id: Int,
    @SerializedName("title") var title: String,
    @SerializedName("order_nr") var orderNr: Int,
    @SerializedName("image_url") var imageUrl: String,
    @SerializedName("action") var action: String
)
