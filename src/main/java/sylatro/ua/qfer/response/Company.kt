/*
 * Describes a company as Gson reads it from JSON: its images, followers, cashback rate, locations
 * and ordering options.
 */
package sylatro.ua.qfer.response

import com.google.gson.annotations.SerializedName
import java.io.Serializable

data class Company(
    var id: Int? = null,
    var name: String? = null,
    @SerializedName("logo_url") var logoUrl: String? = null,
    @SerializedName("background_url") var backgroundUrl: String? = null,
    @SerializedName("additional_info") var additionalInfo: String? = null,
    var locations: ArrayList<Restaurants> = ArrayList(),
    @SerializedName("is_following") var isFollowing: Boolean? = null,
    var followers: Int? = null,
    @SerializedName("max_cashback_rate") var maxCashbackRate: String? = null,
    @SerializedName("is_delivery") var isDelivery: Boolean? = null,
    @SerializedName("is_dine_in") var isDineIn: Boolean? = null,
    @SerializedName("is_takeaway") var isTakeaway: Boolean? = null,
    @SerializedName("processing_time") var processingTime: Int? = null,
    @SerializedName("is_old_style_dine_in") var isOldStyleDineIn: Boolean = false,
    @SerializedName("accepting_orders") var acceptingOrders: Boolean? = null,
    @SerializedName("delivery_fee") var deliveryFee: String? = null
) : Serializable
