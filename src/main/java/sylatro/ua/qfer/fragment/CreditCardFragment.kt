/*
 * Collects card holder, card number, expiry and CVC for a payment or a card save, serializes them
 * with the Adyen card builder, and hands the result to a CreditCardPresenter together with the
 * order id. The presenter reports back through the CreditCardView callbacks: an alert, a
 * verification URL for the embedded WebView, a success that opens the order progress screen, or a
 * failure screen. Setup depends on the argument bundle written by newInstance, because
 * onViewCreated reads it to fill the fields, create the presenter and load the direct post link.
 * Redirects inside the WebView are matched against success and failure paths, which end the flow
 * the same way the presenter callbacks do.
 */
package sylatro.ua.qfer.fragment

import adyen.com.adyencse.pojo.Card

import android.app.AlertDialog
import android.content.Context
import android.content.DialogInterface
import android.graphics.Typeface
import android.os.Bundle
import android.support.v4.app.Fragment
import android.text.Editable
import android.text.TextWatcher
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.inputmethod.InputMethodManager
import android.webkit.WebSettings
import android.webkit.WebView
import android.webkit.WebViewClient

import butterknife.OnClick

import com.amplitude.api.Amplitude
import com.facebook.appevents.AppEventsLogger
import com.google.firebase.analytics.FirebaseAnalytics

import java.math.BigDecimal
import java.util.Date
import java.util.Formatter
import java.util.Locale

import sylatro.ua.qfer.R
import sylatro.ua.qfer.event.ShowBadge
import sylatro.ua.qfer.presenter.CreditCardPresenter
import sylatro.ua.qfer.presenter.impl.CreditCardPresenterImpl
import sylatro.ua.qfer.utils.TempDataStorage
import sylatro.ua.qfer.view.CreditCardView

import kotlinx.android.synthetic.main.fragment_credit_card.view.*

import org.greenrobot.eventbus.EventBus

class CreditCardFragment: BaseFragment(), CreditCardView, TextWatcher {

    /**
     * Created at most once per fragment instance, in onViewCreated, so a recreated view reuses the
     * presenter built with the first direct post link.
     */
    private var creditCardPresenter: CreditCardPresenter? = null

    /**
     * Stays 0 when no arguments were given or newInstance received a null order id, since getInt
     * falls back to 0.
     */
    private var orderId = 0
    private var directPostLink = ""
    private var totalOrderValue = ""
    private var flow = ""


    override fun afterTextChanged(p0: Editable?) {

    }

    override fun beforeTextChanged(p0: CharSequence?, p1: Int, p2: Int, p3: Int) {

    }

    // Appends "/" after the month and moves focus to CVC once the date is complete
    override fun onTextChanged(s: CharSequence, start: Int, before: Int, p3: Int) {
        // Only on insertion (before == 0): typing "1" then "2" gives "12/" with the cursor after
        // the slash; backspacing over the slash does not add it back. The setText re-enters this
        // method with length 3, which matches neither branch.
        if (s.length == 2 && before == 0) {
            view.validDate.setText(s.toString() + "/")
            view.validDate.setSelection((s.toString() + "/").length)
        }

        // A full "MM/YY" entry such as "12/25" has length 5, so focus moves on to the CVC field.
        if (s.length == 5) {
            view.CVC.requestFocus()
        }

    }

    companion object {
        /**
         * A null orderId is left out of the bundle, and onViewCreated then reads 0; flow defaults
         * to an empty string, which setLabels treats as the default pay flow.
         */
        fun newInstance(orderId: Int?, directPostLink: String?, totalOrderValue: String?, orderType: String, flow: String? = ""): CreditCardFragment {
            val cardFragment = CreditCardFragment()

            // The 5 is the initial capacity and matches the five keys written below.
            val bundle = Bundle(5).apply {
                orderId?.let { putInt("order_id", it) }
                putString("direct_post_link", directPostLink)
                putString("total_order_value", totalOrderValue)
                putString("order_type", orderType)
                putString("card_flow", flow)
            }
            cardFragment.arguments = bundle
            return cardFragment
        }
    }

