/*
 * Drives the screens the dashboard opens, in Robolectric against the replacement server, tapping
 * views as a user would and waiting on the main looper for answers. Each test starts from
 * freshProcess and usually signs in through dashboard. It then checks what the screens show, what
 * the app saves through Util and TempDataStorage, and which activities it starts. Server settings
 * such as the page size are set on ReplacementServer before the app is launched.
 */
package sylatro.ua.qfer

import android.content.Intent
import android.support.v7.widget.RecyclerView
import android.support.v7.widget.SearchView
import android.view.View
import android.view.ViewGroup
import android.widget.TextView

import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

import qfer.server.ReplacementServer
import sylatro.ua.qfer.AppTestSupport.dashboard
import sylatro.ua.qfer.AppTestSupport.freshProcess
import sylatro.ua.qfer.AppTestSupport.shows
import sylatro.ua.qfer.AppTestSupport.signedIn
import sylatro.ua.qfer.AppTestSupport.tap
import sylatro.ua.qfer.AppTestSupport.tapRow
import sylatro.ua.qfer.AppTestSupport.texts
import sylatro.ua.qfer.AppTestSupport.topFragment
import sylatro.ua.qfer.AppTestSupport.waitFor
import sylatro.ua.qfer.activity.MainActivity
import sylatro.ua.qfer.fragment.ChooseLocationFragment
import sylatro.ua.qfer.fragment.CompanyProfileFragment
import sylatro.ua.qfer.fragment.DashboardFragment
import sylatro.ua.qfer.fragment.DeliveryMapFragment
import sylatro.ua.qfer.fragment.FeedbackFragment
import sylatro.ua.qfer.fragment.InviteYourFriendsPopupFragment
import sylatro.ua.qfer.fragment.LocationsFragment
import sylatro.ua.qfer.fragment.SearchFragment
import sylatro.ua.qfer.fragment.SelectFavoriteBrandsFragment
import sylatro.ua.qfer.fragment.YourOrderFragment
import sylatro.ua.qfer.model.AddressModel
import sylatro.ua.qfer.model.FeedbackModel
import sylatro.ua.qfer.response.Coordinates
import sylatro.ua.qfer.utils.TempDataStorage
import sylatro.ua.qfer.utils.Util

/** The screens that the dashboard opens: search, favourite brands, location, popups. */
@RunWith(RobolectricTestRunner::class)
class DiscoverTest {

    /**
     * Clears shared state before each test, so no answer or flag from an earlier test carries
     * over.
     */
    @Before
    fun setUp() = freshProcess()

    /**
     * Looks only in the top fragment's view, so it must be called once that screen is shown.
     */
    private fun list(main: MainActivity, id: Int) = topFragment(main)!!.view!!.findViewById<RecyclerView>(id)

    /**
     * Opens search from the dashboard's label and submits the query at once, since the second
     * argument of setQuery submits it.
     */
    private fun search(main: MainActivity, query: String): RecyclerView {
        tap(main, R.id.searchLabel)
        shows(main, SearchFragment::class.java).findViewById<SearchView>(R.id.search).setQuery(query, true)
        return list(main, R.id.searchResults)
    }

    /** The tiles show logos only: finds a company's tile by its place in the list. */
    private fun tapTile(grid: RecyclerView, name: String, companies: () -> List<sylatro.ua.qfer.response.Company>) {
        waitFor("the tile of $name") { companies().any { it.name == name } && grid.childCount > 0 }
        // A holder exists only for a position already laid out; the click goes to the tile's inner
        // view, not to the holder's root.
        grid.findViewHolderForAdapterPosition(companies().indexOfFirst { it.name == name })!!.itemView.findViewById<View>(R.id.view).performClick()
    }

    @Test
    fun aDashboardTagOpensTheSearchFilteredByItAndAQueryWithoutMatchesSaysSo() {
        val main = dashboard("tag@discover.test")
        // Taps the clickable part of the tag's row.
        tapRow(list(main, R.id.tagList), "Burgers", R.id.view)
        val search = shows(main, SearchFragment::class.java)
        val results = search.findViewById<RecyclerView>(R.id.searchResults)
        waitFor("the tag's companies") { texts(results).contains("Burger Osta") }
        // Only companies with that tag appear.
        assertFalse(texts(results).contains("Pizza Nord"))
        // The no-results view stays hidden while there are matches.
        assertEquals(View.GONE, search.findViewById<View>(R.id.searchNotGivenResults).visibility)
        // The search box shows the tag's name as its query.
        assertEquals("Burgers", search.findViewById<SearchView>(R.id.search).query.toString())

        // A query with no matches must show the no-results view.
        search.findViewById<SearchView>(R.id.search).setQuery("sushi", true)
        waitFor("no results") { search.findViewById<View>(R.id.searchNotGivenResults).visibility == View.VISIBLE }

        // with no tags kept, as in a new process, the search loads them and still its tag's companies
        main.supportFragmentManager.popBackStack()
        shows(main, DashboardFragment::class.java)
        // Clearing the static tag list makes the search load the tags itself before filtering.
        DashboardFragment.tags = null
        tapRow(list(main, R.id.tagList), "Burgers", R.id.view)
        val again = shows(main, SearchFragment::class.java).findViewById<RecyclerView>(R.id.searchResults)
        waitFor("the tag's companies again") { texts(again).contains("Burger Osta") }
    }

