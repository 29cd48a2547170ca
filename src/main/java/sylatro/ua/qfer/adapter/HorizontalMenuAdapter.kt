/*
 * Shows menu items as horizontal cards, each with a title, an optional description, a price and an
 * add-to-order control tied to the shared basket in TempDataStorage. onBindViewHolder sets the
 * edge margins, fonts and texts, then picks between the "add" state and the quantity state
 * depending on whether the basket list contains the item. Click listeners on the container, plus
 * and minus change TempDataStorage.basket.menuItems and post BucketIsChanged on the default
 * EventBus after each change. The first add also logs add-to-cart events to Firebase and Facebook.
 * isHasNext should be set before the last position is bound, because it decides that card's
 * trailing margin.
 */
package sylatro.ua.qfer.adapter

import android.content.Context
import android.graphics.Typeface
import android.os.Bundle
import android.support.v7.widget.CardView
import android.support.v7.widget.RecyclerView
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.RelativeLayout
import android.widget.TextView

import com.facebook.appevents.AppEventsConstants
import com.facebook.appevents.AppEventsLogger
import com.google.firebase.analytics.FirebaseAnalytics

import java.util.Formatter
import java.util.Locale

import sylatro.ua.qfer.R
import sylatro.ua.qfer.event.BucketIsChanged
import sylatro.ua.qfer.response.MenuItem
import sylatro.ua.qfer.utils.TempDataStorage

import org.greenrobot.eventbus.EventBus

class HorizontalMenuAdapter(private val context: Context, private var items: ArrayList<MenuItem>) : RecyclerView.Adapter<HorizontalMenuAdapter.ViewHolder>() {
    /**
     * When true, the last card gets a plain 5dp end margin instead of 21dp.
     */
    var isHasNext = false

    override fun onCreateViewHolder(parent: ViewGroup?, viewType: Int): ViewHolder {
        return ViewHolder(LayoutInflater.from(parent?.context).inflate(R.layout.menu_item_style, parent, false))
    }

    override fun getItemCount() = items.size

    /**
     * Appends to the list given to the constructor. A full rebind follows, so the card that used
     * to be last gets its margins recomputed.
     */
    fun addItems(items: ArrayList<MenuItem>) {
        this.items.addAll(items)
        notifyDataSetChanged()
    }

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        // The cast assumes the card's layout params are RelativeLayout.LayoutParams; other params
        // would throw ClassCastException here.
        val layoutParams = holder.view.layoutParams as RelativeLayout.LayoutParams
        val margin5dp = context.resources.getDimension(R.dimen.margin_5_dp).toInt()
        // Example with 3 items: position 0 gets a 21dp start margin, position 2 gets a 21dp end
        // margin unless isHasNext is set, and position 1 gets 5dp on every side. With a single
        // item, only this branch runs, so only its start margin is 21dp.
        if (position == 0) {
            layoutParams.setMargins(context.resources.getDimension(R.dimen.margin_21_dp).toInt(), margin5dp, margin5dp, margin5dp)
        }else {
            if (position == items.size - 1) {
                if (!isHasNext) {
                    layoutParams.setMargins(margin5dp, margin5dp, context.resources.getDimension(R.dimen.margin_21_dp).toInt(), margin5dp)

                } else {
                    layoutParams.setMargins(margin5dp, margin5dp, margin5dp, margin5dp)
                }
            } else {
                layoutParams.setMargins(margin5dp, margin5dp, margin5dp, margin5dp)
            }
        }
        // Assigning the params back makes the view lay out again with the new margins.
        holder.view.layoutParams = layoutParams

        val item = items[position]
        //set font to view
        val tfFontFamilyBold = Typeface.createFromAsset(context.assets, "OpenSans-Bold.otf")
        holder.price.typeface = tfFontFamilyBold
        holder.productName.typeface = tfFontFamilyBold

        val tfFontFamily = Typeface.createFromAsset(context.assets, "OpenSans-Semibold.otf")
        holder.button.typeface = tfFontFamily

        val tfFontFamily3 = Typeface.createFromAsset(context.assets, "OpenSans-Regular.otf")
        holder.ingredients.typeface = tfFontFamily3

        //set product name to view
        holder.productName.text = item.menuItemTexts?.title

        //set Ingredients to view
        if (item.menuItemTexts?.description == null || item.menuItemTexts?.description == "") {
            // Visibility is set in both branches because recycled holders may still carry the
            // previous item's state.
            holder.ingredients.visibility = View.GONE
        }else {
            holder.ingredients.visibility = View.VISIBLE
            holder.ingredients.text = item.menuItemTexts?.description
        }

        //set product price to view
        val f : Formatter = Formatter(StringBuilder(), Locale.getDefault())
        val price = f.format("%.2f", item.price)
        holder.price.text = price.toString()

        val localization = TempDataStorage.localization
        // contains and indexOf match through MenuItem's equals, so the basket entry found may be a
        // different instance equal to this item.
        if (!TempDataStorage.basket.menuItems.contains(item)) {
            holder.button.text = localization?.localization?.get("pay.add.to.order")
            holder.buttonsContainer.isEnabled = true
            holder.plus.visibility = View.GONE
            holder.minus.visibility = View.GONE
        }else {
            holder.button.text = TempDataStorage.basket.menuItems[TempDataStorage.basket.menuItems.indexOf(item)].quantity.toString()
            // Disabling the container while the item is in the basket stops the add listener from
            // adding a second entry; plus and minus take over.
            holder.buttonsContainer.isEnabled = false
            holder.plus.visibility = View.VISIBLE
            holder.minus.visibility = View.VISIBLE
        }

