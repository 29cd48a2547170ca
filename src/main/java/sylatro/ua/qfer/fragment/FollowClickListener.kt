/*
 * Sends the list of company ids to follow when a view is clicked. The request runs on the IO
 * scheduler and its reply is handled on the main thread. A successful reply logs an analytics
 * event, clears the shared followed-companies cache, asks the fragment to reload its followed
 * companies and closes the dialog. An unsuccessful response does nothing.
 */
package sylatro.ua.qfer.fragment

import android.support.v7.app.AlertDialog
import android.view.View
import com.amplitude.api.Amplitude
import sylatro.ua.qfer.network.RetrofitSubscriber
import sylatro.ua.qfer.response.Base
import retrofit2.Response
import rx.android.schedulers.AndroidSchedulers
import rx.schedulers.Schedulers

class FollowClickListener(private val fragment: DashboardFragment, private val profileDialog: AlertDialog,
                          private val follows: ArrayList<Int>): View.OnClickListener {
    override fun onClick(v: View?) {
        // Turns the list into the comma-separated form the request takes: [3, 7, 12] becomes "[3,
        // 7, 12]" through contentToString, then "3,7,12" once the brackets and spaces are
        // stripped.
        val strFollowing = follows.toArray().contentToString().replace("[", "").replace("]", "").replace(" ", "")
        fragment.apiService.follow(strFollowing)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .unsubscribeOn(Schedulers.io())
                .subscribe(object : RetrofitSubscriber<Response<Base<String>>>() {
                    override fun onNext(response: Response<Base<String>>) {
                        if (!response.isSuccessful) return
                        Amplitude.getInstance().logEvent("Added_New_Companies_To_Favorites_From_Popup")
                        DashboardFragment.followCompanies = null
                        fragment.getFollowed()
                        profileDialog.dismiss()
                    }
                })
    }
}
