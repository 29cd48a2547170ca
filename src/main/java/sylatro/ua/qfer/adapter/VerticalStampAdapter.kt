/*
 * Shows a vertical list of loyalty stamp offers. Each row gets the offer text, numbered stamp
 * circles ending in a gift slot, the price, progress and distance, plus add, plus and minus
 * controls. Those controls change the shared TempDataStorage.basket.stamps list and post
 * BucketIsChanged on the default EventBus. Tapping a row's card opens StampFragment, passing the
 * stamp together with the values given to the constructor. Whether a row shows the add label or a
 * quantity is worked out again from the basket on each bind, so a full rebind (update) brings rows
 * back in line with basket changes made elsewhere.
 */
package sylatro.ua.qfer.adapter

import android.content.Context
import android.graphics.Color
import android.graphics.Typeface
import android.os.Bundle
import android.support.v4.app.Fragment
import android.support.v7.app.AppCompatActivity
import android.support.v7.widget.CardView
import android.support.v7.widget.RecyclerView
import android.text.Spannable
import android.text.SpannableStringBuilder
import android.text.style.StyleSpan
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
import sylatro.ua.qfer.fragment.StampFragment
import sylatro.ua.qfer.response.Restaurants
import sylatro.ua.qfer.response.Stamp
import sylatro.ua.qfer.utils.TempDataStorage

import org.greenrobot.eventbus.EventBus

/**
 * Apart from distance, which is also shown on each row, the constructor values are only stored and
 * passed on unchanged to StampFragment when a card is tapped.
 */
