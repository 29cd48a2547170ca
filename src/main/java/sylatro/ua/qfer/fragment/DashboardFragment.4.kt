package sylatro.ua.qfer.fragment

import android.location.Location
import android.support.v4.widget.SwipeRefreshLayout
import android.support.v7.app.AlertDialog
import android.support.v7.app.AppCompatActivity
import android.support.v7.widget.LinearLayoutManager
import android.support.v7.widget.RecyclerView
import android.view.View
import android.view.ViewTreeObserver
import android.widget.LinearLayout
import android.widget.RelativeLayout
import android.widget.TextView

import java.net.SocketTimeoutException
import java.net.UnknownHostException
import java.util.Formatter
import java.util.Locale
import sylatro.ua.qfer.R
import sylatro.ua.qfer.adapter.CompanyAdapter
import sylatro.ua.qfer.adapter.FollowCompanyAdapter
import sylatro.ua.qfer.adapter.HorizontalOfferAdapter
import sylatro.ua.qfer.network.RetrofitSubscriber
import sylatro.ua.qfer.response.Companies
import sylatro.ua.qfer.response.OfferObject
import sylatro.ua.qfer.utils.Helper
import sylatro.ua.qfer.utils.TempDataStorage

import rx.android.schedulers.AndroidSchedulers
import rx.schedulers.Schedulers

class DashboardFragment : BaseFragment() {

    var alert: AlertDialog? = null

    /**
     * A new Location holds latitude and longitude 0.0 until they are set. Both the offers request
     * and the distance shown on offers read these values.
     */
    private var location: Location = Location("myLocation")

    var adapter: FollowCompanyAdapter? = null
    /**
     * Count of dashboard sections that have finished, whether shown, hidden or failed. Every path
     * that ends a section increments it exactly once.
     */
    var isDoneAll = 0

    companion object {
        /**
         * Kept in the companion, so the last offers response is shared by all instances and
         * outlives a recreated fragment. It is written only in onNext of getUserOffers.
         */
        private var popularOffers: OfferObject? = null
    }

    fun setFollows(response: Companies?) {
        if (response == null || response.companies.isEmpty() || !response.page?.hasNext!!) {
            this.view?.findViewById<LinearLayout>(R.id.showAlFavorite)?.visibility = View.GONE
        }
        this.view?.findViewById<LinearLayout>(R.id.showAlFavorite)?.visibility = View.VISIBLE
        this.view?.findViewById<RecyclerView>(R.id.followList)!!.layoutManager = LinearLayoutManager(this.context, LinearLayoutManager.HORIZONTAL, false)
        val adapter = FollowCompanyAdapter(response!!.companies, context!!)
        // The follows adapter always gets hasNext false, whatever the response page says. Only the
        // showAlFavorite link reflects the page.
        adapter.hasNext = false
        this.view?.findViewById<RecyclerView>(R.id.followList)?.adapter = adapter
        // Section visibility is updated once the list has been laid out
        this.view?.findViewById<RecyclerView>(R.id.followList)?.viewTreeObserver?.addOnGlobalLayoutListener(object : ViewTreeObserver.OnGlobalLayoutListener {
            override fun onGlobalLayout() {
                if (response.page?.hasNext!!) {
                    this@DashboardFragment.view?.findViewById<LinearLayout>(R.id.showAlFavorite)?.visibility = View.VISIBLE
                } else {
                    this@DashboardFragment.view?.findViewById<LinearLayout>(R.id.showAlFavorite)?.visibility = View.GONE
                }
                this@DashboardFragment.view?.findViewById<RelativeLayout>(R.id.followSection)?.visibility = View.VISIBLE
                this@DashboardFragment.view?.findViewById<SwipeRefreshLayout>(R.id.swipeRefreshLayout)?.isRefreshing = false
                isDoneAll++
                hideProgressBar()
                // The listener removes itself after its first layout pass, so isDoneAll and
                // hideProgressBar run once per call instead of on every later layout.
                this@DashboardFragment.view?.findViewById<RecyclerView>(R.id.followList)?.viewTreeObserver?.removeOnGlobalLayoutListener(this)
            }
        })
    }

