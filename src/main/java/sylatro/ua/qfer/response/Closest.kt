/*
 * Gson response holding Restaurants under the locations key plus an optional message.
 */
package sylatro.ua.qfer.response

import com.google.gson.annotations.SerializedName

import java.util.ArrayList

data class Closest(@SerializedName("locations") var locations: ArrayList<Restaurants>,
                   @SerializedName("message") var message: String?)
