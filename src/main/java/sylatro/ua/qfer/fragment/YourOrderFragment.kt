/*
 * Builds the order screen for one location: it loads offers, stamps and menu categories at the
 * same time and shows each in its own section. The content stays hidden until all three loads
 * report back, and isDoneAll counts those answers. Basket changes arrive as events, and each one
 * recomputes the bottom bar total from the shared TempDataStorage basket and refreshes the
 * adapters. A delivery time, either passed in or fetched for the given coordinates, is copied into
 * every adapter and into the bottom bar subtitle. Click handlers open the basket, delivery info
 * and full offer or stamp lists as fragments stacked over the content.
 */
package sylatro.ua.qfer.fragment

import android.graphics.Color
import android.os.Bundle
import android.support.v4.app.Fragment
import android.support.v7.app.AlertDialog
import android.support.v7.widget.LinearLayoutManager
import android.support.v7.widget.RecyclerView
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.ViewTreeObserver
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.RelativeLayout
import android.widget.ScrollView
import android.widget.TextView

import butterknife.OnClick

import com.amplitude.api.Amplitude

import java.net.SocketTimeoutException
import java.net.UnknownHostException
import java.util.Formatter
import java.util.Locale

import sylatro.ua.qfer.R
import sylatro.ua.qfer.adapter.HorizontalOfferAdapter
import sylatro.ua.qfer.adapter.HorizontalStampAdapter
import sylatro.ua.qfer.adapter.MenuCategoryAdapter
import sylatro.ua.qfer.event.BucketIsChanged
import sylatro.ua.qfer.event.RefreshYouOrder
import sylatro.ua.qfer.network.RetrofitSubscriber
import sylatro.ua.qfer.presenter.OfferListPresenter
import sylatro.ua.qfer.presenter.StampListPresenter
import sylatro.ua.qfer.presenter.impl.OfferListPresenterImpl
import sylatro.ua.qfer.presenter.impl.StampListPresenterImpl
import sylatro.ua.qfer.response.Base
import sylatro.ua.qfer.response.Categories
import sylatro.ua.qfer.response.Category
import sylatro.ua.qfer.response.OfferObject
import sylatro.ua.qfer.response.OfferTexts
import sylatro.ua.qfer.utils.TempDataStorage
import sylatro.ua.qfer.utils.Util
import sylatro.ua.qfer.view.OfferListView
import sylatro.ua.qfer.view.StampListView

import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode

import rx.android.schedulers.AndroidSchedulers
import rx.schedulers.Schedulers
import rx.subscriptions.CompositeSubscription

@Suppress("NAME_SHADOWING")
class YourOrderFragment : BaseFragment(), OfferListView, StampListView {

    /**
     * This counts finished loads of offers, stamps and menu. Each increments it exactly once,
     * whether it succeeds or fails, unless its answer comes after the view is gone.
     * hideProgressBar reveals the content at 3 and resets the count so refreshYouOrder can count
     * again.
     */
    private var isDoneAll = 0

    // the menu and delivery time requests, which end with the view
    private val subscriptions = CompositeSubscription()

    /**
     * The presenters are created only once, in onViewCreated, and kept on the fragment. They
     * report back through offerLoaded and stampLoaded and their error callbacks.
     */
    private var offerListPresenter: OfferListPresenter? = null
    private var stampListPresenter: StampListPresenter? = null
    /**
     * Each adapter stays null until its load succeeds with a non-empty list. checkDeliveryTime and
     * bucketIsChanged therefore update them with safe calls and skip any section not yet built.
     */
    var horizontalStampAdapter: HorizontalStampAdapter? = null
    var horizontalMenuAdapter: MenuCategoryAdapter? = null
    private var horizontalOfferAdapter: HorizontalOfferAdapter? = null
    /**
     * Together with orderType "DINEIN", this lets the screen accept orders even when isAcceptOrder
     * is false. initBottomBarSubtitle and showBasket both test that same combined condition.
     */
    var isOldStyleDineIn = false
    var locationId: Int = 0
    var orderType: String = ""
    var distance: String = ""
    var longitude: Double = 0.0

