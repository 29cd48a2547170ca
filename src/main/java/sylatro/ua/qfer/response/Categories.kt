/*
 * Gson shape for a category list reply plus an optional popular menu item count.
 */
package sylatro.ua.qfer.response

import com.google.gson.annotations.SerializedName

data class Categories(
    @SerializedName("categories")
    var categories: ArrayList<Category>,
    @SerializedName("popular_menu_items_count")
    var popularMenuItemsCount: Int?
)
