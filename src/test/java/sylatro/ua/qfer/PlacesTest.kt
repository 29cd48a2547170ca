/*
 * Robolectric tests drive MainActivity through the map tab, a company profile, its places map,
 * schedule, location list, feedback form and delivery address screen. Each test calls dashboard
 * with its own user address and then moves between screens by taps. Screens load their data
 * asynchronously, so every check waits through waitFor on marker counts, shown texts or camera
 * targets instead of asserting at once. The map, mapTab and profileOf helpers hold the navigation
 * that several tests repeat, and AppTestSupport.server is read or made to refuse requests to steer
 * the outcomes.
 */
package sylatro.ua.qfer

import android.content.Intent
import android.support.v7.widget.RecyclerView
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.RatingBar
import android.widget.TextView

import com.google.android.gms.maps.CameraUpdateFactory
import com.google.android.gms.maps.GoogleMap
import com.google.android.gms.maps.MapView
import com.google.android.gms.maps.model.LatLng

import org.greenrobot.eventbus.EventBus
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast

import sylatro.ua.qfer.AppTestSupport.dashboard
import sylatro.ua.qfer.AppTestSupport.freshProcess
import sylatro.ua.qfer.AppTestSupport.shows
import sylatro.ua.qfer.AppTestSupport.tap
import sylatro.ua.qfer.AppTestSupport.tapRow
import sylatro.ua.qfer.AppTestSupport.texts
import sylatro.ua.qfer.AppTestSupport.topFragment
import sylatro.ua.qfer.AppTestSupport.waitFor
import sylatro.ua.qfer.activity.MainActivity
import sylatro.ua.qfer.event.UpdateMap
import sylatro.ua.qfer.fragment.CompanyProfileFragment
import sylatro.ua.qfer.fragment.DashboardFragment
import sylatro.ua.qfer.fragment.DeliveryInfoFragment
import sylatro.ua.qfer.fragment.DeliveryMapFragment
import sylatro.ua.qfer.fragment.FeedbackFragment
import sylatro.ua.qfer.fragment.LocationMapFragment
import sylatro.ua.qfer.fragment.LocationsFragment
import sylatro.ua.qfer.fragment.MapFragment
import sylatro.ua.qfer.fragment.WorkScheduleFragment
import sylatro.ua.qfer.fragment.YourOrderFragment

/** The map tab, a company's profile, its places and schedule, feedback and the delivery address. */
@RunWith(RobolectricTestRunner::class)
class PlacesTest {

    /**
     * Runs before every test; the server behind AppTestSupport is not reset by it, which is why
     * the follow test reads its starting count from the server.
     */
    @Before
    fun setUp() = freshProcess()

    /**
     * Captures the map from within the callback and blocks in waitFor until getMapAsync has
     * delivered it, so the map!! runs only after a non-null value has been seen.
     */
    private fun map(screen: View): GoogleMap {
        var map: GoogleMap? = null
        screen.findViewById<MapView>(R.id.mapView).getMapAsync { map = it }
        waitFor("the map") { map != null }
        return map!!
    }

    /**
     * Clicks the bottom-bar map item, then resolves the map only once MapFragment is the shown
     * screen.
     */
    private fun mapTab(main: MainActivity): GoogleMap {
        main.findViewById<TextView>(R.id.mapItem).performClick()
        return map(shows(main, MapFragment::class.java))
    }

    /**
     * Taps the row of the given dashboard list whose texts include name, clicking its R.id.view
     * child, and returns the profile only after its texts include the name, since the profile
     * fills in asynchronously.
     */
    private fun profileOf(main: MainActivity, name: String, list: Int = R.id.popularCompaniesList): View {
        tapRow(shows(main, DashboardFragment::class.java).findViewById<ViewGroup>(list), name, R.id.view)
        val profile = shows(main, CompanyProfileFragment::class.java)
        waitFor("the profile of $name") { texts(profile).contains(name) }
        return profile
    }