    var latitude: Double = 0.0
    var address: String = ""
    /**
     * This is captured when the fragment is constructed and read again in setLabels. The offer and
     * stamp "see all" texts use whatever localization was current at the last of those two points.
     */
    var loc = TempDataStorage.localization
    /**
     * Adapters copy this value as an Int when they are constructed. A later value from
     * checkDeliveryTime is pushed into the adapters that already exist. The bottom bar shows it
     * divided by 60: 1800 becomes 30, and 90 becomes 1 after truncation.
     */
    var deliveryTime: Float = 0.toFloat()
    /**
     * Defaults to true, so the screen counts as open when the argument is absent. If it is false
     * and the old-style dine-in case does not apply, the bottom bar is styled as closed and
     * showBasket shows the closed alert.
     */
    private var isAcceptOrder = true

    override fun onCreateView(inflater: LayoutInflater?, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater?.inflate(R.layout.fragment_your_order, container, false)
    }

    override fun onViewCreated(view: View?, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // Loading starts before any request is sent. hideProgressBar stops it once the offer,
        // stamp and menu answers have all arrived.
        startLoading()

        setTypefaces()

        Amplitude.getInstance().logEvent("Open_Order_View")


        // The basket is emptied on every entry to this screen. The bucketIsChanged call below then
        // shows a total of zero.
        TempDataStorage.basket.stamps?.clear()
        TempDataStorage.basket.offers?.clear()
        TempDataStorage.basket.menuItems?.clear()


        // Without arguments, nothing is registered or loaded and the screen stays in its loading
        // state.
        if (arguments != null && !arguments.isEmpty) {
            // Registration happens only here, so refreshYouOrder and bucketIsChanged events reach
            // this fragment only after it was opened with arguments.
            EventBus.getDefault().register(this)
            locationId = arguments.getInt("location_id", 0)
            orderType = arguments.getString("order_type", "")
            distance = arguments.getString("distance", "")
            longitude = arguments.getDouble("longitude", 0.0)
            latitude = arguments.getDouble("latitude", 0.0)
            address = arguments.getString("address", "")
            isOldStyleDineIn = arguments.getBoolean("is_old_style", false)
            isAcceptOrder = arguments.getBoolean("is_accept_order", true)

            if (orderType == "DELIVERY") {

                this.view.findViewById<ImageView>(R.id.info).visibility = View.VISIBLE

            }


            if (offerListPresenter == null) {
                offerListPresenter = OfferListPresenterImpl(context, this)
            }

            if (stampListPresenter == null) {
                stampListPresenter = StampListPresenterImpl(context, this)
            }
            try {
                // Page 1 of the "ORDER" lists is requested. Each presenter answers through its
                // loaded or error callback, and each of those callbacks increments isDoneAll.
                offerListPresenter?.getLocationOffer(locationId, "ORDER", 1, orderType)
                stampListPresenter?.getLocationStamp(locationId, "ORDER", 1, orderType)
                loadMenu()
            } catch (e: Exception) {
                e.printStackTrace()
            }

            // onViewCreated runs on the main thread, where runOnUiThread executes its block at
            // once. deliveryTime is therefore set before this method returns.
            activity?.runOnUiThread {
                bucketIsChanged(BucketIsChanged())

                // When both coordinates are 0.0, no delivery time is fetched and the
                // processing_time argument is used instead. Otherwise the value comes from the
                // server.
                if (latitude == 0.0 && longitude == 0.0) {
                    deliveryTime = arguments.getInt("processing_time", 0).toFloat()
                } else {
                    checkDeliveryTime()
                }
            }
            this.view.findViewById<TextView>(R.id.title)?.text = TempDataStorage.selectCompanyName


        }
    }

    @OnClick(R.id.info)
    fun showInfo() {
        // Opens over the whole activity content and is added to the back stack, so back returns to
        // this screen.
        val fragment = DeliveryInfoFragment.newInstance(locationId, longitude, latitude)
        activity
                .supportFragmentManager
                .beginTransaction()
                .setCustomAnimations(R.anim.enter_to_up, 0, 0, R.anim.enter_to_down)
                .add(android.R.id.content, fragment)
                .addToBackStack(fragment.javaClass.name)
                .commit()
    }

