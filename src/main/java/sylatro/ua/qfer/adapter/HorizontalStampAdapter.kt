/*
 * Shows loyalty stamp cards in a horizontal RecyclerView and links each card to the shared basket
 * in TempDataStorage. Each bind fills one card with the company name and offer title, price,
 * progress count, a grid of numbered stamps ending in a gift stamp, and an open or closed icon
 * looked up in locations. isNeedBottomButton picks between two modes: basket mode, with add, plus
 * and minus controls that change basket.stamps, post BucketIsChanged on EventBus and open
 * StampFragment; and dashboard mode, which computes distance from the user and opens
 * CompanyProfileFragment. The user position and the progress dialog are only set up in
 * onCreateViewHolder, so loading calls and distances depend on at least one holder having been
 * created.
 */
package sylatro.ua.qfer.adapter

import android.app.ProgressDialog
import android.content.Context
import android.graphics.Color
import android.location.Location
import android.os.Bundle
import android.support.v7.app.AppCompatActivity
import android.support.v7.widget.CardView
import android.support.v7.widget.RecyclerView
import android.text.SpannableStringBuilder
import android.text.style.StyleSpan
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.RelativeLayout
import android.widget.TextView

import com.amplitude.api.Amplitude
import com.facebook.appevents.AppEventsConstants
import com.facebook.appevents.AppEventsLogger
import com.google.firebase.analytics.FirebaseAnalytics

import java.util.Formatter
import java.util.Locale

import sylatro.ua.qfer.R
import sylatro.ua.qfer.event.BucketIsChanged
import sylatro.ua.qfer.fragment.CompanyProfileFragment
import sylatro.ua.qfer.fragment.StampFragment
import sylatro.ua.qfer.response.Restaurants
import sylatro.ua.qfer.response.Stamp
import sylatro.ua.qfer.utils.Helper
import sylatro.ua.qfer.utils.TempDataStorage

import org.greenrobot.eventbus.EventBus

/**
 * The longitude and latitude arguments are the user's position, copied into myLocation.
 * distanceTemp is the distance text shown in basket mode and is passed on to StampFragment
 * together with the other constructor values.
 */
