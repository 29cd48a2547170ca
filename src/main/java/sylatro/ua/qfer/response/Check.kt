/*
 * Gson deserialization target for a check response; annotated properties take snake_case JSON
 * keys, and the rest match by their own names.
 */
package sylatro.ua.qfer.response

import com.google.gson.annotations.SerializedName

import java.util.ArrayList

/**
 * Every property is nullable, so missing keys yield null; amounts stay strings, and menu items,
 * offers and stamps share one item type.
 */
data class Check(
    var address: String?,
    var cashback: String?,
    var code: String?,
    var date: String?,
    @SerializedName("company_name") var companyName: String?,
    @SerializedName("currency_symbol") var currencySymbol: String?,
    @SerializedName("customer_name") var customerName: String?,
    @SerializedName("customer_surname") var customerSurname: String?,
    @SerializedName("logo_url") var logoUrl: String?,
    @SerializedName("order_type") var orderType: String?,
    @SerializedName("total") var total: String?,
    @SerializedName("menu_items") var menuItems: ArrayList<CheckMenuItem>?,
    var offers: ArrayList<CheckMenuItem>?,
    var stamps: ArrayList<CheckMenuItem>?,
    var phone: String?,
    var notes: String?
)
