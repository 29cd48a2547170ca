package sylatro.ua.qfer

import android.widget.ListView
import android.widget.TextView

import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner

import sylatro.ua.qfer.AppTestSupport.follow
import sylatro.ua.qfer.AppTestSupport.topFragment
import sylatro.ua.qfer.AppTestSupport.waitFor
import sylatro.ua.qfer.activity.LaunchActivity
import sylatro.ua.qfer.activity.StartActivity
import sylatro.ua.qfer.fragment.ChooseLanguageFragment
import sylatro.ua.qfer.utils.Util

@RunWith(RobolectricTestRunner::class)
class StartFlowTest {
    init {
        AppTestSupport.server
    }

    @Test
    fun firstLaunchChoosesALanguageThenShowsTheSignInScreen() {
        val launch = Robolectric.buildActivity(LaunchActivity::class.java).setup().get()
        waitFor("the language chooser") { topFragment(launch) is ChooseLanguageFragment }
        val list = launch.findViewById<ListView>(R.id.langList)
        waitFor("languages") { list.adapter != null && list.adapter.count == 2 }
        launch.onBackPressed()
        assertTrue(topFragment(launch) is ChooseLanguageFragment)

        list.performItemClick(list.adapter.getView(1, null, list), 1, 1)
        waitFor("the sign-in screen") { org.robolectric.Shadows.shadowOf(launch).peekNextStartedActivity() != null }
        assertEquals("lv", Util.loadLanguage(launch))
        val start = follow(launch, StartActivity::class.java)
        assertEquals("LV Login login", start.findViewById<TextView>(R.id.login).text.toString())
    }
}
