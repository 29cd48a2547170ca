/*
 * Wraps the JSON "locations" array as a list of Restaurants.
 */
package sylatro.ua.qfer.response

import com.google.gson.annotations.SerializedName

import java.util.ArrayList

data class Locations(
    @SerializedName("locations")
    var locations: ArrayList<Restaurants>
)
