/*
 * Shows the basket's offers, stamps and menu items in one RecyclerView. Each row has a name, a
 * price, a count, plus and minus buttons, and a swipe-out remove button. items holds the rows,
 * while TempDataStorage.basket keeps separate offers, stamps and menuItems lists. On every click
 * the handler finds the row's object in the matching basket list by indexOf, changes it there,
 * updates the row's count text and posts BucketIsChanged, UpdateCashback and
 * BucketIsChangedOnBasketView so other listeners can recompute. Rows of any other type are still
 * counted, but get no text, and their buttons do nothing.
 */
package sylatro.ua.qfer.adapter

import android.support.v7.widget.RecyclerView
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView

import com.tubb.smrv.SwipeHorizontalMenuLayout

import java.util.Formatter
import java.util.Locale

import sylatro.ua.qfer.R
import sylatro.ua.qfer.event.BucketIsChanged
import sylatro.ua.qfer.event.BucketIsChangedOnBasketView
import sylatro.ua.qfer.event.BucketIsEmpty
import sylatro.ua.qfer.event.UpdateCashback
import sylatro.ua.qfer.response.MenuItem
import sylatro.ua.qfer.response.Offer
import sylatro.ua.qfer.response.Stamp
import sylatro.ua.qfer.utils.TempDataStorage

import org.greenrobot.eventbus.EventBus

/**
 * items is typed Any so it can mix Offer, Stamp and MenuItem objects. Every handler below
 * therefore branches on the runtime type.
 */
class BucketAdapter(var items: ArrayList<Any> = ArrayList()) : RecyclerView.Adapter<BucketAdapter.ViewHolder>() {
    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        // The listeners set below capture this item. setOnClickListener replaces any earlier
        // listener, so a recycled holder always acts on the item from its latest bind.
        val item = items[position]

        setQuantity(item, holder)

        // The minus button lowers the quantity by one in the basket list that matches the item's
        // type.
        holder.minus.setOnClickListener {
            when (item) {
                is Offer -> {
                    val indexOf =
                        TempDataStorage.basket.offers.indexOf(
                            item
                        )
                    if (indexOf != -1) {
                        val offer =
                            TempDataStorage.basket.offers[indexOf]
                        // Decrement first, then check. A quantity of 1 becomes 0; the entry stays
                        // in the basket and the row shows 0. A quantity of 0 would become -1, so
                        // it is set back to 0 and the text is left unchanged, which keeps the
                        // stored count from going negative.
                        offer.quantity -= 1

                        if (offer.quantity >= 0) {
                            // Removing and re-adding the same object moves it to the end of
                            // basket.offers. The entry stays in the basket at any quantity; only
                            // the remove button deletes it.
                            TempDataStorage.basket.offers.remove(offer)
                            TempDataStorage.basket.offers.add(offer)
                            holder.count.text = offer.quantity.toString()
                        } else offer.quantity = 0
                    }
                    // These three events are posted after every click on this type, even when the
                    // item was not found in the basket.
                    EventBus.getDefault().post(BucketIsChanged())
                    EventBus.getDefault().post(UpdateCashback())
                    EventBus.getDefault().post(BucketIsChangedOnBasketView())
                }
                is Stamp -> {
                    // Same steps as the Offer branch, applied to basket.stamps.
                    val indexOf =
                        TempDataStorage.basket.stamps.indexOf(
                            item
                        )
                    if (indexOf != -1) {
                        val offer =
                            TempDataStorage.basket.stamps[indexOf]
                        offer.quantity -= 1

                        if (offer.quantity >= 0) {
                            TempDataStorage.basket.stamps.remove(offer)
                            TempDataStorage.basket.stamps.add(offer)
                            holder.count.text = offer.quantity.toString()
                        } else offer.quantity = 0
                    }
                    EventBus.getDefault().post(BucketIsChanged())
                    EventBus.getDefault().post(UpdateCashback())
                    EventBus.getDefault().post(BucketIsChangedOnBasketView())
                }
                is MenuItem -> {
                    // Same steps as the Offer branch, applied to basket.menuItems.
                    val indexOf =
                        TempDataStorage.basket.menuItems.indexOf(
                            item
                        )
                    if (indexOf != -1) {
                        val offer =
                            TempDataStorage.basket.menuItems[indexOf]
                        offer.quantity -= 1

                        if (offer.quantity >= 0) {
                            TempDataStorage.basket.menuItems.remove(offer)
                            TempDataStorage.basket.menuItems.add(offer)
                            holder.count.text = offer.quantity.toString()
                        } else offer.quantity = 0
                    }
                    EventBus.getDefault().post(BucketIsChanged())
                    EventBus.getDefault().post(UpdateCashback())
                    EventBus.getDefault().post(BucketIsChangedOnBasketView())
                }
            }
        }

