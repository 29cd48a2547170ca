/*
 * Lets a user into the app through the terms, the registration or login forms, or Facebook. Each
 * of these opens as a fragment stacked over this screen. A Facebook login comes back through the
 * activity result, and the server answers it with the app's own Token; the profile is then loaded
 * into TempDataStorage and MainActivity replaces this screen. An HTTP error instead opens
 * registration, filled from the Facebook profile. Labels come from the shared localization and are
 * set again whenever UpdateLabelsInTheStartActivity is posted.
 */
package sylatro.ua.qfer.activity

import android.annotation.SuppressLint
import android.content.Intent
import android.os.Bundle
import android.provider.Settings
import android.support.v4.app.Fragment
import android.support.v7.app.AppCompatActivity
import android.widget.TextView

import butterknife.ButterKnife

import com.facebook.CallbackManager
import com.facebook.FacebookCallback
import com.facebook.FacebookException
import com.facebook.Profile
import com.facebook.login.LoginManager
import com.facebook.login.LoginResult

import java.util.Date
import java.util.Formatter
import java.util.Locale

import sylatro.ua.qfer.R
import sylatro.ua.qfer.event.UpdateLabelsInTheStartActivity
import sylatro.ua.qfer.fragment.LoginFragment
import sylatro.ua.qfer.fragment.RegisterFragment
import sylatro.ua.qfer.fragment.WebViewFragment
import sylatro.ua.qfer.model.TokenModel
import sylatro.ua.qfer.network.RetrofitConfig
import sylatro.ua.qfer.network.RetrofitSubscriber
import sylatro.ua.qfer.response.Token
import sylatro.ua.qfer.response.User
import sylatro.ua.qfer.utils.TempDataStorage
import sylatro.ua.qfer.utils.Util

import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode

import retrofit2.adapter.rxjava.HttpException

import rx.android.schedulers.AndroidSchedulers
import rx.schedulers.Schedulers

/**
 * Sign-in screen: terms, registration and login forms, and Facebook login.
 */
class StartActivity : AppCompatActivity() {

    /**
     * Facebook login results reach facebookCallback only because onActivityResult below hands them
     * to this manager, which onCreate registered with LoginManager.
     */
    private val callbackManager = CallbackManager.Factory.create()

    /**
     * Facebook's login result; a Facebook id the server doesn't know opens the registration form
     * with the Facebook profile.
     */
    val facebookCallback = object : FacebookCallback<LoginResult> {
        // Saves the Facebook token and user id before asking the server to sign in with them.
        override fun onSuccess(result: LoginResult) {
            val id = result.accessToken.userId
            val token = result.accessToken.token
            Util.saveFBToken(this@StartActivity, token, id)
            loginWithFacebookId(id, token)
        }

        // A cancelled login leaves the screen as it is.
        override fun onCancel() {
        }

        override fun onError(error: FacebookException) {
            error.printStackTrace()
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_start)
        ButterKnife.bind(this)
        // Registered here and unregistered in onDestroy, so label updates reach only a live
        // screen.
        EventBus.getDefault().register(this)
        LoginManager.getInstance().registerCallback(callbackManager, facebookCallback)
        setLabels()
    }

    override fun onDestroy() {
        EventBus.getDefault().unregister(this)
        super.onDestroy()
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        callbackManager.onActivityResult(requestCode, resultCode, data)
    }

    /**
     * Runs on the main thread because it writes to views.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    fun updateLabels(event: UpdateLabelsInTheStartActivity) {
        setLabels()
    }

    private fun setLabels() {
        // With no localization loaded yet, every label gets null text, which a TextView shows as
        // empty.
        val localization = TempDataStorage.localization?.localization
        findViewById<TextView>(R.id.rules).text = localization?.get("profile.terms")
        findViewById<TextView>(R.id.register).text = localization?.get("reg.registration")
        findViewById<TextView>(R.id.login).text = localization?.get("login.login")
        findViewById<TextView>(R.id.facebook_login).text = localization?.get("login.facebook")
    }

    fun showTerms() {
        // Example: language "en" gives BASE_URL followed by "user/terms?language=en", so the path
        // joins only if BASE_URL ends with a slash.
        val url = Formatter(StringBuilder(), Locale.getDefault()).format(
                "%suser/%s?language=%s", RetrofitConfig.BASE_URL, "terms", Util.loadLanguage(this)).toString()
        show(WebViewFragment.newInstance(url, true))
    }

    fun showRegisterForm() = show(RegisterFragment.newInstance())

    fun showLoginForm() = show(LoginFragment.newInstance())

    /** Opens the screen over the whole content, on the back stack. */
    private fun show(fragment: Fragment) {
        // Adding rather than replacing keeps this screen underneath, and the back stack entry lets
        // Back remove the fragment again.
        supportFragmentManager.beginTransaction()
                .add(android.R.id.content, fragment)
                .addToBackStack(fragment.tag)
                .commit()
    }

    /**
     * Opens Facebook's login asking for profile and email; the answer returns through
     * onActivityResult.
     */
    fun loginWithFaceook() {
        LoginManager.getInstance().logInWithReadPermissions(this, listOf("public_profile", "email"))
    }

    @SuppressLint("HardwareIds")
    private fun loginWithFacebookId(id: String, token: String) {
        // The device's ANDROID_ID is sent with each Facebook sign-in request.
        val androidId = Settings.Secure.getString(contentResolver, Settings.Secure.ANDROID_ID)
        val apiService = RetrofitConfig(this).adapter
        apiService.login("", null, androidId, "ANDROID", Util.loadLanguage(this),
                Util.getAppVersion(this), id, token)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(object : RetrofitSubscriber<Token>() {
                    // Keeps the token in memory and saves it with the current time, so the profile
                    // is only requested after the token is stored.
                    override fun onNext(response: Token) {
                        TempDataStorage.token = response
                        Util.saveToken(this@StartActivity, TokenModel(response.token, Date()))
                        loadProfile()
                    }

                    override fun onError(e: Throwable) {
                        // Errors other than HTTP ones go to RetrofitSubscriber's own handling; any
                        // HTTP error, whatever its status code, opens registration instead.
                        if (e !is HttpException) {
                            super.onError(e)
                            return
                        }
                        val profile = Profile.getCurrentProfile()
                        // Names come from the current Facebook profile, or are empty when there is
                        // none; the email is left empty, and the Facebook id and token go along.
                        show(RegisterFragment.newInstance(true, profile?.firstName ?: "",
                                profile?.lastName ?: "", "", id, token))
                    }
                })
    }

    private fun loadProfile() {
        // A failed profile request falls to RetrofitSubscriber's default handling and leaves this
        // screen open.
        RetrofitConfig(this).adapter.getProfile()
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(object : RetrofitSubscriber<User>() {
                    // finish() removes this screen, so Back from MainActivity does not return to
                    // sign-in.
                    override fun onNext(response: User) {
                        TempDataStorage.user = response
                        startActivity(Intent(this@StartActivity, MainActivity::class.java))
                        finish()
                    }
                })
    }
}
