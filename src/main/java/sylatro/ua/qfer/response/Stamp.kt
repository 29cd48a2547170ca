/*
 * Holds an offer record built by Gson from the annotated JSON keys, plus a quantity counter kept
 * outside the constructor. Equality and hashing use only price and id, so records that differ
 * elsewhere collapse together in sets and maps. Java serialization is pinned to a fixed version
 * number.
 */
package sylatro.ua.qfer.response

import com.google.gson.annotations.Expose
import com.google.gson.annotations.SerializedName

import java.io.Serializable

data class Stamp(
    @SerializedName("company_id")
    var companyId: Int?,

    @SerializedName("company_name")
    var companyName: String?,

    @SerializedName("current_nr")
    var currentNr: Int?,

    @SerializedName("date_end")
    var dateEnd: String?,

    @SerializedName("left")
    var left: Int?,

    @SerializedName("locations")
    var locations: ArrayList<Any>?,

    @SerializedName("logo_url")
    var logoUrl: String?,

    @SerializedName("stamp_texts")
    var offerTexts: OfferTexts?,

    @SerializedName("total_nr")
    var totalNr: Int?,

    @SerializedName("is_delivery")
    var isDelivery: Boolean?,

    @SerializedName("is_takeaway")
    var isTakeaway: Boolean?,

    @SerializedName("is_dine_in")
    var isDineIn: Boolean?,

    @SerializedName("company")
    var company: Company?,

    @Expose
    var price: Float?,

    var currency: Currency?,

    @Expose
    var id: Int?,

    var images: ArrayList<Images>,

    var cashback: Float?,

    var favourite: Boolean?,

    @SerializedName("stamp_description")
    var offerDescription: String?

) : Serializable {
    /**
     * Declared in the body, so copy, toString and componentN skip it; every instance starts at 0.
     */
    @Expose
    var quantity = 0

    /**
     * The javaClass check rejects null and subclasses. Stamps with price 2.5 and id 7 are equal
     * even when quantity or company differ.
     */
    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other?.javaClass != javaClass) return false

        other as Stamp

        return other.price == this.price && other.id == this.id
    }

    // Consistent with equals: only price and id identify a stamp
    override fun hashCode(): Int {
        return 31 * (price?.hashCode() ?: 0) + (id?.hashCode() ?: 0)
    }

    companion object {
        /**
         * Streams serialized under this number deserialize only while it stays unchanged; changing
         * it makes them fail.
         */
        private const val serialVersionUID = 20L
    }

}
