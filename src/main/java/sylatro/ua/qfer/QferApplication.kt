package sylatro.ua.qfer

import android.app.Application

import com.amplitude.api.Amplitude
import com.facebook.FacebookSdk
import com.onesignal.OneSignal

import io.branch.referral.Branch
import io.intercom.android.sdk.Intercom

/**
 * Keeps the application instance for code without a Context, and starts the outside SDKs that the
 * screens later use without starting them. Keys that BuildConfig lacks are placeholders in the
 * manifest.
 */
class QferApplication : Application() {

    override fun onCreate() {
        super.onCreate()
        application = this
        Amplitude.getInstance().initialize(this, "YOUR_AMPLITUDE_API_KEY").enableForegroundTracking(this)
        Intercom.initialize(this, BuildConfig.INTERCOM_API_KEY, BuildConfig.INTERCOM_APP_ID)
        OneSignal.startInit(this).init()
        Branch.getAutoInstance(this)
        FacebookSdk.sdkInitialize(this)
    }

    companion object {
        private lateinit var application: QferApplication

        @JvmStatic
        fun getInstance(): QferApplication = application
    }
}
