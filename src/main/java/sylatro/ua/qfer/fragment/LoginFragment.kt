/*
 * Runs the login screen. A tap on the login button sends the trimmed email and password, the
 * device's Android ID, the saved language and the app version to the login endpoint. On success it
 * logs analytics events, stores the returned token in memory and on disk, and asks a profile
 * presenter to load the profile. That presenter gets this fragment as its LoginView, and
 * profileLoaded then opens MainActivity. On failure it retries a timeout at once, offers a retry
 * dialog when the host cannot be resolved, and otherwise shows the server's error message.
 */
package sylatro.ua.qfer.fragment

import android.annotation.SuppressLint
import android.content.Context
import android.content.Intent
import android.graphics.Typeface
import android.os.Bundle
import android.provider.Settings
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.inputmethod.InputMethodManager

import butterknife.OnClick
import butterknife.OnTextChanged

import java.net.SocketTimeoutException
import java.net.UnknownHostException
import java.util.Date
import java.util.concurrent.TimeUnit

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

import android.support.v7.app.AlertDialog

import com.facebook.appevents.AppEventsConstants
import com.facebook.appevents.AppEventsLogger
import com.google.firebase.analytics.FirebaseAnalytics
import com.google.gson.Gson

import kotlinx.android.synthetic.main.fragment_login.*

import retrofit2.adapter.rxjava.HttpException

import rx.android.schedulers.AndroidSchedulers
import rx.schedulers.Schedulers

/**
 * The layout views are reached through Kotlin synthetic properties. Click and text-change handlers
 * are bound by ButterKnife annotations.
 */
class LoginFragment : BaseFragment(), LoginView {

    companion object {
        fun newInstance(): LoginFragment {
            return LoginFragment()
        }
    }

    override fun onCreateView(inflater: LayoutInflater?, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater?.inflate(R.layout.fragment_login, container, false)
    }

    override fun onViewCreated(view: View?, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        setTypefaces()
    }

    override fun setTypefaces() {
        // One semibold font serves the input fields and both buttons. The variable is then
        // reassigned so that only the title uses the bold face.
        var font = Typeface.createFromAsset(activity!!.assets, "OpenSans-Semibold.otf")
        emailEditText.typeface = font
        passwordEditText.typeface = font
        forgotPassword.typeface = font
        login.typeface = font
        font = Typeface.createFromAsset(activity!!.assets, "OpenSans-Bold.otf")
        title.typeface = font
    }

    override fun setLabels() {
        // If no localization has been loaded, every get below yields null and the hints and texts
        // are cleared.
        val localizations = TempDataStorage.localization?.localization
        emailEditText.hint = localizations?.get("reg.email")
        passwordEditText.hint = localizations?.get("reg.pass")
        forgotPassword.text = localizations?.get("login.forgot.password")
        login.text = localizations?.get("login.login")
        title.text = localizations?.get("login.login")
    }

    @OnClick(R.id.back)
    fun back() {
        activity!!.supportFragmentManager.popBackStack()
    }