class VerticalStampAdapter(context: Context, items: ArrayList<Stamp>, distance: String, deliveryTime: Int, isAcceptOrder: Boolean, address: String, longitude: Double, latitude: Double, locationId: Int, orderType:String)
    : RecyclerView.Adapter<VerticalStampAdapter.ViewHolder>() {

    private val context: Context
    /**
     * The list passed in is kept by reference, so addItems and clear also change the caller's list
     * until update swaps in a copy; it is a var only so that update can replace it.
     */
    private var items: ArrayList<Stamp>
    private var distance: String
    private val deliveryTime: Int
    private val isAcceptOrder: Boolean
    private val address: String
    private val longitude: Double
    private val latitude: Double
    /**
     * Only passed on to StampFragment; it has no effect on how rows here are drawn.
     */
    var isOldStyle: Boolean = false
    var locations: ArrayList<Restaurants>? = ArrayList()
    private val orderType: String
    private val locationId: Int


    init {
        this.context = context
        this.items = items
        this.distance = distance
        this.deliveryTime = deliveryTime
        this.isAcceptOrder = isAcceptOrder
        this.address = address
        this.longitude = longitude
        this.latitude = latitude
        this.locationId = locationId
        this.orderType = orderType
    }


    /**
     * Inflated with attachToRoot false, because RecyclerView attaches the row itself; the parent
     * is still passed so the root's layout params are built for it.
     */
    override fun onCreateViewHolder(parent: ViewGroup?, viewType: Int): ViewHolder {
        var view = LayoutInflater.from(parent?.context).inflate(R.layout.vertical_stamp_item_style, parent, false)
        return ViewHolder(view)
    }


    /**
     * Appends to the end and redraws every row, not just the new ones.
     */
    fun addItems(items: ArrayList<Stamp>){
        this.items.addAll(items)
        notifyDataSetChanged()
    }


    /**
     * Empties the list in place without notifying, so the screen keeps the old rows until the next
     * notify from addItems or update.
     */
    fun clear(){
        this.items.clear()
    }

    /**
     * The shallow copy holds the same Stamp objects; clearing the old list before the swap leaves
     * the contents unchanged but detaches this adapter from the caller's list. The full redraw
     * then reads the basket state again for every row.
     */
    fun update(){
        val tempList: ArrayList<Stamp> = this.items.clone() as ArrayList<Stamp>
        this.items.clear()
        this.items = tempList
        notifyDataSetChanged()
    }


    override fun getItemCount(): Int {
        return items.size
    }

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {  // вызываем каждый раз незавасимо, новые или нет(в update)

        // Holders are recycled, so stamp circles from an earlier bind must be removed before new
        // ones are added, or each bind would stack more circles in the row.
        holder.stampsLine1.removeAllViews()     // редраб каскадом
        holder.stampsLine2.removeAllViews()

        val v = holder.view
        // The cast needs the card's parent in vertical_stamp_item_style to be a RelativeLayout;
        // any other parent throws ClassCastException here.
        val lp = v.layoutParams as RelativeLayout.LayoutParams
        val margin = context.resources.getDimension(R.dimen.margin_5_dp).toInt()

        // Every row sets all four margins. The first row gets a larger top margin and the last
        // row a larger bottom one. With a single item only the top branch runs.
        if(position == 0){
            lp.setMargins(context.resources.getDimension(R.dimen.margin_26_dp).toInt(),context.resources.getDimension(R.dimen.margin_20_dp).toInt(),context.resources.getDimension(R.dimen.margin_26_dp).toInt(),margin)
        } else if (position == items.size-1){
            lp.setMargins(context.resources.getDimension(R.dimen.margin_26_dp).toInt(),margin,context.resources.getDimension(R.dimen.margin_26_dp).toInt(),context.resources.getDimension(R.dimen.margin_20_dp).toInt())

        } else {
            lp.setMargins(context.resources.getDimension(R.dimen.margin_26_dp).toInt(),margin,context.resources.getDimension(R.dimen.margin_26_dp).toInt(),margin)
        }

        holder.view.layoutParams = lp           // редарв каскадом


        val stamp = items[position]
        // This corner-radius size is reused below as the margin on all four sides of every stamp
        // and gift view.
        val roungCornerRadius = context.resources.getDimension(R.dimen.round_corner_5).toInt()// получаем радиус скругления в пикселях

        val font = Typeface.createFromAsset(context.assets, "OpenSans-Bold.otf")  // получить информаци по шрифту
        holder.price.typeface = font     // загружаем шрифт
        val font2 = Typeface.createFromAsset(context.assets, "OpenSans-Semibold.otf")  // получить информаци по шрифту
        holder.percent.typeface = font2
        holder.distance.typeface = font2
        holder.button.typeface = font2

        // The first part, up to and including the colon, gets one style and the rest another, so
        // both are built into a single spannable string.
        val text = stamp.companyName + ": " + stamp.offerTexts?.title
        val str = SpannableStringBuilder(text)       // работает для того чтобы разные части текст отображать по разному


        stamp.companyName?.let {
            val lengthFromStartToResult = it.length + 1
            val font = Typeface.createFromAsset(context.assets, "OpenSans-Bold.otf")  // получить информаци по шрифту
            // The span covers the name plus the colon: for "Cafe" it covers indexes 0 to 5, that
            // is "Cafe:". Only the style flag of the loaded typeface is applied, not the typeface
            // itself.
            str.setSpan(StyleSpan(font.style), 0, lengthFromStartToResult, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)
        }

        stamp.companyName?.let {
            val lengthFromStartToResult = it.length + 1
            val font = Typeface.createFromAsset(context.assets, "OpenSans-Regular.otf")  // получить информаци по шрифту
            // Runs from just after the colon to the end, so it takes in the space and the whole
            // title.
            str.setSpan(StyleSpan(font.style), lengthFromStartToResult, str.length, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)
        }


        holder.content.text = str

        // Up to five slots fit on one line: circles 1 to totalNr-1, then the gift as the last
        // slot. For example, totalNr 5 and currentNr 2 gives circles 1 to 4 with 1 and 2 filled,
        // and the gift fifth. A null totalNr or currentNr throws here.
        if(stamp.totalNr!! <= 5){    // если марок до 5
            for(nr in 1 until stamp.totalNr!!){
                holder.stampsLine1.addView(genView(nr <= stamp.currentNr!!, nr, false))  // если true заливаем синий цвет
            }

            // Inflated without a root, so its layout params are set explicitly before it is added.
            val giftView =  LayoutInflater.from(context).inflate(R.layout.stamp_item_gift_medium, null)
            val llp2 = LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT)
            llp2.setMargins(roungCornerRadius, roungCornerRadius, roungCornerRadius, roungCornerRadius)
            giftView.layoutParams = llp2
            holder.stampsLine1.addView(giftView)
        } else {

            // Above five, the slots split across two lines. For totalNr 9, shop is 4: line one
            // holds 1 to 4, line two holds 5 to 8 plus the gift. With an odd total the second line
            // holds one more slot.
            val shop = stamp.totalNr!! / 2

            for(nr in 1 until shop+1){
                holder.stampsLine1.addView(genView(nr <= stamp.currentNr!!, nr, true))
            }


            for(nr in shop+1 until stamp.totalNr!!){
                holder.stampsLine2.addView(genView(nr <= stamp.currentNr!!, nr, true))
            }

            val giftView =  LayoutInflater.from(context).inflate(R.layout.stamp_item_gift_medium, null)
            // Weight 1 with MATCH_PARENT lets the gift share the second line's width equally with
            // the weighted circles that genView builds.
            val llp2 = LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT)
            llp2.weight = 1f
            llp2.setMargins(roungCornerRadius, roungCornerRadius, roungCornerRadius, roungCornerRadius)
            giftView.layoutParams = llp2
            holder.stampsLine2.addView(giftView)
        }

        val str1 = StringBuilder()
        // The default locale sets the decimal separator, so 12.5 shows as "12,50" where the comma
        // is used.
        val f1 = Formatter(str1, Locale.getDefault())
        holder.price.text = f1.format("%.2f", stamp.price) .toString()

        holder.percent.text = stamp.currentNr.toString() + "/" + stamp.totalNr.toString()
        val localizations = TempDataStorage.localization
        holder.distance.text = distance

        // The default label is set first; both branches below set the text again.
        holder.button.text = localizations?.localization?.get("pay.add.to.order")

        // Whether the stamp is in the basket is decided by contains and indexOf, so it rests on
        // Stamp's equals and not on object identity.
        if (!TempDataStorage.basket.stamps.contains(stamp)){  // если ТОВАР нет в корзине, то кликабельно
            holder.button.text = localizations?.localization?.get("pay.add.to.order")
            holder.buttonsContainer.isEnabled = true
            holder.plus.visibility = LinearLayout.GONE
            holder.minus.visibility = LinearLayout.GONE
        } else {                                            // если ТОВАР есть в корзине, то не кликабельно
            val indexOfStamp = TempDataStorage.basket.stamps.indexOf(stamp)
            // The quantity comes from the matching basket entry, which may be a different object
            // from this row's stamp.
            holder.button.text =TempDataStorage.basket.stamps[indexOfStamp].quantity.toString()
            // A disabled container no longer fires its click, which blocks a second add; from here
            // on, plus and minus change the quantity.
            holder.buttonsContainer.isEnabled = false
            holder.plus.visibility = LinearLayout.VISIBLE
            holder.minus.visibility = LinearLayout.VISIBLE
        }


        // Each bind replaces the listener, so it always refers to the stamp now bound to this row.
        holder.buttonsContainer.setOnClickListener {  // при клике добавляем марку в корзину

            holder.button.text = "1"
            holder.plus.visibility = LinearLayout.VISIBLE
            holder.minus.visibility = LinearLayout.VISIBLE

            // The row's own Stamp object is what goes into the basket, so the list item and the
            // basket entry share the same quantity.
            stamp.quantity = 1      // принудительно ставим 1 первый раз
            TempDataStorage.basket.stamps.add(stamp)

            holder.buttonsContainer.isEnabled = false
            // Posted after the basket has changed, so subscribers read the new contents.
            EventBus.getDefault().post(BucketIsChanged())


            var itemName = "";
            var itemId = 0;
            var itemCategory = "Unknown";
            var price = 0F;

            // Only a non-empty title leads to reading id and price, and both are forced non-null,
            // so a titled stamp with no id or price throws here.
            if(!stamp.offerTexts?.title.isNullOrEmpty()){
                itemName = stamp.offerTexts?.title!!
                itemId = stamp.id!!
                itemCategory = "Stamp"
                price = stamp.price!!
            }


            // itemId stays 0 without a title, and an id of 0 or less skips both analytics events.
            if (itemId > 0) {
                val analytics = FirebaseAnalytics.getInstance(context)
                val params = Bundle()

                params.putString(FirebaseAnalytics.Param.ITEM_ID, itemId.toString());
                params.putString(FirebaseAnalytics.Param.ITEM_NAME, itemName);
                // Always 1, because this listener adds a new basket entry with quantity 1.
                params.putString(FirebaseAnalytics.Param.QUANTITY, 1.toString());
                params.putString(FirebaseAnalytics.Param.ITEM_CATEGORY, itemCategory);
                params.putString(FirebaseAnalytics.Param.PRICE, price.toString());
                params.putString(FirebaseAnalytics.Param.CURRENCY, stamp.currency?.code);
                analytics.logEvent(FirebaseAnalytics.Event.ADD_TO_CART, params);

                val logger = AppEventsLogger.newLogger(context)
                val fbParams = Bundle()
                fbParams.putString(AppEventsConstants.EVENT_PARAM_CURRENCY, stamp.currency?.code);
                fbParams.putString(AppEventsConstants.EVENT_PARAM_CONTENT_TYPE, itemCategory);
                fbParams.putString(AppEventsConstants.EVENT_PARAM_CONTENT_ID, itemId.toString());
                fbParams.putString(AppEventsConstants.EVENT_PARAM_DESCRIPTION, itemName);
                fbParams.putString(AppEventsConstants.EVENT_PARAM_NUM_ITEMS, "1");
                logger.logEvent(AppEventsConstants.EVENT_NAME_ADDED_TO_CART, fbParams);
            }

        }




        holder.plus.setOnClickListener {

            // -1 means the stamp is no longer in the basket, for example after it was removed
            // elsewhere; the tap then does nothing.
            val indexOfStamp = TempDataStorage.basket.stamps.indexOf(stamp)
            if(indexOfStamp != -1){
                val me_stamp = TempDataStorage.basket.stamps[indexOfStamp]
                // Removing and adding again moves the entry to the end of the basket list after
                // its quantity is raised.
                TempDataStorage.basket.stamps.remove(me_stamp)
                me_stamp.quantity = me_stamp.quantity +1
                TempDataStorage.basket.stamps.add(me_stamp)
                holder.button.text = me_stamp.quantity.toString()
                EventBus.getDefault().post(BucketIsChanged())
            }

        }


        holder.minus.setOnClickListener {

            val indexOfStamp = TempDataStorage.basket.stamps.indexOf(stamp)
            if(indexOfStamp != -1){
                val me_stamp = TempDataStorage.basket.stamps[indexOfStamp]

                // Decrement first, then branch: from quantity 1 this gives 0, so the else branch
                // removes the entry and brings the add button back.
                me_stamp.quantity = me_stamp.quantity-1

                if(me_stamp.quantity > 0){     // если больше нуля уменьшаем
                    // Same remove-and-add as plus, which moves the entry to the end of the list.
                    TempDataStorage.basket.stamps.remove(me_stamp)
                    TempDataStorage.basket.stamps.add(me_stamp)

                    holder.button.text = me_stamp.quantity.toString()

                } else {                              // если ноль обновляем корзину
                    // Sets the quantity to exactly 0 on removal, even if the decrement took it
                    // below zero.
                    me_stamp.quantity = 0
                    TempDataStorage.basket.stamps.remove(me_stamp)

                    holder.button.text =localizations?.localization?.get("pay.add.to.order")
                    holder.buttonsContainer.isEnabled = true

                    holder.plus.visibility = LinearLayout.GONE
                    holder.minus.visibility = LinearLayout.GONE
                }
                // Posted in both branches, whether the quantity dropped or the entry was removed.
                EventBus.getDefault().post(BucketIsChanged())
            }

        }

        holder.view.setOnClickListener {
            // The context must be an AppCompatActivity or the cast below throws. The fragment is
            // added over android.R.id.content rather than replacing it, so the list stays
            // underneath, and the back stack entry lets Back close it.
            val fragment = StampFragment.newInstance(locationId, orderType, isOldStyle, stamp, distance, isAcceptOrder, deliveryTime, address, longitude, latitude)

            (this.context as AppCompatActivity).supportFragmentManager.beginTransaction()
                .setCustomAnimations(R.anim.enter_from_left, R.anim.enter_from_right)
                .add(android.R.id.content, fragment as Fragment)
                .addToBackStack(fragment.tag)
                .commit()

        }
    }


    /**
     * x is the number shown in the circle. isDone picks the blue oval with white text; otherwise a
     * plain oval with grey text is used. isMatchParent gives a weighted, equal-width slot for the
     * two-line layout, or a wrap-content slot for the single line.
     */
    private fun genView(isDone: Boolean, x: Int, isMatchParent: Boolean): View{
        val roungCornerRadius = context.resources.getDimension(R.dimen.round_corner_5).toInt() // получаем радиус скругления в пикселях
        val view = LayoutInflater.from(context).inflate(R.layout.stamp_item, null)

        val stampTextView: TextView = view.findViewById(R.id.stampNumber)
        val font2 = Typeface.createFromAsset(context.assets, "OpenSans-Semibold.otf")  // получить информаци по шрифту
        stampTextView.typeface = font2 // загружаем шрифт
        stampTextView.text = x.toString()


        // The item's background image is hidden because the oval drawable is set on the number's
        // text view instead.
        view.findViewById<ImageView>(R.id.background).visibility = ImageView.GONE


        if(isDone){
            stampTextView.setBackgroundResource(R.drawable.ic_stamp_oval_blue)
            stampTextView.setTextColor(Color.parseColor("#FFFFFF"))
        } else {
            stampTextView.setTextColor(Color.parseColor("#BABABA"))
            stampTextView.setBackgroundResource(R.drawable.ic_stamp_oval)
        }

        val llp2 = if(isMatchParent) LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT) else LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT)
        if(isMatchParent)
            llp2.weight = 1f
        llp2.setMargins(roungCornerRadius, roungCornerRadius, roungCornerRadius, roungCornerRadius)
        view.layoutParams = llp2

        return view
    }



    /**
     * Looks up the row's views once per holder, so each bind reuses them instead of searching the
     * layout again.
     */
    class ViewHolder(itemView: View): RecyclerView.ViewHolder(itemView){
        val stampsLine1      = itemView.findViewById<LinearLayout>(R.id.stampsLine1)
        val stampsLine2      = itemView.findViewById<LinearLayout>(R.id.stampsLine2)
        val content          = itemView.findViewById<TextView>(R.id.content)
        val price            = itemView.findViewById<TextView>(R.id.price)
        val percent          = itemView.findViewById<TextView>(R.id.percent)
        val distance         = itemView.findViewById<TextView>(R.id.distance)
        val button           = itemView.findViewById<TextView>(R.id.button)
        val buttonsContainer = itemView.findViewById<LinearLayout>(R.id.buttonsContainer)

        val minus = itemView.findViewById<ImageView>(R.id.minus)
        val plus  = itemView.findViewById<ImageView>(R.id.plus)

        /**
         * This CardView, found by id inside the row, is what receives the margins and the tap that
         * opens the fragment; it is not itemView itself.
         */
        val view = itemView.findViewById<CardView>(R.id.view)

    }
}
