package sylatro.ua.qfer

import android.content.Intent
import android.graphics.Color
import android.widget.TextView

import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

import sylatro.ua.qfer.AppTestSupport.dialogWith
import sylatro.ua.qfer.AppTestSupport.freshProcess
import sylatro.ua.qfer.AppTestSupport.launch
import sylatro.ua.qfer.AppTestSupport.signedIn
import sylatro.ua.qfer.AppTestSupport.started
import sylatro.ua.qfer.AppTestSupport.texts
import sylatro.ua.qfer.AppTestSupport.topFragment
import sylatro.ua.qfer.AppTestSupport.waitFor
import sylatro.ua.qfer.activity.MainActivity
import sylatro.ua.qfer.activity.StartActivity
import sylatro.ua.qfer.fragment.ChatFragment
import sylatro.ua.qfer.fragment.DashboardFragment
import sylatro.ua.qfer.fragment.DiscoverWhatIsNearbyFragment
import sylatro.ua.qfer.fragment.EarnMoneyTutorialFragment
import sylatro.ua.qfer.fragment.InviteFriendsFragment
import sylatro.ua.qfer.fragment.MapFragment
import sylatro.ua.qfer.fragment.PreOrderFragment
import sylatro.ua.qfer.fragment.ProfileFragment
import sylatro.ua.qfer.fragment.ProfileSettingFragment
import sylatro.ua.qfer.utils.TempDataStorage
import sylatro.ua.qfer.utils.Util

@RunWith(RobolectricTestRunner::class)
class MainScreenTest {

    @Before
    fun setUp() = freshProcess()

    private fun shows(main: MainActivity, type: Class<*>) =
            waitFor(type.simpleName) { type.isInstance(topFragment(main)) && topFragment(main)!!.view != null }

    private fun tap(main: MainActivity, id: Int) = topFragment(main)!!.view!!.findViewById<android.view.View>(id).performClick()

    private fun dashboard(email: String): MainActivity {
        signedIn(email)
        Util.seveTutorial(RuntimeEnvironment.getApplication(), 1)
        val main = launch(MainActivity::class.java)
        shows(main, DashboardFragment::class.java)
        return main
    }

    @Test
    fun firstRunWalksThroughTheTutorialToTheDashboard() {
        signedIn("tutorial@main.test")
        val main = launch(MainActivity::class.java)
        shows(main, PreOrderFragment::class.java)
        tap(main, R.id.button_container)
        shows(main, EarnMoneyTutorialFragment::class.java)
        tap(main, R.id.button_container)
        shows(main, DiscoverWhatIsNearbyFragment::class.java)
        tap(main, R.id.skip)
        shows(main, DashboardFragment::class.java)
        // the country's coordinates stand in for the device's position
        assertEquals(56.9496, TempDataStorage.customCoordinates!!.latitude!!, 1e-6)
        waitFor("the nearest offers") { texts(main.window.decorView).contains("Pizza Nord: Two pizzas") }

        freshProcess()
        val later = launch(MainActivity::class.java)
        shows(later, DashboardFragment::class.java)
    }

    @Test
    fun eachTabShowsItsScreenAndIsHighlighted() {
        val main = dashboard("tabs@main.test")
        val tabs = listOf(R.id.mapItem to MapFragment::class.java, R.id.dialogItem to ChatFragment::class.java,
                R.id.giftItem to InviteFriendsFragment::class.java, R.id.personItem to ProfileFragment::class.java,
                R.id.burgerItem to DashboardFragment::class.java)
        for ((id, screen) in tabs) {
            main.findViewById<TextView>(id).performClick()
            shows(main, screen)
            for ((other, _) in tabs)
                assertEquals(other == id, main.findViewById<TextView>(other).currentTextColor == Color.parseColor("#6C36B3"))
        }
        assertEquals("Tab profile", main.findViewById<TextView>(R.id.personItem).text.toString())
        val shown = topFragment(main)
        main.findViewById<TextView>(R.id.burgerItem).performClick()
        AppTestSupport.idle()
        assertTrue(shown === topFragment(main))
    }

