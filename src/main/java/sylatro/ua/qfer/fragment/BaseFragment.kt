/*
 * Serves as the common parent for the app's screens. It binds views, refreshes the user profile
 * and the localization strings on every resume, and offers shared helpers for a blocking progress
 * dialog and several alerts. The progress dialog is rebuilt on each attach, while whether it
 * should be visible is kept in a flag. Because the instance is retained, a load that is still
 * running stays visible across a host change. Network results are written into TempDataStorage,
 * and the alert helpers read their texts from there.
 */
package sylatro.ua.qfer.fragment

import android.app.AlertDialog
import android.app.ProgressDialog
import android.content.Context
import android.content.Intent
import android.graphics.Typeface
import android.graphics.drawable.ColorDrawable
import android.os.Bundle
import android.provider.Settings
import android.support.v4.app.Fragment
import android.view.LayoutInflater
import android.view.View
import android.widget.TextView

import butterknife.ButterKnife
import butterknife.OnClick
import butterknife.Unbinder

import com.onesignal.OneSignal

import java.net.SocketTimeoutException
import java.util.Calendar

import sylatro.ua.qfer.QferApplication
import sylatro.ua.qfer.R
import sylatro.ua.qfer.activity.MainActivity
import sylatro.ua.qfer.model.FeedbackModel
import sylatro.ua.qfer.network.ApiService
import sylatro.ua.qfer.network.RetrofitConfig
import sylatro.ua.qfer.network.RetrofitSubscriber
import sylatro.ua.qfer.response.Localization
import sylatro.ua.qfer.response.User
import sylatro.ua.qfer.utils.TempDataStorage
import sylatro.ua.qfer.utils.Util

import rx.android.schedulers.AndroidSchedulers
import rx.schedulers.Schedulers

abstract class BaseFragment : Fragment() {

    /**
     * Bundle argument keys shared by the subclasses. The ORDER_TYPE_ values further down are
     * values stored under ORDER_TYPE_KEY, not keys.
     */
    companion object {
        const val TAB_KEY = "tab"
        const val IS_FB_KEY = "is_fb"
        const val EMAIL_KEY = "email"
        const val ID_KEY = "id"
        const val FB_ID_KEY = "fb_id"
        const val FB_TOKEN_KEY = "fb_token"
        const val IS_NEED_BACK_BUTTON_KEY = "is_need_back_button"
        const val IS_HISTORY_KEY = "is_history"
        const val IS_OLD_STYLE_KEY = "is_old_style"
        const val CARD_FLOW_KEY = "card_flow"
        const val CATEGORY_ID_KEY = "category_id"
        const val COMPANY_ID_KEY = "company_id"
        const val TITLE_KEY = "title"
        const val COMPANY_NAME_KEY = "company_name"
        const val IS_NOT_FOUND_HERE_KEY = "is_not_found_here"
        const val NAME_KEY = "name"
        const val SURNAME_KEY = "surname"
        const val ADDRESS_KEY = "address"
        const val IS_PROFILE_SETTING_KEY = "is_profile_setting"
        const val MY_LATITUDE_KEY = "my_latitude"
        const val MY_LONGITUDE_KEY = "my_longitude"
        const val LATITUDE_KEY = "latitude"
        const val LONGITUDE_KEY = "longitude"
        const val LOCATIONS_KEY = "locations"
        const val DISTANCE_KEY = "distance"
        const val IS_ACCEPT_ORDER_KEY = "is_accept_order"
        const val DELIVERY_TIME_KEY = "delivery_time"
        const val LOCATION_ID_KEY = "location_id"
        const val LOCATION_NAME_KEY = "location_name"
        const val IS_LOCATION_KEY = "is_location"
        const val FILTER_KEY = "filter"
        const val IS_COMPANY_PROFILE_KEY = "is_company_profile"
        const val ORDER_ID_KEY = "order_id"
        const val OFFER_KEY = "offer"
        const val IS_MAIN_FLOW_KEY = "is_main_flow"
        const val TOTAL_PRICE_KEY = "total_price"
        const val TOTAL_ORDER_VALUE = "total_order_value"
        const val PROCESSING_TIME_KEY = "processing_time"
        const val DIRECT_POST_LINK_KEY = "direct_post_link"
        const val TAG_ID_KEY = "tag_id_key"

        const val ORDER_TYPES_KEY = "order_types"
        const val ORDER_TYPE_DINEIN = "DINEIN"
        const val ORDER_TYPE_DELIVERY = "DELIVERY"
        const val ORDER_TYPE_TAKEAWAY = "TAKEAWAY"
        const val ORDER_TYPE_KEY = "order_type"
    }

    /**
     * Records whether loading should be visible, separately from the dialog object, so the state
     * outlives a dialog that is dismissed on detach.
     */
    private var isShowProgressDialog: Boolean = false
    /**
     * A new instance is built on every attach, so it always belongs to the current host context.
     */
    private var progressDialog: ProgressDialog? = null
    /**
     * Starts as EMPTY so onDestroyView has something to unbind even if binding never ran.
     */
    private var unbinder: Unbinder = Unbinder.EMPTY
    /**
     * Built once, when the fragment object is constructed. Both loaders below use it.
     */
    var apiService: ApiService = RetrofitConfig(context).adapter

