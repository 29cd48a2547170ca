/*
 * Shows a popup that invites friends, with a localized title and a subtitle holding the country's
 * invite credit, and offers two ways to share. The Facebook path logs an Amplitude event and opens
 * a ShareDialog with the user's share URL and a fixed hashtag. The SMS path logs its own event,
 * formats the "invite_share" text with the referral code, credit, currency symbol and app link,
 * and sends it through a system chooser. setLabels caches the localization in loc, and smsShare
 * reads that cache, so sharing by SMS does nothing until setLabels has run.
 */
package sylatro.ua.qfer.fragment

import android.content.ActivityNotFoundException
import android.content.Intent
import android.graphics.Typeface
import android.net.Uri
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import android.widget.Toast

import butterknife.OnClick

import com.amplitude.api.Amplitude
import com.facebook.share.model.ShareHashtag
import com.facebook.share.model.ShareLinkContent
import com.facebook.share.widget.ShareDialog

import java.util.Formatter
import java.util.Locale

import sylatro.ua.qfer.R
import sylatro.ua.qfer.response.Localization
import sylatro.ua.qfer.utils.TempDataStorage

/**
 * Popup fragment for invite your friends feature.
 */
class InviteYourFriendsPopupFragment : BaseFragment() {

    /**
     * Set by setLabels and null until then; smsShare returns early while it is null.
     */
    private var loc: Localization? = null

    override fun onCreateView(inflater: LayoutInflater?, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater?.inflate(R.layout.fragment_invite_your_friends_popup, container, false)
    }

    override fun onViewCreated(view: View?, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        setTypefaces()
    }

    override fun setTypefaces() {
        var tf = Typeface.createFromAsset(activity.assets, "OpenSans-Bold.otf")
        var title: TextView = view!!.findViewById(R.id.title)
        title.typeface = tf

        tf = Typeface.createFromAsset(activity.assets, "OpenSans-Semibold.otf")
        var content: TextView = view!!.findViewById(R.id.content)
        content.typeface = tf
        var facebookShare: TextView = view!!.findViewById(R.id.shareToFacebook)
        facebookShare.typeface = tf
        var smsShare: TextView = view!!.findViewById(R.id.smsShare)
        smsShare.typeface = tf
    }


    @OnClick(R.id.back)
    fun back() {
        // Pops the most recent entry from the activity's fragment back stack.
        activity.supportFragmentManager.popBackStack()
    }

    override fun setLabels() {
        // Any exception while filling labels is only printed, so the popup can be left with some
        // texts unset.
        try {
            loc = TempDataStorage.localization
            val title: TextView? = view!!.findViewById(R.id.title)
            title?.text = loc?.localization?.get("pay.invite.friends.title")

            val formatter = Formatter(StringBuilder(), Locale.getDefault())
            val content: TextView? = view!!.findViewById(R.id.content)
            val contentText = loc?.localization?.get("pay.invite.friends.subtitle")
            // If the subtitle key is missing, format receives null and throws; the catch below
            // handles it, the content keeps its layout text, and the share buttons after it get no
            // labels.
            content?.text = formatter.format(contentText, TempDataStorage.country?.inviteCredit, TempDataStorage.country?.currency?.symbol).toString()

            val facebookShare: TextView? = view!!.findViewById(R.id.shareToFacebook)
            facebookShare?.text = loc?.localization?.get("pay.earn.qfer.money.share.fb.title")

            val smsShare: TextView? = view!!.findViewById(R.id.smsShare)
            smsShare?.text = loc?.localization?.get("pay.invite.friends.sms.button")
        }catch (e: Exception){
            e.printStackTrace()
        }
    }

    @OnClick(R.id.shareToFacebook)
    fun shareToFacebook() {
        val amplitude = Amplitude.getInstance()
        amplitude.logEvent("Share_Facebook_Clicked_Invite_friends")

        var content = ShareLinkContent.Builder()
        // If parsing the share URL throws, the error is printed and the dialog still opens without
        // a link.
        try {
            content.setContentUrl(Uri.parse(TempDataStorage.user?.shareUrl))
        }catch (e: Exception){
            e.printStackTrace()
        }
        content.setShareHashtag(ShareHashtag.Builder()
                .setHashtag("#Qfer")
                .build())
        // AUTOMATIC lets the Facebook SDK choose how the share dialog is shown.
        ShareDialog(activity).show(content.build(), ShareDialog.Mode.AUTOMATIC)
    }

    @OnClick(R.id.smsShare)
    fun smsShare() {
        val amplitude = Amplitude.getInstance()
        amplitude.logEvent("Share_SMS_Clicked_Invite_friends")

        val intent2 = Intent(Intent.ACTION_SEND)
        intent2.type = "text/plain"

        val formatter = Formatter(StringBuilder(), Locale.getDefault())
        // Returns without starting anything when loc or the key is absent; the click event above
        // has already been logged by then.
        val formattedText = loc?.localization?.get("invite_share") ?: return
        // The arguments are, in order, the upper-cased referral code (for example "ab12" becomes
        // "AB12"), the credit, the currency symbol and the app link. A null referral code becomes
        // "NULL" through toString.
        val smsContent = formatter.format(formattedText, TempDataStorage.user?.referralCode.toString().toUpperCase(), TempDataStorage.country?.inviteCredit,
                TempDataStorage.country?.currency?.symbol, TempDataStorage.appLink).toString()
        intent2.putExtra(android.content.Intent.EXTRA_TEXT, smsContent)
        try {
            // The chooser offers every app that accepts plain text, not just SMS apps; if none is
            // found, a toast is shown.
            startActivity(Intent.createChooser(intent2, "Share"))
        } catch (ex: ActivityNotFoundException) {
            Toast.makeText(activity, "There are no email clients installed.", Toast.LENGTH_SHORT).show()
        }

    }

    companion object {
        fun newInstance(): InviteYourFriendsPopupFragment {
            return InviteYourFriendsPopupFragment()
        }
    }
}
