/*
 * Shows one stamp card and lets the user add it to the shared basket held in TempDataStorage.
 * Arguments from newInstance are read in onViewCreated, the presenter is asked to open the stamp,
 * and its offerLoaded callback fills the screen through setData, which ends the loading state
 * begun there. Basket changes travel as BucketIsChanged events: every button here that changes the
 * basket posts one, and bucketIsChanged recomputes the bottom-bar total and redraws the
 * add/plus/minus controls. The EventBus registration made in onViewCreated is undone in
 * onDestroyView.
 */
package sylatro.ua.qfer.fragment

import android.content.Intent
import android.graphics.Color
import android.graphics.Typeface
import android.os.Bundle
import android.support.v4.view.ViewPager
import android.support.v7.widget.LinearLayoutManager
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

import java.text.SimpleDateFormat
import java.util.Formatter
import java.util.Locale
import java.util.Random

import sylatro.ua.qfer.R
import sylatro.ua.qfer.adapter.ImageViewPager
import sylatro.ua.qfer.adapter.LocationLabelAdapter
import sylatro.ua.qfer.event.BucketIsChanged
import sylatro.ua.qfer.event.HideAllLocations
import sylatro.ua.qfer.presenter.StampPresenter
import sylatro.ua.qfer.presenter.impl.StampPresenterImpl
import sylatro.ua.qfer.response.Images
import sylatro.ua.qfer.response.Restaurants
import sylatro.ua.qfer.response.Stamp
import sylatro.ua.qfer.utils.TempDataStorage
import sylatro.ua.qfer.utils.Util
import sylatro.ua.qfer.view.StampView

import kotlinx.android.synthetic.main.fragment_offer.*

import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode

/**
 * Acts as the presenter's StampView and as the listener that keeps the photo indicators in step
 * with the image pager.
 */
class StampFragment : BaseFragment(), StampView, ViewPager.OnPageChangeListener {
    /**
     * Comes from the "offer" argument and stays that object; offerLoaded copies fields from the
     * loaded stamp but never replaces this reference, so basket lookups use this instance.
     */
    private var stamp: Stamp? = null

    /**
     * Created once per fragment instance and reused if the view is recreated.
     */
    private var stampPresenter: StampPresenter? = null

    private var address: String = ""
    private var longitude: Double = 0.0
    private var latitude: Double = 0.0

    private var orderType = ""
    /**
     * Picks the open/closed icon in setData and is passed on to the basket screen.
     */
    private var locationId = 0
    private var cashback = 0f
    private var favourite = false
    /**
     * Ordering is allowed when this is true, or when isOldStyleDineIn is set and orderType is
     * "DINEIN"; setLabels and showBasket both test this.
     */
    private var isAcceptOrder = true
    private var isOldStyleDineIn = false
    private var deliveryTime = 0
    private var offerDescription = ""
    /**
     * Filled by offerLoaded; the label counts all of them, while the list shows at most three
     * until expanded.
     */
    private var locations = arrayListOf<Restaurants>()

    override fun onCreateView(
        inflater: LayoutInflater?,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        return inflater?.inflate(R.layout.fragment_offer, container, false)
    }

    override fun onViewCreated(view: View?, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        setTypefaces()

        // The saved flag makes this event fire only on the first stamp screen ever opened.
        if (!Util.loadFirstOpenStamp(activity)) {
            Amplitude.getInstance().logEvent("First_Stamp_Click")
            Util.saveFirstOpenStamp(activity, true)
        }

        // Must come before the direct call below and be paired with the unregister in
        // onDestroyView; EventBus throws if the same subscriber registers twice.
        EventBus.getDefault().register(this)

        // Draws the bottom-bar total and buttons at once. stamp is still null here, so the basket
        // lookup fails and the cashback rule stays hidden until setData calls initButtons again.
        bucketIsChanged(BucketIsChanged())

        if (stampPresenter == null)
            stampPresenter = StampPresenterImpl(context, this)

        if (arguments != null && !arguments!!.isEmpty) {
            stamp = arguments!!.getSerializable("offer") as Stamp
            address = arguments!!.getString("address", "")
            longitude = arguments!!.getDouble("longitude", 0.0)
            latitude = arguments!!.getDouble("latitude", 0.0)
            locationId = arguments!!.getInt("location_id", 0)
            orderType = arguments!!.getString("order_type", "")
            deliveryTime = arguments!!.getInt("delivery_time", 0)
            isAcceptOrder = arguments!!.getBoolean("is_accept_order", true)
            isOldStyleDineIn = arguments!!.getBoolean("is_old_style", false)
            if (stamp == null) return
            // stopLoading is called at the end of setData, which runs only after the presenter
            // calls offerLoaded.
            startLoading()
            stampPresenter?.openStamp(stamp?.id)
        }
    }