    @Test
    fun searchLoadsTheNextPageOnScroll() {
        // Two items per page, so a count of four means exactly two pages were loaded.
        ReplacementServer.pageSize = 2
        val main = dashboard("pages@discover.test")
        val results = search(main, "a")
        waitFor("a page") { results.adapter?.itemCount ?: 0 >= 2 }
        // Scrolls far past the end, so the endless-scroll listener asks for the next page.
        results.scrollBy(0, 100000)
        waitFor("both pages") { results.adapter!!.itemCount == 4 }

        // a new query pages again from its first page
        topFragment(main)!!.view!!.findViewById<SearchView>(R.id.search).setQuery("r", true)
        // a shown page that leaves the list short asks for the next one by itself
        waitFor("its first page") { results.adapter!!.itemCount >= 2 }
        // The new query shrinks the list, so the scroll listener resets its page count and this
        // scroll asks for the new query's second page.
        results.scrollBy(0, 100000)
        waitFor("its second page") { results.adapter!!.itemCount == 4 }
    }

    @Test
    fun aSearchRowOpensTheOrderScreensTheProfileAndTheMap() {
        val main = dashboard("row@discover.test")
        val results = search(main, "pizza")
        // two places: the list of locations first
        tapRow(results, "Pizza Nord", R.id.dineIn)
        shows(main, LocationsFragment::class.java)
        main.supportFragmentManager.popBackStack()
        shows(main, SearchFragment::class.java)
        tapRow(list(main, R.id.searchResults), "Pizza Nord", R.id.delivery)
        // Delivery opens the delivery map.
        shows(main, DeliveryMapFragment::class.java)
        main.supportFragmentManager.popBackStack()
        shows(main, SearchFragment::class.java)
        tapRow(list(main, R.id.searchResults), "Pizza Nord", R.id.image)
        // The image opens the company profile, which must show the company's name.
        waitFor("the profile") { texts(shows(main, CompanyProfileFragment::class.java)).contains("Pizza Nord") }
        main.supportFragmentManager.popBackStack()
        shows(main, SearchFragment::class.java)
        // Cleared so that the next started activity is the one the address tap starts.
        shadowOf(RuntimeEnvironment.getApplication()).clearNextStartedActivities()
        tapRow(list(main, R.id.searchResults), "Pizza Nord", R.id.address)
        // The started intent wraps the real one in EXTRA_INTENT, as a chooser does, and the
        // wrapped intent must be a VIEW intent.
        val maps = shadowOf(RuntimeEnvironment.getApplication()).nextStartedActivity.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!
        assertEquals(Intent.ACTION_VIEW, maps.action)

        // one place: its order screen at once
        shows(main, SearchFragment::class.java).findViewById<SearchView>(R.id.search).setQuery("coffee", true)
        tapRow(list(main, R.id.searchResults), "Kafija Centrs", R.id.takeaway)
        // Takeaway for a company with a single place goes straight to the order screen.
        shows(main, YourOrderFragment::class.java)
    }

    @Test
    fun addingFavouritesFollowsExactlyTheTickedCompanies() {
        val main = dashboard("favourites@discover.test")
        tap(main, R.id.addFollow)
        val brands = shows(main, SelectFavoriteBrandsFragment::class.java)
        val save = brands.findViewById<View>(R.id.save)
        // Save starts disabled while nothing is ticked.
        assertFalse(save.isEnabled)
        val grid = brands.findViewById<RecyclerView>(R.id.recyclerView)
        val tiles = { (grid.adapter as sylatro.ua.qfer.adapter.SelectFavoriteBrandsAdapter).items }
        // These three taps tick one company, then tick and untick another.
        tapTile(grid, "Kafija Centrs", tiles)
        tapTile(grid, "Burger Osta", tiles)
        tapTile(grid, "Burger Osta", tiles)
        // Save is enabled because one company is still ticked.
        assertTrue(save.isEnabled)
        save.performClick()
        val favourites = shows(main, DashboardFragment::class.java).findViewById<ViewGroup>(R.id.followList)
        waitFor("the new favourite") { texts(favourites).contains("Kafija Centrs") }
        // The unticked company must not be followed.
        assertFalse(texts(favourites).contains("Burger Osta"))
    }