    @SuppressLint("HardwareIds")
    @OnClick(R.id.login)
    fun login() {
        val apiInterface = apiService
        val email = emailEditText.text.toString().trim()
        val password = passwordEditText.text.toString().trim()

        // ANDROID_ID is read directly as the device identifier, which is why the HardwareIds lint
        // warning is suppressed above.
        val androidId = Settings.Secure.getString(activity!!.contentResolver, Settings.Secure.ANDROID_ID)

        val language = Util.loadLanguage(activity!!)
        val version = Util.getAppVersion(activity!!)
        // The request runs on the IO scheduler and results arrive on the main thread.
        // doOnCompleted never fires on error, so onNext and onError each call stopLoading
        // themselves.
        apiInterface.login(email, password, androidId, "ANDROID", language, version, null, null)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .unsubscribeOn(Schedulers.io())
                .doOnSubscribe { startLoading() }
                .doOnCompleted { stopLoading() }
                .subscribe(object : RetrofitSubscriber<Token>() {
                    // The order matters: the token is put in TempDataStorage and saved with the
                    // current time before getProfile runs. This lets the profile request use the
                    // new token.
                    override fun onNext(response: Token) {
                        val logger = AppEventsLogger.newLogger(activity)
                        val fbBundle = Bundle()
                        fbBundle.putString(AppEventsConstants.EVENT_PARAM_REGISTRATION_METHOD, "Login")
                        logger.logEvent(AppEventsConstants.EVENT_NAME_COMPLETED_REGISTRATION, fbBundle)

                        val mFirebaseAnalytics = FirebaseAnalytics.getInstance(activity)
                        val params = Bundle()
                        params.putString(FirebaseAnalytics.Param.SIGN_UP_METHOD, "Login")
                        mFirebaseAnalytics.logEvent(FirebaseAnalytics.Event.SIGN_UP, params)

                        Util.saveFBToken(activity!!, null, null)
                        TempDataStorage.token = response
                        Util.saveToken(activity!!, TokenModel(response.token, Date()))

                        // The presenter receives this fragment as its view, so the next step
                        // happens in profileLoaded rather than here.
                        val presenter = ProfilePresenterImpl(activity!!, this@LoginFragment)
                        presenter.getProfile()
                        stopLoading()
                    }

                    override fun onError(e: Throwable) {
                        stopLoading()
                        // Each timeout starts a brand-new request through login(), which reads the
                        // current field values again.
                        if (e is SocketTimeoutException) {
                            login()
                        } else if (e is UnknownHostException) {
                            AlertDialog.Builder(activity)
                                    .setMessage(TempDataStorage.localization?.localization?.get("notification.connectivity"))
                                    .setCancelable(false)
                                    .setPositiveButton(TempDataStorage.localization?.localization?.get("prompt_retry")) { dialog, which ->
                                        login()
                                        dialog.dismiss()
                                    }.show()
                        } else {
                            try {
                                // Any error that is not an HttpException fails this cast. A body
                                // that Gson cannot parse also throws. Both cases fall through to
                                // the subscriber's default onError.
                                val errorBody = (e as HttpException).response().errorBody()
                                val responseBase = Gson().getAdapter(Base::class.java).fromJson(errorBody?.string())
                                showUpdatedAlert(responseBase.message, TempDataStorage.localization?.localization?.get("prompt_retry"))
                            } catch (ex: Exception) {
                                super.onError(e)
                            }

                        }
                    }
                })
    }

    /**
     * Called once the profile has loaded. It hides the soft keyboard first, and any failure there
     * is only printed.
     */
    override fun profileLoaded() {
        try {
            val imm = activity!!.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
            imm.hideSoftInputFromWindow(view?.windowToken, 0)
        } catch (e: Exception) {
            e.printStackTrace()
        }

        // This blocks the calling thread for 20 ms before MainActivity starts.
        TimeUnit.MILLISECONDS.sleep(20)
        startActivity(Intent(activity, MainActivity::class.java))
        // The host activity is finished so that pressing back from MainActivity does not return to
        // the login screen.
        activity!!.finish()
    }

    @OnClick(R.id.forgotPassword)
    fun forgotPassword() {
        // The whole content area is replaced, and the transaction goes on the back stack so that
        // back() or the system back key returns here. The fragment's tag is still null before
        // commit, so the back stack entry has no name.
        val fragment = ForgotPasswordFragment.newInstance()
        activity!!.supportFragmentManager
                .beginTransaction()
                .replace(android.R.id.content, fragment)
                .addToBackStack(fragment.tag)
                .commit()
    }

    @OnTextChanged(R.id.emailEditText, R.id.passwordEditText)
    fun handleTextChange() {
        // The check runs on untrimmed text. For example, a password of three spaces enables the
        // button, but login() would then send an empty password.
        if (emailEditText.text.toString().isNotEmpty() && passwordEditText.text.toString().isNotEmpty()) {
            login.setBackgroundResource(R.drawable.ic_register_background_long_active)
            login.isEnabled = true
        } else {
            login.isEnabled = false
        }
    }

    override fun onDestroyView() {
        // The keyboard is hidden while the view and its window token still exist, before
        // super.onDestroyView runs.
        try {
            val imm = activity!!.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
            imm.hideSoftInputFromWindow(view?.windowToken, 0)
        } catch (e: Exception) {
            e.printStackTrace()
        }

        super.onDestroyView()
    }
}
