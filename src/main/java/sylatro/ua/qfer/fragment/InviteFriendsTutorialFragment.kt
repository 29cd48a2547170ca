/*
 * Shows a tutorial screen for the invite-friends feature and moves on to the next screen when its
 * button is tapped. It inflates its layout, then applies two asset fonts in onViewCreated.
 * setLabels fills the title, subtitle and button text from localization keys in TempDataStorage.
 * Both setTypefaces and setLabels read the view with !!, so they must only run after onCreateView
 * has returned a view.
 */
package sylatro.ua.qfer.fragment

import android.graphics.Typeface
import android.os.Bundle
import android.support.v4.app.Fragment
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView

import butterknife.OnClick

import java.util.Formatter
import java.util.Locale

import sylatro.ua.qfer.R
import sylatro.ua.qfer.utils.TempDataStorage

/**
 * Fragment with tutorial for "Invite your friends" feature.
 */
class InviteFriendsTutorialFragment : BaseFragment() {

    override fun onCreateView(inflater: LayoutInflater?, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater?.inflate(R.layout.fragment_invite_friends_tutorial, container, false)
    }

    override fun onViewCreated(view: View?, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        setTypefaces()
    }

    override fun setTypefaces() {
        // Fonts are loaded from the assets folder by file name, so these names must match the
        // asset files exactly or loading fails.
        var tf = Typeface.createFromAsset(activity.assets, "Rubik-Medium.otf")
        var title: TextView = view!!.findViewById(R.id.title)
        title.typeface = tf

        tf = Typeface.createFromAsset(activity.assets, "OpenSans-Semibold.otf")
        var content: TextView = view!!.findViewById(R.id.content)
        content.typeface = tf
        var next: TextView = view!!.findViewById(R.id.next)
        next.typeface = tf
    }

    override fun setLabels() {
        val loc = TempDataStorage.localization
        val title: TextView = view!!.findViewById(R.id.title)
        title.text = loc?.localization?.get("pay.invite.friends.title")

        val formatter = Formatter(StringBuilder(), Locale.getDefault())
        val content: TextView = view!!.findViewById(R.id.content)
        val contentText = loc?.localization?.get("pay.invite.friends.subtitle")
        // The subtitle is a format string that takes the invite credit and then the currency
        // symbol; for example "Earn %s%s" with 5 and "€" gives "Earn 5€". A missing key leaves the
        // text null instead of formatting, and a null country field is printed as "null".
        content.text = if (contentText != null) formatter.format(contentText, TempDataStorage.country?.inviteCredit, TempDataStorage.country?.currency?.symbol).toString() else null

        val next: TextView = view!!.findViewById(R.id.next)
        next.text = loc?.localization?.get("pay.invite.friends.tutorial.submit.button")
    }

    @OnClick(R.id.next)
    fun next() {
        // The next fragment replaces the activity's root content without being added to the back
        // stack, so Back does not return to this tutorial; commitAllowingStateLoss lets the commit
        // run even after state has been saved.
        val fragment: Fragment = DiscoverWhatIsNearbyFragment.newInstance()
        activity.supportFragmentManager.beginTransaction()
                .setCustomAnimations(R.anim.enter_from_left, R.anim.enter_from_right)
                .replace(android.R.id.content, fragment)
                .commitAllowingStateLoss()
    }

    companion object {
        fun newInstance(): InviteFriendsTutorialFragment {
            return InviteFriendsTutorialFragment()
        }
    }
}
