/*
 * Hosts a WebView that loads a link passed through the fragment arguments, with a toolbar that
 * another argument shows or hides. newInstance packs the link, an optional title and the toolbar
 * flag into a Bundle. onViewCreated reads them, enables JavaScript, installs the WebClient and
 * starts loading. The WebClient keeps followed links inside the same WebView and, when a page
 * finishes, reveals the WebView and hides the progress bar. setLabels fills in the title, and the
 * back button pops the fragment back stack.
 */
package sylatro.ua.qfer.fragment

import android.graphics.Typeface
import android.os.Bundle
import android.support.v7.widget.Toolbar
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.ProgressBar
import android.widget.TextView

import butterknife.OnClick

import sylatro.ua.qfer.R
import sylatro.ua.qfer.utils.TempDataStorage

class WebViewFragment : BaseFragment() {

    override fun onCreateView(inflater: LayoutInflater?, container: ViewGroup?, savedInstanceState: Bundle?): View? =
            inflater?.inflate(R.layout.web_view_layout, container, false)

    override fun onViewCreated(view: View?, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // JavaScript is switched on before any URL is loaded, so the first page already runs its
        // scripts.
        requireView().findViewById<WebView>(R.id.web).settings.javaScriptEnabled = true
        requireView().findViewById<WebView>(R.id.web).webViewClient = WebClient()

        // Without arguments nothing is loaded, and the toolbar keeps the visibility set in its
        // layout.
        arguments?.let {
            if (!it.getBoolean(IS_SHOW_TOOLBAR, false)) {
                requireView().findViewById<Toolbar>(R.id.toolbar).visibility = View.GONE
            } else {
                // The bold typeface is applied only when the toolbar is shown.
                setTypefaces()
                requireView().findViewById<Toolbar>(R.id.toolbar).visibility = View.VISIBLE
            }

            requireView().findViewById<WebView>(R.id.web).loadUrl(it.getString(LINK, ""))
        }
    }

    override fun setTypefaces() {
        val typeface = Typeface.createFromAsset(requireActivity().assets, "OpenSans-Bold.otf")
        requireView().findViewById<TextView>(R.id.title).typeface = typeface
    }

    override fun setLabels() {
        // With no title argument the localized terms title is shown. Any title argument is shown
        // instead.
        if (arguments?.getString("title", null) == null) {
            requireView().findViewById<TextView>(R.id.title).text =
                    TempDataStorage.localization?.localization?.get("pay.info.web.view.terms.title")
        } else {
            requireView().findViewById<TextView>(R.id.title).text = arguments?.getString("title")
        }
    }

    @OnClick(R.id.iBackImage)
    fun back() {
        requireActivity().supportFragmentManager.popBackStack()
    }

    companion object {
        private val IS_SHOW_TOOLBAR = "is_show_toolbar"
        private val LINK = "link"

        fun newInstance(link: String, isShowToolbar: Boolean, title: String? = null) : WebViewFragment {
            val fragment = WebViewFragment()
            val bundle = Bundle(3)
            bundle.putString(LINK, link)
            // A null title is stored as null, so setLabels falls back to the localized terms
            // title.
            bundle.putString("title", title)
            bundle.putBoolean(IS_SHOW_TOOLBAR, isShowToolbar)
            fragment.arguments = bundle
            return fragment
        }

    }

    private inner class WebClient : WebViewClient() {
        /**
         * Loading the URL in this view and returning true keeps navigation inside this WebView
         * instead of handing the link to another app.
         */
        override fun shouldOverrideUrlLoading(view: WebView, url: String): Boolean {
            view.loadUrl(url)
            return true
        }

        override fun onPageFinished(view: WebView?, url: String?) {
            super.onPageFinished(view, url)

            // The fragment's view may already be gone when loading finishes
            this@WebViewFragment.view?.findViewById<WebView>(R.id.web)?.visibility = View.VISIBLE
            this@WebViewFragment.view?.findViewById<ProgressBar>(R.id.progressBar)?.visibility = View.GONE
        }
    }
}