    /**
     * Called at the start of each onResume. It sees whatever localization is cached at that
     * moment, not the result of that resume's refresh.
     */
    abstract fun setLabels()
    abstract fun setTypefaces()


    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // The instance survives configuration changes, so the loading flag and other fields
        // persist while onDetach and onAttach run around the recreated host.
        retainInstance = true
    }

    override fun onViewCreated(view: View?, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // Bindings are released again in onDestroyView, so each view lifecycle gets a fresh
        // binding.
        unbinder = ButterKnife.bind(this, view!!)
        // The cast throws when the host is not MainActivity, and that case is silently ignored.
        try {
            (context as MainActivity).hideChangeEmail()
        } catch (e: Exception) {
        }
    }

    override fun onDestroyView() {
        super.onDestroyView()
        unbinder.unbind()
    }

    /**
     * A no-op listener makes the view clickable, so taps on it are consumed instead of reaching
     * views behind it.
     */
    @OnClick(R.id.empty_click_view)
    fun emptyClick() {

    }

    override fun onResume() {
        super.onResume()
        setLabels()
        loadProfile()
        loadLocalization()
        try {
            OneSignal.clearOneSignalNotifications()
        } catch (e: Exception) {
            e.printStackTrace()
        }

    }

    /**
     * Stores the fetched user in TempDataStorage. Each SocketTimeoutException starts a fresh
     * request by calling this method again, while any other error is dropped.
     */
    private fun loadProfile() {
        apiService
                .getProfile()
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .unsubscribeOn(Schedulers.io())
                .subscribe(object : RetrofitSubscriber<User>() {
                    override fun onNext(response: User) {
                        TempDataStorage.user = response
                    }

                    override fun onError(e: Throwable) {
                        if (e is SocketTimeoutException) {
                            loadProfile()
                        }
                    }
                })
    }

    /**
     * Puts the locally saved copy into TempDataStorage first, so texts are available before the
     * network answers.
     */
    private fun loadLocalization() {
        TempDataStorage.localization = Util.loadLocalization(QferApplication.getInstance())

        // Null when nothing is cached yet, and then sent to the server as a null update date.
        val updatedAt = TempDataStorage.localization?.dateUpdated

        apiService
                .getLocalization(Util.loadLanguage(QferApplication.getInstance()), updatedAt)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .unsubscribeOn(Schedulers.io())
                .subscribe(object : RetrofitSubscriber<Localization>() {
                    override fun onNext(localization: Localization) {
                        // A response whose map is null leaves both the saved copy and the
                        // in-memory copy unchanged.
                        if (localization.localization != null) {
                            Util.saveLocalization(QferApplication.getInstance(), localization)
                            TempDataStorage.localization = localization
                        }
                    }

                    override fun onError(e: Throwable) {
                        if (e is SocketTimeoutException) {
                            loadLocalization()
                        }
                    }

                })

    }

    override fun onAttach(context: Context?) {
        super.onAttach(context)
        progressDialog = ProgressDialog(context)
        progressDialog?.setTitle("")
        progressDialog?.setMessage("")
        progressDialog?.setCancelable(false)
        progressDialog?.isIndeterminate = false
        progressDialog?.window?.setBackgroundDrawableResource(android.R.color.transparent)
        // A load still running from before the context change shows on the rebuilt dialog.
        if (isShowProgressDialog) {
            progressDialog?.show()
            // Called after show so it replaces the default layout the dialog installs when it is
            // first shown.
            progressDialog?.setContentView(R.layout.custom_progress_layout)
        }
    }

    override fun onDetach() {
        // The window belongs to the old host; the flag stays set so the next attach shows it again.
        try {
            progressDialog?.dismiss()
        } catch (e: Exception) {
            e.printStackTrace()
        }
        super.onDetach()
    }

    fun startLoading() {

        // Returns early if loading is already shown or the fragment is not added. This prevents a
        // second show and a show with no host.
        if (isShowProgressDialog || !isAdded) {
            return
        }

        // The flag is set before showing, so an attach that happens later in this load still
        // restores the dialog.
        isShowProgressDialog = true
        progressDialog?.show()
        progressDialog?.setContentView(R.layout.custom_progress_layout)
    }

    fun stopLoading() {

        // The flag is cleared first, so even if dismissing throws, the next attach will not show
        // the dialog again.
        isShowProgressDialog = false

        try {
            if (progressDialog != null) {
                if (progressDialog!!.isShowing) {
                    progressDialog?.dismiss()
                }
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }

    }

    /**
     * Shows a one-button dialog that can only be closed with its button. Null texts are passed
     * straight to the builder.
     */
    fun showUpdatedAlert(message: String?, textForButton: String?) {

        AlertDialog.Builder(activity)
                .setMessage(message)
                .setCancelable(false)
                .setPositiveButton(textForButton) { dialog, _ -> dialog.dismiss() }
                .create()
                .show()

    }

    fun showClosedAlert() {

        val currentDate = Calendar.getInstance()

        // The current time in milliseconds is saved before the dialog is built, so the moment is
        // recorded even if inflating fails.
        Util.seveLastClosed(context!!, currentDate.timeInMillis)

        val newView = LayoutInflater
                .from(activity)
                .inflate(R.layout.alert_closed, null)

        val alertDialogBuilder = android.support.v7.app.AlertDialog.Builder(activity!!)
        alertDialogBuilder.setView(newView)
        val dialog = alertDialogBuilder.create()


        // Reassigned below. The icon gets Rubik-Medium, while the button and the message both
        // reuse the OpenSans-Semibold face.
        var typefaceTemp: Typeface?

        typefaceTemp = Typeface.createFromAsset(activity!!.assets, "Rubik-Medium.otf")
        val iconLabel = newView.findViewById<TextView>(me.qfer.R.id.icon)
        iconLabel.typeface = typefaceTemp

        typefaceTemp = Typeface.createFromAsset(activity!!.assets, "OpenSans-Semibold.otf")
        val button = newView.findViewById<TextView>(me.qfer.R.id.button)

        // These texts are null if localization has not loaded yet.
        button.text = TempDataStorage.localization?.localization?.get("alert.ok")
        button.typeface = typefaceTemp
        button.setOnClickListener { dialog.dismiss() }


        val messageTv = newView.findViewById<TextView>(R.id.message)
        messageTv.text = TempDataStorage.localization?.localization?.get("pay.order.bottom.bat.closed.popup")
        messageTv.typeface = typefaceTemp


        // A transparent window background lets only the inflated layout's own shape show.
        dialog.window!!.setBackgroundDrawable(ColorDrawable(android.graphics.Color.TRANSPARENT))
        dialog.show()

    }

    /**
     * Shows at most one due feedback screen per call. The first stored entry whose time is at or
     * before now is removed from storage and, if it has a company name and id, opened. For
     * example, an entry with time 1000 is due when the clock reads 2000 and is skipped when it
     * reads 900. Any exception, including a missing activity, is printed and ignored.
     */
    fun checkFeedbacks() {

        try {

            val feedbacks = Util.loadFeedbacks(activity!!)
            var feedbackModelForRemove: FeedbackModel? = null
            var feedbackFragment: FeedbackFragment? = null

            for (feedbackModel in feedbacks) {

                if (feedbackModel.time!! <= Calendar.getInstance().timeInMillis) {
                    feedbackModelForRemove = feedbackModel
                    break
                }
            }

            if (feedbackModelForRemove != null) {

                // Removal happens even when the entry lacks a name or id, so such an entry is
                // dropped without being shown.
                Util.removeFeedback(activity!!, feedbackModelForRemove!!)
            }

            if (feedbackModelForRemove != null
                    && feedbackModelForRemove?.companyName != null
                    && feedbackModelForRemove?.companyId != null) {

                feedbackFragment = FeedbackFragment.newInstance(feedbackModelForRemove!!.companyName!!, feedbackModelForRemove?.companyId!!.toInt())
            }

            if (feedbackFragment != null) {

                // Compares class names with the top fragment so a feedback screen is not stacked
                // on another feedback screen.
                if (feedbackFragment!!.javaClass.name != activity!!.supportFragmentManager.fragments.last().javaClass.name) {


                    // Hides any loading dialog before the content is replaced.
                    stopLoading()
                    activity!!.supportFragmentManager
                            .beginTransaction()
                            .setCustomAnimations(R.anim.enter_from_left, R.anim.enter_from_right)
                            .replace(android.R.id.content, feedbackFragment)
                            .addToBackStack(feedbackFragment.toString())
                            .commit()
                }
            }

        } catch (e: Exception) {
            e.printStackTrace()
        }

    }

    /**
     * Asks the user to turn on location. The positive button opens the system location settings
     * with request code 1460, so the result comes back to this fragment's onActivityResult. The
     * dialog cannot be cancelled by tapping outside it, and its texts come from the cached
     * localization.
     */
    fun displayNoLocationProviderDialog() {

        try {

            val builder = AlertDialog.Builder(activity)

            builder.setCancelable(false)
                    .setTitle(TempDataStorage.localization?.localization?.get("notification_use_current_location"))
                    .setPositiveButton(TempDataStorage.localization?.localization?.get("action_settings")) { dialog, _ ->

                        startActivityForResult(Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS), 1460)
                        dialog.dismiss()

                    }.setNegativeButton(TempDataStorage.localization?.localization?.get("prompt_cancel")) { dialog, _ -> dialog.dismiss() }
                    .show()
        } catch (e: Exception) {

            e.printStackTrace()

        }

    }
}
