/*
 * Shows a promo-code entry screen: fonts are applied once the view exists, and setLabels fills the
 * texts from the localization held in TempDataStorage. Tapping send posts the entered code through
 * apiService on an IO thread and handles the reply on the main thread. A success shows the
 * server's message and, once confirmed, pops the screen. Errors branch by exception type into an
 * immediate resend, a retry prompt, or an alert with the parsed server message. The subscription
 * is kept so onDestroyView can cancel it after hiding the keyboard.
 */
package sylatro.ua.qfer.fragment

import android.app.AlertDialog
import android.content.Context
import android.graphics.Typeface
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.inputmethod.InputMethodManager

import butterknife.OnClick

import com.google.gson.Gson

import java.net.SocketTimeoutException
import java.net.UnknownHostException

import sylatro.ua.qfer.R
import sylatro.ua.qfer.network.RetrofitSubscriber
import sylatro.ua.qfer.response.Base
import sylatro.ua.qfer.response.Localization
import sylatro.ua.qfer.utils.TempDataStorage

import kotlinx.android.synthetic.main.fragment_promo_code.*

import retrofit2.adapter.rxjava.HttpException

import rx.android.schedulers.AndroidSchedulers
import rx.schedulers.Schedulers
import rx.Subscription

class PromoCodeFragment : BaseFragment() {

    override fun onCreateView(inflater: LayoutInflater?, container: ViewGroup?,
                              savedInstanceState: Bundle?): View? {
        return inflater?.inflate(R.layout.fragment_promo_code, container, false)
    }

    override fun onViewCreated(view: View?, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // setTypefaces reaches the widgets through synthetic view references, which resolve
        // against the inflated view, so it runs here rather than in onCreateView.
        setTypefaces()
    }

    override fun setTypefaces() {
        val typefaceRegular = Typeface.createFromAsset(activity.assets,
                "OpenSans-Semibold.otf")
        promoEditText.typeface = typefaceRegular
        send.typeface = typefaceRegular
        slogan.typeface = typefaceRegular

        val typefaceBold = Typeface.createFromAsset(activity.assets,
                "OpenSans-Bold.otf")
        title.typeface = typefaceBold
    }

    override fun setLabels() {
        // loc is cached because the send handlers read their alert button labels from it; they
        // assert those labels with !!, so setLabels must have run before a send.
        loc = TempDataStorage.localization
        slogan.text = (loc?.localization?.get("promo.description"))
        send.text = (loc?.localization?.get("promo.send"))
        title.text = (loc?.localization?.get("promo.title"))
        promoEditText.hint = (loc?.localization?.get("promo.placeholder"))
    }

    companion object {
        fun newInstance() = PromoCodeFragment()
    }

    private var loc: Localization? = null

    /**
     * Each send overwrites this reference, so only the most recent request is cancelled in
     * onDestroyView.
     */
    private var promoSubscription: Subscription? = null

    @OnClick(R.id.send)
    fun sendPromo() {
        // The request runs on the IO scheduler, and results are delivered on the main thread so
        // the handlers can build dialogs.
        promoSubscription = apiService.setPromo(promoEditText.text.toString())
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .unsubscribeOn(Schedulers.io())
                .subscribe(object : RetrofitSubscriber<Base<String>>() {
                    override fun onNext(response: Base<String>) {
                        // The success alert passes isGood as true, so confirming it also pops this
                        // screen.
                        showUpdatedAlert(response.message!!, loc?.localization?.get("alert.ok")!!, true)
                    }

                    // Timeouts are retried silently, missing connectivity asks the user to retry,
                    // anything else shows the server's error message if it can be parsed
                    override fun onError(e: Throwable) {
                        // Each timeout starts a new send with the edit text's current contents,
                        // and the user sees no alert.
                        when (e) {
                            is SocketTimeoutException -> sendPromo()
                            is UnknownHostException -> {
                                AlertDialog.Builder(activity)
                                        .setMessage(TempDataStorage.localization
                                                ?.localization?.get("notification.connectivity"))
                                        .setCancelable(false)
                                        .setPositiveButton(TempDataStorage.localization
                                                ?.localization?.get("prompt_retry")) { dialog, _ ->
                                            sendPromo()
                                            dialog.dismiss()
                                        }
                                        .show()

                            }
                            else -> {
                                try {
                                    // Non-HTTP errors fail this cast, and bodies that Gson cannot
                                    // read also throw; both paths fall through to the base handler
                                    // in the catch.
                                    var error = (e as HttpException).response().errorBody()
                                    val errorText = Gson().getAdapter(Base::class.java)
                                            .fromJson(error!!.string())
                                            .message
                                    // If the parsed body has no message, the base handler takes it.
                                    if (errorText == null) super.onError(e)
                                    errorText?.let {
                                        // The failure alert passes isGood as false, so its button
                                        // only dismisses and the user stays on the screen to edit
                                        // the code.
                                        showUpdatedAlert(it, loc?.localization?.get("prompt_retry")!!, false)
                                    }
                                } catch (ex: Exception) {
                                    super.onError(e)
                                }
                            }
                        }
                    }
                })
    }

    fun showUpdatedAlert(message: String, textForButton: String, isGood: Boolean) {
        AlertDialog.Builder(activity)
                .setMessage(message)
                .setCancelable(false)
                .setPositiveButton(textForButton) { dialog, _ ->
                    dialog.dismiss()
                    // Only the success alert navigates away.
                    if (isGood) back()
                }
                .create()
                .show()
    }

    @OnClick(R.id.back)
    fun back() {
        // This removes the top entry of the activity's fragment back stack.
        activity.supportFragmentManager.popBackStack()
    }

    override fun onDestroyView() {
        try {
            // The keyboard is hidden while the view still exists, because its window token comes
            // from view. Any exception is only logged, so teardown still continues.
            val imm = activity.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
            imm.hideSoftInputFromWindow(view?.windowToken, 0)
        } catch (e: Exception) {
            e.printStackTrace()
        }
        // Cancelling the request stops a late reply or error from opening a dialog after the view
        // is gone.
        promoSubscription?.unsubscribe()
        super.onDestroyView()
    }
}
