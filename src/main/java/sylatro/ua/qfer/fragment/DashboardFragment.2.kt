package sylatro.ua.qfer.fragment

import android.location.Location
import android.support.v7.app.AlertDialog
import android.support.v7.app.AppCompatActivity
import android.support.v4.widget.SwipeRefreshLayout
import android.view.View
import android.widget.LinearLayout
import android.widget.ProgressBar
import java.net.SocketTimeoutException
import java.net.UnknownHostException
import java.util.Collections
import java.util.concurrent.TimeUnit
import sylatro.ua.qfer.R
import sylatro.ua.qfer.event.DeepCompany
import sylatro.ua.qfer.network.RetrofitSubscriber
import sylatro.ua.qfer.response.Banner
import sylatro.ua.qfer.response.Base
import sylatro.ua.qfer.response.Company
import sylatro.ua.qfer.response.Restaurants
import sylatro.ua.qfer.response.Tag
import sylatro.ua.qfer.utils.Helper
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode
import rx.android.schedulers.AndroidSchedulers
import rx.schedulers.Schedulers

class DashboardFragment : BaseFragment() {
    companion object {
        var tags: ArrayList<Tag>? = null
        private var banners: ArrayList<Banner>? = null
        fun newInstance(): DashboardFragment {
            return DashboardFragment()
        }
        private var isLast = false
    }

    var isDoneAll = 0

    private var location = Location("myLocation")

    var alert: AlertDialog? = null

    //get deep link
    @Suppress("UNUSED")
    @Subscribe(threadMode = ThreadMode.MAIN)
    fun deepCompany(company: DeepCompany) {
        println("deepCompany 1 " + company.compId)
        val lastFragment = activity
                .supportFragmentManager.fragments.last()

        // Deep links are ignored while the user is in the order, payment, code or order-progress
        // screens, so those flows are not replaced.
        if (!(lastFragment is OrderBucketFragment || lastFragment is CreditCardFragment || lastFragment is CodeFragment || lastFragment is OrderProgressFragment)) {

            apiService.getCompanyProfile(company.compId,0.0, 0.0)
                    .subscribeOn(Schedulers.io())
                    .observeOn(AndroidSchedulers.mainThread())
                    .unsubscribeOn(Schedulers.io())
                    .subscribe(object : RetrofitSubscriber<Company>() {
                        // Loading stops before the branch is resolved, so a failure below still
                        // leaves the spinner hidden.
                        override fun onNext(mCompanies: Company) {
                            stopLoading()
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
                                val dist = Helper.checkDistance(
                                    location,
                                    branchLocation
                                )
                                // Longitude is passed before latitude, for both the branch and the
                                // current location.
                                val fragment = CompanyProfileFragment.newInstance(
                                    cid,
                                    lon, lat,
                                    dist,
                                    location.longitude,
                                    location.latitude
                                )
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

                        override fun onError(e: Throwable) {
                            e.printStackTrace()
                        }
                    })
        }
    }

    private fun foundNearLocation(locations: ArrayList<Restaurants>): Restaurants {
        for (i in locations) {
            val temp = Location("tempLocation")
            // A branch without coordinates throws here and aborts the whole search.
            temp.longitude = i.coordinates?.longitude!!
            temp.latitude = i.coordinates?.latitude!!
            val distance = checkDistance(temp)
            i.distance = distance
        }
        // Collections.min uses the natural ordering of Restaurants and throws
        // NoSuchElementException when the list is empty. Each branch's distance is stored before
        // this pick.
        return locations[locations.indexOf(Collections.min(locations))]
    }

    // Distance in kilometres from the current location to the target
    private fun checkDistance(target: Location): Float {
        // distanceTo returns metres, so 2500 m becomes 2.5 km.
        return (location.distanceTo(target)) / 1000
    }


    private fun loading(){
        try {
            // The isLast flag is reset so the reload starts from a fresh state.
            isLast = false

            view.findViewById<LinearLayout>(R.id.footer)?.visibility =  View.GONE
            view.findViewById<ProgressBar>(R.id.progressBar)?.visibility =  View.VISIBLE


            // These requests run in parallel, and their responses can arrive in any order.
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
                // Any exception waits two seconds on the calling thread and calls loading again,
                // with no cap on attempts.
                TimeUnit.SECONDS.sleep(2)
                loading()
            } catch (e: Exception) {
                e.printStackTrace()

            }
        }
    }

    private fun loadBanners() {
        apiService.getBanners("LV", location.longitude, location.latitude)
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .unsubscribeOn(Schedulers.io())
            .subscribe(object : RetrofitSubscriber<Base<String>>() {
                override fun onNext(response: Base<String>) {
                    // Banners are kept in the companion object, so they outlive this fragment
                    // instance.
                    banners = response.banners
                    setBanners(response.banners)
                }

                override fun onError(e: Throwable) {
                    e.printStackTrace()
                    if (e is SocketTimeoutException) {
                        // A timeout retries at once, with no limit on the number of retries.
                        loadBanners()
                    } else if (e is UnknownHostException) {
                        try {
                            // This keeps a second copy of the dialog from being stacked on top.
                            if (alert?.isShowing == true) return
                            // The dialog is shown only while its activity is not finishing. A
                            // context that is not an AppCompatActivity makes the cast throw, which
                            // the catch below absorbs.
                            if (alert?.context != null && !(alert?.context as AppCompatActivity).isFinishing)
                                alert?.show()
                        } catch (ex: Exception) {
                            ex.printStackTrace()
                        }
                    } else {
                        // Other errors still count toward isDoneAll, so this request ends as
                        // finished and the refresh indicator stops.
                        isDoneAll++
                        hideProgressBar()
                        view.findViewById<SwipeRefreshLayout>(
                            R.id.swipeRefreshLayout
                        )?.isRefreshing = false
                    }
                }
            })
    }

}
