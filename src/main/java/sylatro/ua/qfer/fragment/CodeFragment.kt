/*
 * Lists the shared basket's items whose quantity is not zero in a horizontal list, then waits for
 * a three-character code and posts the whole basket as JSON, together with that code and the
 * location id from the arguments. Build it through newInstance, which stores location_id and
 * total_price; setLabels formats total_price into the title. A status "1" reply replaces this
 * screen with ThanksForOrderFragment, while a status "0" reply that carries a message clears the
 * code and shows an alert. The keyboard is shown on view creation and resume and hidden on pause
 * and destroy, and onDestroyView cancels the pending request.
 */
package sylatro.ua.qfer.fragment

import android.content.Context
import android.os.Bundle
import android.support.v7.app.AlertDialog
import android.support.v7.widget.LinearLayoutManager
import android.support.v7.widget.RecyclerView
import android.text.Editable
import android.text.TextWatcher
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import android.view.inputmethod.InputMethodManager
import android.content.DialogInterface
import android.widget.EditText
import android.widget.TextView

import butterknife.OnClick

import com.amplitude.api.Amplitude
import com.google.gson.GsonBuilder
import com.google.gson.TypeAdapter
import com.google.gson.stream.JsonReader
import com.google.gson.stream.JsonWriter

import java.io.IOException
import java.net.SocketTimeoutException
import java.net.UnknownHostException
import java.util.Formatter
import java.util.Locale

import sylatro.ua.qfer.R
import sylatro.ua.qfer.adapter.MyOrderProductsAdapter
import sylatro.ua.qfer.network.RetrofitSubscriber
import sylatro.ua.qfer.response.Base
import sylatro.ua.qfer.response.MenuItem
import sylatro.ua.qfer.response.Offer
import sylatro.ua.qfer.response.Stamp
import sylatro.ua.qfer.utils.TempDataStorage

import retrofit2.Response

import rx.android.schedulers.AndroidSchedulers
import rx.schedulers.Schedulers
import rx.Subscription

class CodeFragment : BaseFragment() {

    /**
     * Taken from the company of the first basket offer in onViewCreated and passed on to
     * ThanksForOrderFragment; both stay "" when the basket has no offers and become null when that
     * offer has no company.
     */
    var companyName: String? = ""
    var companyLogo: String? = ""

    /**
     * Each sendCode call overwrites this, so onDestroyView cancels only the most recent request.
     */
    private var subscription: Subscription? = null

    private val gson = GsonBuilder()
            .registerTypeAdapter(Offer::class.java, GsonAdapter())
            .excludeFieldsWithoutExposeAnnotation()
            .create()

    private class GsonAdapter : TypeAdapter<Offer>() {

        override fun read(reader: JsonReader?): Offer {
            TODO("not implemented")
        }

        // Writes an offer as {price, id, quantity} and nothing else; with price 10 and
        // discountPrice 8 the output holds "price": 8. A null writer makes every call a no-op.
        @Throws(IOException::class)
        override fun write(out: JsonWriter?, value: Offer?) {
            out?.beginObject()

            if (value?.discountPrice == null) {
                out?.name("price")
                out?.value(value?.price)
            } else {
                out?.name("price")
                out?.value(value.discountPrice)
            }

            out?.name("id")
            out?.value(value?.id)
            out?.name("quantity")
            out?.value(value?.quantity)

            out?.endObject()
        }
    }

    override fun onCreateView(inflater: LayoutInflater?, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater?.inflate(R.layout.fragment_code_layout, container, false)
    }