    private fun setData() {
        productName.text = stamp?.companyName
        ingredients.text = stamp?.offerTexts?.title
        val localization = TempDataStorage.localization
        val simpleDateFormat = SimpleDateFormat("dd/MM/yyyy", Locale.getDefault())
        val simpleDateFormatTmp = SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss", Locale.getDefault())
        // Turns the end date from the "yyyy-MM-dd'T'HH:mm:ss" form into "dd/MM/yyyy" for the
        // expiry text.
        val dt = simpleDateFormat.format(simpleDateFormatTmp.parse(stamp?.dateEnd))
        val formatter = Formatter(StringBuilder(), Locale.getDefault())

        // If no location matches locationId, location is null and the open icon is shown, because
        // null == false is false.
        val location: Restaurants? = locations.firstOrNull { it.id == locationId }

        if (location?.isOpen == false) {
            distance.setCompoundDrawablesWithIntrinsicBounds(
                R.drawable.ic_status_closed_icon,
                0,
                0,
                0
            )
        } else {
            distance.setCompoundDrawablesWithIntrinsicBounds(
                R.drawable.ic_status_icon,
                0,
                0,
                0
            )
        }
        expires.text = formatter.format(localization?.localization?.get("offers.taken.expire"), dt).toString()
        // The value was stored with putSerializable, but a String still reads back through
        // getString.
        distance.text = arguments!!.getString("distance", "")
        inviteFriends.text = localization?.localization?.get("invite.title")
        infoBlock.text = offerDescription
        // Uses the full location count, not the three rows shown at first.
        availableLocations.text = Formatter(StringBuilder(), Locale.getDefault()).format(localization?.localization?.get("pay.offer.view.available.in"), locations.size).toString()
        showAllLocations.text = localization?.localization?.get("pay.offer.view.show.all.locations")
        if (favourite) favourited() else unfavourited()
        // Two decimals in the default locale, e.g. 4.5 becomes "4.50".
        price.text = Formatter(StringBuilder(), Locale.getDefault()).format("%.2f", stamp?.price).toString()
        // Progress as current over total, e.g. currentNr 3 and totalNr 10 give "3/10".
        percent.text = "${stamp?.currentNr}/${stamp?.totalNr}"
        // Starts with the collapsed list and also sets the list's layout manager, which
        // showAllLocations relies on.
        hideAllLocations(null)
        initButtons()

        // The stamp itself is shown as the first page, ahead of its images
        imageGallery!!.adapter = stamp?.images?.let {
            // The cast mutates the stamp's own images list, so the stamp becomes page 0 of the
            // pager. The identity check stops a second insert if setData runs again.
            val images = it as ArrayList<Any>
            if (images.firstOrNull() !== stamp) images.add(0, stamp!!)
            ImageViewPager(context, images)
        }

        // The size now includes the inserted stamp, so one real image gives two pages and two
        // bullets. Only a stamp with no images hides the indicators.
        if (stamp?.images!!.size > 1) {
            val indicator = stamp?.images
            indicator?.indices?.forEach { index ->
                val imageSize = resources.getDimension(R.dimen.margin_5_dp)
                val infoblock1 = LayoutInflater.from(context).inflate(R.layout.image_item, null, false)
                val bulletImage = infoblock1.findViewById<ImageView>(me.qfer.R.id.image)
                bulletImage.id = Random().nextInt()
                val bulletsContainerParam = LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT,
                    LinearLayout.LayoutParams.WRAP_CONTENT)
                bulletsContainerParam.setMargins(imageSize.toInt(), 0, imageSize.toInt(), 0)
                bulletImage.layoutParams = bulletsContainerParam
                bulletImage.alpha = 0.8f
                // The first bullet starts active, matching page 0.
                bulletImage.setImageResource(if (index == 0) R.drawable.ic_active_photo_indicator else R.drawable.ic_inactive_photo_indicator)
                indicators.addView(bulletImage)
            }
        } else {
            indicators.visibility = View.GONE
        }

