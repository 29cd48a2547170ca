/*
 * Shows a location's menu categories in a list, with a bottom bar that shows the basket total and
 * opens the basket. newInstance packs the options into the arguments bundle, and onViewCreated
 * reads them back. A top-level list is reused from the shared companion cache when that cache
 * holds entries. Otherwise the list is fetched from apiService, and a top-level fetch fills the
 * cache. Each BucketIsChanged event recomputes the total into basketTotal, which showBasket hands
 * to OrderBucketFragment. onDestroyView empties the cache, cancels the request and unregisters
 * from EventBus.
 */
package sylatro.ua.qfer.fragment

import android.graphics.Typeface
import android.os.Bundle
import android.support.v7.widget.LinearLayoutManager
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup

import butterknife.OnClick

import com.amplitude.api.Amplitude

import java.util.Formatter
import java.util.Locale

import sylatro.ua.qfer.R
import sylatro.ua.qfer.adapter.MenuCategoryAdapter
import sylatro.ua.qfer.event.BucketIsChanged
import sylatro.ua.qfer.network.RetrofitSubscriber
import sylatro.ua.qfer.response.Categories
import sylatro.ua.qfer.response.Category
import sylatro.ua.qfer.response.OfferTexts
import sylatro.ua.qfer.utils.TempDataStorage
import sylatro.ua.qfer.utils.Util

import kotlinx.android.synthetic.main.fragment_menu_categories.*

import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode

import rx.Subscription
import rx.android.schedulers.AndroidSchedulers
import rx.schedulers.Schedulers

/**
 * One instance serves either the top-level list (categoryId 0) or the children of one category.
 */
class MenuCategoryFragment : BaseFragment() {

    private var adapter: MenuCategoryAdapter? = null
    private var locationId: Int = 0
    private var orderType: String = ""
    private var deliveryTime: Int = 0
    private var categoryId: Int = 0
    private var isAcceptOrder = true
    private var address = ""
    private var longitude: Double = 0.0
    private var latitude: Double = 0.0
    private var isOldStyleDineIn: Boolean = false
    /**
     * Holds the request started in onViewCreated so that onDestroyView can cancel it.
     */
    private var subscription: Subscription? = null
    /**
     * Written only by bucketIsChanged and read only by showBasket, so the basket opens with the
     * total last shown on the bar.
     */
    private var basketTotal: Float = 0f

    override fun onCreateView(inflater: LayoutInflater?, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater?.inflate(R.layout.fragment_menu_categories, container, false)
    }

