/*
 * Handles the reply of the followed-companies request for the dashboard fragment. On success it
 * starts a separate profile request, caches the companies and hands them over, and may show a
 * closed-orders alert. It logs each first-open analytics event once, using flags saved through
 * Util. It then either opens ChooseLocationFragment for an empty dashboard or stays, and loads
 * newly available companies in both cases. On failure, a timeout calls getFollowed again, an
 * unknown host shows the fragment's alert, and any other error bumps isDoneAll and stops the
 * progress bar and refresh spinner.
 */
package sylatro.ua.qfer.fragment

import com.amplitude.api.Amplitude
import java.net.SocketTimeoutException
import java.net.UnknownHostException
import java.util.Calendar
import java.util.concurrent.TimeUnit
import sylatro.ua.qfer.R
import sylatro.ua.qfer.network.RetrofitSubscriber
import sylatro.ua.qfer.response.Companies
import sylatro.ua.qfer.response.User
import sylatro.ua.qfer.utils.TempDataStorage
import sylatro.ua.qfer.utils.Util
import android.support.v4.widget.SwipeRefreshLayout
import android.support.v7.app.AppCompatActivity
import rx.android.schedulers.AndroidSchedulers
import rx.schedulers.Schedulers

class FollowedCompaniesSubscriber(private val fragment: DashboardFragment, private val formattedDate: String) : RetrofitSubscriber<Companies>() {
    /**
     * A timeout hands control back to fragment.getFollowed, and no retry count is kept here; only
     * the last branch increments isDoneAll.
     */
    override fun onError(e: Throwable) {
        when (e) {
            is SocketTimeoutException -> fragment.getFollowed()
            is UnknownHostException -> {
                try {
                    // The alert is shown only if it is not already showing and its activity is not
                    // finishing; any exception here is only printed.
                    if (fragment.alert != null && fragment.alert!!.isShowing) {
                    } else {
                        if (fragment.alert?.context != null && !(fragment.activity as AppCompatActivity).isFinishing) {
                            fragment.alert?.show()
                        }
                    }
                } catch (e: Exception) {
                    e.printStackTrace()
                }
            }
            else -> {
                fragment.isDoneAll = fragment.isDoneAll + 1
                fragment.hideProgressBar()
                // view!! requires the fragment to still have its view; the ?.let only covers a
                // missing SwipeRefreshLayout.
                fragment.view!!.findViewById<SwipeRefreshLayout>(R.id.swipeRefreshLayout)?.let {
                    it.isRefreshing = false
                }
            }
        }
    }

    override fun onNext(response: Companies) {

        // Fired without waiting: the rest of onNext continues at once. When the profile arrives,
        // it updates TempDataStorage.user and the fragment's labels; errors from this request are
        // ignored.
        fragment.apiService.getProfile().subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread()).unsubscribeOn(Schedulers.io())
                .subscribe(object : RetrofitSubscriber<User>() {
                    override fun onNext(resp: User) {
                        TempDataStorage.user = resp
                        fragment.setLabels()
                    }

                    override fun onError(e: Throwable) {

                    }

                })

        // Kept in a field reached through the class name, which FollowClickListener sets back to
        // null after a successful follow.
        DashboardFragment.followCompanies = response
        fragment.setFollows(response)

        // The alert needs some companies not accepting orders and more than one whole hour since
        // the saved last-closed time. toHours truncates, so a gap of 1 h 59 min gives 1 and shows
        // nothing, while 2 h gives 2 and shows it.
        if (response.notAcceptingOrders?.isNotEmpty() == true) {
            val currentTime = Calendar.getInstance()
            val lastClosed = Util.loadLastClosed(fragment.context)
            val diff = currentTime.timeInMillis - lastClosed
            val hours = TimeUnit.MILLISECONDS.toHours(diff)
            if (hours > 1)
                fragment.showQferClosedAlert(response.notAcceptingOrders)
        }

        if (!response.isCompanyToFollow && response.companies.isEmpty()) {
            Amplitude.getInstance().logEvent("Open_Dashboard_Without_Content")
            // Each flag is saved right after its event is logged, so each first-open event fires
            // only while its stored flag is unset.
            if (Util.loadFirstOpenWithoutContent(fragment.activity).not())
            {
                if (response.companies.size>0){
                    if (Util.loadFirstOpenWithFollow(fragment.activity).not()){
                        Amplitude.getInstance().logEvent("First_Open_Dashboard_With_Favorites")
                        Util.saveFirstOpenWithFollow(fragment.activity,true)
                    }
                }
                else
                {
                    if (Util.loadFirstOpenWithoutFollow(fragment.activity).not()){
                        Amplitude.getInstance().logEvent("First_Open_Dashboard_Without_Favorites")
                        Util.saveFirstOpenWithoutFollow(fragment.activity,true)
                    }
                }
                Amplitude.getInstance().logEvent("First_Open_Dashboard_Without_Content")
                (Util.saveFirstOpenWithoutContent(fragment.activity,true))
            }
            fragment.stopLoading()
            // Pushes ChooseLocationFragment only when the last fragment is not already one, so
            // repeated empty replies don't stack copies; the back stack entry lets Back undo the
            // replace.
            if ((fragment.activity?.supportFragmentManager?.fragments?.last() is ChooseLocationFragment).not()) {
                val favoriteBrandsFragment = ChooseLocationFragment.newInstance(true)
                fragment.activity!!.supportFragmentManager.beginTransaction()
                        .replace(android.R.id.content, favoriteBrandsFragment)
                        .addToBackStack(favoriteBrandsFragment.tag)
                        .commit()
            }
        } else {
            // Reached when there is a company to follow or the followed list is non-empty; the
            // first-open bookkeeping mirrors the branch above but uses the with-content flag.
            Amplitude.getInstance().logEvent("Open_Dashboard_With_Content")
            if (Util.loadFirstOpenWithContent(fragment.activity).not())
            {
                if (response.companies.size>0){
                    if (Util.loadFirstOpenWithFollow(fragment.activity).not()){
                        Amplitude.getInstance().logEvent("First_Open_Dashboard_With_Favorites")
                        Util.saveFirstOpenWithFollow(fragment.activity,true)
                    }
                }
                else
                {
                    if (Util.loadFirstOpenWithoutFollow(fragment.activity).not()){
                        Amplitude.getInstance().logEvent("First_Open_Dashboard_Without_Favorites")
                        Util.saveFirstOpenWithoutFollow(fragment.activity,true)
                    }
                }
                Amplitude.getInstance().logEvent("First_Open_Dashboard_With_Content")
                Util.saveFirstOpenWithContent(fragment.activity,true)
            }
        }

        // Runs after either branch, so new companies are loaded with the constructor's
        // formattedDate even when ChooseLocationFragment was just opened.
        if (response.isNewCompaniesAvailable)
            fragment.loadAvailableCompanies(formattedDate)
    }

}
