/*
 * Confirmation screen shown after an order is placed. It reads the order id from its arguments,
 * opens that order's CheckoutFragment, shares the user's share link through the Facebook share
 * dialog, or closes itself together with back-stack entries. newInstance writes the argument
 * bundle that onViewCreated later reads. The fragment acts as its own Facebook share callback, and
 * every result it receives is ignored.
 */
package sylatro.ua.qfer.fragment

import android.net.Uri
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView

import butterknife.OnClick

import com.facebook.FacebookCallback
import com.facebook.FacebookException
import com.facebook.share.ShareApi
import com.facebook.share.Sharer
import com.facebook.share.model.ShareHashtag
import com.facebook.share.model.ShareLinkContent
import com.facebook.share.widget.ShareDialog

import sylatro.ua.qfer.R
import sylatro.ua.qfer.utils.TempDataStorage

class ThanksForOrderFragment : BaseFragment(), FacebookCallback<Sharer.Result> {
    /**
     * All three Facebook callbacks are empty, so success, cancel and error leave the screen
     * unchanged.
     */
    override fun onSuccess(result: Sharer.Result?) {
    }

    override fun onCancel() {
    }

    override fun onError(error: FacebookException?) {
    }
    
    /**
     * Stays 0 if newInstance was given a null order id, because the key is then never written.
     */
    private var orderId: Int = 0



    override fun onCreateView(inflater: LayoutInflater?, container: ViewGroup?, savedInstanceState: Bundle?): View? =
            inflater?.inflate(R.layout.fragment_thanks_for_order, container, false)

    override fun onViewCreated(view: View?, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        setTypefaces()

        // Reads the order_id argument, falling back to 0 when it is absent.
        orderId = arguments.getInt("order_id", 0)

    }

    override fun setLabels() {
        // Each text is looked up in the localization map and may be null if the map or the key is
        // missing.
        view.findViewById<TextView>(R.id.title).text = TempDataStorage.localization?.localization?.get("pay.order.enter.code.success.title")
        view.findViewById<TextView>(R.id.info).text = TempDataStorage.localization?.localization?.get("pay.order.enter.code.success.info.label")
        view.findViewById<TextView>(R.id.myOrder).text = TempDataStorage.localization?.localization?.get("pay.order.success.order.button")
        view.findViewById<TextView>(R.id.button).text = TempDataStorage.localization?.localization?.get("pay.earn.qfer.money.share.fb.title")
    }

    override fun setTypefaces() {
    }

    @OnClick(R.id.myOrder)
    fun showMyOrder() {
        // The checkout screen is added over the whole content area and put on the back stack, so
        // back returns here.
        val checkoutFragment = CheckoutFragment.newInstance(orderId)
        activity.supportFragmentManager
                .beginTransaction()
                .setCustomAnimations(R.anim.enter_from_left, R.anim.enter_from_right)
                .add(android.R.id.content, checkoutFragment)
                .addToBackStack(checkoutFragment?.tag)
                .commit()
    }

    @OnClick(R.id.button)
    fun share(){
        // The link comes from the user's shareUrl and is tagged with a fixed hashtag.
        var content = ShareLinkContent.Builder()
        content.setContentUrl(Uri.parse(TempDataStorage.user?.shareUrl))
        content.setShareHashtag(ShareHashtag.Builder().setHashtag("#Qfer").build())
        // The dialog is tied to this fragment, and AUTOMATIC mode picks the share mode by itself.
        val shareDialog = ShareDialog(this)
        shareDialog.show(content.build(), ShareDialog.Mode.AUTOMATIC)
        // The same content is also sent through ShareApi, and its result is reported to this
        // fragment's empty callbacks.
        ShareApi.share(content.build(), this)
    }

    @OnClick(R.id.cancel)
    fun cancel(){
        // Removes this fragment and then pops two back-stack entries.
        val fragment = this
        activity.supportFragmentManager
                .beginTransaction()
                .remove(fragment)
                .commit()
        activity.supportFragmentManager.popBackStack()
        activity.supportFragmentManager.popBackStack()
    }

    companion object {

        /**
         * The company name and logo URL are stored but not read by this fragment. Only order_id is
         * used.
         */
        fun newInstance(companyName: String?, logoUrl: String?, orderId: Int?): ThanksForOrderFragment {
            val fragment = ThanksForOrderFragment()

            val bundle = Bundle(3)
            bundle.putString("company_name", companyName)
            // The logo URL is stored under the key is_company_profile.
            bundle.putString("is_company_profile", logoUrl)
            // A null orderId leaves the key out entirely.
            orderId?.let { bundle.putInt("order_id", orderId) }

            fragment.arguments = bundle

            return fragment
        }
    }
}
