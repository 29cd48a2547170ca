/*
 * Holds one user account as Gson reads it from a JSON response, with each property filled from the
 * snake_case key named in its @SerializedName annotation. The JSON key user_id lands in the
 * property id, not userId. Money values (economy, qferCredit, qferCreditConversionRate) come in as
 * Double, each paired with a separate currency string.
 */
package sylatro.ua.qfer.response

import com.google.gson.annotations.SerializedName

/**
 * Every property except shareUrl is nullable, so callers must handle null for any field the
 * response leaves out. Being a data class, equals, hashCode, copy and toString cover all 23
 * properties.
 */
data class User(
        @SerializedName("allow_subscribe")
        var allowSubscribe: Boolean?,
        @SerializedName("economy")
        var economy: Double?,
        @SerializedName("economy_currency")
        var economyCurrency: String?,

        @SerializedName("email")
        var email: String?,

        @SerializedName("email_confirmed")
        var emailConfirmed: Boolean?,

        @SerializedName("is_card_saved")
        var isCardSaved: Boolean?,

        @SerializedName("is_subscribed")
        var isSubscribed: Boolean?,

        @SerializedName("language")
        var language: String?,

        @SerializedName("name")
        var name: String?,

        @SerializedName("user_id")
        var id: String?,

        @SerializedName("qfer_credit")
        var qferCredit: Double?,

        @SerializedName("qfer_credit_conversion_currency")
        var qferCreditConversionCurrency: String?,

        @SerializedName("qfer_credit_conversion_rate")
        var qferCreditConversionRate: Double?,

        @SerializedName("qfer_credit_currency")
        var qferCreditCurrency: String?,

        @SerializedName("referral_code")
        var referralCode: String?,

        @SerializedName("registration_date")
        var registrationDate: String?,

        @SerializedName("surname")
        var surname: String?,

        @SerializedName("total_orders")
        var totalOrders: Int?,

        @SerializedName("user_language_code")
        var userLanguageCode: String?,

        @SerializedName("user_language_name")
        var userLanguageName: String?,

        @SerializedName("phone")
        var phone: String?,

        @SerializedName("birthday")
        var birthday: String?,

        @SerializedName("share_url")
        var shareUrl: String


)
