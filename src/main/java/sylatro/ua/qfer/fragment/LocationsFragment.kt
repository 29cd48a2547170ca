/*
 * Fetches a company's locations from the API and shows them in a two-page pager, with a list page
 * and a map page. newInstance stores the company id, order type, coordinates, delivery time and
 * style flag as arguments. onViewCreated reads these back and calls loadLocations, whose
 * subscriber saves the result and calls initTabs to build the pager. The two tab labels and the
 * pager stay in step: tapping a label moves the pager, and swiping the pager restyles the labels
 * through onPageSelected.
 */
package sylatro.ua.qfer.fragment

import android.graphics.Color
import android.graphics.Typeface
import android.os.Bundle
import android.support.v4.view.ViewPager
import android.support.v7.app.AlertDialog
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.ViewTreeObserver
import android.widget.TextView

import butterknife.OnClick

import java.net.SocketTimeoutException
import java.net.UnknownHostException

import sylatro.ua.qfer.R
import sylatro.ua.qfer.adapter.ViewPagerAdapter
import sylatro.ua.qfer.network.RetrofitSubscriber
import sylatro.ua.qfer.response.Locations
import sylatro.ua.qfer.response.Restaurants
import sylatro.ua.qfer.utils.TempDataStorage

import rx.Subscription
import rx.android.schedulers.AndroidSchedulers
import rx.schedulers.Schedulers

class LocationsFragment : BaseFragment(), ViewPager.OnPageChangeListener {
    private var orderType = ""
    private var companyId = 0
    private var latitude = 0.0
    private var longitude = 0.0
    /**
     * Replaced as a whole by each successful response, then passed to both child pages in
     * initTabs.
     */
    private var locations: ArrayList<Restaurants> = ArrayList()
    /**
     * Kept so onDestroyView can cancel a request that is still running, and replaced whenever
     * loadLocations subscribes again.
     */
    private var locationsSubscription: Subscription? = null

    override fun onCreateView(
        inflater: LayoutInflater?,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        return inflater?.inflate(R.layout.fragment_locations, container, false)
    }

    override fun onViewCreated(view: View?, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        setTypefaces()
        val bundle = arguments
        // Loading starts only when arguments exist and are non-empty. A fragment built without
        // newInstance keeps the defaults and never requests anything.
        if (bundle != null) {
            if (!bundle.isEmpty) {
                orderType = bundle.getString("order_type", "")
                longitude = bundle.getDouble("my_longitude", 0.0)
                latitude = bundle.getDouble("my_latitude", 0.0)
                companyId = bundle.getInt("company_id", 0)
                loadLocations()
            }
        }
    }

    override fun onDestroyView() {
        // After unsubscribing, no onNext or onError arrives, so initTabs and the dialog code do
        // not run against a view that has been torn down.
        locationsSubscription?.unsubscribe()
        locationsSubscription = null
        super.onDestroyView()
    }

    override fun setTypefaces() {
        // Runs from onViewCreated after super, so view is already set here.
        var tf = Typeface.createFromAsset(activity!!.assets, "OpenSans-Bold.otf")
        (view!!.findViewById<View>(R.id.title) as TextView).typeface = tf
        tf = Typeface.createFromAsset(activity!!.assets, "OpenSans-Semibold.otf")
        (view!!.findViewById<View>(R.id.listTab) as TextView).typeface = tf
        (view!!.findViewById<View>(R.id.mapTab) as TextView).typeface = tf
    }

    internal fun loadLocations() {
        // The network call runs on the io scheduler and results come back on the main thread,
        // because both callbacks touch views.
        val single = apiService.getCompanyLocations(
            companyId, orderType, longitude, latitude
        )
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .unsubscribeOn(Schedulers.io())
        // The loader is shown on subscribe. On success it is not hidden here; initTabs hides it
        // once the pager has been laid out.
        locationsSubscription = single.doOnSubscribe { startLoading() }
            .subscribe(object : RetrofitSubscriber<Locations>() {
                override fun onNext(response: Locations) {
                    locations = response.locations
                    initTabs()
                }

                override fun onError(e: Throwable) {
                    stopLoading()
                    // A timeout issues the same request again at once, and the new subscription
                    // replaces the stored one. Errors other than the two handled here only hide
                    // the loader.
                    if (e is SocketTimeoutException) {
                        loadLocations()
                    } else if (e is UnknownHostException) {
                        // A missing host shows a dialog that cannot be cancelled. Retry reloads
                        // only if the view still exists, so a tap after the view is gone just
                        // closes the dialog.
                        val builder = AlertDialog.Builder(activity)
                        builder.setMessage(TempDataStorage.localization?.localization?.get("notification.connectivity"))
                            .setCancelable(false)
                            .setPositiveButton(
                                TempDataStorage.localization?.localization?.get("prompt_retry")
                            ) { dialog, which ->
                                if (view != null) loadLocations()
                                dialog.dismiss()
                            }
                            .show()
                    }
                }
            })
    }

