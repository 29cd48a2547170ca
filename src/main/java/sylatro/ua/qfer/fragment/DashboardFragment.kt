/*
 * Drives the app's dashboard screen: it asks the API for banners, followed companies, offers,
 * stamps, several company lists and tags around one location, and fills one section of the layout
 * with each answer. Answers are stored in the companion object, so a new view of this fragment can
 * be drawn from those copies without a network call, and a location change clears them and loads
 * again. Finished sections bump isDoneAll, and hideProgressBar reveals the scrolling content once
 * the count reaches 8, then consumes a saved deep-link company id by posting a DeepCompany event.
 * A Handler loop repeats the load every five minutes, pull-to-refresh and the connectivity
 * dialog's retry button call loading directly, and EventBus delivers location, favourites and
 * deep-link events between onViewCreated and onDestroyView.
 */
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
import android.support.v7.app.AppCompatActivity
import android.widget.LinearLayout
import android.widget.ProgressBar
import java.net.SocketTimeoutException
import java.net.UnknownHostException
import java.util.Collections
import sylatro.ua.qfer.response.Base
import sylatro.ua.qfer.response.Company
import sylatro.ua.qfer.response.Restaurants
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.support.v7.widget.GridLayoutManager
import android.view.ViewTreeObserver
import android.widget.ImageView
import com.amplitude.api.Amplitude
import java.text.SimpleDateFormat
import java.util.Locale
import java.util.Random
import java.util.TimeZone
import sylatro.ua.qfer.QferApplication
import sylatro.ua.qfer.adapter.BannerViewPager
import sylatro.ua.qfer.adapter.SelectNewCompanyAdapter
import java.util.Formatter
import sylatro.ua.qfer.adapter.CompanyAdapter
import sylatro.ua.qfer.adapter.HorizontalOfferAdapter
import sylatro.ua.qfer.event.UpdateFavorites
import kotlinx.android.synthetic.main.fragment_dashboard.view.*
import android.support.v4.widget.NestedScrollView
import butterknife.OnClick
import java.util.ArrayList
import sylatro.ua.qfer.adapter.HorizontalStampAdapter
import android.text.SpannableString
import android.text.style.RelativeSizeSpan
import sylatro.ua.qfer.event.UpdateLocation
import android.content.ActivityNotFoundException
import android.content.Intent
import sylatro.ua.qfer.activity.MainActivity

/**
 * Fragment for the dashboard; its per-instance fields hold the current location, the connectivity
 * dialog and the paging adapter, while the loaded data and flags live in the companion object and
 * outlive any one instance or view.
 */
class DashboardFragment : BaseFragment() {

    /**
     * Adapter of the all-nearby grid: setAllCompanies replaces it with an empty
     * FollowCompanyAdapter on each render and fills it on first layout, and loadMore appends
     * further pages to whatever instance is here at that moment.
     */
    var adapter: FollowCompanyAdapter? = null
    /**
     * Connectivity dialog built in onViewCreated; every UnknownHostException handler shows this
     * same instance and skips it while it is already on screen, so several failing requests
     * produce one dialog. Its retry button reruns loading for all sections.
     */
    internal var alert: AlertDialog? = null
    /**
     * Until it is replaced, this Location reports latitude and longitude 0.0, and those zeros are
     * what the company requests send.
     * A new Location holds latitude and longitude 0.0 until they are set. Both the offers request
     * and the distance shown on offers read these values.
     * A new Location reports 0.0 for latitude and longitude. The requests below send whatever
     * values it holds.
     */
    private var location = Location("myLocation")
    /**
     * Handler created with the looper of the thread that constructs the fragment; it runs the
     * five-minute refresh runnable and the two-second retry of loading.
     */
    private val handler = Handler()
    /**
     * Incremented once per finished banner load, whichever branch ends it: empty list, first
     * measured layout, or cached layout.
     * Count of dashboard sections that have finished, whether shown, hidden or failed. Every path
     * that ends a section increments it exactly once.
     * Bumped once when each list finishes, whether it loaded, came back empty or failed with an
     * error other than a timeout or unknown host. Those two errors never bump it.
     * Counts dashboard sections that have finished loading, failed or turned out empty;
     * hideProgressBar reveals the content at 8 and resets it to 0.
     */
    internal var isDoneAll = 0

    /**
     * Runs at construction, before any view exists; loadLocality copies the same coordinates again
     * in onViewCreated when the cache is incomplete and on UpdateLocation, so later changes to
     * customCoordinates also reach the requests.
     */
    init {
        // Start from the user's chosen coordinates, if any
        TempDataStorage.customCoordinates?.latitude?.let { location.latitude = it }
        TempDataStorage.customCoordinates?.longitude?.let { location.longitude = it }
    }

    /**
     * Inflates without attaching to the container, as the fragment manager adds the view itself; a
     * null inflater yields a null view.
     */
    override fun onCreateView(inflater: LayoutInflater?, container: ViewGroup?,
                              savedInstanceState: Bundle?): View? {
        return inflater?.inflate(R.layout.fragment_dashboard, container, false)
    }

