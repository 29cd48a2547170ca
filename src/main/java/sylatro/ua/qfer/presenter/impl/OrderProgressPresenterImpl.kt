/*
 * Tracks one order's progress: it polls the server for the order status and passes timing and
 * cashback data to the view, or passes a failure reason when the response carries an error body.
 * It also asks the server to share an order. Both requests run on the IO scheduler and deliver on
 * the main thread, so the view calls, dialogs and the Handler below all run there. Each method
 * handles a socket timeout by calling itself again, shows a non-cancelable retry dialog on an
 * unknown host, and passes other errors to the RetrofitSubscriber base. A successful share also
 * starts a profile reload through a new ProfilePresenterImpl.
 */
package sylatro.ua.qfer.presenter.impl

import android.content.Context
import android.os.Handler
import android.support.v4.app.Fragment
import android.support.v7.app.AlertDialog
import com.google.gson.Gson
import java.net.SocketTimeoutException
import java.net.UnknownHostException
import sylatro.ua.qfer.network.RetrofitSubscriber
import sylatro.ua.qfer.presenter.OrderProgressPresenter
import sylatro.ua.qfer.response.Base
import sylatro.ua.qfer.utils.TempDataStorage
import sylatro.ua.qfer.view.OrderProgressView
import retrofit2.Response
import rx.android.schedulers.AndroidSchedulers
import rx.schedulers.Schedulers

/**
 * The delayed poll in getOrderStatus casts view to Fragment, so if the view is not a Fragment, no
 * further poll request is ever made.
 */
class OrderProgressPresenterImpl (val context: Context, val view: OrderProgressView): BasePresenter (context), OrderProgressPresenter {

    override fun getOrderStatus(orderId: Int){
        apiService.getOrderStatus(orderId)
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .unsubscribeOn(Schedulers.io())
            .subscribe(object : RetrofitSubscriber<Response<Base<String>>>() {
                override fun onError(e: Throwable) {
                    // A timeout retries at once, with no delay and no limit on attempts. Errors
                    // other than timeout or unknown host go to the base subscriber handling.
                    if (e is SocketTimeoutException) {
                        getOrderStatus(orderId)
                    } else if (e is UnknownHostException) {
                        // Any exception while building or showing the dialog is only printed, and
                        // the request is then not retried. shareOrder shows its dialog without
                        // this guard.
                        try {
                            AlertDialog.Builder(context)
                                .setMessage(TempDataStorage.localization?.localization?.get("notification.connectivity"))
                                .setCancelable(false)
                                .setPositiveButton(TempDataStorage.localization?.localization?.get("prompt_retry")) { dialog, id ->
                                    getOrderStatus(orderId)
                                    dialog.dismiss()
                                }.show()
                        } catch (e1: Exception) {
                            e1.printStackTrace()
                        }

                    } else {
                        super.onError(e)
                    }
                }

                override fun onNext(response: Response<Base<String>>) {
                    // With Retrofit, an error body means a non-successful HTTP response. It is
                    // parsed as Base with a fresh Gson adapter, and only its reason is used, so
                    // nothing is shown when reason is null.
                    if (null != response.errorBody()) {
                        Gson().getAdapter(Base::class.java).fromJson(response.errorBody()!!.string()).reason?.let {
                            view.showPaymentUnsuccessfullFragment(it)
                        }
                    } else {
                        // The status counts as ready only with a non-empty code and a non-null
                        // leftSeconds. For example, code "A1" with leftSeconds 0 shows the result,
                        // while code "" or a null body falls to the polling branch.
                        if (!response.body()?.code.isNullOrEmpty() && response.body()?.leftSeconds != null) {
                            response.body()?.let { body ->
                                body.code?.let { code ->
                                    view.resultStartCheckStatus(body.leftSeconds, body.totalSeconds, body.deliverySeconds, code, body.shareCashback)
                                }
                            }
                        }else {
                            // No order code yet: poll the status again later
                            val handler = Handler()

                            // Handler() binds to the current looper, which is the main thread
                            // because of observeOn. 15000 ms is a 15 s wait between polls, which
                            // go on while the screen has its view; it asks again when it shows.
                            handler.postDelayed({
                                    if ((view as? Fragment)?.view != null) getOrderStatus(orderId)
                                } , 15000)
                        }
                    }
                }
            })
    }

    override fun shareOrder(orderId: Int?) {
        apiService.shareOrder(orderId)
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .unsubscribeOn(Schedulers.io())
            .subscribe(object : RetrofitSubscriber<Base<String>>() {
                override fun onError(e: Throwable) {
                    if (e is SocketTimeoutException) {
                        shareOrder(orderId)
                    } else if (e is UnknownHostException) {
                        AlertDialog.Builder(context)
                            .setMessage(TempDataStorage.localization?.localization?.get("notification.connectivity"))
                            .setCancelable(false)
                            .setPositiveButton(TempDataStorage.localization?.localization?.get("prompt_retry")) { dialog, id ->
                                shareOrder(orderId)
                                dialog.dismiss()
                            }.show()
                    } else {
                        super.onError(e)
                    }
                }

                override fun onNext(response: Base<String>) {
                    // Only status "1" counts as shared; any other status is dropped without
                    // telling the view.
                    if(response.status == "1") {
                        view.orderShared()
                        // This presenter gets a null view, so on success it only refreshes
                        // TempDataStorage.user and calls back no view.
                        ProfilePresenterImpl(context, null).getProfile()
                    }
                }
            })
    }

}
