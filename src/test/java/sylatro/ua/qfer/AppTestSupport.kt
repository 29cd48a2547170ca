package sylatro.ua.qfer

import android.app.Activity
import android.app.Dialog
import android.os.Looper
import android.provider.Settings
import android.support.v4.app.Fragment
import android.support.v7.app.AppCompatActivity
import android.view.View
import android.view.ViewGroup
import android.widget.TextView

import java.net.HttpURLConnection
import java.net.URL
import java.net.URLEncoder
import java.util.Date

import org.greenrobot.eventbus.EventBus
import org.junit.Assert.fail
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog

import qfer.server.ReplacementServer
import sylatro.ua.qfer.activity.LaunchActivity
import sylatro.ua.qfer.activity.MainActivity
import sylatro.ua.qfer.fragment.DashboardFragment
import sylatro.ua.qfer.model.Basket
import sylatro.ua.qfer.model.TokenModel
import sylatro.ua.qfer.utils.TempDataStorage
import sylatro.ua.qfer.utils.Util

/**
 * Starts the replacement server once for all tests and points the app at it, and helps a test
 * wait for answers that arrive on the main looper.
 */
object AppTestSupport {
    val server: ReplacementServer by lazy {
        ReplacementServer(0).start().also { System.setProperty("qfer.base.url", it.baseUrl()) }
    }

    init {
        server
    }