        //with add action for button
        holder.buttonsContainer.setOnClickListener {
            // The bound item itself gets quantity 1 and is added to the basket, so after this the
            // card's item and the basket entry are the same object.
            holder.button.text = "1"
            holder.plus.visibility = View.VISIBLE
            holder.minus.visibility = View.VISIBLE
            item.quantity = 1
            TempDataStorage.basket.menuItems.add(item)
            holder.buttonsContainer.isEnabled = false
            EventBus.getDefault().post(BucketIsChanged())

            var productName = ""
            var productCategory = "Unknown"
            var productId = 0
            var price = 0f

            // Analytics fields are filled only when the title is non-empty. Otherwise productId
            // stays 0 and the check below skips all logging.
            if (!item.menuItemTexts?.title.isNullOrEmpty()) {
                productName = item.menuItemTexts!!.title!!
                productId = item.id!!
                productCategory = "Menu"
                price = item.price!!
            }
            // Google analytics
            if (productId > 0) {
                // Every value is sent as a string. The price uses Float.toString, so 12.5 is sent
                // as "12.5".
                val mFirebaseAnalytics = FirebaseAnalytics.getInstance(context)
                val params = Bundle()
                params.putString(FirebaseAnalytics.Param.ITEM_ID, "" + productId)
                params.putString(FirebaseAnalytics.Param.ITEM_NAME, "" + productName)
                params.putString(FirebaseAnalytics.Param.QUANTITY, "1")
                params.putString(FirebaseAnalytics.Param.ITEM_CATEGORY, productCategory)
                params.putString(FirebaseAnalytics.Param.PRICE, price.toString())
                params.putString(FirebaseAnalytics.Param.CURRENCY, item.currency?.code)
                mFirebaseAnalytics.logEvent(FirebaseAnalytics.Event.ADD_TO_CART, params)

                // Facebook analytics
                val logger = AppEventsLogger.newLogger(context)
                // Mirrors the Firebase fields. The item count is fixed at "1" because only the
                // first add reaches this code.
                val bundle = Bundle()
                bundle.putString(AppEventsConstants.EVENT_PARAM_CURRENCY, item.currency?.code)
                bundle.putString(AppEventsConstants.EVENT_PARAM_CONTENT_TYPE, productCategory)
                bundle.putString(AppEventsConstants.EVENT_PARAM_CONTENT_ID, "" + productId)
                bundle.putString(AppEventsConstants.EVENT_PARAM_DESCRIPTION, productName)
                bundle.putString(AppEventsConstants.EVENT_PARAM_NUM_ITEMS, "1")
                logger.logEvent(AppEventsConstants.EVENT_NAME_ADDED_TO_CART, bundle)

            }
        }

        //with add action for plus quantity
        holder.plus.setOnClickListener {
            // Removing and re-adding moves the entry to the end of the basket list while its
            // quantity goes up, for example from 2 to 3. If the item is no longer in the basket,
            // the click does nothing.
            val index = TempDataStorage.basket.menuItems.indexOf(item)
            if (index != -1) {
                val basketItem = TempDataStorage.basket.menuItems[index]
                TempDataStorage.basket.menuItems.remove(basketItem)
                basketItem.quantity += 1
                TempDataStorage.basket.menuItems.add(basketItem)
                holder.button.text = basketItem.quantity.toString()
                EventBus.getDefault().post(BucketIsChanged())
            }
        }

        //with add action for minus quantity
        holder.minus.setOnClickListener {
            // Decrements in place. If the quantity stays above 0, the entry is moved to the end of
            // the list. At 0 it is removed, and the card goes back to the add state. For example,
            // a quantity of 1 drops to 0 and the entry is removed. BucketIsChanged is posted in
            // both cases.
            val index = TempDataStorage.basket.menuItems.indexOf(item)
            if (index != -1) {
                val basketItem = TempDataStorage.basket.menuItems[index]
                basketItem.quantity -= 1
                if (basketItem.quantity > 0) {
                    TempDataStorage.basket.menuItems.remove(basketItem)
                    TempDataStorage.basket.menuItems.add(basketItem)
                    holder.button.text = basketItem.quantity.toString()
                }else {
                    // Sets the quantity to exactly 0 before the entry leaves the basket.
                    basketItem.quantity = 0
                    TempDataStorage.basket.menuItems.remove(basketItem)
                    holder.button.text = localization?.localization?.get("pay.add.to.order")
                    holder.buttonsContainer.isEnabled = true
                    holder.plus.visibility = View.GONE
                    holder.minus.visibility = View.GONE
                }
                EventBus.getDefault().post(BucketIsChanged())
            }
        }
    }

    /**
     * Looks up the child views once per inflated card so that each bind reuses them.
     */
    class ViewHolder(itemView: View): RecyclerView.ViewHolder(itemView) {
        val productName = itemView.findViewById<TextView>(R.id.productName)
        val ingredients = itemView.findViewById<TextView>(R.id.ingredients)
        val price = itemView.findViewById<TextView>(R.id.price)
        val button = itemView.findViewById<TextView>(R.id.button)
        val buttonsContainer = itemView.findViewById<LinearLayout>(R.id.buttonsContainer)
        val minus = itemView.findViewById<ImageView>(R.id.minus)
        val plus = itemView.findViewById<ImageView>(R.id.plus)
        val view = itemView.findViewById<CardView>(R.id.view)
    }
}