    @Test
    fun theNewCompaniesPopupFollowsTheTickedOnes() {
        // With this register date saved, the popup of new companies is expected on the dashboard.
        Util.saveByRegisterDate(RuntimeEnvironment.getApplication(), java.text.SimpleDateFormat("yyyy-MM-dd").parse("2026-11-20")!!.time)
        val main = dashboard("popup@discover.test")
        val popup = AppTestSupport.dialogWith("Dashboard title new companies")
        val grid = popup.window!!.decorView.findViewById<RecyclerView>(R.id.companies)
        val tiles = { (grid.adapter as sylatro.ua.qfer.adapter.SelectNewCompanyAdapter).items }
        // The popup lists exactly these two companies.
        assertEquals(setOf("Burger Osta", "Pizza Nord"), tiles().map { it.name }.toSet())
        tapTile(grid, "Burger Osta", tiles)
        // Saving follows only the ticked company.
        popup.window!!.decorView.findViewById<View>(R.id.save).performClick()
        val favourites = list(main, R.id.followList)
        waitFor("the followed company") { texts(favourites).contains("Burger Osta") }
        assertFalse(texts(favourites).contains("Pizza Nord"))
        // After saving, the stored register date is moved to within the last minute.
        assertTrue(Util.loadByRegisterDate(main) > System.currentTimeMillis() - 60000)
    }

    @Test
    fun aLocationFromTheHistoryBecomesTheCustomLocation() {
        val context = RuntimeEnvironment.getApplication()
        // One place in the location history, with longitude 23.77.
        Util.saveLocation(context, AddressModel("Jomas iela 50, Jurmala", java.util.Date(), 56.968, 23.77, "LV"))
        val main = dashboard("history@discover.test")
        tap(main, R.id.locationName)
        val chooser = shows(main, ChooseLocationFragment::class.java)
        val history = chooser.findViewById<android.widget.ListView>(R.id.locationList)
        // Either rows are laid out, or the adapter already holds the one saved entry.
        waitFor("the history") { history.childCount > 0 || history.adapter?.count == 1 }
        // Picks the first history entry as a user's tap would, without a row view.
        history.performItemClick(null, 0, 0)
        waitFor("the dashboard for Jurmala") { texts(shows(main, DashboardFragment::class.java)).contains("Jomas iela 50, Jurmala") }
        // The chosen entry is saved as the custom location, with its own longitude.
        assertEquals(23.77, Util.loadCustomLocation(context)!!.longitude!!, 1e-6)
    }