    @Test
    fun theMapSearchesTheAreaInViewFindsMeAndReloads() {
        val main = dashboard("area@places.test")
        val map = mapTab(main)
        waitFor("the pins") { map.markers.size == 4 }
        val searchHere = topFragment(main)!!.view!!.findViewById<View>(R.id.searchHere)
        // over the sea: nothing there, so the old pins go
        map.moveCamera(CameraUpdateFactory.newLatLngZoom(LatLng(57.5, 21.0), 12f))
        // The camera move alone shows searchHere; the old pins stay until it is clicked.
        assertEquals(View.VISIBLE, searchHere.visibility)
        searchHere.performClick()
        waitFor("no pins") { map.markers.isEmpty() }
        map.moveCamera(CameraUpdateFactory.newLatLngZoom(LatLng(56.968, 23.77), 12f))
        AppTestSupport.idle()
        searchHere.performClick()
        waitFor("the pin in Jurmala") { map.markers.size == 1 }

        // the dashboard's refresh reloads the pins of the area in view
        map.moveCamera(CameraUpdateFactory.newLatLngZoom(LatLng(56.9496, 24.1052), 12f))
        // With the camera back around 56.9496, 24.1052, the reload brings back the same four pins
        // the tab first showed.
        EventBus.getDefault().post(UpdateMap())
        waitFor("the pins around") { map.markers.size == 4 }

        AppTestSupport.idle()
        map.moveCamera(CameraUpdateFactory.newLatLngZoom(LatLng(57.5, 21.0), 12f))
        // The camera is moved out to sea first, so the wait below passes only if find_me actually
        // moves it to the latitude 56.9496.
        tap(main, R.id.find_me)
        waitFor("the camera at the current place") { Math.abs(map.cameraPosition.target.latitude - 56.9496) < 1e-6 }
    }

    @Test
    fun aPinsCardShowsThePlaceAndOpensItsScreens() {
        val main = dashboard("card@places.test")
        val map = mapTab(main)
        waitFor("the pins") { map.markers.size == 4 }
        // The pin is picked by its latitude, within 1e-6, not by its place in the markers list.
        map.clickMarker(map.markers.first { Math.abs(it.position.latitude - 56.956) < 1e-6 })
        val card = topFragment(main)!!.view!!.findViewById<View>(R.id.infoContainer)
        waitFor("the card") { texts(topFragment(main)!!.view!!).containsAll(listOf("Pizza Nord", "Brivibas iela 10, Riga")) }
        val application = shadowOf(RuntimeEnvironment.getApplication())
        // Drops earlier activity starts, so nextStartedActivity is the one the address click
        // launched.
        application.clearNextStartedActivities()
        topFragment(main)!!.view!!.findViewById<View>(R.id.address).performClick()
        // The started intent carries the VIEW intent under EXTRA_INTENT, so the assertion reads
        // the action of that inner intent.
        assertEquals(Intent.ACTION_VIEW, application.nextStartedActivity.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!.action)
        // A tap on empty map hides the card opened by the pin.
        map.clickMap(LatLng(56.9, 24.0))
        assertEquals(View.GONE, card.visibility)

        map.clickMarker(map.markers.first { Math.abs(it.position.latitude - 56.958) < 1e-6 })
        waitFor("the coffee card") { texts(topFragment(main)!!.view!!).contains("Kafija Centrs") }
        // This place's card has delivery disabled, while takeaway still leads to the order screen.
        assertTrue(!topFragment(main)!!.view!!.findViewById<View>(R.id.delivery).isEnabled)
        topFragment(main)!!.view!!.findViewById<View>(R.id.takeaway).performClick()
        shows(main, YourOrderFragment::class.java)
    }

