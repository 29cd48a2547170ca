/*
 * Sends the shared basket held in TempDataStorage to the server for three calls (basket
 * synchronization, order purchase and a delivery-fee check), running each request on the io
 * scheduler and handing its result to OrderBucketView on the main thread. The basket goes out as
 * JSON from one Gson instance, and Offer objects in it pass through a private adapter that writes
 * only price, id and quantity. Synchronizing filters the basket lists in place and sets
 * TempDataStorage.companyId, so it changes state that other screens read. Buying branches on the
 * response status and can start a forced synchronization, and unlockPay runs first on every buy
 * response and error. Timeouts in sync and delivery-fee calls restart the request at once, while
 * unknown-host errors open a non-cancelable dialog whose retry button repeats the same call.
 */
package sylatro.ua.qfer.presenter.impl

import android.content.Context
import android.support.v7.app.AlertDialog

import com.amplitude.api.Amplitude
import com.google.gson.GsonBuilder
import com.google.gson.TypeAdapter
import com.google.gson.stream.JsonReader
import com.google.gson.stream.JsonWriter

import java.net.SocketTimeoutException

import sylatro.ua.qfer.event.BucketIsEmpty
import sylatro.ua.qfer.event.RefreshYouOrder
import sylatro.ua.qfer.fragment.BaseFragment
import sylatro.ua.qfer.fragment.OrderBucketFragment
import sylatro.ua.qfer.network.RetrofitSubscriber
import sylatro.ua.qfer.presenter.OrderBucketPresenter
import sylatro.ua.qfer.response.Base
import sylatro.ua.qfer.response.DeliveryFee
import sylatro.ua.qfer.response.MenuItem
import sylatro.ua.qfer.response.Offer
import sylatro.ua.qfer.response.OfferObject
import sylatro.ua.qfer.response.Stamp
import sylatro.ua.qfer.utils.TempDataStorage
import sylatro.ua.qfer.view.OrderBucketView

import org.greenrobot.eventbus.EventBus

import retrofit2.Response

/**
 * The context is passed on to BasePresenter and is also used here to build the connectivity
 * dialogs shown from the error handlers.
 */
