/*
 * Opens a single stamp, and marks or unmarks it as a favourite; each action is one network call
 * whose result reaches the view on the main thread. All three methods follow the same pattern:
 * subscribe on an IO thread and observe on the main thread. A socket timeout resends the call at
 * once, an unresolved host shows a non-cancellable retry dialog, and any other error goes to
 * RetrofitSubscriber's own onError. The favourite calls report success only when the response
 * body's status equals "1".
 */
package sylatro.ua.qfer.presenter.impl

import android.content.Context
import android.support.v7.app.AlertDialog
import sylatro.ua.qfer.network.RetrofitSubscriber
import sylatro.ua.qfer.presenter.StampPresenter
import sylatro.ua.qfer.response.Base
import sylatro.ua.qfer.response.Stamp
import sylatro.ua.qfer.utils.TempDataStorage
import sylatro.ua.qfer.view.StampView
import retrofit2.Response
import java.net.SocketTimeoutException
import java.net.UnknownHostException
import rx.android.schedulers.AndroidSchedulers
import rx.schedulers.Schedulers

class StampPresenterImpl(val context: Context, val view: StampView) : BasePresenter(context), StampPresenter {

    /**
     * stampId may be null; it is forwarded as is to apiService.openStamp and to every retry, and
     * the loaded stamp reaches the view through offerLoaded.
     */
    override fun openStamp(stampId: Int?) {
        val subscription = apiService.openStamp(stampId)
        subscription.subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .unsubscribeOn(Schedulers.io())
                .subscribe(object : RetrofitSubscriber<Stamp>() {
                    override fun onNext(response: Stamp) {
                        view?.offerLoaded(response)
                    }

                    override fun onError(throwable: Throwable) {
                        if (throwable is SocketTimeoutException) {
                            openStamp(stampId)
                        } else if (throwable is UnknownHostException) {
                            AlertDialog.Builder(context)
                                    .setMessage(TempDataStorage.localization?.localization?.get("notification.connectivity"))
                                    .setCancelable(false)
                                    .setPositiveButton(TempDataStorage.localization?.localization?.get("prompt_retry")) { dialog, i ->
                                        openStamp(stampId)
                                        dialog.dismiss()
                                    }.show()
                        } else {
                            // Errors other than a timeout or an unresolved host fall back to the
                            // handling in RetrofitSubscriber instead of notifying the view, unlike
                            // the stamp list load.
                            super.onError(throwable)
                        }
                    }
                })
    }

    override fun favourite(stampId: Int?) {
        // The first argument is always null here, so only the stamp id identifies what to
        // favourite.
        val subscription = apiService.favourite(null, stampId)
        subscription.subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .unsubscribeOn(Schedulers.io())
                .subscribe(object : RetrofitSubscriber<Response<Base<String>>>() {
                    override fun onNext(response: Response<Base<String>>) {
                        // Retrofit's body() is null when the HTTP status is not successful.
                        val body = response.body()

                        // Only a status of "1" counts as success. A null body or any other status
                        // is ignored silently, so the view gets neither favourited() nor an error.
                        if ("1" == body?.status) {
                            view.favourited()
                        }
                    }

                    override fun onError(throwable: Throwable) {
                        if (throwable is SocketTimeoutException) {
                            favourite(stampId)
                        } else if (throwable is UnknownHostException) {
                            AlertDialog.Builder(context)
                                    .setMessage(TempDataStorage.localization?.localization?.get("notification.connectivity"))
                                    .setCancelable(false)
                                    .setPositiveButton(TempDataStorage.localization?.localization?.get("prompt_retry")) { dialog, i ->
                                        favourite(stampId)
                                        dialog.dismiss()
                                    }.show()
                        } else {
                            super.onError(throwable)
                        }
                    }
                })
    }

    override fun unfavourite(stampId: Int?) {
        // Mirrors favourite() but calls apiService.unfavourite, again passing null as the first
        // argument.
        val subscription = apiService.unfavourite(null, stampId)
        subscription.subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .unsubscribeOn(Schedulers.io())
                .subscribe(object : RetrofitSubscriber<Response<Base<String>>>() {
                    override fun onNext(response: Response<Base<String>>) {
                        val body = response.body()

                        // Same success rule as favourite: only status "1" calls unfavourited().
                        // Anything else, including an HTTP error with a null body, is dropped
                        // without notice.
                        if ("1" == body?.status) {
                            view.unfavourited()
                        }
                    }

                    override fun onError(throwable: Throwable) {
                        // A timeout retries with the same stampId, so the request is resent
                        // unchanged.
                        if (throwable is SocketTimeoutException) {
                            unfavourite(stampId)
                        } else if (throwable is UnknownHostException) {
                            AlertDialog.Builder(context)
                                    .setMessage(TempDataStorage.localization?.localization?.get("notification.connectivity"))
                                    .setCancelable(false)
                                    .setPositiveButton(TempDataStorage.localization?.localization?.get("prompt_retry")) { dialog, i ->
                                        unfavourite(stampId)
                                        dialog.dismiss()
                                    }.show()
                        } else {
                            super.onError(throwable)
                        }
                    }
                })
    }

}
