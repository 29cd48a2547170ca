/*
 * Binds a list of Offer objects into vertical cards for a RecyclerView. Each card loads the first
 * image, shows the company name and title, the old and discounted prices with a percentage, an
 * open or closed icon looked up in locations, and at most one status badge. When
 * isNeedBottomButton is true, the card has add, plus and minus controls. These edit the shared
 * TempDataStorage.basket.offers list, post BucketIsChanged on EventBus and log add-to-cart
 * analytics, and tapping the card opens OfferFragment. Otherwise the distance is recomputed from
 * the matching restaurant and a tap opens CompanyProfileFragment. The flags and locations are read
 * on every bind, so they should be set before rows are bound.
 */
package sylatro.ua.qfer.adapter

import android.content.Context
import android.graphics.Color
import android.graphics.Typeface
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
import android.view.ViewTreeObserver
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.RelativeLayout
import android.widget.TextView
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
import sylatro.ua.qfer.response.Offer
import sylatro.ua.qfer.response.Restaurants
import sylatro.ua.qfer.utils.Helper
import sylatro.ua.qfer.utils.TempDataStorage
import jp.wasabeef.picasso.transformations.MaskTransformation
import kotlin.math.roundToInt
import org.greenrobot.eventbus.EventBus

/**
 * items is kept by reference, so clear and addItems change the list the caller passed in. The
 * other constructor values are passed unchanged to the fragments opened on tap, and longitude and
 * latitude also seed myLocation.
 */