    override fun offerLoaded(response: OfferObject) {
        // an answer that comes after the view is gone is dropped
        if (view == null) return
        isDoneAll++
        hideProgressBar()
        // The title takes the company name of the first offer when it has one. stampLoaded does
        // the same with the first stamp, so whichever answer arrives later sets the title.
        if (!response.offers?.firstOrNull()?.companyName.isNullOrEmpty())
            view.findViewById<TextView>(R.id.title)?.text = response.offers?.firstOrNull()?.companyName
        // An empty offer list hides the offer section. It still counts toward isDoneAll because
        // the increment happens above.
        if (response.offers.isEmpty()) {
            view.findViewById<RelativeLayout>(R.id.orderSection).visibility = View.GONE
            return
        } else {
            activity?.runOnUiThread {

                // When hasNext is null, the "show all" controls keep their current visibility.
                hideShowOffersAll(response.page?.hasNext)
                view.findViewById<RecyclerView>(R.id.offerList)?.layoutManager = LinearLayoutManager(context, LinearLayoutManager.HORIZONTAL, false)
                horizontalOfferAdapter = HorizontalOfferAdapter(context, response.offers,
                        distance, isAcceptOrder, deliveryTime.toInt(), address, longitude, latitude, locationId, orderType)
                horizontalOfferAdapter?.isOldStyle = isOldStyleDineIn
                horizontalOfferAdapter?.isHasNext = response.page!!.hasNext
                horizontalOfferAdapter?.locations = response.locations
                view.findViewById<RecyclerView>(R.id.offerList)?.adapter = horizontalOfferAdapter

                // The section is made visible only after the list has been laid out once. The
                // listener then removes itself, so this runs a single time per load.
                view.findViewById<RecyclerView>(R.id.offerList)?.viewTreeObserver?.addOnGlobalLayoutListener(object : ViewTreeObserver.OnGlobalLayoutListener {
                    override fun onGlobalLayout() {
                        view.findViewById<RelativeLayout>(R.id.orderSection)?.visibility = View.VISIBLE
                        view.findViewById<RecyclerView>(R.id.offerList)?.viewTreeObserver?.removeOnGlobalLayoutListener(this)
                    }
                })
                view.findViewById<TextView>(R.id.seeAllLabel)?.text = loc?.localization?.get("pay.order.lister.offers.see.all")
                // Formatter.format returns the Formatter itself, and toString yields the text. The
                // localized pattern receives totalAvailable as a string argument.
                val formatter = Formatter(StringBuilder(), Locale.getDefault())
                view.findViewById<TextView>(R.id.seeAllCount)?.text = formatter.format(loc?.localization?.get("pay.order.lister.offers.available"),
                        response.totalAvailable.toString()).toString()
            }
        }
    }

    override fun offerLoadedError() {
        // an answer that comes after the view is gone is dropped
        if (view == null) return
        view.findViewById<RelativeLayout>(R.id.orderSection)?.visibility = View.GONE
        isDoneAll++
        hideProgressBar()
    }

    /**
     * Shows the "show all" label and row only when the server reports more pages. false hides
     * both.
     */
    fun hideShowOffersAll(hasNext: Boolean?) {
        if (hasNext != null) {
            if (hasNext) {
                view.findViewById<TextView>(R.id.orderShowAll)?.visibility = View.VISIBLE
                view.findViewById<LinearLayout>(R.id.showAllOffers)?.visibility = View.VISIBLE
            } else {
                view.findViewById<TextView>(R.id.orderShowAll)?.visibility = View.GONE
                view.findViewById<LinearLayout>(R.id.showAllOffers)?.visibility = View.GONE
            }
        }
    }


    override fun stampLoaded(response: OfferObject) {
        // an answer that comes after the view is gone is dropped
        if (view == null) return
        // The count goes up before the empty check, so an empty stamp list still completes its
        // share of the three loads.
        isDoneAll++
        if (!response.stamps?.firstOrNull()?.companyName.isNullOrEmpty())
            view.findViewById<TextView>(R.id.title)?.text = response.stamps?.firstOrNull()?.companyName
        hideProgressBar()
        if (response.stamps.isEmpty()) {
            view.findViewById<RelativeLayout>(R.id.stampSection)?.visibility = View.GONE
            return
        }
        val hasNext = response.page?.hasNext
        hideShowStampsAll(hasNext)
        view.findViewById<RecyclerView>(R.id.stampList)?.layoutManager = LinearLayoutManager(context, LinearLayoutManager.HORIZONTAL, false)
        // The address is read from the arguments here, with the same key and default that
        // onViewCreated used to set the address field.
        horizontalStampAdapter = HorizontalStampAdapter(context, response.stamps,
                distance, isAcceptOrder, deliveryTime.toInt(), arguments.getString("address", ""), longitude, latitude, locationId, orderType)

        horizontalStampAdapter?.isHasNext = response.page!!.hasNext
        horizontalStampAdapter?.isOldStyle = isOldStyleDineIn
        horizontalStampAdapter?.locations = response.locations
        view.findViewById<RecyclerView>(R.id.stampList)?.adapter = horizontalStampAdapter

        // This follows the offer section: the stamp section becomes visible after the first layout
        // of its list, and the listener removes itself.
        view.findViewById<RecyclerView>(R.id.stampList)?.viewTreeObserver?.addOnGlobalLayoutListener(object : ViewTreeObserver.OnGlobalLayoutListener {
            override fun onGlobalLayout() {
                view.findViewById<RelativeLayout>(R.id.stampSection)?.visibility = View.VISIBLE
                view.findViewById<RecyclerView>(R.id.stampList)?.viewTreeObserver?.removeOnGlobalLayoutListener(this)
            }
        })
        view.findViewById<TextView>(R.id.seeAllLabel2)?.text = loc?.localization?.get("pay.order.lister.stamps.see.all")
        val formatter = Formatter(StringBuilder(), Locale.getDefault())
        view.findViewById<TextView>(R.id.seeAllCount2)?.text = formatter.format(loc?.localization?.get("pay.order.lister.stamps.available"), response.totalAvailable.toString()).toString()

    }