class OrderBucketPresenterImpl(val context: Context, val view: OrderBucketView)
    : BasePresenter(context), OrderBucketPresenter {

    /**
     * Fields of basket types are written only when marked with Expose, but Offer is written
     * entirely by the registered adapter below, so its annotations play no part in the output.
     */
    private val gson = GsonBuilder()
            .registerTypeAdapter(Offer::class.java, GsonAdapter())
            .excludeFieldsWithoutExposeAnnotation().create()

    /**
     * isForceSynchronizeBasket does not change the request; it only decides whether the
     * data-changed alert follows a successful update.
     */
    override fun synchronizeBasket(locationId: Int, orderType: String, isForceSynchronizeBasket: Boolean, paymentMethod: String) {
        apiService.synchronizeBasket(locationId, orderType, gson.toJson(TempDataStorage.basket), paymentMethod)
                .subscribeOn(rx.schedulers.Schedulers.io())
                .observeOn(rx.android.schedulers.AndroidSchedulers.mainThread())
                .unsubscribeOn(rx.schedulers.Schedulers.io())
                .subscribe(object : RetrofitSubscriber<OfferObject>() {
                    override fun onNext(response: OfferObject) {
                        stopLoading()
                        // The company id comes from the first entry of the first non-empty list,
                        // checked in the order offers, stamps, menu items. It falls back to 0 when
                        // every list is empty or the id is null.
                        if (!response.offers.isEmpty()) {
                            TempDataStorage.companyId = response.offers?.get(0)?.companyId ?: 0
                        } else if (!response.stamps.isEmpty()) {
                            TempDataStorage.companyId = response.stamps?.get(0)?.companyId ?: 0
                        } else {
                            // getOrNull makes an empty menu item list fall back to 0, just as the
                            // checks above do for the other two lists.
                            TempDataStorage.companyId = response.menuItems?.getOrNull(0)?.companyId ?: 0
                        }
                        // Keep only the basket entries that the server also returned
                        val offers = TempDataStorage.basket.offers.clone() as ArrayList<Offer>
                        // Worked example, assuming offers compare by equals: basket [A,B,C] and
                        // response [B,C,D] leave the basket list as [A], and the clone minus [A]
                        // becomes [B,C], so the basket order is kept and an entry found only in
                        // the response, like D, is never added.
                        TempDataStorage.basket.offers.removeAll(response.offers)
                        offers.removeAll(TempDataStorage.basket.offers)
                        // Empties the old list object before the field is pointed at the filtered
                        // copy, so any other holder of the old reference sees it empty.
                        TempDataStorage.basket.offers.clear()
                        TempDataStorage.basket.offers = offers

                        // Stamps go through the same keep-only-returned filtering as offers.
                        val stamps = TempDataStorage.basket.stamps.clone() as ArrayList<Stamp>
                        TempDataStorage.basket.stamps.removeAll(response.stamps)
                        stamps.removeAll(TempDataStorage.basket.stamps)
                        TempDataStorage.basket.stamps.clear()
                        TempDataStorage.basket.stamps = stamps

                        // Menu items go through the same filtering, which relies on MenuItem
                        // equality.
                        val menuItems = TempDataStorage.basket.menuItems.clone() as ArrayList<MenuItem>
                        TempDataStorage.basket.menuItems.removeAll(response.menuItems)
                        menuItems.removeAll(TempDataStorage.basket.menuItems)
                        TempDataStorage.basket.menuItems.clear()
                        TempDataStorage.basket.menuItems = menuItems

                        // The view receives one mixed list: offers first, then stamps, then menu
                        // items.
                        val result = ArrayList<Any>()
                        result.addAll(TempDataStorage.basket.offers)
                        result.addAll(TempDataStorage.basket.stamps)
                        result.addAll(TempDataStorage.basket.menuItems)
                        // A missing cashback is reported as 0F, not as null.
                        view?.syncResult(result, response.cashback?.toFloat() ?: 0F, response.sellerInfo)
                        if (isForceSynchronizeBasket) {
                            // Passing true here happens when buy forces a resync, so the user is
                            // told that the order data changed.
                            view?.showAlert(TempDataStorage.localization?.localization?.get("pay.checkout.order.data.changed"), TempDataStorage.localization?.localization?.get("alert.ok"))
                        }
                    }

                    override fun onError(e: Throwable) {
                        // Each timeout starts the same request again straight away with the same
                        // arguments.
                        if (e is SocketTimeoutException) {
                            synchronizeBasket(locationId, orderType, isForceSynchronizeBasket, paymentMethod)
                        } else if (e is java.net.UnknownHostException) {
                            // The dialog cannot be dismissed by tapping outside, so the retry
                            // button is its only way out, and that button always resends the
                            // request.
                            AlertDialog.Builder(context).setMessage(TempDataStorage.localization?.localization?.get("notification.connectivity"))
                                    .setCancelable(false)
                                    .setPositiveButton(TempDataStorage.localization?.localization?.get("prompt_retry"), { dialog, i ->
                                        synchronizeBasket(locationId, orderType, isForceSynchronizeBasket, paymentMethod)
                                        dialog?.dismiss()
                                    }).show()
                        } else {
                            // Any other error is reported to the view as an empty basket, not as a
                            // failure.
                            view?.basketIsEmpty(BucketIsEmpty())
                        }
                    }
                })
    }

    override fun buy(locationId: Int, orderType: String, paymentMethod: String, phone: String, notes: String) {
        // The payment method becomes part of the event name, e.g. paymentMethod "card" logs
        // "Try_To_Buy_With_card".
        Amplitude.getInstance().logEvent("Try_To_Buy_With_$paymentMethod")
        apiService.buy(locationId, orderType, gson.toJson(TempDataStorage.basket), paymentMethod, phone, notes)
                .subscribeOn(rx.schedulers.Schedulers.io())
                .observeOn(rx.android.schedulers.AndroidSchedulers.mainThread())
                .unsubscribeOn(rx.schedulers.Schedulers.io())
                .subscribe(object : RetrofitSubscriber<Response<Base<String>>>() {
                    override fun onNext(response: Response<Base<String>>) {
                        // every answer frees the pay button, also those that open nothing
                        unlockPay()
                        when {
                            // Status "1" means success; the progress screen opens only if an order
                            // id is present.
                            response.body()?.status == "1" -> {
                                Amplitude.getInstance().logEvent("Try_To_Buy_With_${paymentMethod}_Continue_To_Success_View")
                                response.body()?.orderId?.toInt()?.let { view?.showOrderProgressFragment(it) }
                            }
                            // For status "0" the checks run in order (message, forced sync, card
                            // form), and only the first that matches acts.
                            response.body()?.status == "0" -> {
                                if (!response.body()?.message.isNullOrEmpty()) {
                                    Amplitude.getInstance().logEvent("Try_To_Buy_With_${paymentMethod}_Show_Alert_Message")
                                    view?.showAlert(response.body()?.message, TempDataStorage.localization?.localization?.get("got_it"))
                                } else if (response.body()?.forceSynchronizeBasket == true) {
                                    Amplitude.getInstance().logEvent("Try_To_Buy_With_${paymentMethod}_Requested_To_Synchronize_Basket_Items")
                                    // The forced resync is started with true so that the
                                    // changed-data alert appears, and RefreshYouOrder is posted to
                                    // the default EventBus for its other subscribers.
                                    synchronizeBasket(locationId, orderType, true, paymentMethod)
                                    EventBus.getDefault().post(RefreshYouOrder())
                                } else if (response.body()?.continueWithCardForm == true) {
                                    Amplitude.getInstance().logEvent("Try_To_Buy_With_${paymentMethod}_Continue_To_Add_Card_View")
                                    // The card form opens only when orderId, directPostLink and
                                    // totalOrderValue are all non-null; continueWithFlow may still
                                    // be null.
                                    response.body()?.orderId?.toInt()?.let { orderId ->
                                        response.body()?.directPostLink?.let { directPostLink ->
                                            response.body()?.totalOrderValue?.let { totalOrderValue ->
                                                view?.showCreditCardFragment(orderId, directPostLink, totalOrderValue, response.body()?.continueWithFlow)
                                            }
                                        }
                                    }
                                }
                            }
                            else -> Amplitude.getInstance().logEvent("Try_To_Buy_With_${paymentMethod}_Nothing_Happened")
                        }
                    }

                    // Unlike synchronizeBasket, a timeout is not retried here; it goes to the
                    // superclass handler along with every error other than unknown host.
                    override fun onError(e: Throwable) {
                        unlockPay()
                        if (e is java.net.UnknownHostException) {
                            AlertDialog.Builder(context).setMessage(TempDataStorage.localization?.localization?.get("notification.connectivity"))
                                    .setCancelable(false)
                                    .setPositiveButton(TempDataStorage.localization?.localization?.get("prompt_retry"), { dialog, _ ->
                                        buy(locationId, orderType, paymentMethod, phone, notes)
                                        dialog?.dismiss()
                                    }).show()
                        } else super.onError(e)
                    }
                })
    }


    /**
     * Clears the static OrderBucketFragment.isNextView flag and stops loading only when the view
     * is a BaseFragment; other view types skip the second step.
     */
    private fun unlockPay() {
        OrderBucketFragment.isNextView = false
        (view as? BaseFragment)?.stopLoading()
    }

    /**
     * The view receives the fee only on success; timeouts retry, and unknown hosts show the retry
     * dialog.
     */
    override fun checkDeliveryFee(locationId: Int, totalPrice: Float, longitude: Double, latitude: Double) {
        apiService.checkDeliveryFee(locationId, totalPrice, longitude, latitude)
                .subscribeOn(rx.schedulers.Schedulers.io())
                .observeOn(rx.android.schedulers.AndroidSchedulers.mainThread())
                .unsubscribeOn(rx.schedulers.Schedulers.io())
                .subscribe(object : RetrofitSubscriber<DeliveryFee>() {
                    override fun onNext(response: DeliveryFee) {
                        // A null deliveryFee leaves the view untouched, so it keeps whatever fee
                        // it showed before.
                        response.deliveryFee?.toFloat()?.let {
                            view?.deliveryFeeResult(it)
                        }
                    }

                    // Errors other than a timeout or an unknown host go to the superclass handler.
                    override fun onError(e: Throwable) {
                        if (e is SocketTimeoutException) {
                            checkDeliveryFee(locationId, totalPrice, longitude, latitude)
                        } else if (e is java.net.UnknownHostException) {
                            AlertDialog.Builder(context).setMessage(TempDataStorage.localization?.localization?.get("notification.connectivity"))
                                    .setCancelable(false)
                                    .setPositiveButton(TempDataStorage.localization?.localization?.get("prompt_retry"), { dialog, _ ->
                                        checkDeliveryFee(locationId, totalPrice, longitude, latitude)
                                        dialog?.dismiss()
                                    }).show()
                        } else super.onError(e)
                    }
                })
    }

    // Writes an offer as price (discount price if present), id and quantity only
    private class GsonAdapter : TypeAdapter<Offer>() {
        /**
         * The discount price replaces the price when present, e.g. price 10 and discountPrice 8
         * are written as "price": 8, and the field name is "price" in both cases.
         */
        override fun write(out: JsonWriter?, value: Offer?) {
            out?.beginObject()
            if (value?.discountPrice == null) {
                out?.name("price")
                out?.value(value?.price)
            } else {
                out?.name("price")
                out?.value(value?.discountPrice)
            }
            out?.name("id")
            out?.value(value?.id)
            out?.name("quantity")
            out?.value(value?.quantity)
            out?.endObject()
        }

        /**
         * This Gson instance can only serialize offers, and deserializing one through it throws.
         */
        override fun read(`in`: JsonReader?): Offer {
            throw NotImplementedError("An operation is not implemented: not implemented")
        }
    }
}
