package sylatro.ua.qfer.fragment

import android.location.Location
import android.support.v7.app.AlertDialog
import android.support.v7.app.AppCompatActivity
import android.support.v7.widget.LinearLayoutManager
import android.view.View
import android.view.ViewTreeObserver
import java.net.SocketTimeoutException
import java.net.UnknownHostException
import java.util.Formatter
import java.util.Locale
import sylatro.ua.qfer.adapter.CompanyAdapter
import sylatro.ua.qfer.adapter.FollowCompanyAdapter
import sylatro.ua.qfer.event.UpdateFavorites
import sylatro.ua.qfer.network.RetrofitSubscriber
import sylatro.ua.qfer.response.Companies
import sylatro.ua.qfer.utils.TempDataStorage
import kotlinx.android.synthetic.main.fragment_dashboard.view.*
import org.greenrobot.eventbus.Subscribe
import rx.android.schedulers.AndroidSchedulers
import rx.schedulers.Schedulers

// Loads the with-delivery, popular and new company lists from the API, and shows or hides
// their sections and lists on screen.
class DashboardFragment : BaseFragment() {
    var adapter: FollowCompanyAdapter? = null
    private var alert: AlertDialog? = null
    /**
     * Bumped once when each list finishes, whether it loaded, came back empty or failed with an
     * error other than a timeout or unknown host. Those two errors never bump it.
     */
    private var isDoneAll = 0
    /**
     * A new Location reports 0.0 for latitude and longitude. The requests below send whatever
     * values it holds.
     */
    private var location = Location("myLocation")

    /**
     * Kept in the companion object, so the last responses outlive this fragment instance and are
     * shared by all of them.
     */
    companion object {
        var withDeliveryCompanies: Companies? = null
        private var popularCompanies: Companies? = null
        private var newCompanies: Companies? = null
    }

    private fun getWithDelivery() {
        // Runs on the io scheduler, but results are delivered on the main thread because the
        // callbacks change views.
        apiService.getPopularCompanies(location.longitude, location.latitude, "WITH_DELIVERY", TempDataStorage.isCustomLocation, 1, TempDataStorage.countryCode)
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .unsubscribeOn(Schedulers.io())
            .subscribe(object : RetrofitSubscriber<Companies>() {
                override fun onNext(response: Companies) {
                    withDeliveryCompanies = response
                    if (!response.alertText.isNullOrEmpty()) {
                        // All callbacks use view!!, so they throw if a response arrives after the
                        // fragment's view is gone.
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
                        // A timeout here calls getUserOffers() rather than repeating this request.
                        getUserOffers()
                    } else if (e is UnknownHostException) {
                        try {
                            // Returns early so a dialog that is already showing is not shown
                            // again.
                            if (alert != null && alert!!.isShowing) {
                                return
                            }

                            // The cast throws if the alert's context is not an AppCompatActivity.
                            // The catch below handles that.
                            if (alert?.context != null) {
                                if (!(alert?.context as AppCompatActivity).isFinishing) {
                                    alert?.show()
                                }
                            }
                        } catch (e: Exception) {
                            e.printStackTrace()
                        }
                    } else {
                        view!!.withDeliverySection?.visibility = View.GONE
                        isDoneAll++
                        hideProgressBar()
                        view!!.swipeRefreshLayout?.isRefreshing = false
                    }
                }
            })
    }

    /**
     * EventBus handler that reloads the followed companies whenever favorites change.
     */
    @Subscribe
    fun updateFavorites(updateFavorites: UpdateFavorites) {
        getFollowed()
    }

