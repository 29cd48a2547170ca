package sylatro.ua.qfer.fragment

import android.location.Location
import android.os.Bundle
import android.os.Handler
import android.support.v4.view.ViewPager
import android.support.v4.widget.SwipeRefreshLayout
import android.support.v7.app.AlertDialog
import android.support.v7.widget.LinearLayoutManager
import android.support.v7.widget.RecyclerView
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.RelativeLayout
import android.widget.TextView
import java.util.Calendar
import sylatro.ua.qfer.R
import sylatro.ua.qfer.adapter.FollowCompanyAdapter
import sylatro.ua.qfer.adapter.TagAdapter
import sylatro.ua.qfer.event.DeepCompany
import sylatro.ua.qfer.event.UpdateMap
import sylatro.ua.qfer.network.RetrofitSubscriber
import sylatro.ua.qfer.response.Banner
import sylatro.ua.qfer.response.Companies
import sylatro.ua.qfer.response.OfferObject
import sylatro.ua.qfer.response.Tag
import sylatro.ua.qfer.response.Tags
import sylatro.ua.qfer.utils.Helper
import sylatro.ua.qfer.utils.TempDataStorage
import sylatro.ua.qfer.utils.Util
import org.greenrobot.eventbus.EventBus
import rx.android.schedulers.AndroidSchedulers
import rx.schedulers.Schedulers

class DashboardFragment : BaseFragment() {

    var adapter: FollowCompanyAdapter? = null
    internal var alert: AlertDialog? = null
    private var location = Location("myLocation")
    private val handler = Handler()
    internal var isDoneAll = 0

    /**
     * Location starts at 0,0 unless custom coordinates were saved; either value is then used for
     * the tag request and the TagAdapter.
     */
    init {
        // Start from the user's chosen coordinates, if any
        TempDataStorage.customCoordinates?.latitude?.let { location.latitude = it }
        TempDataStorage.customCoordinates?.longitude?.let { location.longitude = it }
    }

    override fun onCreateView(inflater: LayoutInflater?, container: ViewGroup?,
                              savedInstanceState: Bundle?): View? {
        return inflater?.inflate(R.layout.fragment_dashboard, container, false)
    }

    override fun onViewCreated(view: View?, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        EventBus.getDefault().register(this)
        checkFeedbacks()
        setTypefaces()
        // The dialog cannot be cancelled. Its only way out is Retry, which reloads and then
        // dismisses it.
        alert = AlertDialog.Builder(activity).setMessage(TempDataStorage.localization?.localization?.get("notification.connectivity"))
                .setCancelable(false).setPositiveButton(TempDataStorage.localization?.localization?.get("prompt_retry")) { dialog, _ ->
            loading()
            dialog.dismiss()
        }.create()
        checkLocation()
        this.view.findViewById<SwipeRefreshLayout>(R.id.swipeRefreshLayout)?.setColorSchemeColors(resources.getColor(R.color.colorPrimary), resources.getColor(R.color.colorPrimary), resources.getColor(R.color.colorPrimary))
        this.view.findViewById<SwipeRefreshLayout>(R.id.swipeRefreshLayout)?.setOnRefreshListener {
            checkLocation()
            loading()
        }
        // Cached sections live in the companion object, so a recreated fragment reuses them; any
        // section still null triggers a full reload instead of rendering from cache.
        if (followCompanies == null || popularOffers == null || popularStamps == null || popularCompanies == null || newCompanies == null || allCompanies == null || withDeliveryCompanies == null || banners == null) {
            loadLocality()
            // isRun is shared by all instances, so only one periodic runnable is ever posted, even
            // if the view is created again.
            if (!isRun)
                isRun = handler.post(object : Runnable {
                    override fun run() {
                        // The flag alternates between ticks. A tick that finds it false loads data
                        // itself; otherwise the tick leaves it true, and refresh() loads on the
                        // next onResume and clears it.
                        if (!TempDataStorage.isNeedRefreshDashboard) {
                            try {
                                // The loading indicator shows only while this fragment is the top
                                // fragment; the data load below runs either way.
                                if (activity?.supportFragmentManager?.fragments?.last() is DashboardFragment)
                                    startLoading()
                                EventBus.getDefault().post(UpdateMap())
                                // On the first tick the banner position is kept and isDoneAll is
                                // incremented; every later tick resets the banner to position 0.
                                if (ifNeedUpdatePosition)
                                    lastBannerPosition = 0
                                else {
                                    ifNeedUpdatePosition = true
                                    isDoneAll++
                                }
                                loading()
                            } catch (ex: Exception) {
                                ex.printStackTrace()
                            }
                        }
                        TempDataStorage.isNeedRefreshDashboard = true
                        // The runnable reposts itself every 300000 ms (5 minutes) for as long as
                        // the handler's looper runs.
                        handler.postDelayed(this, 300000)
                    }
                })
        } else {
            // Renders each cached section without a network call; sections that are still null are
            // skipped.
            activity?.runOnUiThread { banners?.let { setBanners(it) } }
            activity?.runOnUiThread { followCompanies?.let { setFollows(it) } }
            activity?.runOnUiThread { popularOffers?.let { setOffers(it) } }
            activity?.runOnUiThread { popularCompanies?.let { setPopularCompanies(it) } }
            activity?.runOnUiThread { newCompanies?.let { setNewCompanies(it) } }
            activity?.runOnUiThread { withDeliveryCompanies?.let { setWithDelivery(it) } }
            activity?.runOnUiThread { popularStamps?.let { setStamps(it) } }
            activity?.runOnUiThread { allCompanies?.let { setAllCompanies(it) } }
            activity?.runOnUiThread { if (tags != null) setTag() }
            this.view.findViewById<TextView>(R.id.locationName).text = locality
        }
    }

