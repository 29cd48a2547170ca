/*
 * Shows the checkout screen for the shared basket held in TempDataStorage. It reads the order
 * type, location, address, price and flow flags from the arguments Bundle written by one of the
 * two newInstance factories, fills the views, and asks the presenter to synchronize the basket
 * with the checked payment method. The presenter answers through syncResult, deliveryFeeResult,
 * showCreditCardFragment, showOrderProgressFragment and showAlert. EventBus events and
 * radio-button clicks start a new sync or a price recount in bucketIsChanged, which for delivery
 * hands the subtotal to the presenter, whose fee result finishes the pay button text. The
 * companion flag isNextView blocks repeated pay taps until showAlert or the missing-location check
 * clears it, and onDestroyView saves the payment choice, drops zero-quantity basket entries and
 * unregisters from the bus.
 */
package sylatro.ua.qfer.fragment

import android.content.Context
import android.graphics.Color
import android.os.Bundle
import android.support.v4.app.Fragment
import android.support.v7.widget.LinearLayoutManager
import android.support.v7.widget.RecyclerView
import android.text.SpannableString
import android.text.Spanned
import android.text.method.ScrollingMovementMethod
import android.text.style.ForegroundColorSpan
import android.text.style.StrikethroughSpan
import android.view.LayoutInflater
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.view.inputmethod.InputMethodManager
import android.widget.EditText
import android.widget.ProgressBar
import android.widget.RadioButton
import android.widget.RelativeLayout
import android.widget.Scroller
import android.widget.TextView

import butterknife.OnClick

import com.amplitude.api.Amplitude
import com.facebook.appevents.AppEventsLogger
import com.google.firebase.analytics.FirebaseAnalytics

import java.math.BigDecimal
import java.util.Formatter
import java.util.Locale

import sylatro.ua.qfer.R
import sylatro.ua.qfer.adapter.BucketAdapter
import sylatro.ua.qfer.event.BucketIsChanged
import sylatro.ua.qfer.event.BucketIsChangedOnBasketView
import sylatro.ua.qfer.event.BucketIsEmpty
import sylatro.ua.qfer.event.DeliveryLocationChoosed
import sylatro.ua.qfer.event.ShowBadge
import sylatro.ua.qfer.event.UpdateCashback
import sylatro.ua.qfer.presenter.OrderBucketPresenter
import sylatro.ua.qfer.presenter.impl.OrderBucketPresenterImpl
import sylatro.ua.qfer.response.MenuItem
import sylatro.ua.qfer.response.Offer
import sylatro.ua.qfer.response.Restaurants
import sylatro.ua.qfer.response.Stamp
import sylatro.ua.qfer.utils.TempDataStorage
import sylatro.ua.qfer.utils.Util
import sylatro.ua.qfer.view.OrderBucketView

import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode

/**
 * One instance acts as the screen, as the presenter's OrderBucketView target and as an EventBus
 * subscriber. It is registered as the touch listener of the note field.
 */
class OrderBucketFragment : BaseFragment(), OrderBucketView, View.OnTouchListener {

    /**
     * Built in onViewCreated only while still null, so a recreated view keeps the same presenter
     * instance.
     */
    private var orderBucketPresenter: OrderBucketPresenter? = null
    /**
     * Sent to the presenter on every sync, fee check and buy. In the second flow it starts as the
     * id of the first entry of locations, or 0 if that id is null, and it changes whenever a
     * DeliveryLocationChoosed event arrives.
     */
    var locationId: Int = 0
    /**
     * Compared against "DELIVERY", "DINEIN" and "TAKEAWAY". In the second flow it is taken from
     * the first entry of orderTypes.
     */
    var type: String = ""
    private var address: String = ""
    /**
     * Basket sum from bucketIsChanged with offers counted at discountPrice. This is the amount
     * sent to the delivery fee check and passed to CodeFragment.
     */
    private var price: Float = 0f
    /**
     * Starts as the argument total. bucketIsChanged overwrites it, counting offers at their price
     * when one is set, and deliveryFeeResult adds each fee to it. When it differs from price, the
     * button shows it struck through after price.
     */
    private var totalPrice: Float = 0f
    /**
     * False only when the second newInstance built the fragment; that flow enables the location
     * and order-type pickers.
     */
    private var isMainFlow: Boolean = true
    var locations = ArrayList<Restaurants>()
    var orderTypes = ArrayList<String>()
    /**
     * Together with type "DINEIN", this selects the offers.use button label, checks the card
     * option (titled as cash in setLabels), hides Qfer money and routes payment to CodeFragment.
     */
    private var isOldStyleDineIn: Boolean = false
    var companyId = 0
    var longitude: Double = 0.0
    var latitude: Double = 0.0

    override fun onCreateView(inflater: LayoutInflater?, container: ViewGroup?, savedInstanceState: Bundle?): View? =
            inflater?.inflate(R.layout.fragment_order_basket_layout, container, false)

