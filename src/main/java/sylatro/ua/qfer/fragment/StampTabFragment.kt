/*
 * A fragment that shows stamp items in two tabs (ALL and STARTED), keeps a bottom bar with the
 * basket total, and opens the order basket when the bar button is tapped. newInstance packs the
 * location and order settings into arguments. onViewCreated reads them back, computes the total
 * once and builds the tabs. After that, each BucketIsChanged event posted on EventBus recomputes
 * the total from TempDataStorage.basket and refreshes both lists. showBasket parses the displayed
 * total text back into a number, so the text format written in bucketIsChanged and the parsing in
 * showBasket must stay in step.
 */
package sylatro.ua.qfer.fragment

import android.graphics.Color
import android.graphics.Typeface
import android.os.Bundle
import android.support.design.widget.TabLayout
import android.support.v4.view.ViewPager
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
import sylatro.ua.qfer.adapter.ViewPagerAdapter
import sylatro.ua.qfer.event.BucketIsChanged
import sylatro.ua.qfer.utils.TempDataStorage
import sylatro.ua.qfer.utils.Util

import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode

class StampTabFragment : BaseFragment() {

    private var locationId = 0
    private var orderType = ""
    private var distance = ""
    private var address = ""
    private var latitude = 0.0
    private var longitude = 0.0
    private var deliveryTime = 0
    private var isOldStyleDineIn = false
    /**
     * Defaults to true. Together with old-style dine-in, it decides whether the bottom bar is
     * active in both setLabels and showBasket.
     */
    private var isAcceptOrder = true

    private var adapter: ViewPagerAdapter? = null

    /**
     * Kept so bucketIsChanged can refresh their adapters. Both stay null until initTabs runs, and
     * the safe calls skip the refresh until then.
     */
    private var allStamps: StampListFragment? = null
    private var startedStamps: StampListFragment? = null