    private fun checkLocation() {
        if (!Helper.checkLocationServicesEnabled(activity)) {
            val calendar = Calendar.getInstance()
            val lastAsk = Util.loadLastLocationAsk(context)
            // Prompts at most once per 24 hours: the saved value is the next allowed time, for
            // example a prompt at 10:00 stores 10:00 the next day.
            if (lastAsk < calendar.timeInMillis) {
                calendar.add(Calendar.HOUR, 24)
                Util.saveLastLocationAsk(context, calendar.timeInMillis)
                // Skips opening the location chooser when it is already the top fragment, so a
                // second copy is not stacked.
                if (activity?.supportFragmentManager?.fragments?.last() !is ChooseLocationFragment) {
                    val fragment: ChooseLocationFragment = ChooseLocationFragment.newInstance(true, true)
                    activity.supportFragmentManager.beginTransaction().replace(android.R.id.content, fragment).addToBackStack(fragment.tag).commit()
                }
            }
        }
    }

    private fun getTags() {
        getApiService()
                .getTags(location.longitude, location.latitude, "LV")
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .unsubscribeOn(Schedulers.io())
                .subscribe(object : RetrofitSubscriber<Tags>() {
                    override fun onNext(response: Tags) {
                        // An empty result hides the whole tag section instead of showing an empty
                        // list.
                        if (response.tags.isNotEmpty()) {
                            if (response.tags.size > 1)
                                response.tags.sortBy { it.name }
                            tags = response.tags
                            setTag()
                        } else
                            view.findViewById<RelativeLayout>(R.id.tagSection)?.visibility = View.GONE
                    }
                })
    }

    private fun setTag() {
        if (Companion != null && DashboardFragment.tags != null) {
            // An empty cached list hides the section, the same as an empty server response.
            if (DashboardFragment.tags!!.isNotEmpty()) {
                view.findViewById<RecyclerView>(R.id.tagList)?.layoutManager = LinearLayoutManager(context, LinearLayoutManager.HORIZONTAL, false)
                val adapter = TagAdapter(DashboardFragment.tags!!, location.longitude, location.latitude)
                view.findViewById<RecyclerView>(R.id.tagList)?.adapter = adapter
            } else
                view.findViewById<RelativeLayout>(R.id.tagSection)?.visibility = View.GONE
        }
    }

    private fun refresh() {
        // Runs a load only when the periodic tick has flagged one, then clears the flag so later
        // resumes do not reload.
        if (TempDataStorage.isNeedRefreshDashboard) {
            if (activity?.supportFragmentManager?.fragments?.last() is DashboardFragment)
                startLoading()
            EventBus.getDefault().post(UpdateMap())
            loading()
            TempDataStorage.isNeedRefreshDashboard = false
        }
    }

    override fun onResume() {
        refresh()
        layoutParams?.let {
            view.findViewById<ViewPager>(R.id.bannerGallery)?.layoutParams = it
        }
        super.onResume()
        // The stored deep value is posted once and then reset to 0, so it is not posted again on
        // later resumes.
        if (isDoneAll == 0) {
            if (activity?.supportFragmentManager?.fragments?.last() !is ChooseLocationFragment) {
                val deep = Util.loadDeep(context)
                if (deep != 0) {
                    EventBus.getDefault().post(DeepCompany(deep))
                    Util.saveDeep(context, 0)
                }
            }
        }
    }

    companion object {
        fun newInstance(): DashboardFragment = DashboardFragment()

        private var followCompanies: Companies? = null
        private var popularCompanies: Companies? = null
        private var newCompanies: Companies? = null
        private var allCompanies: Companies? = null
        private var withDeliveryCompanies: Companies? = null
        private var popularOffers: OfferObject? = null
        private var popularStamps: OfferObject? = null
        var tags: ArrayList<Tag>? = null
        private var banners: ArrayList<Banner>? = null
        internal var locality: String? = ""
        private var isRun = false
        private var ifNeedUpdatePosition = false
        private var isLast = false
        private var lastBannerPosition = 0
        private var layoutParams: RelativeLayout.LayoutParams? = null
    }
}