    @Test
    fun anOldAppVersionMustBeUpdated() {
        val context = RuntimeEnvironment.getApplication()
        shadowOf(context.packageManager).getInternalMutablePackageInfo(context.packageName).versionName = "6.9"
        dashboard("update@main.test")
        val dialog = dialogWith("Update text") as android.support.v7.app.AlertDialog
        dialog.getButton(android.content.DialogInterface.BUTTON_POSITIVE).performClick()
        AppTestSupport.idle()
        val intent = shadowOf(RuntimeEnvironment.getApplication()).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, intent.action)
        assertEquals("https://play.google.com/store/apps/details?id=me.qfer", intent.dataString)
    }

    @Test
    fun logoutFromProfileSettingsLeadsToTheSignInScreen() {
        val main = dashboard("logout@main.test")
        main.findViewById<TextView>(R.id.personItem).performClick()
        shows(main, ProfileFragment::class.java)
        tap(main, R.id.settings)
        shows(main, ProfileSettingFragment::class.java)
        tap(main, R.id.logout)
        val confirm = dialogWith("Login logout info")
        confirm.window!!.decorView.findViewById<TextView>(R.id.buttonOk).performClick()
        started(StartActivity::class.java)
        assertNull(runCatching { Util.loadToken(main) }.getOrNull())
    }

    @Test
    fun theDashboardShowsItsSectionsAroundTheCurrentPlace() {
        val main = dashboard("sections@main.test")
        val content = topFragment(main)!!.view!!
        // locality from reverse geocoding, a banner, the nearest offer, a stamp card, a company and the tags
        val expected = listOf("Brivibas iela 10, Riga", "Pizza week", "Pizza Nord: Two pizzas", "Tenth pizza free", "Kafija Centrs", "Coffee")
        waitFor("all sections") { texts(content).let { shown -> expected.all { e -> shown.any { it.contains(e) } } } }
        waitFor("the content shown") { content.findViewById<android.view.View>(R.id.content).visibility == android.view.View.VISIBLE }
    }

    @Test
    fun searchListsTheCompaniesThatMatchTheKeywords() {
        val main = dashboard("search@main.test")
        waitFor("the dashboard") { texts(topFragment(main)!!.view!!).any { it.contains("Pizza week") } }
        topFragment(main)!!.view!!.findViewById<android.view.View>(R.id.searchLabel).performClick()
        shows(main, sylatro.ua.qfer.fragment.SearchFragment::class.java)
        val search = topFragment(main)!!.view!!
        search.findViewById<android.support.v7.widget.SearchView>(R.id.search).setQuery("wood pizza", true)
        val results = search.findViewById<android.support.v7.widget.RecyclerView>(R.id.searchResults)
        waitFor("the results") { texts(results).contains("Pizza Nord") }
        assertTrue(texts(results).none { it == "Kafija Centrs" })
    }

    @Test
    fun theSearchTagStripFiltersByTagWhenSearchLoadsTheTagsItself() {
        val main = dashboard("tags@main.test")
        waitFor("the dashboard") { texts(topFragment(main)!!.view!!).any { it.contains("Pizza week") } }
        DashboardFragment.tags = null
        topFragment(main)!!.view!!.findViewById<android.view.View>(R.id.searchLabel).performClick()
        shows(main, sylatro.ua.qfer.fragment.SearchFragment::class.java)
        val search = topFragment(main)!!.view!!
        val tags = search.findViewById<android.support.v7.widget.RecyclerView>(R.id.tagList)
        waitFor("the tags") { texts(tags).contains("Burgers") }
        val burgers = (0 until tags.childCount).map { tags.getChildAt(it) }.first { texts(it).contains("Burgers") }
        burgers.findViewById<android.view.View>(R.id.view).performClick()
        val results = search.findViewById<android.support.v7.widget.RecyclerView>(R.id.searchResults)
        waitFor("the tag's companies") { texts(results).contains("Burger Osta") }
        assertTrue(texts(results).none { it == "Pizza Nord" })
    }

    @Test
    fun theMapTabPlacesTheNearbyLocationsAndATapShowsTheCompany() {
        val main = dashboard("map@main.test")
        main.findViewById<TextView>(R.id.mapItem).performClick()
        shows(main, MapFragment::class.java)
        var map: com.google.android.gms.maps.GoogleMap? = null
        topFragment(main)!!.view!!.findViewById<com.google.android.gms.maps.MapView>(R.id.mapView).getMapAsync { map = it }
        waitFor("the markers") { (map?.markers?.size ?: 0) >= 3 }
        val nearest = map!!.markers.minByOrNull { Math.abs(it.position.latitude - 56.9560) + Math.abs(it.position.longitude - 24.1180) }!!
        map!!.clickMarker(nearest)
        val card = topFragment(main)!!.view!!.findViewById<android.view.View>(R.id.infoContainer)
        waitFor("the company card") { texts(topFragment(main)!!.view!!).contains("Pizza Nord") }
        assertEquals(android.view.View.VISIBLE, card.visibility)
    }

    @Test
    fun suggestAPlaceWritesToTheCountrysSupportAddress() {
        val main = dashboard("suggest@main.test")
        waitFor("the dashboard") { texts(topFragment(main)!!.view!!).any { it.contains("Pizza week") } }
        shadowOf(RuntimeEnvironment.getApplication()).clearNextStartedActivities()
        tap(main, R.id.feedback)
        val chooser = shadowOf(RuntimeEnvironment.getApplication()).nextStartedActivity
        val mail = chooser.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!
        assertEquals(Intent.ACTION_SEND, mail.action)
        assertEquals("support@qfer.example", mail.getStringArrayExtra(Intent.EXTRA_EMAIL)!!.single())
    }
}
