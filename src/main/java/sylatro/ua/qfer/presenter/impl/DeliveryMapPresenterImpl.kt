/*
 * Looks up the nearest delivery locations for a company at given coordinates, and reverse-geocodes
 * coordinates into an address for the map view. Each request runs on the IO scheduler and reports
 * back on the main thread. A server message, or an error message, goes to the view as a toast
 * instead of data. A lost connection shows a non-cancellable retry dialog that re-runs the same
 * call with the same arguments.
 */
package sylatro.ua.qfer.presenter.impl

import android.content.Context
import android.content.DialogInterface
import android.support.v7.app.AlertDialog
import java.net.SocketTimeoutException
import java.net.UnknownHostException
import sylatro.ua.qfer.network.RetrofitSubscriber
import sylatro.ua.qfer.presenter.DeliveryMapPresenter
import sylatro.ua.qfer.response.Base
import sylatro.ua.qfer.response.Closest
import sylatro.ua.qfer.utils.TempDataStorage
import sylatro.ua.qfer.view.DeliveryMapPresenterView
import rx.android.schedulers.AndroidSchedulers
import rx.schedulers.Schedulers

class DeliveryMapPresenterImpl(val context: Context, val view: DeliveryMapPresenterView) : BasePresenter(context), DeliveryMapPresenter {

    /**
     * The request always sends the literal "DELIVERY" as the order type. orderType is only passed
     * along into the retry calls.
     */
    override fun closest(companyId: Int,
                         orderType: String,
                         longitude: Double,
                         latitude: Double) {
        apiService.closest(companyId, "DELIVERY", longitude, latitude)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .unsubscribeOn(Schedulers.io())
                .subscribe(object : RetrofitSubscriber<Closest>() {
                    override fun onNext(response: Closest) {
                        // A null or empty message means the lookup succeeded, so the locations go
                        // to checkOpenedLocation. Any other message is shown as a toast and the
                        // locations are ignored.
                        if (response.message.isNullOrEmpty()) {
                            view.checkOpenedLocation(response.locations)
                        } else {
                            view.showToast(response.message ?: "")
                        }
                    }
                    // A timeout re-issues the lookup immediately with the same arguments. Other
                    // errors, apart from unknown hosts, show the exception message as a toast, or
                    // an empty toast when the message is null.
                    override fun onError(e: Throwable) {
                        when (e) {
                            is SocketTimeoutException -> closest(companyId, orderType, longitude, latitude)
                            is UnknownHostException ->
                                AlertDialog.Builder(context)
                                        .setMessage(TempDataStorage.localization?.localization?.get("notification.connectivity"))
                                        .setCancelable(false)
                                        .setPositiveButton(TempDataStorage.localization?.localization?.get("prompt_retry"),
                                                object : DialogInterface.OnClickListener {
                                                    // Retries with the original company, order type and
                                                    // coordinates, then closes the dialog.
                                                    override fun onClick(dialog: DialogInterface, which: Int) {
                                                        closest(companyId, orderType, longitude, latitude)
                                                        dialog.dismiss()
                                                    }
                                                })
                                        .show()
                            else -> view.showToast(e.message ?: "")
                        }
                    }
                })
    }

    /**
     * A null address in the response reaches the view as an empty string, so setAddress is always
     * called on success.
     */
    override fun geocodeAddress(longitude: Double, latitude: Double) {
        apiService.geocodeAddress(longitude, latitude)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .unsubscribeOn(Schedulers.io())
                .subscribe(object : RetrofitSubscriber<Base<String>>() {
                    override fun onNext(response: Base<String>) {
                        view.setAddress(response.address ?: "")
                    }

                    // Only UnknownHostException is handled here. Timeouts and every other error
                    // produce no retry and no view update.
                    override fun onError(e: Throwable) {
                        when (e) {
                            is UnknownHostException ->
                                AlertDialog.Builder(context)
                                        .setMessage(TempDataStorage.localization?.localization?.get("notification.connectivity"))
                                        .setCancelable(false)
                                        .setPositiveButton(TempDataStorage.localization?.localization?.get("prompt_retry"),
                                                object : DialogInterface.OnClickListener {
                                                    // Retries the geocode for the same coordinates, then
                                                    // closes the dialog.
                                                    override fun onClick(dialog: DialogInterface, which: Int) {
                                                        geocodeAddress(longitude, latitude)
                                                        dialog.dismiss()
                                                    }
                                                })
                                        .show()
                        }
                    }
                })
    }
}
