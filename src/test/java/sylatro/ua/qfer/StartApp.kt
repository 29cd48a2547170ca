/*
 * Runs the start-up chain and reports where it ends, without asserting anything. Any language
 * chooser is answered with its first item inside the first wait. Each started intent is then built
 * into its activity in turn, until none is left, and the last activity's screen is printed and
 * drawn.
 */
package sylatro.ua.qfer

import android.app.Activity
import android.graphics.Bitmap
import android.graphics.Canvas
import android.support.v7.app.AppCompatActivity
import android.view.View
import android.widget.ListView

import java.io.File
import java.io.FileOutputStream

import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode

import sylatro.ua.qfer.AppTestSupport.texts
import sylatro.ua.qfer.AppTestSupport.waitFor
import sylatro.ua.qfer.activity.LaunchActivity
import sylatro.ua.qfer.fragment.ChooseLanguageFragment

/**
 * Starts the app as the manifest does (README: "Start the app"): the replacement server, then
 * LaunchActivity, following the activities it starts; picks the first language on a first launch.
 * Prints the screen reached and writes a picture of it to target/screen.png.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class StartApp {

    @Test
    fun start() {
        AppTestSupport.freshProcess()
        var activity: Activity = Robolectric.buildActivity(LaunchActivity::class.java).setup().get()
        val application = shadowOf(RuntimeEnvironment.getApplication())
        // Each poll taps the first language if the chooser is on top with items. The wait ends
        // once any activity has been started.
        waitFor("the first screen") {
            val chooser = (activity as AppCompatActivity).supportFragmentManager.fragments.lastOrNull() as? ChooseLanguageFragment
            val list = chooser?.view?.findViewById<ListView>(R.id.langList)
            if (list?.adapter != null && list.adapter.count > 0) list.performItemClick(list.adapter.getView(0, null, list), 0, 0)
            application.peekNextStartedActivity() != null
        }
        // Every pass takes the next started intent and sets up its activity. Idling twice around a
        // half-second sleep lets work finished off the main thread post its results. The loop
        // stops when no further intent was started.
        while (true) {
            val intent = application.nextStartedActivity ?: break
            // The intent must name its component, or the !! throws.
            activity = Robolectric.buildActivity(Class.forName(intent.component!!.className) as Class<Activity>, intent).setup().get()
            AppTestSupport.idle()
            Thread.sleep(500)
            AppTestSupport.idle()
        }
        val screen = activity.window.decorView
        val fragment = (activity as AppCompatActivity).supportFragmentManager.fragments.lastOrNull()
        println("Screen reached: " + activity.javaClass.simpleName + (fragment?.let { " / " + it.javaClass.simpleName } ?: ""))
        println("Texts: " + texts(screen).filter { it.isNotBlank() })
        // createBitmap rejects a width or height of 0, so coerceAtLeast(1) covers a window that
        // has not been laid out yet.
        val bitmap = Bitmap.createBitmap(screen.width.coerceAtLeast(1), screen.height.coerceAtLeast(1), Bitmap.Config.ARGB_8888)
        screen.draw(Canvas(bitmap))
        // The folder comes from the qfer.screenshot.dir property, or target when that is unset. It
        // must already exist, because FileOutputStream does not create folders.
        val file = File(System.getProperty("qfer.screenshot.dir", "target"), "screen.png")
        FileOutputStream(file).use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("Picture: " + file.absolutePath)
    }
}
