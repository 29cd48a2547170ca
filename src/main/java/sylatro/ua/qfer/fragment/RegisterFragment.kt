/*
 * Runs the sign-up screen, either for email sign-up or for a Facebook sign-up whose profile data
 * arrives through the fragment arguments. It sends the form to the API register call and handles
 * the reply. On success it saves the registration time, logs a sign-up event to Facebook, Firebase
 * and Amplitude, and stores the returned token in memory and in persistent storage. It then asks
 * ProfilePresenterImpl to load the profile, and profileLoaded moves on to MainActivity. The
 * Facebook fields are filled only from arguments in onViewCreated, so a Facebook sign-up needs the
 * six-argument newInstance.
 */
package sylatro.ua.qfer.fragment

import android.annotation.SuppressLint
import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.graphics.Typeface
import android.os.Bundle
import android.provider.Settings
import android.support.design.widget.TextInputLayout
import android.support.v7.app.AlertDialog
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.inputmethod.InputMethodManager
import android.widget.EditText
import android.widget.TextView

import butterknife.OnClick
import butterknife.OnTextChanged

import com.amplitude.api.Amplitude
import com.facebook.appevents.AppEventsConstants
import com.facebook.appevents.AppEventsLogger
import com.google.firebase.analytics.FirebaseAnalytics
import com.google.gson.Gson

import java.net.SocketTimeoutException
import java.net.UnknownHostException
import java.util.Calendar
import java.util.Date
import java.util.TimeZone

import sylatro.ua.qfer.R
import sylatro.ua.qfer.activity.MainActivity
import sylatro.ua.qfer.model.TokenModel
import sylatro.ua.qfer.network.RetrofitSubscriber
import sylatro.ua.qfer.presenter.impl.ProfilePresenterImpl
import sylatro.ua.qfer.response.Base
import sylatro.ua.qfer.response.Token
import sylatro.ua.qfer.utils.TempDataStorage
import sylatro.ua.qfer.utils.Util
import sylatro.ua.qfer.view.LoginView

import retrofit2.adapter.rxjava.HttpException

import rx.android.schedulers.AndroidSchedulers
import rx.schedulers.Schedulers

class RegisterFragment : BaseFragment(), LoginView {

    /**
     * fbToken and fbId stay null for email sign-up and are passed to the register call as they
     * are. An empty fbToken also sends the analytics to the email branch.
     */
    private var fbToken: String? = null
    private var fbId: String? = null
    /**
     * Set only from the arguments in onViewCreated. When true, handleTextChange can enable the
     * button without a password, because the password field is hidden.
     */
    private var isFB = false

    companion object {
        fun newInstance(): RegisterFragment {
            return RegisterFragment()
        }

        /**
         * These keys must match the ones read in onViewCreated. Bundle(6) only sizes the bundle
         * for the six entries put into it.
         */
        fun newInstance(isFB: Boolean,
                        name: String,
                        surname: String,
                        email: String,
                        id: String,
                        token: String): RegisterFragment {
            val fragment = RegisterFragment()
            val bundle = Bundle(6)
            bundle.putBoolean("is_fb", isFB)
            bundle.putString("name", name)
            bundle.putString("surname", surname)
            bundle.putString("email", email)
            bundle.putString("fb_id", id)
            bundle.putString("fb_token", token)
            fragment.arguments = bundle
            return fragment
        }
    }

    override fun onCreateView(inflater: LayoutInflater?, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater?.inflate(R.layout.fragment_register, container, false)
    }

    override fun onViewCreated(view: View?, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        setTypefaces()

        // The no-argument newInstance sets no arguments, so this block is skipped and the email
        // sign-up defaults stay. With is_fb false, nothing is prefilled either.
        arguments?.takeUnless { it.isEmpty }?.let {
            isFB = it.getBoolean("is_fb", false)
            // Facebook sign-up: prefill the profile fields and hide password and promo code
            if (isFB) {
                this.view!!.findViewById<EditText>(R.id.nameEditText).setText(it.getString("name", ""))
                this.view!!.findViewById<EditText>(R.id.surnameEditText).setText(it.getString("surname", ""))
                this.view!!.findViewById<EditText>(R.id.emailEditText).setText(it.getString("email", ""))
                // A missing key gives an empty string instead of null. An empty fb_token would
                // then be counted as email sign-up by the isNullOrEmpty check in onNext.
                fbId = it.getString("fb_id", "")
                fbToken = it.getString("fb_token", "")
                this.view!!.findViewById<EditText>(R.id.passwordEditText).visibility = View.GONE
                this.view!!.findViewById<EditText>(R.id.promoCodeEditText).visibility = View.GONE
                this.view!!.findViewById<TextInputLayout>(R.id.passwordInput).visibility = View.GONE
            }
        }
    }

