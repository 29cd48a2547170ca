/*
 * Mirrors a geocoding response for Gson: a list of results, each holding address components with a
 * long name, a short name and type tags.
 */
package sylatro.ua.qfer.response

import com.google.gson.annotations.SerializedName

class GoogleAddress {

    /**
     * Starts as an empty list, so a response without a results key still gives an empty list.
     */
    val results: ArrayList<Result> = ArrayList()

    inner class Result {

        @SerializedName("address_components")
        val addressComponents: List<Components> = ArrayList()

        inner class Components {

            @SerializedName("long_name")
            val longName: String = ""

            @SerializedName("short_name")
            val shortName: String = ""

            @SerializedName("types")
            val types: List<String> = ArrayList()
        }
    }
}