    private fun getPopularCompanies() {
        apiService.getPopularCompanies(location.longitude, location.latitude, "POPULAR", TempDataStorage.isCustomLocation, 1, TempDataStorage.countryCode)
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .unsubscribeOn(Schedulers.io())
            .subscribe(object : RetrofitSubscriber<Companies>() {
                override fun onNext(response: Companies) {
                    popularCompanies = response
                    setPopularCompanies(response)
                }

                override fun onError(e: Throwable) {
                    if (e is SocketTimeoutException) {
                        // Retries with no limit, so each further timeout sends another request.
                        getPopularCompanies()
                    } else if (e is UnknownHostException) {
                        try {
                            if (alert != null && alert!!.isShowing) {
                                return
                            }
                            if (alert?.context != null) {
                                if (!(alert?.context as AppCompatActivity).isFinishing) {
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

    private fun setPopularCompanies(response: Companies) {
        if (!response.companies.isNullOrEmpty()) {
            // When companies is non-empty, page and hasNext must be non-null, or !! throws.
            if (response.page?.hasNext!!) {
                view!!.showAllPopularCompanies?.visibility = View.VISIBLE
                view!!.showAllPopular?.visibility = View.VISIBLE
                view!!.seeAllPopularLabel?.text = TempDataStorage.localization?.localization?.get("pay.order.lister.companies.see.all")
                // Fills the "available" template with the total. For example, "%s available" with
                // totalAvailable 42 gives "42 available" in the default locale.
                view!!.seeAllPopularCount?.text = Formatter(StringBuilder(), Locale.getDefault())
                    ?.format(TempDataStorage.localization?.localization?.get("pay.order.lister.companies.available"), response.totalAvailable.toString())
                    ?.toString()
            } else {
                view!!.showAllPopularCompanies?.visibility = View.GONE
                view!!.showAllPopular?.visibility = View.GONE
            }
            view!!.popularCompaniesList?.layoutManager = LinearLayoutManager(context, LinearLayoutManager.HORIZONTAL, false)
            val adapter = CompanyAdapter(response.companies!!)
            adapter.hasNext = response.page!!.hasNext
            view!!.popularCompaniesList?.adapter = adapter

            // The section is shown and the count bumped only after the list's first layout pass.
            // The count is not bumped when the adapter is set.
            view!!.popularCompaniesList?.viewTreeObserver?.addOnGlobalLayoutListener(
                object : ViewTreeObserver.OnGlobalLayoutListener {
                    override fun onGlobalLayout() {
                        view!!.popularCompaniesSection?.visibility = View.VISIBLE
                        // Removes itself so later layout passes do not bump isDoneAll again.
                        view!!.popularCompaniesList?.viewTreeObserver?.removeOnGlobalLayoutListener(this)
                        view!!.swipeRefreshLayout?.isRefreshing = false

                        isDoneAll++
                        hideProgressBar()
                    }
                })
        } else {
            // An empty or null list still counts as done, so the progress state is updated as on
            // success.
            view!!.popularCompaniesSection?.visibility = View.GONE
            view!!.swipeRefreshLayout?.isRefreshing = false
            isDoneAll++
            hideProgressBar()
        }
    }


    private fun getNewCompanies() {
        apiService.getPopularCompanies(location.longitude, location.latitude, "NEW", TempDataStorage.isCustomLocation, 1, TempDataStorage.countryCode)
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .unsubscribeOn(Schedulers.io())
            .subscribe(object : RetrofitSubscriber<Companies>() {
                override fun onNext(response: Companies) {
                    newCompanies = response
                    setNewCompanies(response)
                }

                override fun onError(e: Throwable) {
                    if (e is SocketTimeoutException) {
                        // Retries with no limit, the same as for the popular list.
                        getNewCompanies()
                    } else if (e is UnknownHostException) {
                        try {
                            if (alert != null && alert!!.isShowing) {
                                return
                            }
                            if (alert?.context != null) {
                                if (!(alert?.context as AppCompatActivity).isFinishing) {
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

    private fun setNewCompanies(response: Companies) {
        if (!response.companies.isNullOrEmpty()) {
            // When companies is non-empty, page and hasNext must be non-null, or !! throws.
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
            adapter.hasNext = response.page?.hasNext
            view!!.newNearYouList?.adapter = adapter

            // As with the popular list, the section becomes visible and counts as done only after
            // the first layout. The listener then removes itself.
            view!!.newNearYouList?.viewTreeObserver?.addOnGlobalLayoutListener(
                object : ViewTreeObserver.OnGlobalLayoutListener {
                    override fun onGlobalLayout() {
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
}