    override fun onViewCreated(view: View?, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        setTypefaces()

        // Registration here is matched by unregister in onDestroyView.
        EventBus.getDefault().register(this)
        // newInstance always puts location_id, so a bundle it built is never empty; with no
        // arguments nothing is read and no list is shown.
        if (arguments?.isEmpty() == false) {
            deliveryTime = arguments?.getInt("delivery_time", 0) ?: 0
            locationId = arguments?.getInt("location_id", 0) ?: 0
            orderType = arguments?.getString("order_type", "") ?: ""
            title.text = arguments?.getString("title", "")
            longitude = (arguments?.getDouble("longitude", 0.0)) ?: 0.0
            latitude = (arguments?.getDouble("latitude", 0.0)) ?: 0.0
            address = (arguments?.getString("address", "")) ?: ""
            // An absent key reads as 0, which selects the top-level list.
            categoryId = (arguments?.getInt("category_id", 0)) ?: 0
            isAcceptOrder = (arguments?.getBoolean("is_accept_order", true)) ?: true
            isOldStyleDineIn = (arguments?.getBoolean("is_old_style", false)) ?: false
            // Called directly so the bar shows the current total before any event arrives; adapter
            // is still null here, so its refresh does nothing.
            bucketIsChanged(BucketIsChanged())
            // The cache is copied into a new ArrayList, so the adapter and the cache hold separate
            // lists.
            if (categories.isNotEmpty() && categoryId == 0) {
                adapter = MenuCategoryAdapter(
                        ArrayList(categories),
                        isOldStyleDineIn,
                        locationId,
                        orderType,
                        deliveryTime,
                        isAcceptOrder,
                        address,
                        longitude,
                        latitude)
                // Always false in this branch, since it is only taken when categoryId is 0.
                adapter?.isSubCategory = categoryId != 0
                categoryListView.layoutManager = LinearLayoutManager(context)
                categoryListView.adapter = adapter
            } else {
                // Work runs on the io scheduler, and results come back on the main thread so
                // onNext and onError can touch views.
                subscription = apiService.getMenuCategories(locationId, categoryId, orderType)
                        .subscribeOn(Schedulers.io())
                        .observeOn(AndroidSchedulers.mainThread())
                        .unsubscribeOn(Schedulers.io())
                        .doOnSubscribe { startLoading() }
                        .doOnCompleted { stopLoading() }
                        .subscribe(object : RetrofitSubscriber<Categories>() {
                            override fun onNext(response: Categories) {
                                stopLoading()
                                // For example, a response of [A, B] becomes [Popular, A, B], and
                                // the cache holds those three. The next top-level instance then
                                // takes the cached branch and skips the request. Subcategory
                                // responses never touch the cache.
                                if (categoryId == 0 && response.categories.isNotEmpty()) {
                                    // Top-level list starts with a "popular items" category
                                    val popularCategory = Category(
                                            response.categories[0].companyId,
                                            null,
                                            response.popularMenuItemsCount,
                                            null,
                                            OfferTexts(
                                                    null,
                                                    TempDataStorage.localization?.localization?.get("pay.menu.item.popular.category.title"),
                                                    null
                                            )
                                    )
                                    // The cache is filled after the popular entry is inserted, so
                                    // it matches the list shown here.
                                    response.categories.add(0, popularCategory)
                                    categories.clear()
                                    categories.addAll(response.categories)
                                }
                                // The adapter gets response.categories itself, not the cache,
                                // which holds a separate copy.
                                adapter = MenuCategoryAdapter(
                                        categories = response.categories,
                                        isOldStyleDineIn = isOldStyleDineIn,
                                        locationId = locationId,
                                        orderType = orderType,
                                        deliveryTime = deliveryTime,
                                        address = address,
                                        longitude = longitude,
                                        latitude = latitude,
                                        isAcceptOrder = isAcceptOrder)
                                adapter?.isSubCategory = categoryId != 0
                                categoryListView.layoutManager = LinearLayoutManager(context)
                                categoryListView.adapter = adapter
                            }

                            // Only the spinner is cleared, so a failed first load leaves the list
                            // empty.
                            override fun onError(e: Throwable) {
                                stopLoading()
                            }
                        })
            }
        }
    }