    override fun onViewCreated(view: View?, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // Without arguments, all setup is skipped, including EventBus registration and presenter
        // creation, and the view stays as inflated.
        if (arguments == null || arguments.isEmpty) return

        Amplitude.getInstance().logEvent("Checkout_View_Opened")

        // Registered here and unregistered in onDestroyView, so the @Subscribe methods run only
        // while this view exists.
        EventBus.getDefault().register(this)

        if (orderBucketPresenter == null) {
            orderBucketPresenter = OrderBucketPresenterImpl(context, this)
        }

        // These keys match those the factories write. The second factory writes no location_id or
        // order_type, so the defaults hold until the list branch below replaces them.
        locationId = arguments.getInt("location_id", 0)
        type = arguments.getString("order_type", "")
        address = arguments.getString("address", "")
        totalPrice = arguments.getFloat("total_price", 0f)
        isMainFlow = arguments.getBoolean("is_main_flow", true)
        companyId = arguments.getInt("company_id", 0)
        isOldStyleDineIn = arguments.getBoolean("is_old_style", false)

        // Lets the note field scroll its own text. onTouch then keeps the parent from taking that
        // gesture.
        getView().findViewById<EditText>(R.id.note).setScroller(Scroller(context))
        getView().findViewById<EditText>(R.id.note).movementMethod = ScrollingMovementMethod()
        getView().findViewById<EditText>(R.id.note).setOnTouchListener(this)

        if (!isMainFlow) {
            // Both lists must be non-empty, because their first entries become the starting type
            // and location and indexing an empty list throws.
            locations = arguments.getParcelableArrayList("locations")
            orderTypes = arguments.getStringArrayList("order_types")
            type = orderTypes[0]
            locationId = locations[0].id ?: 0
            // A picker is wired only when there is more than one choice. The down arrow on the
            // address marks it as tappable.
            if (orderTypes.size > 1) {
                getView().findViewById<TextView>(R.id.orderType).setOnClickListener(OrderTypeClickListener(this))
            }
            if (locations.size > 1) {
                getView().findViewById<TextView>(R.id.deliveryAddress)
                    .setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.ic_arrow_down, 0)
                getView().findViewById<TextView>(R.id.deliveryAddress)
                    .setOnClickListener(LocationClickListener(this))
            }
        }

        // For delivery, the coordinates and address are copied into the shared basket. In the
        // second flow no address is picked yet, so the localized prompt is shown instead.
        // bucketIsChanged and payButton later compare the address text with this prompt to tell
        // that nothing has been chosen.
        if (type == "DELIVERY") {
            longitude = arguments.getDouble("longitude", 0.0)
            latitude = arguments.getDouble("latitude", 0.0)
            TempDataStorage.basket.longitude = longitude
            TempDataStorage.basket.latitude = latitude
            TempDataStorage.basket.deliveryAddress = address
            if (!isMainFlow) {
                getView().findViewById<TextView>(R.id.deliveryAddress).text = TempDataStorage.localization?.localization?.get("pay.choose.delivery.location")
                getView().findViewById<TextView>(R.id.deliveryFree).text = "-"
            } else {
                getView().findViewById<TextView>(R.id.deliveryAddress).text = address
            }
        } else {
            getView().findViewById<TextView>(R.id.deliveryAddress).text = address
        }

        // A zero total hides the pay button until bucketIsChanged finds a price or a stamp entry.
        // Otherwise the label, currency symbol and total are formatted, so "Pay", "€" and 12.5
        // give "Pay €12.50" (decimal separator per the default locale).
        if (totalPrice == 0f) {
            getView().findViewById<TextView>(R.id.payButton).visibility = View.GONE
        } else {
            getView().findViewById<TextView>(R.id.payButton).text =
                    Formatter(StringBuilder(), Locale.getDefault()).format(
                            "%s %s%.2f",
                            TempDataStorage.localization?.localization?.get(if (isOldStyleDineIn && type == "DINEIN") "offers.use" else "pay.checkout.pay.button"),
                            TempDataStorage.country?.currency?.symbol,
                            totalPrice).toString()
        }

        getView().findViewById<EditText>(R.id.yourPhone).setText(TempDataStorage.user?.phone)

        setTypefaces()

        // The bar stays visible until syncResult or basketIsEmpty hides it.
        getView().findViewById<ProgressBar>(R.id.progressBar).visibility = View.VISIBLE

        // A stored 0 means card, as saved by payButton and onDestroyView. A null or any other
        // value selects Qfer money, except old-style dine-in, which always gets card. check also
        // runs updateCashback.
        val paymentMethod = Util.loadPaymentMethod(context)
        if (paymentMethod == null || paymentMethod != 0) {
            if (isOldStyleDineIn && type == "DINEIN") {
                check(getView().findViewById<RadioButton>(R.id.paymentCard))
            } else {
                check(getView().findViewById<RadioButton>(R.id.paymentQfer))
            }
        } else {
            check(getView().findViewById<RadioButton>(R.id.paymentCard))
        }

