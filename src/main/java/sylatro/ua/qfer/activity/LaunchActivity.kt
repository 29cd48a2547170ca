/*
 * Runs the app's launch sequence: after one-time setup in onCreate it loads the localization, then
 * the country and coordinates, then checks the stored token, and ends by finishing itself and
 * opening MainActivity or StartActivity. Each step is an Rx request made on an IO thread whose
 * result comes back on the main thread and starts the next step. An empty stored language sends
 * the flow through ChooseLanguageFragment, and it resumes on a NextLoadingStep bus event. Results
 * reach later screens through TempDataStorage fields. A main-thread Handler reloads the
 * localization every 20 seconds until onDestroy, and each successful reload runs the following
 * steps again.
 */
package sylatro.ua.qfer.activity

import android.Manifest
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.content.res.Configuration
import android.graphics.Typeface
import android.os.Bundle
import android.os.Handler
import android.support.v4.app.ActivityCompat
import android.support.v7.app.AppCompatActivity
import android.support.v7.app.AlertDialog

import com.amplitude.api.Amplitude
import com.google.android.gms.location.FusedLocationProviderClient
import com.onesignal.OneSignal

import io.branch.referral.Branch
import io.intercom.android.sdk.Intercom

import java.net.SocketTimeoutException
import java.net.UnknownHostException
import java.util.Calendar
import java.util.Date
import java.util.Locale

import sylatro.ua.qfer.R
import sylatro.ua.qfer.event.NextLoadingStep
import sylatro.ua.qfer.fragment.ChooseLanguageFragment
import sylatro.ua.qfer.model.TokenModel
import sylatro.ua.qfer.network.ApiService
import sylatro.ua.qfer.network.RetrofitConfig
import sylatro.ua.qfer.network.RetrofitSubscriber
import sylatro.ua.qfer.response.Base
import sylatro.ua.qfer.response.Coordinates
import sylatro.ua.qfer.response.Country
import sylatro.ua.qfer.response.Localization
import sylatro.ua.qfer.response.Token
import sylatro.ua.qfer.response.User
import sylatro.ua.qfer.utils.TempDataStorage
import sylatro.ua.qfer.utils.Util

import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe

import rx.android.schedulers.AndroidSchedulers
import rx.schedulers.Schedulers

class LaunchActivity : AppCompatActivity() {

    /**
     * Every request in this activity goes through this one adapter, which is built when the
     * activity object is constructed.
     */
    private var apiService: ApiService = RetrofitConfig(this).adapter
    /**
     * Created on the thread that constructs the activity, so the reload loop runs its callbacks on
     * that thread's looper.
     */
    private val handler = Handler()
    // the connectivity dialog of the localization load, kept so a later reload does not stack another
    private var connectivityDialog: android.app.Dialog? = null