    /**
     * Needs the inflated view because of view!!, so it runs from onViewCreated and not earlier.
     * The register button and the input fields get the semibold face, and only the title gets
     * bold.
     */
    override fun setTypefaces() {
        val typeface = Typeface.createFromAsset(activity.assets, "OpenSans-Semibold.otf")
        view!!.findViewById<EditText>(R.id.nameEditText).typeface = typeface
        view!!.findViewById<EditText>(R.id.surnameEditText).typeface = typeface
        view!!.findViewById<EditText>(R.id.emailEditText).typeface = typeface
        view!!.findViewById<EditText>(R.id.passwordEditText).typeface = typeface
        view!!.findViewById<EditText>(R.id.promoCodeEditText).typeface = typeface
        view!!.findViewById<TextView>(R.id.register).typeface = typeface

        val bold = Typeface.createFromAsset(activity.assets, "OpenSans-Bold.otf")
        view!!.findViewById<TextView>(R.id.title).typeface = bold
    }

    /**
     * Each lookup gives null when TempDataStorage.localization or its map is null, or when the key
     * is absent. That null clears the hint or text instead of keeping the layout default.
     */
    override fun setLabels() {
        val localization = TempDataStorage.localization
        view!!.findViewById<EditText>(R.id.nameEditText).hint = localization?.localization?.get("reg.firstname")
        view!!.findViewById<EditText>(R.id.surnameEditText).hint = localization?.localization?.get("reg.lastname")
        view!!.findViewById<EditText>(R.id.emailEditText).hint = localization?.localization?.get("reg.email")
        view!!.findViewById<EditText>(R.id.passwordEditText).hint = localization?.localization?.get("reg.pass")
        view!!.findViewById<EditText>(R.id.promoCodeEditText).hint = localization?.localization?.get("reg.promo")
        view!!.findViewById<TextView>(R.id.register).text = localization?.localization?.get("reg.registration")
        view!!.findViewById<TextView>(R.id.title).text = localization?.localization?.get("reg.title")

    }

    @OnClick(R.id.backImageView)
    fun back() {
        activity.supportFragmentManager.popBackStack()
    }

    @SuppressLint("HardwareIds")
    @OnClick(R.id.register)
    fun register() {
        val service = apiService
        // Email, names and promo code are trimmed, but the password is sent exactly as typed,
        // including spaces.
        val email = view!!.findViewById<EditText>(R.id.emailEditText).text.toString().trim()
        val name = view!!.findViewById<EditText>(R.id.nameEditText).text.toString().trim()
        val surname = view!!.findViewById<EditText>(R.id.surnameEditText).text.toString().trim()
        val password = view!!.findViewById<EditText>(R.id.passwordEditText).text.toString()
        // ANDROID_ID serves as the device token, which is why the HardwareIds lint is suppressed.
        val deviceToken = Settings.Secure.getString(activity.contentResolver, Settings.Secure.ANDROID_ID)
        val language = Util.loadLanguage(activity)
        val appVersion = Util.getAppVersion(activity)
        val promoCode = view!!.findViewById<EditText>(R.id.promoCodeEditText).text.toString().trim()
        // Platform is sent as the literal "ANDROID", and the last argument is always null. The
        // request runs on the io scheduler and its result is delivered on the main thread.
        val registerObservable = service.register(email, name, surname, password, deviceToken, "ANDROID", language, appVersion, promoCode, fbId, fbToken, null)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .unsubscribeOn(Schedulers.io())

        // The loading indicator starts on subscribe. stopLoading is called from doOnCompleted,
        // onNext and onError, so a successful request calls it twice.
        registerObservable
                .doOnSubscribe { startLoading() }
                .doOnCompleted { stopLoading() }
                .subscribe(object : RetrofitSubscriber<Token>() {
                    override fun onNext(response: Token) {
                        stopLoading()
                        // timeInMillis is epoch milliseconds whatever the zone, so the UTC
                        // calendar only fixes the zone of the object.
                        val cal = Calendar.getInstance(TimeZone.getTimeZone("UTC"))
                        Util.saveByRegisterDate(context, cal.timeInMillis)
                        // The null or empty check on fbToken picks the event labels: "Register"
                        // and User_Registered_By_Email, or "Register_Facebook" and
                        // User_Registered_By_FB. Both branches send the same three events.
                        if (fbToken.isNullOrEmpty()) {
                            val logger = AppEventsLogger.newLogger(activity)
                            val params = Bundle()
                            params.putString(AppEventsConstants.EVENT_PARAM_REGISTRATION_METHOD, "Register")
                            logger.logEvent(AppEventsConstants.EVENT_NAME_COMPLETED_REGISTRATION, params)

                            val mFirebaseAnalytics = FirebaseAnalytics.getInstance(activity)
                            val bundle = Bundle()
                            bundle.putString(FirebaseAnalytics.Param.SIGN_UP_METHOD, "Register")
                            mFirebaseAnalytics.logEvent(FirebaseAnalytics.Event.SIGN_UP, bundle)

                            Amplitude.getInstance().logEvent("User_Registered_By_Email")
                        } else {
                            val logger = AppEventsLogger.newLogger(activity)
                            val params = Bundle()
                            params.putString(AppEventsConstants.EVENT_PARAM_REGISTRATION_METHOD, "Register_Facebook")
                            logger.logEvent(AppEventsConstants.EVENT_NAME_COMPLETED_REGISTRATION, params)

                            val mFirebaseAnalytics = FirebaseAnalytics.getInstance(activity)
                            val bundle = Bundle()
                            bundle.putString(FirebaseAnalytics.Param.SIGN_UP_METHOD, "Register_Facebook")
                            mFirebaseAnalytics.logEvent(FirebaseAnalytics.Event.SIGN_UP, bundle)

                            Amplitude.getInstance().logEvent("User_Registered_By_FB")
                        }
                        // The token is kept for the running session and saved with the current
                        // time. The fragment is then passed as the presenter's LoginView, which
                        // gives the presenter a way to reach profileLoaded.
                        TempDataStorage.token = response
                        Util.saveToken(activity, TokenModel(response.token, Date()))
                        ProfilePresenterImpl(context, this@RegisterFragment).getProfile()
                    }

                    override fun onError(e: Throwable) {
                        stopLoading()
                        // A timeout resubmits at once through register(), which reads the fields
                        // again. There is no limit on retries, so repeated timeouts keep resending
                        // the request.
                        if (e is SocketTimeoutException) {
                            register()
                        } else if (e is UnknownHostException) {
                            // The dialog cannot be cancelled, so Retry is its only way out, and
                            // each tap sends a new request.
                            AlertDialog.Builder(activity)
                                    .setMessage(TempDataStorage.localization?.localization?.get("notification.connectivity"))
                                    .setCancelable(false)
                                    .setPositiveButton(TempDataStorage.localization?.localization?.get("prompt_retry"), object : DialogInterface.OnClickListener {
                                        override fun onClick(dialogInterface: DialogInterface?, id: Int) {
                                            register()
                                            dialogInterface?.dismiss()
                                        }
                                    })
                                    .show()
                        } else {
                            // Non-HTTP errors fail the HttpException cast here. A body that cannot
                            // be parsed into Base also throws. In both cases the catch hands the
                            // error to RetrofitSubscriber's default onError.
                            try {
                                val errorString = (e as HttpException).response().errorBody()?.string()
                                val gson = Gson()
                                val base = gson.getAdapter(Base::class.java).fromJson(errorString)
                                showUpdatedAlert(base.message, TempDataStorage.localization?.localization?.get("prompt_retry"))
                            } catch (ignored: Exception) {
                                super.onError(e)
                            }
                        }
                    }
                })
    }

