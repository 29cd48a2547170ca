/*
 * Generic envelope that Gson parses API replies into, with status flags, messages, order and
 * payment fields, timing values and banners beside a typed data payload. Every property has an
 * initializer, so the class has a no-argument constructor, and keys missing from the JSON keep
 * these defaults.
 */
package sylatro.ua.qfer.response

import com.google.gson.annotations.SerializedName

class Base<T> {
    @SerializedName("continue_with_card_form")
    var continueWithCardForm: Boolean? = null
    @SerializedName("show_message_only")
    val showMessageOnly: Boolean = false
    @SerializedName("update_required")
    val updateRequired: Boolean = false
    @SerializedName("update_link")
    val updateLink: String = ""
    /**
     * Gson resolves T only when the caller deserializes with the full parameterized type, as with
     * a TypeToken; otherwise data holds generic maps.
     */
    var data: T? = null
    @SerializedName("reason")
    var reason: String? = null
    /**
     * Without SerializedName, message, code and status are read from keys that match their
     * property names.
     */
    var message: String? = null
    var code: String? = null
    /**
     * Reads the set_headers_url key even though the property has a different name.
     */
    @SerializedName("set_headers_url")
    var directPostLink: String? = null
    @SerializedName("is_enabled")
    val isEnabled: Boolean = false
    @SerializedName("order_id")
    var orderId: Int? = null
    @SerializedName("continue_with_flow")
    var continueWithFlow: String? = null
    @SerializedName("address")
    val address: String? = null
    var status: String? = null
    @SerializedName("paid")
    var paid: Boolean = false
    @SerializedName("left_seconds")
    val leftSeconds: Double = 0.0
    @SerializedName("total_seconds")
    val totalSeconds: Float = 0f
    @SerializedName("share_cashback")
    val shareCashback: Float = 0f
    @SerializedName("method_name")
    val methodName: String? = null
    @SerializedName("delivery_seconds")
    val deliverySeconds: Float = 0f
    @SerializedName("delivery_time")
    val deliveryTime: Float = 0f
    @SerializedName("force_synchronize_basket")
    var forceSynchronizeBasket: Boolean? = null
    @SerializedName("check_email")
    var checkEmail: Boolean? = false
    @SerializedName("banners")
    var banners: ArrayList<Banner> = ArrayList()
    @SerializedName("open_url")
    var openUrl: String = ""
    @SerializedName("total_order_value")
    var totalOrderValue: String? = null
}