class HorizontalStampAdapter(private val context: Context,
                             private var items: ArrayList<Stamp>,
                             private var distanceTemp: String,
                             private val isAcceptOrder: Boolean,
                             var deliveryTime: Int,
                             private val address: String,
                             private val longitude: Double,
                             private val latitude: Double,
                             private val locationId: Int,
                             private val orderType: String) : RecyclerView.Adapter<HorizontalStampAdapter.ViewHolder>() {

    /**
     * When false, the last card gets the wide 21dp right margin; when true, it keeps the normal
     * margin.
     */
    var isHasNext = false
    /**
     * Only read when building a StampFragment.
     */
    var isOldStyle: Boolean = false
    /**
     * Keeps startLoading from showing the dialog a second time until stopLoading resets it.
     */
    private var isShowProgressDialog: Boolean = false
    /**
     * Null until the first onCreateViewHolder, so before that the safe calls in startLoading and
     * stopLoading do nothing.
     */
    private var progressDialog: ProgressDialog? = null
    /**
     * True selects basket mode; false selects dashboard mode and hides the button row.
     */
    var isNeedBottomButton = true
    /**
     * Origin for dashboard distances and for checkDistance; its coordinates are assigned in
     * onCreateViewHolder.
     */
    private val myLocation = Location("myLocation")
    /**
     * Restaurants are matched by id against the first entry of a stamp's locations. While the list
     * is empty, every card shows the closed icon, and dashboard-mode binding throws because
     * companyItem is null.
     */
    var locations: ArrayList<Restaurants>? = null

    init {
        locations = ArrayList()
    }

    /**
     * Looks up the card's views once per inflated item so recycled binds reuse them.
     */
    class ViewHolder(view: View) : RecyclerView.ViewHolder(view) {
        val stampsLine1: LinearLayout = view.findViewById(R.id.stampsLine1)
        val stampsLine2: LinearLayout = view.findViewById(R.id.stampsLine2)
        val content: TextView = view.findViewById(R.id.content)
        val price: TextView = view.findViewById(R.id.price)
        val percent: TextView = view.findViewById(R.id.percent)
        val distance: TextView = view.findViewById(R.id.distance)
        val button: TextView = view.findViewById(R.id.button)
        val buttonsContainer: LinearLayout = view.findViewById(R.id.buttonsContainer)
        val minus: ImageView = view.findViewById(R.id.minus)
        val plus: ImageView = view.findViewById(R.id.plus)
        val view: CardView = view.findViewById(R.id.view)
    }

    /**
     * Every call recreates the progress dialog and replaces the previous reference. The
     * transparent window background lets the custom layout set in startLoading show without a
     * dialog frame.
     */
    override fun onCreateViewHolder(parent: ViewGroup?, viewType: Int): ViewHolder {
        myLocation.latitude = latitude
        myLocation.longitude = longitude
        progressDialog = ProgressDialog(context)
        progressDialog?.setTitle("")
        progressDialog?.setMessage("")
        progressDialog?.setCancelable(false)
        progressDialog?.isIndeterminate = false
        progressDialog?.window?.setBackgroundDrawableResource(android.R.color.transparent)
        return ViewHolder(LayoutInflater.from(parent?.context).inflate(R.layout.horizontal_stamp_item_style, parent, false))
    }

    /**
     * Clones the list, clears the old instance and swaps in the copy, then redraws everything. A
     * caller still holding the list passed to the constructor sees it emptied.
     */
    fun update() {
        @Suppress("UNCHECKED_CAST")
        val list: ArrayList<Stamp> = items.clone() as ArrayList<Stamp>
        items.clear()
        items = list
        notifyDataSetChanged()
    }

    override fun getItemCount(): Int {
        return items.size
    }

    /**
     * Rebuilds a recycled card for the stamp at position. The chosen mode decides which click
     * handlers are attached and where the distance text comes from.
     */
    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        // Holders are recycled, so the stamps from an earlier bind must be removed before new ones
        // are added.
        holder.stampsLine1.removeAllViews()
        holder.stampsLine2.removeAllViews()
        (context as AppCompatActivity).runOnUiThread(object : Runnable {
            override fun run() {
                val layoutParams = holder.view.layoutParams as RelativeLayout.LayoutParams
                val margin = context.resources.getDimension(R.dimen.margin_5_dp).toInt()
                when (position) {
                    0 -> {
                        layoutParams.setMargins(context.resources.getDimension(R.dimen.margin_21_dp).toInt(), margin, margin, margin)
                    }
                    items.size - 1 -> {
                        if (!isHasNext) {
                            layoutParams.setMargins(margin, margin, context.resources.getDimension(R.dimen.margin_21_dp).toInt(), margin)
                        } else {
                            layoutParams.setMargins(margin, margin, margin, margin)
                        }
                    }
                    else -> layoutParams.setMargins(margin, margin, margin, margin)
                }
                holder.view.layoutParams = layoutParams
            }
        })
        val item: Stamp = items[position]
        val roundPixels = context.resources.getDimension(R.dimen.round_corner_5).toInt()

        holder.price.typeface = TempDataStorage.typefaceBold
        holder.percent.typeface = TempDataStorage.typefaceSemibold
        holder.distance.typeface = TempDataStorage.typefaceSemibold
        holder.button.typeface = TempDataStorage.typefaceSemibold

        val offerTexts = item.offerTexts
        val contentTmp = "${item.companyName}: ${offerTexts?.title}"
        val spanBuilder = SpannableStringBuilder(contentTmp)
        item.companyName?.let {
            // The bold span runs to the name length plus one so it covers the colon. For "Cafe"
            // (length 4) it spans 0 to 5, and the regular span runs from 5 to the end.
            spanBuilder.setSpan(TempDataStorage.typefaceBold?.let { typeface -> StyleSpan(typeface.style) }, 0, it.length + 1, android.text.Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)
        }
        item.companyName?.let {
            spanBuilder.setSpan(TempDataStorage.typefaceRegular?.let { typeface -> StyleSpan(typeface.style) }, it.length + 1, spanBuilder.length, android.text.Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)
        }
        holder.content.text = spanBuilder


        try {
            // The first entry of item.locations is cast to Double and truncated to an Int id. Any
            // failure, such as an empty list, is only printed, so the icon is left as it was.
            val status = locations?.firstOrNull { it.id == (item.locations?.get(0) as Double).toInt() }?.isOpen ?: false
            if (!status) {
                holder.distance.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_status_closed_icon, 0, 0, 0)
            } else {
                holder.distance.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_status_icon, 0, 0, 0)
            }

        } catch (e: Exception) {
            e.printStackTrace()
        }

        (context as AppCompatActivity).runOnUiThread(object : Runnable {
            override fun run() {
                var isSingleLine = false
                if (item.totalNr!! <= 5) {
                    isSingleLine = true
                    for (x in 1 until item.totalNr!!) {
                        holder.stampsLine1.addView(genView(x <= item.currentNr!!, x, false, roundPixels))
                    }
                } else {
                    val half = (item.totalNr)?.div(2)
                    for (x in 1 until half!! + 1) {
                        holder.stampsLine1.addView(genView(x <= item.currentNr!!, x, true, roundPixels))
                    }
                    for (x in half + 1 until item.totalNr!!) {
                        holder.stampsLine2.addView(genView(x <= item.currentNr!!, x, true, roundPixels))
                    }
                }
                // The last stamp is shown as a gift
                val view: View = LayoutInflater.from(context).inflate(R.layout.stamp_item_gift, null)
                // The gift's sizing matches the stamps on its line, and it goes on whichever line
                // the last stamp used.
                val params: LinearLayout.LayoutParams = if (isSingleLine) {
                    LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT)
                } else {
                    LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT)
                }
                params.setMargins(roundPixels, roundPixels, roundPixels, roundPixels)
                params.weight = 1f
                view.layoutParams = params
                if (isSingleLine) {
                    holder.stampsLine1.addView(view)
                } else {
                    holder.stampsLine2.addView(view)
                }
            }
        })

        val sb = StringBuilder()
        val formatter = Formatter(sb, Locale.getDefault())
        // Formats with the device locale, so 3.5 shows as "3.50" or "3,50" depending on the
        // decimal separator.
        holder.price.text = formatter.format("%.2f", item.price).toString()
        // Progress as current over total, for example "3/10".
        holder.percent.text = "${item.currentNr}/${item.totalNr}"

        val localization = TempDataStorage.localization
        holder.distance.text = distanceTemp
        holder.button.text = localization?.localization?.get("pay.add.to.order")
        // Membership and the quantity lookup go through contains and indexOf, so they rely on
        // Stamp equality. The quantity shown is the one on the basket's own instance.
        if (!TempDataStorage.basket.stamps.contains(item)) {
            holder.button.text = localization?.localization?.get("pay.add.to.order")
            holder.buttonsContainer.isEnabled = true
            holder.plus.visibility = View.GONE
            holder.minus.visibility = View.GONE
        } else {
            holder.button.text = "${TempDataStorage.basket.stamps[TempDataStorage.basket.stamps.indexOf(item)].quantity}"
            // A disabled container stops a second tap from adding the same stamp again while it is
            // in the basket.
            holder.buttonsContainer.isEnabled = false
            holder.plus.visibility = View.VISIBLE
            holder.minus.visibility = View.VISIBLE
        }

        if (isNeedBottomButton) {
            // Adds the stamp with quantity 1, switches the card to the plus and minus controls and
            // notifies listeners through BucketIsChanged.
            holder.buttonsContainer.setOnClickListener(object : View.OnClickListener {
                override fun onClick(p0: View?) {
                    holder.button.text = "1"
                    holder.plus.visibility = View.VISIBLE
                    holder.minus.visibility = View.VISIBLE
                    (item).quantity = 1
                    TempDataStorage.basket.stamps.add(item)
                    holder.buttonsContainer.isEnabled = false
                    EventBus.getDefault().post(BucketIsChanged())

                    var id = 0
                    var eventName = "Unknown"
                    var eventDescription = ""
                    var price = 0f

                    // Analytics fields are filled only when the offer title is non-empty.
                    // Otherwise id stays 0 and the id > 0 check skips all logging.
                    if (item != null
                            && item.offerTexts != null
                            && item.offerTexts!!.title != null
                            && item.offerTexts!!.title!!.isNotEmpty()) {

                        eventDescription = item.offerTexts!!.title!!
                        id = item.id!!
                        eventName = "Stamp"
                        price = item.price!!
                    }

                    if (id > 0) {
                        // The add-to-cart event goes to Firebase and to the Facebook logger with
                        // the same id, title, category, quantity 1 and currency code.
                        val firebaseL = FirebaseAnalytics.getInstance(context)
                        val eventParams = Bundle()
                        eventParams.putString(FirebaseAnalytics.Param.ITEM_ID, id.toString())
                        eventParams.putString(FirebaseAnalytics.Param.ITEM_NAME, eventDescription.toString())
                        eventParams.putString(FirebaseAnalytics.Param.QUANTITY, "1")
                        eventParams.putString(FirebaseAnalytics.Param.ITEM_CATEGORY, eventName)
                        eventParams.putString(FirebaseAnalytics.Param.PRICE, price.toString())
                        eventParams.putString(FirebaseAnalytics.Param.CURRENCY, item.currency?.code)
                        firebaseL.logEvent(FirebaseAnalytics.Event.ADD_TO_CART, eventParams)

                        val logger = AppEventsLogger.newLogger(context)
                        val params = Bundle()
                        params.putString(AppEventsConstants.EVENT_PARAM_CURRENCY, item.currency?.code)
                        params.putString(AppEventsConstants.EVENT_PARAM_CONTENT_TYPE, eventName)
                        params.putString(AppEventsConstants.EVENT_PARAM_CONTENT_ID, id.toString())
                        params.putString(AppEventsConstants.EVENT_PARAM_DESCRIPTION, eventDescription)
                        params.putString(AppEventsConstants.EVENT_PARAM_NUM_ITEMS, "1")
                        logger.logEvent(AppEventsConstants.EVENT_NAME_ADDED_TO_CART, params)
                    }

                }
            })
            // Increments the quantity, then removes and re-appends the entry, so each change moves
            // the stamp to the end of the basket list.
            holder.plus.setOnClickListener(object : View.OnClickListener {
                override fun onClick(p0: View?) {
                    val position = TempDataStorage.basket.stamps.indexOf(item)
                    if (position != -1) {
                        val model = TempDataStorage.basket.stamps[position]
                        TempDataStorage.basket.stamps.remove(model)
                        model.quantity = model.quantity + 1
                        TempDataStorage.basket.stamps.add(model)
                        holder.button.text = "${model.quantity}"
                        EventBus.getDefault().post(BucketIsChanged())
                    }
                }
            })
            // Decrements the quantity. At zero or below, the entry is removed and the card goes
            // back to the add button; for example, quantity 1 becomes 0 and the stamp leaves the
            // basket.
            holder.minus.setOnClickListener(object : View.OnClickListener {
                override fun onClick(p0: View?) {
                    val position = TempDataStorage.basket.stamps.indexOf(item)
                    if (position != -1) {
                        val model = TempDataStorage.basket.stamps[position]
                        model.quantity = model.quantity - 1
                        if (model.quantity > 0) {
                            TempDataStorage.basket.stamps.remove(model)
                            TempDataStorage.basket.stamps.add(model)
                            holder.button.text = "${model.quantity}"
                        } else {
                            model.quantity = 0
                            TempDataStorage.basket.stamps.remove(model)
                            holder.button.text = localization?.localization?.get("pay.add.to.order")
                            holder.buttonsContainer.isEnabled = true
                            holder.plus.visibility = View.GONE
                            holder.minus.visibility = View.GONE
                        }
                        EventBus.getDefault().post(BucketIsChanged())
                    }
                }
            })
            // Opens the stamp detail over the activity's content view and puts it on the back
            // stack, passing through all the constructor context.
            holder.view.setOnClickListener({
                val fragment = StampFragment.newInstance(locationId, orderType, isOldStyle, item, distanceTemp, isAcceptOrder, deliveryTime, address, longitude, latitude)
                (context as AppCompatActivity).supportFragmentManager.beginTransaction().setCustomAnimations(R.anim.enter_from_left, R.anim.enter_from_right)
                        .add(android.R.id.content, fragment).addToBackStack(fragment.tag).commit()
            })
        } else {
            // Unlike the status lookup, this is not in a try. A missing restaurant or missing
            // coordinates throws at the !! assertions, so locations must contain a match with
            // coordinates before binding in this mode.
            val companyItem = locations?.firstOrNull { it.id == (item.locations?.get(0) as Double).toInt() }
            val location = Location("point A")
            location.longitude = companyItem?.coordinates?.longitude!!
            location.latitude = companyItem?.coordinates?.latitude!!
            // Replaces the distanceTemp text with a distance computed from myLocation.
            holder.distance.text = Helper.checkDistance(myLocation, location)

            // Logs the Amplitude event first, then stops quietly if the companyId or coordinates
            // are null. Otherwise it adds the company profile to R.id.container and hides the last
            // fragment in the manager's list, so back returns to it.
            holder.view.setOnClickListener({
                Amplitude.getInstance().logEvent("Stamp_Clicked_In_Dashboard")
                val id = item.companyId ?: return@setOnClickListener
                val companyLongitude = companyItem?.coordinates?.longitude ?: return@setOnClickListener
                val companyLatitude = companyItem?.coordinates?.latitude ?: return@setOnClickListener

                val fragment = CompanyProfileFragment.newInstance(id, companyLongitude, companyLatitude, holder.distance.text.toString(), myLocation.longitude, myLocation.latitude)
                (context as AppCompatActivity).supportFragmentManager.beginTransaction()
                        .setCustomAnimations(R.anim.enter_from_left, R.anim.enter_from_right)
                        .add(R.id.container, fragment)
                        .hide((context as AppCompatActivity).supportFragmentManager.fragments.last())
                        .addToBackStack(fragment.tag).commit()
            })
        }

        // Without the button row, the card gets a fixed height from size_205 in place of its
        // layout height.
        if (!isNeedBottomButton) {
            holder.buttonsContainer.visibility = View.GONE
            val lparams = holder.view.layoutParams
            lparams.height = context.resources.getDimension(R.dimen.size_205).toInt()
            holder.view.layoutParams = lparams
        }
    }

    /**
     * Builds one numbered stamp for position x; done stamps use the blue oval with white text. The
     * view is inflated without a parent, so explicit LayoutParams are needed, and weight 1 makes
     * the stamps share the line width.
     */
    private fun genView(done: Boolean, x: Int, isMatchParent: Boolean, roundPixels: Int): View {
        val view: View = LayoutInflater.from(context).inflate(R.layout.stamp_item, null)
        val number = (view.findViewById<TextView>(R.id.stampNumber))
        val background = (view.findViewById<ImageView>(R.id.background))
        number.typeface = TempDataStorage.typefaceSemibold
        number.text = x.toString()
        background.setImageResource(if (done) R.drawable.ic_stamp_oval_blue else R.drawable.ic_stamp_oval)
        number.setTextColor(Color.parseColor(if (done) "#FFFFFF" else "#BABABA"))

        val params: LinearLayout.LayoutParams = if (isMatchParent) {
            android.widget.LinearLayout.LayoutParams(android.widget.LinearLayout.LayoutParams.MATCH_PARENT, android.widget.LinearLayout.LayoutParams.MATCH_PARENT)
        } else {
            LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT)
        }
        params.weight = 1f
        params.setMargins(roundPixels, roundPixels, roundPixels, roundPixels)
        view.layoutParams = params
        return view
    }

    /**
     * Writes each restaurant's distance from myLocation in kilometres into the same list and
     * returns it. A restaurant without coordinates throws NullPointerException.
     */
    private fun foundNearLocation(companyLocations: ArrayList<Restaurants>): ArrayList<Restaurants> {

        for (item: Restaurants in companyLocations) {
            val tempLocation = Location("tempLocation")
            tempLocation.longitude = item.coordinates?.longitude ?: throw NullPointerException()
            tempLocation.latitude = item.coordinates?.latitude ?: throw NullPointerException()
            item.distance = checkDistance(tempLocation)
        }
        return companyLocations
    }

    /**
     * Location.distanceTo gives straight-line metres, and the division turns them into kilometres:
     * 1500 m becomes 1.5.
     */
    private fun checkDistance(destination: Location): Float {
        return destination.distanceTo(myLocation) / 1000
    }

    /**
     * The content view is replaced after show, once the dialog window exists, so the custom
     * progress layout is shown instead of the default one.
     */
    fun startLoading() {
        if (!isShowProgressDialog) {
            isShowProgressDialog = true
            progressDialog?.show()
            progressDialog?.setContentView(R.layout.custom_progress_layout)
        }
    }

    /**
     * The flag is reset even when no dialog exists, and any exception thrown while dismissing is
     * only printed.
     */
    fun stopLoading() {
        isShowProgressDialog = false
        try {
            if (progressDialog != null && progressDialog?.isShowing!!) {
                progressDialog?.dismiss()
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }
}
