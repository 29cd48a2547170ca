/*
 * Shows a paged list of offers for one location, with a bottom bar that shows the basket total and
 * opens the basket. newInstance packs the settings into arguments, and onViewCreated reads them
 * back, creates the presenter, registers for EventBus events, builds the adapter, requests page 1
 * and adds a scroll listener that asks for later pages. The presenter answers through offerLoaded,
 * which appends offers and sets isLast, and isLast then stops further requests. BucketIsChanged
 * events recompute the bar total, and RefreshYouOrder clears the list and reloads it from page 1.
 */
package sylatro.ua.qfer.fragment

import android.graphics.Color
import android.graphics.Typeface
import android.os.Bundle
import android.support.v7.widget.LinearLayoutManager
import android.support.v7.widget.RecyclerView
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup

import butterknife.OnClick

import com.amplitude.api.Amplitude

import java.util.ArrayList
import java.util.Formatter
import java.util.Locale

import sylatro.ua.qfer.R
import sylatro.ua.qfer.adapter.VerticalOfferAdapter
import sylatro.ua.qfer.event.BucketIsChanged
import sylatro.ua.qfer.event.RefreshYouOrder
import sylatro.ua.qfer.presenter.OfferListPresenter
import sylatro.ua.qfer.presenter.impl.OfferListPresenterImpl
import sylatro.ua.qfer.response.OfferObject
import sylatro.ua.qfer.utils.EndlessRecyclerViewScrollListener
import sylatro.ua.qfer.utils.TempDataStorage
import sylatro.ua.qfer.utils.Util
import sylatro.ua.qfer.view.OfferListView

import kotlinx.android.synthetic.main.fragment_menu_list.*

import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode

class OffersListFragment: BaseFragment(), OfferListView {

