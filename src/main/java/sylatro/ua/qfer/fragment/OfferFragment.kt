/*
 * Shows one offer's detail screen and lets the user add it to the shared basket in
 * TempDataStorage. The offer and its context come from fragment arguments, then a presenter loads
 * full details and offerLoaded hands them to setData. setData fills the texts, prices, sorted
 * locations and image gallery. The add, plus and minus handlers change the basket's offer list and
 * post BucketIsChanged. This fragment also subscribes to that event, so it recalculates the
 * bottom-bar total and redraws the add button. EventBus registration runs from onViewCreated until
 * onDestroyView, and the bottom bar opens the basket screen with the total read back from its own
 * text.
 */
package sylatro.ua.qfer.fragment

import android.content.Intent
import android.graphics.Color
import android.graphics.Typeface
import android.location.Location
import android.os.Bundle
import android.support.v4.view.ViewPager
import android.support.v7.widget.LinearLayoutManager
import android.text.SpannableString
import android.text.style.StrikethroughSpan
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.ViewTreeObserver
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.RelativeLayout
import butterknife.OnClick
import com.amplitude.api.Amplitude
import com.facebook.appevents.AppEventsConstants
import com.facebook.appevents.AppEventsLogger
import com.google.firebase.analytics.FirebaseAnalytics
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import io.branch.indexing.BranchUniversalObject
import io.branch.referral.util.ContentMetadata
import io.branch.referral.util.LinkProperties
import sylatro.ua.qfer.R
import sylatro.ua.qfer.adapter.ImageViewPager
import sylatro.ua.qfer.adapter.LocationLabelAdapter
import sylatro.ua.qfer.event.BucketIsChanged
import sylatro.ua.qfer.event.HideAllLocations
import sylatro.ua.qfer.presenter.OfferPresenter
import sylatro.ua.qfer.presenter.impl.OfferPresenterImpl
import sylatro.ua.qfer.response.Offer
import sylatro.ua.qfer.response.Restaurants
import sylatro.ua.qfer.utils.TempDataStorage
import sylatro.ua.qfer.utils.Util
import sylatro.ua.qfer.view.OfferView
import kotlinx.android.synthetic.main.fragment_offer.*
import kotlin.math.roundToInt
import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode
import java.text.SimpleDateFormat
import java.util.Formatter
import java.util.Locale
import java.util.Random

/**
 * Presenter results arrive through the OfferView callbacks, and the page-change callbacks keep the
 * gallery indicators in step with the visible image.
 */
class OfferFragment : BaseFragment(), OfferView, ViewPager.OnPageChangeListener {

    /**
     * Id of the restaurant the offer was opened for. setData uses it to pick the open or closed
     * status icon, and it is passed on to the basket screen.
     */
    private var locationId = 0
    /**
     * Together with orderType "DINEIN", this lets the bottom bar stay active and open the basket
     * even when isAcceptOrder is false.
     */
    private var isOldStyleDineIn: Boolean = false
    private var offerPresenter: OfferPresenter? = null
    /**
     * The basket is searched with contains and indexOf against this object, so the button state
     * and the plus and minus handlers depend on how Offer compares as equal.
     */
    private var offer: Offer? = null
    private var orderType = ""
    private var offerDescription = ""
    /**
     * Holds a copy of the loaded locations, each given a distance from myLocation and then sorted,
     * and it backs both location list views.
     */
    private var locations: ArrayList<Restaurants> = ArrayList()
    private var address: String = ""
    private var longitude = 0.0
    private var latitude = 0.0
    private var isAcceptOrder = true
    /**
     * Divided by 60 with integer division before it goes into the bottom-bar subtitle, so 1830
     * shows as 30.
     */
    private var deliveryTime = 0
    /**
     * Starts at latitude and longitude 0.0. offerLoaded replaces these only with the custom
     * coordinates that are present, and every distance is measured from this point.
     */
    private var myLocation = Location("myLocation")

