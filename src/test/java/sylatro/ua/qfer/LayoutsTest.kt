/*
 * Inflates every file under the layout folder with the AppTheme theme, and fails with the layout's
 * name when a result is null.
 */
package sylatro.ua.qfer

import android.view.ContextThemeWrapper
import android.view.LayoutInflater
import android.widget.FrameLayout

import java.io.File

import org.junit.Assert.assertNotNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class LayoutsTest {

    @Test
    fun everyLayoutOfTheAppInflatesWithItsTheme() {
        val context = ContextThemeWrapper(RuntimeEnvironment.getApplication(), R.style.AppTheme)
        // The relative path resolves against the working directory, so the test must run from the
        // module's folder.
        val names = File("src/main/res/layout").list()!!.map { it.removeSuffix(".xml") }
        for (name in names) {
            // getField throws for a file name that has no matching field in the generated R.layout
            // class.
            val id = R.layout::class.java.getField(name).getInt(null)
            assertNotNull(name, LayoutInflater.from(context).inflate(id, FrameLayout(context), false))
        }
    }
}
