/*
 * Robolectric tests of the signed-out path: choosing a language on LaunchActivity, registering,
 * logging in, password reset, the terms page, Facebook login, starting with a saved token, and the
 * connectivity dialog. Most tests start from startScreen, open a form fragment from its button and
 * fill fields. They check that the submit button turns on only once the required fields are set,
 * then expect MainActivity or a dialog. Within a test, freshProcess followed by saveToken(null)
 * starts a second, signed-out launch, while the server still holds the account made earlier.
 */
package sylatro.ua.qfer

import android.support.v4.app.Fragment
import android.widget.EditText
import android.widget.ListView
import android.widget.TextView

import com.facebook.AccessToken
import com.facebook.AccessTokenSource
import com.facebook.Profile
import com.facebook.login.LoginResult

import java.util.Date

import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast

import sylatro.ua.qfer.AppTestSupport.started
import sylatro.ua.qfer.AppTestSupport.freshProcess
import sylatro.ua.qfer.AppTestSupport.latestDialog
import sylatro.ua.qfer.AppTestSupport.launch
import sylatro.ua.qfer.AppTestSupport.signedIn
import sylatro.ua.qfer.AppTestSupport.texts
import sylatro.ua.qfer.AppTestSupport.topFragment
import sylatro.ua.qfer.AppTestSupport.waitFor
import sylatro.ua.qfer.activity.LaunchActivity
import sylatro.ua.qfer.activity.MainActivity
import sylatro.ua.qfer.activity.StartActivity
import sylatro.ua.qfer.fragment.ChooseLanguageFragment
import sylatro.ua.qfer.fragment.ForgotPasswordFragment
import sylatro.ua.qfer.fragment.LoginFragment
import sylatro.ua.qfer.fragment.RegisterFragment
import sylatro.ua.qfer.fragment.WebViewFragment
import sylatro.ua.qfer.utils.Util

@RunWith(RobolectricTestRunner::class)
class StartFlowTest {

    @Before
    fun setUp() = freshProcess()

    /**
     * English is saved before launch, which is why the terms link below carries language=en.
     */
    private fun startScreen(): StartActivity {
        Util.saveLanguage(org.robolectric.RuntimeEnvironment.getApplication(), "en")
        return launch(StartActivity::class.java)
    }

    private fun <T : Fragment> open(start: StartActivity, button: Int, type: Class<T>): T {
        start.findViewById<TextView>(button).performClick()
        waitFor(type.simpleName) { type.isInstance(topFragment(start)) && topFragment(start)!!.view != null }
        // The unchecked cast matches because waitFor has already checked type.isInstance.
        @Suppress("UNCHECKED_CAST")
        return topFragment(start) as T
    }

