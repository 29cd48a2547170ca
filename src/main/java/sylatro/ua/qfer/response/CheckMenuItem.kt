/*
 * One line of a check, filled by Gson; every field is nullable, so absent keys stay null.
 */
package sylatro.ua.qfer.response

import com.google.gson.annotations.SerializedName

data class CheckMenuItem(
        @SerializedName("free_quantity")
        var freeQuantity: Int?,
        @SerializedName("price")
        var price: Float?,
        var quantity: Int?,
        var title: String?
)
