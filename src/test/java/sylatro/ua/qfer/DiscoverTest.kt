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
import sylatro.ua.qfer.AppTestSupport.tap
import sylatro.ua.qfer.AppTestSupport.tapRow
import sylatro.ua.qfer.AppTestSupport.texts
import sylatro.ua.qfer.AppTestSupport.topFragment
import sylatro.ua.qfer.AppTestSupport.waitFor
import sylatro.ua.qfer.activity.MainActivity
import sylatro.ua.qfer.fragment.CompanyProfileFragment
import sylatro.ua.qfer.fragment.DashboardFragment
import sylatro.ua.qfer.fragment.DeliveryMapFragment
import sylatro.ua.qfer.fragment.LocationsFragment
import sylatro.ua.qfer.fragment.SearchFragment
import sylatro.ua.qfer.fragment.SelectFavoriteBrandsFragment
import sylatro.ua.qfer.fragment.YourOrderFragment
import sylatro.ua.qfer.utils.Util

/** The screens that the dashboard opens: search, favourite brands, location, popups. */
@RunWith(RobolectricTestRunner::class)
class DiscoverTest {

    @Before
    fun setUp() = freshProcess()

    private fun list(main: MainActivity, id: Int) = topFragment(main)!!.view!!.findViewById<RecyclerView>(id)

    private fun search(main: MainActivity, query: String): RecyclerView {
        tap(main, R.id.searchLabel)
        shows(main, SearchFragment::class.java).findViewById<SearchView>(R.id.search).setQuery(query, true)
        return list(main, R.id.searchResults)
    }

    /** The tiles show logos only: finds a company's tile by its place in the list. */
    private fun tapTile(grid: RecyclerView, name: String, companies: () -> List<sylatro.ua.qfer.response.Company>) {
        waitFor("the tile of $name") { companies().any { it.name == name } && grid.childCount > 0 }
        grid.findViewHolderForAdapterPosition(companies().indexOfFirst { it.name == name })!!.itemView.findViewById<View>(R.id.view).performClick()
    }

    @Test
    fun aDashboardTagOpensTheSearchFilteredByItAndAQueryWithoutMatchesSaysSo() {
        val main = dashboard("tag@discover.test")
        tapRow(list(main, R.id.tagList), "Burgers", R.id.view)
        val search = shows(main, SearchFragment::class.java)
        val results = search.findViewById<RecyclerView>(R.id.searchResults)
        waitFor("the tag's companies") { texts(results).contains("Burger Osta") }
        assertFalse(texts(results).contains("Pizza Nord"))
        assertEquals("Burgers", search.findViewById<SearchView>(R.id.search).query.toString())

        search.findViewById<SearchView>(R.id.search).setQuery("sushi", true)
        waitFor("no results") { search.findViewById<View>(R.id.searchNotGivenResults).visibility == View.VISIBLE }
    }

    @Test
    fun searchLoadsTheNextPageOnScroll() {
        ReplacementServer.pageSize = 2
        val results = search(dashboard("pages@discover.test"), "a")
        waitFor("a page") { results.adapter?.itemCount ?: 0 >= 2 }
        results.scrollBy(0, 100000)
        waitFor("both pages") { results.adapter!!.itemCount == 4 }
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
        shows(main, DeliveryMapFragment::class.java)
        main.supportFragmentManager.popBackStack()
        shows(main, SearchFragment::class.java)
        tapRow(list(main, R.id.searchResults), "Pizza Nord", R.id.image)
        waitFor("the profile") { texts(shows(main, CompanyProfileFragment::class.java)).contains("Pizza Nord") }
        main.supportFragmentManager.popBackStack()
        shows(main, SearchFragment::class.java)
        shadowOf(RuntimeEnvironment.getApplication()).clearNextStartedActivities()
        tapRow(list(main, R.id.searchResults), "Pizza Nord", R.id.address)
        val maps = shadowOf(RuntimeEnvironment.getApplication()).nextStartedActivity.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!
        assertEquals(Intent.ACTION_VIEW, maps.action)

        // one place: its order screen at once
        shows(main, SearchFragment::class.java).findViewById<SearchView>(R.id.search).setQuery("coffee", true)
        tapRow(list(main, R.id.searchResults), "Kafija Centrs", R.id.takeaway)
        shows(main, YourOrderFragment::class.java)
    }

    @Test
    fun addingFavouritesFollowsExactlyTheTickedCompanies() {
        val main = dashboard("favourites@discover.test")
        tap(main, R.id.addFollow)
        val brands = shows(main, SelectFavoriteBrandsFragment::class.java)
        val save = brands.findViewById<View>(R.id.save)
        assertFalse(save.isEnabled)
        val grid = brands.findViewById<RecyclerView>(R.id.recyclerView)
        val tiles = { (grid.adapter as sylatro.ua.qfer.adapter.SelectFavoriteBrandsAdapter).items }
        tapTile(grid, "Kafija Centrs", tiles)
        tapTile(grid, "Burger Osta", tiles)
        tapTile(grid, "Burger Osta", tiles)
        assertTrue(save.isEnabled)
        save.performClick()
        val favourites = shows(main, DashboardFragment::class.java).findViewById<ViewGroup>(R.id.followList)
        waitFor("the new favourite") { texts(favourites).contains("Kafija Centrs") }
        assertFalse(texts(favourites).contains("Burger Osta"))
    }

    @Test
    fun theNewCompaniesPopupFollowsTheTickedOnes() {
        Util.saveByRegisterDate(RuntimeEnvironment.getApplication(), java.text.SimpleDateFormat("yyyy-MM-dd").parse("2026-11-20")!!.time)
        val main = dashboard("popup@discover.test")
        val popup = AppTestSupport.dialogWith("Dashboard title new companies")
        val grid = popup.window!!.decorView.findViewById<RecyclerView>(R.id.companies)
        val tiles = { (grid.adapter as sylatro.ua.qfer.adapter.SelectNewCompanyAdapter).items }
        assertEquals(setOf("Burger Osta", "Pizza Nord"), tiles().map { it.name }.toSet())
        tapTile(grid, "Burger Osta", tiles)
        popup.window!!.decorView.findViewById<View>(R.id.save).performClick()
        val favourites = list(main, R.id.followList)
        waitFor("the followed company") { texts(favourites).contains("Burger Osta") }
        assertFalse(texts(favourites).contains("Pizza Nord"))
        assertTrue(Util.loadByRegisterDate(main) > System.currentTimeMillis() - 60000)
    }
}
