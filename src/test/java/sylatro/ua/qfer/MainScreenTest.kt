/*
 * Drives the main screen through Robolectric. Each test starts from freshProcess, signs a user in
 * and reaches the dashboard through the AppTestSupport helpers. It then taps views, posts EventBus
 * events or changes what the server answers, and waits for the texts or screens that should
 * follow. Shared switches are set by the tests themselves, so the order of a test's steps decides
 * which answers it sees: ReplacementServer.pageSize, AppTestSupport.server fields, static
 * DashboardFragment fields and the base URL system property. Waiting happens through waitFor
 * polls, main-looper idling and a few real-time sleeps.
 */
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

import org.greenrobot.eventbus.EventBus
import qfer.server.ReplacementServer

import sylatro.ua.qfer.AppTestSupport.dashboard
import sylatro.ua.qfer.AppTestSupport.dialogWith
import sylatro.ua.qfer.AppTestSupport.freshProcess
import sylatro.ua.qfer.AppTestSupport.launch
import sylatro.ua.qfer.AppTestSupport.signedIn
import sylatro.ua.qfer.AppTestSupport.shows
import sylatro.ua.qfer.AppTestSupport.started
import sylatro.ua.qfer.AppTestSupport.tap
import sylatro.ua.qfer.AppTestSupport.tapRow
import sylatro.ua.qfer.AppTestSupport.texts
import sylatro.ua.qfer.AppTestSupport.topFragment
import sylatro.ua.qfer.AppTestSupport.waitFor
import sylatro.ua.qfer.activity.MainActivity
import sylatro.ua.qfer.activity.StartActivity
import sylatro.ua.qfer.fragment.AllNearbyCompaniesFragment
import sylatro.ua.qfer.fragment.ChatFragment
import sylatro.ua.qfer.fragment.CompanyProfileFragment
import sylatro.ua.qfer.fragment.DashboardFragment
import sylatro.ua.qfer.fragment.DiscoverWhatIsNearbyFragment
import sylatro.ua.qfer.fragment.EarnMoneyTutorialFragment
import sylatro.ua.qfer.fragment.InviteFriendsFragment
import sylatro.ua.qfer.fragment.InviteYourFriendsPopupFragment
import sylatro.ua.qfer.fragment.MapFragment
import sylatro.ua.qfer.fragment.OfferTabFragment
import sylatro.ua.qfer.fragment.PreOrderFragment
import sylatro.ua.qfer.fragment.ProfileFragment
import sylatro.ua.qfer.fragment.ProfileSettingFragment
import sylatro.ua.qfer.event.UpdateFavorites
import sylatro.ua.qfer.event.UpdateLocation
import sylatro.ua.qfer.response.Coordinates
import sylatro.ua.qfer.utils.TempDataStorage
import sylatro.ua.qfer.utils.Util

@RunWith(RobolectricTestRunner::class)
class MainScreenTest {

    /**
     * Runs before every test; the first-run test also calls freshProcess part way through to check
     * what a restart keeps.
     */
    @Before
    fun setUp() = freshProcess()

    /**
     * A new user sees the pre-order screen, then the earning tutorial, then the nearby screen, and
     * skipping lands on the dashboard. After the second freshProcess, a new launch goes straight
     * to the dashboard, so the finished tutorial outlives that reset.
     */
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
        // waitFor polls until the nearest offer for those coordinates is bound somewhere in the
        // window's views.
        waitFor("the nearest offers") { texts(main.window.decorView).contains("Pizza Nord: Two pizzas") }