    override fun stampLoadedError() {
        // an answer that comes after the view is gone is dropped
        if (view == null) return
        view.findViewById<RelativeLayout>(R.id.stampSection)?.visibility = View.GONE
        isDoneAll++
        hideProgressBar()
    }

    /**
     * Same rule as hideShowOffersAll, applied to the stamp controls.
     */
    private fun hideShowStampsAll(hasNext: Boolean?) {
        if (hasNext != null) {
            if (hasNext) {
                view.findViewById<TextView>(R.id.stampShowAll)?.visibility = View.VISIBLE
                view.findViewById<LinearLayout>(R.id.showAllStamp)?.visibility = View.VISIBLE
            } else {
                view.findViewById<LinearLayout>(R.id.showAllStamp)?.visibility = View.GONE
                view.findViewById<TextView>(R.id.stampShowAll)?.visibility = View.GONE
            }
        }
    }

    private fun loadMenu() {
        // The menu request runs on the io scheduler and reports on the main thread. It is kept in
        // subscriptions so onDestroyView can cancel it.
        subscriptions.add(apiService.getMenuCategories(locationId, 0, orderType).subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .unsubscribeOn(Schedulers.io())
                .subscribe(object : RetrofitSubscriber<Categories>() {
                    override fun onNext(response: Categories) {
                        isDoneAll++
                        hideProgressBar()
                        // The non-empty branch reads categories[0], so the popular category is
                        // only built when at least one real category exists.
                        if (response.categories?.isEmpty()!!) {
                            view.findViewById<RelativeLayout>(R.id.menuSection)?.visibility = View.GONE
                            return
                        } else {
                            // A synthetic "popular" category is built from the first category's
                            // companyId and the response's popularMenuItemsCount. Inserting it at
                            // index 0 makes it the first row of the menu list.
                            val popularCategory = Category(response.categories[0].companyId, null, response.popularMenuItemsCount,
                                    null, OfferTexts(null, TempDataStorage.localization?.localization?.get("pay.menu.item.popular.category.title"), null))
                            response.categories.add(0, popularCategory)

                            horizontalMenuAdapter = MenuCategoryAdapter(response.categories,
                                    isOldStyleDineIn, locationId, orderType, deliveryTime.toInt(), isAcceptOrder, address, longitude, latitude)
                            horizontalMenuAdapter?.isSubCategory = false
                            // LinearLayoutManager(context) is vertical, unlike the horizontal
                            // offer and stamp lists.
                            view.findViewById<RecyclerView>(R.id.menuList).layoutManager = LinearLayoutManager(context)
                            view.findViewById<RecyclerView>(R.id.menuList).adapter = horizontalMenuAdapter

                        }
                    }

                    // A failed menu load still counts toward isDoneAll, so the content is revealed
                    // even when this section is hidden.
                    override fun onError(e: Throwable) {
                        isDoneAll++
                        hideProgressBar()
                        view.findViewById<RelativeLayout>(R.id.menuSection)?.visibility = View.GONE

                    }
                }))
    }