    @Test
    fun theProfileShowsTheCompanyAndFollowingChangesItsCountUnlessRefused() {
        val main = dashboard("follow@places.test")
        val profile = profileOf(main, "Kafija Centrs")
        assertTrue(texts(profile).contains("Specialty coffee"))
        val followers = profile.findViewById<TextView>(R.id.followersCount)
        // the server is shared by all the tests, whose users may follow it already
        val before = AppTestSupport.server.followers(2)
        assertEquals("$before", followers.text.toString())
        assertTrue(!profile.findViewById<View>(R.id.delivery).isEnabled)

        AppTestSupport.server.refused.add("PUT user/company/follow")
        // With the request in refused, the follow fails; the sleep and idle give the call time to
        // finish before checking that the count is unchanged.
        tap(profile.findViewById(R.id.follow))
        Thread.sleep(300)
        AppTestSupport.idle()
        assertEquals("$before", followers.text.toString())

        AppTestSupport.server.refused.clear()
        tap(profile.findViewById(R.id.follow))
        // Once refused is cleared the same tap succeeds, so the shown count becomes before + 1.
        waitFor("one follower more") { followers.text.toString() == "${before + 1}" }
        main.supportFragmentManager.popBackStack()
        // Back on the dashboard, the followed company now appears in the followList.
        val favourites = shows(main, DashboardFragment::class.java).findViewById<ViewGroup>(R.id.followList)
        waitFor("the favourite") { texts(favourites).contains("Kafija Centrs") }
    }

    @Test
    fun theProfileShowsItsPlacesOnAMapAndTheirSchedule() {
        val main = dashboard("places@places.test")
        val profile = profileOf(main, "Pizza Nord", R.id.allNearbyList)
        tap(profile.findViewById(R.id.locations))
        val places = shows(main, LocationMapFragment::class.java)
        val map = map(places)
        // The company has two places, hence two pins on its own map.
        waitFor("a pin per place") { map.markers.size == 2 }
        val buttons = listOf(R.id.infoContainer, R.id.standardButtons, R.id.orderHereContainer).map { places.findViewById<View>(it) }
        // All three panels stay hidden until a pin is clicked.
        assertEquals(listOf(View.GONE, View.GONE, View.GONE), buttons.map { it.visibility })
        map.clickMarker(map.markers.first { Math.abs(it.position.latitude - 56.954) < 1e-6 })
        waitFor("the place's panel") { texts(places).contains("Kr. Barona iela 40, Riga") }
        // a company's own places map orders by type, not through "order here"
        assertEquals(listOf(View.VISIBLE, View.VISIBLE, View.GONE), buttons.map { it.visibility })
        main.supportFragmentManager.popBackStack()

        tap(shows(main, CompanyProfileFragment::class.java).findViewById(R.id.times))
        val schedule = shows(main, WorkScheduleFragment::class.java)
        // nearest first
        waitFor("the nearest place") { texts(schedule).contains("Brivibas iela 10, Riga") }
        // The list binds only rows in view, so scrolling 5000 pixels brings the farther place into
        // the shown texts.
        schedule.findViewById<RecyclerView>(R.id.recyclerView).scrollBy(0, 5000)
        waitFor("the other place") { texts(schedule).contains("Kr. Barona iela 40, Riga") }
    }

    @Test
    fun withSeveralPlacesTheListLeadsToTheOrderScreen() {
        val main = dashboard("dinein@places.test")
        val profile = profileOf(main, "Pizza Nord", R.id.allNearbyList)
        tap(profile.findViewById(R.id.dineInLabel))
        val locations = shows(main, LocationsFragment::class.java)
        // Waits until the list view exists before tapping a row in it.
        waitFor("the list") { locations.findViewById<RecyclerView>(R.id.locationsList) != null }
        tapRow(locations.findViewById<RecyclerView>(R.id.locationsList), "Kr. Barona iela 40, Riga")
        shows(main, YourOrderFragment::class.java)
        // The id of the chosen place reaches YourOrderFragment as its location_id argument.
        assertEquals(12, topFragment(main)!!.arguments!!.getInt("location_id"))
    }

