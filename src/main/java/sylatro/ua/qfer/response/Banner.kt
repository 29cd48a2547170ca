/*
 * Gson fills one banner from JSON by the serialized keys; priority and value are nullable, and
 * texts use a nested OfferTexts.
 */
package sylatro.ua.qfer.response

import com.google.gson.annotations.SerializedName

data class Banner(
    @SerializedName("id")
    var id: Int,
    @SerializedName("image_url")
    var image: String,
    @SerializedName("key")
    var key: String,
    @SerializedName("priority")
    var priority: Int?,
    @SerializedName("value")
    var value: String?,
    @SerializedName("banner_texts")
    var bannerTexts: OfferTexts
)