    override fun onCreateView(inflater: LayoutInflater?, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater?.inflate(R.layout.fragment_credit_card, container, false)
    }

    override fun onViewCreated(view: View?, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        setTypefaces()

        this.view.validDate.addTextChangedListener(this)

        // All setup below, including the presenter and the WebView, happens only when a non-empty
        // argument bundle was supplied.
        arguments?.let {
            if (!it.isEmpty) {
                orderId = it.getInt("order_id", 0)
                directPostLink = it.getString("direct_post_link", "")
                totalOrderValue = it.getString("total_order_value", "")
                flow = it.getString("card_flow", "")

                val sb = StringBuilder()
                val formatter = Formatter(sb, Locale.getDefault())
                // Builds the button text from the localized pay label and the total, for example
                // "Pay 12.50" when the label is "Pay" and the total is "12.50".
                this.view.acceptLabel.text = formatter.format("%s %s", TempDataStorage.localization?.localization?.get("pay.checkout.pay.button"), totalOrderValue).toString()

                if (creditCardPresenter == null) {
                    creditCardPresenter = CreditCardPresenterImpl(activity, this@CreditCardFragment, directPostLink)
                }

                val webSettings: WebSettings = this.view.webView.settings
                // JavaScript is enabled before loading the direct post link; verificate enables it
                // again for later URLs.
                webSettings.javaScriptEnabled = true

                // WebClient intercepts every navigation, so success and failure redirects from
                // this page are detected there.
                this.view.webView.webViewClient = WebClient()
                this.view.webView.loadUrl(directPostLink)

                // Inserts a space after each group of four card digits while typing
                this.view.cardNumber.addTextChangedListener(object : TextWatcher {
                    // Length of the card number text captured before each edit, so
                    // afterTextChanged can tell typing from deleting.
                    var len1 = 0

                    override fun afterTextChanged(p0: Editable) {
                        val str = p0.toString()
                        when {
                            // When the text grows to 4, 9 or 14 characters a space is appended:
                            // "1234" becomes "1234 ", and "1234 5678" becomes "1234 5678 ".
                            // Deleting down to those lengths leaves len1 larger than the new
                            // length, so no space is re-added.
                            str.length == 4 -> if (len1 < this@CreditCardFragment.view.cardNumber.text.length) {
                                this@CreditCardFragment.view.cardNumber.setText(str + " ")
                                this@CreditCardFragment.view.cardNumber.setSelection((str + " ").length)
                            }
                            str.length == 9 -> if (len1 < this@CreditCardFragment.view.cardNumber.text.length) {
                                this@CreditCardFragment.view.cardNumber.setText(str + " ")
                                this@CreditCardFragment.view.cardNumber.setSelection((str + " ").length)
                            }
                            str.length == 14 -> if (len1 < this@CreditCardFragment.view.cardNumber.text.length) {
                                this@CreditCardFragment.view.cardNumber.setText(str + " ")
                                this@CreditCardFragment.view.cardNumber.setSelection((str + " ").length)
                            }
                        }
                    }

                    override fun beforeTextChanged(p0: CharSequence?, p1: Int, p2: Int, p3: Int) {
                        len1 = this@CreditCardFragment.view.cardNumber.text.length
                    }

                    override fun onTextChanged(p0: CharSequence?, p1: Int, p2: Int, p3: Int) {

                    }
                })

                // Any focus change on a field resets its background, which clears the invalid
                // marker set by accept.
                this.view.userNameSurname.setOnFocusChangeListener { _, _ ->
                    this.view.userNameSurname.setBackgroundResource(R.drawable.ic_card_long_background)
                }
                this.view.cardNumber.setOnFocusChangeListener { _, _ ->
                    this.view.cardNumber.setBackgroundResource(R.drawable.ic_card_long_background)
                }
                this.view.validDate.setOnFocusChangeListener { _, _ ->
                    this.view.validDate.setBackgroundResource(R.drawable.ic_card_short_background)
                }
                this.view.CVC.setOnFocusChangeListener { _, _ ->
                    this.view.CVC.setBackgroundResource(R.drawable.ic_card_short_background)
                }
            }
        }
    }