    /**
     * Finishing the host activity after starting MainActivity keeps Back from returning to the
     * sign-up screen.
     */
    override fun profileLoaded() {
        startActivity(Intent(activity, MainActivity::class.java))
        activity.finish()
    }

    /**
     * The promo code is not watched because it is optional. The button is disabled first and
     * enabled again only when the required fields are non-empty. This code only ever sets the
     * active background and never switches it back.
     */
    @OnTextChanged(R.id.nameEditText, R.id.surnameEditText, R.id.emailEditText, R.id.passwordEditText)
    fun handleTextChange() {
        view!!.findViewById<TextView>(R.id.register).isEnabled = false
        if (view!!.findViewById<EditText>(R.id.nameEditText).text.toString().isNotEmpty()) {
            if (view!!.findViewById<EditText>(R.id.surnameEditText).text.toString().isNotEmpty()) {
                if (view!!.findViewById<EditText>(R.id.emailEditText).text.toString().isNotEmpty()) {
                    if (view!!.findViewById<EditText>(R.id.passwordEditText).text.toString().isNotEmpty()) {
                        view!!.findViewById<TextView>(R.id.register).setBackgroundResource(R.drawable.ic_register_background_long_active)
                        view!!.findViewById<TextView>(R.id.register).isEnabled = true
                    }
                }
            }
        }
        // In Facebook mode the password field is hidden and stays empty, so the first check always
        // leaves the button disabled. For example, with name, surname and email filled but no
        // password, the first block leaves it disabled and this block enables it.
        if (isFB) {
            if (view!!.findViewById<EditText>(R.id.nameEditText).text.toString().isNotEmpty()) {
                if (view!!.findViewById<EditText>(R.id.surnameEditText).text.toString().isNotEmpty()) {
                    if (view!!.findViewById<EditText>(R.id.emailEditText).text.toString().isNotEmpty()) {
                        view!!.findViewById<TextView>(R.id.register).setBackgroundResource(R.drawable.ic_register_background_long_active)
                        view!!.findViewById<TextView>(R.id.register).isEnabled = true
                    }
                }
            }
        }
    }

    /**
     * Hides the soft keyboard while the window token still exists, before the view is torn down.
     * Any exception is only printed, so super.onDestroyView still runs.
     */
    override fun onDestroyView() {
        try {
            (activity.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager).hideSoftInputFromWindow(view?.windowToken, 0)
        } catch (e: Exception) {
            e.printStackTrace()
        }
        super.onDestroyView()
    }
}