    /**
     * Returns null when no inflater is given.
     */
    override fun onCreateView(inflater: LayoutInflater?, container: ViewGroup?, savedInstanceState: Bundle?): View? = inflater?.inflate(R.layout.fragment_offer, container, false)

    override fun onViewCreated(view: View?, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // Must come before the direct bucketIsChanged call and be paired with the unregister in
        // onDestroyView, so basket changes made while the view exists reach this fragment.
        EventBus.getDefault().register(this)

        setTypefaces()

        // The stored flag makes this event log only the first time any offer screen opens.
        if (!Util.loadFirstOpenOffer(activity)) {
            Amplitude.getInstance().logEvent("First_Offer_Click")
            Util.saveFirstOpenOffer(activity, true)
        }

        // Keeps an existing presenter when the view is created again for the same fragment
        // instance.
        if (offerPresenter == null)
            offerPresenter = OfferPresenterImpl(activity, this)

        // Fills the bottom-bar total before any offer is set. At this point initButtons finds no
        // matching basket entry, and hideOrShowRule hides the rule because offer is null.
        bucketIsChanged(BucketIsChanged())

        arguments?.let {
            // An empty argument bundle leaves the screen without data and starts no load.
            if (it.isEmpty) return

            offer = it.getSerializable("offer") as Offer
            address = it.getString("address","")
            longitude = it.getDouble("longitude",0.0)
            latitude = it.getDouble("latitude",0.0)
            locationId = it.getInt("location_id", 0)
            orderType = it.getString("order_type", "")
            deliveryTime = it.getInt("delivery_time", 0)
            isAcceptOrder = it.getBoolean("is_accept_order", true)
            isOldStyleDineIn = it.getBoolean("is_old_style", false)
            if (offer == null) return

            // The loading state stays on until setData calls stopLoading at its end.
            startLoading()
            offerPresenter?.openOffer(offer?.id)
        }
    }

    /**
     * Copies only cashback and favourite onto the offer from the arguments instead of replacing
     * it. The same object therefore stays the one matched against basket entries.
     */
    override fun offerLoaded(response: Offer) {
        offer?.cashback = response.cashback
        offer?.favourite = response.favourite
        offerDescription = response.offerDescription

        // Latitude and longitude are applied separately, so a missing value keeps the earlier one,
        // which starts as 0.0.
        TempDataStorage.customCoordinates?.let {
            it.latitude?.let {
                myLocation.latitude = it
            }
        }
        TempDataStorage.customCoordinates?.let {
            it.longitude?.let {
                myLocation.longitude = it
            }
        }

        // The round trip through JSON builds new Restaurants objects, so the distances written
        // below do not touch the objects in response.locations.
        val gson = Gson()
        val type = object : TypeToken<ArrayList<Restaurants>>() {}.type
        locations = gson.fromJson<ArrayList<Restaurants>>(gson.toJson(response.locations), type)

        locations = foundNearLocation(locations)
        // The order comes from Restaurants' own comparison, which runs after every distance has
        // been set.
        locations.sort()
        setData()
    }

    /**
     * Sets each location's distance in place and returns the same list. The !! calls throw if a
     * location lacks coordinates or either value.
     */
    private fun foundNearLocation(locations: ArrayList<Restaurants>) : ArrayList<Restaurants> {
        for (location in locations) {
            val tempLocation = Location("tempLocation")
            tempLocation.longitude = location.coordinates?.longitude!!
            tempLocation.latitude = location.coordinates?.latitude!!
            location.distance = checkDistance(tempLocation)
        }
        return locations
    }

    /**
     * distanceTo gives metres, and dividing by 1000 gives kilometres, so 2500 m becomes 2.5.
     */
    private fun checkDistance(tempLocation: Location): Float {
        return tempLocation.distanceTo(myLocation)/1000
    }

