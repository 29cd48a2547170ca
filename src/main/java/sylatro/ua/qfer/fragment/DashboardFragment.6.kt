package sylatro.ua.qfer.fragment

import android.location.Location
import android.support.v4.widget.NestedScrollView
import android.support.v4.widget.SwipeRefreshLayout
import android.support.v7.app.AlertDialog
import android.support.v7.app.AppCompatActivity
import android.support.v7.widget.GridLayoutManager
import android.support.v7.widget.LinearLayoutManager
import android.support.v7.widget.RecyclerView
import android.view.View
import android.view.ViewTreeObserver
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.RelativeLayout

import butterknife.OnClick

import java.net.SocketTimeoutException
import java.net.UnknownHostException
import java.util.ArrayList
import sylatro.ua.qfer.R
import sylatro.ua.qfer.adapter.FollowCompanyAdapter
import sylatro.ua.qfer.adapter.HorizontalStampAdapter
import sylatro.ua.qfer.event.DeepCompany
import sylatro.ua.qfer.network.RetrofitSubscriber
import sylatro.ua.qfer.response.Companies
import sylatro.ua.qfer.response.Company
import sylatro.ua.qfer.response.OfferObject
import sylatro.ua.qfer.utils.Helper
import sylatro.ua.qfer.utils.TempDataStorage
import sylatro.ua.qfer.utils.Util

import org.greenrobot.eventbus.EventBus

import rx.android.schedulers.AndroidSchedulers
import rx.schedulers.Schedulers

class DashboardFragment : BaseFragment() {
    var adapter: FollowCompanyAdapter? = null
    internal var alert: AlertDialog? = null
    /**
     * Counts dashboard sections that have finished loading, failed or turned out empty;
     * hideProgressBar reveals the content at 8 and resets it to 0.
     */
    internal var isDoneAll = 0

    private var location = Location("myLocation")


