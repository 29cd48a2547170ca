/*
 * Shows a screen with the delivery terms for one location: the minimum order, the per-distance
 * delivery price, the order total that makes delivery free, and the maximum delivery distance.
 * newInstance packs the location id and coordinates into the arguments. onViewCreated styles the
 * title and close button, then sends those arguments to apiService.checkDeliveryFee. The response
 * is stored in deliveryFee, and setData builds three styled lines from it into the content
 * TextView. The request is kept in subscription so that onDestroyView can cancel it.
 */
package sylatro.ua.qfer.fragment

import android.graphics.Color
import android.graphics.Typeface
import android.os.Bundle
import android.text.SpannableStringBuilder
import android.text.Spanned
import android.text.style.ForegroundColorSpan
import android.text.style.StyleSpan
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView

import butterknife.OnClick

import java.util.Formatter
import java.util.Locale

import sylatro.ua.qfer.R
import sylatro.ua.qfer.network.RetrofitSubscriber
import sylatro.ua.qfer.response.DeliveryFee
import sylatro.ua.qfer.utils.TempDataStorage

import rx.Subscription
import rx.android.schedulers.AndroidSchedulers
import rx.schedulers.Schedulers

/**
 * информация о доставке
 */

class DeliveryInfoFragment : BaseFragment() {

    /**
     * Written only by onNext and read by setData, so it stays null until the first response
     * arrives.
     */
    private var deliveryFee: DeliveryFee? = null

    /**
     * Kept so onDestroyView can cancel a request that has not finished yet.
     */
    private var subscription: Subscription? = null

    override fun onCreateView(inflater: LayoutInflater?,
                              container: ViewGroup?,
                              savedInstanceState: Bundle?): View?{
        // Passes attachToRoot as false because the fragment manager adds the returned view itself.
        return inflater?.inflate(R.layout.fragment_delivery_info, container, false)
    }

    override fun onViewCreated(view: View?, savedInstanceState: Bundle?){
        super.onViewCreated(view, savedInstanceState)
        // Runs before the request because setTypefaces looks up views through view!!, which exists
        // only from this callback on.
        setTypefaces()
        // Skips the request when arguments are null or empty; arguments built by newInstance
        // always hold three keys, so they pass.
        if (arguments?.isEmpty == false) {
            // The network call runs on the io scheduler and its result is observed on the main
            // thread, so setData may touch views.
            subscription = apiService?.checkDeliveryFee(arguments!!.getInt(LOCATION_ID_KEY), 0f, arguments!!.getDouble(LONGITUDE_ID_KEY), arguments!!.getDouble(LATITUDE_ID_KEY))!!
                    .subscribeOn(Schedulers.io())
                    .observeOn(AndroidSchedulers.mainThread())
                    .unsubscribeOn(Schedulers.io())
                    .subscribe(object : RetrofitSubscriber<DeliveryFee>() {
                        // Each response replaces the stored fee and redraws the whole content
                        // text.
                        public override fun onNext(response: DeliveryFee) {
                            deliveryFee = response
                            setData()
                        }
                    })
        }
    }

    override fun onDestroyView() {
        // Unsubscribing before super stops a late onNext from reaching setData, which calls view!!
        // and would fail once the view is gone.
        subscription?.unsubscribe()
        subscription = null
        super.onDestroyView()
    }

    /**
     * Each label's text comes from the shared localization map; if the map or key is missing, the
     * text is set to null.
     */
    override fun setTypefaces() {
        val tfRegularBold = Typeface.createFromAsset(activity!!.assets, "Rubik-Medium.otf")
        val title = view!!.findViewById<TextView>(R.id.title)
        title.typeface = tfRegularBold
        val tfRegularSemiBold = Typeface.createFromAsset(activity!!.assets, "OpenSans-Semibold.otf")
        val close = view!!.findViewById<TextView>(R.id.close)
        close.typeface = tfRegularSemiBold
        title.text = TempDataStorage.localization?.localization?.get("pay.delivery.info.title")
        close.text = TempDataStorage.localization?.localization?.get("alert_claim_close")
    }

