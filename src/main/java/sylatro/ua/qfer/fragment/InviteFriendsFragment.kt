/*
 * Shows the user's credit balance, conversion rate and referral code, with links to the earn,
 * spend and history screens and buttons that share an invitation by SMS, email, Facebook or
 * Messenger. In onViewCreated, a boolean argument from newInstance decides whether the back button
 * is shown, and setTypefaces then fills in the fonts, balance, rate and code from TempDataStorage.
 * setLabels stores the localization in loc and sets the texts. The SMS and email handlers read
 * their message templates from loc, so they get null templates until setLabels has run. Each
 * navigation link replaces the activity's container and adds the step to the back stack.
 */
package sylatro.ua.qfer.fragment

import android.content.ActivityNotFoundException
import android.content.Intent
import android.graphics.Typeface
import android.net.Uri
import android.os.Bundle
import android.support.v4.app.Fragment
import android.text.SpannableString
import android.text.style.RelativeSizeSpan
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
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

class InviteFriendsFragment : BaseFragment() {

    /**
     * Assigned only in setLabels and read by the SMS and email share handlers.
     */
    private var loc: Localization? = null

    companion object {
        /**
         * The flag defaults to true, so callers that omit it get a visible back button.
         */
        fun newInstance(isNeedBackButton: Boolean = true): InviteFriendsFragment {
            val fragment = InviteFriendsFragment()
            val bundle = Bundle(1)
            bundle.putBoolean("is_need_back_button", isNeedBackButton)
            fragment.arguments = bundle
            return fragment
        }
    }

    override fun onCreateView(inflater: LayoutInflater?, container: ViewGroup?,
                              savedInstanceState: Bundle?): View? {
        return inflater?.inflate(R.layout.fragment_invite_friends, container, false)
    }

    override fun onViewCreated(view: View?, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        if (arguments != null) {
            // A missing key also reads as true, matching the default in newInstance.
            val isNeedBackButton = arguments.getBoolean("is_need_back_button", true)
            if(!isNeedBackButton) {
                val backButton = this.view.findViewById<ImageView>(R.id.backButton)
                backButton.visibility = View.GONE
            }
        }
        setTypefaces()
    }

