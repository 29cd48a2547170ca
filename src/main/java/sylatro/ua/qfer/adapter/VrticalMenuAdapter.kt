/*
 * Shows menu items as cards in a RecyclerView, each with title, optional description, price,
 * optional image and an add-to-order control. Binding reads the shared TempDataStorage basket to
 * decide whether a row shows a quantity with plus and minus icons or the localized add label.
 * Tapping the control puts the item into the basket with quantity 1, posts BucketIsChanged and
 * logs add-to-cart events to Firebase and Facebook. Plus and minus change the basket entry's
 * quantity and post the same event. The caller sets isHasNext and calls addItems when more pages
 * arrive.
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
import com.squareup.picasso.Picasso

import java.util.Formatter
import java.util.Locale

import sylatro.ua.qfer.R
import sylatro.ua.qfer.event.BucketIsChanged
import sylatro.ua.qfer.response.MenuItem
import sylatro.ua.qfer.utils.RoundedTransformation
import sylatro.ua.qfer.utils.TempDataStorage

import org.greenrobot.eventbus.EventBus

class VrticalMenuAdapter(private val context: Context,
                          private val items: ArrayList<MenuItem>) :
    RecyclerView.Adapter<VrticalMenuAdapter.ViewHolder>() {

    /**
     * Read only in onBindViewHolder: when false, the last row gets the larger bottom margin.
     * Changing it affects rows bound afterwards.
     */
    var isHasNext = false

    override fun onCreateViewHolder(parent: ViewGroup?, viewType: Int): ViewHolder {
        return ViewHolder(LayoutInflater.from(parent?.context).inflate(R.layout.vertilca_menu_item_style, parent, false))
    }

    override fun getItemCount(): Int {
        return items.size
    }

    /**
     * Appends to the same list given to the constructor. notifyDataSetChanged rebinds every row,
     * so the large bottom margin moves off the old last row.
     */
    fun addItems(items: ArrayList<MenuItem>) {
        this.items.addAll(items)
        notifyDataSetChanged()
    }

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        // The cast requires the card's layout params to be RelativeLayout params. Margins are set
        // again on every bind because holders are recycled. With a single item, position 0 matches
        // the first branch, so that row keeps the small bottom margin.
        val params: RelativeLayout.LayoutParams = holder.view.layoutParams as RelativeLayout.LayoutParams
        val margin = context.resources.getDimension(R.dimen.margin_5_dp).toInt()
        val topMagrgin = context.resources.getDimension(R.dimen.margin_20_dp).toInt()
        when {
            position == 0 -> params.setMargins(margin, topMagrgin, margin, margin)
            // When more pages follow (isHasNext), the last row gets the ordinary margins.
            position == items.size - 1 -> {
                if (!isHasNext) params.setMargins(margin, margin, margin, topMagrgin)
                else params.setMargins(margin, margin, margin, margin)
            }
            else -> params.setMargins(margin, margin, margin, margin)
        }
        holder.view.layoutParams = params

        val item = items.get(position)

        // The fonts are loaded from assets on every bind, so these three files must be present
        // there.
        val titleType = Typeface.createFromAsset(context.assets, "OpenSans-Bold.otf")
        val addToOrderType = Typeface.createFromAsset(context.assets, "OpenSans-Semibold.otf")
        val typeDesc = Typeface.createFromAsset(context.assets, "OpenSans-Regular.otf")

        holder.price.typeface = titleType
        holder.productName.typeface = titleType
        holder.button.typeface = addToOrderType
        holder.ingredients.typeface = typeDesc

        holder.productName.text = item.menuItemTexts?.title
        // Visibility is set in both branches so a recycled row does not keep the previous item's
        // state.
        if (item.menuItemTexts?.description.isNullOrEmpty()) holder.ingredients.visibility = View.GONE else {
            holder.ingredients.visibility = View.VISIBLE
            holder.ingredients.text = item.menuItemTexts?.description
        }

        // Two decimals in the default locale, so 12.5 shows as "12.50", or "12,50" where a comma
        // is the decimal separator. A null price prints "null".
        val f = Formatter(StringBuilder(), Locale.getDefault())
        f.format("%.2f", item.price)
        holder.price.text = f.toString()

        if (item.image.isNullOrEmpty()) holder.image.visibility = View.GONE else {
            holder.image.visibility = View.VISIBLE
            // fit() sizes the image to the view. The placeholder shows until loading finishes.
            Picasso.with(context).load(item.image).placeholder(R.drawable.ic_logo_placeholder).transform(RoundedTransformation(context.resources.getDimension(R.dimen.round_corner_5).toInt(), 0)).fit().into(holder.image)
        }

        val localization = TempDataStorage.localization
        // Matching uses MenuItem equality, and the number shown is the quantity of the basket's
        // own entry.
        if (TempDataStorage.basket.menuItems.contains(item)) {
            holder.button.text = TempDataStorage.basket.menuItems.get(TempDataStorage.basket.menuItems.indexOf(item)).quantity.toString()
            // Disabling the container stops a second tap from adding the item again; plus and
            // minus take over.
            holder.buttonsContainer.isEnabled = false
            holder.plus.visibility = View.VISIBLE
            holder.minus.visibility = View.VISIBLE
        } else {
            holder.button.text = localization?.localization?.get("pay.add.to.order")
            holder.buttonsContainer.isEnabled = true
            holder.plus.visibility = View.GONE
            holder.minus.visibility = View.GONE
        }

        // Sets quantity 1 on this row's item object and appends that same object to the basket.
        holder.buttonsContainer.setOnClickListener {
            holder.button.text = "1"
            holder.plus.visibility = View.VISIBLE
            holder.minus.visibility = View.VISIBLE
            item.quantity = 1
            TempDataStorage.basket.menuItems.add(item)
            holder.buttonsContainer.isEnabled = false
            EventBus.getDefault().post(BucketIsChanged())

            //Analytics
            var itemName = ""
            var itemId = 0
            var category = "Unknown"
            var price = 0f
            if (!item.menuItemTexts?.title.isNullOrEmpty()) {
                itemName = item.menuItemTexts?.title!!
                itemId = item.id!!
                category = "Menu"
                price = item.price!!
            }
            // Both events are sent only for a positive id, each with quantity 1.
            if (itemId > 0) {
                //Firebase analytics
                val mFirebaseAnalytics: FirebaseAnalytics = FirebaseAnalytics.getInstance(context)
                val analyticsBundle = Bundle()
                analyticsBundle.putString(FirebaseAnalytics.Param.ITEM_ID, itemId.toString())
                analyticsBundle.putString(FirebaseAnalytics.Param.ITEM_NAME, itemName)
                analyticsBundle.putString(FirebaseAnalytics.Param.QUANTITY, "1")
                analyticsBundle.putString(FirebaseAnalytics.Param.ITEM_CATEGORY, category)
                analyticsBundle.putString(FirebaseAnalytics.Param.PRICE, price.toString())
                analyticsBundle.putString(FirebaseAnalytics.Param.CURRENCY, item.currency?.code)
                mFirebaseAnalytics.logEvent(FirebaseAnalytics.Event.ADD_TO_CART, analyticsBundle)

                //Facebook analytics
                val logger: AppEventsLogger = AppEventsLogger.newLogger(context)
                val params = Bundle()
                params.putString(AppEventsConstants.EVENT_PARAM_CURRENCY, item.currency?.code)
                params.putString(AppEventsConstants.EVENT_PARAM_CONTENT_TYPE, category)
                params.putString(AppEventsConstants.EVENT_PARAM_CONTENT_ID, itemId.toString())
                params.putString(AppEventsConstants.EVENT_PARAM_DESCRIPTION, itemName)
                params.putString(AppEventsConstants.EVENT_PARAM_NUM_ITEMS, "1")
                logger.logEvent(AppEventsConstants.EVENT_NAME_ADDED_TO_CART, params)
            }
        }

        // Removing and re-adding the entry moves it to the end of the basket list. Quantity 2
        // becomes 3, and the label shows "3".
        holder.plus.setOnClickListener {
            val index = TempDataStorage.basket.menuItems.indexOf(item)
            if (index != -1) {
                val dish = TempDataStorage.basket.menuItems.get(index)
                TempDataStorage.basket.menuItems.remove(dish)
                dish.quantity = dish.quantity + 1
                TempDataStorage.basket.menuItems.add(dish)
                holder.button.text = dish.quantity.toString()
                EventBus.getDefault().post(BucketIsChanged())
            }
        }
        // The item stays in the basket even at 0, so a later bind still shows plus, minus and "0".
        // A tap at 0 gives -1, which is reset to 0 and leaves the label unchanged, yet the event
        // is still posted.
        holder.minus.setOnClickListener {
            val index = TempDataStorage.basket.menuItems.indexOf(item)
            if (index != -1) {
                val dish = TempDataStorage.basket.menuItems.get(index)
                dish.quantity = dish.quantity - 1
                if (dish.quantity >= 0) {
                    TempDataStorage.basket.menuItems.remove(dish)
                    TempDataStorage.basket.menuItems.add(dish)
                    holder.button.text = dish.quantity.toString()
                } else dish.quantity = 0
                EventBus.getDefault().post(BucketIsChanged())
            }
        }

    }

    /**
     * Caches the row's view lookups once per holder. Each id must exist in
     * vertilca_menu_item_style. view is the card whose margins onBindViewHolder adjusts.
     */
    class ViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        val productName: TextView = itemView.findViewById(R.id.productName)
        val ingredients: TextView = itemView.findViewById(R.id.ingredients)
        val price: TextView = itemView.findViewById(R.id.price)
        val button: TextView = itemView.findViewById(R.id.button)
        val buttonsContainer: LinearLayout = itemView.findViewById(R.id.buttonsContainer)
        val minus: ImageView = itemView.findViewById(R.id.minus)
        val plus: ImageView = itemView.findViewById(R.id.plus)
        val view: CardView = itemView.findViewById(R.id.view)
        val image: ImageView = itemView.findViewById(R.id.image)
    }

}