    // reloads the localization every 20 seconds
    private val runnableCode = object : Runnable {
        override fun run() {
            try {
                loadLocalization()
            } catch (e: Exception) {
                e.printStackTrace()
            }
            // The next run is posted after the try/catch, so the loop keeps going even when a
            // reload throws. It stops only when onDestroy removes the callback.
            handler.postDelayed(this, 20 * 1000.toLong())
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        setContentView(R.layout.activity_launch)

        try {
            // Clearing notifications is best effort; any failure is logged and does not stop the
            // launch.
            OneSignal.clearOneSignalNotifications()
        } catch (e: Exception) {
            e.printStackTrace()
        }

        val lastShowChat = Util.loadLastShowChat(this)
        // A stored 0 means the chat session was already ended, so the check is skipped until some
        // other value is saved.
        if (lastShowChat == null || lastShowChat != 0L) {
            val date = Calendar.getInstance().timeInMillis

            // This gives the time left until the stored moment. If it was set one hour ahead,
            // millis is about 3,600,000 and nothing happens. If it is null or already past, millis
            // is 0 or less, so the session is logged out and 0 is stored.
            val millis = if (lastShowChat != null) lastShowChat - date else 0L

            if (millis <= 0) {
                Intercom.client().logout()
                Util.saveLastShowChat(this, 0L)
            }
        }

        EventBus.getDefault().register(this)

        // The fonts are loaded once here and kept in shared storage, so later screens read them
        // from TempDataStorage instead of loading them again.
        TempDataStorage.typefaceSemibold = Typeface.createFromAsset(assets, "OpenSans-Semibold.otf")
        TempDataStorage.typefaceBold = Typeface.createFromAsset(assets, "OpenSans-Bold.otf")
        TempDataStorage.typefaceRubikMedium = Typeface.createFromAsset(assets, "Rubik-Medium.otf")
        TempDataStorage.typefaceRegular = Typeface.createFromAsset(assets, "OpenSans-Regular.otf")
        TempDataStorage.typefaceExtraBold = Typeface.createFromAsset(assets, "OpenSans-ExtraBold.ttf")

        loadLocalization()

        // The flag is set right after the event is logged, so First_App_Open is sent only on the
        // first launch that finds it unset.
        if (!Util.loadFirstOpen(this)) {
            Amplitude.getInstance().logEvent("First_App_Open")
            Util.saveFirstOpen(this, true)
        }

        val fbToken = Util.loadFBToken(this)
        if (fbToken != null) {
            val fbUserId = Util.loadFBUserId(this)
            // This is built only when a Facebook token is stored. Without one, photoLink keeps
            // whatever value it already had.
            TempDataStorage.photoLink = "https://graph.facebook.com/" + fbUserId + "/picture?type=large&access_token=" + fbToken
        }

        handler.postDelayed(runnableCode, 20 * 1000.toLong())

        val branch = Branch.getInstance()
        branch.initSession(Branch.BranchReferralInitListener { referringParams, error ->
            if (error == null) {
                try {

                    // A missing or non-numeric company value throws inside the try and is only
                    // logged, so no deep-link value is saved.
                    val company: Int = Integer.parseInt(referringParams.get("company").toString());

                    Util.saveDeep(this@LaunchActivity, company)
                } catch (e: Exception) {
                    e.printStackTrace()
                }

            }
        }, this.intent.data, this)
    }

    private fun loadLocalization() {
        // The cached copy is published first, so the dialog texts and later screens have strings
        // even before the request answers. Its dateUpdated is sent with the request.
        TempDataStorage.localization = Util.loadLocalization(this)
        val localization = TempDataStorage.localization
        val dateUpdated = localization?.dateUpdated

        apiService.getLocalization(Util.loadLanguage(this), dateUpdated)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .unsubscribeOn(Schedulers.io())
                .subscribe(object : RetrofitSubscriber<Localization>() {
                    public override fun onNext(response: Localization) {
                        if (response.localization != null) {
                            Util.saveLocalization(this@LaunchActivity, response)
                            TempDataStorage.localization = response
                        }

                        // An empty stored language means none has been chosen yet. The chooser
                        // covers the whole content area and the chain pauses until a
                        // NextLoadingStep event arrives.
                        if (Util.loadLanguage(this@LaunchActivity).length == 0) {
                            // a reload while the chooser shows leaves it as it is
                            if (supportFragmentManager.fragments.lastOrNull() is ChooseLanguageFragment) return
                            val fragment = ChooseLanguageFragment.newInstance()
                            supportFragmentManager.beginTransaction()
                                    .replace(android.R.id.content, fragment)
                                    .addToBackStack(fragment.tag).commit()
                        } else
                            checkCountry()
                    }

                    public override fun onError(e: Throwable) {
                        try {
                            if (e is SocketTimeoutException) {
                                // A timeout retries at once with no delay or count limit.
                                loadLocalization()
                            } else if (e is UnknownHostException) {
                                // The dialog texts come from the cached localization and are null
                                // when none is loaded. One from an earlier reload that still shows
                                // is kept.
                                if (connectivityDialog?.isShowing != true) connectivityDialog = AlertDialog.Builder(this@LaunchActivity).setMessage(TempDataStorage.localization?.localization?.get("notification.connectivity")).setCancelable(false)
                                        .setPositiveButton(TempDataStorage.localization?.localization?.get("prompt_retry")) { dialogInterface, i ->
                                            loadLocalization()
                                            dialogInterface.dismiss()
                                        }.show()
                            } else {
                                // Any other error goes to RetrofitSubscriber's own handling, and
                                // the chain stops here.
                                super.onError(e)
                            }
                        } catch (e: Exception) {
                            e.printStackTrace()
                        }
                    }
                })
    }

    /**
     * Forces a font scale of 1, so the system text-size setting does not enlarge this screen.
     * Android only accepts applyOverrideConfiguration before resources are first used, which is
     * why it runs this early; a refusal is only logged.
     */
    override fun attachBaseContext(newBase: Context?) {
        super.attachBaseContext(newBase)
        try {
            val configuration = Configuration()
            configuration.fontScale = 1F
            configuration.setLocale(Locale.getDefault())
            applyOverrideConfiguration(configuration)
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    public override fun onBackPressed() {
        // Back is ignored while nothing is shown or while the language chooser is on top, so the
        // user cannot leave before a language is set.
        if (supportFragmentManager.fragments.isEmpty() || supportFragmentManager.fragments.last() is ChooseLanguageFragment)
            return
        super.onBackPressed()
    }

    /**
     * This is received because the activity registers in onCreate and unregisters in onDestroy.
     * Any NextLoadingStep posted in between resumes the chain at the country check.
     */
    @Subscribe
    fun onNextLoadingStep(nextLoadingStep: NextLoadingStep) {
        checkCountry()
    }

    private fun checkCountry() {
        apiService.getCountry()
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .unsubscribeOn(Schedulers.io())
                .subscribe(object : RetrofitSubscriber<Country>() {
                    public override fun onNext(response: Country) {
                        // The country and its code are stored before any location work, so they
                        // are set on every path below.
                        TempDataStorage.country = response
                        TempDataStorage.countryCode = response.code

                        // A location saved by the user wins over the device and the server, and it
                        // is the only case that sets isCustomLocation to true.
                        val coordinates = Util.loadCustomLocation(this@LaunchActivity)
                        if (coordinates == null) {
                            if (ActivityCompat.checkSelfPermission(this@LaunchActivity, Manifest.permission.ACCESS_FINE_LOCATION) === PackageManager.PERMISSION_GRANTED) {
                                // lastLocation can succeed with null, or fail, in which case the
                                // server's coordinates are used.
                                FusedLocationProviderClient(this@LaunchActivity)
                                        .lastLocation.addOnSuccessListener { location ->
                                            if (location != null) {
                                                TempDataStorage.customCoordinates = Coordinates(location.latitude, location.longitude)
                                            } else {
                                                // With permission granted but no last fix, the
                                                // server's country coordinates are used, just as
                                                // when permission is missing.
                                                TempDataStorage.customCoordinates = response.coordinates
                                            }
                                            TempDataStorage.isCustomLocation = false
                                            goNext()
                                        }.addOnFailureListener {
                                            TempDataStorage.customCoordinates = response.coordinates
                                            TempDataStorage.isCustomLocation = false
                                            goNext()
                                        }
                            } else {
                                TempDataStorage.isCustomLocation = false
                                TempDataStorage.customCoordinates = response.coordinates
                                goNext()
                            }
                        } else {
                            TempDataStorage.customCoordinates = coordinates
                            TempDataStorage.isCustomLocation = true
                            goNext()
                        }
                    }

                    public override fun onError(e: Throwable) {
                        if (e is SocketTimeoutException) {
                            checkCountry()
                        } else if (e is UnknownHostException) {
                            // Unlike the localization dialog, this one is not tracked, so repeated
                            // unknown-host errors can stack several dialogs.
                            AlertDialog.Builder(this@LaunchActivity).setMessage(TempDataStorage.localization?.localization?.get("notification.connectivity")).setCancelable(false)
                                    .setPositiveButton(TempDataStorage.localization?.localization?.get("prompt_retry")) { dialogInterface, i ->
                                        checkCountry()
                                        dialogInterface.dismiss()
                                    }.show()
                        } else {
                            super.onError(e)
                        }
                    }
                })
    }

    /**
     * Three outcomes are possible: a fresh stored token goes straight to the profile, a stored but
     * old token is refreshed first, and no token opens StartActivity.
     */
    private fun goNext() {
        if (isValidToken()) {
            loadProfile()
        } else if (TempDataStorage.token?.token?.isNotEmpty() == true) {
            refreshToken()
        } else {
            finish()
            startActivity(Intent(this, StartActivity::class.java))
        }
    }

    private fun refreshToken() {
        apiService.refreshToken()
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .unsubscribeOn(Schedulers.io())
                .subscribe(object : RetrofitSubscriber<Token>() {
                    public override fun onNext(response: Token) {
                        TempDataStorage.token = response
                        // The save time becomes the new lastUpdate, which restarts the two-week
                        // window checked in isValidToken.
                        Util.saveToken(this@LaunchActivity, TokenModel(response.token, Date()))
                        loadProfile()
                    }

                    public override fun onError(e: Throwable) {
                        // Any refresh failure, timeouts included, sends the user to StartActivity
                        // with no retry.
                        finish()
                        startActivity(Intent(this@LaunchActivity, StartActivity::class.java))
                    }
                })
    }

    private fun loadProfile() {
        apiService.getProfile()
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .unsubscribeOn(Schedulers.io())
                .subscribe(object : RetrofitSubscriber<User>() {
                    public override fun onNext(response: User) {
                        TempDataStorage.user = response
                        val language = Util.loadLanguage(this@LaunchActivity)

                        // The language update is sent without waiting for it, and the activity
                        // finishes right away. Its result therefore arrives after this screen is
                        // finishing.
                        if (response.userLanguageCode != language)
                            updateUserLang(language)

                        finish()
                        val intent = Intent(this@LaunchActivity, MainActivity::class.java)
                        startActivity(intent)
                    }

                    public override fun onError(e: Throwable) {
                        if (e is SocketTimeoutException) {
                            loadProfile()
                        } else if (e is UnknownHostException) {
                            AlertDialog.Builder(this@LaunchActivity).setMessage(TempDataStorage.localization?.localization?.get("notification.connectivity")).setCancelable(false)
                                    .setPositiveButton(TempDataStorage.localization?.localization?.get("prompt_retry")) { dialogInterface, i ->
                                        loadProfile()
                                        dialogInterface.dismiss()
                                    }.show()
                        } else {
                            super.onError(e)
                        }
                    }
                })
    }

    private fun updateUserLang(lang: String) {
        apiService.updateProfile(null, null, null, lang, null, null)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .unsubscribeOn(Schedulers.io())
                .subscribe(object : RetrofitSubscriber<Base<String>>() {

                    public override fun onNext(response: Base<String>) {

                    }

                    // Errors other than timeouts and unknown hosts are dropped, and the language
                    // stays unsynced. So is an unknown host once this activity has finished, as it
                    // can no longer show a dialog.
                    override fun onError(e: Throwable) {
                        if (e is SocketTimeoutException) {
                            updateUserLang(lang)
                        } else if (e is UnknownHostException && !isFinishing) {
                            android.app.AlertDialog.Builder(this@LaunchActivity).setMessage(TempDataStorage.localization?.localization?.get("notification.connectivity")).setCancelable(false)
                                    .setPositiveButton(TempDataStorage.localization?.localization?.get("prompt_retry")) { dialogInterface, i ->
                                        updateUserLang(lang)
                                        dialogInterface.dismiss()
                                    }.show()
                        }
                    }

                })
    }

    private fun isValidToken(): Boolean {
        try {
            val token = Util.getAuthToken(this)
            if (token != null) {
                val expire = Util.getTokenExpire(this)
                // A token kept in the older storage is rewritten as a TokenModel, with its expiry
                // as the date, and the old entry is cleared. Later launches therefore read only
                // the new model.
                Util.saveToken(this, TokenModel(token ?: "", Date(expire)))
                Util.clearOldToken(this)
            }
            val model = Util.loadToken(this)
            val isEmpty = model?.token?.isEmpty()

            // isEmpty is null when there is no model or no token. The NullPointerException is
            // caught below and returns false, so a missing token is treated like an empty one.
            if (null == isEmpty) throw NullPointerException() else if (isEmpty) return false
            else
                TempDataStorage.token = Token(model!!.token)


            val currentCalendar = Calendar.getInstance(Locale.getDefault())
            val lastActionCalendar = Calendar.getInstance(Locale.getDefault())
            lastActionCalendar.time = model.lastUpdate

            // the token counts as valid while it was updated less than two calendar weeks ago; both
            // dates move to the first day of their week, so weeks are counted across years too
            currentCalendar.set(Calendar.DAY_OF_WEEK, currentCalendar.firstDayOfWeek)
            // Both calendars keep their time of day. Only the date moves back to the week's first
            // day, so the difference counts whole calendar weeks.
            lastActionCalendar.set(Calendar.DAY_OF_WEEK, lastActionCalendar.firstDayOfWeek)
            // Example with Sunday as the first day: lastUpdate is a Thursday at 10:00 and now is a
            // Tuesday at 09:00, twelve days later. They snap to Sundays 14 days apart minus one
            // hour, which is about 1.994 weeks and rounds to 2, so the token is invalid. A
            // lastUpdate in the future gives a negative difference and counts as valid.
            val diffWeek = Math.round((currentCalendar.timeInMillis - lastActionCalendar.timeInMillis) / (7 * 24 * 3600 * 1000.0))
            return diffWeek < 2
        } catch (e: Exception) {
            // Any failure while reading or converting the token means "not valid", which leads
            // goNext to a refresh or to StartActivity.
            return false
        }

    }

    override fun onDestroy() {
        // Removing the callback stops the 20-second reload loop. Unregistering pairs with the
        // registration in onCreate.
        handler.removeCallbacks(runnableCode)
        EventBus.getDefault().unregister(this)
        super.onDestroy()
    }
}