        imageGallery.addOnPageChangeListener(this)

        // Sizes depend on the measured gallery width, so they are set after the first layout pass.
        imageGallery.viewTreeObserver.addOnGlobalLayoutListener(object : ViewTreeObserver.OnGlobalLayoutListener {
            // Ensure you call it only once :
            override fun onGlobalLayout() {
                // Removed first because the layout param changes below trigger more layout passes.
                imageGallery.viewTreeObserver.removeOnGlobalLayoutListener(this)
                val gallery = imageGallery.layoutParams as RelativeLayout.LayoutParams

                // Height is width divided by 1.6, e.g. 1080 px wide gives 675 px tall.
                gallery.height = (imageGallery.measuredWidth / 1.6).toInt()
                val pixels = gallery.height
                imageGallery.layoutParams = gallery

                val lp = indicators.layoutParams as RelativeLayout.LayoutParams
                // Puts the indicators a margin_15_dp distance above the gallery's bottom edge; the
                // favourite button gets the same top margin.
                lp.topMargin = (pixels - resources.getDimension(R.dimen.margin_15_dp)).toInt()
                val margin = lp.topMargin
                indicators.layoutParams = lp

                val favoriteButtonLayoutParams =
                    favoriteButton.layoutParams as RelativeLayout.LayoutParams
                favoriteButtonLayoutParams.topMargin = margin
                favoriteButton.layoutParams = favoriteButtonLayoutParams

                imageGallery.requestLayout()
                favoriteButton.requestLayout()
                indicators.requestLayout()
            }
        })