    override fun setTypefaces() {
        val title = Typeface.createFromAsset(activity.assets, "OpenSans-Bold.otf")
        view.findViewById<TextView>(R.id.title).typeface = title
        view.findViewById<TextView>(R.id.slogan).typeface = title
        view.findViewById<TextView>(R.id.promoCode).typeface = title

        val simpleText = Typeface.createFromAsset(activity.assets, "OpenSans-Semibold.otf")
        view.findViewById<TextView>(R.id.earn).typeface = simpleText
        view.findViewById<TextView>(R.id.spend).typeface = simpleText
        view.findViewById<TextView>(R.id.history).typeface = simpleText
        view.findViewById<TextView>(R.id.rates).typeface = simpleText

        val balanceText = Typeface.createFromAsset(activity.assets, "Rubik-Medium.otf")
        // Each Formatter appends to its own StringBuilder, so a fresh one is made for every text;
        // reusing one would put earlier output in front of the new text.
        val f = Formatter(StringBuilder(), Locale.getDefault())
        // Formats with the device locale, e.g. credit 12.5 and symbol ₴ give "12.50₴", or "12,50₴"
        // where the comma is the decimal separator.
        val price = "${f.format("%.2f", TempDataStorage.user?.qferCredit)}${TempDataStorage.country?.currency?.symbol}"
        val span = SpannableString(price)
        try {
            // Enlarge the amount, leaving the trailing currency symbol at normal size
            TempDataStorage.country?.currency?.symbol?.let {
                // Example: "12.50₴" has length 6 and the symbol has length 1, so characters 0 to 5
                // are drawn 1.82 times larger; when the symbol is null no span is set.
                val s = it.length
                span.setSpan(RelativeSizeSpan(1.82f), 0, span.length - s, 0)
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }
        view.findViewById<TextView>(R.id.balance).typeface = balanceText
        view.findViewById<TextView>(R.id.balance).text = span

        val rF = Formatter(StringBuilder(), Locale.getDefault())
        // The second format call takes the symbol and the rate, so symbol ₴ and rate 0.5 give
        // "₴0.50" after the equals sign.
        view.findViewById<TextView>(R.id.rates).text = "1 qfer ${TempDataStorage.country?.currency?.symbol} = ${rF.format("%s%.2f", TempDataStorage.country?.currency?.symbol, TempDataStorage.user?.qferCreditConversionRate)}"
        view.findViewById<TextView>(R.id.promoCode).text = TempDataStorage.user?.referralCode
    }

    @OnClick(R.id.earn)
    fun showEarn() {
        showFragment(EarnMoneyFragment.newInstance())
    }

    @OnClick(R.id.spend)
    fun showSpend() {
        showFragment(SpendQferMoneyFragment.newInstance())
    }

    @OnClick(R.id.history)
    fun showHistory() {
        showFragment(HistoryFragment.newInstance())
    }

    /**
     * replace drops the current fragment from the container, and the back stack entry lets back()
     * or the system back key return here.
     */
    private fun showFragment(fragment: Fragment) {
        activity.supportFragmentManager.beginTransaction()
                .setCustomAnimations(R.anim.enter_from_left, R.anim.enter_from_right)
                .replace(R.id.container, fragment)
                .addToBackStack(fragment.tag)
                .commit()
    }

    @OnClick(R.id.backButton)
    fun back() {
        activity.supportFragmentManager.popBackStack()
    }

    @OnClick(R.id.invite_sms)
    fun smsShare() {
        Amplitude.getInstance().logEvent("Share_SMS_Clicked")
        val sendIntent = Intent(Intent.ACTION_SEND)
        sendIntent.type = "text/plain"
        val f = Formatter(StringBuilder(), Locale.getDefault())
        // The localized template is filled positionally with the upper-cased referral code, the
        // invite credit, the currency symbol and the app link.
        sendIntent.putExtra(Intent.EXTRA_TEXT, f.format(loc?.localization?.get("invite_share"), TempDataStorage.user?.referralCode.toString().toUpperCase(), TempDataStorage.country?.inviteCredit, TempDataStorage.country?.currency?.symbol, TempDataStorage.appLink).toString())
        startIntent(sendIntent)
    }

    @OnClick(R.id.invite_fb)
    fun facebookShare() {
        Amplitude.getInstance().logEvent("Share_Facebook_Clicked")
        val builder = ShareLinkContent.Builder()
        try {
            // If parsing the share URL throws, the error is printed and the dialog still opens
            // without a content URL.
            builder.setContentUrl(Uri.parse(TempDataStorage.user?.shareUrl))
        } catch (e: Exception) {
            e.printStackTrace()
        }
        builder.setShareHashtag(ShareHashtag.Builder().setHashtag("#Qfer").build())
        // AUTOMATIC lets the Facebook SDK choose between the native app and the web dialog.
        ShareDialog(activity).show(builder.build(), ShareDialog.Mode.AUTOMATIC)
    }

    @OnClick(R.id.invite_mail)
    fun emailShare() {
        Amplitude.getInstance().logEvent("Share_Email_Clicked")
        val emailIntent = Intent(Intent.ACTION_SEND)
        emailIntent.type = "text/plain"
        val fSub = Formatter(StringBuilder(), Locale.getDefault())
        // The subject takes the invite credit and symbol; the body below takes the code, credit,
        // symbol, app link and the user's full name, in that order.
        emailIntent.putExtra(Intent.EXTRA_SUBJECT, fSub.format(loc?.localization?.get("invite_share_mail_title"), TempDataStorage.country?.inviteCredit, TempDataStorage.country?.currency?.symbol).toString())
        val f = Formatter(StringBuilder(), Locale.getDefault())
        emailIntent.putExtra(Intent.EXTRA_TEXT, f.format(loc?.localization?.get("invite_share_mail"), TempDataStorage.user?.referralCode.toString().toUpperCase(), TempDataStorage.country?.inviteCredit, TempDataStorage.country?.currency?.symbol, TempDataStorage.appLink, "${TempDataStorage.user?.name} ${TempDataStorage.user?.surname}").toString())
        startIntent(emailIntent)
    }

    @OnClick(R.id.invite_messenger)
    fun messengerShare() {
        Amplitude.getInstance().logEvent("Share_Messenger_Clicked")
        try {
            val waIntent = Intent(Intent.ACTION_SEND)
            waIntent.type = "text/plain"
            val shareBody = TempDataStorage.user?.shareUrl
            // Restricting the intent to the Messenger package makes startActivity throw when
            // Messenger is not installed, and the catch then opens its store page.
            waIntent.setPackage("com.facebook.orca")
            waIntent.putExtra(Intent.EXTRA_TEXT, shareBody)
            startActivity(waIntent)
        } catch (e: Exception) {
            startActivity(Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=com.facebook.orca")))
            e.printStackTrace()
        }
    }

    /**
     * The intent is started directly, and when no app accepts it the ActivityNotFoundException
     * message is shown as a long toast instead of crashing.
     */
    private fun startIntent(intent: Intent) {
        try {
            startActivity(intent)
        } catch (ex: ActivityNotFoundException) {
            Toast.makeText(context, ex.message,
                    Toast.LENGTH_LONG).show()
        }
    }

    override fun setLabels() {

        // One try wraps every label, so an exception stops the remaining labels from being set
        // while those already set stay.
        try {
            loc = TempDataStorage.localization
            val title = view.findViewById<TextView>(R.id.title)
            if (title != null) {
                title.text = loc?.localization?.get("invite.title")
            }
            val f = Formatter(StringBuilder(), Locale.getDefault())
            val description = view.findViewById<TextView>(R.id.slogan)
            if (description != null) {
                // The description template takes the invite credit and the currency symbol.
                description.text = f.format(loc?.localization?.get("invite.description"), TempDataStorage.country?.inviteCredit, TempDataStorage.country?.currency?.symbol).toString()
            }
            val earnView = view.findViewById<TextView>(R.id.earn)
            if (earnView != null) {
                earnView.text = loc?.localization?.get("pay.invite.earn.row.title")
            }
            val spendView = view.findViewById<TextView>(R.id.spend)
            if (spendView != null) {
                spendView.text = loc?.localization?.get("pay.invite.spend.row.title")
            }
            val historyView = view.findViewById<TextView>(R.id.history)
            if (historyView != null) {
                historyView.text = loc?.localization?.get("profile.history")
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }
}