    @Test
    fun myLocationTakesTheDevicePositionAndKeepsItInTheHistory() {
        val context = RuntimeEnvironment.getApplication()
        // Granted up front, so asking for the position needs no permission prompt.
        shadowOf(context).grantPermissions(android.Manifest.permission.ACCESS_FINE_LOCATION)
        val main = dashboard("mylocation@discover.test")
        tap(main, R.id.locationName)
        shows(main, ChooseLocationFragment::class.java)
        // with no fix the wait ends after 15 s, each time the position is asked for
        repeat(2) {
            // Idling 16 s lets that wait run out; afterwards no dialog may still be showing.
            tap(main, R.id.useMyLocationButton)
            shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(16))
            assertFalse(org.robolectric.shadows.ShadowDialog.getLatestDialog().isShowing)
        }
        tap(main, R.id.useMyLocationButton)
        val manager = context.getSystemService(android.content.Context.LOCATION_SERVICE) as android.location.LocationManager
        // Both providers get the same fix, so whichever one the app listens to receives it.
        for (provider in listOf(android.location.LocationManager.NETWORK_PROVIDER, android.location.LocationManager.GPS_PROVIDER))
            shadowOf(manager).simulateLocation(android.location.Location(provider).apply { latitude = 56.963; longitude = 24.095; time = System.currentTimeMillis() })
        // The address for that position must be kept in the history.
        waitFor("the address kept") { Util.loadLocations(context).any { it.address == "Eksporta iela 3, Riga" } }
        // The position itself becomes the custom coordinates.
        assertEquals(24.095, TempDataStorage.customCoordinates!!.longitude!!, 1e-6)
        shows(main, DashboardFragment::class.java)
    }

    @Test
    fun withNothingNearTheLocationChooserCannotBeLeftByBack() {
        // A custom location with no companies near it.
        Util.saveCustomLocation(RuntimeEnvironment.getApplication(), Coordinates(10.0, 10.0))
        signedIn("far@discover.test")
        Util.seveTutorial(RuntimeEnvironment.getApplication(), 1)
        val main = AppTestSupport.launch(MainActivity::class.java)
        shows(main, ChooseLocationFragment::class.java)
        // Back must neither close the chooser nor finish the activity.
        main.onBackPressed()
        AppTestSupport.idle()
        assertTrue(topFragment(main) is ChooseLocationFragment)
        assertFalse(main.isFinishing)
        // the map opens at the position the chooser found
        waitFor("a position") { TempDataStorage.customCoordinates != null }
        tap(main, R.id.chooseInMapButton)
        val onMap = shows(main, DeliveryMapFragment::class.java)
        var map: com.google.android.gms.maps.GoogleMap? = null
        // Keeps the map instance once it is ready, so the test can move its camera.
        onMap.findViewById<com.google.android.gms.maps.MapView>(R.id.mapView).getMapAsync { map = it }
        waitFor("the map") { map != null }
        Thread.sleep(500)
        AppTestSupport.idle()
        map!!.moveCamera(com.google.android.gms.maps.CameraUpdateFactory.newLatLngZoom(com.google.android.gms.maps.model.LatLng(56.956, 24.118), 15f))
        // Moving the camera must make the screen show the address for the new centre.
        waitFor("the address there") { onMap.findViewById<TextView>(R.id.address).text.toString() == "Brivibas iela 10, Riga" }
        onMap.findViewById<View>(R.id.save).performClick()
        // Saving stores the map's centre as the custom location.
        waitFor("the new place") { Util.loadCustomLocation(main)?.latitude == 56.956 }
        assertTrue(TempDataStorage.isCustomLocation)
    }

    @Test
    fun theInvitePopupCarriesTheCreditAndSharesTheReferralCode() {
        val main = dashboard("popupinvite@discover.test")
        tap(main, R.id.freeLaunch)
        val popup = shows(main, InviteYourFriendsPopupFragment::class.java)
        // The subtitle carries the referral credit.
        assertEquals("Invite friends subtitle 5 €", popup.findViewById<TextView>(R.id.content).text.toString())
        val application = shadowOf(RuntimeEnvironment.getApplication())
        application.clearNextStartedActivities()
        // The SMS share goes out as a chooser whose wrapped intent carries the text.
        popup.findViewById<View>(R.id.smsShare).performClick()
        val text = application.nextStartedActivity.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!.getStringExtra(Intent.EXTRA_TEXT)
        // The text holds the user's referral code in upper case.
        assertEquals("Use my code " + TempDataStorage.user!!.referralCode!!.toUpperCase() + " and get 5 €: https://applink.example", text)
        // Lets ButterKnife re-enable clicks, which it posts to the main looper, before the next
        // click.
        AppTestSupport.idle()
        popup.findViewById<View>(R.id.shareToFacebook).performClick()
        val share = application.nextStartedActivity
        // Facebook sharing starts the SDK's own activity, with the user's share URL as the link in
        // its protocol arguments.
        assertEquals("com.facebook.FacebookActivity", share.component!!.className)
        assertEquals(TempDataStorage.user!!.shareUrl, share.getBundleExtra("com.facebook.platform.protocol.METHOD_ARGS")!!.getBundle("params")!!.getString("link"))
        AppTestSupport.idle()
        // Cancel closes the popup, and the dashboard is on top again.
        tap(popup.findViewById(R.id.cancel))
        shows(main, DashboardFragment::class.java)
    }

    @Test
    fun aCompanyLinkOpensThatCompanysProfile() {
        signedIn("link@discover.test")
        Util.seveTutorial(RuntimeEnvironment.getApplication(), 1)
        // The link's company parameter picks the profile that opens.
        val main = AppTestSupport.launch(MainActivity::class.java, "https://qfer.example/open?company=3")
        waitFor("the linked company") { texts(shows(main, CompanyProfileFragment::class.java)).contains("Burger Osta") }
    }

    @Test
    fun aDueFeedbackReminderOpensTheFeedbackScreen() {
        // This reminder's time is a second in the past, so it is due.
        Util.saveFeedback(RuntimeEnvironment.getApplication(), FeedbackModel(7, 2, "Kafija Centrs", System.currentTimeMillis() - 1000))
        // This one is an hour ahead, so it is not yet due.
        Util.saveFeedback(RuntimeEnvironment.getApplication(), FeedbackModel(8, 1, "Pizza Nord", System.currentTimeMillis() + 3600000))
        signedIn("feedback@discover.test")
        Util.seveTutorial(RuntimeEnvironment.getApplication(), 1)
        val main = AppTestSupport.launch(MainActivity::class.java)
        waitFor("the feedback screen") { texts(shows(main, FeedbackFragment::class.java)).any { it.contains("Kafija Centrs") } }
        // Only the reminder that is not yet due stays saved.
        assertEquals(listOf(8), Util.loadFeedbacks(main).map { it.orderId })
    }
}