    override fun onViewCreated(view: View?, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        setTypefaces()

        Amplitude.getInstance().logEvent("Used_Offer")

        val inputManager = context!!.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager

        // Items with a quantity of 0 are only hidden here; sendCode still serializes the whole
        // basket, zero-quantity entries included.
        val offers = ArrayList<Offer>()
        TempDataStorage.basket.offers.forEach {
            if (it.quantity != 0) {
                offers.add(it)
            }
        }

        val stamps = ArrayList<Stamp>()
        TempDataStorage.basket.stamps.forEach {
            if (it.quantity != 0) {
                stamps.add(it)
            }
        }

        val menuItems = ArrayList<MenuItem>()
        TempDataStorage.basket.menuItems.forEach {
            if (it.quantity != 0) {
                menuItems.add(it)
            }
        }

        // The list shows offers first, then menu items, then stamps.
        val adapter = MyOrderProductsAdapter()
        adapter.products.addAll(offers)
        adapter.products.addAll(menuItems)
        adapter.products.addAll(stamps)

        // The company comes only from offers, so a basket holding just menu items or stamps leaves
        // the names empty.
        if (TempDataStorage.basket.offers.isNotEmpty()) {
            companyName = TempDataStorage.basket.offers[0].company?.name
            companyLogo = TempDataStorage.basket.offers[0].company?.logoUrl
        }

        getView()!!.findViewById<RecyclerView>(R.id.recyclerView).layoutManager = LinearLayoutManager(context!!, LinearLayoutManager.HORIZONTAL, false)
        getView()!!.findViewById<RecyclerView>(R.id.recyclerView).adapter = adapter

        // Opens the keyboard without waiting for a tap so the code can be typed at once.
        inputManager?.toggleSoftInput(InputMethodManager.SHOW_FORCED, InputMethodManager.HIDE_IMPLICIT_ONLY)

        getView()!!.findViewById<EditText>(R.id.code).requestFocus()

        // The order is submitted as soon as a three-character code has been entered
        getView()!!.findViewById<EditText>(R.id.code).addTextChangedListener(object : TextWatcher {
            // The watcher also fires when text is deleted down to three characters, so removing a
            // fourth character sends again; the setText("") on failure reaches length 0 and sends
            // nothing.
            override fun afterTextChanged(s: Editable) {
                if (s.toString().length == 3) {
                    sendCode(s.toString())
                }
            }

            override fun beforeTextChanged(p0: CharSequence?, p1: Int, p2: Int, p3: Int) {}
            override fun onTextChanged(p0: CharSequence?, p1: Int, p2: Int, p3: Int) {}
        })
    }