        stopLoading()
    }

    override fun onPageScrollStateChanged(position: Int) {
    }

    override fun onPageScrolled(
        position: Int,
        positionOffset: Float,
        positionOffsetPixels: Int
    ) {
    }

    override fun onPageSelected(position: Int) {
        // There is one bullet per pager page, so the page position indexes the bullet directly
        // after all are reset.
        for (i in 0 until indicators.childCount) {
            val child = indicators.getChildAt(i)
            (child as ImageView).setImageResource(R.drawable.ic_inactive_photo_indicator)
        }
        val child = indicators.getChildAt(position)
        (child as ImageView).setImageResource(R.drawable.ic_active_photo_indicator)
    }

    @OnClick(R.id.showAllLocations)
    fun showAllLocations() {
        // Copies every location into a new list and hides the link, since nothing more can be
        // shown.
        val allLocations = arrayListOf<Restaurants>()
        for (i in 0 until locations.size) allLocations.add(locations[i])
        locationsListView.adapter = LocationLabelAdapter(allLocations)
        showAllLocations.visibility = View.GONE
    }

    /**
     * Runs on a HideAllLocations event and, with a null argument, directly from setData.
     */
    @Subscribe
    fun hideAllLocations(hideAllLocations: HideAllLocations?) {
        val allLocations = arrayListOf<Restaurants>()
        // At most three locations are shown. The show-all link appears only when there are more
        // than three.
        for (i in 0 until (if (locations.size < 3) locations.size else 3)) allLocations.add(
            locations[i]
        )
        locationsListView.layoutManager = LinearLayoutManager(context)
        locationsListView.adapter = LocationLabelAdapter(allLocations)
        if (locations.size <= 3) showAllLocations.visibility = View.GONE else showAllLocations.visibility = View.VISIBLE
    }

    /**
     * Resets to the add-to-order state, then switches to the quantity stepper when the basket
     * holds this stamp. Any exception falls back to the add state.
     */
    private fun initButtons() {
        val localization = TempDataStorage.localization
        button.text = localization?.localization?.get("pay.add.to.order")
        addContainer.isEnabled = true
        plus.visibility = View.GONE
        minus.visibility = View.GONE

        try {
            if (TempDataStorage.basket.stamps.isEmpty() || !TempDataStorage.basket.stamps.contains(stamp)) {
                hideOrShowRule()
            } else {
                // Looks up the basket's own entry, which holds the quantity that plus and minus
                // change.
                button.text = TempDataStorage.basket.stamps[TempDataStorage.basket.stamps.indexOf(stamp)].quantity.toString()
                addContainer.isEnabled = false
                plus.visibility = View.VISIBLE
                minus.visibility = View.VISIBLE
                rule.visibility = View.GONE
            }
        } catch (e: Exception) {
            e.printStackTrace()
            hideOrShowRule()
        }
    }

    /**
     * The cashback line is hidden when cashback is null or zero; otherwise the localized text is
     * filled with the amount and the country currency code.
     */
    private fun hideOrShowRule() {
        if (stamp?.cashback == 0f || stamp?.cashback == null) {
            rule.visibility = View.GONE
        } else {
            val formatter = Formatter(StringBuilder(), Locale.getDefault())
            val localization = TempDataStorage.localization
            rule.text = formatter.format(
                    localization?.localization?.get("offers.info.payback"),
                    stamp?.cashback.toString(),
                    TempDataStorage.country?.currency?.code
            ).toString()
            rule.visibility = View.VISIBLE
        }
    }

    override fun setTypefaces() {
        // The variable named regular loads the bold font file, and light loads the regular one.
        val regular = Typeface.createFromAsset(activity.assets, "OpenSans-Bold.otf")
        title.typeface = regular
        productName.typeface = regular
        price.typeface = regular
        availableLocations.typeface = regular
        bottomBarTitle.typeface = regular
        bottomBarMoney.typeface = regular

        val light = Typeface.createFromAsset(activity.assets, "OpenSans-Regular.otf")
        ingredients.typeface = light
        bottomBarSubtitle.typeface = light

        val semibold = Typeface.createFromAsset(activity.assets, "OpenSans-Semibold.otf")
        discount.typeface = semibold
        percent.typeface = semibold
        distance.typeface = semibold
        button.typeface = semibold
        rule.typeface = semibold
        inviteFriends.typeface = semibold
        expires.typeface = semibold
        infoBlock.typeface = semibold
        showAllLocations.typeface = semibold
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    fun bucketIsChanged(bucketIsChanged: BucketIsChanged) {
        // Logged once, guarded by a saved flag, on the first basket change seen here that leaves
        // an item in the basket.
        if (!sylatro.ua.qfer.utils.Util.loadFirstItem(context) && (TempDataStorage.basket.stamps.isNotEmpty() ||
                TempDataStorage.basket.offers.isNotEmpty() || TempDataStorage.basket.menuItems.isNotEmpty())) {
            Amplitude.getInstance().logEvent("First_Item_Added_To_Order")
            sylatro.ua.qfer.utils.Util.saveFirstItem(context, true)
        }

        // Each offer adds discountPrice times quantity; menu items with no price add 0.
        val offersPrice = TempDataStorage.basket.offers.map { it.discountPrice * it.quantity }.sum()

        val menuItemsPrice =
                TempDataStorage.basket.menuItems.map { menuItem -> menuItem.price?.times(menuItem.quantity) }
                        .map { it ?: 0f }.sum()
        val maxPrice = offersPrice + menuItemsPrice
        val rawStampsPrice =
                TempDataStorage.basket.stamps.map { stamp ->
                    val paidCount = stamp.currentNr?.let { stamp.totalNr?.minus(it) } ?: 0

                    // Free units: none when quantity is below that count, one when equal,
                    // otherwise one plus whole cards beyond it. With count 2 and totalNr 10,
                    // quantity 5 gives x = 0.3, so 1 free; quantity 25 gives x = 2.3, so 3 free.
                    var freeCount =
                            if (stamp.quantity > paidCount) {
                                val x = (stamp.quantity - paidCount) / stamp.totalNr!!.toFloat()
                                if (x >= 1) x.toInt() + 1 else 1
                            } else if (stamp.quantity == paidCount) 1 else 0

                    // Turns the free count into the charged count, e.g. quantity 5 with 1 free is
                    // charged 4 times the stamp price.
                    freeCount = stamp.quantity - freeCount

                    stamp.price?.times(freeCount)
                }.map { it ?: 0F }.sum()

        // Holds the whole basket total: offers, menu items and stamps.
        val stampsPrice = maxPrice + rawStampsPrice
        val formatter = Formatter(StringBuilder(), Locale.getDefault())
        // The currency symbol goes before the amount with two decimals; showBasket parses this
        // text back into a number.
        bottomBarMoney.text = formatter.format("%s%.2f",
            TempDataStorage.country?.currency?.symbol ?: "",
            stampsPrice).toString()

        // Redraws this screen's buttons, so basket changes made elsewhere show here too.
        initButtons()
    }

    override fun setLabels() {
        val localization = TempDataStorage.localization
        title.text = localization?.localization?.get("pay.stamp.lister.title")

        // Without parentheses && binds first: accepting orders, or old-style dine-in.
        if (isAcceptOrder || isOldStyleDineIn && orderType == "DINEIN") {
            bottomBarTitle.text = localization?.localization?.get("pay.checkout.bottom.bar.title")
            val formatter = Formatter(StringBuilder(), Locale.getDefault())
            // deliveryTime is divided by 60 with integer division, e.g. 1800 gives 30 and 90 gives
            // 1.
            bottomBarSubtitle.text =
                if (orderType == "DELIVERY") formatter.format(
                    localization?.localization?.get("pay.checkout.bottom.bar.delivery.subtitle"),
                    deliveryTime / 60
                ).toString()
                else formatter.format(localization?.localization?.get("pay.checkout.bottom.bar.subtitle"),
                    deliveryTime / 60).toString()
        } else {
            // Closed state: greyed button and bar, a closed title and no subtitle.
            bottomBarButton.setBackgroundResource(R.drawable.bottom_bar_circle_inactive)
            bottomBarTitle.text = localization?.localization?.get("pay.order.bottom.bar.closed")
            bottomBarSubtitle.visibility = View.GONE
            bottomBar.setBackgroundColor(Color.parseColor("#BABABA"))
        }
    }

    @OnClick(R.id.back)
    fun back() = activity.supportFragmentManager.popBackStack()

    @OnClick(R.id.basket)
    fun showBasket() {
        // Same test as setLabels; otherwise a closed alert is shown in place of the basket.
        if (isAcceptOrder || isOldStyleDineIn && orderType == "DINEIN") {
            // The total comes from the bottom-bar text: the symbol is removed and a comma becomes
            // a dot, so "€12,50" becomes 12.5.
            val fragment = OrderBucketFragment.newInstance(
                locationId,
                isOldStyleDineIn,
                orderType,
                address,
                bottomBarMoney.text.toString().replace(
                    TempDataStorage.country?.currency?.symbol ?: "", ""
                ).replace(",", ".").toFloat(), longitude, latitude
            )
            // Added over android.R.id.content and placed on the back stack, so back pops it and
            // returns here.
            activity.supportFragmentManager.beginTransaction().setCustomAnimations(
                R.anim.enter_to_up, 0, 0,
                R.anim.enter_to_down
            )
                .add(android.R.id.content, fragment)
                .addToBackStack(fragment.tag).commit()
        } else {
            showClosedAlert()
        }
    }

    @OnClick(R.id.addToOrder)
    fun addToBucket() {
        button.text = "1"
        plus.visibility = View.VISIBLE
        minus.visibility = View.VISIBLE
        rule.visibility = View.GONE
        // The same object is placed in the shared basket, so its quantity is what plus and minus
        // later change.
        stamp?.quantity = 1
        stamp?.let { TempDataStorage.basket.stamps.add(it) }
        addContainer.isEnabled = false
        // This fragment gets the event too, so the total and button state are recomputed.
        EventBus.getDefault().post(BucketIsChanged())
        var title = ""
        var id = 0
        var category = "Unknown"
        var prices = 0f
        // Analytics fields stay at their defaults unless the stamp has a non-empty title. The id >
        // 0 check below then skips logging.
        stamp?.let {
            if (it.offerTexts?.title != null && !it.offerTexts?.title.isNullOrEmpty()) {
                title = stamp?.offerTexts?.title!!
                id = stamp?.id!!
                category = "Stamp"
                prices = stamp?.price!!
            }
        }

        if (id > 0) {
            val newItemBundle = Bundle().apply {
                putString(FirebaseAnalytics.Param.ITEM_ID, id.toString())
                putString(FirebaseAnalytics.Param.ITEM_NAME, title)
                putString(FirebaseAnalytics.Param.QUANTITY, 1.toString())
                putString(FirebaseAnalytics.Param.ITEM_CATEGORY, category)
                putString(FirebaseAnalytics.Param.PRICE, prices.toString())
                putString(FirebaseAnalytics.Param.CURRENCY, stamp?.currency?.code)
            }
            FirebaseAnalytics.getInstance(activity).logEvent(FirebaseAnalytics.Event.ADD_TO_CART, newItemBundle)

            val logger = AppEventsLogger.newLogger(activity)
            val params = Bundle()
            params.putString(AppEventsConstants.EVENT_PARAM_CURRENCY, stamp?.currency?.code)
            params.putString(AppEventsConstants.EVENT_PARAM_CONTENT_TYPE, category)
            params.putString(AppEventsConstants.EVENT_PARAM_CONTENT_ID, id.toString())
            params.putString(AppEventsConstants.EVENT_PARAM_DESCRIPTION, title)
            params.putString(AppEventsConstants.EVENT_PARAM_NUM_ITEMS, "1")
            logger.logEvent(AppEventsConstants.EVENT_NAME_ADDED_TO_CART, params)
        }
    }

    @OnClick(R.id.plus)
    fun plus() {
        // indexOf finds the basket entry matching this screen's stamp; the local val then refers
        // to that entry.
        val index = TempDataStorage.basket.stamps.indexOf(stamp)
        if (index != -1) {
            val stamp = TempDataStorage.basket.stamps[index]
            // Removing and re-adding moves the entry to the end of the basket list.
            TempDataStorage.basket.stamps.remove(stamp)
            stamp.quantity = stamp.quantity + 1
            TempDataStorage.basket.stamps.add(stamp)
            button.text = stamp.quantity.toString()
            EventBus.getDefault().post(BucketIsChanged())
        }
    }

    @OnClick(R.id.minus)
    fun minus() {
        val index = TempDataStorage.basket.stamps.indexOf(stamp)
        if (index != -1) {
            val stamp = TempDataStorage.basket.stamps[index]
            // On reaching zero the entry leaves the basket and the add label returns. The posted
            // event then runs initButtons, which enables addContainer again.
            stamp.quantity = stamp.quantity - 1

            if (stamp.quantity > 0) {
                TempDataStorage.basket.stamps.remove(stamp)
                TempDataStorage.basket.stamps.add(stamp)
                button.text = stamp.quantity.toString()
            } else {
                stamp.quantity = 0
                TempDataStorage.basket.stamps.remove(stamp)

                button.text = TempDataStorage.localization?.localization?.get("pay.add.to.order")
                plus.visibility = View.GONE
                minus.visibility = View.GONE
            }
            EventBus.getDefault().post(BucketIsChanged())
        }
    }

    @OnClick(R.id.favoriteButton)
    fun favoriteButton() {
        // The presenter gets the stamp id; the icon changes only when favourited or unfavourited
        // is called back.
        if (!stamp?.favourite!!) stampPresenter?.favourite(stamp?.id) else stampPresenter?.unfavourite(
            stamp?.id
        )
    }

    override fun offerLoaded(stamp: Stamp) {
        stamp.cashback?.let { cashback = it }
        stamp.favourite?.let { favourite = it }
        stamp.offerDescription?.let { offerDescription = it }
        // Round-trips stamp.locations through Gson to get a fresh ArrayList of Restaurants.
        locations = Gson().run { fromJson<ArrayList<Restaurants>>(toJson(stamp.locations), object : TypeToken<ArrayList<Restaurants>>() {}.type) }
        setData()
    }

    override fun favourited() {
        stamp?.favourite = true
        favoriteButton.setImageResource(R.drawable.ic_favorite_active)
    }

    override fun unfavourited() {
        stamp?.favourite = false
        favoriteButton.setImageResource(R.drawable.ic_favorite_inactive)
    }

    override fun onDestroyView() {
        // Pairs with the registration in onViewCreated, so a recreated view can register again.
        EventBus.getDefault().unregister(this)
        super.onDestroyView()
    }

    @OnClick(R.id.inviteFriends)
    fun inviteFriends() {
        Amplitude.getInstance().logEvent("Click_Stamp_Invite_Button")
        val id: Int? = stamp?.id
        val title: String? = stamp?.offerTexts?.title
        var image = ""

        // Nothing is shared for a stamp with no title.
        if (title == null) return

        try {
            // Only Images entries count, so the stamp inserted at page 0 is skipped and the last
            // image's url is used.
            for (i in stamp?.images!! as List<*>) if (i is Images) image = i.url ?: ""
            val branchUniversalObject = if (image != null) BranchUniversalObject().setCanonicalIdentifier("stamp/$id").setTitle(title).setContentImageUrl(image)
                    .setContentMetadata(ContentMetadata().addCustomMetadata("stampID", id.toString())
                            .addCustomMetadata("page", "stamp")) else null
            val lp = LinkProperties()
            // The Branch short link is requested here and put into the localized share text with
            // the company name.
            val shareUrl = branchUniversalObject?.getShortUrl(context, lp)
            val sendIntent = Intent()
            sendIntent.action = Intent.ACTION_SEND

            val formatter = Formatter(StringBuilder(), Locale.getDefault())
            sendIntent.putExtra(
                Intent.EXTRA_TEXT, formatter.format(
                    TempDataStorage.localization
                        ?.localization?.get("share.offer.plain_text"),
                    stamp?.companyName, shareUrl
                ).toString()
            )
            sendIntent.type = "text/plain"
            startActivity(Intent.createChooser(sendIntent, "Choose app for share"))
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    companion object {
        fun newInstance(
            locationId: Int,
            orderType: String,
            isOldStyleDineIn: Boolean,
            offer: Stamp,
            distance: String,
            isAcceptOrder: Boolean,
            deliveryTime: Int,
            address: String = "",
            longitude: Double = 0.0,
            latitude: Double = 0.0
        ): StampFragment =
            StampFragment().apply {
                // Keys match those read in onViewCreated, plus "distance", which setData reads.
                arguments = Bundle(10).apply {
                    putSerializable("offer", offer)
                    putInt("location_id", locationId)
                    putString("order_type", orderType)
                    putSerializable("distance", distance)
                    putInt("delivery_time", deliveryTime)
                    putString("address", address)
                    putDouble("latitude", latitude)
                    putDouble("longitude", longitude)
                    putBoolean("is_accept_order", isAcceptOrder)
                    putBoolean("is_old_style", isOldStyleDineIn)
                }
            }
    }
}