class VerticalOfferAdapter constructor(private val context: Context,
                                       private var items: ArrayList<Offer>,
                                       private val distance: String,
                                       private val deliveryTime: Int,
                                       private val address: String,
                                       private val longitude: Double,
                                       private val latitude: Double,
                                       private val locationId: Int,
                                       private val isAcceptOrder: Boolean,
                                       private val orderType: String
) :
        RecyclerView.Adapter<VerticalOfferAdapter.ViewHolder>() {

    /**
     * When true, the last card gets the small margin_5_dp bottom margin instead of margin_20_dp.
     * It is read only in onBindViewHolder.
     */
    var isHasNext = false
    /**
     * Only forwarded to OfferFragment.newInstance; the adapter's own binding does not depend on
     * it.
     */
    var isOldStyle = false
    /**
     * Chooses between the two bind modes: true shows the basket controls and opens OfferFragment
     * on tap; false hides the buttons, recomputes the distance and opens CompanyProfileFragment.
     */
    var isNeedBottomButton = true

    /**
     * User position built from the constructor coordinates, whose provider name is only a label.
     * It is the origin for Helper.checkDistance and is passed to CompanyProfileFragment.
     */
    private val myLocation = Location("myLocation")
    /**
     * Restaurants matched against each offer's first location id to pick the open icon and, in the
     * no-button mode, the coordinates. It starts empty, so every card shows the closed icon until
     * addLocations fills it and the rows are bound again.
     */
    var locations: ArrayList<Restaurants> = ArrayList()

    init {
        myLocation.latitude = latitude
        myLocation.longitude = longitude
    }

    override fun onCreateViewHolder(parent: ViewGroup?, viewType: Int): VerticalOfferAdapter.ViewHolder {
        // Every row uses the same layout and viewType is ignored. attachToRoot is false because
        // the RecyclerView attaches the view itself.
        val view = LayoutInflater.from(parent?.context).inflate(R.layout.vartical_offer_item_style, parent, false)
        return ViewHolder(view)
    }

    /**
     * Looks up each child view once per inflated row, so binding does not repeat findViewById.
     * view is the CardView whose margins and click listener are reset on every bind.
     */
    class ViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        val image = itemView.findViewById<RoundedImageView>(R.id.image)
        val content = itemView.findViewById<TextView>(R.id.content)
        val price = itemView.findViewById<TextView>(R.id.price)
        val discount = itemView.findViewById<TextView>(R.id.discount)
        val percent = itemView.findViewById<TextView>(R.id.percent)
        val distance = itemView.findViewById<TextView>(R.id.distance)
        val button = itemView.findViewById<TextView>(R.id.button)
        val buttonsContainer = itemView.findViewById<LinearLayout>(R.id.buttonsContainer)
        val minus = itemView.findViewById<ImageView>(R.id.minus)
        val plus = itemView.findViewById<ImageView>(R.id.plus)
        val view = itemView.findViewById<CardView>(R.id.view)
        val statusContainer = itemView.findViewById<RelativeLayout>(R.id.statusContainer)
        val backgroundStatus = itemView.findViewById<ImageView>(R.id.backgroundStatus)
        val statusLabel = itemView.findViewById<TextView>(R.id.statusLabel)
        val leftCount = itemView.findViewById<TextView>(R.id.leftCount)
    }


    /**
     * Empties the backing list in place and redraws every row.
     */
    fun clear() {
        this.items.clear()
        notifyDataSetChanged()
    }

    /**
     * Appends and then notifies a full data change rather than an inserted range, so rows already
     * on screen are bound again.
     */
    fun addItems(items: ArrayList<Offer>) {
        this.items.addAll(items)
        notifyDataSetChanged()
    }

    /**
     * Appends restaurants without notifying the adapter. Rows already bound keep their old open
     * icon and distance until they are bound again, for example after addItems.
     */
    fun addLocations(locations: ArrayList<Restaurants>) {
        this.locations?.addAll(locations)
    }

    override fun getItemCount() = items.size

    override fun onBindViewHolder(holder: VerticalOfferAdapter.ViewHolder, position: Int) {

        // The card's parent must use RelativeLayout params for this cast. Margins are set on every
        // bind because holders are reused: the first row gets a 20dp top margin, the last row gets
        // a 20dp bottom margin unless isHasNext, and all other sides get 5dp.
        val params = (holder.view.layoutParams as RelativeLayout.LayoutParams)
        val margins = context.resources.getDimension(R.dimen.margin_5_dp).toInt()
        // when takes the first matching branch. With a single item, position 0 wins, so the card
        // gets the large top margin but only the small bottom one.
        when (position) {
            0 -> params.setMargins(margins, context.resources.getDimension(R.dimen.margin_20_dp).toInt(), margins, margins)
            items.size - 1 -> {
                if (!isHasNext) {
                    params.setMargins(margins, margins, margins, context.resources.getDimension(R.dimen.margin_20_dp).toInt())
                } else {
                    params.setMargins(margins, margins, margins, margins)
                }
            }
            else -> params.setMargins(margins, margins, margins, margins)
        }
        holder.view.layoutParams = params

        val item = items[position]
        // Only the first image is loaded, so images must not be empty. The placeholder shows until
        // loading finishes, and the mask drawable shapes the loaded bitmap.
        Picasso.with(context).load(item.images[0].url).placeholder(R.drawable.ic_logo_placeholder)
                .transform(MaskTransformation(context, R.drawable.two_rounded_corners))
                .into(holder.image)

        // Once measured, keep the image at a 1.6 width-to-height ratio
        holder.image.viewTreeObserver.addOnGlobalLayoutListener(object : ViewTreeObserver.OnGlobalLayoutListener {
            override fun onGlobalLayout() {
                val image = holder.image
                // Removed first so the listener runs once; changing the height triggers another
                // layout pass that would otherwise call it again.
                image.viewTreeObserver.removeOnGlobalLayoutListener(this)
                val layoutParams = image.layoutParams as RelativeLayout.LayoutParams
                // For example, a measured width of 480 px gives a height of 300 px.
                layoutParams.height = (image.measuredWidth / 1.6).toInt()
                image.layoutParams = layoutParams
                holder.image.requestLayout()
            }
        })


        // Both typefaces are loaded from assets on every bind, and createFromAsset throws if a
        // font file is not present in assets.
        val bold = Typeface.createFromAsset(context.assets, "OpenSans-Bold.otf")
        val semiBold = Typeface.createFromAsset(context.assets, "OpenSans-Semibold.otf")
        holder.price.typeface = bold
        holder.discount.typeface = semiBold
        holder.percent.typeface = semiBold
        holder.distance.typeface = semiBold
        holder.button.typeface = semiBold

        try {
            // The first entry of item.locations is read as a Double and turned into an Int to
            // match a restaurant id. An empty list or a failed cast is caught and shows the closed
            // icon. A missing place counts as closed.
            val place = locations?.firstOrNull { it.id == (item.locations?.get(0) as Double).toInt() }
            val isOpen = place?.isOpen ?: false
            if (!isOpen) {
                holder.distance.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_status_closed_icon, 0, 0, 0)
            } else {
                holder.distance.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_status_icon, 0, 0, 0)
            }
        } catch (e: Exception) {
            e.printStackTrace()
            holder.distance.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_status_closed_icon, 0, 0, 0)
        }

        // Builds "Company: Title". For companyName "Cafe" (length 4), the first span covers 0..5,
        // which is "Cafe:", and the second covers 5 to the end, which is the space and the title.
        val str = SpannableStringBuilder("${item.companyName}: ${item.offerTexts?.title}")
        item.companyName?.let { str.setSpan(StyleSpan(Typeface.createFromAsset(context.assets, "OpenSans-Bold.otf").style), 0, it.length + 1, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE) }
        item.companyName?.let { str.setSpan(StyleSpan(Typeface.createFromAsset(context.assets, "OpenSans-Regular.otf").style), it.length + 1, str.length, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE) }
        holder.content.text = str

        // Separate Formatter instances are used because format appends to its StringBuilder;
        // reusing one would join both prices into one string.
        val formatter = Formatter(StringBuilder(), Locale.getDefault())

        // When both prices exist, the original price is shown struck through with the currency
        // symbol in front. Otherwise the old-price view is INVISIBLE rather than GONE, so it still
        // takes up its space.
        if (item.discountPrice != null && item.price != null) {
            val strikeThroughSpannable = SpannableString("${item.currency?.symbol}${formatter.format("%.2f", item.price)}")
            strikeThroughSpannable.setSpan(StrikethroughSpan(), 0, strikeThroughSpannable.length, 0)
            holder.discount.text = strikeThroughSpannable
            holder.discount.visibility = View.VISIBLE
        } else {
            holder.discount.visibility = View.INVISIBLE
            holder.percent.text = "Special"
        }

        val formatterPrice = Formatter(StringBuilder(), Locale.getDefault())
        // The main price is the discounted one, formatted with two decimals in the device locale
        // and without a currency symbol. For example, 12.5 becomes "12.50", or "12,50" in locales
        // that use a decimal comma.
        holder.price.text = formatterPrice.format("%.2f", item.discountPrice).toString()

        if (item.price != null) {
            // For example, discountPrice 7.5 and price 10 give 100 - 75 = 25, shown as "- 25%".
            // When price exists, this replaces any earlier percent text.
            val percent = 100 - item.discountPrice!! * 100 / item.price!!
            holder.percent.text = "- ${percent.roundToInt()}%"
            holder.percent.visibility = View.VISIBLE
        }

        val localization = TempDataStorage.localization

        holder.button.setText(localization?.localization?.get("pay.add.to.order"))

        // Default distance from the constructor; the no-button branch below may replace it for
        // each card.
        holder.distance.text = distance

        // At most one badge is shown, chosen in this order: favorite, then 2 to 3 left, then
        // expiring soon, popular and new; otherwise the badge is hidden. Each branch resets
        // leftCount and the label icon because the holder may be reused from a row with a
        // different badge. For example, a favorited offer with 2 left shows only the favorite
        // badge.
        if (item.isFavorited) {

            holder.statusContainer.visibility = View.VISIBLE
            holder.backgroundStatus.setBackgroundColor(Color.parseColor("#F9C83A"))
            holder.leftCount.visibility = View.GONE
            holder.statusLabel.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_favorite_status_icon, 0, 0, 0)
            holder.statusLabel.text = localization?.localization?.get("pay.offer.title.header.favorite")

        } else if (2 <= item.left && 3 >= item.left) {

            //pay.offer.title.header.few.left
            holder.statusContainer.visibility = View.VISIBLE
            holder.backgroundStatus.setBackgroundColor(Color.parseColor("#5DC2EE"))
            holder.leftCount.visibility = View.VISIBLE
            holder.leftCount.text = item.left.toString()
            holder.statusLabel.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0)
            holder.statusLabel.text = localization?.localization?.get("pay.offer.title.header.few.left")

        } else if (item.isExpiringSoon) {

            //pay.offer.title.header.expire
            holder.statusContainer.visibility = View.VISIBLE
            holder.leftCount.visibility = View.GONE
            holder.backgroundStatus.setBackgroundColor(Color.parseColor("#FE7987"))
            holder.statusLabel.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_expiring_soon_status_icon, 0, 0, 0)
            holder.statusLabel.text = localization?.localization?.get("pay.offer.title.header.expire")

        } else if (item.isPopular) {
            //pay.offer.title.header.popular
            holder.statusContainer.visibility = View.VISIBLE
            holder.leftCount.visibility = View.GONE
            holder.backgroundStatus.setBackgroundColor(Color.parseColor("#FF855D"))
            holder.statusLabel.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_popular_status_icon, 0, 0, 0)
            holder.statusLabel.text = localization?.localization?.get("pay.offer.title.header.popular")

        } else if (item.isNew) {
            //pay.offer.title.header.new
            holder.statusContainer.visibility = View.VISIBLE
            holder.leftCount.visibility = View.GONE
            holder.backgroundStatus.setBackgroundColor(Color.parseColor("#6C36B3"))
            holder.statusLabel.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_new_status_icon, 0, 0, 0)
            holder.statusLabel.text = localization?.localization?.get("pay.offer.title.header.new")

        } else {
            holder.statusContainer.visibility = View.GONE
        }

        // The button state is rebuilt from the shared basket on every bind, so a reused holder
        // shows whether this offer is already in it. contains and indexOf compare entries with
        // Offer's equals.
        if (isNeedBottomButton) {
            if (!TempDataStorage.basket.offers.contains(item)) {
                holder.button.setText(localization?.localization?.get("pay.add.to.order"))
                holder.buttonsContainer.isEnabled = true
                holder.plus.visibility = View.GONE
                holder.minus.visibility = View.GONE
            } else {
                // Shows the quantity stored on the matching basket entry, which equals item but
                // may be a different object.
                TempDataStorage.basket.offers[TempDataStorage.basket.offers.indexOf(item)].let {
                    holder.button.text = it.quantity.toString()
                }
                holder.buttonsContainer.isEnabled = false
                holder.plus.visibility = View.VISIBLE
                holder.minus.visibility = View.VISIBLE
            }

            // Adding sets this item's quantity to 1 and appends it to the basket. The container is
            // then disabled, so further taps do not add it again until minus removes it.
            holder.buttonsContainer.setOnClickListener({
                holder.button.text = "1"
                holder.plus.visibility = View.VISIBLE
                holder.minus.visibility = View.VISIBLE
                item.quantity = 1
                TempDataStorage.basket.offers.add(item)
                holder.buttonsContainer.isEnabled = false
                EventBus.getDefault().post(BucketIsChanged())

                var item_name = ""
                var item_category = "Unknown"
                var item_id = 0
                var price = 0f

                // Analytics fields are filled only when the offer has a title. In that case id and
                // discountPrice must be non-null for the !! reads, and these run after the basket
                // has already been updated.
                if (!item.offerTexts?.title.isNullOrEmpty()) {
                    item_name = item.offerTexts?.title!!
                    item_id = item.id!!
                    item_category = "Offer"
                    price = item.discountPrice!!
                }

                // Events are logged only for a positive id, so an offer without a title (id stays
                // 0) is added to the basket but not reported. Firebase ADD_TO_CART and the
                // Facebook ADDED_TO_CART event both receive the same id, name and category, with a
                // quantity of one.
                if (item_id > 0) {
                    val firebaseAnalytics = FirebaseAnalytics.getInstance(context)
                    val bundle = Bundle()
                    bundle.putString(FirebaseAnalytics.Param.ITEM_ID, item_id.toString())
                    bundle.putString(FirebaseAnalytics.Param.ITEM_NAME, item_name)

                    bundle.putString(FirebaseAnalytics.Param.QUANTITY, "1")
                    bundle.putString(FirebaseAnalytics.Param.ITEM_CATEGORY, item_category)
                    bundle.putString(FirebaseAnalytics.Param.PRICE, price.toString())
                    bundle.putString(FirebaseAnalytics.Param.CURRENCY, item.currency?.code)
                    firebaseAnalytics.logEvent(FirebaseAnalytics.Event.ADD_TO_CART, bundle)


                    var logger = AppEventsLogger.newLogger(context)
                    var params = Bundle()
                    params.putString(AppEventsConstants.EVENT_PARAM_CURRENCY, item.currency?.code)
                    params.putString(AppEventsConstants.EVENT_PARAM_CONTENT_TYPE, item_category)
                    params.putString(AppEventsConstants.EVENT_PARAM_CONTENT_ID, item_id.toString())
                    params.putString(AppEventsConstants.EVENT_PARAM_DESCRIPTION, item_name)
                    params.putString(AppEventsConstants.EVENT_PARAM_NUM_ITEMS,  "1")
                    logger.logEvent(AppEventsConstants.EVENT_NAME_ADDED_TO_CART, params)
                }

            })

            // After incrementing, the entry is removed and added again, which moves it to the end
            // of the basket list. A tap while the offer is not in the basket does nothing.
            holder.plus.setOnClickListener({
                val index = TempDataStorage.basket.offers.indexOf(item)
                if (index != -1) {
                    val offer = TempDataStorage.basket.offers[index]
                    TempDataStorage.basket.offers.remove(offer)
                    offer.quantity++
                    TempDataStorage.basket.offers.add(offer)
                    holder.button.text = offer.quantity.toString()
                    EventBus.getDefault().post(BucketIsChanged())
                }
            })

            // Decrementing to zero removes the entry and restores the add state. For example,
            // quantity 1 goes to 0 and the entry is removed, while 3 goes to 2 and the entry is
            // kept and moved to the end. BucketIsChanged is posted in both cases.
            holder.minus.setOnClickListener({
                val index = TempDataStorage.basket.offers.indexOf(item)
                if (index != -1) {
                    val offer = TempDataStorage.basket.offers[index]
                    offer.quantity--
                    if (offer.quantity > 0) {
                        TempDataStorage.basket.offers.remove(offer)
                        TempDataStorage.basket.offers.add(offer)
                        holder.button.text = offer.quantity.toString()
                    } else {
                        offer.quantity = 0
                        TempDataStorage.basket.offers.remove(offer)
                        holder.button.setText(localization?.localization?.get("pay.add.to.order"))
                        holder.buttonsContainer.isEnabled = true
                        holder.plus.visibility = View.GONE
                        holder.minus.visibility = View.GONE
                    }
                    EventBus.getDefault().post(BucketIsChanged())
                }
            })


            // Opens the offer details in android.R.id.content using add rather than replace, so
            // this list stays underneath and back returns to it. context must be an
            // AppCompatActivity for the cast.
            holder.view.setOnClickListener({
                val fragment = OfferFragment.newInstance(locationId, orderType, isOldStyle, item, distance, isAcceptOrder, deliveryTime, address, longitude, latitude)
                val compat = context as AppCompatActivity
                compat.supportFragmentManager.beginTransaction()
                        .setCustomAnimations(R.anim.enter_from_left, R.anim.enter_from_right)
                        .add(android.R.id.content, fragment)
                        .addToBackStack(fragment.tag)
                        .commit()


            })
        } else {
            // This mode needs a matching place with coordinates. If none is found, the
            // constructor's distance text stays.
            val place = locations?.firstOrNull { it.id == (item.locations?.get(0) as Double).toInt() }
            // Both coordinates must be non-null; then the card shows Helper.checkDistance's result
            // from myLocation to the place.
            if (place?.coordinates?.longitude != null && place.coordinates?.latitude != null) {
                val point = Location("point A")
                point.longitude = place?.coordinates?.longitude!!
                point.latitude = place?.coordinates?.latitude!!
                val distance = Helper.checkDistance(myLocation, point)

                holder.distance.text = distance
            }

            // The listener captures this bind's place and does nothing without a company id or
            // place coordinates. Otherwise it opens the company profile in R.id.container, passes
            // the distance text currently shown, and hides the fragment last in the manager's
            // list.
            holder.view.setOnClickListener({

                val companyId = item.companyId
                val companyLongitude = place?.coordinates?.longitude
                val companyLatitude = place?.coordinates?.latitude
                if (companyId != null && companyLongitude != null && companyLatitude != null) {

                    val fragment = CompanyProfileFragment.newInstance(companyId, companyLongitude, companyLatitude, holder.distance.text.toString(), myLocation.longitude, myLocation.latitude)
                    val compat = context as AppCompatActivity

                    compat.supportFragmentManager.beginTransaction()
                            .setCustomAnimations(R.anim.enter_from_left, R.anim.enter_from_right)
                            .add(R.id.container, fragment)
                            .hide(compat.supportFragmentManager.fragments.last())
                            .addToBackStack(fragment.tag)
                            .commit()
                }

            })
        }

        // In the no-button mode the button row is removed from the layout.
        if (!isNeedBottomButton){
            holder.buttonsContainer.visibility = View.GONE
            val layoutParams = holder.view.layoutParams
            holder.view.layoutParams = layoutParams
        }

    }
}