        // The plus button raises the quantity by one with no upper bound, for example 2 becomes 3.
        // It moves the entry to the end of its basket list, as the minus button does.
        holder.plus.setOnClickListener {
            when (item) {
                is Offer -> {
                    val indexOf =
                        TempDataStorage.basket.offers.indexOf(
                            item
                        )
                    if (indexOf != -1) {
                        val offer =
                            TempDataStorage.basket.offers[indexOf]
                        TempDataStorage.basket.offers.remove(offer)
                        offer.quantity += 1
                        TempDataStorage.basket.offers.add(offer)
                        holder.count.text = offer.quantity.toString()
                    }
                    EventBus.getDefault().post(BucketIsChanged())
                    EventBus.getDefault().post(UpdateCashback())
                    EventBus.getDefault().post(BucketIsChangedOnBasketView())
                }
                is Stamp -> {
                    val indexOf =
                        TempDataStorage.basket.stamps.indexOf(
                            item
                        )
                    if (indexOf != -1) {
                        val offer =
                            TempDataStorage.basket.stamps[indexOf]
                        TempDataStorage.basket.stamps.remove(offer)
                        offer.quantity += 1
                        TempDataStorage.basket.stamps.add(offer)
                        holder.count.text = offer.quantity.toString()
                    }
                    EventBus.getDefault().post(BucketIsChanged())
                    EventBus.getDefault().post(UpdateCashback())
                    EventBus.getDefault().post(BucketIsChangedOnBasketView())
                }
                is MenuItem -> {
                    val indexOf =
                        TempDataStorage.basket.menuItems.indexOf(
                            item
                        )
                    if (indexOf != -1) {
                        val offer =
                            TempDataStorage.basket.menuItems[indexOf]
                        TempDataStorage.basket.menuItems.remove(offer)
                        offer.quantity += 1
                        TempDataStorage.basket.menuItems.add(offer)
                        holder.count.text = offer.quantity.toString()
                    }
                    EventBus.getDefault().post(BucketIsChanged())
                    EventBus.getDefault().post(UpdateCashback())
                    EventBus.getDefault().post(BucketIsChangedOnBasketView())
                }
            }
        }

