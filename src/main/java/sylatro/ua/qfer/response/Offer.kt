/*
 * Holds one offer as read from JSON by Gson, and can be passed around with Java serialization.
 * Identity is narrow: equals and hashCode look only at price and id, while the other properties
 * and quantity are plain mutable data.
 */
package sylatro.ua.qfer.response

import com.google.gson.annotations.Expose
import com.google.gson.annotations.SerializedName
import java.io.Serializable

data class Offer(
    @SerializedName("company_id") var companyId: Int?,
    @SerializedName("company_name") var companyName: String?,
    @SerializedName("date_end") var dateEnd: String?,
    @SerializedName("discount_price") var discountPrice: Float,
    @SerializedName("is_favorited") var isFavorited: Boolean,
    @SerializedName("is_new") var isNew: Boolean,
    @SerializedName("is_popular") var isPopular: Boolean,
    @SerializedName("is_takeaway") var isTakeaway: Boolean,
    @SerializedName("is_expiring_soon") var isExpiringSoon: Boolean,
    @SerializedName("left") var left: Int,
    var locations: ArrayList<Any>?,
    @SerializedName("logo_url") var logoUrl: String?,
    @SerializedName("offer_texts") var offerTexts: OfferTexts?,
    @SerializedName("offer_type") var offerType: String?,
    @Expose var price: Float?,
    var tags: ArrayList<Int>,
    var currency: Currency?,
    @Expose var id: Int?,
    var images: ArrayList<Images>,
    var cashback: Float,
    var favourite: Boolean,
    @SerializedName("offer_description") var offerDescription: String,
    @SerializedName("company") var company: Company?,
    @SerializedName("is_delivery") var isDelivery: Boolean?,
    @SerializedName("is_dine_in") var isDineIn: Boolean?,
) : Serializable {

    /**
     * Declared in the body rather than the constructor, so the generated copy, toString and
     * componentN functions leave it out; a copied offer starts at 0.
     */
    @Expose
    var quantity:Int = 0

    companion object {
        /**
         * Pins the Java serialization version; changing it stops earlier serialized offers from
         * being read back.
         */
        private const val serialVersionUID = 12L
    }

    /**
     * Offers with equal price and id count as equal even when quantity, favourite state or texts
     * differ, which affects set and list lookups.
     */
    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        // Rejects null and subclasses alike.
        if (javaClass != other?.javaClass) return false
        other as Offer
        return ((other.price == price) && (other.id == id))
    }

    // Uses the same fields as equals so equal offers hash alike
    override fun hashCode(): Int {
        // A null price or null id adds 0, so an offer with both null hashes to 0.
        return 31 * (price?.hashCode() ?: 0) + (id ?: 0)
    }
}