        // Starts a basket sync with the checked method; its result arrives in syncResult.
        updateCashback(UpdateCashback())
    }

    companion object {
        /**
         * Kept in the companion, so it is shared by every instance of this fragment and outlives
         * each one.
         */
        var isNextView = false

        /**
         * Factory for the main flow. is_main_flow is not written, so it reads back as true, and
         * company_id and the two lists are absent. A null isOldStyleDineIn is stored as false.
         */
        fun newInstance(locationId: Int, isOldStyleDineIn: Boolean?, orderType: String = "", address: String = "", totalPrice: Float, longitude: Double = 0.0, latitude: Double = 0.0): OrderBucketFragment {
            val fragment = OrderBucketFragment()
            val args = Bundle(7)
            args.putInt("location_id", locationId)
            args.putString("order_type", orderType)
            args.putString("address", address)
            args.putFloat("total_price", totalPrice)
            args.putDouble("latitude", latitude)
            args.putDouble("longitude", longitude)
            args.putBoolean("is_old_style", isOldStyleDineIn ?: false)
            fragment.arguments = args
            return fragment
        }

        /**
         * Factory for the second flow. No location_id or order_type is stored, because
         * onViewCreated takes them from the first list entries. A null totalPrice leaves
         * total_price absent, so it reads back as 0 and the pay button stays hidden until the
         * basket is summed.
         */
        fun newInstance(companyId: Int, locations: ArrayList<Restaurants>, isOldStyleDineIn: Boolean, orderTypes: ArrayList<String>, address: String? = "", totalPrice: Float?, longitude: Double = 0.0, latitude: Double = 0.0): OrderBucketFragment {
            val fragment = OrderBucketFragment()
            val args = Bundle(9)
            args.putParcelableArrayList("locations", locations)
            args.putStringArrayList("order_types", orderTypes)
            args.putString("address", address)
            if (totalPrice != null) {
                args.putFloat("total_price", totalPrice)
            }
            args.putDouble("latitude", latitude)
            args.putDouble("longitude", longitude)
            args.putBoolean("is_main_flow", false)
            args.putInt("company_id", companyId)
            args.putBoolean("is_old_style", isOldStyleDineIn)
            fragment.arguments = args
            return fragment
        }
    }

    /**
     * Maps the checked radio button to "CREDIT_CARD" or "QFER_MONEY" and asks the presenter to
     * sync the basket for the current location and type. It runs on each UpdateCashback event,
     * from onViewCreated and after every check.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    fun updateCashback(updateCashback: UpdateCashback) {
        val paymentMethod = if (getView().findViewById<RadioButton>(R.id.paymentCard).isChecked) {
            "CREDIT_CARD"
        } else {
            "QFER_MONEY"
        }
        orderBucketPresenter?.synchronizeBasket(locationId, type, false, paymentMethod)
    }

    /**
     * While a gesture is on the note field, the parent may not intercept it; on ACTION_UP
     * interception is allowed again. This lets the note scroll without the page moving. Returning
     * false lets the field still handle the event itself.
     */
    override fun onTouch(v: View?, event: MotionEvent?): Boolean {
        v?.parent?.requestDisallowInterceptTouchEvent(true)
        if ((event!!.action and MotionEvent.ACTION_MASK) == MotionEvent.ACTION_UP && v != null) {
            v.parent?.requestDisallowInterceptTouchEvent(false)
        }
        return false
    }

    /**
     * Applies a picked delivery location. The white text undoes the takeawayColor set by
     * payButton, and the coordinates and address go to the shared basket. The recount that follows
     * then runs a fee check, because the address no longer matches the prompt. The event's address
     * must be non-null.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    fun deliveryLocationChoosed(deliveryLocationChoosed: DeliveryLocationChoosed) {
        locationId = deliveryLocationChoosed.locatiodId
        getView().findViewById<TextView>(R.id.deliveryAddress).setTextColor(resources.getColor(android.R.color.white))
        longitude = deliveryLocationChoosed.longitude
        latitude = deliveryLocationChoosed.latitude
        TempDataStorage.basket.longitude = longitude
        TempDataStorage.basket.latitude = latitude
        address = deliveryLocationChoosed.address!!
        TempDataStorage.basket.deliveryAddress = address
        getView().findViewById<TextView>(R.id.deliveryAddress).text = address
        bucketIsChanged(BucketIsChangedOnBasketView())
    }

    /**
     * Receives the synced basket rows, the cashback amount and the seller note from the presenter.
     * It fills the list and then recounts the prices.
     */
    override fun syncResult(resultList: ArrayList<Any>, cashbackF: Float, sellerInfo: String?) {

        if (!sellerInfo.isNullOrEmpty()) {
            getView().findViewById<TextView>(R.id.sellerInfo).visibility = View.VISIBLE
            getView().findViewById<TextView>(R.id.sellerInfo).text = sellerInfo
        } else {
            getView().findViewById<TextView>(R.id.sellerInfo).visibility = View.GONE
        }

        // Example: a cashback of 1.5 formats as 1.50, which is placed into the localized title,
        // with that title used as the format string. Any exception during this hides the
        // container.
        if (cashbackF > 0) {
            try {
                getView().findViewById<RelativeLayout>(R.id.cashbackContainer).visibility = View.VISIBLE
                val cashback = Formatter(StringBuilder(), Locale.getDefault()).format("%.2f", cashbackF).toString()
                getView().findViewById<TextView>(R.id.cashbackLabel).text =
                        Formatter(StringBuilder(), Locale.getDefault()).format(TempDataStorage.localization?.localization?.get("cashback.info.title"), cashback).toString()
                if (getView().findViewById<TextView>(R.id.info) != null)
                    getView().findViewById<TextView>(R.id.info).text = TempDataStorage.localization?.localization?.get("cashback.info.subtitle").toString()
            } catch (e: Exception) {
                getView().findViewById<RelativeLayout>(R.id.cashbackContainer).visibility = View.GONE
                e.printStackTrace()
            }
        } else {
            getView().findViewById<RelativeLayout>(R.id.cashbackContainer).visibility = View.GONE
        }

        if (getView().findViewById<RecyclerView>(R.id.basketList) == null) return
        // A new layout manager and adapter are set on every result, replacing the previous rows.
        getView().findViewById<RecyclerView>(R.id.basketList).layoutManager = LinearLayoutManager(context)
        getView().findViewById<RecyclerView>(R.id.basketList).adapter = BucketAdapter(resultList)

        // The recount runs after each sync, so the pay button follows the synced basket.
        bucketIsChanged(BucketIsChangedOnBasketView())

        getView().findViewById<ProgressBar>(R.id.progressBar).visibility = View.GONE
    }

    /**
     * Runs after a successful order. It pops this screen, posts ShowBadge, logs a purchase of
     * totalPrice in the country currency, and opens the progress screen. Currency.getInstance
     * needs a valid ISO 4217 code.
     */
    override fun showOrderProgressFragment(orderId: Int) {
        back()
        EventBus.getDefault().post(ShowBadge())
        val analytics = FirebaseAnalytics.getInstance(activity)
        val params = Bundle()
        params.putString(FirebaseAnalytics.Param.VALUE, totalPrice.toString())
        params.putString(FirebaseAnalytics.Param.CURRENCY, TempDataStorage.country?.currency?.code)
        analytics.logEvent("ecommerce_purchase", params)

        val logger = AppEventsLogger.newLogger(activity)
        // The BigDecimal is built from the float's string form, so 12.5 is logged as 12.5 rather
        // than as the float's binary expansion.
        logger.logPurchase(BigDecimal(totalPrice.toString()), java.util.Currency.getInstance(TempDataStorage.country?.currency?.code))

        showFragment(OrderProgressFragment.newInstance(orderId, type))

        Amplitude.getInstance().logEvent("Success_View_Opened")
    }

    /**
     * Passes the presenter's link and total, together with the current order type, on to
     * CreditCardFragment.
     */
    override fun showCreditCardFragment(orderId: Int, directPostLink: String, totalOrderValue: String, flow: String?) {
        showFragment(CreditCardFragment.newInstance(orderId, directPostLink, totalOrderValue, type, flow))
        stopLoading()
    }

    /**
     * Adds the fragment over android.R.id.content with slide animations and a back-stack entry,
     * unless the top fragment has the same class, in which case a second request for that screen
     * is ignored. Loading stops either way.
     */
    private fun showFragment(fragment: Fragment) {
        if (fragment.javaClass.name != activity.supportFragmentManager.fragments.last().javaClass.name) {
            activity.supportFragmentManager.beginTransaction()
                .setCustomAnimations(R.anim.enter_to_up, 0, 0, R.anim.enter_to_down)
                .add(android.R.id.content, fragment)
                .addToBackStack(fragment.tag)
                .commit()
        }
        stopLoading()
    }

    /**
     * Recounts both sums on every BucketIsChangedOnBasketView event, and after each sync and
     * location change. Offers count price times quantity in totalPrice when price is set,
     * otherwise discountPrice times quantity, but always discountPrice in price. Menu items count
     * price times quantity, or 0 when price is null. Stamp entries charge only their non-free
     * units.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    fun bucketIsChanged(bucketIsChanged: BucketIsChangedOnBasketView) {

        // The first-item event is logged only while the stored flag is unset, and the flag is set
        // right after.
        if (!Util.loadFirstItem(context)) {
            Amplitude.getInstance().logEvent("First_Item_Added_To_Order")
            Util.saveFirstItem(context, true)
        }

        var hasStamps: Boolean = false
        // Example: one offer with price 10, discountPrice 8 and quantity 2 adds 20 here and 16 to
        // price, so the button shows 16 followed by 20 struck through.
        totalPrice = TempDataStorage.basket.offers.map {
            if (it.price != null) it.price?.times(it.quantity) ?: 0f else it.discountPrice * it.quantity
        }.sum() + TempDataStorage.basket.menuItems.map {
            it.price?.times(it.quantity) ?: 0f
        }.sum() + TempDataStorage.basket.stamps.map {

            // stamps still missing until the next free item
            val stampsLeft = it.currentNr?.let { currentNr -> it.totalNr?.minus(currentNr) } ?: 0
            // Free items for one stamp entry. stampsLeft is totalNr minus currentNr, or 0 when
            // either is null. If quantity exceeds stampsLeft, the free count is the whole part of
            // (quantity - stampsLeft) / totalNr plus one. For example, totalNr 10 and currentNr 7
            // give stampsLeft 3; quantity 5 gives 2/10 = 0.2, so 1 free item; quantity 15 gives
            // 12/10 = 1.2, so 2 free items. A quantity equal to stampsLeft gives 1 free item, and
            // a smaller quantity gives none, as does a null totalNr.
            val freeStampsCount = if (it.quantity > stampsLeft && it.totalNr != null) {
                ((it.quantity - stampsLeft).toFloat() / it.totalNr!!).let { freeStamps ->
                    if (freeStamps >= 1) {
                        freeStamps.toInt() + 1
                    } else {
                        1
                    }
                }
            } else if (it.quantity != stampsLeft) {
                0
            } else {
                1
            }
            // Set for every stamp entry, even one that charges nothing, so a basket of stamps
            // alone still shows the pay button.
            hasStamps = true

            (it.quantity - freeStampsCount) * (it.price ?: 0f)
        }.sum()

        // Uses the same stamp rule as totalPrice, so price and totalPrice differ only through
        // offers.
        price = TempDataStorage.basket.offers.map {
            it.discountPrice * it.quantity
        }.sum() + TempDataStorage.basket.menuItems.map {
            it.price?.times(it.quantity) ?: 0f
        }.sum() + TempDataStorage.basket.stamps.map {

            // stamps still missing until the next free item
            val stampsLeft = it.currentNr?.let { currentNr -> it.totalNr?.minus(currentNr) } ?: 0
            // When currentNr exceeds totalNr, stampsLeft is negative: totalNr 10, currentNr 12 and
            // quantity 1 give 3/10, so 1 unit is free and nothing is charged.
            val freeStampsCount = if (it.quantity > stampsLeft && it.totalNr != null) {
                ((it.quantity - stampsLeft).toFloat() / it.totalNr!!).let { freeStamps ->
                    if (freeStamps >= 1) {
                        freeStamps.toInt() + 1
                    } else {
                        1
                    }
                }
            } else if (it.quantity != stampsLeft) {
                0
            } else {
                1
            }
            hasStamps = true

            (it.quantity - freeStampsCount) * (it.price ?: 0f)
        }.sum()


        // The button hides only when price is 0 and no stamp entry exists. For delivery, the label
        // is left to deliveryFeeResult; for other types it is set here.
        if (price == 0f && !hasStamps) {
            getView().findViewById<TextView>(R.id.payButton).visibility = View.GONE
        } else {
            getView().findViewById<TextView>(R.id.payButton).visibility = View.VISIBLE
            if (type == "DELIVERY") {
                // While the second flow still shows the prompt, no location is chosen, so the fee
                // check is skipped and the fee row keeps a dash.
                if (!isMainFlow && getView().findViewById<TextView>(R.id.deliveryAddress).text == TempDataStorage.localization?.localization?.get("pay.choose.delivery.location")) {
                    getView().findViewById<TextView>(R.id.deliveryAddress).text = TempDataStorage.localization?.localization?.get("pay.choose.delivery.location")
                    getView().findViewById<TextView>(R.id.deliveryFree).text = "-"
                    return
                }

                // The presenter's answer arrives in deliveryFeeResult, which adds the fee to the
                // totalPrice computed just above.
                orderBucketPresenter?.checkDeliveryFee(locationId, price, longitude, latitude)
            } else {
                // When totalPrice is 0 or equals price, only price is shown. Otherwise price comes
                // first and totalPrice follows, struck through.
                if (totalPrice == 0f) {
                    getView().findViewById<TextView>(R.id.payButton).text =
                            Formatter(StringBuilder(), Locale.getDefault()).format(
                                    "%s %s%.2f",
                                    TempDataStorage.localization?.localization?.get(if (isOldStyleDineIn && type == "DINEIN") "offers.use" else "pay.checkout.pay.button"),
                                    TempDataStorage.country?.currency?.symbol,
                                    price).toString()
                } else if (totalPrice == price) {
                    getView().findViewById<TextView>(R.id.payButton).text =
                            Formatter(StringBuilder(), Locale.getDefault()).format(
                                    "%s %s%.2f",
                                    TempDataStorage.localization?.localization?.get(if (isOldStyleDineIn && type == "DINEIN") "offers.use" else "pay.checkout.pay.button"),
                                    TempDataStorage.country?.currency?.symbol,
                                    price).toString()
                } else {
                    val string = SpannableString(Formatter(StringBuilder(), Locale.getDefault()).format(
                            "%s %s%.2f %s%.2f",
                            TempDataStorage.localization?.localization?.get(if (isOldStyleDineIn && type == "DINEIN") "offers.use" else "pay.checkout.pay.button"),
                            TempDataStorage.country?.currency?.symbol,
                            price,
                            TempDataStorage.country?.currency?.symbol,
                            totalPrice).toString())
                    // str rebuilds the trailing symbol and amount, so its length locates the old
                    // price at the end of the text. A null symbol prints as "null" in both, so the
                    // lengths still match. Example: a text ending in " €20.00" gives str length 6.
                    // The strike covers the last 6 characters, and the colour span starts one
                    // earlier to include the space.
                    val str = TempDataStorage.country?.currency?.symbol + Formatter(StringBuilder(), Locale.getDefault()).format("%.2f", totalPrice)
                    string.setSpan(StrikethroughSpan(), string.length - str.length, string.length, 0)
                    string.setSpan(ForegroundColorSpan(Color.parseColor("#E0E0E0")), string.length - str.length - 1, string.length, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)
                    getView().findViewById<TextView>(R.id.payButton).text = string
                }
            }
        }
    }

    /**
     * Adds the fee to both sums: priceWithDelivery from price, and totalPrice in place. totalPrice
     * therefore relies on bucketIsChanged having reset it before each fee check. Example: price
     * 16, totalPrice 20 and a fee of 3 show 19 with 23 struck through.
     */
    override fun deliveryFeeResult(deliveryFee: Float) {

        val priceWithDelivery = price + deliveryFee

        totalPrice += deliveryFee
        // The fee row shows the symbol and the fee with two decimals, so a fee of 3 shows as
        // €3.00.
        getView().findViewById<TextView>(R.id.deliveryFree).text = Formatter(StringBuilder(), Locale.getDefault()).format("%s%.2f", TempDataStorage.country?.currency?.symbol, deliveryFee).toString()

        if (totalPrice == 0f) {
            getView().findViewById<TextView>(R.id.payButton).text =
                    Formatter(StringBuilder(), Locale.getDefault()).format(
                            "%s %s%.2f",
                            TempDataStorage.localization?.localization?.get(if (isOldStyleDineIn && type == "DINEIN") "offers.use" else "pay.checkout.pay.button"),
                            TempDataStorage.country?.currency?.symbol,
                            totalPrice).toString()
        } else if (totalPrice == priceWithDelivery) {
            getView().findViewById<TextView>(R.id.payButton).text =
                    Formatter(StringBuilder(), Locale.getDefault()).format(
                            "%s %s%.2f",
                            TempDataStorage.localization?.localization?.get(if (isOldStyleDineIn && type == "DINEIN") "offers.use" else "pay.checkout.pay.button"),
                            TempDataStorage.country?.currency?.symbol,
                            totalPrice).toString()
        } else {
            val string = SpannableString(Formatter(StringBuilder(), Locale.getDefault()).format(
                    "%s %s%.2f %s%.2f",
                    TempDataStorage.localization?.localization?.get(if (isOldStyleDineIn && type == "DINEIN") "offers.use" else "pay.checkout.pay.button"),
                    TempDataStorage.country?.currency?.symbol,
                    priceWithDelivery,
                    TempDataStorage.country?.currency?.symbol,
                    totalPrice).toString())
            val str = TempDataStorage.country?.currency?.symbol + Formatter(StringBuilder(), Locale.getDefault()).format("%.2f", totalPrice)
            string.setSpan(StrikethroughSpan(), string.length - str.length, string.length, 0)
            string.setSpan(ForegroundColorSpan(Color.parseColor("#E0E0E0")), string.length - str.length - 1, string.length, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)
            getView().findViewById<TextView>(R.id.payButton).text = string
        }
    }

    /**
     * On BucketIsEmpty, replaces the list with the empty message and hides progress and cashback.
     * Each view is null-checked, so a layout without one of them is skipped.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    override fun basketIsEmpty(basketIsEmpty: BucketIsEmpty) {
        if (getView().findViewById<RecyclerView>(R.id.basketList) != null) {
            getView().findViewById<RecyclerView>(R.id.basketList).visibility = View.GONE
        }
        if (getView().findViewById<TextView>(R.id.emptyBasket) != null) {
            getView().findViewById<TextView>(R.id.emptyBasket).visibility = View.VISIBLE
        }
        if (getView().findViewById<ProgressBar>(R.id.progressBar) != null) {
            getView().findViewById<ProgressBar>(R.id.progressBar).visibility = View.GONE
        }
        if (getView().findViewById<RelativeLayout>(R.id.cashbackContainer) != null) {
            getView().findViewById<RelativeLayout>(R.id.cashbackContainer).visibility = View.GONE
        }
        if (getView().findViewById<TextView>(R.id.deliveryFree) != null) {
            getView().findViewById<TextView>(R.id.deliveryFree).text = "-"
        }
    }

    /**
     * Applies the shared typefaces from TempDataStorage. onViewCreated calls it before choosing
     * the payment radio button.
     */
    override fun setTypefaces() {
        val typefaceExtraBold = TempDataStorage.typefaceExtraBold
        getView().findViewById<TextView>(R.id.title).typeface = typefaceExtraBold

        val typefaceRegular = TempDataStorage.typefaceRubikMedium
        getView().findViewById<TextView>(R.id.emptyBasket).typeface = typefaceRegular

        val typefaceLight = TempDataStorage.typefaceSemibold
        getView().findViewById<TextView>(R.id.deliveryFreeLabel).typeface = typefaceLight
        getView().findViewById<TextView>(R.id.deliveryFree).typeface = typefaceLight
        getView().findViewById<TextView>(R.id.orderTypeFreeLabel).typeface = typefaceLight
        getView().findViewById<TextView>(R.id.orderType).typeface = typefaceLight
        getView().findViewById<TextView>(R.id.deliveryAddressFreeLabel).typeface = typefaceLight
        getView().findViewById<TextView>(R.id.deliveryAddress).typeface = typefaceLight
        getView().findViewById<TextView>(R.id.paymentMethodLabel).typeface = typefaceLight
        getView().findViewById<RadioButton>(R.id.paymentCard).typeface = typefaceLight
        getView().findViewById<RadioButton>(R.id.paymentQfer).typeface = typefaceLight
        getView().findViewById<TextView>(R.id.infoLabel).typeface = typefaceLight
        getView().findViewById<EditText>(R.id.yourPhone).typeface = typefaceLight
        getView().findViewById<EditText>(R.id.note).typeface = typefaceLight
        getView().findViewById<TextView>(R.id.payButton).typeface = typefaceLight
        getView().findViewById<TextView>(R.id.cashbackLabel).typeface = typefaceLight
        getView().findViewById<TextView>(R.id.info).typeface = typefaceLight
    }

    /**
     * Keeps the two radio buttons exclusive by setting both by hand, then reruns the sync with the
     * new method. An id other than these two only triggers the sync.
     */
    @OnClick(R.id.paymentCard, R.id.paymentQfer)
    fun check(v: View) {
        when (v.id) {
            R.id.paymentCard -> {
                getView().findViewById<RadioButton>(R.id.paymentCard).isChecked = true
                getView().findViewById<RadioButton>(R.id.paymentQfer).isChecked = false
            }
            R.id.paymentQfer -> {
                getView().findViewById<RadioButton>(R.id.paymentCard).isChecked = false
                getView().findViewById<RadioButton>(R.id.paymentQfer).isChecked = true
            }
        }
        updateCashback(UpdateCashback())
    }

    /**
     * Fills every label from the localization map. The old-style dine-in branch titles the card
     * option as cash, hides Qfer money, and empties and disables the phone and note fields at 0.2
     * alpha.
     */
    override fun setLabels() {
        val localization = TempDataStorage.localization
        getView().findViewById<TextView>(R.id.title).text = localization?.localization?.get("pay.checkout.title")
        getView().findViewById<TextView>(R.id.emptyBasket).text = localization?.localization?.get("pay.checkout.empty.basket")
        getView().findViewById<TextView>(R.id.deliveryFreeLabel).text = localization?.localization?.get("pay.checkout.delivery.fee")
        getView().findViewById<TextView>(R.id.orderTypeFreeLabel).text = localization?.localization?.get("pay.checkout.order.type")
        getView().findViewById<TextView>(R.id.paymentMethodLabel).text = localization?.localization?.get("pay.checkout.payment.method.title")
        if (isOldStyleDineIn && type == "DINEIN") {
            getView().findViewById<RadioButton>(R.id.paymentCard).text = localization?.localization?.get("pay.checkout.payment.cash.title")
            getView().findViewById<RadioButton>(R.id.paymentQfer).visibility = View.GONE
            getView().findViewById<EditText>(R.id.note).isEnabled = false
            getView().findViewById<EditText>(R.id.note).alpha = 0.2f
            getView().findViewById<EditText>(R.id.note).setText("")
            getView().findViewById<EditText>(R.id.yourPhone).isEnabled = false
            getView().findViewById<EditText>(R.id.yourPhone).setText("")
            getView().findViewById<EditText>(R.id.yourPhone).alpha = 0.2f
        } else {
            getView().findViewById<RadioButton>(R.id.paymentCard).text = localization?.localization?.get("pay.checkout.payment.card.title")
        }
        // Appends the user's Qfer credit in brackets, so a credit of 5 shows as "(€5.00)" after
        // the label.
        getView().findViewById<RadioButton>(R.id.paymentQfer).text = localization?.localization?.get("pay.checkout.qfer.money") + " (" + Formatter(StringBuilder(), Locale.getDefault()).format("%s%.2f", TempDataStorage.country?.currency?.symbol, TempDataStorage.user?.qferCredit).toString() + ")"
        getView().findViewById<EditText>(R.id.note).hint = localization?.localization?.get("pay.checkout.notes.placeholder")
        getView().findViewById<EditText>(R.id.yourPhone).hint = localization?.localization?.get("pay.checkout.phone.placeholder")
        getView().findViewById<TextView>(R.id.infoLabel).text = localization?.localization?.get("pay.checkout.notes.title")
        // Each known type sets its icon, labels and fee-row visibility; any other value leaves
        // them as they are. The down arrow appears only in the second flow with two or more order
        // types, matching the listener wired in onViewCreated.
        when (type) {
            "TAKEAWAY" -> {
                getView().findViewById<TextView>(R.id.orderType)
                    .setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_takeaway_basket_icon, 0, if (isMainFlow || orderTypes.size < 2) 0 else R.drawable.ic_arrow_down, 0)
                getView().findViewById<TextView>(R.id.orderType).text = localization?.localization?.get("pay.takeaway.label")
                getView().findViewById<TextView>(R.id.deliveryAddressFreeLabel).text = localization?.localization?.get("pay.checkout.takeaway.address")
                getView().findViewById<RelativeLayout>(R.id.deliveryFreeSection).visibility = View.GONE
            }
            "DINEIN" -> {
                getView().findViewById<TextView>(R.id.orderType)
                    .setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_dine_in_basket_icon, 0, if (isMainFlow || orderTypes.size < 2) 0 else R.drawable.ic_arrow_down, 0)
                getView().findViewById<TextView>(R.id.deliveryAddressFreeLabel).text = localization?.localization?.get("pay.checkout.dine.in.address")
                getView().findViewById<TextView>(R.id.orderType).text = localization?.localization?.get("pay.dine.in.label")
                getView().findViewById<RelativeLayout>(R.id.deliveryFreeSection).visibility = View.GONE
            }
            "DELIVERY" -> {
                getView().findViewById<TextView>(R.id.orderType)
                    .setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_biker, 0, if (isMainFlow || orderTypes.size < 2) 0 else R.drawable.ic_arrow_down, 0)
                getView().findViewById<TextView>(R.id.orderType).text = localization?.localization?.get("pay.delivery.label")
                getView().findViewById<TextView>(R.id.deliveryAddressFreeLabel).text = localization?.localization?.get("pay.checkout.delivery.address")
                getView().findViewById<RelativeLayout>(R.id.deliveryFreeSection).visibility = View.VISIBLE
            }
        }
    }

    @OnClick(R.id.payButton)
    fun payButton() {
        // isNextView is set before any work, so a second tap does nothing until showAlert or the
        // missing-location branch clears it.
        if (!isNextView) {
            isNextView = true
            startLoading()
            // Stores 0 for card and 1 for Qfer money, the coding that onViewCreated reads back.
            Util.savePaymentMethod(context, if (getView().findViewById<RadioButton>(R.id.paymentCard).isChecked) 0 else 1)
            if (isOldStyleDineIn && type == "DINEIN") {
                // Old-style dine-in skips the presenter and hands price, which counts offers at
                // discountPrice, to CodeFragment.
                showFragment(CodeFragment.newInstance(locationId, price))
            } else {
                if (!isMainFlow) {
                    // If the prompt text is still shown, no delivery location has been chosen. The
                    // address turns takeawayColor, the guard is released and loading stops, so the
                    // user can pick a location and tap again.
                    if (getView().findViewById<TextView>(R.id.deliveryAddress).text.toString() == TempDataStorage.localization?.localization?.get("pay.choose.delivery.location")) {
                        getView().findViewById<TextView>(R.id.deliveryAddress).setTextColor(resources.getColor(R.color.takeawayColor))
                        isNextView = false
                        stopLoading()
                        return
                    }
                }

                val paymentMethod = if (getView().findViewById<RadioButton>(R.id.paymentCard).isChecked) {
                    "CREDIT_CARD"
                } else {
                    "QFER_MONEY"
                }
                // Phone and note are sent as entered, as empty strings when blank.
                orderBucketPresenter?.buy(locationId, type, paymentMethod, getView().findViewById<EditText>(R.id.yourPhone).text.toString(), getView().findViewById<EditText>(R.id.note).text.toString())
            }
        }
    }

    override fun showAlert(message: String?, buttonText: String?) {
        // Loading and the pay guard are cleared before the alert, so pay can be tapped again.
        stopLoading()
        isNextView = false
        showUpdatedAlert(message, buttonText)
    }

    @OnClick(R.id.backBtn)
    fun back() {
        // Pops the top back-stack entry; showOrderProgressFragment uses it to leave checkout
        // before opening the progress screen.
        activity.supportFragmentManager.popBackStack()
    }

    @OnClick(R.id.container)
    fun containerClick() {
        // Tapping the container hides the soft keyboard; any exception is printed and ignored.
        try {
            val inputMethodManager = activity.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
            inputMethodManager.hideSoftInputFromWindow(view?.windowToken, 0)
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    override fun onDestroyView() {
        // Saves the payment choice with the same 0/1 coding as payButton. It then drops entries
        // with quantity 0 from all three basket lists, which relies on the standard library's
        // filter returning an ArrayList, and posts BucketIsChanged to other subscribers.
        Util.savePaymentMethod(context, if (!getView().findViewById<RadioButton>(R.id.paymentCard).isChecked) 1 else 0)
        TempDataStorage.basket.offers = TempDataStorage.basket.offers.filter { it.quantity != 0 } as ArrayList<Offer>
        TempDataStorage.basket.menuItems = TempDataStorage.basket.menuItems.filter { it.quantity != 0 } as ArrayList<MenuItem>
        TempDataStorage.basket.stamps = TempDataStorage.basket.stamps.filter { it.quantity != 0 } as ArrayList<Stamp>
        EventBus.getDefault().post(BucketIsChanged())

        // Unregistered before the view is destroyed, so no handler runs against this view
        // afterwards.
        EventBus.getDefault().unregister(this)
        super.onDestroyView()
    }
}