    /** Runs what is due on the main looper, one frame of time on. */
    fun idle() = shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(16))

    /** A new process would start with none of the app's shared state. */
    fun freshProcess() {
        TempDataStorage.token = null
        TempDataStorage.user = null
        TempDataStorage.localization = null
        TempDataStorage.basket = Basket()
        TempDataStorage.customCoordinates = null
        // the dashboard's last tick leaves a reload asked for, which a new process does not have
        TempDataStorage.isNeedRefreshDashboard = false
        // the dashboard keeps its last answers in static fields
        for (field in DashboardFragment::class.java.declaredFields.filter { java.lang.reflect.Modifier.isStatic(it.modifiers) && it.name != "Companion" })
            field.apply { isAccessible = true }.set(null, when (field.type) {
                java.lang.Boolean.TYPE -> false
                Integer.TYPE -> 0
                else -> null
            })
        ReplacementServer.pageSize = 10
        // places are open at midday, whenever the tests run
        ReplacementServer.timeOfDay = "12:00"
        server.closedMessage = null
        server.refused.clear()
        server.cardPaymentsPaid = false
        server.clockAhead = 0
        EventBus::class.java.getDeclaredField("defaultInstance").apply { isAccessible = true }.set(null, null)
        // a click's re-enabling is posted to the looper, which the previous test may have left
        butterknife.internal.DebouncingOnClickListener::class.java.getDeclaredField("enabled")
                .apply { isAccessible = true }.setBoolean(null, true)
        Settings.Secure.putString(RuntimeEnvironment.getApplication().contentResolver, Settings.Secure.ANDROID_ID, "test-device")
        // a normal permission, granted when the app is installed
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(android.Manifest.permission.INTERNET)
    }

    /** Creates an account on the server directly and returns its token. */
    fun account(email: String, password: String = "secret1"): String {
        val connection = URL(server.baseUrl() + "user/register").openConnection() as HttpURLConnection
        connection.requestMethod = "POST"
        connection.doOutput = true
        connection.outputStream.write(("email=" + URLEncoder.encode(email, "UTF-8") + "&name=Anna&surname=Berzina&password=" +
                password + "&device_id=d&device_os=ANDROID&language=en&app_version=7.8&promo=").toByteArray())
        val body = connection.inputStream.reader().readText()
        return Regex("\"token\":\"([^\"]+)\"").find(body)!!.groupValues[1]
    }

    /** Calls the server as the signed-in user, as another device of theirs would. */
    fun call(method: String, path: String, form: String = "") {
        val connection = URL(server.baseUrl() + path).openConnection() as HttpURLConnection
        connection.requestMethod = method
        connection.setRequestProperty("Authorization", "Basic " + java.util.Base64.getEncoder().encodeToString((TempDataStorage.token!!.token + ":").toByteArray()))
        if (form.isNotEmpty()) {
            connection.doOutput = true
            connection.outputStream.write(form.toByteArray())
        }
        connection.inputStream.readBytes()
    }

    /** The app as a user who chose English and signed in before, at the given token age. */
    fun signedIn(email: String, saved: Date = Date()) {
        val context = RuntimeEnvironment.getApplication()
        Util.saveLanguage(context, "en")
        Util.saveToken(context, TokenModel(account(email), saved))
    }

    /** Starts the app from its launcher activity and follows it to the given activity. */
    fun <T : Activity> launch(type: Class<T>, link: String? = null): T {
        shadowOf(RuntimeEnvironment.getApplication()).clearNextStartedActivities()
        val intent = android.content.Intent(RuntimeEnvironment.getApplication(), LaunchActivity::class.java)
        if (link != null) intent.data = android.net.Uri.parse(link)
        Robolectric.buildActivity(LaunchActivity::class.java, intent).setup()
        return started(type)
    }

    fun latestDialog(): Dialog = ShadowDialog.getLatestDialog()

    /** Waits for a shown dialog with the given text and returns it. */
    fun dialogWith(text: String): Dialog {
        waitFor("a dialog saying $text") {
            ShadowDialog.getShownDialogs().any { it.isShowing && texts(it.window!!.decorView).contains(text) }
        }
        return ShadowDialog.getShownDialogs().last { it.isShowing && texts(it.window!!.decorView).contains(text) }
    }

    /** Idles the main looper until the condition holds, failing after a few seconds. */
    fun waitFor(what: String, condition: () -> Boolean) {
        val end = System.currentTimeMillis() + 8000
        while (System.currentTimeMillis() < end) {
            idle()
            if (condition()) return
            Thread.sleep(15)
        }
        fail("Timed out waiting for $what")
    }

    /**
     * Waits until the app starts an activity of the given type and returns it, created and
     * resumed. Starts of other activities (late answers to an earlier test's screens) are skipped.
     */
    fun <T : Activity> started(type: Class<T>): T {
        var intent: android.content.Intent? = null
        waitFor("${type.simpleName} to start") {
            val application = shadowOf(RuntimeEnvironment.getApplication())
            var next = application.nextStartedActivity
            while (next != null && next.component?.className != type.name) next = application.nextStartedActivity
            intent = next
            next != null
        }
        return Robolectric.buildActivity(type, intent).setup().get()
    }

    fun topFragment(activity: AppCompatActivity): Fragment? = activity.supportFragmentManager.fragments.lastOrNull()

    /** Waits until a fragment of the given type is on top with its view, and returns the view. */
    fun shows(main: AppCompatActivity, type: Class<*>): View {
        waitFor(type.simpleName) { type.isInstance(topFragment(main)) && topFragment(main)!!.view != null }
        return topFragment(main)!!.view!!
    }

    fun tap(main: AppCompatActivity, id: Int) = tap(topFragment(main)!!.view!!.findViewById<View>(id))

    /** Taps what a user sees: it must show something, and the tap goes to it or to the control around it. */
    fun tap(seen: View): Boolean {
        idle()
        if (!showsSomething(seen)) fail("${seen.resources.getResourceEntryName(seen.id)} shows nothing to tap")
        var control = seen
        while (!control.hasOnClickListeners()) control = control.parent as View
        return control.performClick()
    }

    private fun showsSomething(view: View): Boolean = view.isShown && (view.background != null
            || (view as? TextView)?.text?.isNotEmpty() == true || (view as? android.widget.ImageView)?.drawable != null
            || (view as? ViewGroup)?.let { group -> (0 until group.childCount).any { showsSomething(group.getChildAt(it)) } } == true)

    /** Taps the child of the list that shows a text containing the given one, or the view of that row with the given id. */
    fun tapRow(list: ViewGroup, text: String, part: Int? = null) {
        waitFor("a row with $text") { texts(list).any { it.contains(text) } }
        val row = (0 until list.childCount).map { list.getChildAt(it) }.first { texts(it).any { shown -> shown.contains(text) } }
        tap(if (part == null) row else row.findViewById<View>(part))
    }

    /** Signs in past the tutorial and waits for the dashboard's sections. */
    fun dashboard(email: String): MainActivity {
        signedIn(email)
        Util.seveTutorial(RuntimeEnvironment.getApplication(), 1)
        val main = launch(MainActivity::class.java)
        waitFor("the dashboard") { texts(shows(main, DashboardFragment::class.java)).any { it.contains("Pizza week") } }
        return main
    }

    fun texts(view: View): List<String> {
        val list = ArrayList<String>()
        if (view is TextView && view.visibility == View.VISIBLE) list.add(view.text.toString())
        if (view is ViewGroup) for (i in 0 until view.childCount) list.addAll(texts(view.getChildAt(i)))
        return list
    }
}