    private fun afterTheReload() {
        // Moves the main looper clock on by 20 seconds so that delayed posts, such as the launch
        // screen's 20-second reload, run. Sleeping and idling afterwards picks up work finished on
        // other threads.
        shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(20))
        Thread.sleep(500)
        AppTestSupport.idle()
    }

    private fun type(fragment: Fragment, id: Int, text: String) = fragment.view!!.findViewById<EditText>(id).setText(text)

    @Test
    fun firstLaunchChoosesALanguageThenShowsTheSignInScreen() {
        val launch = Robolectric.buildActivity(LaunchActivity::class.java).setup().get()
        waitFor("the language chooser") { topFragment(launch) is ChooseLanguageFragment }
        val list = launch.findViewById<ListView>(R.id.langList)
        // The list must hold exactly two languages. Index 1, used below, is the one that saves
        // "lv".
        waitFor("languages") { list.adapter != null && list.adapter.count == 2 }
        // Back does not dismiss the chooser.
        launch.onBackPressed()
        assertTrue(topFragment(launch) is ChooseLanguageFragment)
        // the 20-second reload leaves the shown chooser alone
        afterTheReload()
        // A single back-stack entry shows that the reload pushed no second chooser.
        assertEquals(1, launch.supportFragmentManager.backStackEntryCount)

        list.performItemClick(list.adapter.getView(1, null, list), 1, 1)
        val start = started(StartActivity::class.java)
        assertEquals("lv", Util.loadLanguage(launch))
        assertEquals("LV Login login", start.findViewById<TextView>(R.id.login).text.toString())
    }

    @Test
    fun registerWithEmailOpensTheAppAndARepeatedEmailIsRefused() {
        val start = startScreen()
        val form = open(start, R.id.register, RegisterFragment::class.java)
        val register = form.view!!.findViewById<TextView>(R.id.register)
        // Register stays off until name, surname, email and password are all filled; with the
        // email typed but no password it is still off.
        assertFalse(register.isEnabled)
        type(form, R.id.nameEditText, "Anna")
        type(form, R.id.surnameEditText, "Berzina")
        type(form, R.id.emailEditText, "anna@register.test")
        assertFalse(register.isEnabled)
        type(form, R.id.passwordEditText, "secret1")
        assertTrue(register.isEnabled)
        register.performClick()
        started(MainActivity::class.java)
        // A successful registration stores a non-empty token.
        assertTrue(Util.loadToken(start)!!.token.isNotEmpty())

        // A second, signed-out launch registers the same email again. The server refuses it, and
        // its message appears in a dialog.
        freshProcess()
        Util.saveToken(start, null)
        val again = startScreen()
        val second = open(again, R.id.register, RegisterFragment::class.java)
        type(second, R.id.nameEditText, "Anna")
        type(second, R.id.surnameEditText, "Berzina")
        type(second, R.id.emailEditText, "anna@register.test")
        type(second, R.id.passwordEditText, "secret1")
        second.view!!.findViewById<TextView>(R.id.register).performClick()
        AppTestSupport.dialogWith("This email is already registered")
    }

    @Test
    fun loginOpensTheAppAndAWrongPasswordShowsTheServersMessage() {
        // The account is created before the screen opens. The later login with secret1 succeeds
        // against it.
        AppTestSupport.account("berta@login.test")
        val start = startScreen()
        val form = open(start, R.id.login, LoginFragment::class.java)
        val login = form.view!!.findViewById<TextView>(R.id.login)
        type(form, R.id.emailEditText, "berta@login.test")
        assertFalse(login.isEnabled)
        type(form, R.id.passwordEditText, "wrong")
        assertTrue(login.isEnabled)
        // a field cleared again locks the button again
        type(form, R.id.passwordEditText, "")
        assertFalse(login.isEnabled)
        type(form, R.id.passwordEditText, "wrong")
        login.performClick()
        // The dialog shows the server's own wording for a wrong password.
        AppTestSupport.dialogWith("Wrong email or password").dismiss()

        type(form, R.id.passwordEditText, "secret1")
        login.performClick()
        started(MainActivity::class.java)
    }

    @Test
    fun forgotPasswordSendsTheEmailAndShowsTheAnswer() {
        val start = startScreen()
        val login = open(start, R.id.login, LoginFragment::class.java)
        login.view!!.findViewById<TextView>(R.id.forgotPassword).performClick()
        waitFor("the restore form") { topFragment(start) is ForgotPasswordFragment && topFragment(start)!!.view != null }
        val restore = topFragment(start)!!
        // Reestablish stays disabled until an email is typed.
        assertFalse(restore.view!!.findViewById<TextView>(R.id.reestablish).isEnabled)
        type(restore, R.id.emailEditText, "nobody@restore.test")
        restore.view!!.findViewById<TextView>(R.id.reestablish).performClick()
        waitFor("the answer") { ShadowToast.getTextOfLatestToast() != null }
        assertEquals("Login forgot password: nobody@restore.test", ShadowToast.getTextOfLatestToast())
    }

    @Test
    fun termsOpenTheTermsPage() {
        val start = startScreen()
        val page = open(start, R.id.rules, WebViewFragment::class.java)
        assertEquals(AppTestSupport.server.baseUrl() + "user/terms?language=en", page.arguments!!.getString("link"))
        assertEquals("Info web view terms title", page.view!!.findViewById<TextView>(R.id.title).text.toString())
    }

    @Test
    fun facebookLoginRegistersAnUnknownUserAndSignsInAKnownOne() {
        val start = startScreen()
        start.findViewById<TextView>(R.id.facebook_login).performClick()
        // The Facebook profile is set before the callback fires. The register form is then
        // pre-filled with Carl.
        Profile.setCurrentProfile(Profile("fb-77", "Carl", null, "Ozols", "Carl Ozols", null))
        // The token never expires (Date(Long.MAX_VALUE)) and counts as refreshed now.
        val token = AccessToken("fb-token", "app", "fb-77", null, null, AccessTokenSource.FACEBOOK_APPLICATION_WEB, Date(Long.MAX_VALUE), Date())
        // facebookCallback is called directly instead of going through the Facebook login UI. An
        // unknown user lands on RegisterFragment and the token is stored.
        start.facebookCallback.onSuccess(LoginResult(token, setOf("email"), setOf()))
        waitFor("the registration form") { topFragment(start) is RegisterFragment && topFragment(start)!!.view != null }
        val form = topFragment(start)!!
        assertEquals("Carl", form.view!!.findViewById<EditText>(R.id.nameEditText).text.toString())
        assertEquals("fb-token", Util.loadFBToken(start))
        type(form, R.id.emailEditText, "carl@facebook.test")
        form.view!!.findViewById<TextView>(R.id.register).performClick()
        started(MainActivity::class.java)

        freshProcess()
        Util.saveToken(start, null)
        val again = startScreen()
        // On a second launch the same Facebook user is known, so sign-in goes straight to
        // MainActivity.
        again.facebookCallback.onSuccess(LoginResult(token, setOf("email"), setOf()))
        started(MainActivity::class.java)
    }

    @Test
    fun aSavedTokenOpensTheAppAndAnOldOneIsRefreshedFirst() {
        signedIn("dace@token.test")
        assertTrue(launch(MainActivity::class.java) is MainActivity)

        freshProcess()
        // A token saved 21 days ago (1,814,400,000 ms) must be replaced during launch.
        signedIn("edgars@token.test", Date(System.currentTimeMillis() - 21L * 24 * 3600 * 1000))
        val old = Util.loadToken(org.robolectric.RuntimeEnvironment.getApplication())!!.token
        launch(MainActivity::class.java)
        assertNotEquals(old, Util.loadToken(org.robolectric.RuntimeEnvironment.getApplication())!!.token)

        // a year ago, a week later in the year than today
        freshProcess()
        // 358 days is 30,931,200,000 ms, beyond the Int range, so the L suffix keeps the product
        // in Long.
        signedIn("lauma@token.test", Date(System.currentTimeMillis() - 358L * 24 * 3600 * 1000))
        val lastYears = Util.loadToken(org.robolectric.RuntimeEnvironment.getApplication())!!.token
        launch(MainActivity::class.java)
        assertNotEquals(lastYears, Util.loadToken(org.robolectric.RuntimeEnvironment.getApplication())!!.token)

        freshProcess()
        val context = org.robolectric.RuntimeEnvironment.getApplication()
        // A token the server does not know leads to StartActivity instead of MainActivity.
        Util.saveToken(context, sylatro.ua.qfer.model.TokenModel("unknown-token", Date(System.currentTimeMillis() - 21L * 24 * 3600 * 1000)))
        assertTrue(launch(StartActivity::class.java) is StartActivity)
    }

    @Test
    fun withoutNetworkTheConnectivityDialogOffersRetry() {
        startScreen()
        // The base URL property is pointed at a host under .invalid, which never resolves. The
        // finally block restores it for the other tests.
        val url = System.getProperty("qfer.base.url")
        System.setProperty("qfer.base.url", "http://no-such-host.invalid/api/v5/")
        try {
            Robolectric.buildActivity(LaunchActivity::class.java).setup()
            val first = AppTestSupport.dialogWith("Connectivity") as android.support.v7.app.AlertDialog
            // the reload that fails again while it shows adds no second one
            afterTheReload()
            assertTrue(latestDialog() === first)
            // The positive button retries. A new dialog that is showing means the retry failed and
            // was reported again.
            first.getButton(android.content.DialogInterface.BUTTON_POSITIVE).performClick()
            waitFor("the dialog of the second try") { latestDialog() !== first && latestDialog().isShowing }
        } finally {
            System.setProperty("qfer.base.url", url)
        }
    }
}
