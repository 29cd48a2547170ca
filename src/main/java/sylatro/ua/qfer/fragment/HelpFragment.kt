/*
 * Shows a help screen with a feedback button and a terms button. Labels and fonts come from the
 * shared localization and from font assets. Feedback builds a plain-text send intent to the
 * country's support email and wraps it in a chooser. It targets Gmail directly when that app is
 * installed. Terms builds a localized terms URL and replaces the container with a web view
 * fragment. That transaction is added to the back stack, so the back action pops it.
 */
package sylatro.ua.qfer.fragment

import android.content.ActivityNotFoundException
import android.content.Intent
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
import sylatro.ua.qfer.network.RetrofitConfig
import sylatro.ua.qfer.response.Localization
import sylatro.ua.qfer.utils.Helper
import sylatro.ua.qfer.utils.TempDataStorage
import sylatro.ua.qfer.utils.Util

class HelpFragment : BaseFragment() {
    /**
     * This is filled only in setLabels, so the Gmail branch of sendFeedback gets a null subject if
     * labels were never set.
     */
    private var loc: Localization? = null

    override fun onCreateView(inflater: LayoutInflater?, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater?.inflate(R.layout.fragment_help, container, false)
    }

    override fun onViewCreated(view: View?, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        setTypefaces()
    }

    override fun setTypefaces() {
        var typeface = Typeface.createFromAsset(requireActivity().assets, "OpenSans-Semibold.otf")

        requireView().findViewById<TextView>(R.id.feedback).typeface = typeface
        requireView().findViewById<TextView>(R.id.terms).typeface = typeface

        typeface = Typeface.createFromAsset(requireActivity().assets, "OpenSans-Bold.otf")

        requireView().findViewById<TextView>(R.id.title).typeface = typeface
    }

    override fun setLabels() {
        loc = TempDataStorage.localization

        requireView().findViewById<TextView>(R.id.feedback).text = loc?.localization?.get("feedback")
        requireView().findViewById<TextView>(R.id.terms).text = loc?.localization?.get("profile.terms")
        requireView().findViewById<TextView>(R.id.title).text = loc?.localization?.get("profile.help")
    }

    @OnClick(R.id.feedback)
    fun sendFeedback() {
        // Prefer Gmail when it is installed, otherwise let the user pick any sender
        val gmailInstalled = Helper.appInstalledOrNot(requireContext(), "com.google.android.gm")
        try {
            if (gmailInstalled) {
                val intent = Intent(Intent.ACTION_SEND)
                intent.type = "text/plain"
                intent.setPackage("com.google.android.gm")
                intent.putExtra(Intent.EXTRA_EMAIL, arrayOf(TempDataStorage.country?.supportEmail))
                // This branch reads the subject through the cached loc field, while the other
                // branch reads TempDataStorage directly.
                intent.putExtra(Intent.EXTRA_SUBJECT, loc?.let { it.localization?.get("feedback_subject") })
                startActivity(Intent.createChooser(intent, "Send feedback..."))
            } else {
                val intent = Intent(Intent.ACTION_SEND)
                intent.type = "text/plain"
                intent.putExtra(Intent.EXTRA_EMAIL, arrayOf(TempDataStorage.country?.supportEmail))
                intent.putExtra(Intent.EXTRA_SUBJECT, TempDataStorage.localization?.localization?.get("feedback_subject"))
                startActivity(Intent.createChooser(intent, "Send feedback..."))
            }
        } catch (e: ActivityNotFoundException) {
        }
    }

    @OnClick(R.id.terms)
    fun showTerms() {
        // The base URL is joined with no separator added. With language "en" the result is
        // BASE_URL followed by "user/terms?language=en".
        val url = Formatter(StringBuilder(),
            Locale.getDefault()).format(
            "%suser/%s?language=%s", RetrofitConfig.BASE_URL, "terms", Util.loadLanguage(requireActivity())).toString()
        // The boolean passed to newInstance is WebViewFragment's own option.
        val fragment = WebViewFragment.newInstance(url, true)
        // The enter animations play when the web view replaces the help screen.
        requireActivity().supportFragmentManager.beginTransaction()
            .setCustomAnimations(R.anim.enter_from_left, R.anim.enter_from_right)
            .replace(R.id.container, fragment)
            .addToBackStack(fragment.tag)
            .commit()
    }

    @OnClick(R.id.backTextView)
    fun back() {
        // Popping the back stack returns to the screen that opened help.
        requireActivity().supportFragmentManager.popBackStack()
    }

    companion object {
        fun newInstance(): HelpFragment {
            return HelpFragment()
        }
    }
}