    /**
     * The reset to 0 lets a later refreshYouOrder count its three answers from scratch.
     */
    private fun hideProgressBar() {
        // offers, stamps and menu have all finished loading
        if (isDoneAll >= 3) {
            stopLoading()
            view.findViewById<ScrollView>(R.id.content)?.visibility = View.VISIBLE
            isDoneAll = 0
        }
    }


    fun checkDeliveryTime() {
        // The result overwrites deliveryTime and is pushed into every adapter built so far.
        // Adapters created afterwards read the new field when they are constructed.
        subscriptions.add(apiService.getDeliveryTime(locationId, longitude, latitude).subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .unsubscribeOn(Schedulers.io())
                .subscribe(object : RetrofitSubscriber<Base<String>>() {
                    override fun onNext(response: Base<String>) {
                        deliveryTime = response.deliveryTime
                        horizontalStampAdapter?.deliveryTime = deliveryTime.toInt()
                        horizontalMenuAdapter?.deliveryTime = deliveryTime.toInt()
                        horizontalOfferAdapter?.deliveryTime = deliveryTime.toInt()
                        initBottomBarSubtitle()
                    }

                    override fun onError(e: Throwable) {
                        // A SocketTimeoutException starts the same request again straight away,
                        // with no count of attempts. An UnknownHostException shows a dialog that
                        // cannot be cancelled and retries from its button. Any other error leaves
                        // deliveryTime unchanged.
                        when (e) {
                            is SocketTimeoutException -> {
                                checkDeliveryTime()
                            }
                            is UnknownHostException -> {
                                AlertDialog.Builder(context)
                                        .setMessage(TempDataStorage.localization?.localization?.get("notification.connectivity"))
                                        .setCancelable(false)
                                        .setPositiveButton(TempDataStorage.localization?.localization?.get("prompt_retry")) { dialog, _ ->
                                            checkDeliveryTime()
                                            dialog.dismiss()
                                        }.show()
                            }

                        }
                    }

                }))
    }


    /**
     * Every view found here has no null check, so the layout must contain all of these ids.
     */
    override fun setTypefaces() {
        activity?.runOnUiThread {
            val typefaceBold = TempDataStorage.typefaceBold
            view.findViewById<TextView>(R.id.title).typeface = typefaceBold
            view.findViewById<TextView>(R.id.bottomBarTitle).typeface = typefaceBold
            view.findViewById<TextView>(R.id.bottomBarMoney).typeface = typefaceBold
            view.findViewById<TextView>(R.id.orderTitle).typeface = typefaceBold
            view.findViewById<TextView>(R.id.stampTitle).typeface = typefaceBold
            view.findViewById<TextView>(R.id.menuTitle).typeface = typefaceBold
            view.findViewById<TextView>(R.id.stampShowAll).typeface = typefaceBold
            view.findViewById<TextView>(R.id.orderShowAll).typeface = typefaceBold

            val typefaceSemibold = TempDataStorage.typefaceSemibold
            view.findViewById<TextView>(R.id.seeAllLabel).typeface = typefaceSemibold
            view.findViewById<TextView>(R.id.seeAllCount).typeface = typefaceSemibold
            view.findViewById<TextView>(R.id.seeAllLabel2).typeface = typefaceSemibold
            view.findViewById<TextView>(R.id.seeAllCount2).typeface = typefaceSemibold

            val typefaceRegular = TempDataStorage.typefaceRegular
            view.findViewById<TextView>(R.id.bottomBarSubtitle).typeface = typefaceRegular
        }
    }


    override fun setLabels() {
        activity?.runOnUiThread {
            // The localization is refreshed first, so the labels below and the bottom bar subtitle
            // use the current strings.
            loc = TempDataStorage.localization
            view.findViewById<TextView>(R.id.orderTitle).text = loc?.localization?.get("pay.order.lister.offers.title")
            view.findViewById<TextView>(R.id.stampTitle).text = loc?.localization?.get("pay.order.lister.stamps.title")
            view.findViewById<TextView>(R.id.menuTitle).text = loc?.localization?.get("pay.order.lister.menu.items.title")
            view.findViewById<TextView>(R.id.stampShowAll).text = loc?.localization?.get("pay.order.lister.all.title")
            view.findViewById<TextView>(R.id.orderShowAll).text = loc?.localization?.get("pay.order.lister.all.title")
            view.findViewById<TextView>(R.id.bottomBarTitle).text = loc?.localization?.get("pay.checkout.bottom.bar.title")
            initBottomBarSubtitle()
        }
    }

