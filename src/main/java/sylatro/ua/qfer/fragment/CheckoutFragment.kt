/*
 * Shows the receipt for one order. newInstance stores the order id in the arguments. onViewCreated
 * sets the fonts, creates the presenter once, and passes it that id. The CheckoutView overrides
 * fill the screen: setLabels stores the localization in loc, and setData reads loc for the address
 * label and for the phone and notes placeholders. If setData runs before setLabels, those texts
 * are set to null. setData also merges menu items, stamps and offers into one list for the
 * adapter, and the close button pops the back stack.
 */
package sylatro.ua.qfer.fragment

import android.content.Context
import android.graphics.Typeface
import android.os.Bundle
import android.support.v7.app.AppCompatActivity
import android.support.v7.widget.LinearLayoutManager
import android.support.v7.widget.RecyclerView
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView

import butterknife.OnClick

import com.squareup.picasso.Picasso

import java.text.SimpleDateFormat
import java.util.Locale

import sylatro.ua.qfer.R
import sylatro.ua.qfer.adapter.CheckoutProductsAdapter
import sylatro.ua.qfer.presenter.CheckoutPresenter
import sylatro.ua.qfer.presenter.impl.CheckoutPresenterImpl
import sylatro.ua.qfer.response.Check
import sylatro.ua.qfer.response.CheckMenuItem
import sylatro.ua.qfer.response.Localization
import sylatro.ua.qfer.utils.Helper
import sylatro.ua.qfer.utils.RoundedTransformation
import sylatro.ua.qfer.utils.TempDataStorage
import sylatro.ua.qfer.view.CheckoutView

class CheckoutFragment : BaseFragment(), CheckoutView {

    /**
     * Created in onViewCreated only while null, so if the view is recreated the same presenter
     * instance is reused.
     */
    private var checkoutPresenter: CheckoutPresenter ?= null
    /**
     * Null until setLabels runs. Every lookup goes through loc?.localization?.get, so a missing
     * map or key gives null text instead of an exception.
     */
    private var loc: Localization?= null

    companion object {
        /**
         * The id is stored under "order_id", the same key onViewCreated reads back.
         */
        fun newInstance(orderId: Int): CheckoutFragment {
            val fragment = CheckoutFragment()
            val bundle = Bundle(1)
            bundle.putInt("order_id", orderId)
            fragment.arguments = bundle
            return fragment
        }
    }

    override fun onCreateView(inflater: LayoutInflater?, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        // Returns null when the inflater is null, which the nullable signature allows.
        return inflater?.inflate(R.layout.fragment_checkout, container, false)
    }

    override fun onViewCreated(view: View?, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // Must run here rather than in onCreateView, because setTypefaces finds its views through
        // requireView.
        setTypefaces()

        if (checkoutPresenter == null) {
            checkoutPresenter = CheckoutPresenterImpl(requireActivity() as Context, this as CheckoutView)
        }

        // The order is requested only when arguments exist and are non-empty. A bundle without
        // "order_id" still passes this check, and getInt then falls back to 0.
        if (!(arguments == null || arguments!!.isEmpty)) {

            checkoutPresenter?.getOrder(arguments!!.getInt("order_id", 0))
        }
    }

    @OnClick(R.id.close_button)
    fun back() {
        requireActivity().supportFragmentManager.popBackStack()
    }

    override fun setTypefaces() {
        // The bold asset is applied only to the title and restaurant name. Both typefaces are
        // loaded from assets again each time the view is created.
        val semiboldFont = Typeface.createFromAsset(requireActivity().assets, "OpenSans-Bold.otf")
        requireView().findViewById<TextView>(R.id.title).typeface = semiboldFont
        requireView().findViewById<TextView>(R.id.restaurantName).typeface = semiboldFont

        val regularFont = Typeface.createFromAsset(requireActivity().assets, "OpenSans-Semibold.otf")
        requireView().findViewById<TextView>(R.id.date).typeface = regularFont
        requireView().findViewById<TextView>(R.id.yourPhone).typeface = regularFont
        requireView().findViewById<TextView>(R.id.note).typeface = regularFont
        requireView().findViewById<TextView>(R.id.infoLabel).typeface = regularFont
        requireView().findViewById<TextView>(R.id.codeLabel).typeface = regularFont
        requireView().findViewById<TextView>(R.id.cashbackLabel).typeface = regularFont
        requireView().findViewById<TextView>(R.id.paidLabel).typeface = regularFont
        requireView().findViewById<TextView>(R.id.address).typeface = regularFont
        requireView().findViewById<TextView>(R.id.paid).typeface = regularFont
        requireView().findViewById<TextView>(R.id.cashback).typeface = regularFont
        requireView().findViewById<TextView>(R.id.code).typeface = regularFont
    }