    @Test
    fun feedbackNeedsThreeRatingsAndShowsTheServersAnswer() {
        val main = dashboard("feedback@places.test")
        tap(profileOf(main, "Kafija Centrs").findViewById(R.id.feedback))
        val form = shows(main, FeedbackFragment::class.java)
        val submit = form.findViewById<View>(R.id.submit)
        // Submit stays disabled with no ratings and with two of three, and enables only once food,
        // service and price are all set.
        assertFalse(submit.isEnabled)
        form.findViewById<RatingBar>(R.id.foodRating).rating = 4f
        form.findViewById<RatingBar>(R.id.serviceRating).rating = 5f
        assertFalse(submit.isEnabled)
        form.findViewById<RatingBar>(R.id.priceRating).rating = 3f
        assertTrue(submit.isEnabled)
        form.findViewById<EditText>(R.id.note).setText("Good coffee")
        submit.performClick()
        // The answer dialog is found by its title text; its positive button returns to the company
        // profile.
        val answer = AppTestSupport.dialogWith("Company feedback title") as android.app.AlertDialog
        answer.getButton(android.content.DialogInterface.BUTTON_POSITIVE).performClick()
        shows(main, CompanyProfileFragment::class.java)
    }

    @Test
    fun aDeliveryAddressLeadsToTheClosestPlaceThatDeliversThere() {
        val main = dashboard("delivery@places.test")
        tap(profileOf(main, "Pizza Nord", R.id.allNearbyList).findViewById(R.id.deliveryLabel))
        val address = shows(main, DeliveryMapFragment::class.java)
        val map = map(address)
        val field = address.findViewById<EditText>(R.id.address)
        // The field first fills with the address of the current place.
        waitFor("the current address") { field.text.toString() == "Brivibas iela 10, Riga" }

        // the opening lookups settle first
        Thread.sleep(1000)
        AppTestSupport.idle()
        // an address far from every place
        map.moveCamera(CameraUpdateFactory.newLatLngZoom(LatLng(56.968, 23.77), 15f))
        // Moving the camera alone fills the field with the address at its new target.
        waitFor("the far address") { field.text.toString() == "Jomas iela 50, Jurmala" }
        address.findViewById<View>(R.id.save).performClick()
        // Saving an address that no place delivers to shows this toast instead of opening the
        // order screen.
        waitFor("the refusal") { ShadowToast.getTextOfLatestToast() == "Choose delivery location not working" }

        // tapped, then typed a letter at a time
        AppTestSupport.idle()
        field.performClick()
        // Two setText calls in a row stand for typing; the wait below expects a single prediction
        // for the final text.
        field.setText("Eksport")
        field.setText("Eksporta")
        val predictions = address.findViewById<android.widget.ListView>(R.id.dropDown)
        waitFor("the prediction") { predictions.adapter?.count == 1 }
        predictions.performItemClick(null, 0, 0)
        // Choosing the prediction moves the camera to that place, checked by its latitude 56.963
        // within 1e-6.
        waitFor("the chosen place") { Math.abs(map.cameraPosition.target.latitude - 56.963) < 1e-6 }
        AppTestSupport.idle()
        address.findViewById<View>(R.id.save).performClick()
        val order = shows(main, YourOrderFragment::class.java)
        // Saving this address opens the order screen with order_type DELIVERY in its arguments.
        assertEquals("DELIVERY", topFragment(main)!!.arguments!!.getString("order_type"))

        order.findViewById<View>(R.id.info).performClick()
        val info = shows(main, DeliveryInfoFragment::class.java)
        // Both the rate text and the distance text must be shown before the terms count as loaded.
        waitFor("the delivery terms") { texts(info).any { it.contains("€8.00 + €0.60/km") } && texts(info).any { it.contains("10.00km") } }
        main.supportFragmentManager.popBackStack()

        // the basket of a delivery order adds the fee for the chosen address (1.6 km at €0.60)
        val order2 = shows(main, YourOrderFragment::class.java)
        // Adds the offer through its row button, and the bottom bar title then opens the basket.
        tapRow(order2.findViewById<RecyclerView>(R.id.offerList), "Two pizzas", R.id.button)
        AppTestSupport.idle()
        tap(order2.findViewById(R.id.bottomBarTitle))
        val basket = shows(main, sylatro.ua.qfer.fragment.OrderBucketFragment::class.java)
        val fee = basket.findViewById<TextView>(R.id.deliveryFree)
        // The fee text is compared as formatted: 1.6 km × €0.60 = €0.96, shown with two decimals.
        waitFor("the fee") { fee.text.toString() == "€0.96" }
    }
}
