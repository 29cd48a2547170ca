/*
 * Shows a pre-order tutorial page with a title, description and next button, then swaps itself for
 * the earn-money tutorial page when next is tapped. Fonts are applied when the view is created.
 * Texts come from the shared localization map through setLabels.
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

class PreOrderFragment : BaseFragment() {

    override fun onCreateView(inflater: LayoutInflater?, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater?.inflate(R.layout.fragment_pre_order, container, false)
    }

    override fun onViewCreated(view: View?, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        setTypefaces()
    }

    override fun setTypefaces() {
        // createFromAsset loads each font file from the app's assets every time the view is
        // created.
        var typeface = Typeface.createFromAsset(activity.assets, "Rubik-Medium.otf")
        view.findViewById<TextView>(R.id.title).typeface = typeface

        typeface = Typeface.createFromAsset(activity.assets, "OpenSans-Semibold.otf")
        view.findViewById<TextView>(R.id.content).typeface = typeface
        view.findViewById<TextView>(R.id.next).typeface = typeface
    }

    override fun setLabels() {
        val localization = TempDataStorage.localization
        view.findViewById<TextView>(R.id.title).text = localization?.localization?.get("pay.pre.order.tutorial.title")
        view.findViewById<TextView>(R.id.content).text = localization?.localization?.get("pay.pre.order.tutorial.description")
        view.findViewById<TextView>(R.id.next).text = localization?.localization?.get("pay.pre.order.tutorial.button")
    }

    @OnClick(R.id.next)
    fun next() {
        // replace removes what sits in the content container, and with no addToBackStack the Back
        // key does not return to this page.
        val fragment = EarnMoneyTutorialFragment.newInstance()
        activity.supportFragmentManager.beginTransaction()
                .setCustomAnimations(R.anim.enter_from_left, R.anim.enter_from_right)
                .replace(android.R.id.content, fragment)
                .commit()
    }

    companion object {
        /**
         * The page needs no arguments, so a bare instance is returned.
         */
        fun newInstance(): PreOrderFragment {
            return PreOrderFragment()
        }
    }
}