        // The remove button deletes the entry from both the basket list and items, which keeps the
        // basket and the rows in step. It then rebinds the rows and closes this holder's swipe
        // menu, because the holder may be reused for another item.
        holder.smMenuViewRight.setOnClickListener {
            when (item) {
                is Offer -> {
                    val indexOf =
                        TempDataStorage.basket.offers.indexOf(
                            item
                        )
                    if (indexOf != -1) {
                        val offer =
                            TempDataStorage.basket.offers[indexOf]
                        TempDataStorage.basket.offers.remove(offer)
                        // remove uses the basket's object, which equals the row item, so the first
                        // equal row in items is removed.
                        items.remove(offer)
                        notifyDataSetChanged()
                        holder.menu.smoothCloseMenu()

                    }
                    EventBus.getDefault().post(BucketIsChanged())
                    EventBus.getDefault().post(UpdateCashback())
                    EventBus.getDefault().post(BucketIsChangedOnBasketView())
                }
                is Stamp -> {
                    val indexOf =
                        TempDataStorage.basket.stamps.indexOf(
                            item
                        )
                    if (indexOf != -1) {
                        val offer =
                            TempDataStorage.basket.stamps[indexOf]
                        TempDataStorage.basket.stamps.remove(offer)
                        items.remove(offer)
                        notifyDataSetChanged()
                        holder.menu.smoothCloseMenu()
                    }
                    EventBus.getDefault().post(BucketIsChanged())
                    EventBus.getDefault().post(UpdateCashback())
                    EventBus.getDefault().post(BucketIsChangedOnBasketView())
                }
                is MenuItem -> {
                    val indexOf =
                        TempDataStorage.basket.menuItems.indexOf(
                            item
                        )
                    if (indexOf != -1) {
                        val offer =
                            TempDataStorage.basket.menuItems[indexOf]
                        TempDataStorage.basket.menuItems.remove(offer)
                        items.remove(offer)
                        notifyDataSetChanged()
                        holder.menu.smoothCloseMenu()
                    }
                    EventBus.getDefault().post(BucketIsChanged())
                    EventBus.getDefault().post(UpdateCashback())
                    EventBus.getDefault().post(BucketIsChangedOnBasketView())
                }
            }
        }
    }

    /**
     * RecyclerView can call this many times, so BucketIsEmpty may be posted repeatedly while the
     * list stays empty.
     */
    override fun getItemCount(): Int {
        // Lets listeners react when the basket has become empty
        if (items.size == 0) EventBus.getDefault().post(
            BucketIsEmpty()
        )

        return items.size
    }

    /**
     * Fills name, price and count for the three supported types. Offers and stamps take their
     * title from offerTexts, and menu items take it from menuItemTexts. For any other type the
     * holder keeps whatever texts it showed before.
     */
    private fun setQuantity(item: Any, holder: ViewHolder) {
        when (item) {
            is Offer -> {
                holder.productName.text = item?.offerTexts?.title
                item.discountPrice

                // A new Formatter is made per bind because Formatter appends to its StringBuilder;
                // reusing one would join prices together. %.2f rounds to two decimals in the
                // device locale, so 12.5 shows as 12.50, or as 12,50 where the decimal separator
                // is a comma.
                val formatter = Formatter(StringBuilder(), Locale.getDefault())

                // Offers show discountPrice. Stamps and menu items show price.
                holder.price.text = formatter.format("%.2f", item?.discountPrice).toString()
                holder.count.text = "${item.quantity}"
            }

            is Stamp -> {
                holder.productName.text = item?.offerTexts?.title

                val formatter = Formatter(StringBuilder(), Locale.getDefault())

                holder.price.text = formatter.format("%.2f", item.price).toString()
                holder.count.text = "${item.quantity}"
            }

            is MenuItem -> {
                holder.productName.text = item?.menuItemTexts?.title
                val formatter = Formatter(StringBuilder(), Locale.getDefault())
                holder.price.text = formatter.format("%.2f", item.price).toString()
                holder.count.text = "${item.quantity}"
            }
        }
    }

    /**
     * Holds the views of basket_item_style. The sml view must be a SwipeHorizontalMenuLayout, or
     * the cast throws when the holder is created.
     */
    class ViewHolder(itemView : View) : RecyclerView.ViewHolder(itemView){
        val productName = itemView.findViewById<TextView>(R.id.productName)
        val price = itemView.findViewById<TextView>(R.id.price)
        val count = itemView.findViewById<TextView>(R.id.count)
        val minus = itemView.findViewById<ImageView>(R.id.minus)
        val plus = itemView.findViewById<ImageView>(R.id.plus)

        /**
         * The remove image is looked up inside the smMenuViewRight container, so the click handler
         * sits on that image and not on the whole container.
         */
        val smMenuViewRight = itemView.findViewById<LinearLayout>(R.id.smMenuViewRight).findViewById<ImageView>(R.id.remove)
        val menu : SwipeHorizontalMenuLayout = itemView.findViewById<View>(R.id.sml) as SwipeHorizontalMenuLayout

    }

    override fun onCreateViewHolder(parent: ViewGroup?, viewType: Int): BucketAdapter.ViewHolder {
        // attachToRoot is false so the row gets its layout params from the parent while
        // RecyclerView adds the view itself.
        val view = LayoutInflater.from(parent?.context).inflate(R.layout.basket_item_style, parent, false)

        return ViewHolder(view)
    }
}
