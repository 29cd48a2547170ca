/*
 * Shows a tutorial popup about earning money, with a title, a description and a next button. Fonts
 * are set once the view exists, and setLabels reads the texts from the TempDataStorage
 * localization map. Pressing next swaps the whole content area to the nearby-discovery screen.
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

class EarnMoneyTutorialFragment : BaseFragment() {


    companion object {

        fun newInstance(): EarnMoneyTutorialFragment {
            return EarnMoneyTutorialFragment()
        }
    }

    override fun onCreateView(inflater: LayoutInflater?, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater?.inflate(R.layout.fragment_earn_money_tutorial, container, false)
    }

    override fun onViewCreated(view: View?, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        setTypefaces()
    }

    /**
     * Rubik medium is used for the title and OpenSans semibold for the body and button. The view!!
     * calls need the view to exist.
     */
    override fun setTypefaces() {
        var fontTypeface = Typeface.createFromAsset(activity.assets, "Rubik-Medium.otf")
        view!!.findViewById<TextView>(R.id.title).typeface = fontTypeface
        fontTypeface = Typeface.createFromAsset(activity.assets, "OpenSans-Semibold.otf")
        view!!.findViewById<TextView>(R.id.content).typeface = fontTypeface
        view!!.findViewById<TextView>(R.id.next).typeface = fontTypeface
    }

    override fun setLabels() {
        // A missing localization, map or key leaves the matching text empty.
        val localization = TempDataStorage.localization
        view!!.findViewById<TextView>(R.id.title).text = localization?.localization?.get("pay.earn.money.popup.title")
        view!!.findViewById<TextView>(R.id.content).text = localization?.localization?.get("pay.earn.money.popup.description")
        view!!.findViewById<TextView>(R.id.next).text = localization?.localization?.get("pay.earn.money.popup.button")
    }

    @OnClick(R.id.next)
    fun next() {
        val fragment = DiscoverWhatIsNearbyFragment.newInstance()
        // The new screen replaces the root content view without a back-stack entry, so back does
        // not return to this tutorial. commitAllowingStateLoss lets the switch happen even after
        // the activity has saved its state, though the switch may be lost if the activity is
        // recreated.
        val transaction = activity.supportFragmentManager.beginTransaction()
        transaction
                .setCustomAnimations(R.anim.enter_from_left, R.anim.enter_from_right)
                .replace(android.R.id.content, fragment)
                .commitAllowingStateLoss()
    }
}