    override fun onViewCreated(view: View?, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // Paired with unregister in onDestroyView, so the event handlers below only run while a
        // view exists; EventBus throws if the same object registers twice without unregistering in
        // between.
        EventBus.getDefault().register(this)
        checkFeedbacks()
        setTypefaces()
        // The dialog cannot be dismissed by back or outside taps; its single button is the only
        // way out, and it reruns loading before dismissing. Both texts come from the localization
        // map and are null if the keys or the map are absent.
        alert = AlertDialog.Builder(activity).setMessage(TempDataStorage.localization?.localization?.get("notification.connectivity"))
                .setCancelable(false).setPositiveButton(TempDataStorage.localization?.localization?.get("prompt_retry")) { dialog, _ ->
            loading()
            dialog.dismiss()
        }.create()
        // May push ChooseLocationFragment over the dashboard when location services are off; see
        // checkLocation for the once-a-day limit.
        checkLocation()
        // The same primary colour fills all three slots, so the refresh spinner does not cycle
        // colours.
        this.view.findViewById<SwipeRefreshLayout>(R.id.swipeRefreshLayout)?.setColorSchemeColors(resources.getColor(R.color.colorPrimary), resources.getColor(R.color.colorPrimary), resources.getColor(R.color.colorPrimary))
        // A pull re-checks location services and reloads every section; the spinner stops as
        // section callbacks clear isRefreshing when they finish.
        this.view.findViewById<SwipeRefreshLayout>(R.id.swipeRefreshLayout)?.setOnRefreshListener {
            checkLocation()
            loading()
        }
        // A missing copy of any one of the eight cached sections sends the fragment down the
        // full-load path; only when all eight are present is the screen drawn from the companion
        // copies. Tags are not part of this check.
        if (followCompanies == null || popularOffers == null || popularStamps == null || popularCompanies == null || newCompanies == null || allCompanies == null || withDeliveryCompanies == null || banners == null) {
            loadLocality()
            // isRun lives in the companion, so the refresh loop is started by the first view only
            // and later views or instances reuse it; handler.post returns true once the runnable
            // is queued.
            if (!isRun)
                isRun = handler.post(object : Runnable {
                    override fun run() {
                        // When the flag is false this tick reloads everything; either way it ends
                        // with the flag true, so the next onResume call to refresh() reloads and
                        // clears it again.
                        if (!TempDataStorage.isNeedRefreshDashboard) {
                            try {
                                // last() throws on an empty fragment list; that and any other
                                // exception in this block is caught below, so the loop still
                                // reschedules itself.
                                if (activity?.supportFragmentManager?.fragments?.last() is DashboardFragment)
                                    startLoading()
                                // Posted on every reload, so subscribers to UpdateMap refresh
                                // alongside the dashboard.
                                EventBus.getDefault().post(UpdateMap())
                                // The first tick that reaches here takes the else branch: it sets
                                // ifNeedUpdatePosition and adds one to isDoneAll before loading
                                // starts. Later ticks instead reset the banner page to 0 so the
                                // gallery reopens at its first banner.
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
                        // Re-posts itself every 300000 ms, that is every five minutes, whether or
                        // not this tick loaded; this class never removes the callback, so the loop
                        // keeps running after the view is gone.
                        handler.postDelayed(this, 300000)
                    }
                })
        } else {
            // Cache path: onViewCreated runs on the main thread, where runOnUiThread executes its
            // block at once, so the sections are drawn in this order before the method returns.
            // Each setter still counts toward isDoneAll, so the progress logic behaves as after a
            // network load.
            activity?.runOnUiThread { banners?.let { setBanners(it) } }
            activity?.runOnUiThread { followCompanies?.let { setFollows(it) } }
            activity?.runOnUiThread { popularOffers?.let { setOffers(it) } }
            activity?.runOnUiThread { popularCompanies?.let { setPopularCompanies(it) } }
            activity?.runOnUiThread { newCompanies?.let { setNewCompanies(it) } }
            activity?.runOnUiThread { withDeliveryCompanies?.let { setWithDelivery(it) } }
            activity?.runOnUiThread { popularStamps?.let { setStamps(it) } }
            activity?.runOnUiThread { allCompanies?.let { setAllCompanies(it) } }
            activity?.runOnUiThread { if (tags != null) setTag() }
            // locality is the companion copy of the place name shown in the header; it starts as
            // an empty string.
            this.view.findViewById<TextView>(R.id.locationName).text = locality
        }
    }

    /**
     * Prompts for a location at most once per 24 hours while location services are off. The stored
     * value is the next allowed time, not the last ask: asking now stores now plus 24 hours, and
     * any call before that moment finds lastAsk not less than the current time and does nothing.
     */
    private fun checkLocation() {
        if (!Helper.checkLocationServicesEnabled(activity)) {
            val calendar = Calendar.getInstance()
            val lastAsk = Util.loadLastLocationAsk(context)
            if (lastAsk < calendar.timeInMillis) {
                calendar.add(Calendar.HOUR, 24)
                Util.saveLastLocationAsk(context, calendar.timeInMillis)
                // Avoids stacking a second chooser when one is already the top fragment.
                if (activity?.supportFragmentManager?.fragments?.last() !is ChooseLocationFragment) {
                    val fragment: ChooseLocationFragment = ChooseLocationFragment.newInstance(true, true)
                    // replace with addToBackStack puts the chooser over the whole content area;
                    // going back restores the previous fragments.
                    activity.supportFragmentManager.beginTransaction().replace(android.R.id.content, fragment).addToBackStack(fragment.tag).commit()
                }
            }
        }
    }

    /**
     * Requests tags for the current coordinates with a fixed country argument. Unlike the other
     * sections there is no onError override here and no isDoneAll change, so tags never hold back
     * hideProgressBar.
     */
    private fun getTags() {
        apiService
                .getTags(location.longitude, location.latitude, "LV")
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .unsubscribeOn(Schedulers.io())
                .subscribe(object : RetrofitSubscriber<Tags>() {
                    override fun onNext(response: Tags) {
                        if (response.tags.isNotEmpty()) {
                            // sortBy sorts the list in place by orderNr, and that same list object
                            // becomes the cached tags; a single element needs no sort.
                            if (response.tags.size > 1)
                                response.tags.sortBy { it.orderNr }
                            tags = response.tags
                            setTag()
                        } else
                            view.findViewById<RelativeLayout>(R.id.tagSection)?.visibility = View.GONE
                    }
                })
    }

    /**
     * Draws the cached tags as a horizontal list; TagAdapter also receives the current longitude
     * and latitude. An empty cached list hides the section, and a null one leaves the view
     * untouched.
     */
    private fun setTag() {
        if (Companion != null && DashboardFragment.tags != null) {
            if (DashboardFragment.tags!!.isNotEmpty()) {
                view.findViewById<RecyclerView>(R.id.tagList)?.layoutManager = LinearLayoutManager(context, LinearLayoutManager.HORIZONTAL, false)
                val adapter = TagAdapter(DashboardFragment.tags!!, location.longitude, location.latitude)
                view.findViewById<RecyclerView>(R.id.tagList)?.adapter = adapter
            } else
                view.findViewById<RelativeLayout>(R.id.tagSection)?.visibility = View.GONE
        }
    }

    /**
     * Reloads every section when the refresh flag is set, then clears it; the five-minute loop
     * sets the flag again on its next tick. startLoading only runs when the dashboard is the top
     * fragment.
     */
    private fun refresh() {
        if (TempDataStorage.isNeedRefreshDashboard) {
            if (activity?.supportFragmentManager?.fragments?.last() is DashboardFragment)
                startLoading()
            EventBus.getDefault().post(UpdateMap())
            loading()
            TempDataStorage.isNeedRefreshDashboard = false
        }
    }

    /**
     * Order matters: refresh() may start a reload first, then the banner height stored in the
     * companion is put back on the gallery, which a new view would otherwise inflate with its
     * layout height.
     */
    override fun onResume() {
        refresh()
        layoutParams?.let {
            view.findViewById<ViewPager>(R.id.bannerGallery)?.layoutParams = it
        }
        super.onResume()
        // A pending deep link is only posted here while no section has been counted since the last
        // reset; otherwise hideProgressBar posts it after all sections finish.
        if (isDoneAll == 0) {
            if (activity?.supportFragmentManager?.fragments?.last() !is ChooseLocationFragment) {
                // loadDeep returns the stored company id, with 0 meaning none; writing 0 back
                // consumes it, so the same link opens once.
                val deep = Util.loadDeep(context)
                if (deep != 0) {
                    EventBus.getDefault().post(DeepCompany(deep))
                    Util.saveDeep(context, 0)
                }
            }
        }
    }

    //get deep link
    @Suppress("UNUSED")
    @Subscribe(threadMode = ThreadMode.MAIN)
    fun deepCompany(company: DeepCompany) {
        // Handles DeepCompany on the main thread: unless one of the four fragments below is on
        // top, it loads the company profile, finds the branch nearest the current location and
        // opens CompanyProfileFragment for that branch in the container with its distance.
        println("deepCompany 1 " + company.compId)
        val lastFragment = activity
                .supportFragmentManager.fragments.last()

        // When one of these four fragments is on top the event is dropped, not queued;
        // hideProgressBar and onResume clear the stored id right after posting, so a dropped event
        // is not retried from there.
        if (!(lastFragment is OrderBucketFragment || lastFragment is CreditCardFragment || lastFragment is CodeFragment || lastFragment is OrderProgressFragment)) {

            // The profile is requested with 0.0 for both coordinates rather than the current
            // location; the distance is computed locally below.
            apiService.getCompanyProfile(company.compId,0.0, 0.0)
                    .subscribeOn(Schedulers.io())
                    .observeOn(AndroidSchedulers.mainThread())
                    .unsubscribeOn(Schedulers.io())
                    .subscribe(object : RetrofitSubscriber<Company>() {
                        override fun onNext(mCompanies: Company) {
                            // Runs before any check, so the loading indicator stops even when no
                            // fragment ends up opened.
                            stopLoading()
                            // The nearest branch is chosen against the fragment's current
                            // location, which is the custom one if set and 0.0 otherwise.
                            val nearBranch = foundNearLocation(mCompanies.locations)
                            val branchLocation = Location("point A")
                            branchLocation.latitude =
                                nearBranch.coordinates?.latitude!!
                            branchLocation.longitude =
                                nearBranch.coordinates?.longitude!!
                            val cid = company.compId
                            val lat = nearBranch.coordinates?.latitude
                            val lon = nearBranch.coordinates?.longitude
                            if (lat != null && lon != null) {
                                // Helper.checkDistance receives the user's location first and the
                                // branch second; its result is handed to the profile screen
                                // unchanged.
                                val dist = Helper.checkDistance(
                                    location,
                                    branchLocation
                                )
                                // Arguments in order: company id, branch longitude and latitude,
                                // distance, then the user's longitude and latitude.
                                val fragment = CompanyProfileFragment.newInstance(
                                    cid,
                                    lon, lat,
                                    dist,
                                    location.longitude,
                                    location.latitude
                                )
                                // setCustomAnimations takes enter, exit, popEnter and popExit; the
                                // left animation is used for enter and popEnter, the right one for
                                // exit and popExit.
                                activity.supportFragmentManager.beginTransaction().setCustomAnimations(
                                    R.anim.enter_from_left,
                                    R.anim.enter_from_right,
                                    R.anim.enter_from_left,
                                    R.anim.enter_from_right
                                )
                                    .replace(R.id.container, fragment)
                                    .addToBackStack(fragment.tag)
                                    .commit()
                            }
                        }

                        // Errors are only logged, with no retry and no dialog.
                        override fun onError(e: Throwable) {
                            e.printStackTrace()
                        }
                    })
        }
    }

    /**
     * Writes each branch's distance in kilometres from the current location into its distance
     * field, then returns the minimum by Restaurants' own ordering; the result is the nearest
     * branch only as far as that ordering reads this distance. An empty list makes Collections.min
     * throw, and a branch without coordinates makes the !! throw.
     */
    private fun foundNearLocation(locations: ArrayList<Restaurants>): Restaurants {
        for (i in locations) {
            val temp = Location("tempLocation")
            temp.longitude = i.coordinates?.longitude!!
            temp.latitude = i.coordinates?.latitude!!
            val distance = checkDistance(temp)
            i.distance = distance
        }
        // indexOf looks the minimum up again by equals, and the element at that index is what is
        // returned.
        return locations[locations.indexOf(Collections.min(locations))]
    }

    // Distance in kilometres from the current location to the target
    private fun checkDistance(target: Location): Float {
        // Location.distanceTo gives metres, so dividing by 1000 turns, for example, 2500 m into
        // 2.5.
        return (location.distanceTo(target)) / 1000
    }


    /**
     * Fires all nine requests at once and returns; answers arrive in any order on the main thread,
     * and each section's callback counts itself toward isDoneAll. Nothing resets the counter here,
     * so a reload started while another is still counting adds to the same total.
     */
    private fun loading(){
        try {
            // Clears the end-of-list flag so infinite scroll on the all-nearby grid can request
            // pages again after a reload.
            isLast = false

            // Footer off, small progress bar on: the bottom of the grid shows a spinner until
            // loadMore or the scroll listener finds the last page.
            view?.findViewById<LinearLayout>(R.id.footer)?.visibility =  View.GONE
            view?.findViewById<ProgressBar>(R.id.progressBar)?.visibility =  View.VISIBLE


            loadBanners()
            getFollowed()
            getUserOffers()
            getPopularCompanies()
            getNewCompanies()
            getWithDelivery()
            getUserStamps()
            getALLCompanies()
            getTags()

        } catch (e: Exception) {
            e.printStackTrace()
            try {
                // Any exception schedules loading again two seconds later, with no cap on
                // attempts.
                handler.postDelayed({ loading() }, 2000)
            } catch (e: Exception) {
                e.printStackTrace()

            }
        }
    }

    /**
     * Requests banners for the current coordinates; success caches and draws them, a timeout
     * repeats the request with no limit, an unknown host shows the connectivity dialog, and any
     * other error counts the section as done.
     */
    private fun loadBanners() {
        apiService.getBanners("LV", location.longitude, location.latitude)
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .unsubscribeOn(Schedulers.io())
            .subscribe(object : RetrofitSubscriber<Base<String>>() {
                // Caching happens before the view check, so an answer that arrives after the view
                // is gone still fills the cache for the next view.
                override fun onNext(response: Base<String>) {
                    banners = response.banners
                    if (view == null) return
                    setBanners(response.banners)
                }

                override fun onError(e: Throwable) {
                    e.printStackTrace()
                    // A timeout retries at once without touching isDoneAll, so the progress bar
                    // stays until a later attempt ends the section.
                    if (e is SocketTimeoutException) {
                        loadBanners()
                    } else if (e is UnknownHostException) {
                        try {
                            // A dialog already on screen is left alone; its retry reloads every
                            // section.
                            if (alert?.isShowing == true) return
                            // The dialog is shown only while its activity is not finishing (the
                            // dialog's own context is a themed wrapper, not the activity).
                            if (alert?.context != null && !(activity as AppCompatActivity).isFinishing)
                                alert?.show()
                        } catch (ex: Exception) {
                            ex.printStackTrace()
                        }
                    } else {
                        // Any other error counts the section as finished so the remaining sections
                        // can still reveal the content.
                        isDoneAll++
                        hideProgressBar()
                        view.findViewById<SwipeRefreshLayout>(
                            R.id.swipeRefreshLayout
                        )?.isRefreshing = false
                    }
                }
            })
    }

    /**
     * Draws the banner gallery and its indicator dots. The parameter name shadows the cached list,
     * and on the network path both are the same object, so the sort below reorders the cache too.
     */
    private fun setBanners(banners: ArrayList<Banner>) {
        // An empty list hides the section and counts it at once, with no gallery or dots built.
        if (banners.isEmpty()) {
            view.findViewById<RelativeLayout>(R.id.bannersSection)?.visibility = View.GONE
            view.findViewById<SwipeRefreshLayout>(R.id.swipeRefreshLayout)?.isRefreshing = false
            isDoneAll++
            hideProgressBar()
            return
        }

        // Sorted into a new list by BannerPriorityComparator, then copied back into the same list
        // object so the adapter and the page listener see the sorted order.
        if (banners.size > 1) {
            val sortedListBanners = banners.sortedWith(BannerPriorityComparator<Banner>())
            banners.clear()
            banners.addAll(sortedListBanners)
        }

        val bannerGallery = view.findViewById<ViewPager>(R.id.bannerGallery)
        // Listeners from an earlier call are removed first; otherwise each re-render would add
        // another listener and log each page change several times.
        bannerGallery?.clearOnPageChangeListeners()
        bannerGallery?.addOnPageChangeListener(
                object : ViewPager.OnPageChangeListener {
                    override fun onPageScrolled(position: Int, positionOffset: Float, positionOffsetPixels: Int) {}

                    // Runs on every page change, by swipe or by setting currentItem: it stores the
                    // position for the next render, logs an analytics event named after the banner
                    // id, and moves the active dot. A null id or a missing dot throws and is
                    // caught below, which skips the dot update.
                    override fun onPageSelected(position: Int) {
                        lastBannerPosition = position
                        try {
                            Amplitude.getInstance().logEvent("Banner_Click_" + banners[position].id!!)
                            for (i in 0 until view.findViewById<LinearLayout>(R.id.indicators).childCount) {
                                (view.findViewById<LinearLayout>(R.id.indicators)?.getChildAt(i) as ImageView).setImageResource(R.drawable.ic_inactive_banner_indicator)
                            }
                            (view.findViewById<LinearLayout>(R.id.indicators)?.getChildAt(position) as ImageView).setImageResource(R.drawable.ic_active_photo_indicator)
                        } catch (e: Exception) {
                            e.printStackTrace()
                        }
                    }

                    override fun onPageScrollStateChanged(state: Int) {}
                })

        // A new adapter is built on each call with the sorted list.
        view.findViewById<ViewPager>(R.id.bannerGallery)?.adapter = BannerViewPager(context, banners)
        // Falls back to 12 pixels only when resources is null.
        view.findViewById<ViewPager>(R.id.bannerGallery)?.pageMargin =
                (resources?.getDimension(R.dimen.margin_12_dp)?.toInt()) ?: 12
        // The gallery height is computed once per process: the first render waits for the measured
        // width, later renders reuse the stored params and count the section at once.
        if (layoutParams == null) {
            // Size the gallery once it has been measured; the result is kept for later calls
            view.findViewById<ViewPager>(R.id.bannerGallery)
                    ?.viewTreeObserver?.addOnGlobalLayoutListener(
                            object : ViewTreeObserver.OnGlobalLayoutListener {
                                override fun onGlobalLayout() {
                                    // the view can be gone by the first layout (another screen took its place)
                                    if (this@DashboardFragment.view == null) return
                                    try {
                                        // The listener removes itself first, so the sizing and the
                                        // isDoneAll bump below happen once per render even though
                                        // global layout fires repeatedly.
                                        view.findViewById<ViewPager>(R.id.bannerGallery)?.viewTreeObserver?.removeOnGlobalLayoutListener(this)

                                        // The cast requires the gallery to sit in a
                                        // RelativeLayout; any other parent throws
                                        // ClassCastException, which is caught and leaves the
                                        // default height.
                                        val bannerLayoutParams = view.findViewById<ViewPager>(R.id.bannerGallery)?.layoutParams as RelativeLayout.LayoutParams
                                        val newWith = view.findViewById<ViewPager>(R.id.bannerGallery).measuredWidth
                                        val halfOfWidth = newWith / 2
                                        // Height is half the measured width minus the margin_25_dp
                                        // dimension: a 1080 px wide gallery with a 75 px margin
                                        // gives 540 - 75 = 465 px.
                                        bannerLayoutParams.height =
                                                halfOfWidth - (resources?.getDimension(R.dimen.margin_25_dp)?.toInt()
                                                        ?: throw NullPointerException())
                                        view.findViewById<ViewPager>(R.id.bannerGallery)
                                                ?.layoutParams = bannerLayoutParams

                                        // The same params object is stored in the companion and
                                        // set again by onResume and later renders, so every
                                        // gallery that gets it shares one instance.
                                        layoutParams = bannerLayoutParams

                                        view.findViewById<ViewPager>(R.id.bannerGallery)
                                                ?.requestLayout()
                                        view.findViewById<LinearLayout>(R.id.indicators)
                                                ?.requestLayout()
                                    } catch (e: Exception) {
                                        e.printStackTrace()
                                    }
                                    // Outside the try, so the section is shown and counted even
                                    // when sizing failed.
                                    view.findViewById<RelativeLayout>(R.id.bannersSection)?.visibility = View.VISIBLE
                                    view.findViewById<SwipeRefreshLayout>(R.id.swipeRefreshLayout)?.isRefreshing = false
                                    isDoneAll++
                                    hideProgressBar()
                                }
                            }
                    )
        } else {
            // Cached-size path: shown and counted right away, before the dots are built.
            view.findViewById<RelativeLayout>(R.id.bannersSection)?.visibility = View.VISIBLE
            view.findViewById<SwipeRefreshLayout>(R.id.swipeRefreshLayout)?.isRefreshing = false
            isDoneAll++
            hideProgressBar()
        }


        // Builds one dot per banner; this spacing is applied as equal left and right margins.
        val sliderDotSpacing = context.resources.getDimension(R.dimen.margin_5_dp)
        view.findViewById<LinearLayout>(R.id.indicators)?.removeAllViews()
        for (i in banners.indices) {
            val dotLayout = LayoutInflater.from(context).inflate(R.layout.image_item, null, false)
            val dots = dotLayout.findViewById<ImageView>(me.qfer.R.id.image)

            // Each dot gets an id from Random.nextInt rather than from the layout.
            dots?.id = Random().nextInt()
            val layoutParams = LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.WRAP_CONTENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT
            )
            layoutParams.setMargins(sliderDotSpacing.toInt(), 0, sliderDotSpacing.toInt(), 0)
            dots?.layoutParams = layoutParams
            dots?.alpha = 0.8f
            // The first dot starts active; the lines after the loop then move the active state to
            // lastBannerPosition.
            dots?.setImageResource(if (i == 0) R.drawable.ic_active_photo_indicator else R.drawable.ic_inactive_banner_indicator)
            view.findViewById<LinearLayout>(R.id.indicators)?.addView(dots)
        }

        // Reopens the gallery at the last selected banner, which survives in the companion across
        // views and is reset to 0 by later ticks of the refresh loop.
        view.findViewById<ViewPager>(R.id.bannerGallery)?.currentItem = lastBannerPosition
        for (i in 0 until view.findViewById<LinearLayout>(R.id.indicators).childCount) {
            (view.findViewById<LinearLayout>(R.id.indicators)?.getChildAt(i) as ImageView).setImageResource(R.drawable.ic_inactive_banner_indicator)
        }
        (view.findViewById<LinearLayout>(R.id.indicators)?.getChildAt(lastBannerPosition) as ImageView).setImageResource(R.drawable.ic_active_photo_indicator)
    }

    /**
     * Requests the followed companies with a timestamp of the user's last check. When no register
     * date is stored (0), the current time is saved and used.
     */
    internal fun getFollowed() {
        var lastUpdate = Util.loadByRegisterDate(QferApplication.getInstance())
        if (lastUpdate == 0L) {
            val now = Calendar.getInstance()
            lastUpdate = now.timeInMillis
            // Setting the UTC zone does not change timeInMillis, so the saved value and lastUpdate
            // are both the current epoch milliseconds.
            val nowUtc = Calendar.getInstance()
            nowUtc.timeZone = TimeZone.getTimeZone("UTC")
            Util.saveByRegisterDate(context, nowUtc.timeInMillis)
        }

        // Formats the timestamp in ISO-8601 UTC form: date, literal T, time to the second and a
        // literal Z; the zone is set explicitly so the text matches that Z.
        val df = SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'", Locale.getDefault())
        df.timeZone = TimeZone.getTimeZone("UTC")
        val lastUpdateFormatted = df.format(lastUpdate)

        // FOLLOW list, first page, plus the custom-location flag, country code and formatted
        // timestamp. The answer goes to FollowedCompaniesSubscriber together with this fragment
        // and the same timestamp.
        apiService.getPopularCompanies(
                location.longitude, location.latitude,
                "FOLLOW", TempDataStorage.isCustomLocation, 1,
                TempDataStorage.countryCode, lastUpdateFormatted
        )
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .unsubscribeOn(Schedulers.io())
                .subscribe(FollowedCompaniesSubscriber(this, lastUpdateFormatted))

    }

    /**
     * Loads the UNFOLLOW list for the given timestamp and, if anything comes back, shows the
     * new-company popup. This request never touches isDoneAll or the progress bar.
     */
    internal fun loadAvailableCompanies(finalLastUpdate: String) {

        apiService.getPopularCompanies(
                location.longitude, location.latitude,
                "UNFOLLOW", TempDataStorage.isCustomLocation, 1,
                TempDataStorage.countryCode, finalLastUpdate
        )
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .unsubscribeOn(Schedulers.io())
                .subscribe(object : RetrofitSubscriber<Companies>() {
                    override fun onNext(companies: Companies) {
                        // An empty list ends quietly with no popup.
                        if (companies.companies.isEmpty()) return
                        showNewCompanyAlert(companies.companies, finalLastUpdate)
                    }

                    override fun onError(e: Throwable) {
                        // Timeouts retry with the same timestamp; errors other than a timeout or
                        // an unknown host are ignored.
                        if (e is SocketTimeoutException) {
                            loadAvailableCompanies(finalLastUpdate)
                        } else if (e is UnknownHostException) {
                            try {
                                if (alert?.isShowing == true) return
                                if (alert?.context != null && !(activity as AppCompatActivity).isFinishing) alert?.show()
                            } catch (e: Exception) {
                                e.printStackTrace()
                            }

                        }
                    }
                })
    }

    /**
     * Builds and shows a popup grid of companies to follow. It first saves the current time as the
     * register date, so the next getFollowed sends the time of this popup as its timestamp.
     */
    private fun showNewCompanyAlert(companies: ArrayList<Company>, finalLastUpdate: String) {
        val nowDayStart = Calendar.getInstance()
        nowDayStart.timeZone = TimeZone.getTimeZone("UTC")
        Util.saveByRegisterDate(context, nowDayStart.timeInMillis)

        val dialogBuilder = LayoutInflater.from(activity).inflate(R.layout.alert_new_conpanies_in_qfer, null)

        val alertDialog = AlertDialog.Builder(activity)
                .setView(dialogBuilder)
                .create()

        val adapter = SelectNewCompanyAdapter(companies)
        // Three columns, scrolling vertically.
        val gridLayoutManager = GridLayoutManager(context, 3, RecyclerView.VERTICAL, false)

        dialogBuilder.findViewById<TextView>(me.qfer.R.id.title).text =
                TempDataStorage.localization?.localization
                        ?.get("pay.dashboard.title.new.companies")
        dialogBuilder.findViewById<TextView>(me.qfer.R.id.title).typeface =
                TempDataStorage.typefaceBold

        dialogBuilder.findViewById<TextView>(R.id.message).text =
                TempDataStorage.localization?.localization
                        ?.get("pay.new.company.popup.subtitle")
        dialogBuilder.findViewById<TextView>(R.id.message).typeface =
                TempDataStorage.typefaceSemibold

        dialogBuilder.findViewById<RecyclerView>(R.id.companies).apply {
            layoutManager = gridLayoutManager
            setAdapter(adapter)
            // RecyclerLayoutListener gets the list, this fragment, the grid manager and the
            // adapter, and is called on each layout pass of the list.
            viewTreeObserver.addOnGlobalLayoutListener(RecyclerLayoutListener(this, this@DashboardFragment, gridLayoutManager, adapter))
        }

        dialogBuilder.findViewById<TextView>(me.qfer.R.id.save).apply {
            text = TempDataStorage.localization?.localization
                    ?.get("pay.new.company.popup.submit")
            typeface = TempDataStorage.typefaceSemibold
            // Save starts disabled; SaveButtonStateAction, subscribed to the adapter's sub stream
            // below, receives the save button and each value that stream emits.
            isEnabled = false
            setOnClickListener(FollowClickListener(this@DashboardFragment, alertDialog, adapter.selectedCompanies))
        }

        adapter.sub.subscribe(SaveButtonStateAction(dialogBuilder.findViewById(me.qfer.R.id.save)))

        dialogBuilder.findViewById<TextView>(me.qfer.R.id.skip).apply {
            text = TempDataStorage.localization?.localization
                    ?.get("pay.select.companies.to.follow.skip")
            typeface = TempDataStorage.typefaceSemibold
            // Skip only dismisses the dialog.
            setOnClickListener(DismissClickListener(alertDialog))
        }

        // Transparent window background so only the inflated layout's own background shows.
        alertDialog.window.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))

