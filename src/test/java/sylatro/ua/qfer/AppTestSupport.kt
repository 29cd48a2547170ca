package sylatro.ua.qfer

import android.app.Activity
import android.os.Looper
import android.support.v4.app.Fragment
import android.support.v7.app.AppCompatActivity
import android.view.View
import android.view.ViewGroup
import android.widget.TextView

import org.junit.Assert.fail
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf

import qfer.server.ReplacementServer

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

    fun idle() = shadowOf(Looper.getMainLooper()).idle()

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

    /** The activity that the given one started last, created and resumed. */
    fun <T : Activity> follow(from: Activity, type: Class<T>): T {
        val intent = shadowOf(from).nextStartedActivity ?: throw AssertionError("nothing was started")
        if (intent.component?.className != type.name) throw AssertionError("started ${intent.component}")
        return Robolectric.buildActivity(type, intent).setup().get()
    }

    fun topFragment(activity: AppCompatActivity): Fragment? = activity.supportFragmentManager.fragments.lastOrNull()

    fun texts(view: View): List<String> {
        val list = ArrayList<String>()
        if (view is TextView && view.visibility == View.VISIBLE) list.add(view.text.toString())
        if (view is ViewGroup) for (i in 0 until view.childCount) list.addAll(texts(view.getChildAt(i)))
        return list
    }
}
