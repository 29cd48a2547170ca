/*
 * Gson response model for an offers payload, where each property binds to the snake_case JSON key
 * in its @SerializedName. Changing a key string breaks parsing, but renaming the Kotlin property
 * does not.
 */
package sylatro.ua.qfer.response

import com.google.gson.annotations.SerializedName

/**
 * offers, menuItems, stamps and sellerInfo are declared non-null, but Gson fills fields
 * reflectively, so a missing key can still leave them null at runtime.
 */
data class OfferObject(
    @SerializedName("allow_fb_advertising")
    var allowFbAdvertising: Boolean?,
    @SerializedName("allow_qfer_advertising")
    var allowQferAdvertising: Boolean?,
    @SerializedName("locations")
    var locations: ArrayList<Restaurants>?,
    @SerializedName("page")
    var page: Page?,
    @SerializedName("total_available")
    var totalAvailable: Int?,
    @SerializedName("offers")
    var offers: ArrayList<Offer>,
    @SerializedName("cashback")
    var cashback: Float?,
    @SerializedName("menu_items")
    var menuItems: ArrayList<MenuItem>,
    @SerializedName("stamps")
    var stamps: ArrayList<Stamp>,
    @SerializedName("seller_info")
    var sellerInfo: String

)
