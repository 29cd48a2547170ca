/*
 * Loads one page of stamps for a location and hands the result to the view on the main thread. The
 * request runs on an IO thread. A socket timeout resends it at once, an unresolved host asks the
 * user to retry, and any other error reports a load failure to the view.
 */
package sylatro.ua.qfer.presenter.impl

import android.content.Context
import android.support.v7.app.AlertDialog
import sylatro.ua.qfer.network.RetrofitSubscriber
import sylatro.ua.qfer.presenter.StampListPresenter
import sylatro.ua.qfer.response.OfferObject
import sylatro.ua.qfer.utils.TempDataStorage
import sylatro.ua.qfer.view.StampListView
import java.net.SocketTimeoutException
import java.net.UnknownHostException
import rx.android.schedulers.AndroidSchedulers
import rx.schedulers.Schedulers

class StampListPresenterImpl(val context: Context, val view: StampListView) : BasePresenter(context), StampListPresenter {

    /**
     * The four arguments go unchanged to apiService.getLocationStamp, and every retry below reuses
     * them, so a retried request asks for the same page, filter and order.
     */
    override fun getLocationStamp(locationId: Int, filter: String, page: Int, orderType: String) {
        val subscription = apiService.getLocationStamp(locationId, filter, page, orderType)
        subscription.subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .unsubscribeOn(Schedulers.io())
                .subscribe(object : RetrofitSubscriber<OfferObject>() {
                    override fun onNext(response: OfferObject) {
                        view?.stampLoaded(response)
                    }

                    override fun onError(throwable: Throwable) {
                        // A timeout resends the identical request straight away without telling
                        // the user.
                        if (throwable is SocketTimeoutException) {
                            getLocationStamp(locationId, filter, page, orderType)
                        } else if (throwable is UnknownHostException) {
                            // The dialog cannot be cancelled by the back button or an outside
                            // touch. Only its retry button closes it, after resending the request.
                            AlertDialog.Builder(context).setMessage(TempDataStorage.localization?.localization?.get("notification.connectivity")).setCancelable(false).setPositiveButton(TempDataStorage.localization?.localization?.get("prompt_retry")) { dialog, i ->
                                getLocationStamp(locationId, filter, page, orderType)
                                dialog.dismiss()
                            }.show()
                        } else {
                            view?.stampLoadedError()
                        }
                    }
                })
    }

}
