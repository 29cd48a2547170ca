/*
 * Shows a payment-failure screen with a title, subtitle and reason from the arguments built by
 * newInstance, plus a close button and an optional try-again button. onViewCreated reads the
 * arguments and hides try-again when the two-button flag is false. The same flag decides how many
 * back stack entries each button pops. Button texts come from the shared localization map, and
 * fonts are loaded from assets whenever the view is created.
 */
package sylatro.ua.qfer.fragment

import android.graphics.Typeface
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import butterknife.OnClick
import sylatro.ua.qfer.R
import sylatro.ua.qfer.utils.TempDataStorage

class PaymentUnsuccessfullFragment : BaseFragment() {

    /**
     * Defaults to true, so without arguments both buttons act as in the two-button layout.
     */
    private var isTwoButtons = true

    override fun onCreateView(inflater: LayoutInflater?,
                              container: ViewGroup?,
                              savedInstanceState: Bundle?): View? {
        return inflater?.inflate(R.layout.fragment_payment_unsuccessfull, container, false)
    }

    override fun onViewCreated(view: View?, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        setTypefaces()

        val bundle = arguments
        // An absent or empty bundle leaves the layout's texts and isTwoButtons as they are.
        if (bundle != null && !bundle.isEmpty) {
            this.view.findViewById<TextView>(R.id.reason).text = bundle.getString(REASON_KEY, "")
            this.view.findViewById<TextView>(R.id.title).text = bundle.getString(TITLE_KEY, "")
            // The subtitle has no fallback, so a missing or null value is set on the view as null.
            this.view.findViewById<TextView>(R.id.subTitle).text = bundle.getString(SUBTITLE_KEY)

            isTwoButtons = bundle.getBoolean(IS_TWO_BUTTONS_KEY, true)

            if (!isTwoButtons)
                this.view.findViewById<TextView>(R.id.tryAgain).visibility = View.GONE
        }
    }

    override fun setTypefaces() {
        var typeface = Typeface.createFromAsset(activity.assets, "Rubik-Medium.otf")
        view.findViewById<TextView>(R.id.title).typeface = typeface
        view.findViewById<TextView>(R.id.reason).typeface = typeface

        typeface = Typeface.createFromAsset(activity.assets, "OpenSans-Semibold.otf")
        view.findViewById<TextView>(R.id.subTitle).typeface = typeface
        view.findViewById<TextView>(R.id.close).typeface = typeface
        view.findViewById<TextView>(R.id.tryAgain).typeface = typeface
    }

    override fun setLabels() {
        val localization = TempDataStorage.localization
        view.findViewById<TextView>(R.id.close).text = localization?.localization?.get("pay.payment.unsuccessful.skip")
        view.findViewById<TextView>(R.id.tryAgain).text = localization?.localization?.get("pay.payment.unsuccessful.try.again")
    }

    @OnClick(R.id.tryAgain)
    fun tryAgain() {
        // Each popBackStack call queues one pop. In two-button mode, try-again goes back two
        // entries, while in one-button mode it removes only this screen.
        if (isTwoButtons) {
            activity.supportFragmentManager.popBackStack()
            activity.supportFragmentManager.popBackStack()
        } else {
            activity.supportFragmentManager.popBackStack()
        }
    }

    @OnClick(R.id.close)
    fun close() {
        // Close goes back three entries in two-button mode, one more than try-again, and one entry
        // otherwise.
        if (isTwoButtons) {
            activity.supportFragmentManager.popBackStack()
            activity.supportFragmentManager.popBackStack()
            activity.supportFragmentManager.popBackStack()
        } else {
            activity.supportFragmentManager.popBackStack()
        }
    }

    companion object {

        private const val TITLE_KEY = "title_key"
        private const val REASON_KEY = "reason_key"
        private const val SUBTITLE_KEY = "subtitle_key"
        private const val IS_TWO_BUTTONS_KEY = "is_two_buttons_key"

        /**
         * isTwoButtons defaults to true. The strings may be null and are stored as given.
         */
        fun newInstance(title: String?, subTitle: String?, reason: String?, isTwoButtons: Boolean = true): PaymentUnsuccessfullFragment {
            val fragment = PaymentUnsuccessfullFragment()
            // The capacity of 4 matches the four values put below.
            val bundle = Bundle(4)
            bundle.putString(TITLE_KEY, title)
            bundle.putString(REASON_KEY, reason)
            bundle.putString(SUBTITLE_KEY, subTitle)
            bundle.putBoolean(IS_TWO_BUTTONS_KEY, isTwoButtons)
            fragment.arguments = bundle
            return fragment
        }
    }

}