    private fun setOffers(response: OfferObject?) {
        if (response != null && !response.offers.isEmpty()) {
            val location = Location("point A")
            // Only the first returned location is used. The distance from this.location to that
            // point is computed once and handed to the adapter for the whole list.
            location.longitude = response.locations?.get(0)?.coordinates?.longitude!!
            location.latitude = response.locations?.get(0)?.coordinates?.latitude!!
            this.view?.findViewById<RecyclerView>(R.id.offerList)?.layoutManager = LinearLayoutManager(this.context, LinearLayoutManager.HORIZONTAL, false)
            val adapter = HorizontalOfferAdapter(context!!, response.offers, Helper.checkDistance(this.location, location),true,0,"", this.location.longitude, this.location.latitude, 0, "")
            adapter.locations = response.locations
            adapter.needBottomButton = false
            // A missing page counts as no further pages.
            adapter.hasNext = response.page?.hasNext ?: false

            this.view?.findViewById<RecyclerView>(R.id.offerList)?.adapter = adapter
            this.view?.findViewById<RecyclerView>(R.id.offerList)?.viewTreeObserver?.addOnGlobalLayoutListener(object : ViewTreeObserver.OnGlobalLayoutListener {
                override fun onGlobalLayout() {
                    if (response.page?.hasNext == true) {
                        this@DashboardFragment.view?.findViewById<TextView>(R.id.showAllOrder)?.visibility = View.VISIBLE
                        this@DashboardFragment.view?.findViewById<LinearLayout>(R.id.showAllOffers)?.visibility = View.VISIBLE
                        this@DashboardFragment.view?.findViewById<TextView>(R.id.seeAllOffersLabel)?.text = TempDataStorage.localization?.localization?.get("pay.order.lister.offers.see.all")
                        // Fills the localized template with the total. For example, a template "%s
                        // available" with totalAvailable 12 gives "12 available".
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
            // With no offers the section is hidden but still counted as done, so the progress bar
            // is not left waiting on it.
            isDoneAll++
            this.view?.findViewById<SwipeRefreshLayout>(R.id.swipeRefreshLayout)?.isRefreshing = false
            hideProgressBar()
            this.view?.findViewById<RelativeLayout>(R.id.orderSection)?.visibility = View.GONE
        }
    }

    private fun setWithDelivery(response: Companies?) {
        if (response!!.companies != null && !response.companies.isEmpty()) {
            this.view?.findViewById<RecyclerView>(R.id.withDeliveryList)?.layoutManager = LinearLayoutManager(this.context, LinearLayoutManager.HORIZONTAL, false)
            val adapter = CompanyAdapter(response.companies, true)
            adapter.hasNext = response.page?.hasNext!!
            this.view?.findViewById<RecyclerView>(R.id.withDeliveryList)?.adapter = adapter
            this.view?.findViewById<RecyclerView>(R.id.withDeliveryList)?.viewTreeObserver?.addOnGlobalLayoutListener(object : ViewTreeObserver.OnGlobalLayoutListener {
                override fun onGlobalLayout() {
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
            // An empty company list counts as a finished section, the same as a laid-out one.
            isDoneAll++
            hideProgressBar()
            this.view?.findViewById<RelativeLayout>(R.id.withDeliverySection)?.visibility = View.GONE
        }
    }

    private fun getUserOffers() {
        // Always requests the first page with filter "ALL", using the stored coordinates and the
        // custom-location flag.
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
                                // A timeout re-issues the same request and does not touch
                                // isDoneAll or the refresh state. The section is counted only when
                                // a later attempt succeeds or fails some other way.
                                getUserOffers()
                            }
                            is UnknownHostException -> {
                                try {
                                    // Leaves onError without counting the section if the dialog is
                                    // already visible, so repeated failures do not stack dialogs.
                                    if (alert != null && alert!!.isShowing) {
                                        return
                                    }
                                    // The dialog is shown only while its activity is not
                                    // finishing, because showing a dialog on a finishing activity
                                    // throws. This path also leaves isDoneAll unchanged.
                                    if (alert?.context != null && !(alert?.context as AppCompatActivity).isFinishing) {
                                        alert?.show()
                                    }
                                } catch (ex: Exception) {
                                    ex.printStackTrace()
                                }
                            }
                            else -> {
                                // Any other error hides the offers section and counts it as done,
                                // so loading can still complete.
                                this@DashboardFragment.view?.findViewById<RelativeLayout>(R.id.orderSection)?.visibility = View.GONE
                                isDoneAll++
                                hideProgressBar()
                                this@DashboardFragment.view?.findViewById<SwipeRefreshLayout>(R.id.swipeRefreshLayout)?.isRefreshing = false
                            }
                        }
                    }
                })
    }
}
