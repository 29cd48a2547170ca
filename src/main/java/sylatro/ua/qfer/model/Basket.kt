/*
 * Holds the basket contents that Gson writes as JSON, with each field mapped to the snake_case key
 * in its SerializedName.
 */
package sylatro.ua.qfer.model

import com.google.gson.annotations.Expose
import com.google.gson.annotations.SerializedName

import sylatro.ua.qfer.response.MenuItem
import sylatro.ua.qfer.response.Offer
import sylatro.ua.qfer.response.Stamp

data class Basket(
        @Expose @SerializedName("offers") var offers: ArrayList<Offer> = arrayListOf(),
        @Expose @SerializedName("menu_items") var menuItems : ArrayList<MenuItem> = arrayListOf(),
        @Expose @SerializedName("stamps") var stamps: ArrayList<Stamp> = arrayListOf(),

        @Expose @SerializedName("delivery_longitude") var longitude : Double? = null,
        @Expose @SerializedName("delivery_latitude") var latitude : Double? = null,
        @Expose @SerializedName("delivery_address") var deliveryAddress : String? = null
)
