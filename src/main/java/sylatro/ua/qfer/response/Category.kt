/*
 * Gson shape for one menu category; its ids and counts are nullable for absent keys, and its texts
 * come nested as OfferTexts.
 */
package sylatro.ua.qfer.response

import com.google.gson.annotations.SerializedName

data class Category(
    @SerializedName("company_id")
    var companyId: Int?,
    @SerializedName("id")
    var id: Int?,
    @SerializedName("item_count")
    var itemCount: Int?,
    @SerializedName("subcategory_count")
    var subcategoryCount: Int?,
    @SerializedName("menu_category_texts")
    var menuCategoryTexts: OfferTexts
)
