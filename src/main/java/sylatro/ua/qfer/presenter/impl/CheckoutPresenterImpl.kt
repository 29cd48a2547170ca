/*
 * Loads one order by id on an IO thread and delivers it to the CheckoutView on the main thread,
 * with the inherited loading dialog around the request. A timeout retries at once, an unknown host
 * asks the user to retry, and any other error goes to RetrofitSubscriber's own handling.
 */
package sylatro.ua.qfer.presenter.impl

import android.content.Context
import android.support.v7.app.AlertDialog
import sylatro.ua.qfer.network.RetrofitSubscriber
import sylatro.ua.qfer.presenter.CheckoutPresenter
import sylatro.ua.qfer.response.Check
import sylatro.ua.qfer.utils.TempDataStorage
import sylatro.ua.qfer.view.CheckoutView
import rx.android.schedulers.AndroidSchedulers
import rx.schedulers.Schedulers
import java.net.SocketTimeoutException
import java.net.UnknownHostException

class CheckoutPresenterImpl(val context: Context, private val view: CheckoutView)
    : BasePresenter(context), CheckoutPresenter {

    override fun getOrder(orderId: Int) {
        apiService.getOrder(orderId)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .unsubscribeOn(Schedulers.io())
                .doOnSubscribe { startLoading() }
                .doOnCompleted { stopLoading() }
                .subscribe(object : RetrofitSubscriber<Check>() {
                    override fun onNext(response: Check) {
                        // Stopping here as well as in doOnCompleted does no harm, because
                        // stopLoading only dismisses a dialog that is showing.
                        stopLoading()
                        view.setData(response)
                    }

                    override fun onError(e: Throwable) {
                        stopLoading()
                        if (e is SocketTimeoutException) {
                            // Each timeout starts a fresh request with the same orderId. The
                            // stopLoading above has cleared the flag, so the new subscription
                            // shows the dialog again.
                            getOrder(orderId)
                        } else if (e is UnknownHostException) {
                            // An unknown host shows a non-cancellable prompt whose only button
                            // retries. Other errors go to the base handler.
                            AlertDialog.Builder(context)
                                    .setMessage(TempDataStorage.localization?.localization?.get("notification.connectivity"))
                                    .setCancelable(false)
                                    .setPositiveButton(TempDataStorage.localization?.localization?.get("prompt_retry"), { anInterface, _ ->
                                        getOrder(orderId)
                                        anInterface.dismiss()
                                    })
                                    .show()
                        } else {
                            // Any other error gets the base subscriber's default handling, with
                            // the dialog already stopped.
                            super.onError(e)
                        }
                    }
                })
    }
}
