/*
 * Gson-mapped country record whose snake_case JSON keys reach camelCase properties through
 * SerializedName.
 */
package sylatro.ua.qfer.response

import com.google.gson.annotations.SerializedName

data class Country(
    @SerializedName("invite_credit")
    var inviteCredit: Int,
    @SerializedName("support_email")
    var supportEmail: String,
    var code: String,
    var currency: Currency,
    var coordinates: Coordinates
)