    override fun onCreateView(
        inflater: LayoutInflater?,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? =
        inflater?.inflate(R.layout.fragment_stamps_tabs, container, false)

    override fun onViewCreated(view: View?, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        setTypefaces()
        // EventBus throws if the same subscriber registers twice, so this depends on the
        // unregister in onDestroyView running before the view is created again.
        EventBus.getDefault().register(this)

        // With no or empty arguments, the fields keep their defaults, and neither the total nor
        // the tabs are set up.
        if (arguments != null && !arguments!!.isEmpty) {
            locationId = arguments!!.getInt("location_id", 0)
            orderType = arguments!!.getString("order_type", "")
            distance = arguments!!.getString("distance", "")
            longitude = arguments!!.getDouble("longitude", 0.0)
            latitude = arguments!!.getDouble("latitude", 0.0)
            address = arguments!!.getString("address", "")

            deliveryTime = arguments!!.getInt("delivery_time", 0)
            isOldStyleDineIn = arguments!!.getBoolean("is_old_style", false)
            isAcceptOrder = arguments!!.getBoolean("is_accept_order", true)

            // Called directly with a new event so the total is filled before any event is posted.
            // The list fragments are still null here, so only the price text changes.
            bucketIsChanged(BucketIsChanged())
            initTabs()
        }
    }

    /**
     * Both lists get the same settings and differ only in the filter string. The order of
     * addFragment fixes the tab order: index 0 is ALL and index 1 is STARTED, which setLabels
     * relies on when it titles the tabs.
     */
    private fun initTabs() {
        adapter = ViewPagerAdapter(childFragmentManager)

        allStamps = StampListFragment.newInstance(
            locationId,
            orderType,
            isOldStyleDineIn,
            distance,
            "ALL",
            deliveryTime,
            isAcceptOrder,
            address,
            longitude,
            latitude
        )

        startedStamps = StampListFragment.newInstance(
            locationId,
            orderType,
            isOldStyleDineIn,
            distance,
            "STARTED",
            deliveryTime,
            isAcceptOrder,
            address,
            longitude,
            latitude
        )

        // The titles are left empty here; setLabels fills the tab texts by index.
        allStamps?.let { adapter?.addFragment(it, "") }
        startedStamps?.let { adapter?.addFragment(it, "") }

        view!!.findViewById<ViewPager>(R.id.viewPager).adapter = adapter
        // setupWithViewPager creates one tab per adapter page and keeps the selected tab and the
        // pager page in sync.
        view!!.findViewById<TabLayout>(R.id.tabLayout).setupWithViewPager(
            view!!.findViewById(
                R.id.viewPager
            )
        )
    }

    /**
     * Texts come from TempDataStorage.localization by key. A missing map or key leaves the view
     * text null.
     */
    override fun setLabels() {
        val localization = TempDataStorage.localization

        view!!.findViewById<TextView>(R.id.title).text =
            localization?.localization?.get("pay.order.lister.stamps.title")

        view!!.findViewById<TabLayout>(R.id.tabLayout).getTabAt(0)?.text =
            localization?.localization?.get("stamp.segment_1")
        view!!.findViewById<TabLayout>(R.id.tabLayout).getTabAt(1)?.text =
            localization?.localization?.get("stamp.segment_2")

        // This is the same condition showBasket uses, so the bar looks active exactly when tapping
        // it opens the basket.
        if (isAcceptOrder || (isOldStyleDineIn && orderType == "DINEIN")) {
            view!!.findViewById<TextView>(R.id.bottomBarTitle).text =
                localization?.localization?.get("pay.checkout.bottom.bar.title")

            // deliveryTime / 60 is integer division, so 150 gives 2 and any remainder is dropped.
            val formater = Formatter(StringBuilder(), Locale.getDefault())
            view!!.findViewById<TextView>(R.id.bottomBarSubtitle).text =
                if (orderType == "DELIVERY")
                    formater.format(
                        localization?.localization?.get("pay.checkout.bottom.bar.delivery.subtitle"),
                        deliveryTime / 60
                    ).toString()
                else {
                    formater.format(
                        localization?.localization?.get("pay.checkout.bottom.bar.subtitle"),
                        deliveryTime / 60
                    ).toString()
                }
        } else {
            // Inactive state: grey background, inactive button drawable, the closed title, and no
            // subtitle. Tapping the button then shows the closed alert.
            view!!.findViewById<RelativeLayout>(R.id.bottomBar).setBackgroundColor(
                Color.parseColor(
                    "#BABABA"
                )
            )
            view!!.findViewById<ImageView>(R.id.bottomBarButton).setBackgroundResource(R.drawable.bottom_bar_circle_inactive)
            view!!.findViewById<TextView>(R.id.bottomBarTitle).text =
                localization?.localization?.get("pay.order.bottom.bar.closed")
            view!!.findViewById<TextView>(R.id.bottomBarSubtitle).visibility = View.GONE
        }
    }

    /**
     * Needs both the view and the activity. It runs from onViewCreated before the arguments are
     * read.
     */
    override fun setTypefaces() {
        val typeface = Typeface.createFromAsset(activity!!.assets, "OpenSans-Bold.otf")

        view!!.findViewById<TextView>(R.id.title).typeface = typeface
        view!!.findViewById<TextView>(R.id.bottomBarTitle).typeface = typeface
        view!!.findViewById<TextView>(R.id.bottomBarMoney).typeface = typeface

        val typeface1 = Typeface.createFromAsset(activity!!.assets, "OpenSans-Regular.otf")

        view!!.findViewById<TextView>(R.id.bottomBarSubtitle).typeface = typeface1
    }

    /**
     * ThreadMode.MAIN makes the handler run on the main thread, which it needs because it writes
     * to views.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    fun bucketIsChanged(event: BucketIsChanged) {
        // Logs the analytics event once, the first time the basket holds any line while the saved
        // flag is unset. Saving the flag stops it from firing again.
        if (!Util.loadFirstItem(context!!) && (TempDataStorage.basket.offers.any() ||
                    TempDataStorage.basket.menuItems.any() || TempDataStorage.basket.stamps.any())
        ) {
            Amplitude.getInstance().logEvent("First_Item_Added_To_Order")
            Util.saveFirstItem(context!!, true)
        }

        val basket = TempDataStorage.basket

        val offersPrice = basket.offers.map { item ->
            item.discountPrice * item.quantity
        }.sum()

        // A menu item with a null price adds 0 to the total.
        val menuItemsPrice = basket.menuItems.map { item ->
            item.price?.times(item.quantity)
        }.map { it ?: 0f }.sum()

        // totalStamp is how many stamps remain before the card is full, totalNr minus currentNr.
        // It is 0 if either value is null.
        val stampsPrice = basket.stamps.map { item ->
            val totalStamp = when {
                (item.currentNr != null && item.totalNr != null) -> (item.totalNr as Int) - (item.currentNr as Int)
                else -> 0
            }
            // number of stamps in this line that are given for free
            val discountStamp = when {
                item.totalNr == null -> 0
                // Example with totalNr 10 and currentNr 8, so totalStamp is 2: quantity 5 gives
                // tempStamps 3 and t 0.3, so 1 is free. Quantity 15 gives tempStamps 13 and t 1.3,
                // so 2 are free. Quantity 2 takes the equality branch, so 1 is free. Quantity 1
                // gives 0 free.
                item.quantity > totalStamp -> {
                    val tempStamps = item.quantity - totalStamp
                    val t = (tempStamps.toFloat() / item.totalNr!!)
                    when {
                        t >= 1 -> (t.toInt() + 1)
                        else -> 1
                    }
                }
                item.quantity == totalStamp -> 1
                else -> 0
            }

            // The line is charged for quantity minus free stamps. A null price counts as 0.
            item.price?.times(item.quantity - discountStamp)
        }.map { it ?: 0f }.sum()

        val totalPrice: Float = offersPrice + menuItemsPrice + stampsPrice

        // The default locale decides the decimal separator, so the text can read like "€12,50".
        // showBasket turns the comma back into a dot.
        val formatMoney = "%s%.2f"
        val money = Formatter(StringBuilder(), Locale.getDefault())
        view!!.findViewById<TextView>(R.id.bottomBarMoney).text =
            money.format(
                formatMoney,
                TempDataStorage.country?.currency?.symbol ?: "",
                totalPrice
            ).toString()
        // Both lists are refreshed so they reflect the current basket.
        allStamps?.adapter?.update()
        startedStamps?.adapter?.update()
    }

    @OnClick(R.id.bottomBarButton)
    fun showBasket() {
        // The total is recovered from the bar text: the currency symbol is stripped and the comma
        // becomes a dot. For example, "$12,50" becomes "12.50" and then 12.5. %.2f adds no
        // grouping separators, so this parse works for the text bucketIsChanged writes.
        if (isAcceptOrder || (isOldStyleDineIn && orderType == "DINEIN")) {
            val fragment = OrderBucketFragment.newInstance(
                locationId,
                isOldStyleDineIn,
                orderType,
                address,
                view!!.findViewById<TextView>(R.id.bottomBarMoney).text.toString().replace(
                    TempDataStorage.country?.currency?.symbol ?: "", ""
                ).replace(",", ".").toFloat(),
                longitude,
                latitude
            )
            // The basket is added over android.R.id.content with slide animations and put on the
            // back stack, so Back returns to this fragment.
            activity!!.supportFragmentManager.beginTransaction().setCustomAnimations(
                R.anim.enter_to_up,
                0, 0, R.anim.enter_to_down
            ).add(
                android.R.id.content,
                fragment
            ).addToBackStack(fragment.tag).commit()
        } else showClosedAlert()
    }

    @OnClick(R.id.back)
    fun back() {
        // Pops the top back-stack entry from the activity's fragment manager.
        activity!!.supportFragmentManager.popBackStack()
    }

    override fun onDestroyView() {
        // Pairs with the register call in onViewCreated, so events stop reaching a fragment whose
        // view is gone.
        EventBus.getDefault().unregister(this)
        adapter = null
        super.onDestroyView()
    }

    companion object {
        fun newInstance(
            locationId: Int,
            isOldStyleDineIn: Boolean,
            orderType: String,
            distance: String,
            deliveryTime: Int,
            isAcceptOrder: Boolean,
            address: String = "",
            longitude: Double = 0.0,
            latitude: Double = 0.0
        ): StampTabFragment {
            val fragment = StampTabFragment()

            // Nine entries, one per parameter. The keys must match the ones onViewCreated reads.
            val arguments = Bundle(9)
            arguments.putInt("location_id", locationId)
            arguments.putString("order_type", orderType)
            arguments.putString("distance", distance)
            arguments.putString("address", address)
            arguments.putInt("delivery_time", deliveryTime)
            arguments.putDouble("latitude", latitude)
            arguments.putDouble("longitude", longitude)
            arguments.putBoolean("is_accept_order", isAcceptOrder)
            arguments.putBoolean("is_old_style", isOldStyleDineIn)

            fragment.arguments = arguments

            return fragment
        }
    }
}
