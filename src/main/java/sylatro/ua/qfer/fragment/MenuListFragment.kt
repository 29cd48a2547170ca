/*
 * Shows a paged list of menu items for one location and category, with a bottom bar holding the
 * basket total. onViewCreated reads the arguments written by newInstance, sets up the RecyclerView
 * and adapter, and asks the presenter for page 1. An endless scroll listener then requests further
 * pages until menuLoaded sees no next page. bucketIsChanged recomputes the total from
 * TempDataStorage.basket once at startup and on every BucketIsChanged event, and keeps it in
 * basketTotal for showBasket. The EventBus registration made in onViewCreated is undone in
 * onDestroyView.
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
import android.widget.ImageView
import android.widget.RelativeLayout
import android.widget.TextView

import butterknife.OnClick

import com.amplitude.api.Amplitude

import java.util.Formatter
import java.util.Locale

import sylatro.ua.qfer.R
import sylatro.ua.qfer.adapter.VrticalMenuAdapter
import sylatro.ua.qfer.event.BucketIsChanged
import sylatro.ua.qfer.presenter.MenuListPresenter
import sylatro.ua.qfer.presenter.impl.MenuListPresenterImpl
import sylatro.ua.qfer.response.OfferObject
import sylatro.ua.qfer.utils.EndlessRecyclerViewScrollListener
import sylatro.ua.qfer.utils.TempDataStorage
import sylatro.ua.qfer.utils.Util
import sylatro.ua.qfer.view.MenuListView

import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode

class MenuListFragment : BaseFragment(), MenuListView {

    private var menuListPresenter: MenuListPresenter? = null

    private var horizontalMenuAdapter: VrticalMenuAdapter? = null

    private var locationId: Int = 0

    private var categoryId: Int = 0

    private var deliveryTime: Int = 0

    /**
     * Becomes true once a response reports no next page. After that loadMore sends no more
     * requests, and menuLoaded ignores any later response.
     */
    private var isLast: Boolean = false

    private var orderType = ""

    private var longitude = 0.0

    private var latitude = 0.0

    private var address = ""

    private var isAcceptOrder = true

    private var isOldStyleDineIn = false

    private var scrollListener: EndlessRecyclerViewScrollListener? = null

    private var basketTotal = 0f

    override fun onCreateView(inflater: LayoutInflater?, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater?.inflate(R.layout.fragment_menu_list, container, false)
    }

    override fun onViewCreated(view: View?, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        EventBus.getDefault().register(this)
        // With null or empty arguments nothing below runs, so there is no presenter, adapter or
        // total. The EventBus registration above still happens, which keeps the unregister in
        // onDestroyView balanced.
        arguments.takeIf { it != null && !it.isEmpty }?.let {
            if (menuListPresenter == null) {
                menuListPresenter = MenuListPresenterImpl(context!!, this)
            }
            setTypefaces()
            // These keys match newInstance. A missing category_id reads as 0, which is what a null
            // categoryId there leads to.
            deliveryTime = it.getInt("delivery_time", 0)
            locationId = it.getInt("location_id", 0)
            orderType = it.getString("order_type", "")
            // Bundle.getString with a default returns "" when newInstance stored a null title.
            getView()!!.findViewById<TextView>(R.id.title).text = it.getString("title", "")
            longitude = it.getDouble("longitude", 0.0)
            latitude = it.getDouble("latitude", 0.0)
            address = it.getString("address", "")
            categoryId = it.getInt("category_id", 0)
            isAcceptOrder = it.getBoolean("is_accept_order", true)
            isOldStyleDineIn = it.getBoolean("is_old_style", false)

            // Calling the subscriber directly fills the bottom bar before any event arrives. The
            // adapter does not exist yet, so its null-safe refresh in bucketIsChanged is skipped.
            bucketIsChanged(BucketIsChanged())

            val layoutManager = LinearLayoutManager(context)
            getView()!!.findViewById<RecyclerView>(R.id.recyclerView).layoutManager = layoutManager
            startLoading()
            horizontalMenuAdapter = VrticalMenuAdapter(context!!, ArrayList())
            getView()!!.findViewById<RecyclerView>(R.id.recyclerView).adapter = horizontalMenuAdapter
            // The first page is requested explicitly. Later pages come from the scroll listener
            // below.
            loadMore(1)
            scrollListener = object : EndlessRecyclerViewScrollListener(layoutManager) {
                override fun onLoadMore(page: Int, totalItemsCount: Int, view: RecyclerView?) {
                    // Going through loadMore means that scroll-triggered requests stop once isLast
                    // is set.
                    loadMore(page + 1)
                }
            }
            getView()!!.findViewById<RecyclerView>(R.id.recyclerView).addOnScrollListener(scrollListener)
        }
    }

    private fun loadMore(page: Int) {
        if (isLast) {
            return
        }

        // The answer comes back through menuLoaded or menuLoadedError on this view.
        menuListPresenter?.getLocationMenuItem(locationId, categoryId, page, orderType)
    }

    override fun menuLoaded(response: OfferObject) {
        // The loading indicator is stopped before the isLast check, so a late response after the
        // last page still hides it.
        stopLoading()
        if (isLast) return

        horizontalMenuAdapter?.addItems(response.menuItems)
        // For example, hasNext false sets isLast true and passes the same flag to the adapter,
        // which ends paging.
        isLast = !response.page!!.hasNext
        horizontalMenuAdapter?.isHasNext = response.page!!.hasNext
    }

    override fun menuLoadedError() {
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    fun bucketIsChanged(bucketIsChanged: BucketIsChanged) {
        // The analytics event fires only once per stored flag. When the basket first holds
        // anything and Util.loadFirstItem is false, the event is logged and the flag is saved as
        // true.
        val hasItems = TempDataStorage.basket.let { it.offers.isNotEmpty() || it.menuItems.isNotEmpty() || it.stamps.isNotEmpty() }
        if (hasItems && !Util.loadFirstItem(context!!)) {
            Amplitude.getInstance().logEvent("First_Item_Added_To_Order")
            Util.saveFirstItem(context!!, true)
        }

        val basket = TempDataStorage.basket
        // Offers are charged at discountPrice times quantity. Menu items with a null price count
        // as 0.
        val offers = basket.offers.map { it.discountPrice * it.quantity }.sum()
        val menu = basket.menuItems.map { (it.price ?: 0f) * it.quantity }.sum()
        val loyalty = basket.stamps.map {
            // nr is totalNr minus currentNr. It is 0 when currentNr or totalNr is null.
            val nr = if (it.currentNr == null) 0 else (it.totalNr?.minus(it.currentNr!!) ?: 0)
            // number of stamp items that are not charged
            val nominated = (if (it.quantity > nr) {
                // Example: totalNr 10 and currentNr 8 give nr 2. Quantity 5 gives q 0.3, so 1 item
                // is free and 4 are charged. Quantity 25 gives q 2.3, so 3 are free. Quantity 2
                // equals nr, so 1 is free. Quantity 1 makes none free.
                val q = (it.quantity - nr).toFloat() / it.totalNr!!
                (if (q >= 1) q.toInt() + 1 else 1)
            } else if (it.quantity == nr) {
                1
            } else {
                0
            })

            (it.quantity - nominated) * (it.price ?: 0f)
        }.sum()
        // The offer, menu-item and stamp sums are added. The bottom bar prints this value, and its
        // Float form is kept for the order screen.
        val total = offers + menu + loyalty
        basketTotal = total.toFloat()

        // Locale.getDefault() decides the decimal separator here.
        getView()!!.findViewById<TextView>(R.id.bottomBarMoney).text = Formatter(StringBuilder(), Locale.getDefault()).format("%s%.2f", TempDataStorage.country?.currency?.symbol, total).toString()

        // Rows are rebound after each basket change. On the startup call the adapter is still
        // null, so nothing happens.
        horizontalMenuAdapter?.notifyDataSetChanged()
    }

    @OnClick(R.id.bottomBar)
    fun showBasket() {
        // The basket opens when orders are accepted, or for an old-style DINEIN order whatever
        // isAcceptOrder says. Otherwise the closed alert is shown. setLabels applies the same
        // test.
        if (!isAcceptOrder && !(isOldStyleDineIn && orderType == "DINEIN")) {
            showClosedAlert()
        } else {
            // The total is the value last computed in bucketIsChanged.
            val f = OrderBucketFragment.newInstance(locationId, isOldStyleDineIn, orderType, address, basketTotal, longitude, latitude)
            // The order screen is added over android.R.id.content and recorded on the back stack,
            // so popping it returns to this list.
            activity!!.supportFragmentManager
                    .beginTransaction()
                    .setCustomAnimations(R.anim.enter_to_up, 0, 0, R.anim.enter_to_down)
                    .add(android.R.id.content, f)
                    .addToBackStack(f.tag)
                    .commit()
        }
    }

    @OnClick(R.id.btnBack)
    fun back() {
        // Pops the most recent back-stack transaction.
        activity!!.supportFragmentManager?.popBackStack()
    }

    override fun setTypefaces() {
        val tfBold = Typeface.createFromAsset(activity!!.assets, "OpenSans-Bold.otf")
        getView()!!.findViewById<TextView>(R.id.title).typeface = tfBold
        getView()!!.findViewById<TextView>(R.id.bottomBarTitle).typeface = tfBold
        getView()!!.findViewById<TextView>(R.id.bottomBarMoney).typeface = tfBold

        val tfReg = Typeface.createFromAsset(activity!!.assets, "OpenSans-Regular.otf")
        getView()!!.findViewById<TextView>(R.id.bottomBarSubtitle).typeface = tfReg
    }

    override fun setLabels() {
        var localization = TempDataStorage.localization

        // When closed, the bar turns grey, shows the inactive circle and the closed title, and
        // hides the subtitle.
        if (!isAcceptOrder && !(isOldStyleDineIn && orderType == "DINEIN")) {
            getView()!!.findViewById<RelativeLayout>(R.id.bottomBar).setBackgroundColor(Color.parseColor("#BABABA"))
            getView()!!.findViewById<ImageView>(R.id.bottomBarButton).setBackgroundResource(R.drawable.bottom_bar_circle_inactive)
            getView()!!.findViewById<TextView>(R.id.bottomBarTitle).text = localization?.localization?.get("pay.order.bottom.bar.closed")
            getView()!!.findViewById<TextView>(R.id.bottomBarSubtitle).visibility = View.GONE
        } else {
            getView()!!.findViewById<TextView>(R.id.bottomBarTitle).text = localization?.localization?.get("pay.checkout.bottom.bar.title")

            // The localized subtitle is a format string filled with deliveryTime / 60 using
            // integer division. For example, 2700 gives 45 and 150 gives 2. DELIVERY orders use
            // the delivery subtitle key.
            getView()!!.findViewById<TextView>(R.id.bottomBarSubtitle).text = Formatter(StringBuilder(), Locale.getDefault()).format((if (orderType == "DELIVERY") localization?.localization?.get("pay.checkout.bottom.bar.delivery.subtitle") else localization?.localization?.get("pay.checkout.bottom.bar.subtitle")), deliveryTime / 60).toString()
        }
    }

    override fun onDestroyView() {
        // Unregistering before the view is destroyed stops bucketIsChanged from running against a
        // view that is gone.
        EventBus.getDefault().unregister(this)
        super.onDestroyView()
    }

    companion object {
        /**
         * categoryId is stored only when non-null. Parameters with defaults still write their
         * default values into the bundle.
         */
        fun newInstance(locationId: Int, isOldStyleDineIn: Boolean, categoryId: Int? = null, orderType: String, deliveryTime: Int, title: String?, isAcceptOrder: Boolean, address: String = "", longitude: Double = 0.0, latitude: Double = 0.0): MenuListFragment {
            val fragment = MenuListFragment()
            // The 10 is an initial capacity for the at most ten entries written below.
            Bundle(10).apply {
                putInt("location_id", locationId)
                if (categoryId != null) {
                    putInt("category_id", categoryId)
                }
                putString("order_type", orderType)
                putInt("delivery_time", deliveryTime)
                putString("title", title)
                putString("address", address)
                putDouble("latitude", latitude)
                putDouble("longitude", longitude)
                putBoolean("is_accept_order", isAcceptOrder)
                putBoolean("is_old_style", isOldStyleDineIn)
                fragment.arguments = this
            }
            return fragment
        }
    }
}
