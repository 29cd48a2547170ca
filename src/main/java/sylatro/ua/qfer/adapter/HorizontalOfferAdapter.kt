/*
 * Binds a list of offers into horizontally scrolled cards showing image, company and title,
 * prices, discount, open status and distance. With isNeedBottomButton true, each card is a basket
 * control: it adds, raises or lowers the offer in the shared TempDataStorage.basket, posts
 * BucketIsChanged on the EventBus after every change, logs add-to-cart analytics, and a tap opens
 * an OfferFragment. Otherwise the basket controls are hidden, distance is worked out from the
 * constructor's coordinates to the offer's restaurant in locations, and a tap opens a
 * CompanyProfileFragment. locations must be set before binding for status and distance to resolve,
 * and startLoading and stopLoading share one ProgressDialog guarded by a flag.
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
import android.text.Spannable
import android.text.SpannableString
import android.text.SpannableStringBuilder
import android.text.style.StrikethroughSpan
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
import com.makeramen.roundedimageview.RoundedImageView
import com.squareup.picasso.Picasso

import java.util.Formatter
import java.util.Locale

import sylatro.ua.qfer.R
import sylatro.ua.qfer.event.BucketIsChanged
import sylatro.ua.qfer.fragment.CompanyProfileFragment
import sylatro.ua.qfer.fragment.OfferFragment
import sylatro.ua.qfer.response.Images
import sylatro.ua.qfer.response.Offer
import sylatro.ua.qfer.response.Restaurants
import sylatro.ua.qfer.utils.Helper
import sylatro.ua.qfer.utils.TempDataStorage

import kotlin.math.roundToInt

import org.greenrobot.eventbus.EventBus

/**
 * distanceTemp is shown unchanged on every card in basket mode and passed on to OfferFragment;
 * longitude and latitude seed myLocation and are also forwarded to OfferFragment with address,
 * locationId, orderType and deliveryTime.
 */
