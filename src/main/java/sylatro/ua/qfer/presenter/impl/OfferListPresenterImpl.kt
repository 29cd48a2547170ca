/*
 * Fetches one page of offers for a location, narrowed by a filter string and sorted by orderType,
 * and hands the result to OfferListView. The request runs on the IO scheduler and its result
 * arrives on the main thread. A timeout re-issues the identical request at once, and an unknown
 * host waits behind a retry dialog. Every other failure ends in offerLoadedError on the view.
 */
package sylatro.ua.qfer.presenter.impl

import android.content.Context
import android.support.v7.app.AlertDialog
import sylatro.ua.qfer.network.RetrofitSubscriber
import sylatro.ua.qfer.presenter.OfferListPresenter
import sylatro.ua.qfer.response.OfferObject
import sylatro.ua.qfer.utils.TempDataStorage
import sylatro.ua.qfer.view.OfferListView
import rx.android.schedulers.AndroidSchedulers
import rx.schedulers.Schedulers
import java.net.SocketTimeoutException
import java.net.UnknownHostException

class OfferListPresenterImpl(val context: Context, val view: OfferListView) : BasePresenter(context), OfferListPresenter {

    override fun getLocationOffer(locationId: Int, filter: String, page: Int, orderType: String) {
        apiService.getLocationOffer(locationId, filter, page, orderType)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .unsubscribeOn(Schedulers.io())
                .subscribe(object : RetrofitSubscriber<OfferObject>() {
                    override fun onNext(response: OfferObject) {
                        view?.offerLoaded(response)
                    }

                    override fun onError(e: Throwable) {
                        if (e is SocketTimeoutException) {
                            // Retry silently on timeout
                            getLocationOffer(locationId, filter, page, orderType)
                        } else if (e is UnknownHostException) {
                            // The message and button text come from chained safe calls, so each is
                            // null when TempDataStorage.localization, its map or the key is
                            // missing. Because setCancelable(false) is set, back and outside taps
                            // cannot close the dialog, and the positive button is the only way
                            // out; it re-runs the request before dismissing.
                            AlertDialog.Builder(context)
                                    .setMessage(TempDataStorage.localization?.localization?.get("notification.connectivity"))
                                    .setCancelable(false)
                                    .setPositiveButton(TempDataStorage.localization?.localization?.get("prompt_retry"), { di, i ->
                                        getLocationOffer(locationId, filter, page, orderType)
                                        di.dismiss()
                                    }).show()
                        } else {
                            view?.offerLoadedError()
                        }
                    }
                })
    }
}
