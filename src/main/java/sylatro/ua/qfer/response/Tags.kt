/*
 * Gson fills the tags list from the JSON array under the key tags, one Tag per element.
 */
package sylatro.ua.qfer.response

import com.google.gson.annotations.SerializedName

import java.util.ArrayList

class Tags (
    @SerializedName("tags") var tags: ArrayList<Tag>
)