    override fun onPause() {
        super.onPause()
        OrderBucketFragment.isNextView = false
    }

    override fun setTypefaces() {
        // The bold face is used only for the title; the semibold face covers every other label and
        // input.
        val headerFont = Typeface.createFromAsset(activity.assets, "OpenSans-Bold.otf")
        view.title.typeface = headerFont

        val regularFont = Typeface.createFromAsset(context?.assets, "OpenSans-Semibold.otf")
        view.instantPayment.typeface = regularFont
        view.cashback.typeface = regularFont
        view.userNameSurname.typeface = regularFont
        view.cardNumber.typeface = regularFont
        view.validDateLabel.typeface = regularFont
        view.weAcceptLabel.typeface = regularFont
        view.CVCLabel.typeface = regularFont
        view.validDate.typeface = regularFont
        view.CVC.typeface = regularFont
        view.acceptLabel.typeface = regularFont
    }

    override fun setLabels() {
        val localization = TempDataStorage.localization

        // The flow value chosen in newInstance selects the Amplitude event and the two intro
        // lines; "SAVE_CARD" uses its own localization keys, while "PAY_LEFT_VALUE" and any other
        // value show the same text.
        when (flow) {
            "PAY_LEFT_VALUE" -> {
                Amplitude.getInstance().logEvent("Open_Add_Card_Pay_Left_Value_Flow")
                view.instantPayment.text = localization?.localization?.get("pay.add.card.line.1")
                view.cashback.text = localization?.localization?.get("pay.add.card.line.2")
            }
            "SAVE_CARD" -> {
                Amplitude.getInstance().logEvent("Open_Add_Card_Save_Card_Flow")
                view.instantPayment.text = localization?.localization?.get("pay.add.card.qfer.money.line.1")
                view.cashback.text = localization?.localization?.get("pay.add.card.qfer.money.line.2")
            }
            else -> {
                Amplitude.getInstance().logEvent("Open_Add_Card_Default_Pay_Flow")
                view.instantPayment.text = localization?.localization?.get("pay.add.card.line.1")
                view.cashback.text = localization?.localization?.get("pay.add.card.line.2")
            }
        }

        view.title.text = localization?.localization?.get("pay.add.card.title")
        view.userNameSurname.hint = localization?.localization?.get("pay.add.card.name.placeholder")
        view.cardNumber.hint = localization?.localization?.get("pay.add.card.nr.placeholder")
        view.validDateLabel.text = localization?.localization?.get("pay.add.card.date.label")
        view.weAcceptLabel.text = localization?.localization?.get("pay.add.card.bottom.card.title")
        view.CVCLabel.text = "CVC"
        // The expiry hint is built as "<month> / <year>" from two localized placeholders.
        view.validDate.hint = localization?.localization?.get("pay.add.card.month.placeholder") + " " + "/ " + localization?.localization?.get("pay.add.card.year.placeholder")
        view.CVC.hint = localization?.localization?.get("pay.add.card.cvc.placeholder")
    }