    override fun setLabels() {
    }

    @OnClick(R.id.close)
    fun back() {
        // Leaves this screen by popping the activity's back stack.
        activity!!.supportFragmentManager.popBackStack()
    }

    /**
     * Chooses miles for country codes US and CA and kilometres otherwise. For example, with code
     * DE, pricePerKm 1.5 and symbol €, priceDelivery reads €1.50/km. With code US, pricePerKm 1.5
     * becomes 2.4135 and prints as 2.41/mi. A maxDeliveryDistance of 5000 is divided by 1000 for
     * km, or by 1609 for mi.
     */
    private fun setData() {
        val code = TempDataStorage.country?.code
        val symbol = TempDataStorage.country?.currency?.symbol
        val localization = TempDataStorage.localization
        val measurements = if (code == "US" || code == "CA") "mi" else "km"
        val distance = if (code == "US" || code == "CA") deliveryFee?.pricePerKm?.times(1.609)?.toFloat() ?: 0f else deliveryFee?.pricePerKm!!
        val kms = if (code == "US" || code == "CA") deliveryFee?.maxDeliveryDistance?.div(1609) else deliveryFee?.maxDeliveryDistance?.div(1000)

        // Formats with the default locale, so the decimal separator follows the device, for
        // example €10,00 under a German locale.
        val sumOrder = Formatter(StringBuilder(), Locale.getDefault()).format("%s%.2f", symbol, deliveryFee?.minOrderPrice).toString()
        val priceOrder = Formatter(StringBuilder(), Locale.getDefault()).format("%s%.2f", symbol, deliveryFee?.freeDeliveryPrice).toString()
        val priceDelivery = Formatter(StringBuilder(), Locale.getDefault()).format("%s%.2f/%s", symbol, distance, measurements).toString()
        val sumDelivery = Formatter(StringBuilder(), Locale.getDefault()).format("%.2f%s", kms, measurements).toString()

        val minDeliveryValue = localization?.localization?.get("pay.delivery.info.min.delivery.value")
        val freeDelivery = localization?.localization?.get("pay.delivery.info.free.delivery")
        val freeDeliveryPart2 = localization?.localization?.get("pay.delivery.info.free.delivery.part.2")
        val labelDistance = localization?.localization?.get("pay.delivery.info.max.distance")


        // A null label is turned into the text "null" by the concatenation, and the spans below
        // are then skipped.
        val stringPriceDelivery: CharSequence = minDeliveryValue + " " + sumOrder + " + " + priceDelivery

        val preTextTypeFaceDeliveryPrice = SpannableStringBuilder(stringPriceDelivery)
        // Span offsets follow the layout label, space, sumOrder, " + ", priceDelivery. With a
        // 3-char label and the 6-char €10.00, the label spans 0–3, the bold price spans 4–10, the
        // regular " + " spans 10–13, and the bold tail starts at 13. StyleSpan receives only each
        // typeface's style flag, not the font itself.
        if (minDeliveryValue != null) {
            preTextTypeFaceDeliveryPrice.setSpan(StyleSpan(Typeface.createFromAsset(context!!.assets, "OpenSans-Regular.otf").style), 0, minDeliveryValue.length, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)
            preTextTypeFaceDeliveryPrice.setSpan(StyleSpan(Typeface.createFromAsset(context!!.assets, "OpenSans-Bold.otf").style), minDeliveryValue.length + 1, minDeliveryValue.length + 1 + sumOrder.length, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)
            preTextTypeFaceDeliveryPrice.setSpan(ForegroundColorSpan(Color.WHITE), minDeliveryValue.length + 1, minDeliveryValue.length + 1 + sumOrder.length, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)
            preTextTypeFaceDeliveryPrice.setSpan(StyleSpan(Typeface.createFromAsset(context!!.assets, "OpenSans-Regular.otf").style), minDeliveryValue.length + 1 + sumOrder.length, minDeliveryValue.length + 1 + sumOrder.length + 3, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)
            preTextTypeFaceDeliveryPrice.setSpan(StyleSpan(Typeface.createFromAsset(context!!.assets, "OpenSans-Bold.otf").style), minDeliveryValue.length + sumOrder.length + 4, preTextTypeFaceDeliveryPrice.length, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)
            // The white colour starts at offset label+sumOrder+3, which is the space after the
            // plus sign.
            preTextTypeFaceDeliveryPrice.setSpan(ForegroundColorSpan(Color.WHITE), minDeliveryValue.length + 1 + sumOrder.length + 2, preTextTypeFaceDeliveryPrice.length, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)
        }


        val stringOrdersCostFree: CharSequence = freeDelivery + " " + priceOrder + " " + freeDeliveryPart2

        val textTypeFaceOrdersCostFree = SpannableStringBuilder(stringOrdersCostFree)
        // Offsets follow the layout label, space, priceOrder, space, part 2. The bold white range
        // covers only priceOrder.
        if (freeDelivery != null) {
            textTypeFaceOrdersCostFree.setSpan(StyleSpan(Typeface.createFromAsset(context!!.assets, "OpenSans-Regular.otf").style), 0, freeDelivery.length, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)
            textTypeFaceOrdersCostFree.setSpan(StyleSpan(Typeface.createFromAsset(context!!.assets, "OpenSans-Bold.otf").style), freeDelivery.length + 1, freeDelivery.length + priceOrder.length + 1, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)
            textTypeFaceOrdersCostFree.setSpan(ForegroundColorSpan(Color.WHITE), freeDelivery.length + 1, freeDelivery.length + priceOrder.length + 1, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)
            textTypeFaceOrdersCostFree.setSpan(StyleSpan(Typeface.createFromAsset(context!!.assets, "OpenSans-Regular.otf").style), freeDelivery.length + priceOrder.length + 1, textTypeFaceOrdersCostFree.length, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)
        }


        val stringMaxDistance: CharSequence = labelDistance + " " + sumDelivery

        val textTypeFaceMaxDistance = SpannableStringBuilder(stringMaxDistance)
        // Everything after the label and its space, which is the formatted distance, is bold and
        // white.
        if (labelDistance != null) {
            textTypeFaceMaxDistance.setSpan(StyleSpan(Typeface.createFromAsset(context!!.assets, "OpenSans-Regular.otf").style), 0, labelDistance.length, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)
            textTypeFaceMaxDistance.setSpan(StyleSpan(Typeface.createFromAsset(context!!.assets, "OpenSans-Bold.otf").style), labelDistance.length + 1, textTypeFaceMaxDistance.length, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)
            textTypeFaceMaxDistance.setSpan(ForegroundColorSpan(Color.WHITE), labelDistance.length + 1, textTypeFaceMaxDistance.length, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)
        }

        val content = view!!.findViewById<TextView>(R.id.content)
        // append mutates the first builder and returns it, keeping the spans of the appended
        // builders, so all three lines keep their styling.
        content.text = preTextTypeFaceDeliveryPrice
                .append("\n")
                .append(textTypeFaceOrdersCostFree)
                .append("\n")
                .append(textTypeFaceMaxDistance)
    }

    companion object {
        private const val LOCATION_ID_KEY = "location_id"
        private const val LONGITUDE_ID_KEY = "longitude"
        private const val LATITUDE_ID_KEY = "latitude"

        /**
         * Coordinates default to 0.0, and all three values are always stored, so onViewCreated
         * always finds non-empty arguments.
         */
        fun newInstance(locationId: Int, longitude: Double = 0.0, latitude: Double = 0.0) : DeliveryInfoFragment{
            val fragment = DeliveryInfoFragment()
            val args = Bundle(3)
            args.putInt(LOCATION_ID_KEY, locationId)
            args.putDouble(LONGITUDE_ID_KEY, longitude)
            args.putDouble(LATITUDE_ID_KEY, latitude)
            fragment.setArguments(args)

            return fragment
        }
    }
}