    /**
     * Runs on the main thread because it writes to views. It recomputes the whole total from
     * TempDataStorage.basket, not from the event's contents.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    fun bucketIsChanged(event: BucketIsChanged) {
        val basket = TempDataStorage.basket
        // Logs the event only while the saved flag is false and the basket holds something, then
        // sets the flag, so it fires once until the flag is reset.
        if (!Util.loadFirstItem(context) && (basket.offers.isNotEmpty() || basket.menuItems.isNotEmpty() || basket.stamps.isNotEmpty())) {
            Amplitude.getInstance().logEvent("First_Item_Added_To_Order")
            Util.saveFirstItem(context, true)
        }
        val offersTotal = basket.offers
                .map { it.discountPrice * it.quantity }
                .sum()
        // An item with a null price adds 0.
        val menuItemsTotal = basket.menuItems
                .map { (it.price?.times(it.quantity) ?: 0f) }
                .sum()
        // Each stamp line is charged price × (quantity − haveToPay). With totalNr 5 and currentNr
        // 3, usedStamps is 2. Quantity 4 gives free 0.4 and haveToPay 1, so 3 units are charged.
        // Quantity 12 gives free 2.0 and haveToPay 3, so 9 are charged. Quantity 2 equals
        // usedStamps, so 1 is charged. Quantity 1 leaves haveToPay 0, so 1 is charged.
        val stampsTotal = basket.stamps
                .map {
                    var haveToPay = 0
                    // With a null currentNr or a null totalNr, usedStamps is 0.
                    val usedStamps = if (it.currentNr != null) {
                        it.totalNr?.minus(it.currentNr!!) ?: 0
                    } else 0

                    if (it.quantity > usedStamps && it.totalNr != null) {
                        // With a null totalNr nothing is free.
                        val free = (it.quantity - usedStamps) / it.totalNr!!.toFloat()
                        if (free >= 1) {
                            haveToPay = free.toInt() + 1
                        } else {
                            haveToPay = 1
                        }
                    } else if (it.quantity == usedStamps) {
                        haveToPay = 1
                    }
                    (it.price?.times(it.quantity - haveToPay) ?: 0f)
                }
                .sum()

        val sum = offersTotal + menuItemsTotal + stampsTotal
        // Kept as a Float so showBasket is not affected by the text formatting below.
        basketTotal = sum

        val f = Formatter(StringBuilder(), Locale.getDefault())
        // Uses the default locale, so the decimal separator can be a comma. showBasket uses the
        // stored total rather than this text.
        bottomBarMoney.text = f.format("%s%.2f", TempDataStorage.country?.currency?.symbol, sum).toString()
        // Redraws the rows so they can reflect the new basket contents.
        adapter?.notifyDataSetChanged()
    }

    @OnClick(R.id.buttonPay)
    fun showBasket() {
        // The basket opens when the location accepts orders, or for old-style dine-in even when it
        // does not; every other case shows the closed alert.
        if (isAcceptOrder || (isOldStyleDineIn && orderType == "DINEIN")) {
            // The total is the one last shown in the bottom bar
            val fragment = OrderBucketFragment.newInstance(
                    locationId,
                    isOldStyleDineIn = isOldStyleDineIn,
                    orderType = orderType,
                    address = address,
                    totalPrice = basketTotal,
                    longitude = longitude,
                    latitude = latitude)
            // The basket is added over android.R.id.content instead of replacing this fragment,
            // which stays underneath. Adding it to the back stack lets back or popBackStack remove
            // it.
            activity.supportFragmentManager.beginTransaction()
                    .setCustomAnimations(R.anim.enter_to_up, 0, 0, R.anim.enter_to_down)
                    .add(android.R.id.content, fragment)
                    .addToBackStack(fragment.tag)
                    .commit()
        } else {
            showClosedAlert()
        }
    }

    override fun setTypefaces() {
        // The title, bar title and bar amount use the bold font file; the subtitle uses the
        // regular one.
        val regular = Typeface.createFromAsset(activity.assets, "OpenSans-Bold.otf")
        title.typeface = regular
        bottomBarTitle.typeface = regular
        bottomBarMoney.typeface = regular
        val light = Typeface.createFromAsset(activity.assets, "OpenSans-Regular.otf")
        bottomBarSubtitle.typeface = light
    }

    override fun setLabels() {
        val localization = TempDataStorage.localization
        bottomBarTitle.text = localization?.localization?.get("pay.checkout.bottom.bar.title")
        val f = Formatter(StringBuilder(), Locale.getDefault())
        // The pattern is chosen by orderType, and deliveryTime / 60 is passed as its argument
        // using integer division, so 2700 gives 45 and 59 gives 0.
        bottomBarSubtitle.text = f.format(if (orderType == "DELIVERY")
            localization?.localization?.get("pay.checkout.bottom.bar.delivery.subtitle")
        else
            localization?.localization?.get("pay.checkout.bottom.bar.subtitle"), (deliveryTime / 60)).toString()
    }

    @OnClick(R.id.back)
    fun back() {
        // Pops the top back-stack entry, which is expected to be this fragment.
        activity.supportFragmentManager.popBackStack()
    }

    /**
     * The cache is shared, so destroying any instance's view empties it, and the next top-level
     * instance fetches again.
     */
    override fun onDestroyView() {
        categories.clear()
        subscription?.unsubscribe()
        EventBus.getDefault().unregister(this)
        super.onDestroyView()
    }

    companion object {
        /**
         * A null categoryId leaves the key out, and onViewCreated then reads it as 0 for the
         * top-level list. The other arguments are always written, including the address and
         * coordinate defaults.
         */
        fun newInstance(
            locationId: Int,
            categoryId: Int? = null,
            orderType: String,
            isOldStyleDineIn: Boolean,
            deliveryTime: Int,
            title: String?,
            isAcceptOrder: Boolean,
            address: String = "",
            longitude: Double = 0.0,
            latitude: Double = 0.0
        ): MenuCategoryFragment {
            val fragment = MenuCategoryFragment()
            // The capacity of 10 matches the most keys written below.
            val args = Bundle(10)
            args.putInt("location_id", locationId)
            categoryId?.apply {
                args.putInt("category_id", this)
            }
            args.putString("order_type", orderType)
            args.putInt("delivery_time", deliveryTime)
            args.putString("title", title)
            args.putString("address", address)
            args.putDouble("latitude", latitude)
            args.putDouble("longitude", longitude)
            args.putBoolean("is_accept_order", isAcceptOrder)
            args.putBoolean("is_old_style", isOldStyleDineIn)
            fragment.arguments = args
            return fragment
        }

        /**
         * Shared by every instance through the companion object. Only a top-level fetch fills it,
         * and it starts empty in each process.
         */
        private var categories = ArrayList<Category>()
    }
}