    override fun setData(check: Check) {
        // The placeholder is a rounded drawable. The loaded logo is rounded with the round_corner
        // dimension, truncated to Int, and fit scales it to the ImageView bounds.
        Picasso.with(activity)
                .load(check.logoUrl)
                .placeholder(
                    Helper
                        .setRoundedImage(context as AppCompatActivity,
                            R.drawable.ic_logo_placeholder_small, (context as AppCompatActivity).resources.getDimension(R.dimen.round_corner)))
                        .transform(RoundedTransformation(requireActivity().resources.getDimension(R.dimen.round_corner).toInt(), 0))
            .fit()
            .into(requireView().findViewById<ImageView>(R.id.image))

        requireView().findViewById<TextView>(R.id.restaurantName).text = check.companyName

        // curDateFormat parses the check's date and oldDateFormat formats it for display. A value
        // shaped like yyyy-MM-ddTHH:mm:ss is shown as day.month.year hours:minutes, and the
        // seconds are dropped.
        val oldDateFormat = SimpleDateFormat("dd.MM.yyyy HH:mm", Locale.getDefault())
        val curDateFormat = SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss", Locale.getDefault())

        // A null or malformed date makes parse throw; the catch hides the date view instead of
        // showing the raw text.
        try {
            requireView().findViewById<TextView>(R.id.date).text = oldDateFormat.format(curDateFormat.parse(check.date))
        }
        catch (e: Exception) {
            e.printStackTrace()
            requireView().findViewById<TextView>(R.id.date).visibility = View.GONE
        }

        // Any other orderType leaves addressLabel with whatever text the layout gives it.
        when (check.orderType) {
            "DINEIN" -> {
                requireView().findViewById<TextView>(R.id.addressLabel).text = loc?.localization?.get("pay.checkout.dine.in.address")
            }
            "DELIVERY" -> {
                requireView().findViewById<TextView>(R.id.addressLabel).text = loc?.localization?.get("pay.checkout.delivery.address")
            }
            "TAKEAWAY" -> {
                requireView().findViewById<TextView>(R.id.addressLabel).text = loc?.localization?.get("pay.checkout.takeaway.address")
            }
        }
        requireView().findViewById<TextView>(R.id.address).text = check.address
        requireView().findViewById<TextView>(R.id.paid).text = check.total
         requireView().findViewById<TextView>(R.id.cashback).text = check.cashback
        // A null or empty code is shown as a dash.
        requireView().findViewById<TextView>(R.id.code).text = if (check.code.isNullOrEmpty()) "-" else check.code

        // A null or empty phone shows the localized placeholder, which is null if setLabels has
        // not run yet.
        if (check.phone.isNullOrEmpty()) {
            requireView().findViewById<TextView>(R.id.yourPhone).text = loc?.localization?.get("pay.order.no.phone")
        }
        else {
            requireView().findViewById<TextView>(R.id.yourPhone).text = check.phone
        }
        if (check.notes.isNullOrEmpty()) {
            requireView().findViewById<TextView>(R.id.note).text = loc?.localization?.get("pay.order.no.notes")
        }
        else {
            requireView().findViewById<TextView>(R.id.note).text = check.notes
        }

        // Menu items, stamps and offers are shown together in one list
        val productList = ArrayList<CheckMenuItem>()
        // Items are appended in a fixed order: menu items, then stamps, then offers. Null or empty
        // lists are skipped, so a check with none of them shows an empty list.
        if (!check.menuItems.isNullOrEmpty()) {
            check.menuItems?.let { productList.addAll(it) }
        }
        if (!check.stamps.isNullOrEmpty()) {
            check.stamps?.let { productList.addAll(it) }
        }
        if (!check.offers.isNullOrEmpty()) {
            check.offers?.let { productList.addAll(it) }
        }

        val mRecyclerView = requireView().findViewById<RecyclerView>(R.id.productList)
        // Each call installs a new layout manager and adapter, replacing any earlier list instead
        // of updating it.
        mRecyclerView.layoutManager = LinearLayoutManager(activity)
        mRecyclerView.adapter = CheckoutProductsAdapter(productList)
    }

    override fun setLabels() {
        // Reads TempDataStorage.localization at call time, so later changes to it appear only when
        // setLabels runs again.
        loc = TempDataStorage.localization
        requireView().findViewById<TextView>(R.id.title).text = loc?.localization?.get("pay.order.title")
        requireView().findViewById<TextView>(R.id.paidLabel).text = loc?.localization?.get("takeaway.paid")
        requireView().findViewById<TextView>(R.id.cashbackLabel).text = loc?.localization?.get("pay.order.cashback.title")
        requireView().findViewById<TextView>(R.id.codeLabel).text = loc?.localization?.get("pay.order.code.title")
        requireView().findViewById<TextView>(R.id.infoLabel).text = loc?.localization?.get("pay.checkout.notes.title")
    }
}
