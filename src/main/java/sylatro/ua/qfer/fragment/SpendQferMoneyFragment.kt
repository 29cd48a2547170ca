/*
 * A screen with fixed text that is styled and filled in code: onViewCreated applies three OpenSans
 * fonts from the app assets to four text views. setLabels, which this class does not call itself,
 * fills the same four views from the localization map in TempDataStorage. The back button pops the
 * activity's fragment back stack.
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

class SpendQferMoneyFragment : BaseFragment() {

    companion object {
        fun newInstance() = SpendQferMoneyFragment()
    }

    override fun onCreateView(inflater: LayoutInflater?, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater?.inflate(R.layout.fragment_spend_qfer_money, container, false)
    }

    override fun onViewCreated(view: View?, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // This runs after super, so the inflated view exists; setTypefaces reaches it through
        // view!!, which is null before onCreateView has returned a view.
        setTypefaces()
    }

    override fun setTypefaces() {
        // Each font is read from the assets every time the view is created; activity!! throws if
        // the fragment is detached.
        val openSansBold: Typeface = Typeface.createFromAsset(activity!!.assets, "OpenSans-Bold.otf")
        view!!.findViewById<TextView>(R.id.title).typeface = openSansBold
        view!!.findViewById<TextView>(R.id.spendTitle).typeface = openSansBold

        val openSansSemiBold: Typeface = Typeface.createFromAsset(activity!!.assets, "OpenSans-Semibold.otf")
        view!!.findViewById<TextView>(R.id.info).typeface = openSansSemiBold

        val openSansRegular: Typeface = Typeface.createFromAsset(activity!!.assets, "OpenSans-Regular.otf")
        view!!.findViewById<TextView>(R.id.spendDescription).typeface = openSansRegular
    }

    @OnClick(R.id.back)
    fun back() {
        // This pops the top entry of the activity's support fragment manager back stack; the pop
        // is queued, not done at once.
        activity!!.supportFragmentManager.popBackStack()
    }

    override fun setLabels() {
        val localization = TempDataStorage.localization
        // title and spendTitle use the same key, so they show the same text. A missing
        // localization or key passes null, which leaves the view blank.
        view!!.findViewById<TextView>(R.id.title).text = localization?.localization?.get("pay.invite.spend.row.title")
        view!!.findViewById<TextView>(R.id.spendTitle).text = localization?.localization?.get("pay.invite.spend.row.title")
        view!!.findViewById<TextView>(R.id.spendDescription).text = localization?.localization?.get("pay.spend.qfer.money.subtitle")
        view!!.findViewById<TextView>(R.id.info).text = localization?.localization?.get("pay.spend.qfer.money.footer")
    }
}