        alertDialog.show()
    }

    /**
     * Draws the followed companies as a horizontal list. The show-all link ends up visible here in
     * every case, and its final state comes from page.hasNext in the layout callback.
     */
    fun setFollows(response: Companies?) {
        if (view == null) return
        if (response == null || response.companies.isEmpty() || !response.page?.hasNext!!) {
            this.view?.findViewById<LinearLayout>(R.id.showAlFavorite)?.visibility = View.GONE
        }
        this.view?.findViewById<LinearLayout>(R.id.showAlFavorite)?.visibility = View.VISIBLE
        this.view?.findViewById<RecyclerView>(R.id.followList)!!.layoutManager = LinearLayoutManager(this.context, LinearLayoutManager.HORIZONTAL, false)
        val adapter = FollowCompanyAdapter(response!!.companies, context!!)
        // The adapter is told there is no next page regardless of the answer.
        adapter.isHasNext = false
        this.view?.findViewById<RecyclerView>(R.id.followList)?.adapter = adapter
        // Section visibility is updated once the list has been laid out
        this.view?.findViewById<RecyclerView>(R.id.followList)?.viewTreeObserver?.addOnGlobalLayoutListener(object : ViewTreeObserver.OnGlobalLayoutListener {
            override fun onGlobalLayout() {
                // the view can be gone by the first layout (another screen took its place)
                if (this@DashboardFragment.view == null) return
                if (response.page?.hasNext!!) {
                    this@DashboardFragment.view?.findViewById<LinearLayout>(R.id.showAlFavorite)?.visibility = View.VISIBLE
                } else {
                    this@DashboardFragment.view?.findViewById<LinearLayout>(R.id.showAlFavorite)?.visibility = View.GONE
                }
                this@DashboardFragment.view?.findViewById<RelativeLayout>(R.id.followSection)?.visibility = View.VISIBLE
                this@DashboardFragment.view?.findViewById<SwipeRefreshLayout>(R.id.swipeRefreshLayout)?.isRefreshing = false
                // Counted only after the first layout, so hideProgressBar waits until this list
                // has been laid out.
                isDoneAll++
                hideProgressBar()
                // Removed at the end so later layout passes do not count the section again.
                this@DashboardFragment.view?.findViewById<RecyclerView>(R.id.followList)?.viewTreeObserver?.removeOnGlobalLayoutListener(this)
            }
        })
    }

    /**
     * Draws the offers list. The distance handed to the adapter is from the user to the first
     * location in the answer; the local location shadows the field, so this.location is the user's
     * position.
     */
    private fun setOffers(response: OfferObject?) {
        if (response != null && !response.offers.isEmpty()) {
            val location = Location("point A")
            // A missing first location or missing coordinates make the !! throw.
            location.longitude = response.locations?.get(0)?.coordinates?.longitude!!
            location.latitude = response.locations?.get(0)?.coordinates?.latitude!!
            this.view?.findViewById<RecyclerView>(R.id.offerList)?.layoutManager = LinearLayoutManager(this.context, LinearLayoutManager.HORIZONTAL, false)
            // Besides the offers and that distance, the adapter gets the user's longitude and
            // latitude; the other literal arguments are passed as they stand.
            val adapter = HorizontalOfferAdapter(context!!, response.offers, Helper.checkDistance(this.location, location),true,0,"", this.location.longitude, this.location.latitude, 0, "")
            adapter.locations = response.locations
            adapter.isNeedBottomButton = false
            // A missing page counts as no next page.
            adapter.isHasNext = response.page?.hasNext ?: false

            this.view?.findViewById<RecyclerView>(R.id.offerList)?.adapter = adapter
            this.view?.findViewById<RecyclerView>(R.id.offerList)?.viewTreeObserver?.addOnGlobalLayoutListener(object : ViewTreeObserver.OnGlobalLayoutListener {
                override fun onGlobalLayout() {
                    // the view can be gone by the first layout (another screen took its place)
                    if (this@DashboardFragment.view == null) return
                    if (response.page?.hasNext == true) {
                        this@DashboardFragment.view?.findViewById<TextView>(R.id.showAllOrder)?.visibility = View.VISIBLE
                        this@DashboardFragment.view?.findViewById<LinearLayout>(R.id.showAllOffers)?.visibility = View.VISIBLE
                        this@DashboardFragment.view?.findViewById<TextView>(R.id.seeAllOffersLabel)?.text = TempDataStorage.localization?.localization?.get("pay.order.lister.offers.see.all")
                        // The localized pattern is filled with totalAvailable as text: a pattern
                        // like '%s offers' with 42 available gives '42 offers'.
                        this@DashboardFragment.view?.findViewById<TextView>(R.id.seeAllOffersCount)?.text = Formatter(StringBuilder(), Locale.getDefault()).format(TempDataStorage.localization?.localization?.get("pay.order.lister.offers.available"), response.totalAvailable.toString()).toString()
                    } else {
                        this@DashboardFragment.view?.findViewById<TextView>(R.id.showAllOrder)?.visibility = View.GONE
                        this@DashboardFragment.view?.findViewById<LinearLayout>(R.id.showAllOffers)?.visibility = View.GONE
                    }
                    this@DashboardFragment.view?.findViewById<RelativeLayout>(R.id.orderSection)?.visibility = View.VISIBLE
                    isDoneAll++
                    this@DashboardFragment.view?.findViewById<SwipeRefreshLayout>(R.id.swipeRefreshLayout)?.isRefreshing = false
                    hideProgressBar()
                    this@DashboardFragment.view?.findViewById<RecyclerView>(R.id.offerList)?.viewTreeObserver?.removeOnGlobalLayoutListener(this)
                }
            })
        } else {
            // An empty or null answer hides the section and counts it at once.
            isDoneAll++
            this.view?.findViewById<SwipeRefreshLayout>(R.id.swipeRefreshLayout)?.isRefreshing = false
            hideProgressBar()
            this.view?.findViewById<RelativeLayout>(R.id.orderSection)?.visibility = View.GONE
        }
    }

    /**
     * Same shape as setOffers, for companies with delivery; the header note from alertText is
     * handled by getWithDelivery before this runs.
     */
    private fun setWithDelivery(response: Companies?) {
        if (response!!.companies != null && !response.companies.isEmpty()) {
            this.view?.findViewById<RecyclerView>(R.id.withDeliveryList)?.layoutManager = LinearLayoutManager(this.context, LinearLayoutManager.HORIZONTAL, false)
            val adapter = CompanyAdapter(response.companies, true)
            // page must be present here; a null page makes the !! throw.
            adapter.isHasNext = response.page?.hasNext!!
            this.view?.findViewById<RecyclerView>(R.id.withDeliveryList)?.adapter = adapter
            this.view?.findViewById<RecyclerView>(R.id.withDeliveryList)?.viewTreeObserver?.addOnGlobalLayoutListener(object : ViewTreeObserver.OnGlobalLayoutListener {
                override fun onGlobalLayout() {
                    // the view can be gone by the first layout (another screen took its place)
                    if (this@DashboardFragment.view == null) return
                    if (response.page?.hasNext == true) {
                        this@DashboardFragment.view?.findViewById<TextView>(R.id.showAllWithDeliveryCompanies)?.visibility = View.VISIBLE
                        this@DashboardFragment.view?.findViewById<LinearLayout>(R.id.showAllWithDelivery)?.visibility = View.VISIBLE
                        this@DashboardFragment.view?.findViewById<TextView>(R.id.seeAllWithDeliveryLabel)?.text = TempDataStorage.localization?.localization?.get("pay.order.lister.companies.see.all")
                        val countText = Formatter(StringBuilder(), Locale.getDefault()).format(TempDataStorage.localization?.localization?.get("pay.order.lister.companies.available"), response.totalAvailable.toString()).toString()
                        this@DashboardFragment.view?.findViewById<TextView>(R.id.seeAllWithDeliveryCount)?.text = countText
                    } else {
                        this@DashboardFragment.view?.findViewById<TextView>(R.id.showAllWithDeliveryCompanies)?.visibility = View.GONE
                        this@DashboardFragment.view?.findViewById<LinearLayout>(R.id.showAllWithDelivery)?.visibility = View.GONE
                    }
                    this@DashboardFragment.view?.findViewById<RelativeLayout>(R.id.withDeliverySection)?.visibility = View.VISIBLE
                    this@DashboardFragment.view?.findViewById<SwipeRefreshLayout>(R.id.swipeRefreshLayout)?.isRefreshing = false
                    isDoneAll++
                    hideProgressBar()
                    this@DashboardFragment.view?.findViewById<RecyclerView>(R.id.withDeliveryList)?.viewTreeObserver?.removeOnGlobalLayoutListener(this)
                }
            })
        } else {
            this.view?.findViewById<SwipeRefreshLayout>(R.id.swipeRefreshLayout)?.isRefreshing = false
            isDoneAll++
            hideProgressBar()
            this.view?.findViewById<RelativeLayout>(R.id.withDeliverySection)?.visibility = View.GONE
        }
    }

    /**
     * Loads the first page of ALL offers for the current position; the answer is cached and drawn,
     * timeouts retry without limit, an unknown host shows the dialog, and other errors hide the
     * section and count it.
     */
    private fun getUserOffers() {
        apiService.getUserOffers("ALL", this.location.longitude, this.location.latitude, TempDataStorage.isCustomLocation,
                1, TempDataStorage.countryCode
        )
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .unsubscribeOn(Schedulers.io())
                .subscribe(object : RetrofitSubscriber<OfferObject>() {
                    override fun onNext(response: OfferObject) {
                        popularOffers = response
                        setOffers(response)
                    }

                    override fun onError(e: Throwable) {
                        when (e) {
                            is SocketTimeoutException -> {
                                getUserOffers()
                            }
                            is UnknownHostException -> {
                                try {
                                    if (alert != null && alert!!.isShowing) {
                                        return
                                    }
                                    if (alert?.context != null && !(activity as AppCompatActivity).isFinishing) {
                                        alert?.show()
                                    }
                                } catch (ex: Exception) {
                                    ex.printStackTrace()
                                }
                            }
                            else -> {
                                this@DashboardFragment.view?.findViewById<RelativeLayout>(R.id.orderSection)?.visibility = View.GONE
                                isDoneAll++
                                hideProgressBar()
                                this@DashboardFragment.view?.findViewById<SwipeRefreshLayout>(R.id.swipeRefreshLayout)?.isRefreshing = false
                            }
                        }
                    }
                })
    }
    // Loads the with-delivery, popular and new company lists from the API, and shows or hides
    // their sections and lists on screen.

    private fun getWithDelivery() {
        // Before drawing, the answer's alertText, if any, is shown above the list in deliveryText
        // with the semibold typeface; otherwise that text is hidden.
        apiService.getPopularCompanies(location.longitude, location.latitude, "WITH_DELIVERY", TempDataStorage.isCustomLocation, 1, TempDataStorage.countryCode)
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .unsubscribeOn(Schedulers.io())
            .subscribe(object : RetrofitSubscriber<Companies>() {
                override fun onNext(response: Companies) {
                    withDeliveryCompanies = response
                    if (view == null) return
                    if (!response.alertText.isNullOrEmpty()) {
                        // deliveryText and similar names here are layout ids reached through
                        // Kotlin synthetic view properties on the fragment's root view.
                        view!!.deliveryText.typeface = TempDataStorage.typefaceSemibold
                        view!!.deliveryText.text = response.alertText
                        view!!.deliveryText.visibility = View.VISIBLE
                    } else {
                        view!!.deliveryText.visibility = View.GONE
                    }
                    setWithDelivery(response)
                }

                override fun onError(e: Throwable) {
                    if (e is SocketTimeoutException) {
                        getWithDelivery()
                    } else if (e is UnknownHostException) {
                        try {
                            if (alert != null && alert!!.isShowing) {
                                return
                            }

                            if (alert?.context != null) {
                                if (!(activity as AppCompatActivity).isFinishing) {
                                    alert?.show()
                                }
                            }
                        } catch (e: Exception) {
                            e.printStackTrace()
                        }
                    } else {
                        // Other errors hide the section and count it, as in the other loaders.
                        view!!.withDeliverySection?.visibility = View.GONE
                        isDoneAll++
                        hideProgressBar()
                        view!!.swipeRefreshLayout?.isRefreshing = false
                    }
                }
            })
    }

    /**
     * Default thread mode, so this runs on the thread that posted UpdateFavorites. It reloads only
     * the followed list, and that answer goes through the same subscriber as the first load.
     */
    @Subscribe
    fun updateFavorites(updateFavorites: UpdateFavorites) {
        getFollowed()
    }

    /**
     * First page of POPULAR companies: cached, then drawn if the view still exists; errors follow
     * the same three cases as the other loaders.
     */
    private fun getPopularCompanies() {
        apiService.getPopularCompanies(location.longitude, location.latitude, "POPULAR", TempDataStorage.isCustomLocation, 1, TempDataStorage.countryCode)
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .unsubscribeOn(Schedulers.io())
            .subscribe(object : RetrofitSubscriber<Companies>() {
                override fun onNext(response: Companies) {
                    popularCompanies = response
                    if (view == null) return
                    setPopularCompanies(response)
                }

                override fun onError(e: Throwable) {
                    if (e is SocketTimeoutException) {
                        getPopularCompanies()
                    } else if (e is UnknownHostException) {
                        try {
                            if (alert != null && alert!!.isShowing) {
                                return
                            }
                            if (alert?.context != null) {
                                if (!(activity as AppCompatActivity).isFinishing) {
                                    alert?.show()
                                }
                            }
                        } catch (e: Exception) {
                            e.printStackTrace()
                        }
                    } else {
                        view!!.popularCompaniesSection?.visibility = View.GONE
                        isDoneAll++
                        hideProgressBar()
                        view!!.swipeRefreshLayout?.isRefreshing = false
                    }
                }
            })
    }

    /**
     * Unlike the offers list, the show-all link and count are set before layout from page.hasNext,
     * which must not be null; the section itself is revealed and counted in the layout callback.
     */
    private fun setPopularCompanies(response: Companies) {
        if (!response.companies.isNullOrEmpty()) {
            if (response.page?.hasNext!!) {
                view!!.showAllPopularCompanies?.visibility = View.VISIBLE
                view!!.showAllPopular?.visibility = View.VISIBLE
                view!!.seeAllPopularLabel?.text = TempDataStorage.localization?.localization?.get("pay.order.lister.companies.see.all")
                view!!.seeAllPopularCount?.text = Formatter(StringBuilder(), Locale.getDefault())
                    ?.format(TempDataStorage.localization?.localization?.get("pay.order.lister.companies.available"), response.totalAvailable.toString())
                    ?.toString()
            } else {
                view!!.showAllPopularCompanies?.visibility = View.GONE
                view!!.showAllPopular?.visibility = View.GONE
            }
            view!!.popularCompaniesList?.layoutManager = LinearLayoutManager(context, LinearLayoutManager.HORIZONTAL, false)
            // The list was checked non-null and non-empty above, so this !! cannot fail.
            val adapter = CompanyAdapter(response.companies!!)
            adapter.isHasNext = response.page!!.hasNext
            view!!.popularCompaniesList?.adapter = adapter

            view!!.popularCompaniesList?.viewTreeObserver?.addOnGlobalLayoutListener(
                object : ViewTreeObserver.OnGlobalLayoutListener {
                    override fun onGlobalLayout() {
                        // the view can be gone by the first layout (another screen took its place)
                        if (this@DashboardFragment.view == null) return
                        view!!.popularCompaniesSection?.visibility = View.VISIBLE
                        view!!.popularCompaniesList?.viewTreeObserver?.removeOnGlobalLayoutListener(this)
                        view!!.swipeRefreshLayout?.isRefreshing = false

                        isDoneAll++
                        hideProgressBar()
                    }
                })
        } else {
            view!!.popularCompaniesSection?.visibility = View.GONE
            view!!.swipeRefreshLayout?.isRefreshing = false
            isDoneAll++
            hideProgressBar()
        }
    }


    /**
     * First page of NEW companies, handled like the popular list.
     */
    private fun getNewCompanies() {
        apiService.getPopularCompanies(location.longitude, location.latitude, "NEW", TempDataStorage.isCustomLocation, 1, TempDataStorage.countryCode)
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .unsubscribeOn(Schedulers.io())
            .subscribe(object : RetrofitSubscriber<Companies>() {
                override fun onNext(response: Companies) {
                    newCompanies = response
                    if (view == null) return
                    setNewCompanies(response)
                }

                override fun onError(e: Throwable) {
                    if (e is SocketTimeoutException) {
                        getNewCompanies()
                    } else if (e is UnknownHostException) {
                        try {
                            if (alert != null && alert!!.isShowing) {
                                return
                            }
                            if (alert?.context != null) {
                                if (!(activity as AppCompatActivity).isFinishing) {
                                    alert?.show()
                                }
                            }
                        } catch (e: Exception) {
                            e.printStackTrace()
                        }
                    } else {
                        isDoneAll++
                        hideProgressBar()

                        view!!.newNearYouSection?.visibility = View.GONE
                        view!!.swipeRefreshLayout?.isRefreshing = false
                    }
                }
            })
    }

    /**
     * Draws the new-near-you list; the show-all handling and counting match setPopularCompanies.
     */
    private fun setNewCompanies(response: Companies) {
        if (!response.companies.isNullOrEmpty()) {
            if (response.page?.hasNext!!) {
                view!!.showAllNewCompanies?.visibility = View.VISIBLE
                view!!.showAllNew?.visibility = View.VISIBLE
                view!!.seeAllNewLabel?.text = TempDataStorage.localization?.localization?.get("pay.order.lister.companies.see.all")
                view!!.seeAllNewCount?.text = Formatter(StringBuilder(), Locale.getDefault())
                    ?.format(TempDataStorage.localization?.localization?.get("pay.order.lister.companies.available"), response.totalAvailable.toString())
                    ?.toString()
            } else {
                view!!.showAllNewCompanies?.visibility = View.GONE
                view!!.showAllNew?.visibility = View.GONE
            }
            view!!.newNearYouList.layoutManager = LinearLayoutManager(context, LinearLayoutManager.HORIZONTAL, false)
            val adapter = CompanyAdapter(response.companies!!)
            adapter.isHasNext = response.page?.hasNext ?: false
            view!!.newNearYouList?.adapter = adapter

            view!!.newNearYouList?.viewTreeObserver?.addOnGlobalLayoutListener(
                object : ViewTreeObserver.OnGlobalLayoutListener {
                    override fun onGlobalLayout() {
                        // the view can be gone by the first layout (another screen took its place)
                        if (this@DashboardFragment.view == null) return
                        view!!.newNearYouSection?.visibility = View.VISIBLE
                        view!!.newNearYouList?.viewTreeObserver?.removeOnGlobalLayoutListener(this)
                        isDoneAll++
                        hideProgressBar()
                        view!!.swipeRefreshLayout?.isRefreshing = false
                    }
                })
        } else {
            view!!.newNearYouSection?.visibility = View.GONE
            isDoneAll++
            hideProgressBar()
            view!!.swipeRefreshLayout?.isRefreshing = false
        }
    }


    /**
     * First page of ALL stamps; cached, drawn if the view exists, and errors handled in the same
     * three ways as the other loaders.
     */
    private fun getUserStamps() {
        apiService
            .getUserStamps("ALL", location.longitude, location.latitude, TempDataStorage.isCustomLocation, 1, TempDataStorage.countryCode)
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .unsubscribeOn(Schedulers.io())
            .subscribe(object : RetrofitSubscriber<OfferObject>() {
                override fun onNext(response: OfferObject) {
                    popularStamps = response
                    if (view == null) return
                    setStamps(response)
                }

                override fun onError(e: Throwable) {
                    if (e is SocketTimeoutException) {
                        getUserStamps()
                        return
                    }
                    if (e is UnknownHostException) {
                        try {
                            if (alert?.isShowing == true)
                                return
                            if (alert?.context != null && !(activity as AppCompatActivity).isFinishing) {
                                alert?.show()
                            }
                        } catch (exc: Exception) {
                            exc.printStackTrace()
                        }

                    } else {
                        view!!.findViewById<RelativeLayout>(R.id.popularStampsSection)?.visibility = View.GONE
                        isDoneAll++
                        hideProgressBar()
                        view!!.findViewById<SwipeRefreshLayout>(R.id.swipeRefreshLayout)?.isRefreshing = false
                    }
                }
            })
    }

    /**
     * Draws stamp cards. As with offers, the distance passed to the adapter is from the user to
     * the first location in the answer, and missing coordinates there throw NullPointerException.
     */
    private fun setStamps(response: OfferObject) {
        if (response.stamps != null && !response.stamps.isEmpty()) {
            val popularLocation = Location("point A")
            popularLocation.longitude = response.locations?.get(0)?.coordinates?.longitude
                ?: throw NullPointerException()
            popularLocation.latitude = response.locations?.get(0)?.coordinates?.latitude
                ?: throw NullPointerException()
            val list2 = view!!.findViewById<RecyclerView>(R.id.popularStampsList)
            list2?.layoutManager = LinearLayoutManager(
                context,
                LinearLayoutManager.HORIZONTAL,
                false
            )
            // Positional arguments: context, stamps, that distance, the literal flags and strings
            // as they stand, then the user's longitude and latitude.
            val adapter = HorizontalStampAdapter(
                context,
                response.stamps,
                Helper.checkDistance(location, popularLocation),
                true,
                0,
                "",
                location.longitude,
                location.latitude,
                3,
                ""
            )
            adapter.isNeedBottomButton = false
            adapter.locations = response.locations
            view!!.findViewById<RecyclerView>(R.id.popularStampsList)?.adapter = adapter
            view!!.findViewById<RecyclerView>(R.id.popularStampsList)?.viewTreeObserver?.addOnGlobalLayoutListener(
                object : ViewTreeObserver.OnGlobalLayoutListener {
                    override fun onGlobalLayout() {
                        // the view can be gone by the first layout (another screen took its place)
                        if (this@DashboardFragment.view == null) return
                        view!!.findViewById<RelativeLayout>(R.id.popularStampsSection)?.visibility =
                            View.VISIBLE
                        view!!.findViewById<RecyclerView>(R.id.popularStampsList)?.viewTreeObserver?.removeOnGlobalLayoutListener(
                            this
                        )
                        isDoneAll++
                        hideProgressBar()
                        view!!.findViewById<SwipeRefreshLayout>(R.id.swipeRefreshLayout)?.isRefreshing =
                            false
                    }
                })
        } else {
            view!!.findViewById<RelativeLayout>(R.id.popularStampsSection)?.visibility = View.GONE
            isDoneAll++
            hideProgressBar()
            view!!.findViewById<SwipeRefreshLayout>(R.id.swipeRefreshLayout)?.isRefreshing = false
        }
    }


    /**
     * First page of ALL companies for the bottom grid; page 2 onward come from loadMore as the
     * user scrolls.
     */
    private fun getALLCompanies() {
        apiService.getPopularCompanies(
            location.longitude,
            location.latitude,
            "ALL", TempDataStorage.isCustomLocation, 1, TempDataStorage.countryCode
        )
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .unsubscribeOn(Schedulers.io())
            .subscribe(object : RetrofitSubscriber<Companies>() {
                override fun onNext(response: Companies) {
                    allCompanies = response
                    if (view == null) return
                    setAllCompanies(response)
                }

                override fun onError(e: Throwable) {
                    if (e is SocketTimeoutException) {
                        getALLCompanies()
                        return
                    }
                    if (e is UnknownHostException) {
                        try {
                            if (alert?.isShowing == true)
                                return
                            if (alert?.context != null && !((alert?.context) as AppCompatActivity).isFinishing) {
                                alert?.show()
                            }
                        } catch (exc: Exception) {
                            exc.printStackTrace()
                        }

                    } else {
                        view!!.findViewById<RelativeLayout>(R.id.allNearbySection)?.visibility = View.GONE
                        isDoneAll++
                        hideProgressBar()
                        view!!.findViewById<SwipeRefreshLayout>(R.id.swipeRefreshLayout)?.isRefreshing = false
                    }
                }
            })
    }

    /**
     * Sets up the all-nearby grid and its infinite scroll. A fresh empty adapter is installed, and
     * the first page is added only on the list's first layout, so the section appears and is
     * counted together with its items.
     */
    private fun setAllCompanies(response: Companies) {
        if (response.companies != null && !response.companies.isEmpty()) {
            adapter = FollowCompanyAdapter(
                ArrayList<Company>(),
                context
            )
            // Three columns; the vertical constant comes from LinearLayoutManager but has the same
            // value for the grid.
            val lm = GridLayoutManager(
                context,
                3,
                LinearLayoutManager.VERTICAL,
                false
            )
            view!!.findViewById<RecyclerView>(R.id.allNearbyList).layoutManager = lm
            view!!.findViewById<RecyclerView>(R.id.allNearbyList)?.adapter = adapter
            view!!.findViewById<RecyclerView>(R.id.allNearbyList)?.viewTreeObserver?.addOnGlobalLayoutListener(
                object : ViewTreeObserver.OnGlobalLayoutListener {
                    override fun onGlobalLayout() {
                        // the view can be gone by the first layout (another screen took its place)
                        if (this@DashboardFragment.view == null) return
                        // Items are added only while the adapter is still empty, so a second
                        // layout callback cannot add the first page twice.
                        if (adapter?.company?.isEmpty() == true) {
                            adapter?.addItems(response.companies)
                            adapter?.isDashboard = true
                            view!!.findViewById<RelativeLayout>(R.id.allNearbySection)?.visibility =
                                View.VISIBLE
                        }
                        isDoneAll++
                        hideProgressBar()
                        view!!.findViewById<SwipeRefreshLayout>(R.id.swipeRefreshLayout)?.isRefreshing =
                            false
                        view!!.findViewById<RecyclerView>(R.id.allNearbyList)?.viewTreeObserver?.removeOnGlobalLayoutListener(
                            this
                        )
                    }
                })
            // setOnScrollChangeListener replaces any previous listener, so each render starts a
            // fresh page counter at 1, the page already loaded.
            view!!.findViewById<NestedScrollView>(R.id.content)?.setOnScrollChangeListener(
                object : NestedScrollView.OnScrollChangeListener {
                    private var page = 1
                    private var visibleItemCount: Int = 5
                    private var totalItemCount: Int = 0
                    private var pastVisiblesItems: Int = 0

                    override fun onScrollChange(
                        v: NestedScrollView?,
                        scrollX: Int,
                        scrollY: Int,
                        oldScrollX: Int,
                        oldScrollY: Int
                    ) {
                        // The last child of the scroll view is its content; without one there is
                        // nothing to measure.
                        if(v?.getChildAt(v.childCount - 1) != null) {
                            // Triggers only at the bottom while moving down: with content 5000 px
                            // tall and an 1800 px viewport it fires once scrollY is at least 3200
                            // and larger than the previous value.
                            if ((scrollY >= (v?.getChildAt(v.childCount - 1)?.measuredHeight
                                    ?: 0) - (v?.measuredHeight ?: 0)) &&
                                scrollY > oldScrollY
                            ) {
                                // Reads the child count, item count and first visible position
                                // from the grid manager.
                                visibleItemCount = lm?.childCount ?: 0
                                totalItemCount = lm?.itemCount ?: 0
                                pastVisiblesItems = lm?.findFirstVisibleItemPosition() ?: 0

                                // Loads the next page when the visible items reach the end of the
                                // adapter and isLast is false: 5 visible children starting at
                                // position 10 with 15 items gives 15 >= 15, so page goes from 1 to
                                // 2 and loadMore(2) runs.
                                if ((visibleItemCount + pastVisiblesItems) >= totalItemCount && !isLast) {
                                    page++
                                    loadMore(page)
                                } else {
                                    // Otherwise the footer replaces the spinner at the bottom.
                                    view!!.findViewById<LinearLayout>(R.id.footer)?.visibility =
                                        View.VISIBLE
                                    view!!.findViewById<ProgressBar>(R.id.progressBar)?.visibility =
                                        View.GONE
                                }
                            }
                        }
                    }
                })
        } else {
            view!!.findViewById<RelativeLayout>(R.id.allNearbySection)?.visibility = View.GONE
            isDoneAll++
            hideProgressBar()
            view!!.findViewById<SwipeRefreshLayout>(R.id.swipeRefreshLayout)?.isRefreshing = false
        }
    }

    /**
     * Requests one more page of ALL companies and appends it to the adapter; there is no onError
     * override here.
     */
    private fun loadMore(page: Int) {
        apiService.getPopularCompanies(
            location.longitude,
            location.latitude,
            "ALL", TempDataStorage.isCustomLocation, page, TempDataStorage.countryCode
        )
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .unsubscribeOn(Schedulers.io())
            .subscribe(object : RetrofitSubscriber<Companies>() {
                override fun onNext(response: Companies) {
                    // Once the last page has arrived, any later answer is dropped.
                    if (isLast) return
                    adapter?.addItems(response.companies)
                    // isLast becomes true when the answer has no next page; a missing page throws
                    // NullPointerException inside onNext.
                    isLast = !(response.page?.hasNext ?: throw NullPointerException())
                    // On the last page the footer replaces the spinner.
                    if (!(response.page?.hasNext ?: false)) {
                        view!!.findViewById<LinearLayout>(R.id.footer)?.visibility =
                            View.VISIBLE
                        view!!.findViewById<ProgressBar>(R.id.progressBar)?.visibility =
                            View.GONE
                    }
                    adapter?.isHasNext =
                        response.page?.hasNext ?: throw NullPointerException()
                }

            })
    }

    // Shows the content once enough dashboard sections have reported as done
    internal fun hideProgressBar() {
        // a section can answer after the dashboard's view is gone (another tab was chosen)
        if (view == null) return
        // Reveals the content once 8 sections have been counted, then resets the counter for the
        // next load; the extra bump made by the first tick of the refresh loop counts toward this
        // total as well.
        if (isDoneAll >= 8) {
            stopLoading()
            view!!.findViewById<NestedScrollView>(R.id.content)?.visibility = View.VISIBLE
            // Focusing the banners and scrolling to 0,0 opens the screen at its top.
            view!!.findViewById<RelativeLayout>(R.id.bannersSection)?.requestFocus()
            view!!.findViewById<NestedScrollView>(R.id.content)?.scrollTo(0, 0)
            isDoneAll = 0
            // A pending deep link is posted after the content is shown unless the location chooser
            // is on top; context ?: return leaves the method when the fragment has no context.
            if (activity?.supportFragmentManager?.fragments?.last() !is ChooseLocationFragment)
                try {
                    val id = Util.loadDeep(context ?: return)
                    if (id != 0) {
                        EventBus.getDefault().post(DeepCompany(id))
                        Util.saveDeep(context ?: return, 0)
                    }
                } catch (exc: Exception) {
                    exc.printStackTrace()
                }
        }
    }
    /**
     * Opens SelectFavoriteBrandsFragment in the root content area; enter_to_up plays on entry and
     * enter_to_down when it is popped.
     */
    @OnClick(R.id.followButton)
    fun addFollow() {
        val fragment = SelectFavoriteBrandsFragment.newInstance()
        val trans = activity!!.supportFragmentManager.beginTransaction()
        trans.setCustomAnimations(
            R.anim.enter_to_up, 0, 0, R.anim.enter_to_down)
        trans.replace(android.R.id.content,
            fragment).addToBackStack(fragment.tag).commit()
    }
    // Click handlers open the company, location and offer lists as fragments on the back stack;
    // setTypefaces applies the custom typefaces to the dashboard's text views.


    @OnClick(R.id.showAlFavorite)
    fun showAlFavorite() {
        // add plus hide keeps the hidden fragment and its view alive under the new one, so popping
        // the back stack shows it again unchanged without reloading. The fragment hidden is
        // whichever is last in the manager's list.
        val fragment = AllNearbyCompaniesFragment.newInstance("FOLLOW")
        activity!!.supportFragmentManager
                .beginTransaction()
                .add(R.id.container, fragment)
                .hide(activity!!.supportFragmentManager.fragments.last())
                .addToBackStack(fragment.tag).commit()
    }

    /**
     * The chooser goes into the root content area rather than the container, hiding the current
     * top fragment.
     */
    @OnClick(R.id.cityId)
    fun showLocations() {
        val fragment = ChooseLocationFragment.newInstance()
        activity!!.supportFragmentManager
                .beginTransaction()
                .add(android.R.id.content, fragment)
                .hide(activity!!.supportFragmentManager.fragments.last())
                .addToBackStack(fragment.tag).commit()
    }

    fun showAlNearby() {
        val fragment = AllNearbyCompaniesFragment.newInstance("ALL")
        activity!!.supportFragmentManager
                .beginTransaction()
                .add(R.id.container, fragment)
                .hide(activity!!.supportFragmentManager.fragments.last())
                .addToBackStack(fragment.tag).commit()
    }

    /**
     * POPULAR list screen with the same add-and-hide pattern; the see-all layout and the show-all
     * text both open it.
     */
    @OnClick(R.id.seePopularLayout, R.id.showAllPopularCompanies)
    fun showAllPopularCompanies() {
        val fragment = AllNearbyCompaniesFragment.newInstance("POPULAR")
        activity!!.supportFragmentManager
                .beginTransaction()
                .add(R.id.container, fragment)
                .hide(activity!!.supportFragmentManager.fragments.last())
                .addToBackStack(fragment.tag).commit()
    }

    /**
     * WITH_DELIVERY list screen, opened the same way from both of its links.
     */
    @OnClick(R.id.seeWithDeliveryLayout, R.id.showAllWithDeliveryCompanies)
    fun showAllWithDeliveryCompanies() {
        val fragment = AllNearbyCompaniesFragment.newInstance("WITH_DELIVERY")
        activity!!.supportFragmentManager
                .beginTransaction()
                .add(R.id.container, fragment)
                .hide(activity!!.supportFragmentManager.fragments.last())
                .addToBackStack(fragment.tag).commit()
    }

    /**
     * NEW list screen, opened the same way from both of its links.
     */
    @OnClick(R.id.seeNewLayout, R.id.showAllNewCompanies)
    fun showAllNewCompanies() {
        val fragment = AllNearbyCompaniesFragment.newInstance("NEW")
        activity!!.supportFragmentManager
                .beginTransaction()
                .add(R.id.container, fragment)
                .hide(activity!!.supportFragmentManager.fragments.last())
                .addToBackStack(fragment.tag).commit()
    }

    @OnClick(R.id.seeAllOffersLayout, R.id.showAllOrder)
    fun showAllOrder() {
        // Opens OfferTabFragment the same way for the offers see-all links.
        val fragment = OfferTabFragment.newInstance()
        activity!!.supportFragmentManager
                .beginTransaction()
                .add(R.id.container, fragment)
                .hide(activity!!.supportFragmentManager.fragments.last())
                .addToBackStack(fragment.tag).commit()
    }

    override fun setTypefaces() {
        // Applies typefaces from TempDataStorage to the dashboard's labels on the UI thread;
        // view!! requires the view to exist when the block runs.
        activity?.runOnUiThread {
            view!!.findViewById<TextView>(R.id.balance).typeface = TempDataStorage.typefaceRubikMedium
            view!!.findViewById<TextView>(R.id.locationName).typeface = TempDataStorage.typefaceRubikMedium
            view!!.findViewById<TextView>(R.id.searchLabel).typeface = TempDataStorage.typefaceRubikMedium
            view!!.findViewById<TextView>(R.id.bottomTitle).typeface = TempDataStorage.typefaceRubikMedium
            view!!.findViewById<TextView>(R.id.orderTitle).typeface = TempDataStorage.typefaceExtraBold
            view!!.findViewById<TextView>(R.id.popularCompaniesTitle).typeface = TempDataStorage.typefaceExtraBold
            view!!.findViewById<TextView>(R.id.newNearYouTitle).typeface = TempDataStorage.typefaceExtraBold
            view!!.findViewById<TextView>(R.id.popularStampsTitle).typeface = TempDataStorage.typefaceExtraBold
            view!!.findViewById<TextView>(R.id.allNearbyTitle).typeface = TempDataStorage.typefaceExtraBold
            view!!.findViewById<TextView>(R.id.followTitle).typeface = TempDataStorage.typefaceExtraBold
            view!!.findViewById<TextView>(R.id.withDeliveryTitle).typeface = TempDataStorage.typefaceExtraBold
            view!!.findViewById<TextView>(R.id.feedback).typeface = TempDataStorage.typefaceSemibold
            view!!.findViewById<TextView>(R.id.showAllOrder).typeface = TempDataStorage.typefaceBold
            view!!.findViewById<TextView>(R.id.showAlFavoriteLabel).typeface = TempDataStorage.typefaceBold
            view!!.findViewById<TextView>(R.id.showAllPopularCompanies).typeface = TempDataStorage.typefaceBold
            view!!.findViewById<TextView>(R.id.showAllWithDeliveryCompanies).typeface = TempDataStorage.typefaceBold
            view!!.findViewById<TextView>(R.id.showAllNewCompanies).typeface = TempDataStorage.typefaceBold
            view!!.findViewById<TextView>(R.id.freeLaunchLabel).typeface = TempDataStorage.typefaceSemibold
            view!!.findViewById<TextView>(R.id.seeAllNewLabel).typeface = TempDataStorage.typefaceSemibold
            view!!.findViewById<TextView>(R.id.seeAllNewCount).typeface = TempDataStorage.typefaceSemibold
            view!!.findViewById<TextView>(R.id.seeAllWithDeliveryLabel).typeface = TempDataStorage.typefaceSemibold
            view!!.findViewById<TextView>(R.id.seeAllWithDeliveryCount).typeface = TempDataStorage.typefaceSemibold
            view!!.findViewById<TextView>(R.id.seeAllPopularLabel).typeface = TempDataStorage.typefaceSemibold
            view!!.findViewById<TextView>(R.id.seeAllPopularCount).typeface = TempDataStorage.typefaceSemibold
            view!!.findViewById<TextView>(R.id.seeAllOffersLabel).typeface = TempDataStorage.typefaceSemibold
            view!!.findViewById<TextView>(R.id.seeAllOffersCount).typeface = TempDataStorage.typefaceSemibold
            view!!.findViewById<TextView>(R.id.bottomSubtitle).typeface = TempDataStorage.typefaceRegular
            view!!.findViewById<TextView>(R.id.freeLaunch).typeface = TempDataStorage.typefaceExtraBold
        }
    }
    // Dashboard screen: fills the labels with localized text and balances, shows the
    // invite and search screens, and reloads the content when the location changes.

    override fun setLabels() {
        activity?.runOnUiThread {
            // Credit is formatted with two decimals in the default locale and the currency
            // appended: 12.5 with '€' gives '12.50€', or '12,50€' where the locale uses a comma. A
            // null credit prints as the text null, and a null currency appends 'null'.
            val price = Formatter(StringBuilder(), Locale.getDefault())
                    .format("%.2f", if (TempDataStorage.user?.qferCredit == 0.0)
                        0.0
                    else
                        TempDataStorage.user?.qferCredit)
                    .toString() + "" + TempDataStorage.user?.qferCreditCurrency
            val spannable = SpannableString(price)
            // len is the length of the currency text, 'null' included, so the span covers only the
            // number; for '12.50€' it runs from 0 to 5 and enlarges '12.50' by 1.5.
            val len = TempDataStorage.user?.qferCreditCurrency.toString().length
            try {
                spannable.setSpan(RelativeSizeSpan(1.5f), 0, spannable.length - len, 0)
            } catch (e: Exception) {
                e.printStackTrace()
            }

            view!!.findViewById<TextView>(R.id.balance).text = spannable

            view!!.findViewById<TextView>(R.id.searchLabel).text = TempDataStorage.localization?.localization?.get("search_results")
            view!!.findViewById<TextView>(R.id.orderTitle).text = TempDataStorage.localization?.localization?.get("pay.dashboard.title.all.nearby.offers")
            view!!.findViewById<TextView>(R.id.popularCompaniesTitle).text = TempDataStorage.localization?.localization?.get("pay.dashboard.title.popular")
            view!!.findViewById<TextView>(R.id.newNearYouTitle).text = TempDataStorage.localization?.localization?.get("pay.dashboard.title.new")
            view!!.findViewById<TextView>(R.id.popularStampsTitle).text = TempDataStorage.localization?.localization?.get("pay.dashboard.title.all.nearby.stamps")
            view!!.findViewById<TextView>(R.id.allNearbyTitle).text = TempDataStorage.localization?.localization?.get("pay.dashboard.title.all.nearby")
            view!!.findViewById<TextView>(R.id.bottomTitle).text = TempDataStorage.localization?.localization?.get("pay.dashboard.suggest.title")
            view!!.findViewById<TextView>(R.id.bottomSubtitle).text = TempDataStorage.localization?.localization?.get("pay.dashboard.suggest.description")
            view!!.findViewById<TextView>(R.id.feedback).text = TempDataStorage.localization?.localization?.get("pay.dashboard.suggest.button")

            view!!.findViewById<TextView>(R.id.showAllOrder).text = TempDataStorage.localization?.localization?.get("pay.order.lister.all.title")
            view!!.findViewById<TextView>(R.id.showAllPopularCompanies).text = TempDataStorage.localization?.localization?.get("pay.order.lister.all.title")
            view!!.findViewById<TextView>(R.id.showAllWithDeliveryCompanies).text = TempDataStorage.localization?.localization?.get("pay.order.lister.all.title")
            view!!.findViewById<TextView>(R.id.showAllNewCompanies).text = TempDataStorage.localization?.localization?.get("pay.order.lister.all.title")

            view!!.findViewById<TextView>(R.id.followTitle).text = TempDataStorage.localization?.localization?.get("pay.dashboard.title.favourite")
            view!!.findViewById<TextView>(R.id.showAlFavoriteLabel).text = TempDataStorage.localization?.localization?.get("pay.dashboard.title.favourite")
            view!!.findViewById<TextView>(R.id.freeLaunch).text = TempDataStorage.localization?.localization?.get("pay.dashboard.invite.title")
            view!!.findViewById<TextView>(R.id.withDeliveryTitle).text = TempDataStorage.localization?.localization?.get("pay.dashboard.title.with.delivery")

            try {
                // The invite pattern receives four arguments: credit, currency symbol, credit
                // again and symbol again. A null pattern or one asking for more arguments throws
                // and is caught, leaving the previous text.
                view!!.findViewById<TextView>(R.id.freeLaunchLabel)?.let { freeLaunchLabel ->
                    freeLaunchLabel.text = Formatter(StringBuilder(), Locale.getDefault())
                            .format(TempDataStorage.localization?.localization?.get("pay.dashboard.invite.subtitle"), TempDataStorage.country?.inviteCredit, TempDataStorage.country?.currency?.symbol, TempDataStorage.country?.inviteCredit, TempDataStorage.country?.currency?.symbol).toString()
                }
            } catch (e: Exception) {
                e.printStackTrace()
            }
        }
    }

    @OnClick(R.id.showCode_1, R.id.showInvitationLink, R.id.showCode, R.id.freeLaunch, R.id.showAlFavoriteLabel)
    fun showSharePopup() {
        // Several invite-related buttons open the same popup over the root content with the
        // slide-up and slide-down animations.
        val fragment = InviteYourFriendsPopupFragment.newInstance()
        activity!!.supportFragmentManager.beginTransaction().setCustomAnimations(R.anim.enter_to_up, 0, 0, R.anim.enter_to_down).replace(android.R.id.content, fragment).addToBackStack(fragment.tag).commit()
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    fun updateLocation(updateLocation: UpdateLocation) {
        // Handles a location change on the main thread: hides the content, drops the eight cached
        // sections (tags and locality are kept), re-reads coordinates and reloads everything.
        // view!! relies on the EventBus registration, which only exists while a view does.
        view!!.findViewById<NestedScrollView?>(R.id.content)?.visibility = View.GONE
        followCompanies = null
        popularOffers = null
        popularStamps = null
        withDeliveryCompanies = null
        popularCompanies = null
        newCompanies = null
        allCompanies = null
        banners = null
        loadLocality()
        // let runs on a null result too; a null fragment is not a DashboardFragment, so
        // startLoading is skipped.
        activity?.supportFragmentManager?.fragments?.last().let { fragment ->
            if (fragment is DashboardFragment) startLoading()
        }
        loading()
    }

    /**
     * Copies the custom coordinates into location field by field, so a missing one keeps its
     * previous value, and asks the geocoder for a place name only when both are present.
     * LocalitySubscriber gets the longitude and this fragment.
     */
    private fun loadLocality() {
        TempDataStorage.customCoordinates?.longitude?.let { location.longitude = it }
        TempDataStorage.customCoordinates?.latitude?.let { location.latitude = it }
        if(TempDataStorage.customCoordinates?.longitude != null && TempDataStorage.customCoordinates?.latitude != null) {
            apiService
                    .geocodeAddress(TempDataStorage.customCoordinates?.longitude!!, TempDataStorage.customCoordinates?.latitude!!)
                    .subscribeOn(Schedulers.io())
                    .observeOn(AndroidSchedulers.mainThread())
                    .unsubscribeOn(Schedulers.io())
                    .subscribe(LocalitySubscriber(TempDataStorage.customCoordinates?.longitude!!, this))
        }
    }

    @OnClick(R.id.searchIcon, R.id.searchLabel)
    fun search() {
        // Search opens with the current coordinates over the root content, hiding the top
        // fragment.
        val fragment = SearchFragment.newInstance(location.longitude, location.latitude)
        activity!!.supportFragmentManager.beginTransaction().add(android.R.id.content, fragment).hide(activity!!.supportFragmentManager.fragments.last()).addToBackStack(fragment.tag).commit()
    }
    /**
     * Dashboard screen: feedback email action, the closed-service alert dialog,
     * teardown when the view is destroyed, and the companion holding the shared
     * tag list and the factory method.
     */

    /*----------------------<<SEND FEEDBACK>>-------------------------*/

    @OnClick(R.id.send_feedback)
    fun sendFeedback(){
        // Sends feedback as a plain-text email to the country's support address with a localized
        // subject. When the package checked here is installed the intent is limited to it; either
        // way a chooser is shown, and an ActivityNotFoundException is ignored.
        val isGmailInstalled = Helper.appInstalledOrNot(context,"com.google.android.gm")
        try {
            if (isGmailInstalled){
                val emailIntent = Intent(Intent.ACTION_SEND)
                emailIntent.type = "text/plain"
                emailIntent.setPackage("com.google.android.gm")
                emailIntent.putExtra(
                    Intent.EXTRA_EMAIL,
                    arrayOf(TempDataStorage.country?.supportEmail))
                emailIntent.putExtra(
                    Intent.EXTRA_SUBJECT,
                    TempDataStorage.localization?.localization?.get("feedback_subject"))
                startActivity(Intent.createChooser(emailIntent, "Send feedback..."))
            }else {
                val emailIntent = Intent(Intent.ACTION_SEND)
                emailIntent.type = "text/plain"
                emailIntent.putExtra(
                    Intent.EXTRA_EMAIL,
                    arrayOf(TempDataStorage.country?.supportEmail))
                emailIntent.putExtra(
                    Intent.EXTRA_SUBJECT,
                    TempDataStorage.localization?.localization?.get("feedback_subject"))
                startActivity(Intent.createChooser(emailIntent, "Send feedback..."))
            }
        } catch (ignored: ActivityNotFoundException) { }
    }

    /*----------------------<<SHOW QFER CLOSED ALERT>>-------------------------*/

    fun showQferClosedAlert(message: String) {
        // Saves the current time through Util.seveLastClosed before showing the dialog, which
        // displays the given message with a localized OK button that only dismisses it.
        Util.seveLastClosed(context,Calendar.getInstance().timeInMillis)

        val inflater = LayoutInflater.from(activity)
        // This local view shadows the fragment's view for the rest of the method.
        val view = inflater.inflate(R.layout.alert_closed, null)
        val alertDialog = AlertDialog.Builder(activity).setView(view).create()
        val tvDialogIcon = view.findViewById<TextView>(me.qfer.R.id.icon)
        tvDialogIcon.typeface = TempDataStorage.typefaceRubikMedium

        val semibold= TempDataStorage.typefaceSemibold

        view.findViewById<TextView>(me.qfer.R.id.button).apply {
            text = TempDataStorage.localization?.localization?.get("alert.ok")
            typeface = semibold
            setOnClickListener { alertDialog.dismiss() }
        }
        view.findViewById<TextView>(R.id.message).apply {
            text = message
            typeface = semibold
        }
        alertDialog.window!!.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
        alertDialog.show()
    }

    /**
     * Resets the counter so a new view starts counting from zero, hides changeEmail in the
     * activity (a failed cast or missing view is caught), and unregisters from EventBus to match
     * onViewCreated.
     */
    override fun onDestroyView() {
        isDoneAll = 0
        try {
            (activity as MainActivity).findViewById<View>(R.id.changeEmail).visibility = View.GONE
        } catch (e: Exception) {
            e.printStackTrace()
        }
        EventBus.getDefault().unregister(this)
        super.onDestroyView()
    }

    /**
     * Companion state lives as long as the process and is shared by every instance: the cached
     * answers that let onViewCreated redraw without the network, the refresh-loop and paging
     * flags, and the measured banner size.
     */
    companion object {
        fun newInstance(): DashboardFragment = DashboardFragment()

        /**
         * Public, unlike most caches here; in this class it is only read and set to null.
         */
        var followCompanies: Companies? = null
        private var popularCompanies: Companies? = null
        private var newCompanies: Companies? = null
        private var allCompanies: Companies? = null
        private var withDeliveryCompanies: Companies? = null
        private var popularOffers: OfferObject? = null
        private var popularStamps: OfferObject? = null
        /**
         * Cached tags; not cleared on a location change.
         */
        var tags: ArrayList<Tag>? = null
        private var banners: ArrayList<Banner>? = null
        /**
         * Shown in the header when drawing from the cache; empty until something assigns it.
         */
        internal var locality: String? = ""
        /**
         * Set once the refresh loop is queued; this class never sets it back to false.
         */
        private var isRun = false
        /**
         * False until the first refresh tick, which flips it and adds the extra isDoneAll bump.
         */
        private var ifNeedUpdatePosition = false
        /**
         * True once loadMore receives a page without a next page; loading() clears it.
         */
        private var isLast = false
        /**
         * Banner page to reopen at; written by onPageSelected and reset to 0 by later refresh
         * ticks.
         */
        private var lastBannerPosition = 0
        /**
         * Measured gallery params from the first banner layout; null means the next setBanners
         * measures again.
         */
        private var layoutParams: RelativeLayout.LayoutParams? = null
    }
}