    private fun setData() {
        productName.text = offer?.companyName

        ingredients.text = offer?.offerTexts?.title

        // dateEnd is parsed with the second pattern and written out again as day/month/year inside
        // the localized expiry template.
        val originalDatePattern = SimpleDateFormat("dd/MM/yyyy", Locale.getDefault())
        val dateFormatPattern = SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss", Locale.getDefault())
        val formatter = Formatter(StringBuilder(), Locale.getDefault())
        val localization = TempDataStorage.localization

        try {
            expires.text = formatter.format(localization?.localization?.get("offers.taken.expire"), originalDatePattern.format(dateFormatPattern.parse(offer?.dateEnd))).toString()
        } catch (e: Exception) {
            expires.visibility = View.GONE
        }

        // The distance text is the one given to newInstance, not one computed from myLocation.
        distance.text = arguments.getString("distance", "")

        // The closed icon appears only when the matching restaurant is found and reports isOpen
        // false. A missing match shows the open icon.
        val restaurants = locations.find { it.id == locationId }
        if (restaurants?.isOpen == false)
            distance.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_status_closed_icon, 0, 0, 0)
        else
            distance.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_status_icon, 0, 0, 0)

        inviteFriends.text = localization?.localization?.get("invite.title")

        val formatter1 = Formatter(StringBuilder(), Locale.getDefault())
        offer?.let {
            // When an original price exists, it is shown struck through with the currency symbol
            // in front, for example "$" and 20.0 give "$20.00".
            if (it.price != null) {
                val sequence = StringBuilder()
                        .append(it.currency?.symbol)
                        .append(formatter1.format("%.2f", it.price).toString())
                        .toString()
                val spannable = SpannableString(sequence)
                spannable.setSpan(StrikethroughSpan(), 0, spannable.length, 0)
                discount.text = spannable
                discount.visibility = View.VISIBLE
            } else {
                discount.visibility = View.INVISIBLE
                percent.text = "Special"
            }

            val formatter2 = Formatter(StringBuilder(), Locale.getDefault())
            price.text = formatter2.format("%.2f", it.discountPrice).toString()

            val originalPrice: Float? = it.price

            if (originalPrice != null) {
                // The discount percent is rounded. With a price of 20 and a discountPrice of 15,
                // 100 * 15 / 20 is 75, so the label reads "- 25%".
                val percentValue: Int = (100 - ((100 * it.discountPrice) / originalPrice)).roundToInt()
                percent.text = "- $percentValue%"
                percent.visibility = View.VISIBLE
            }
        }

        // This block runs only when no offer is set, and then the price is formatted from a null
        // value.
        if (offer == null) {
            val formatter2 = Formatter(StringBuilder(), Locale.getDefault())
            discount.visibility = View.INVISIBLE
            price.text = formatter2.format("%.2f", offer?.price).toString()
            percent.text = "Special"
        }

        infoBlock.text = offerDescription

        val formatter3 = Formatter(StringBuilder(), Locale.getDefault())
        // The localized "available in" template gets the number of loaded locations.
        availableLocations.text = formatter3.format(localization?.localization?.get("pay.offer.view.available.in"), locations.size).toString()
        showAllLocations.text = localization?.localization?.get("pay.offer.view.show.all.locations")

        offer?.let {
            if (it.favourite)
                favourited()
            else
                unfavourited()
        }


        // Starts with the short list of at most three locations.
        hideAllLocations(null)

        initButtons()

        // The adapter is null when the offer has no image list.
        imageGallery.adapter = offer?.images?.let { ImageViewPager(context, it as ArrayList<Any>) }

        // Indicator dots are created only for two or more images, one per image, with the first
        // marked active. With one image the row is hidden.
        if (offer?.images?.size!! > 1) {
            offer?.images?.let {
                val margin_5 = context.resources.getDimension(R.dimen.margin_5_dp)

                (0 until it.size).forEach { i ->
                    val indicator = LayoutInflater
                            .from(context)
                            .inflate(R.layout.image_item, null, false)
                            .findViewById<ImageView>(me.qfer.R.id.image)

                    indicator.id = Random().nextInt()

                    val params = LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT)
                    params.setMargins(margin_5.toInt(), 0, margin_5.toInt(), 0)
                    indicator.layoutParams = params
                    indicator.alpha = 0.8f
                    indicator.setImageResource(if (i == 0)
                        R.drawable.ic_active_photo_indicator else R.drawable.ic_inactive_photo_indicator)

                    indicators.addView(indicator)
                }
            }
        } else {
            indicators.visibility = View.GONE
        }
        // Registered after the indicators exist, because onPageSelected indexes them by page
        // position.
        imageGallery.addOnPageChangeListener(this)

        // Sizes the gallery once it has been measured, because the width is unknown before layout.
        imageGallery.viewTreeObserver.addOnGlobalLayoutListener(
                object : ViewTreeObserver.OnGlobalLayoutListener {
                    override fun onGlobalLayout() {
                        try {
                            // The listener is removed first, so this resizing runs only on the
                            // first layout pass.
                            imageGallery.viewTreeObserver.removeOnGlobalLayoutListener(this)
                            val params = imageGallery.layoutParams as RelativeLayout.LayoutParams
                            // The height is the width divided by 1.6, so a width of 1080 gives
                            // 675.
                            params.height = (imageGallery.measuredWidth / 1.6).toInt()
                            val height = params.height
                            imageGallery.layoutParams = params

                            val params1 = indicators.layoutParams as RelativeLayout.LayoutParams
                            // The indicators and the favourite button get a top margin of the
                            // gallery height minus the 15 dp dimension, which places them just
                            // above the gallery's bottom edge.
                            val margin_5 = (height - context.resources.getDimension(R.dimen.margin_15_dp)).toInt()
                            params1.topMargin = margin_5
                            indicators.layoutParams = params1

                            val params2 = favoriteButton.layoutParams as RelativeLayout.LayoutParams
                            params2.topMargin = margin_5
                            favoriteButton.layoutParams = params2

                            imageGallery.requestLayout()
                            favoriteButton.requestLayout()
                            indicators.requestLayout()

                        } catch (e: Exception) {
                            e.printStackTrace()
                        }
                    }
                })

        stopLoading()
    }

    override fun onPageScrollStateChanged(state: Int) {
    }

    override fun onPageScrolled(position: Int, positionOffset: Float, positionOffsetPixels: Int) {
    }

    /**
     * Resets every dot to inactive and then marks the dot at the selected position active. Dots
     * and pages must have the same count.
     */
    override fun onPageSelected(position: Int) {
        (0 until indicators.childCount).forEach {
            (indicators.getChildAt(it) as ImageView).setImageResource(R.drawable.ic_inactive_photo_indicator)
        }
        (indicators.getChildAt(position) as ImageView).setImageResource(R.drawable.ic_active_photo_indicator)
    }

    /**
     * Puts every loaded location into a new list and hides the button, so the full list stays
     * until hideAllLocations runs again.
     */
    @OnClick(R.id.showAllLocations)
    fun showAllLocations() {
        val locations = ArrayList<Restaurants>()
        for (i in 0 until this.locations.size)
            locations.add(this.locations[i])

        locationsListView.adapter = LocationLabelAdapter(locations)
        showAllLocations.visibility = View.GONE
    }

    /**
     * Runs when a HideAllLocations event is posted and also directly from setData with null. It
     * shows at most the first three locations, so 5 locations show 3.
     */
    @Subscribe
    fun hideAllLocations(hideAllLocations: HideAllLocations?) {
        val locations = ArrayList<Restaurants>()

        val maxSize = if (this.locations.size < 3) this.locations.size else 3

        for (i in 0 until maxSize)
            locations.add(this.locations[i])

        // The layout manager is set here, so this must run before showAllLocations changes the
        // adapter.
        locationsListView.layoutManager = LinearLayoutManager(context)
        locationsListView.adapter = LocationLabelAdapter(locations)

        // The "show all" button is visible when there are three or more locations and hidden when
        // there are fewer.
        if (this.locations.size < 3)
            showAllLocations.visibility = View.GONE
        else
            showAllLocations.visibility = View.VISIBLE
    }

    /**
     * First resets to the "add to order" state. If the basket holds an equal offer, it shows that
     * entry's quantity, disables the add container and shows plus and minus. Otherwise, or if
     * anything throws, it falls back to hideOrShowRule.
     */
    private fun initButtons() {
        val localization = TempDataStorage.localization

        button.text = localization?.localization?.get("pay.add.to.order")
        addContainer.isEnabled = true
        plus.visibility = View.GONE
        minus.visibility = View.GONE

        try {
            val basketOffers = TempDataStorage.basket.offers
            val originalOffer = offer

            if (basketOffers.isNotEmpty() && basketOffers.contains(originalOffer)) {
                val basketOffer = basketOffers[basketOffers.indexOf(originalOffer)]

                button.text = basketOffer.quantity.toString()

                addContainer.isEnabled = false

                plus.visibility = View.VISIBLE
                minus.visibility = View.VISIBLE

                // The cashback rule stays hidden while the offer is in the basket. addToBucket
                // hides it the same way.
                rule.visibility = View.GONE
            } else {
                hideOrShowRule()
            }
        } catch (e: Exception) {
            e.printStackTrace()

            hideOrShowRule()
        }

    }

    /**
     * Hidden when there is no offer or the cashback is exactly 0. Otherwise the localized payback
     * template gets the cashback value and the country's currency code.
     */
    private fun hideOrShowRule() {
        if (offer == null || offer?.cashback == 0.0f) {
            rule.visibility = View.GONE
        } else {
            offer?.let {
                val formatter = Formatter(StringBuilder(), Locale.getDefault())
                rule.text = formatter.format(TempDataStorage.localization?.localization?.get("offers.info.payback"), it.cashback.toString(), TempDataStorage.country?.currency?.code).toString()
                rule.visibility = View.VISIBLE
            }

        }
    }


    /**
     * Each font is loaded from the assets again whenever this runs, and every view listed is set
     * from the matching font.
     */
    override fun setTypefaces() {

        var typeface = Typeface.createFromAsset(activity.assets, "OpenSans-Bold.otf")
        title.typeface = typeface
        productName.typeface = typeface
        price.typeface = typeface
        availableLocations.typeface = typeface
        bottomBarTitle.typeface = typeface
        bottomBarMoney.typeface = typeface

        typeface = Typeface.createFromAsset(activity.assets, "OpenSans-Regular.otf")
        ingredients.typeface = typeface
        bottomBarSubtitle.typeface = typeface

        typeface = Typeface.createFromAsset(activity.assets, "OpenSans-Semibold.otf")
        discount.typeface = typeface
        percent.typeface = typeface
        distance.typeface = typeface
        button.typeface = typeface
        rule.typeface = typeface
        inviteFriends.typeface = typeface
        expires.typeface = typeface
        infoBlock.typeface = typeface
        showAllLocations.typeface = typeface

    }

    companion object {
        /**
         * The bundle keys here must match the ones onViewCreated and setData read. Address and
         * coordinates default to empty and 0.0 and are only passed on to the basket screen.
         */
        fun newInstance(locationId: Int, orderType: String, isOldStyleDineIn: Boolean, offer: Offer, distance: String, isAcceptOrder: Boolean, deliveryTime: Int, address: String = "", longitude: Double = 0.0, latitude: Double = 0.0): OfferFragment {
            val fragment = OfferFragment()
            val bundle = Bundle(10)
            bundle.putSerializable("offer", offer)
            bundle.putInt("location_id", locationId)
            bundle.putString("order_type", orderType)
            bundle.putSerializable("distance", distance)
            bundle.putInt("delivery_time", deliveryTime)
            bundle.putString("address", address)
            bundle.putDouble("latitude", latitude)
            bundle.putDouble("longitude", longitude)
            bundle.putBoolean("is_accept_order", isAcceptOrder)
            bundle.putBoolean("is_old_style", isOldStyleDineIn)
            fragment.arguments = bundle
            return fragment
        }
    }

    /**
     * Runs on the main thread for posted events and is also called directly from onViewCreated. It
     * logs the first-item event once, when any basket list is not empty, then recomputes the
     * total.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    fun bucketIsChanged(bucketIsChanged: BucketIsChanged) {
        if (!Util.loadFirstItem(context) && (TempDataStorage.basket.offers.isNotEmpty() || TempDataStorage.basket.menuItems.isNotEmpty() || TempDataStorage.basket.stamps.isNotEmpty())){
            Amplitude.getInstance().logEvent("First_Item_Added_To_Order")
            Util.saveFirstItem(context, true)
        }
        val basket = TempDataStorage.basket

        // Each offer costs its discountPrice times its quantity.
        val offersSum = basket.offers.map { it.discountPrice * it.quantity }.sum()

        // A menu item with no price counts as 0.
        val menuItemSum = basket.menuItems.map {
            (it.price ?: 0f) * it.quantity
        }.sum()

        var stampsSum = 0f

        // For each stamp, stampValue is the number of stamps still missing before a free item, and
        // it is 0 when either count is null.
        for (stamp in basket.stamps) {

            val currentNr = stamp.currentNr
            val totalNr = stamp.totalNr
            var stampValue = 0

            if (currentNr != null && totalNr != null) {
                stampValue = totalNr - currentNr
            }

            var stampNextVal: Int
            if (stamp.quantity > stampValue && totalNr != null) {
                val val1 = stamp.quantity - stampValue
                // When the quantity passes the stamps still needed, one item is free per full card
                // of totalNr. For example, totalNr 10 and currentNr 7 give stampValue 3. A
                // quantity of 15 gives val1 12 and val0 1.2, so 2 items are free. A quantity of 5
                // gives val0 0.2, so 1 item is free. A null totalNr makes no item free.
                val val0 = val1.toFloat() / totalNr

                if (val0 >= 1) {
                    stampNextVal = val0.toInt() + 1
                } else {
                    stampNextVal = 1
                }
            } else if (stamp.quantity == stampValue) {
                stampNextVal = 1
            } else {
                stampNextVal = 0
            }
            // Only the items that are not free are charged, at the stamp price or 0 when it has
            // none.
            val nextVal = stamp.quantity - stampNextVal
            stampsSum += (stamp.price ?: 0f) * nextVal
        }


        val totalSum = offersSum + menuItemSum + stampsSum

        val formatter = Formatter(StringBuilder(), Locale.getDefault())
        // The currency symbol goes straight in front of the two-decimal total. showBasket parses
        // this exact text back into a number.
        bottomBarMoney.text = formatter.format("%s%.2f", TempDataStorage.country?.currency?.symbol ?: "", totalSum).toString()

        // Redraws the add button and quantity for basket changes made here or elsewhere.
        initButtons()
    }


    /**
     * The bottom bar shows as closed, grey with an inactive button and no subtitle, unless orders
     * are accepted or this is an old-style dine-in with order type "DINEIN". This is the same
     * condition showBasket checks.
     */
    override fun setLabels() {
        val localization = TempDataStorage.localization
        title.text = localization?.localization?.get("pay.offer.lister.title")

        if (!isAcceptOrder && (!isOldStyleDineIn || orderType != "DINEIN")) {
            bottomBar.setBackgroundColor(Color.parseColor("#BABABA"))
            bottomBarButton.setBackgroundResource(R.drawable.bottom_bar_circle_inactive)

            bottomBarTitle.text = localization?.localization?.get("pay.order.bottom.bar.closed")
            bottomBarSubtitle.visibility = View.GONE
        } else {
            bottomBarTitle.text = localization?.localization?.get("pay.checkout.bottom.bar.title")

            val formatter = Formatter(StringBuilder(), Locale.getDefault())
            // Delivery orders use their own subtitle template. Both templates get deliveryTime
            // divided by 60.
            bottomBarSubtitle.text = formatter.format(if (orderType == "DELIVERY") localization?.localization?.get("pay.checkout.bottom.bar.delivery.subtitle") else localization?.localization?.get("pay.checkout.bottom.bar.subtitle"), deliveryTime / 60).toString()
        }
    }

    @OnClick(R.id.back)
    fun back() {
        activity.supportFragmentManager.popBackStack()
    }

    @OnClick(R.id.bottomBar)
    fun showBasket() {
        // The basket screen is added above the content with slide animations and put on the back
        // stack. The total is taken from the bottom-bar text with the currency symbol removed and
        // a comma changed to a dot, so "$12,50" becomes 12.5.
        if (isAcceptOrder || (isOldStyleDineIn && orderType == "DINEIN")) {
            val fragment = OrderBucketFragment.newInstance(locationId, isOldStyleDineIn, orderType, address, bottomBarMoney.text.toString().replace(TempDataStorage.country?.currency?.symbol ?: "", "").replace(",", ".").toFloat(), longitude, latitude)
            activity.supportFragmentManager.beginTransaction()
                    .setCustomAnimations(R.anim.enter_to_up, 0, 0, R.anim.enter_to_down)
                    .add(android.R.id.content, fragment)
                    .addToBackStack(fragment.tag)
                    .commit()
        } else {
            showClosedAlert()
        }
    }

    /**
     * Puts this same offer object into the basket with quantity 1, so later quantity changes on
     * the basket entry are changes to this offer. The posted event then updates the total and
     * calls initButtons.
     */
    @OnClick(R.id.addContainer)
    fun addToBucket() {
        button.text = "1"
        plus.visibility = View.VISIBLE
        minus.visibility = View.VISIBLE
        rule.visibility = View.GONE
        offer?.quantity = 1
        offer?.let {
            TempDataStorage.basket.offers.add(it)
        }
        addContainer.isEnabled = false

        EventBus.getDefault().post(BucketIsChanged())

        // Analytics data is only filled in when the offer has a non-empty title
        val (id, name, itemCategory, price) = (offer?.offerTexts?.title?.let { title ->
            if (title.isNotEmpty())
                listOf(offer?.id!!, title, "Offer", offer?.discountPrice!!)
            else
                null
        } ?: listOf(0, "", "Unknown", 0f))


        // The same add-to-cart event, with quantity 1, goes to both Firebase Analytics and the
        // Facebook app-events logger.
        if (id.toString().toInt() > 0) {
            val mFirebaseAnalytics = FirebaseAnalytics.getInstance(activity)
            val bundle = Bundle()
            bundle.putString(FirebaseAnalytics.Param.ITEM_ID, id.toString())
            bundle.putString(FirebaseAnalytics.Param.ITEM_NAME, name.toString())
            bundle.putString(FirebaseAnalytics.Param.QUANTITY, "1")
            bundle.putString(FirebaseAnalytics.Param.ITEM_CATEGORY, itemCategory.toString())
            bundle.putString(FirebaseAnalytics.Param.PRICE, price.toString())
            bundle.putString(FirebaseAnalytics.Param.CURRENCY, offer?.currency?.code)
            mFirebaseAnalytics.logEvent(FirebaseAnalytics.Event.ADD_TO_CART, bundle)
            val logger = AppEventsLogger.newLogger(activity)
            val b2 = Bundle()
            b2.putString(AppEventsConstants.EVENT_PARAM_CURRENCY, offer?.currency?.code)
            b2.putString(AppEventsConstants.EVENT_PARAM_CONTENT_TYPE, itemCategory.toString())
            b2.putString(AppEventsConstants.EVENT_PARAM_CONTENT_ID, id.toString())
            b2.putString(AppEventsConstants.EVENT_PARAM_DESCRIPTION, name.toString())
            b2.putString(AppEventsConstants.EVENT_PARAM_NUM_ITEMS, "1")
            logger.logEvent(AppEventsConstants.EVENT_NAME_ADDED_TO_CART, b2)
        }
    }

    /**
     * Does nothing when no equal offer is in the basket. Removing and adding again moves the entry
     * to the end of the basket list with its quantity raised by 1.
     */
    @OnClick(R.id.plus)
    fun plus() {
        val offers = TempDataStorage.basket.offers
        val index = offers.indexOf(offer)
        if (index == -1) return

        val offer = offers[index]
        offers.remove(offer)
        offer.quantity = offer.quantity.plus(1)
        offers.add(offer)

        button.text = offer.quantity.toString()

        EventBus.getDefault().post(BucketIsChanged())

    }

    /**
     * Lowers the quantity by 1. Above zero the entry moves to the end of the list. At zero it is
     * removed and the button shows the add label again, and the posted event then re-enables the
     * add container through initButtons.
     */
    @OnClick(R.id.minus)
    fun minus() {
        val offers = TempDataStorage.basket.offers
        val index = offers.indexOf(offer)
        if (index == -1) return

        val offer = offers[index]
        offer.quantity = offer.quantity.minus(1)
        if (offer.quantity > 0) {
            offers.remove(offer)
            offers.add(offer)

            button.text = offer.quantity.toString()
        } else {
            offer.quantity = 0
            offers.remove(offer)

            button.text = TempDataStorage.localization?.localization?.get("pay.add.to.order")
            plus.visibility = View.GONE
            minus.visibility = View.GONE
        }
        EventBus.getDefault().post(BucketIsChanged())
    }

    /**
     * Asks the presenter to flip the favourite state. The flag and icon change only in favourited
     * and unfavourited, not here.
     */
    @OnClick(R.id.favoriteButton)
    fun favoriteButton() {
        offer?.let {
            if (!it.favourite)
                offerPresenter?.favourite(it.id)
            else
                offerPresenter?.unfavourite(it.id)
        }
    }

    override fun favourited() {
        this.offer?.favourite = true
        favoriteButton.setImageResource(R.drawable.ic_favorite_active)
    }

    override fun unfavourited() {
        this.offer?.favourite = false
        favoriteButton.setImageResource(R.drawable.ic_favorite_inactive)
    }

    /**
     * Unregisters before the view goes away, so basket events no longer touch views that no longer
     * exist.
     */
    override fun onDestroyView() {
        EventBus.getDefault().unregister(this)
        super.onDestroyView()
    }

    /**
     * Returns without sharing when the offer has no title or its first image has no URL. Otherwise
     * it builds a link object keyed "offer/<id>", gets a short URL for it and opens a share
     * chooser.
     */
    @OnClick(R.id.inviteFriends)
    fun inviteFriends() {
        Amplitude.getInstance().logEvent("Click_Offer_Invite_Button")

        val offerId = offer?.id

        val title = offer?.offerTexts?.title ?: return

        val imageUrl = offer?.images?.get(0)?.url ?: return

        val buo = BranchUniversalObject()
                .setCanonicalIdentifier("offer/${offerId}")
                .setTitle(title)
                .setContentImageUrl(imageUrl)
                .setContentMetadata(ContentMetadata().addCustomMetadata("offerKey", offerId.toString()))
                .setContentMetadata(ContentMetadata().addCustomMetadata("page", "offer"))

        val lp = LinkProperties()
        val shortUrl = buo.getShortUrl(context, lp)

        try {
            val intent = Intent(Intent.ACTION_SEND)
            intent.type = "text/plain"
            val formatter = Formatter(StringBuilder(), Locale.getDefault())
            // The localized share template gets the company name and the short URL. Any failure
            // while building or starting the share is only printed.
            intent.putExtra(Intent.EXTRA_TEXT, formatter.format(TempDataStorage.localization?.localization?.get("share.offer.plain_text"), offer?.companyName, shortUrl).toString())
            startActivity(Intent.createChooser(intent, "Choose app for share"))
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }
}
