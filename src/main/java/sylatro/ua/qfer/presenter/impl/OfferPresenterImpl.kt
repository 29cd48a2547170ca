/*
 * Sends favourite and unfavourite requests for an offer and loads a single offer, reporting each
 * success to OfferView. All three calls run on the IO scheduler and deliver results on the main
 * thread. A favourite change counts only when the response body's status equals "1"; a null body
 * or any other status leaves the view untouched. Failures branch by type: in every call, an
 * unknown host shows a non-cancellable dialog whose button repeats the same call. Only favourite
 * also repeats itself on a timeout. All other errors go to RetrofitSubscriber's own onError.
 */
package sylatro.ua.qfer.presenter.impl

import android.content.Context
import android.support.v7.app.AlertDialog
import sylatro.ua.qfer.network.RetrofitSubscriber
import sylatro.ua.qfer.presenter.OfferPresenter
import sylatro.ua.qfer.response.Base
import sylatro.ua.qfer.response.Offer
import sylatro.ua.qfer.utils.TempDataStorage
import sylatro.ua.qfer.view.OfferView
import retrofit2.Response
import rx.android.schedulers.AndroidSchedulers
import rx.schedulers.Schedulers
import java.net.SocketTimeoutException
import java.net.UnknownHostException

class OfferPresenterImpl(val context: Context, val view: OfferView) : BasePresenter(context), OfferPresenter {

    override fun favourite(offerId: Int?) {
        apiService.favourite(offerId, null)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .unsubscribeOn(Schedulers.io())

                .subscribe(object : RetrofitSubscriber<Response<Base<String>>>() {
                    override fun onNext(response: Response<Base<String>>) {
                        // Putting "1" on the left means a null body or null status simply compares
                        // false instead of throwing, so no favourited callback is made.
                        if ("1".equals(response.body()?.status)) {
                            view?.favourited()
                        }
                    }

                    override fun onError(e: Throwable) {
                        if (e is SocketTimeoutException) {
                            // Retry silently on timeout
                            favourite(offerId)
                        } else if (e is UnknownHostException) {
                            // The dialog cannot be closed by back or an outside tap. Its button
                            // calls favourite again with the same offerId before dismissing, and
                            // that new request runs on its own subscription.
                            AlertDialog.Builder(context)
                                    .setMessage(TempDataStorage.localization?.localization?.get("notification.connectivity"))
                                    .setCancelable(false)
                                    .setPositiveButton(TempDataStorage.localization?.localization?.get("prompt_retry"), { di, i ->
                                        favourite(offerId)
                                        di.dismiss()
                                    }).show()
                        } else {
                            // Delegates to the base subscriber, so the view gets no
                            // favourite-specific error callback on this path.
                            super.onError(e)
                        }
                    }
                })
    }

    override fun unfavourite(offerId: Int?) {
        apiService.unfavourite(offerId, null)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .unsubscribeOn(Schedulers.io())

                .subscribe(object : RetrofitSubscriber<Response<Base<String>>>() {
                    override fun onNext(response: Response<Base<String>>) {
                        if ("1".equals(response.body()?.status)) {
                            view?.unfavourited()
                        }
                    }

                    override fun onError(e: Throwable) {
                        // Unlike favourite, a SocketTimeoutException here is not retried; it falls
                        // through to super.onError along with every other error that is not an
                        // unknown host.
                        if (e is UnknownHostException) {
                            AlertDialog.Builder(context)
                                    .setMessage(TempDataStorage.localization?.localization?.get("notification.connectivity"))
                                    .setCancelable(false)
                                    .setPositiveButton(TempDataStorage.localization?.localization?.get("prompt_retry"), { di, i ->
                                        unfavourite(offerId)
                                        di.dismiss()
                                    }).show()
                        } else {
                            super.onError(e)
                        }
                    }
                })
    }

    override fun openOffer(offerId: Int?) {
        apiService.openOffer(offerId)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .unsubscribeOn(Schedulers.io())
                .subscribe(object : RetrofitSubscriber<Offer>() {
                    override fun onNext(response: Offer) {
                        // The loaded Offer goes straight to the view with no status check, unlike
                        // the favourite and unfavourite responses.
                        view?.offerLoaded(response)
                    }

                    override fun onError(e: Throwable) {
                        // Only unknown host is handled here; other errors fall back to
                        // RetrofitSubscriber's handling.
                        if (e is UnknownHostException) {
                            AlertDialog.Builder(context)
                                    .setMessage(TempDataStorage.localization?.localization?.get("notification.connectivity"))
                                    .setCancelable(false)
                                    .setPositiveButton(TempDataStorage.localization?.localization?.get("prompt_retry"), { di, i ->
                                        openOffer(offerId)
                                        di.dismiss()
                                    }).show()
                        } else {
                            super.onError(e)
                        }
                    }
                })
    }
}