    /**
     * Pages are added in a fixed order, list at index 0 and map at index 1, which matches the
     * positions used by onPageSelected, showListTab and showMapTab. The child fragment manager
     * ties the pages to this fragment. A missing delivery_time is read as 0.
     */
    internal fun initTabs() {
        val fragmentManager = childFragmentManager
        val adapter = ViewPagerAdapter(fragmentManager)
        adapter.addFragment(
            LocationListFragment.newInstance(
                locations,
                arguments!!.getBoolean("is_old_style", false),
                orderType,
                longitude,
                latitude,
                arguments!!.getInt("delivery_time", 0)
            ), ""
        )
        adapter.addFragment(
            LocationMapFragment.newInstance(
                locations,
                longitude,
                latitude,
                false,
                arguments!!.getInt("delivery_time", 0)
            ), ""
        )
        view!!.findViewById<View>(R.id.viewPager).let {
            (it as ViewPager).adapter = adapter
        }

        val pager = view!!.findViewById<View>(R.id.viewPager) as ViewPager
        // Registered after the adapter is set, so swipes between the two pages restyle the tab
        // labels.
        pager.addOnPageChangeListener(this)
        // Hide the loader once the pager has been laid out for the first time
        (view!!.findViewById<View>(R.id.viewPager) as ViewPager).viewTreeObserver
            .addOnGlobalLayoutListener(object : ViewTreeObserver.OnGlobalLayoutListener {
                // The listener removes itself on its first call, so stopLoading runs once per
                // initTabs call rather than on every later layout pass.
                override fun onGlobalLayout() {
                    val viewPager: ViewPager? = view!!.findViewById(R.id.viewPager)
                    viewPager?.viewTreeObserver?.removeOnGlobalLayoutListener(this)
                    stopLoading()
                }
            })
    }

    /**
     * Texts come from the shared localization map. If the map or a key is missing, the safe calls
     * leave the label text null.
     */
    override fun setLabels() {
        val localizationResponse = TempDataStorage.localization
        (view!!.findViewById<View>(R.id.title) as TextView).text =
            localizationResponse?.localization?.get("pay.choose.location.navigation.title")
        (view!!.findViewById<View>(R.id.listTab) as TextView).text =
            localizationResponse?.localization?.get("pay.map.list.view")
        (view!!.findViewById<View>(R.id.mapTab) as TextView).text =
            localizationResponse?.localization?.get("pay.map.map.view")
    }

    override fun onPageScrolled(position: Int, positionOffset: Float, positionOffsetPixels: Int) {}
    /**
     * Only positions 0 and 1 exist in the adapter, and any other value is ignored.
     */
    override fun onPageSelected(position: Int) {
        when (position) {
            0 -> showListTab()
            1 -> showMapTab()
            else -> {}
        }
    }

    override fun onPageScrollStateChanged(state: Int) {}

    /**
     * Gives the list label the left active background and white text, and resets the map label to
     * transparent with color #AE73FD. When onPageSelected calls this, setting currentItem to the
     * page that is already current does not move the pager.
     */
    @OnClick(R.id.listTab)
    fun showListTab() {
        (view!!.findViewById<View>(R.id.listTab) as TextView).setBackgroundResource(R.drawable.ic_active_tab_left)
        (view!!.findViewById<View>(R.id.listTab) as TextView).setTextColor(
            context!!.resources.getColor(android.R.color.white)
        )
        (view!!.findViewById<View>(R.id.mapTab) as TextView).setBackgroundColor(Color.TRANSPARENT)
        (view!!.findViewById<View>(R.id.mapTab) as TextView).setTextColor(Color.parseColor("#AE73FD"))
        val pager = view!!.findViewById<View>(R.id.viewPager) as ViewPager
        pager.currentItem = 0
    }

    /**
     * Mirror of showListTab: it gives the map label the right active background and selects page
     * 1.
     */
    @OnClick(R.id.mapTab)
    fun showMapTab() {
        (view!!.findViewById<View>(R.id.mapTab) as TextView).setBackgroundResource(R.drawable.ic_active_tab_right)
        (view!!.findViewById<View>(R.id.mapTab) as TextView).setTextColor(
            context!!.resources.getColor(android.R.color.white)
        )
        (view!!.findViewById<View>(R.id.listTab) as TextView).setBackgroundColor(Color.TRANSPARENT)
        (view!!.findViewById<View>(R.id.listTab) as TextView).setTextColor(Color.parseColor("#AE73FD"))
        val pager = view!!.findViewById<View>(R.id.viewPager) as ViewPager
        pager.currentItem = 1
    }

    @OnClick(R.id.back)
    fun back() {
        // Pops the activity's back stack, not the child manager that holds the pager pages.
        activity!!.supportFragmentManager.popBackStack()
    }

    companion object {
        fun newInstance(
                companyId: Int,
                orderType: String,
                isOldStyleDineIn: Boolean,
                myLongitude: Double,
                myLatitude: Double,
                deliveryTime: Int
            ): LocationsFragment {
            val fragment = LocationsFragment()
            // The bundle's initial size is six, one for each entry. The keys must match those read
            // in onViewCreated and initTabs.
            val bundle = Bundle(6).apply {
                putDouble("my_longitude", myLongitude)
                putDouble("my_latitude", myLatitude)
                putString("order_type", orderType)
                putInt("company_id", companyId)
                putInt("delivery_time", deliveryTime)
                putBoolean("is_old_style", isOldStyleDineIn)
            }
            fragment.arguments = bundle
            return fragment
        }
    }
}