    fun initBottomBarSubtitle() {
        // Open: the subtitle shows deliveryTime in whole units of 60, so 2700 becomes 45, using
        // the delivery pattern only for "DELIVERY". Closed: the bar is greyed, and nothing in this
        // method restores the open style.
        if (isAcceptOrder || (isOldStyleDineIn && orderType == "DINEIN")) {
            val formatter = Formatter(StringBuilder(), Locale.getDefault())
            view.findViewById<TextView>(R.id.bottomBarSubtitle).text = formatter.format(if (orderType == "DELIVERY")
                loc?.localization?.get("pay.checkout.bottom.bar.delivery.subtitle") else loc?.localization?.get("pay.checkout.bottom.bar.subtitle"),
                    (deliveryTime / 60).toInt()).toString()

        } else {
            view.findViewById<RelativeLayout>(R.id.bottomBar).setBackgroundColor(Color.parseColor("#BABABA"))
            view.findViewById<ImageView>(R.id.bottomBarButton).setBackgroundResource(R.drawable.bottom_bar_circle_inactive)
            view.findViewById<TextView>(R.id.bottomBarTitle).text = loc?.localization?.get("pay.order.bottom.bar.closed")
            view.findViewById<TextView>(R.id.bottomBarSubtitle).visibility = View.GONE
        }
    }

    @OnClick(R.id.back)
    fun back() {
        activity
                .supportFragmentManager
                .popBackStack()
    }