    @OnClick(R.id.accept)
    fun accept() {
        // Fields are checked top to bottom and the first failure marks only that field invalid and
        // stops; fields already passed get their normal background back.
        if (view.userNameSurname.text.isEmpty()) {
            view.userNameSurname.setBackgroundResource(R.drawable.ic_not_valid_long_background)
            return
        } else {
            view.userNameSurname.setBackgroundResource(R.drawable.ic_card_long_background)
        }

        // The length includes the spaces inserted while typing, so "1234 567" (eight characters)
        // is the shortest number accepted.
        if (view.cardNumber.text.isEmpty() || view.cardNumber.text.toString().length < 8) {
            view.cardNumber.setBackgroundResource(R.drawable.ic_not_valid_long_background)
            return
        } else {
            view.cardNumber.setBackgroundResource(R.drawable.ic_card_long_background)
        }

        if (view.validDate.text.isEmpty()) {
            view.validDate.setBackgroundResource(R.drawable.ic_not_valid_background)
            return
        } else {
            view.validDate.setBackgroundResource(R.drawable.ic_card_short_background)
        }

        if (view.CVC.text.isEmpty() || view.CVC.text.toString().length < 3) {
            view.CVC.setBackgroundResource(R.drawable.ic_not_valid_background)
            return
        } else {
            view.CVC.setBackgroundResource(R.drawable.ic_card_short_background)
        }

        view.userNameSurname.setBackgroundResource(R.drawable.ic_card_long_background)
        view.cardNumber.setBackgroundResource(R.drawable.ic_card_long_background)
        view.validDate.setBackgroundResource(R.drawable.ic_card_short_background)
        view.CVC.setBackgroundResource(R.drawable.ic_card_short_background)

        // The month is the text before the slash; text shorter than 4 characters or without a
        // slash yields null, for example "1/5".
        val monthStr: String? = if (view.validDate.text.length >= 4 && view.validDate.text.contains("/")) {
            val monthVal = view.validDate.text.toString()
            monthVal.substring(0, view.validDate.text.indexOf("/"))
        } else {
            null
        }
        // A null month skips this check, but the year below is null in the same cases, so such
        // input is still rejected there.
        if (monthStr != null && monthStr.toInt() !in 1..12) {
            view.validDate.setBackgroundResource(R.drawable.ic_not_valid_background)
            return
        }

        // The year is everything after the slash, so "12/5" gives month "12" and year "5".
        val yearStr: String? = if (view.validDate.text.length >= 4 && view.validDate.text.contains("/")) {
            val yearVal = view.validDate.text.toString()
            yearVal.substring(view.validDate.text.indexOf("/") + 1, view.validDate.text.length)
        } else {
            null
        }
        if (yearStr == null || yearStr.toInt() !in 1..99) {
            view.validDate.setBackgroundResource(R.drawable.ic_not_valid_background)
            return
        }

        startLoading()

        var completeCreditCard = "0"
        try {
            // Two digits are prefixed with "20" and one digit with "200": "25" becomes "2025" and
            // "5" becomes "2005".
            val year = if (yearStr.length == 2) "20$yearStr" else "200$yearStr"
            // If building or serializing throws, completeCreditCard keeps its initial "0", and
            // that value is what reaches the presenter.
            completeCreditCard = Card.Builder()
                    .setHolderName(view.userNameSurname.text.toString())
                    .setCvc(view.CVC.text.toString())
                    .setExpiryMonth(monthStr)
                    .setExpiryYear(year)
                    .setGenerationTime(Date())
                    .setNumber(view.cardNumber.text.toString())
                    .build()
                    .serialize("ADYEN_CSE_PUBLIC_KEY")
        } catch (e: Exception) {

        }

        // The button stays disabled until a presenter callback (showAlert, verificate or
        // showProgressFragment) enables it again.
        view.accept?.isEnabled = false
        creditCardPresenter?.cardSerializa(view.userNameSurname.text.toString(), completeCreditCard, orderId)
    }

    /**
     * With isNeedMoveBack the shared showUpdatedAlert is used; otherwise a non-cancelable dialog
     * with one button that only dismisses it is shown.
     */
    override fun showAlert(message: String?, buttonText: String?, isNeedMoveBack: Boolean) {
        view.accept?.isEnabled = true
        stopLoading()
        if (isNeedMoveBack) {
            showUpdatedAlert(message, buttonText)
        } else {
            AlertDialog.Builder(activity)
                    .setMessage(message)
                    .setCancelable(false)
                    .setPositiveButton(buttonText, object : DialogInterface.OnClickListener {
                        override fun onClick(p0: DialogInterface?, p1: Int) {
                            p0?.dismiss()
                        }
                    }).create().show()
        }
    }

    /**
     * Used when the card needs an extra verification step: the URL opens in the WebView shown over
     * the form, and its redirects are then handled by WebClient.
     */
    override fun verificate(url: String) {
        view.accept?.isEnabled = true
        view.webView?.settings?.javaScriptEnabled = true
        view.webView?.webViewClient = WebClient()
        view.webView?.loadUrl(url)
        view.webView?.visibility = View.VISIBLE
        stopLoading()
    }

