/*
 * Fetches one page of menu items for a location and category in the given order and passes it to
 * MenuListView. Failures are split three ways in onError. A timeout repeats the same request. An
 * unknown host shows a blocking dialog whose button repeats it. Anything else is reported to the
 * view as a load error. Each retry calls getLocationMenuItem again with the original arguments, so
 * it starts a new subscription.
 */
package sylatro.ua.qfer.presenter.impl

import android.content.Context
import android.support.v7.app.AlertDialog
import sylatro.ua.qfer.network.RetrofitSubscriber
import sylatro.ua.qfer.presenter.MenuListPresenter
import sylatro.ua.qfer.response.OfferObject
import sylatro.ua.qfer.utils.TempDataStorage
import sylatro.ua.qfer.view.MenuListView
import rx.android.schedulers.AndroidSchedulers
import rx.schedulers.Schedulers
import java.net.SocketTimeoutException
import java.net.UnknownHostException

class MenuListPresenterImpl(val context: Context, val view: MenuListView) : BasePresenter(context), MenuListPresenter {

    override fun getLocationMenuItem(locationId: Int, categoryId: Int, page: Int, orderType: String) {
        // The request runs on an IO thread, and observeOn moves onNext and onError to the main
        // thread, which both the view callbacks and the AlertDialog below need.
        apiService.getLocationMenuItem(locationId, categoryId, page, orderType)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .unsubscribeOn(Schedulers.io())
                .subscribe(object : RetrofitSubscriber<OfferObject>() {
                    override fun onNext(response: OfferObject) {
                        view?.menuLoaded(response)
                    }

                    override fun onError(e: Throwable) {
                        if (e is SocketTimeoutException) {
                            // Retry silently on timeout
                            getLocationMenuItem(locationId, categoryId, page, orderType)
                        } else if (e is UnknownHostException) {
                            AlertDialog.Builder(context)
                                    .setMessage(TempDataStorage.localization?.localization?.get("notification.connectivity"))
                                    .setCancelable(false)
                                    .setPositiveButton(TempDataStorage.localization?.localization?.get("prompt_retry"), { di, i ->
                                        getLocationMenuItem(locationId, categoryId, page, orderType)
                                        di.dismiss()
                                    }).show()
                        } else {
                            view?.menuLoadedError()
                        }
                    }
                })
    }
}