    @OnClick(R.id.bucket)
    fun showBasket() {
        // This is the same open condition as initBottomBarSubtitle. When the screen is closed, the
        // basket does not open and the closed alert is shown instead.
        if (isAcceptOrder || (isOldStyleDineIn && orderType == "DINEIN")) {
            try {
                // The total is read back from the text that bucketIsChanged wrote. With symbol "$"
                // and text "$12,50", removing the symbol and turning the comma into a dot gives
                // 12.5. A parse failure is caught below, and then nothing opens.
                val moneySTr = view.findViewById<TextView>(R.id.bottomBarMoney).text.toString()
                val fragment = OrderBucketFragment.newInstance(locationId, isOldStyleDineIn
                        , orderType, address, moneySTr.replace(TempDataStorage.country?.currency?.symbol ?: "", "").replace(",", ".").toFloat(), longitude, latitude)
                activity
                        .supportFragmentManager
                        .beginTransaction()
                        .setCustomAnimations(R.anim.enter_to_up, 0, 0, R.anim.enter_to_down)
                        .add(android.R.id.content, fragment)
                        .addToBackStack(fragment.javaClass.name)
                        .commitAllowingStateLoss()
            } catch (e: Exception) {
                e.printStackTrace()
            }
        } else {
            showClosedAlert()
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    fun bucketIsChanged(bucketIsChanged: BucketIsChanged) {
        // The first-item event is logged once per install. Util.saveFirstItem sets the flag that
        // loadFirstItem checks, and only a non-empty basket triggers it.
        if (!Util.loadFirstItem(context) && (TempDataStorage.basket.offers.isNotEmpty() || TempDataStorage.basket.menuItems.isNotEmpty() || TempDataStorage.basket.stamps.isNotEmpty())) {
            Amplitude.getInstance().logEvent("First_Item_Added_To_Order")
            Util.saveFirstItem(context, true)
        }
        var sum = 0f
        val basket = TempDataStorage.basket

        // Offers are charged at their discount price. For example, two offers at 3.5 add 7.
        sum += basket.offers.map { it.discountPrice * it.quantity }.sum()

        var subTotal: Float

        // A menu item without a price adds 0. For example, quantity 2 at price 4 adds 8.
        subTotal = basket.menuItems
                .map {
                    it.price?.times(it.quantity) ?: 0f
                }
                .sum()

        sum += subTotal

        // charge only the items not covered by completed stamp cards
        sum += basket.stamps
                .map {
                    val currentNr = it.currentNr
                    val totalNr = it.totalNr
                    // stampCount is how many stamps are still missing to complete the current
                    // card, or 0 when either count is null. Buying exactly that many earns one
                    // free item, and every further full card earns one more. For example, with
                    // totalNr 10 and currentNr 7, stampCount is 3: quantity 2 pays 2, quantity 3
                    // pays 2, quantity 5 pays 4 (cards 0.2), and quantity 15 pays 13 (cards 1.2,
                    // two free). Without totalNr there is no card, and nothing is free.
                    val stampCount = if (currentNr != null && totalNr != null) (totalNr - currentNr) else 0
                    // With a quantity below stampCount, no item is free and the full quantity is
                    // charged.
                    var freeCount = 0
                    if (it.quantity > stampCount && totalNr != null) {
                        val cards = (it.quantity - stampCount).toFloat() / totalNr
                        freeCount = if (cards >= 1) cards.toInt() + 1 else 1
                    } else if (it.quantity == stampCount) {
                        freeCount = 1
                    }
                    val itemCount = it.quantity - freeCount
                    it.price?.times(itemCount) ?: 0f
                }
                .sum()

        val formatter = Formatter(StringBuilder(), Locale.getDefault())
        // The total is written as the currency symbol, or nothing when no country is set, followed
        // by two decimals in the default locale. showBasket parses this same text back into a
        // number.
        view.findViewById<TextView>(R.id.bottomBarMoney).text = formatter.format("%s%.2f", TempDataStorage.country?.currency?.symbol ?: "",
                sum).toString()
        horizontalOfferAdapter?.notifyDataSetChanged()
        horizontalMenuAdapter?.notifyDataSetChanged()
        // Offer and menu adapters are fully rebound, while the stamp adapter is refreshed through
        // its own update method.
        horizontalStampAdapter?.update()
    }

    @OnClick(R.id.stampShowAll, R.id.showAllStamp)
    fun showAllStamps() {
        // The current delivery time, as an Int, and the location context are passed into the full
        // stamp list.
        showFragment(StampTabFragment.newInstance(locationId, isOldStyleDineIn, orderType, distance
                , deliveryTime.toInt(), isAcceptOrder, address, longitude, latitude))
    }

    /**
     * No thread mode is given, so this runs on the thread that posts the event. It restarts all
     * three loads, and hideProgressBar counts their answers again.
     */
    @Subscribe
    fun refreshYouOrder(refreshYouOrder: RefreshYouOrder) {
        startLoading()
        try {
            offerListPresenter?.getLocationOffer(locationId, "ORDER", 1, orderType)
            stampListPresenter?.getLocationStamp(locationId, "ORDER", 1, orderType)
            loadMenu()
        } catch (e: Exception) {
            e.printStackTrace()
        }

    }

    @OnClick(R.id.showAllOffers, R.id.orderShowAll)
    fun showAllOffers() {
        // Takes the same location context as showAllStamps, though the argument order differs.
        showFragment(OffersListFragment.newInstance(locationId, orderType, isOldStyleDineIn, deliveryTime.toInt()
                , distance, isAcceptOrder, address, longitude, latitude))
    }

    /**
     * Only enter and exit animations are set here, so popping back plays none. The fragment is
     * added over the activity content rather than replacing this one.
     */
    private fun showFragment(fragment: Fragment) {
        activity
                .supportFragmentManager
                .beginTransaction()
                .setCustomAnimations(R.anim.enter_from_left, R.anim.enter_from_right)
                .add(android.R.id.content, fragment)
                .addToBackStack(fragment.javaClass.name)
                .commit()
    }


    override fun onDestroyView() {
        // clear cancels the pending menu and delivery time requests, so their callbacks cannot
        // reach a view that is gone. Unlike unsubscribe, clear leaves the composite able to take
        // new requests if the view is created again.
        EventBus.getDefault().unregister(this)
        subscriptions.clear()
        super.onDestroyView()
    }

    companion object {
        /**
         * The arguments are read back in onViewCreated under the same keys. With both coordinates
         * left at 0.0, processingTime is used as the delivery time instead of a server request.
         */
        fun newInstance(locationId: Int, orderType: String, isOldStyleDineIn: Boolean
                        , distance: String, address: String = "", processingTime: Int = 0
                        , isAcceptOrder: Boolean, locationName: String? = "", longitude: Double = 0.toDouble()
                        , latitude: Double = 0.toDouble()) = YourOrderFragment().apply {

            // The Bundle capacity of 10 matches the ten entries stored below.
            arguments = Bundle(10).apply {
                putInt("location_id", locationId)
                putString("order_type", orderType)
                putString("distance", distance)
                putString("location_name", locationName)
                putDouble("latitude", latitude)
                putDouble("longitude", longitude)
                putInt("processing_time", processingTime)
                putString("address", address)
                putBoolean("is_accept_order", isAcceptOrder)
                putBoolean("is_old_style", isOldStyleDineIn)
            }
        }
    }
}