    /**
     * Order matters: back() either hides a visible WebView or pops this fragment, and only after
     * that is the progress fragment added on top.
     */
    override fun showProgressFragment() {
        stopLoading()
        hideKeyboard()
        back()
        EventBus.getDefault().post(ShowBadge())

        // The total and currency code are sent as strings exactly as stored, without parsing.
        FirebaseAnalytics.getInstance(activity).logEvent("ecommerce_purchase", 
        Bundle().apply {
            putString("value", totalOrderValue)
            putString("currency", TempDataStorage.country?.currency?.code)
        })

        // BigDecimal throws on a total that is not a plain number, and Currency.getInstance throws
        // on a null or unknown code; either way the exception is printed and the flow continues.
        try {
            AppEventsLogger.newLogger(activity)
                    .logPurchase(BigDecimal(totalOrderValue), java.util.Currency.getInstance(TempDataStorage.country?.currency?.code))
        } catch (e: Exception) {
            e.printStackTrace()
        }
        // The order type from the original arguments is forwarded, defaulting to an empty string.
        showFragment(OrderProgressFragment.newInstance(orderId, arguments.getString("order_type", "")))
        view.accept?.isEnabled = true
        Amplitude.getInstance().logEvent("Success_View_Opened")
    }

    /**
     * Hides the soft keyboard for this fragment's window; any exception is printed instead of
     * being passed on.
     */
    private fun hideKeyboard() {
        try {
            (activity.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager).hideSoftInputFromWindow(view?.windowToken, 0)
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    private fun showFragment(fragment: Fragment) {
        // The new fragment is added over the whole content area rather than replacing this one,
        // and the back stack entry lets the back button return here.
        activity.supportFragmentManager.beginTransaction()
                .setCustomAnimations(R.anim.enter_to_up, 0, 0, R.anim.enter_to_down)
                .add(android.R.id.content, fragment).addToBackStack(fragment.getTag()).commit()
    }

    /**
     * Unlike the other callbacks, this one leaves the accept button disabled.
     */
    override fun showPaymentUnsuccessfullFragment(reason: String) {
        stopLoading()
        showFragment(PaymentUnsuccessfullFragment.newInstance(TempDataStorage.localization?.localization?.get("pay.payment.unsuccessful.title"),
                TempDataStorage.localization?.localization?.get("pay.payment.unsuccessful.subtitle"), reason))
    }

    @OnClick(R.id.back)
    fun back() {
        // A visible WebView counts as a nested step: the first back hides it, and only a back with
        // the WebView gone pops this fragment.
        if(view.webView.visibility == View.GONE) {
            activity.supportFragmentManager.popBackStack()
        } else {
            view.webView.visibility = View.GONE
        }
    }

    private inner class WebClient: WebViewClient() {

        /**
         * Every URL is loaded in the same WebView and true is returned, so no navigation leaves
         * for an external browser.
         */
        override fun shouldOverrideUrlLoading(view: WebView, url: String): Boolean {
            if (url.toLowerCase().contains("/save_card/success") ||
                    url.toLowerCase().contains("/order/success")) {
                // This runs while the WebView is still visible, so its back() call only hides the
                // WebView and does not pop this fragment.
                showProgressFragment()
                this@CreditCardFragment.view.webView?.visibility = View.GONE
                view.loadUrl(url)
                return true
            } else {
                if (url.toLowerCase().contains("/order/failure") ||
                        url.toLowerCase().contains("/save_card/failure")) {
                    this@CreditCardFragment.view.webView?.visibility = View.GONE
                    hideKeyboard()
                    creditCardPresenter?.getOrderFailureStatus(orderId)
                    view.loadUrl(url)
                    return true
                }
                view.loadUrl(url)
                return true
            }
        }
    }

    override fun onDestroyView() {
        // Runs before super.onDestroyView, while the fragment's view and its window token can
        // still be read.
        hideKeyboard()
        super.onDestroyView()
    }

}