    companion object {
        /**
         * Builds the fragment with its settings in the arguments Bundle. onViewCreated reads them
         * back under the same keys, so a key renamed here must be renamed there too.
         */
        fun newInstance(locationId: Int,
                        orderType: String,
                        isOldStyleDineIn: Boolean,
                        deliveryTime: Int,
                        distance: String,
                        isAcceptOrder: Boolean,
                        address: String = "",
                        longitude: Double = 0.0,
                        latitude: Double = 0.0
        ): OffersListFragment {

            val fragment = OffersListFragment()
            // The capacity of 9 matches the nine values put below.
            var bundle = Bundle(9)
            bundle.putInt("location_id", locationId)
            bundle.putString("order_type", orderType)
            bundle.putInt("delivery_time", deliveryTime)
            bundle.putString("distance", distance)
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
     * Kept in a field and created only when null, so a recreated view reuses the same presenter.
     */
    private var offerListPresenter: OfferListPresenter? = null
    private var horizontalMenuAdapter: VerticalOfferAdapter? = null

    private var locationId: Int = 0

    private var orderType: String = ""
    private var deliveryTime: Int = 0
    private var distance: String = ""
    private var isAcceptOrder: Boolean = true
    private var isOldStyleDineIn: Boolean = false

    private var address: String = ""
    private var longitude: Double = 0.0
    private var latitude: Double = 0.0

    private var categoryId: Int = 0

    private var scrollListener: EndlessRecyclerViewScrollListener? = null
    /**
     * Becomes true once a loaded page reports no next page. While it is true, loadMore sends no
     * requests and offerLoaded ignores responses.
     */
    private var isLast = false


    override fun onCreateView(inflater: LayoutInflater?, container: ViewGroup?, savedInstanceState: Bundle?): View? = inflater?.inflate(R.layout.fragment_menu_list, container, false)

    override fun onViewCreated(view: View?, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)


        // Without arguments the fragment returns early, with no presenter, no event registration
        // and no list.
        if (arguments == null || arguments.isEmpty) {
            return
        }


        if( offerListPresenter == null) {
            offerListPresenter = OfferListPresenterImpl(context, this)
        }

        EventBus.getDefault().register(this)

        setTypefaces()
        deliveryTime = arguments.getInt("delivery_time", 0)
        locationId = arguments.getInt("location_id", 0)
        orderType = arguments.getString("order_type", "")


        longitude = arguments.getDouble("longitude", 0.0)
        latitude = arguments.getDouble("latitude", 0.0)
        address = arguments.getString("address", "")

        categoryId = arguments.getInt("category_id", 0)


        distance = arguments.getString("distance", "")
        isAcceptOrder = arguments.getBoolean("is_accept_order", true)
        isOldStyleDineIn = arguments.getBoolean("is_old_style", false)

        // Called directly so the bar shows the current basket total before any event arrives. On
        // first creation the adapter is still null, so its refresh call is skipped.
        bucketIsChanged(BucketIsChanged())

        val layoutManager = LinearLayoutManager(context)
        recyclerView.layoutManager = layoutManager


        startLoading()

        horizontalMenuAdapter = VerticalOfferAdapter(context, ArrayList(), distance, deliveryTime, address, longitude, latitude, locationId, isAcceptOrder, orderType)
        horizontalMenuAdapter?.isOldStyle = isOldStyleDineIn
        recyclerView.adapter = horizontalMenuAdapter

        // Page 1 is requested here directly. The listener below only passes its page plus one on
        // to loadMore.
        loadMore(1)

        scrollListener = object: EndlessRecyclerViewScrollListener(layoutManager) {
            override fun onLoadMore(page: Int, totalItemsCount: Int, view: RecyclerView?) {
                loadMore(page + 1)
            }
        }
        recyclerView.addOnScrollListener(scrollListener);

    }

    private fun loadMore(page: Int) {
        if (isLast) {
            return
        }
        // The category is always the literal "ALL". The categoryId field is not passed.
        offerListPresenter?.getLocationOffer(locationId, "ALL", page, orderType)
    }


    @OnClick(R.id.bottomBar)
    fun showBasket() {
        // Orders are treated as closed when the location does not accept them, unless this is
        // old-style dine-in with orderType "DINEIN". For example, isAcceptOrder false with
        // isOldStyleDineIn true and "DINEIN" still opens the basket.
        if ( ! isAcceptOrder && ( ! isOldStyleDineIn || orderType != "DINEIN")) {
            showClosedAlert()
        } else {
            // The total is parsed back from the bar text: the currency symbol is removed and a
            // comma becomes a dot, so "€12,50" becomes 12.5. This depends on the "%s%.2f" format
            // in bucketIsChanged, which has no grouping separators.
            val fragment = OrderBucketFragment.newInstance(
                    locationId,
                    isOldStyleDineIn,
                    orderType,
                    address,
                    bottomBarMoney.text.toString().replace(TempDataStorage.country?.currency?.symbol ?: "", "").replace(",", ".").toFloat(),
                    longitude, latitude
            )
            // The basket is added over android.R.id.content with a back stack entry, so Back
            // removes it and shows this list again.
            activity.supportFragmentManager.beginTransaction()
                    .setCustomAnimations(R.anim.enter_to_up, 0, 0, R.anim.enter_to_down)
                    .add(android.R.id.content, fragment).addToBackStack(fragment.tag).commit()
        }
    }

    @OnClick(2131230779)
    fun back() {
        activity.supportFragmentManager.popBackStack()
    }

    override fun setTypefaces() {
        var font = Typeface.createFromAsset(activity.assets, "OpenSans-Bold.otf")
        title.typeface = font
        bottomBarTitle.typeface = font
        bottomBarMoney.typeface = font

        font = Typeface.createFromAsset(activity.assets, "OpenSans-Regular.otf")
        bottomBarSubtitle.typeface = font
    }



    override fun offerLoadedError() {

    }

    override fun offerLoaded(response: OfferObject) {
        // The loading indicator is stopped before the isLast check, so it is hidden even when the
        // response is dropped.
        stopLoading()

        if (isLast) {
            return
        }

        horizontalMenuAdapter?.addItems(response.offers)

        try {
            // A null locations list throws inside the try, and the adapter keeps its previous
            // locations.
            horizontalMenuAdapter?.locations = response.locations!!
        } catch (e: Exception) {
            e.printStackTrace()
        }
        horizontalMenuAdapter?.notifyDataSetChanged()

        // response.page must be non-null, because this line is outside the try.
        isLast = !response.page!!.hasNext
        horizontalMenuAdapter?.isHasNext = response.page!!.hasNext
    }


    @Subscribe(threadMode = ThreadMode.MAIN)
    fun bucketIsChanged(bucketIsChanged: BucketIsChanged) {
        // The first-item analytics event is logged once: only while the saved flag is unset and
        // the basket holds any offer, menu item or stamp. The flag is then saved.
        if ( ! Util.loadFirstItem(context) && TempDataStorage.basket.let { it.offers.any() || it.menuItems.any() || it.stamps.any() }) {
            Amplitude.getInstance().logEvent("First_Item_Added_To_Order")
            Util.saveFirstItem(context,true)
        }

        var bucket = TempDataStorage.basket

        var totalSum = 0f


        // Offers count at their discount price, and menu items with a null price count as zero.
        totalSum += bucket.offers.map {
            (it.discountPrice * it.quantity)
        }.sum()
        totalSum += bucket.menuItems.map {
            (it.price?.times(it.quantity) ?: 0f)
        }.sum()


        totalSum += bucket.stamps.map {
            // The free amount is totalNr minus currentNr, or 0 when either is null. For example,
            // totalNr 10 and currentNr 8 give 2.
            var freeAmount = it.currentNr?.let { currentNr -> it.totalNr?.minus(currentNr) } ?: 0
            var toBuy = 0
            if (it.quantity > freeAmount && it.totalNr != null) {
                var otherQuantity = (it.quantity - freeAmount)
                // With a null totalNr nothing is free.
                var needTap = otherQuantity / it.totalNr!!.toFloat()
                // needTap of 1 or more gives its whole part plus one. For example, quantity 25
                // with free amount 2 and totalNr 10 gives 23/10 = 2.3, so toBuy is 3.
                if (needTap >= 1) {
                    toBuy = needTap.toInt() + 1
                } else {
                    toBuy = 1
                }
            } else if (it.quantity == freeAmount) {
                toBuy = 1
            } else {
                toBuy = 0
            }

            // With free amount 2 and totalNr 10, quantity 5 gives toBuy 1 and 4 priced units.
            // Quantity 2 gives toBuy 1 and 1 unit. Quantity 1 gives toBuy 0 and 1 unit.
            var freeQuantity = it.quantity - toBuy

            (it.price?.times(freeQuantity) ?: 0f)
        }.sum()

        var formatter = Formatter(StringBuilder(), Locale.getDefault())
        // The default locale may print a comma as the decimal separator, which showBasket turns
        // back into a dot.
        bottomBarMoney.text = formatter.format("%s%.2f", TempDataStorage.country?.currency?.symbol ?: "", totalSum).toString()

        horizontalMenuAdapter?.notifyDataSetChanged()
    }

    /**
     * No thread mode is given, so EventBus calls this on the posting thread, while bucketIsChanged
     * is always delivered on the main thread.
     */
    @Subscribe
    fun refreshYouOrder(refreshYouOrder: RefreshYouOrder) {
        startLoading()
        try {
            horizontalMenuAdapter?.clear()
            // isLast is reset so that loadMore(1) is not blocked after the last page was reached.
            isLast = false
            loadMore(1)
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    override fun setLabels() {
        val localization = TempDataStorage.localization
        title.text = localization?.localization?.get("pay.offer.lister.title")

        // Uses the same closed-orders rule as showBasket, so the grey bar matches the alert shown
        // on tap.
        if ( ! isAcceptOrder && ( ! isOldStyleDineIn || orderType != "DINEIN")) {
            bottomBar.setBackgroundColor(Color.parseColor("#BABABA"))
            bottomBarButton.setBackgroundResource(R.drawable.bottom_bar_circle_inactive)
            bottomBarTitle.text = localization?.localization?.get("pay.order.bottom.bar.closed")


            bottomBarSubtitle.visibility = View.GONE

        } else {
            bottomBarTitle.text = localization?.localization?.get("pay.checkout.bottom.bar.title")

            val formatter = Formatter(StringBuilder(), Locale.getDefault())
            val template =
                    if (orderType == "DELIVERY") localization?.localization?.get("pay.checkout.bottom.bar.delivery.subtitle") else
                        localization?.localization?.get("pay.checkout.bottom.bar.subtitle")
            // deliveryTime is divided using integer division, so 2700 gives 45 and 59 gives 0.
            // DELIVERY orders use their own subtitle template.
            bottomBarSubtitle.text = formatter.format(template, (deliveryTime / 60)).toString()
        }

    }

    override fun onDestroyView() {
        // isLast is reset so that a recreated view can page again.
        isLast = false
        EventBus.getDefault().unregister(this)
        super.onDestroyView()
    }

}