    private fun getUserStamps() {
        apiService
            .getUserStamps("ALL", location.longitude, location.latitude, TempDataStorage.isCustomLocation, 1, TempDataStorage.countryCode)
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .unsubscribeOn(Schedulers.io())
            .subscribe(object : RetrofitSubscriber<OfferObject>() {
                override fun onNext(response: OfferObject) {
                    popularStamps = response
                    setStamps(response)
                }

                override fun onError(e: Throwable) {
                    // A timeout re-issues the same request straight away, with no delay or retry
                    // limit, and does not count towards isDoneAll.
                    if (e is SocketTimeoutException) {
                        getUserStamps()
                        return
                    }
                    // No network shows the shared alert at most once at a time, and only while its
                    // host activity is still running. The cast assumes that host is an
                    // AppCompatActivity; any failure is only logged. This branch leaves isDoneAll
                    // unchanged.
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
                        view!!.findViewById<RelativeLayout>(R.id.popularStampsSection)?.visibility = View.GONE
                        isDoneAll++
                        hideProgressBar()
                        view!!.findViewById<SwipeRefreshLayout>(R.id.swipeRefreshLayout)?.isRefreshing = false
                    }
                }
            })
    }

    private fun setStamps(response: OfferObject) {
        if (response.stamps != null && !response.stamps.isEmpty()) {
            val popularLocation = Location("point A")
            // The distance passed to the adapter is measured to the first returned location, so a
            // non-empty stamp list with no locations or coordinates throws here.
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
            adapter.setNeedBottomButton(false)
            adapter.setLocations(response.locations)
            view!!.findViewById<RecyclerView>(R.id.popularStampsList)?.adapter = adapter
            // The section is shown, and counted as done, only after the list has been laid out.
            // The listener removes itself, so each response counts once.
            view!!.findViewById<RecyclerView>(R.id.popularStampsList)?.viewTreeObserver?.addOnGlobalLayoutListener(
                object : ViewTreeObserver.OnGlobalLayoutListener {
                    override fun onGlobalLayout() {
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

    private fun setAllCompanies(response: Companies) {
        if (response.companies != null && !response.companies.isEmpty()) {
            // Starts empty; the companies are added on the first layout pass only while it is
            // still empty, so repeated layout passes cannot add them twice.
            adapter = FollowCompanyAdapter(
                ArrayList<Company>(),
                context
            )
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
                        if (adapter?.getCompany()?.isEmpty() == true) {
                            adapter?.addItems(response.companies)
                            adapter?.setDashboard(true)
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
            view!!.findViewById<NestedScrollView>(R.id.content)?.setOnScrollChangeListener(
                object : NestedScrollView.OnScrollChangeListener {
                    // getALLCompanies already loaded page 1, so the first load from here asks for
                    // page 2.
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
                        if(v?.getChildAt(v.childCount - 1) != null) {
                            // True once the bottom is reached while scrolling down. For example,
                            // with content 3000 px tall in a 1200 px view, it fires at scrollY
                            // 1800 or more.
                            if ((scrollY >= (v?.getChildAt(v.childCount - 1)?.measuredHeight
                                    ?: 0) - (v?.measuredHeight ?: 0)) &&
                                scrollY > oldScrollY
                            ) {
                                visibleItemCount = lm?.childCount ?: 0
                                totalItemCount = lm?.itemCount ?: 0
                                pastVisiblesItems = lm?.findFirstVisibleItemPosition() ?: 0

                                // Loads more when the last row is on screen. For example, 9
                                // visible items from position 12 with 21 in total gives 21 >= 21.
                                // Otherwise, or after the last page, the footer replaces the
                                // spinner.
                                if ((visibleItemCount + pastVisiblesItems) >= totalItemCount && !isLast) {
                                    page++
                                    loadMore(page)
                                } else {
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
            // Unlike the other empty or failed paths, this one does not add to isDoneAll.
            view!!.findViewById<RelativeLayout>(R.id.allNearbySection)?.visibility = View.GONE
            hideProgressBar()
            view!!.findViewById<SwipeRefreshLayout>(R.id.swipeRefreshLayout)?.isRefreshing = false
        }
    }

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
                    // Responses that arrive after the last page are dropped. Items are added
                    // before isLast is updated, and a response without page info throws after its
                    // items are already added.
                    if (isLast) return
                    adapter?.addItems(response.companies)
                    isLast = !(response.page?.hasNext ?: throw NullPointerException())
                    if (!(response.page?.hasNext ?: false)) {
                        view!!.findViewById<LinearLayout>(R.id.footer)?.visibility =
                            View.VISIBLE
                        view!!.findViewById<ProgressBar>(R.id.progressBar)?.visibility =
                            View.GONE
                    }
                    adapter?.setHasNext(
                        response.page?.hasNext ?: throw NullPointerException()
                    )
                }

            })
    }

    // Shows the content once enough dashboard sections have reported as done
    internal fun hideProgressBar() {
        if (isDoneAll >= 8) {
            stopLoading()
            view!!.findViewById<NestedScrollView>(R.id.content)?.visibility = View.VISIBLE
            view!!.findViewById<RelativeLayout>(R.id.bannersSection)?.requestFocus()
            view!!.findViewById<NestedScrollView>(R.id.content)?.scrollTo(0, 0)
            isDoneAll = 0
            // A saved deep-link company id is posted only when the top fragment is not
            // ChooseLocationFragment. last() throws if the activity has no fragments, and that
            // check sits outside the try.
            if (activity?.supportFragmentManager?.fragments?.last() !is ChooseLocationFragment)
                try {
                    // A null context returns from hideProgressBar before the id is read or
                    // cleared.
                    val id = Util.loadDeep(context ?: return)
                    if (id != 0) {
                        EventBus.getDefault().post(DeepCompany(id))
                        // Cleared to 0 after posting, so the same company is opened only once.
                        Util.saveDeep(context ?: return, 0)
                    }
                } catch (exc: Exception) {
                    exc.printStackTrace()
                }
        }
    }
    @OnClick(R.id.followButton)
    fun addFollow() {
        val fragment = SelectFavoriteBrandsFragment.newInstance()
        val trans = activity!!.supportFragmentManager.beginTransaction()
        trans.setCustomAnimations(
            R.anim.enter_to_up, 0, 0, R.anim.enter_to_down)
        // Replaces the activity's root content view. fragment.tag is still null before the commit,
        // so the back-stack entry has no name.
        trans.replace(android.R.id.content,
            fragment).addToBackStack(fragment.tag).commit()
    }
    companion object {
        /**
         * Kept in the companion, so shared by every instance of this fragment and kept after it is
         * destroyed; once a response marks the last page, loadMore ignores later pages.
         */
        private var isLast = false
        private var allCompanies: Companies? = null
        private var popularStamps: OfferObject? = null
    }
}