        freshProcess()
        val later = launch(MainActivity::class.java)
        shows(later, DashboardFragment::class.java)
    }

    /**
     * Clicks each of the five bottom tabs in turn. After each click, only the clicked tab has the
     * #6C36B3 text colour: (other == id) must equal the colour match for every tab, so a second
     * highlighted tab fails as surely as a missing one.
     */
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
        // Clicking the dashboard tab while the dashboard already shows must keep the very same
        // fragment; === compares identity, so a rebuilt dashboard fails even with equal content.
        val shown = topFragment(main)
        main.findViewById<TextView>(R.id.burgerItem).performClick()
        AppTestSupport.idle()
        assertTrue(shown === topFragment(main))
    }

    /**
     * Overwrites the installed versionName through the shadow package manager before the dashboard
     * loads, so the version check sees "6.9" and shows the update dialog. Its positive button
     * opens the store page in an ACTION_VIEW intent.
     */
    @Test
    fun anOldAppVersionMustBeUpdated() {
        val context = RuntimeEnvironment.getApplication()
        shadowOf(context.packageManager).getInternalMutablePackageInfo(context.packageName).versionName = "6.9"
        dashboard("update@main.test")
        // Cast to the support AlertDialog because getButton is read from it.
        val dialog = dialogWith("Update text") as android.support.v7.app.AlertDialog
        dialog.getButton(android.content.DialogInterface.BUTTON_POSITIVE).performClick()
        AppTestSupport.idle()
        // nextStartedActivity takes the latest intent the application's shadow recorded, here the
        // one started by the button.
        val intent = shadowOf(RuntimeEnvironment.getApplication()).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, intent.action)
        assertEquals("https://play.google.com/store/apps/details?id=me.qfer", intent.dataString)
    }

    /**
     * Goes profile tab, settings, logout, then confirms in a custom-layout dialog whose OK view is
     * found through its decor view.
     */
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
        // runCatching makes a null token and an exception from loadToken both count as signed out.
        assertNull(runCatching { Util.loadToken(main) }.getOrNull())
    }

    @Test
    fun theDashboardShowsItsSectionsAroundTheCurrentPlace() {
        val main = dashboard("sections@main.test")
        // The dashboard fragment's root view; every section below is searched inside it.
        val content = topFragment(main)!!.view!!
        // locality from reverse geocoding, a banner, the nearest offer, a stamp card, a company and the tags
        val expected = listOf("Brivibas iela 10, Riga", "Pizza week", "Pizza Nord: Two pizzas", "Tenth pizza free", "Kafija Centrs", "Coffee")
        // Each expected string only needs to be contained in some shown text, so a longer label
        // that includes it also counts.
        waitFor("all sections") { texts(content).let { shown -> expected.all { e -> shown.any { it.contains(e) } } } }
        // The content container must end up VISIBLE once the sections have loaded.
        waitFor("the content shown") { content.findViewById<android.view.View>(R.id.content).visibility == android.view.View.VISIBLE }
    }

    /**
     * Leaves two screens before their requests answer: the order screen opened from search and the
     * chat tab. Any late answer then runs against a screen that is gone.
     */
    @Test
    fun aScreenLeftBeforeItsAnswerLetsTheAnswerGo() {
        val main = dashboard("gone@main.test")
        // an answer that fails on its gone view ends the app
        var fatal: Throwable? = null
        // The handler is set on the test thread; whatever reaches it during the steps is kept in
        // fatal, and assertNull(fatal) after the try requires that nothing arrived.
        Thread.currentThread().setUncaughtExceptionHandler { _, e -> fatal = e }
        try {
            tap(main, R.id.searchLabel)
            shows(main, sylatro.ua.qfer.fragment.SearchFragment::class.java)
                    .findViewById<android.support.v7.widget.SearchView>(R.id.search).setQuery("coffee", true)
            // The takeaway button of the coffee company's row opens its order screen.
            tapRow(topFragment(main)!!.view!!.findViewById(R.id.searchResults), "Kafija Centrs", R.id.takeaway)
            main.supportFragmentManager.executePendingTransactions()
            assertTrue(topFragment(main) is sylatro.ua.qfer.fragment.YourOrderFragment)
            // Popped immediately, before the order screen's requests can answer.
            main.supportFragmentManager.popBackStackImmediate()

            main.findViewById<TextView>(R.id.dialogItem).performClick()
            main.supportFragmentManager.executePendingTransactions()
            // commitNow removes the chat fragment at once, so its own requests also answer to a
            // removed fragment.
            main.supportFragmentManager.beginTransaction().remove(topFragment(main) as ChatFragment).commitNow()
            // Half a second of real time for the requests to complete, then idle runs their
            // callbacks on the main looper.
            Thread.sleep(500)
            AppTestSupport.idle()
        } finally {
            // the test thread serves the next tests too
            Thread.currentThread().uncaughtExceptionHandler = null
        }
        assertNull(fatal)
    }

    /**
     * The two keywords match only the pizza company, so it must be listed and no row's whole text
     * may be the coffee company's name.
     */
    @Test
    fun searchListsTheCompaniesThatMatchTheKeywords() {
        val main = dashboard("search@main.test")
        tap(main, R.id.searchLabel)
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
        // With the static tags cleared, the search screen has to fetch the tag list itself instead
        // of reusing the dashboard's.
        DashboardFragment.tags = null
        tap(main, R.id.searchLabel)
        shows(main, sylatro.ua.qfer.fragment.SearchFragment::class.java)
        val search = topFragment(main)!!.view!!
        val tags = search.findViewById<android.support.v7.widget.RecyclerView>(R.id.tagList)
        waitFor("the tags") { texts(tags).contains("Burgers") }
        // Only the RecyclerView's current children are searched, so the tag has to be among the
        // laid-out rows; its R.id.view is the clickable part.
        val burgers = (0 until tags.childCount).map { tags.getChildAt(it) }.first { texts(it).contains("Burgers") }
        burgers.findViewById<android.view.View>(R.id.view).performClick()
        val results = search.findViewById<android.support.v7.widget.RecyclerView>(R.id.searchResults)
        waitFor("the tag's companies") { texts(results).contains("Burger Osta") }
        // The tag filter leaves out the pizza company, compared by whole text.
        assertTrue(texts(results).none { it == "Pizza Nord" })
    }

    @Test
    fun theMapTabPlacesTheNearbyLocationsAndATapShowsTheCompany() {
        val main = dashboard("map@main.test")
        main.findViewById<TextView>(R.id.mapItem).performClick()
        shows(main, MapFragment::class.java)
        var map: com.google.android.gms.maps.GoogleMap? = null
        // getMapAsync hands the map over in a callback; the wait below polls until it has arrived
        // and holds at least three markers.
        topFragment(main)!!.view!!.findViewById<com.google.android.gms.maps.MapView>(R.id.mapView).getMapAsync { map = it }
        waitFor("the markers") { (map?.markers?.size ?: 0) >= 3 }
        // Picks the marker nearest the given point by the sum of the absolute latitude and
        // longitude differences, e.g. 0.001 off in each gives 0.002.
        val nearest = map!!.markers.minByOrNull { Math.abs(it.position.latitude - 56.9560) + Math.abs(it.position.longitude - 24.1180) }!!
        val card = topFragment(main)!!.view!!.findViewById<android.view.View>(R.id.infoContainer)
        // The company card stays hidden until a marker is clicked.
        assertEquals(android.view.View.GONE, card.visibility)
        map!!.clickMarker(nearest)
        waitFor("the company card") { texts(topFragment(main)!!.view!!).contains("Pizza Nord") }
        assertEquals(android.view.View.VISIBLE, card.visibility)
    }

    @Test
    fun suggestAPlaceWritesToTheCountrysSupportAddress() {
        val main = dashboard("suggest@main.test")
        // Drops intents started while the dashboard loaded, so the next one recorded is the
        // chooser from the feedback tap.
        shadowOf(RuntimeEnvironment.getApplication()).clearNextStartedActivities()
        tap(main, R.id.feedback)
        val chooser = shadowOf(RuntimeEnvironment.getApplication()).nextStartedActivity
        // The mail is the chooser's wrapped EXTRA_INTENT; single() also fails when there is not
        // exactly one recipient.
        val mail = chooser.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!
        assertEquals(Intent.ACTION_SEND, mail.action)
        assertEquals("support@qfer.example", mail.getStringArrayExtra(Intent.EXTRA_EMAIL)!!.single())
    }

    @Test
    fun seeAllOpensTheFilteredCompaniesAndTheOfferTabs() {
        // "see all" shows only where a section has more than its first page
        ReplacementServer.pageSize = 1
        val main = dashboard("seeall@main.test")
        waitFor("see all") { main.findViewById<android.view.View>(R.id.seeAllOffersLabel).isShown }
        // Back to 10 before the full lists open, so each of them loads its items in one page.
        ReplacementServer.pageSize = 10
        tap(main, R.id.seeAllWithDeliveryLabel)
        val delivery = shows(main, AllNearbyCompaniesFragment::class.java)
        waitFor("the companies with delivery") { texts(delivery).contains("Pizza Nord") }
        // The delivery list leaves out the coffee company, compared by whole text.
        assertTrue(texts(delivery).none { it == "Kafija Centrs" })
        assertEquals("Dashboard title with delivery", delivery.findViewById<TextView>(R.id.title).text.toString())
        // The pop is queued, and the next shows call expects the dashboard on top again.
        main.supportFragmentManager.popBackStack()

        shows(main, DashboardFragment::class.java)
        tap(main, R.id.seeAllOffersLabel)
        val offers = shows(main, OfferTabFragment::class.java)
        val tabs = offers.findViewById<android.support.design.widget.TabLayout>(R.id.tabLayout)
        // The three tab titles are read in order from the TabLayout.
        assertEquals(listOf("Offer lister filter all", "Offer lister filter popular", "Offer lister filter new"),
                (0 until tabs.tabCount).map { tabs.getTabAt(it)!!.text.toString() })
        val list = offers.findViewById<android.support.v4.view.ViewPager>(R.id.viewPager)
        // An offer row's R.id.view in the pager's list opens the offer's company profile.
        AppTestSupport.tapRow(list.findViewById(R.id.recyclerView), "Two pizzas", R.id.view)
        shows(main, CompanyProfileFragment::class.java)
    }

    @Test
    fun bannersAndCardsOpenWhatTheyShow() {
        val main = dashboard("cards@main.test")
        // dashboardList finds the list again in the current dashboard each time it is called;
        // opensProfileOf waits for the profile showing the name and pops back to the dashboard.
        fun dashboardList(id: Int) = shows(main, DashboardFragment::class.java).findViewById<android.view.ViewGroup>(id)
        fun opensProfileOf(name: String) {
            waitFor("the profile of $name") { texts(shows(main, CompanyProfileFragment::class.java)).contains(name) }
            main.supportFragmentManager.popBackStack()
        }
        tapRow(dashboardList(R.id.bannerGallery), "Pizza week")
        opensProfileOf("Pizza Nord")
        tapRow(dashboardList(R.id.offerList), "Two pizzas", R.id.view)
        opensProfileOf("Pizza Nord")
        tapRow(dashboardList(R.id.popularStampsList), "Tenth pizza free", R.id.view)
        opensProfileOf("Pizza Nord")
        tapRow(dashboardList(R.id.popularCompaniesList), "Kafija Centrs", R.id.view)
        opensProfileOf("Kafija Centrs")

        val banners = dashboardList(R.id.bannerGallery) as android.support.v4.view.ViewPager
        // Page 1 is the second banner, which opens the invite popup rather than a company profile.
        banners.currentItem = 1
        tapRow(banners, "Invite friends")
        shows(main, InviteYourFriendsPopupFragment::class.java)
    }

    @Test
    fun theAllNearbyGridAndTheSeeAllListsLoadTheirNextPageOnScroll() {
        // With two items a page, the four nearby companies arrive as two pages.
        ReplacementServer.pageSize = 2
        val main = dashboard("paging@main.test")
        val grid = topFragment(main)!!.view!!.findViewById<android.view.ViewGroup>(R.id.allNearbyList)
        waitFor("the first page") { texts(grid).containsAll(listOf("Pizza Nord", "Kafija Centrs")) }
        val content = topFragment(main)!!.view!!.findViewById<android.view.View>(R.id.content)
        // Scrolling the content far past its end makes the grid ask for page two.
        content.scrollTo(0, 100000)
        waitFor("the second page") { texts(grid).containsAll(listOf("Burger Osta", "Jurmala Fish")) }

        tap(main, R.id.showAllPopular)
        val list = shows(main, AllNearbyCompaniesFragment::class.java).findViewById<android.support.v7.widget.RecyclerView>(R.id.recyclerView)
        // The full popular list starts with one page of 2 items; scrolling it fetches the second,
        // and both pages together make 4.
        waitFor("a page") { list.adapter!!.itemCount >= 2 }
        list.scrollBy(0, 100000)
        waitFor("both pages") { list.adapter!!.itemCount == 4 }
    }

    @Test
    fun refreshAndTheAppsEventsReloadTheDashboard() {
        val main = dashboard("refresh@main.test")
        val favourites = topFragment(main)!!.view!!.findViewById<android.view.ViewGroup>(R.id.followList)
        // followed from another device, then pulled to refresh
        AppTestSupport.call("PUT", "user/company/follow", "company_id_list=3")
        pullToRefresh(main)
        waitFor("the new favourite") { texts(favourites).contains("Burger Osta") }

        AppTestSupport.call("PUT", "user/company/follow", "company_id_list=2")
        // Posting UpdateFavorites on the default EventBus reloads the favourites without a pull.
        EventBus.getDefault().post(UpdateFavorites())
        waitFor("the other favourite") { texts(favourites).contains("Kafija Centrs") }

        // New custom coordinates plus UpdateLocation make the dashboard show the locality of the
        // new place.
        TempDataStorage.customCoordinates = Coordinates(56.968, 23.77)
        EventBus.getDefault().post(UpdateLocation())
        waitFor("the new place") { texts(topFragment(main)!!.view!!).contains("Jomas iela 50, Jurmala") }
    }

    @Test
    fun theFiveMinuteReloadRunsOnWhileAnotherTabShows() {
        val main = dashboard("reload@main.test")
        // back on the dashboard after a tick, the next tick reloads it
        main.findViewById<TextView>(R.id.mapItem).performClick()
        shows(main, MapFragment::class.java)
        main.findViewById<TextView>(R.id.burgerItem).performClick()
        shows(main, DashboardFragment::class.java)
        main.findViewById<TextView>(R.id.mapItem).performClick()
        shows(main, MapFragment::class.java)
        AppTestSupport.call("PUT", "user/company/follow", "company_id_list=3")
        // idleFor moves the main looper five minutes of scheduled time ahead and runs the reload
        // timer while the map tab shows. The result lands in the static
        // DashboardFragment.followCompanies, which is what the wait polls, since no dashboard view
        // is on screen.
        shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofMinutes(5))
        waitFor("the reloaded favourites") { DashboardFragment.followCompanies?.companies?.any { it.name == "Burger Osta" } == true }
    }

    /**
     * Calls the SwipeRefreshLayout's listener directly, without a gesture, by reading its private
     * mListener field through reflection; this depends on that field's name in the support
     * library.
     */
    private fun pullToRefresh(main: MainActivity) {
        val swipe = topFragment(main)!!.view!!.findViewById<android.support.v4.widget.SwipeRefreshLayout>(R.id.swipeRefreshLayout)
        (android.support.v4.widget.SwipeRefreshLayout::class.java.getDeclaredField("mListener").apply { isAccessible = true }
                .get(swipe) as android.support.v4.widget.SwipeRefreshLayout.OnRefreshListener).onRefresh()
    }

    @Test
    fun withoutNetworkTheDashboardOffersRetry() {
        val main = dashboard("offline@main.test")
        val dashboard = topFragment(main) as DashboardFragment
        // Keeps the base URL, points it at a host under the reserved .invalid domain only while a
        // RetrofitConfig adapter is built, then restores it, so only this dashboard's apiService
        // goes to the unreachable host.
        val url = System.getProperty("qfer.base.url")
        System.setProperty("qfer.base.url", "http://no-such-host.invalid/api/v5/")
        dashboard.apiService = sylatro.ua.qfer.network.RetrofitConfig(main).adapter
        System.setProperty("qfer.base.url", url)
        // Cleared so that a successful retry shows as the field being set again.
        DashboardFragment.followCompanies = null
        pullToRefresh(main)
        val dialog = dialogWith("Connectivity") as android.support.v7.app.AlertDialog
        // the network is back
        dashboard.apiService = sylatro.ua.qfer.network.RetrofitConfig(main).adapter
        // The positive button retries, now with the restored adapter.
        dialog.getButton(android.content.DialogInterface.BUTTON_POSITIVE).performClick()
        waitFor("the sections again") { DashboardFragment.followCompanies != null }
    }

    @Test
    fun aClosedServiceShowsItsAlertAtMostOnceInTwoHours() {
        // Set before dashboard() so the very first load already gets the closed message.
        AppTestSupport.server.closedMessage = "Closed for the holidays"
        val main = dashboard("closed@main.test")
        dialogWith("Closed for the holidays").dismiss()
        main.findViewById<TextView>(R.id.mapItem).performClick()
        shows(main, MapFragment::class.java)
        // Clearing followCompanies and going back to the dashboard tab forces a reload, which the
        // banner text then confirms.
        DashboardFragment.followCompanies = null
        main.findViewById<TextView>(R.id.burgerItem).performClick()
        waitFor("the reload") { texts(shows(main, DashboardFragment::class.java)).any { it.contains("Pizza week") } }
        // Only dialogs still showing count; the dismissed first alert is still in getShownDialogs
        // but no longer showing, and no second alert may appear within the two hours.
        assertTrue(org.robolectric.shadows.ShadowDialog.getShownDialogs().none { it.isShowing && texts(it.window!!.decorView).contains("Closed for the holidays") })
    }

    @Test
    fun anUnconfirmedEmailShowsTheBannerThatOpensTheSettings() {
        val main = dashboard("unconfirmed@main.test")
        // The email is URL-encoded, with %40 standing for @.
        AppTestSupport.call("PUT", "user", "email=changed%40main.test")
        // the profile screen loads the changed user; the next time it opens, it checks it
        main.findViewById<TextView>(R.id.personItem).performClick()
        shows(main, ProfileFragment::class.java)
        // The first opening of the profile loads the changed user into TempDataStorage.
        waitFor("the changed user") { TempDataStorage.user?.email == "changed@main.test" }
        main.findViewById<TextView>(R.id.mapItem).performClick()
        shows(main, MapFragment::class.java)
        main.findViewById<TextView>(R.id.personItem).performClick()
        shows(main, ProfileFragment::class.java)
        // On the second opening, the unconfirmed email shows the banner, and its button opens the
        // settings.
        waitFor("the banner") { main.findViewById<android.view.View>(R.id.changeEmail).visibility == android.view.View.VISIBLE }
        main.findViewById<TextView>(R.id.changeEmailButton).performClick()
        shows(main, ProfileSettingFragment::class.java)
    }

    @Test
    fun backOnATabRootLeavesTheApp() {
        val main = dashboard("back@main.test")
        main.findViewById<TextView>(R.id.mapItem).performClick()
        shows(main, MapFragment::class.java)
        // Back on the map tab's root finishes the activity rather than going to another tab.
        main.onBackPressed()
        assertTrue(main.isFinishing)
    }
}
