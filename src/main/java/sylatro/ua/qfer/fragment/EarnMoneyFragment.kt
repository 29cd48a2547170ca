/*
 * Shows the screen listing three ways to earn credit: inviting, paying and sharing to Facebook.
 * onCreateView inflates the layout and onViewCreated applies fonts. setLabels fills each text view
 * from the shared TempDataStorage localization map and country data. The annotated click handlers
 * either open the share popup over the whole content area or pop the back stack.
 */
package sylatro.ua.qfer.fragment

import android.graphics.Typeface
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView

import butterknife.OnClick

import java.util.Formatter
import java.util.Locale

import sylatro.ua.qfer.R
import sylatro.ua.qfer.utils.TempDataStorage

class EarnMoneyFragment : BaseFragment() {


    companion object {

        fun newInstance(): EarnMoneyFragment {
            return EarnMoneyFragment()
        }
    }

    override fun onCreateView(inflater: LayoutInflater?, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater?.inflate(R.layout.fragment_earn_money, container, false)
    }

    override fun onViewCreated(view: View?, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // Fonts are set here, not in onCreateView, because setTypefaces reads the fragment's view,
        // which exists only once onCreateView has returned.
        setTypefaces()
    }

    /**
     * Bold goes on the title and item headings, semibold on the footer info, and regular on the
     * descriptions. Each view!! throws if there is no view, so this runs only while the view
     * exists.
     */
    override fun setTypefaces() {
        var fontTypeface = Typeface.createFromAsset(activity.assets, "OpenSans-Bold.otf")
        view!!.findViewById<TextView>(R.id.title).typeface = fontTypeface
        view!!.findViewById<TextView>(R.id.itemInviteTitle).typeface = fontTypeface
        view!!.findViewById<TextView>(R.id.itemPayTitle).typeface = fontTypeface
        view!!.findViewById<TextView>(R.id.itemShareToFacebookTitle).typeface = fontTypeface
        fontTypeface = Typeface.createFromAsset(activity.assets, "OpenSans-Semibold.otf")
        view!!.findViewById<TextView>(R.id.info).typeface = fontTypeface
        fontTypeface = Typeface.createFromAsset(activity.assets, "OpenSans-Regular.otf")
        view!!.findViewById<TextView>(R.id.itemInviteDescription).typeface = fontTypeface
        view!!.findViewById<TextView>(R.id.itemPayDescription).typeface = fontTypeface
        view!!.findViewById<TextView>(R.id.itemShareToFacebookDescription).typeface = fontTypeface
    }

    override fun setLabels() {
        // The chain is null-safe, so a missing localization, map or key sets the text to null,
        // which shows as empty.
        val localization = TempDataStorage.localization
        view!!.findViewById<TextView>(R.id.title).text = localization?.localization?.get("pay.earn.qfer.money.title")
        view!!.findViewById<TextView>(R.id.itemInviteTitle).text = localization?.localization?.get("pay.earn.qfer.money.invite.title")
        view!!.findViewById<TextView>(R.id.itemPayTitle).text = localization?.localization?.get("pay.earn.qfer.money.pay.title")
        view!!.findViewById<TextView>(R.id.itemShareToFacebookTitle).text = localization?.localization?.get("pay.earn.qfer.money.share.fb.title")
        view!!.findViewById<TextView>(R.id.info).text = localization?.localization?.get("pay.earn.qfer.money.footer.info")
        // The invite description is a format string filled with the invite credit and the currency symbol
        val description = Formatter(StringBuilder(), Locale.getDefault())
        view!!.findViewById<TextView>(R.id.itemInviteDescription).text = description.format(
                localization?.localization?.get("pay.earn.qfer.money.invite.description"),
                TempDataStorage.country?.inviteCredit, TempDataStorage.country?.currency?.symbol).toString()
        view!!.findViewById<TextView>(R.id.itemPayDescription).text = localization?.localization?.get("pay.earn.qfer.money.pay.description")
        view!!.findViewById<TextView>(R.id.itemShareToFacebookDescription).text = localization?.localization?.get("pay.earn.qfer.money.share.fb.description")
    }

    @OnClick(R.id.shareToFacebook)
    fun showSharePopup() {
        // The popup replaces the activity's root content view, so it covers the whole screen, not
        // a container in this layout.
        val facebookShareFragment = InviteYourFriendsPopupFragment.newInstance()
        // The popup enters with enter_to_up and leaves on pop with enter_to_down. Adding it to the
        // back stack lets back navigation return here.
        activity.supportFragmentManager.beginTransaction()
                .setCustomAnimations(R.anim.enter_to_up, 0, 0, R.anim.enter_to_down)
                .replace(android.R.id.content, facebookShareFragment)
                .addToBackStack(facebookShareFragment.tag)
                .commit()
    }

    @OnClick(R.id.backButton)
    fun back() {
        // Pops the latest back-stack entry. On an empty stack it does nothing.
        activity.supportFragmentManager.popBackStack()
    }
}
