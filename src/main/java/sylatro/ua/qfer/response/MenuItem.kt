/*
 * Menu entry parsed from JSON, plus a quantity outside the constructor. Equality and hashing use
 * only id and price, so entries match whatever their quantity.
 */
package sylatro.ua.qfer.response

import com.google.gson.annotations.Expose
import com.google.gson.annotations.SerializedName

data class MenuItem(
    @SerializedName("company_id")
    var companyId: Int?,
    @SerializedName("company_name")
    var companyName: String?,
    @SerializedName("image")
    var image: String?,
    @SerializedName("menu_item_texts")
    var menuItemTexts: OfferTexts?,
    var currency: Currency?,
    @Expose
    var id: Int?,
    @Expose
    var price: Float?
) {
    /**
     * Outside the primary constructor, so copy() resets it to 0 and toString omits it.
     */
    @Expose
    var quantity = 0

    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other?.javaClass != this.javaClass) return false
        val item = other as MenuItem

        return item.price == this.price && item.id == this.id
    }

    override fun hashCode(): Int {
        // Hashes the same fields as equals, with null counted as 0.
        return 31 * (id?.hashCode() ?: 0) + (price?.hashCode() ?: 0)
    }
}
