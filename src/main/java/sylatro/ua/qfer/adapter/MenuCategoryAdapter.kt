/*
 * Shows menu categories with a count of their items or subcategories, and opens the next menu
 * level when a row is tapped. A category with items opens MenuListFragment, while one without
 * items but with subcategories opens another MenuCategoryFragment, so menus can nest. The location
 * and order values given to the constructor are not used for display; they are only forwarded to
 * whichever fragment is opened. Labels come from the shared localization map, and the first row of
 * a top-level list is styled apart from the rest.
 */
package sylatro.ua.qfer.adapter

import android.content.Context
import android.graphics.Color
import android.graphics.Typeface
import android.support.v7.app.AppCompatActivity
import android.support.v7.widget.RecyclerView
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import java.util.Formatter
import java.util.Locale
import sylatro.ua.qfer.R
import sylatro.ua.qfer.fragment.MenuCategoryFragment
import sylatro.ua.qfer.fragment.MenuListFragment
import sylatro.ua.qfer.response.Category
import sylatro.ua.qfer.utils.TempDataStorage

class MenuCategoryAdapter(private var categories: ArrayList<Category> = arrayListOf(),
                          var isOldStyleDineIn: Boolean,
                          private var locationId: Int,
                          private var orderType: String,
                          var deliveryTime: Int,
                          private var isAcceptOrder: Boolean,
                          private var address: String,
                          private var longitude: Double,
                          private var latitude: Double) : RecyclerView.Adapter<MenuCategoryAdapter.ViewHolder>() {

    private var context: Context? = null
    /**
     * Looked up once when the adapter is created; a null map or a missing key falls back to an
     * empty label.
     */
    private val loc = TempDataStorage.localization
    /**
     * Set by the caller when the list shows subcategories; while true, the first row is styled
     * like every other row.
     */
    var isSubCategory = false

    override fun onCreateViewHolder(parent: ViewGroup?, viewType: Int): ViewHolder {
        context = parent?.context
        val itemView = LayoutInflater.from(parent?.context).inflate(R.layout.category_item_style, parent, false)
        return ViewHolder(itemView)
    }

    override fun getItemCount(): Int {
        return categories.size
    }

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        val item = categories[position]
        val fontItemCount = Typeface.createFromAsset(context?.assets, "OpenSans-Semibold.otf")
        holder.itemCount.typeface = fontItemCount
        // Both branches set font, colour and icon because holders are recycled: a view that once
        // showed row 0 would otherwise keep its purple colour and popular icon at a later
        // position.
        if (position == 0 && !isSubCategory) {
            val fontCategoryName = Typeface.createFromAsset(context?.assets, "OpenSans-Bold.otf")
            holder.categoryName.typeface = fontCategoryName
            holder.categoryName.setTextColor(Color.parseColor("#AE73FD"))
            holder.categoryName.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.ic_popular_icon, 0)
        } else {
            holder.categoryName.typeface = fontItemCount
            holder.categoryName.setTextColor(Color.parseColor("#484848"))
            holder.categoryName.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0)
        }
        holder.categoryName.text = item.menuCategoryTexts.title
        // Items take priority over subcategories. With itemCount 5 and subcategoryCount 2, the row
        // reads 5 followed by the localized items word, and tapping opens the item list.
        if (item.itemCount != null && item.itemCount != 0) {
            holder.itemCount.text = Formatter(StringBuilder(), Locale.getDefault())
                    .format("%d %s", item.itemCount, loc?.localization?.get("pay.menu.items") ?: "").toString()
            // add keeps this list under the new fragment, and the back stack entry is named after
            // MenuListFragment's class.
            holder.item.setOnClickListener {
                val menuListFragment = MenuListFragment.newInstance(locationId, isOldStyleDineIn,
                        item.id, orderType, deliveryTime, item.menuCategoryTexts.title, isAcceptOrder,
                        address, longitude, latitude)
                (context as AppCompatActivity).supportFragmentManager.beginTransaction()
                        .setCustomAnimations(R.anim.enter_from_left, R.anim.enter_from_right)
                        .add(android.R.id.content, menuListFragment)
                        .addToBackStack(MenuListFragment::class.java.name).commit()
            }
        } else if (item.subcategoryCount != null && item.subcategoryCount != 0) {
            holder.itemCount.text = Formatter(StringBuilder(), Locale.getDefault())
                    .format("%d %s", item.subcategoryCount, loc?.localization?.get("pay.menu.subcategories")
                            ?: "").toString()
            // Every entry pushed from here shares the back stack name subcategory, whatever
            // nesting depth it opens.
            holder.item.setOnClickListener {
                val menuCategoryFragment = MenuCategoryFragment.newInstance(locationId,
                        item.id, orderType, isOldStyleDineIn, deliveryTime, item.menuCategoryTexts.title,
                        isAcceptOrder, address, longitude, latitude)
                (context as AppCompatActivity).supportFragmentManager.beginTransaction()
                        .setCustomAnimations(R.anim.enter_from_left, R.anim.enter_from_right)
                        .add(android.R.id.content, menuCategoryFragment)
                        .addToBackStack("subcategory").commit()
            }
        } else {
            // A null or zero count for both items and subcategories shows the empty-category text
            // instead of a number.
            holder.itemCount.text = loc?.localization?.get("pay.menu.item.empty.category") ?: ""
        }
    }

    class ViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        var categoryName: TextView = itemView.findViewById(R.id.categoryName)
        var itemCount: TextView = itemView.findViewById(R.id.itemCount)
        var item: View = itemView
    }
}