    /**
     * Returns without a request only when all three basket lists are empty; it checks list size,
     * not quantities.
     */
    fun sendCode(codeString: String) {
        if (TempDataStorage.basket.offers.isEmpty() && TempDataStorage.basket.menuItems.isEmpty() && TempDataStorage.basket.stamps.isEmpty()) {
            return
        }

        val orderString = gson.toJson(TempDataStorage.basket)
        // A missing location_id becomes 0. The request runs on the IO scheduler and its results
        // come back on the main thread so the views can be touched.
        val call = apiService.useOrder(arguments!!.getInt("location_id", 0), codeString, orderString).subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread()).unsubscribeOn(Schedulers.io())
        subscription = call.doOnSubscribe {
            startLoading()
        }.doOnCompleted {
            stopLoading()
        }.subscribe(object : RetrofitSubscriber<Response<Base<String>>>() {

            override fun onNext(response: Response<Base<String>>) {
                stopLoading()
                val data = response.body()

                // Only status "1" counts as success; any other status, or a reply with no body,
                // ends with stopLoading and nothing else.
                if (data?.status == "1") {
                    val fragment = ThanksForOrderFragment.newInstance(companyName, companyLogo, data?.orderId)
                    // The current entry is popped first so that back from the thanks screen skips
                    // this code screen.
                    activity!!.supportFragmentManager.popBackStack()
                    activity!!.supportFragmentManager.beginTransaction().setCustomAnimations(R.anim.enter_to_up, 0, 0, R.anim.enter_to_down).replace(android.R.id.content, fragment).addToBackStack(fragment.tag).commit()
                } else if (data?.status == "0" && !data?.message.isNullOrEmpty()) {
                    // Clearing the field lets a new code be typed; the next three characters
                    // trigger another send.
                    view!!.findViewById<EditText>(R.id.code).setText("")

                    showUpdatedAlert(data?.message, TempDataStorage.localization?.localization?.get("got_it"))
                }
            }

            override fun onError(e: Throwable) {
                // A timeout resends the same code at once, and the loading state stays on.
                if (e is SocketTimeoutException) {
                    sendCode(codeString)
                } else if (e is UnknownHostException) {
                    // The alert cannot be dismissed by tapping outside, so Retry, which resends
                    // the same code, is the only way out.
                    AlertDialog.Builder(activity!!).setMessage(TempDataStorage.localization?.localization?.get("notification.connectivity")).setCancelable(false)
                            .setPositiveButton(TempDataStorage.localization?.localization?.get("prompt_retry")) { dialog: DialogInterface, _: Int ->
                                sendCode(codeString)
                                dialog.dismiss()
                            }.show()
                } else {
                    // Any other error stops loading and falls back to RetrofitSubscriber's
                    // handling.
                    stopLoading()
                    super.onError(e)
                }
            }
        })
    }

    override fun setTypefaces() {
        view!!.findViewById<TextView>(R.id.title).typeface = TempDataStorage.typefaceBold
        view!!.findViewById<TextView>(R.id.label).typeface = TempDataStorage.typefaceRegular
    }

    override fun setLabels() {
        // The total uses the default locale with two decimals, so 12.5 becomes "12.50", or "12,50"
        // where a comma is the decimal mark; it follows the localized label, a space and the
        // currency symbol.
        val formatter = Formatter(StringBuilder(), Locale.getDefault())
        view!!.findViewById<TextView>(R.id.title).text = "${TempDataStorage.localization?.localization?.get("offers.enter.code.title.total")} ${TempDataStorage.country?.currency?.symbol}${formatter.format("%.2f", arguments!!.getFloat("total_price", 0.0f)).toString()}"
        view!!.findViewById<TextView>(R.id.label).text = TempDataStorage.localization?.localization?.get("offers.enter.code.title")
    }

    /**
     * Clears OrderBucketFragment.isNextView and hides the keyboard; any failure while hiding is
     * printed and ignored so that super.onPause still runs.
     */
    override fun onPause() {
        OrderBucketFragment.isNextView = false

        try {
            val inputManager = context!!.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager

            inputManager?.hideSoftInputFromWindow(view?.windowToken, 0)
        } catch (e: Exception) {
            e.printStackTrace()
        }

        super.onPause()
    }

    /**
     * Refocuses the code field and asks the window to keep the keyboard visible when the screen
     * comes back.
     */
    override fun onResume() {
        try {
            view!!.findViewById<EditText>(R.id.code).requestFocus()

            activity!!.window.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE)
        } catch (e: Exception) {
            e.printStackTrace()
        }

        super.onResume()
    }

    @OnClick(R.id.back)
    fun back() {
        activity!!.supportFragmentManager.popBackStack()
    }

    /**
     * Hides the keyboard and sets the window to keep it hidden, then unsubscribes so that no reply
     * reaches this view once it is gone.
     */
    override fun onDestroyView() {
        try {
            val inputManager = context!!.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager

            inputManager.hideSoftInputFromWindow(view?.windowToken, 0)

            activity!!.window.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN)
        } catch (e: Exception) {
            e.printStackTrace()
        }

        subscription?.unsubscribe()

        super.onDestroyView()
    }

    companion object {
        /**
         * Both values travel in the arguments Bundle: sendCode reads location_id, and setLabels
         * reads total_price.
         */
        fun newInstance(locationId: Int, totalPrice: Float) : CodeFragment {
            val fragment = CodeFragment()

            val args = Bundle(2)
            args.putInt("location_id", locationId)
            args.putFloat("total_price", totalPrice)

            fragment.arguments = args

            return fragment
        }
    }

}
