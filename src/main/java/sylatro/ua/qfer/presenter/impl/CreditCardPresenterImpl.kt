/*
 * Sends encrypted card details for an order and turns the server's answer into one view action: an
 * alert, a progress screen or a verification page. It also polls the order's failure status until
 * the server gives a reason. Both requests run on the IO scheduler and deliver results on the
 * Android main thread, so every view call happens on the UI thread. Timeouts, and retries chosen
 * from the connectivity dialog, re-run the same method with the same arguments.
 */
package sylatro.ua.qfer.presenter.impl

import android.content.Context
import android.content.DialogInterface
import android.support.v7.app.AlertDialog
import java.net.SocketTimeoutException
import java.net.UnknownHostException
import sylatro.ua.qfer.network.RetrofitSubscriber
import sylatro.ua.qfer.presenter.CreditCardPresenter
import sylatro.ua.qfer.response.Base
import sylatro.ua.qfer.utils.TempDataStorage
import sylatro.ua.qfer.view.CreditCardView
import rx.android.schedulers.AndroidSchedulers
import rx.schedulers.Schedulers
import retrofit2.Response

class CreditCardPresenterImpl(val context: Context,
                              private val view: CreditCardView,
                              private var directPostLink: String) : BasePresenter(context), CreditCardPresenter {


    /**
     * The response is checked in a fixed order. A non-empty error body shows an alert with that
     * text. Otherwise, a non-empty message or showMessageOnly shows the message. Otherwise, paid
     * opens the progress fragment. Otherwise, a non-empty openUrl is passed to verificate. If none
     * of these hold, nothing is shown. Example: message "", showMessageOnly null, paid false,
     * openUrl "u" leads to verificate("u").
     */
    override fun cardSerializa(cardholderName: String, encryptedCard: String, orderId: Int) {
        apiService.cardSerializa(cardholderName, encryptedCard, orderId)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .unsubscribeOn(Schedulers.io())
                .subscribe(object : RetrofitSubscriber<Response<Base<String>>>() {
                    override fun onNext(response: Response<Base<String>>) {
                        stopLoading()
                        // the error body can only be read once
                        val errorText = response.errorBody()?.string()
                        if (errorText.isNullOrEmpty()) {
                            // A null body or a null showMessageOnly counts as false through the
                            // elvis operator, so only an explicit true forces the message-only
                            // alert.
                            if (!response.body()?.message.isNullOrEmpty() || response.body()?.showMessageOnly ?: false) {
                                view.showAlert(response.body()?.message,
                                        TempDataStorage.localization?.localization?.get("got_it"),
                                        true)
                            } else {
                                // paid is checked before openUrl, so a paid response never opens
                                // the URL even if one is present.
                                if (response.body()?.paid ?: false) {
                                    view.showProgressFragment()
                                } else if (!response.body()?.openUrl.isNullOrEmpty()) {
                                    response.body()?.openUrl?.let { view.verificate(it) }
                                }
                            }
                        } else {
                            view.showAlert(errorText,
                                    TempDataStorage.localization?.localization?.get("got_it"),
                                    false)
                        }
                    }

                    // stopLoading runs before the retry, so a retried request starts without the
                    // loading state from the failed one. Every timeout sends a new identical
                    // request. Errors other than timeouts and unknown hosts go to
                    // RetrofitSubscriber's own handling.
                    override fun onError(e: Throwable) {
                        stopLoading()
                        when (e) {
                            is SocketTimeoutException -> cardSerializa(cardholderName, encryptedCard, orderId)
                            is UnknownHostException ->
                                AlertDialog.Builder(context)
                                        .setMessage(TempDataStorage.localization?.localization?.get("notification.connectivity"))
                                        .setCancelable(false)
                                        .setPositiveButton(TempDataStorage.localization?.localization?.get("prompt_retry"),
                                                object : DialogInterface.OnClickListener {
                                                    // The dialog cannot be cancelled, so retry is the
                                                    // only way to close it, and it re-sends the same
                                                    // card data and order id.
                                                    override fun onClick(dialog: DialogInterface, which: Int) {
                                                        cardSerializa(cardholderName, encryptedCard, orderId)
                                                        dialog.dismiss()
                                                    }
                                                })
                                        .show()
                            else -> super.onError(e)
                        }
                    }
                })
    }

    /**
     * Keeps requesting the failure status until a response carries a reason.
     */
    override fun getOrderFailureStatus(orderId: Int) {
        apiService.getOrderFailureStatus(orderId)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .unsubscribeOn(Schedulers.io())
                .subscribe(object : RetrofitSubscriber<Base<String>>() {
                    // A null or empty reason triggers an immediate new request, with no delay
                    // between polls.
                    override fun onNext(response: Base<String>) {
                        // keep polling until the server reports a reason
                        if (response.reason.isNullOrEmpty()) {
                            getOrderFailureStatus(orderId)
                        } else {
                            // The elvis fallback only satisfies the non-null parameter, because
                            // this branch is reached only when reason is non-empty.
                            view.showPaymentUnsuccessfullFragment(response.reason ?: "")
                        }
                    }

                    // Every error restarts the poll as well, so only a non-empty reason ends the
                    // chain.
                    override fun onError(e: Throwable) {
                        getOrderFailureStatus(orderId)
                    }
                })
    }

}