class HorizontalOfferAdapter(
        private val context: Context,
        private var items: ArrayList<Offer>,
        private var distanceTemp: String,
        private val isAcceptOrder: Boolean,
        var deliveryTime: Int,
        private val address: String,
        private val longitude: Double,
        private val latitude: Double,
        private val locationId: Int,
        private val orderType: String
) : RecyclerView.Adapter<HorizontalOfferAdapter.ViewHolder>() {

    /**
     * When true, the last card keeps the narrow right margin instead of the wide one, so the row
     * reads as continuing.
     */
    var isHasNext = false
    /**
     * Forwarded to OfferFragment as isOldStyleDineIn.
     */
    var isOldStyle = false
    /**
     * Set by startLoading and cleared by stopLoading, so repeated startLoading calls show the
     * dialog only once.
     */
    private var isShowProgressDialog = false
    /**
     * Chooses between the basket-control card and the company-link card in onBindViewHolder.
     */
    var isNeedBottomButton = true
    /**
     * Reference point for both distance paths; its coordinates are filled in init from the
     * constructor.
     */
    private val myLocation = Location("myLocation")
    /**
     * Restaurants looked up by id for each card; a null or empty list leaves basket cards marked
     * closed.
     */
    var locations: ArrayList<Restaurants>? = ArrayList()

    private var progressDialog: ProgressDialog? = null

    init {
        myLocation.latitude = latitude
        myLocation.longitude = longitude

        // Title and message are empty and the window is transparent because startLoading replaces
        // the content with its own layout.
        progressDialog = ProgressDialog(context)
        progressDialog?.setTitle("")
        progressDialog?.setMessage("")
        progressDialog?.setCancelable(false)
        progressDialog?.setIndeterminate(false)
        progressDialog?.window?.setBackgroundDrawableResource(android.R.color.transparent)
    }

    /**
     * attachToRoot is false because RecyclerView attaches the row itself.
     */
    override fun onCreateViewHolder(parent: ViewGroup?, viewType: Int): ViewHolder =
            ViewHolder(LayoutInflater
                    .from(parent?.context)
                    .inflate(R.layout.horizontal_offer_item_style, parent, false))

    override fun getItemCount(): Int = items.size

    /**
     * context must be an AppCompatActivity, since it is cast to one here and in the click
     * handlers.
     */
    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        (context as AppCompatActivity).runOnUiThread {
            // The card's parent must be a RelativeLayout for this cast. Example: the first card
            // gets a 21dp left margin and 5dp elsewhere; the last card gets a 21dp right margin
            // only when isHasNext is false; a single card is both first and last but only the
            // first branch runs, so it gets the wide left margin alone.
            val params = holder.view.layoutParams as RelativeLayout.LayoutParams
            val margin = context.resources.getDimension(R.dimen.margin_5_dp).toInt()
            if (position == 0)
                params.setMargins(context.resources.getDimension(R.dimen.margin_21_dp).toInt(), margin, margin, margin)
            else if (position == items.size - 1) {
                if (!isHasNext) {
                    params.setMargins(margin, margin, context.resources.getDimension(R.dimen.margin_21_dp).toInt(), margin)
                } else {
                    params.setMargins(margin, margin, margin, margin)
                }
            } else
                params.setMargins(margin, margin, margin, margin)
            holder.view.layoutParams = params
        }

        val item = items[position]

        // Only the first image is loaded, so each offer needs at least one entry in images for the
        // cast to succeed.
        Picasso.with(context)
                .load((item.images?.get(0) as Images).url)
                .resizeDimen(R.dimen.size_270_dp, R.dimen.size_169_dp)
                .placeholder(R.drawable.ic_logo_placeholder)
                .into(holder.image)

        (context as AppCompatActivity).runOnUiThread {
            holder.price.typeface = TempDataStorage.typefaceBold
            holder.discount.typeface = TempDataStorage.typefaceSemibold
            holder.percent.typeface = TempDataStorage.typefaceSemibold

            holder.distance.typeface = TempDataStorage.typefaceSemibold

            holder.button.typeface = TempDataStorage.typefaceSemibold
        }

        // Builds "Company: Title". Example: companyName "Cafe" gives a bold span over "Cafe:" (0
        // to 5) and a regular span from 5 to the end; a null companyName sets neither span and the
        // text begins with "null: ".
        val text = SpannableStringBuilder("${item.companyName}: ${item.offerTexts?.title}")
        item.companyName?.let { text.setSpan(TempDataStorage.typefaceBold?.style?.let { style -> StyleSpan(style) }, 0, it.length + 1, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE) }
        item.companyName?.let { text.setSpan(TempDataStorage.typefaceRegular?.style?.let { style -> StyleSpan(style) }, it.length + 1, text.length, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE) }
        holder.content.text = text

        // This Formatter is used once; a fresh one is made for the price because a Formatter
        // appends each result to its builder.
        val formatter = Formatter(StringBuilder(), Locale.getDefault())
        // The original price is shown struck through beside the discount price; with no original
        // price the struck-through view is hidden but keeps its space and the percent label reads
        // "Special".
        if (item.discountPrice != null) {
            if (item.price != null) {
                val string = SpannableString(item.currency?.symbol + formatter.format("%.2f", item.price as Float).toString())
                string.setSpan(StrikethroughSpan(), 0, string.length, 0)
                holder.discount.text = string
                holder.discount.visibility = View.VISIBLE
            } else {
                holder.discount.visibility = View.INVISIBLE
                holder.percent.text = "Special"
            }
        }
        // The main price is discountPrice with two decimals in the default locale and no currency
        // symbol, so the decimal separator may be a comma.
        holder.price.text = Formatter(StringBuilder(), Locale.getDefault())
                .format("%.2f", item.discountPrice)
                .toString()

        // Example: price 10.00 and discountPrice 7.50 give 100 - 75 = 25, shown as "- 25%";
        // without a price this block is skipped and "Special" set above stays.
        if (item.price != null) {
            val percent = (100 - ((100 * item.discountPrice) / (item.price as Float))).roundToInt()
            holder.percent.text = "- $percent%"
            holder.percent.visibility = View.VISIBLE
        }

        // Offer locations hold ids as Double, converted to Int to match Restaurants.id; any
        // exception in the lookup is printed and the status icon is left as it was.
        try {
            val locationModel: Restaurants? = locations?.firstOrNull {
                it.id == (item.locations?.get(0) as Double).toInt()
            }

            // An unfound restaurant or a null or false isOpen both count as closed.
            if (locationModel?.isOpen != true) {
                holder.distance.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_status_closed_icon, 0, 0, 0)
            } else {
                holder.distance.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_status_icon, 0, 0, 0)
            }

        } catch (e: Exception) {
            e.printStackTrace()
        }

        // Labels come from the localization map by key; a missing key yields null text.
        val localization = TempDataStorage.localization
        holder.button.text = localization?.localization?.get("pay.add.to.order")
        holder.distance.text = distanceTemp

        // Membership uses Offer equality, so the quantity shown is read from the basket's entry,
        // which may be a different instance equal to item. A disabled container stops a second add
        // while plus and minus are shown.
        if (!TempDataStorage.basket.offers.contains(item)) {
            holder.button.text = localization?.localization?.get("pay.add.to.order")
            holder.buttonsContainer.isEnabled = true
            holder.plus.visibility = View.GONE
            holder.minus.visibility = View.GONE
        } else {
            holder.button.text = TempDataStorage.basket.offers[TempDataStorage.basket.offers.indexOf(item)].quantity.toString()
            holder.buttonsContainer.isEnabled = false
            holder.plus.visibility = View.VISIBLE
            holder.minus.visibility = View.VISIBLE
        }

        if (isNeedBottomButton) {
            // Only one banner is shown, in this order: favorite, few left, expiring soon, popular,
            // new. Example: a favorited offer with left = 2 shows the favorite banner.
            if (item.isFavorited == true) {
                holder.backgroundStatus.setBackgroundColor(Color.parseColor("#F9C83A"))
                holder.leftCount.visibility = View.GONE
                holder.statusLabel.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_favorite_status_icon, 0, 0, 0)
                holder.statusLabel.text = localization?.localization?.get("pay.offer.title.header.favorite")
                holder.statusContainer.visibility = View.VISIBLE
            } else if (item.left in 2..3) {
                holder.backgroundStatus.setBackgroundColor(Color.parseColor("#5DC2EE"))
                holder.leftCount.visibility = View.VISIBLE
                holder.leftCount.text = item.left.toString()
                holder.statusLabel.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0)
                holder.statusLabel.text = localization?.localization?.get("pay.offer.title.header.few.left")
                holder.statusContainer.visibility = View.VISIBLE
            } else if (item.isExpiringSoon == true) {
                holder.leftCount.visibility = View.GONE
                holder.backgroundStatus.setBackgroundColor(Color.parseColor("#FE7987"))
                holder.statusLabel.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_expiring_soon_status_icon, 0, 0, 0)
                holder.statusLabel.text = localization?.localization?.get("pay.offer.title.header.expire")
                holder.statusContainer.visibility = View.VISIBLE
            } else if (item.isPopular == true) {
                holder.leftCount.visibility = View.GONE
                holder.backgroundStatus.setBackgroundColor(Color.parseColor("#FF855D"))
                holder.statusLabel.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_popular_status_icon, 0, 0, 0)
                holder.statusLabel.text = localization?.localization?.get("pay.offer.title.header.popular")
                holder.statusContainer.visibility = View.VISIBLE
            } else if (item.isNew == true) {
                holder.leftCount.visibility = View.GONE
                holder.backgroundStatus.setBackgroundColor(Color.parseColor("#6C36B3"))
                holder.statusLabel.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_new_status_icon, 0, 0, 0)
                holder.statusLabel.text = localization?.localization?.get("pay.offer.title.header.new")
                holder.statusContainer.visibility = View.VISIBLE
            } else {
                holder.statusContainer.visibility = View.GONE
            }

            // Adding sets quantity 1 on item itself, appends it to the shared basket and disables
            // the container so it cannot be added twice; the event lets other screens refresh
            // their totals.
            holder.buttonsContainer.setOnClickListener {
                holder.button.text = "1"
                holder.plus.visibility = View.VISIBLE
                holder.minus.visibility = View.VISIBLE

                item.quantity = 1
                TempDataStorage.basket.offers.add(item)
                holder.buttonsContainer.isEnabled = false
                EventBus.getDefault().post(BucketIsChanged())

                // These defaults stay in place when the title is null or empty, and then id stays
                // 0 so neither analytics call below is made.
                var id = 0
                var name = ""
                var category = "Unknown"
                var price = 0f

                if (item.offerTexts?.title.isNullOrEmpty().not()) {
                    id = item.id as Int
                    name = item.offerTexts?.title as String
                    category = "Offer"
                    price = item.discountPrice
                }

                // Firebase receives every value as a string, including quantity and price.
                if (id > 0) {
                    val firebaseAnalytics = FirebaseAnalytics.getInstance(context)
                    val parms = Bundle()
                    parms.putString(FirebaseAnalytics.Param.ITEM_ID, id.toString())
                    parms.putString(FirebaseAnalytics.Param.ITEM_NAME, name.toString())
                    parms.putString(FirebaseAnalytics.Param.QUANTITY, "1")
                    parms.putString(FirebaseAnalytics.Param.ITEM_CATEGORY, category)
                    parms.putString(FirebaseAnalytics.Param.PRICE, price.toString())
                    parms.putString(FirebaseAnalytics.Param.CURRENCY, item.currency?.code)
                    firebaseAnalytics.logEvent(FirebaseAnalytics.Event.ADD_TO_CART, parms)
                }

                // The same add is reported to Facebook app events with the currency code,
                // category, id and title.
                if (id > 0) {
                    val logger = AppEventsLogger.newLogger(context)
                    val parameters = Bundle()
                    parameters.putString(AppEventsConstants.EVENT_PARAM_CURRENCY, item.currency?.code)
                    parameters.putString(AppEventsConstants.EVENT_PARAM_CONTENT_TYPE, category)
                    parameters.putString(AppEventsConstants.EVENT_PARAM_CONTENT_ID, id.toString())
                    parameters.putString(AppEventsConstants.EVENT_PARAM_DESCRIPTION, name)
                    parameters.putString(AppEventsConstants.EVENT_PARAM_NUM_ITEMS, "1")
                    logger.logEvent(AppEventsConstants.EVENT_NAME_ADDED_TO_CART, parameters)
                }
            }

            // The entry is removed and re-added, so a raised quantity also moves it to the end of
            // the basket list; an offer not in the basket is ignored.
            holder.plus.setOnClickListener {
                val index = TempDataStorage.basket.offers.indexOf(item)
                if (index != -1) {
                    val tempItem = TempDataStorage.basket.offers[index]
                    TempDataStorage.basket.offers.remove(tempItem)
                    tempItem.quantity += 1
                    TempDataStorage.basket.offers.add(tempItem)
                    holder.button.text = tempItem.quantity.toString()
                    EventBus.getDefault().post(BucketIsChanged())
                }
            }
            // Example: quantity 2 becomes 1 and the entry moves to the end of the basket; quantity
            // 1 becomes 0, the entry is removed and the card goes back to its add button. The
            // event is posted in both cases.
            holder.minus.setOnClickListener {
                val index = TempDataStorage.basket.offers.indexOf(item)
                if (index != -1) {
                    val tempItem = TempDataStorage.basket.offers[index]
                    tempItem.quantity -= 1
                    if (tempItem.quantity > 0) {
                        TempDataStorage.basket.offers.remove(tempItem)
                        TempDataStorage.basket.offers.add(tempItem)
                        holder.button.text = tempItem.quantity.toString()
                    } else {
                        tempItem.quantity = 0
                        TempDataStorage.basket.offers.remove(tempItem)
                        holder.button.text = localization?.localization?.get("pay.add.to.order")
                        holder.buttonsContainer.isEnabled = true
                        holder.plus.visibility = View.GONE
                        holder.minus.visibility = View.GONE
                    }
                    EventBus.getDefault().post(BucketIsChanged())
                }
            }

            // The offer screen is added over android.R.id.content rather than replacing it, and
            // the back stack entry lets back return to this list; exceptions are printed.
            holder.view.setOnClickListener {
                try {
                    val fr = OfferFragment.newInstance(locationId, orderType, isOldStyleDineIn = isOldStyle, offer = item, distance = distanceTemp, isAcceptOrder = isAcceptOrder, deliveryTime = deliveryTime, address = address, longitude = longitude, latitude = latitude)
                    (context as AppCompatActivity).supportFragmentManager.beginTransaction().setCustomAnimations(R.anim.enter_from_left, R.anim.enter_from_right).add(android.R.id.content, fr).addToBackStack(fr.tag).commit()
                } catch (e: Exception) {
                    e.printStackTrace()
                }
            }
        } else {
            // This path needs locations to hold the offer's first restaurant with coordinates,
            // since the casts below throw otherwise and there is no try around them.
            val locationModel: Restaurants? = locations?.firstOrNull {
                it.id == (item.locations?.get(0) as Double).toInt()
            }
            val location = Location("point A")
            location.longitude = locationModel?.coordinates?.longitude as Double
            location.latitude = locationModel?.coordinates?.latitude as Double
            // The card's distance text comes from Helper.checkDistance here instead of
            // distanceTemp.
            val distance = Helper.checkDistance(myLocation, location)
            holder.distance.text = distance

            // The profile opens only when companyId and both restaurant coordinates are non-null;
            // it is added into R.id.container while the last fragment in the manager's list is
            // hidden, and the back stack entry restores it.
            holder.view.setOnClickListener {
                Amplitude.getInstance().logEvent("Offer_Clicked_In_Dashboard")

                item.companyId?.let { companyId ->
                    locationModel?.coordinates?.longitude?.let { longitude ->
                        locationModel?.coordinates?.latitude?.let { latitude ->
                            val fr = CompanyProfileFragment.newInstance(companyId, longitude, latitude, distance = holder.distance.text.toString(), myLongitude = myLocation.longitude, myLatitude = myLocation.latitude)
                            (context as AppCompatActivity).supportFragmentManager.beginTransaction()
                                .setCustomAnimations(R.anim.enter_from_left, R.anim.enter_from_right)
                                .add(R.id.container, fr)
                                .hide((context as AppCompatActivity).supportFragmentManager.fragments.last())
                                .addToBackStack(fr.tag)
                                .commit()
                        }
                    }
                }
            }
        }

        // Without basket controls the card gets a fixed height from the size_285 dimension.
        if (isNeedBottomButton.not()) {
            holder.buttonsContainer.visibility = View.GONE
            val frameLayoutParams: ViewGroup.LayoutParams = holder.view.layoutParams
            frameLayoutParams.height = context.resources.getDimension(R.dimen.size_285).toInt()
            holder.view.layoutParams = frameLayoutParams
        }
    }

    /**
     * Writes each restaurant's distance from myLocation in kilometres into the list in place and
     * returns the same list; every restaurant needs coordinates or the casts throw.
     */
    private fun foundNearLocation(locations: ArrayList<Restaurants>): ArrayList<Restaurants> {
        for (locationType in locations) {
            val location = Location("tempLocation")
            location.longitude = locationType.coordinates?.longitude as Double
            location.latitude = locationType.coordinates?.latitude as Double

            locationType.distance = checkDistance(location)
        }
        return locations
    }

    /**
     * distanceTo gives metres, so 2500 m returns 2.5.
     */
    private fun checkDistance(location: Location): Float {
        return location.distanceTo(myLocation) / 1000
    }

    /**
     * setContentView comes after show because ProgressDialog installs its own layout when first
     * shown, which would replace a view set earlier.
     */
    fun startLoading() {
        if (isShowProgressDialog.not()) {
            isShowProgressDialog = true
            progressDialog?.show()
            progressDialog?.setContentView(R.layout.custom_progress_layout)
        }
    }

    /**
     * The flag is cleared even when the dialog is not showing, so the next startLoading will show
     * it; exceptions from dismiss are printed rather than thrown.
     */
    fun stopLoading() {
        isShowProgressDialog = false
        try {
            if (progressDialog?.isShowing == true) {
                progressDialog?.dismiss()
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    /**
     * Views are looked up once per inflated card; each id must exist in
     * horizontal_offer_item_style with the type given here.
     */
    class ViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        val image: RoundedImageView = itemView.findViewById(R.id.image)
        val content: TextView = itemView.findViewById(R.id.content)
        val price: TextView = itemView.findViewById(R.id.price)
        val discount: TextView = itemView.findViewById(R.id.discount)
        val percent: TextView = itemView.findViewById(R.id.percent)
        val distance: TextView = itemView.findViewById(R.id.distance)
        val button: TextView = itemView.findViewById(R.id.button)
        val buttonsContainer: LinearLayout = itemView.findViewById(R.id.buttonsContainer)
        val minus: ImageView = itemView.findViewById(R.id.minus)
        val plus: ImageView = itemView.findViewById(R.id.plus)
        val view: CardView = itemView.findViewById(R.id.view)
        val statusContainer: RelativeLayout = itemView.findViewById(R.id.statusContainer)
        val backgroundStatus: ImageView = itemView.findViewById(R.id.backgroundStatus)
        val statusLabel: TextView = itemView.findViewById(R.id.statusLabel)
        val leftCount: TextView = itemView.findViewById(R.id.leftCount)
    }
}
