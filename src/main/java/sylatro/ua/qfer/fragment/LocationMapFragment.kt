/*
 * Shows a list of restaurant locations as pins on a Google map and, when a pin is tapped, fills a
 * panel with that company's details and order buttons. onViewCreated reads the arguments, creates
 * the presenter and requests the map. onMapReady then asks the presenter to make a marker for each
 * location, and addMarker places each pin. Tapping a pin asks the presenter for the company, and
 * setDataToInfoContainer fills the panel. markersView is the shared state: it maps each pin to its
 * bitmap and restaurant, so the click handlers can redraw pins as active or inactive.
 */
package sylatro.ua.qfer.fragment

import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Typeface
import android.graphics.drawable.Drawable
import android.location.Location
import android.net.Uri
import android.os.Bundle
import android.support.v4.app.Fragment
import android.support.v7.app.AppCompatActivity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup

import butterknife.OnClick

import com.amplitude.api.Amplitude
import com.google.android.gms.maps.CameraUpdateFactory
import com.google.android.gms.maps.GoogleMap
import com.google.android.gms.maps.MapsInitializer
import com.google.android.gms.maps.OnMapReadyCallback
import com.google.android.gms.maps.model.BitmapDescriptorFactory
import com.google.android.gms.maps.model.LatLng
import com.google.android.gms.maps.model.LatLngBounds
import com.google.android.gms.maps.model.Marker
import com.google.android.gms.maps.model.MarkerOptions
import com.squareup.picasso.Picasso

import sylatro.ua.qfer.R
import sylatro.ua.qfer.model.MarkerModel
import sylatro.ua.qfer.presenter.MapPresenter
import sylatro.ua.qfer.presenter.impl.MapPresenterImpl
import sylatro.ua.qfer.response.Company
import sylatro.ua.qfer.response.Coordinates
import sylatro.ua.qfer.response.Locations
import sylatro.ua.qfer.response.Restaurants
import sylatro.ua.qfer.utils.Helper
import sylatro.ua.qfer.utils.RoundedTransformation
import sylatro.ua.qfer.utils.TempDataStorage
import sylatro.ua.qfer.view.MapView

import kotlinx.android.synthetic.main.fragment_locations_map.*

class LocationMapFragment : BaseFragment(), MapView, OnMapReadyCallback, GoogleMap.OnCameraMoveStartedListener,
        GoogleMap.OnMarkerClickListener, GoogleMap.OnMapClickListener {

    // Read from the arguments; drives marker creation and the count in the title.
    private var locations: ArrayList<Restaurants> = arrayListOf()
    // Stays 0.0 when the arguments lack a value, so the first camera position falls back to 0,0.
    private var longitude: Double = 0.0
    private var latitude: Double = 0.0
    // Holds the same user coordinates as a Location; findMe and the distance text in the info
    // panel both read it.
    private val myLocation: Location = Location("myLocation")
    // Null until onMapReady and again after onDestroyView, so each use checks it first.
    private var map: GoogleMap? = null
    // Each key is a pin added by addMarker; its value keeps the source bitmap and restaurant so
    // the pin icon can be rebuilt in the inactive or active state. Cleared in onDestroyView.
    private var markersView: HashMap<Marker, MarkerModel> = hashMapOf()
    private var mapPresenter: MapPresenter? = null
    // Chooses both the toolbar visibility and which set of order buttons the info panel shows.
    private var isCompanyProfile: Boolean = false

    override fun onCreateView(inflater: LayoutInflater?, container: ViewGroup?, savedInstanceState: Bundle?): View? =
            inflater?.inflate(R.layout.fragment_locations_map, container, false)

    // MapsInitializer must run before mapView.onCreate. Failures there are only printed, and setup
    // goes on. The presenter is created once and reused if the view is created again for the same
    // fragment instance.
    override fun onViewCreated(view: View?, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        setTypefaces()
        try {
            MapsInitializer.initialize(activity)
            mapView.onCreate(savedInstanceState)
            mapView.onResume()
        } catch (e: Exception) {
            e.printStackTrace()
        }
        if (mapPresenter == null) mapPresenter = MapPresenterImpl(activity, this)
        mapView.getMapAsync(this)
        val bundle = arguments
        // With no arguments, or an empty bundle, locations stays empty, the coordinates stay 0.0
        // and the toolbar keeps its layout visibility.
        if (bundle != null && !bundle.isEmpty) {
            locations = bundle.getParcelableArrayList("locations")
            longitude = bundle.getDouble("my_longitude", 0.0)
            latitude = bundle.getDouble("my_latitude", 0.0)
            isCompanyProfile = bundle.getBoolean("is_company_profile", false)
            if (isCompanyProfile) {
                toolbar.visibility = View.VISIBLE
            } else {
                toolbar.visibility = View.GONE
            }
            myLocation.latitude = latitude
            myLocation.longitude = longitude
        }
    }

    @OnClick(R.id.infoContainer)
    fun infoContainer() {

    }

    // Loads both fonts from assets on each call: semibold for the order label, bold for the panel
    // texts.
    override fun setTypefaces() {
        val typefaceSemibold = Typeface.createFromAsset(activity.assets, "OpenSans-Semibold.otf")
        orderHere.typeface = typefaceSemibold
        val typefaceBold = Typeface.createFromAsset(activity.assets, "OpenSans-Bold.otf")
        restaurantName.typeface = typefaceBold
        address.typeface = typefaceBold
        distance.typeface = typefaceBold
        today.typeface = typefaceBold
    }

    @OnClick(R.id.findMe)
    fun findMe() {
        // Centres on the user at ZOOM (10). Nothing happens until the map is ready.
        val update = CameraUpdateFactory.newLatLngZoom(LatLng(myLocation.latitude, myLocation.longitude), ZOOM)
        if (map != null) map!!.animateCamera(update)
    }

    // The pin icon is built by the presenter from the logo bitmap, the inactive pin and a badge
    // chosen by isOpen, with null counted as closed. The coordinates and both of their parts must
    // be non-null. After each pin is added, the camera is fitted again to the bounds of all pins,
    // with 100 px of padding. Errors while building or applying those bounds, such as a map that
    // has no size yet, are printed, and the camera stays where it is.
    override fun addMarker(result: Bitmap, restaurant: Restaurants) {
        val status = restaurant.isOpen ?: false
        var marker: Marker? = null
        val markerOptions = MarkerOptions()
                .position(LatLng(restaurant.coordinates!!.latitude!!, restaurant.coordinates!!.longitude!!))
                .icon(BitmapDescriptorFactory.fromBitmap(mapPresenter?.buildIcon(result,
                        R.drawable.ic_pin_inactive, if (status) R.drawable.ic_map_status else R.drawable.ic_map_status_closed)))
        if (map != null) marker = map!!.addMarker(markerOptions)
        if (marker != null) {
            markersView[marker] = MarkerModel(result, restaurant)
            try {
                val builder = LatLngBounds.Builder()
                for ((key, _) in markersView) builder.include(key.position)
                if (map != null) map!!.moveCamera(CameraUpdateFactory.newLatLngBounds(builder.build(), 100))
            } catch (e: Exception) {
                e.printStackTrace()
            }

        }
    }

    // Locations given to this callback are ignored; pins come only from the fragment arguments.
    override fun getLocations(locations: Locations) {}

    // Each text is looked up by key in the localization map, and a missing key leaves the text
    // null. The title joins the localized title, ": " and the number of locations, for example
    // "<title>: 3".
    override fun setLabels() {
        val localization = TempDataStorage.localization
        orderHere.text = localization?.localization?.get("pay.order.here.label")
        delivery.text = localization?.localization?.get("pay.delivery.label")
        dineIn.text = localization?.localization?.get("pay.dine.in.label")
        takeaway.text = localization?.localization?.get("pay.takeaway.label")
        title.text = StringBuilder()
                .append(localization?.localization?.get("pay.choose.location.navigation.title2"))
                .append(": ")
                .append(locations.size)
                .toString()
    }

    // Returns to the previous screen by popping this fragment's back-stack entry.
    @OnClick(R.id.back)
    fun back() {
        activity.supportFragmentManager.popBackStack()
    }

    // The later newLatLngZoom centres the camera on the user's coordinates at ZOOM, which are 0,0
    // when none were passed. Listeners are registered before the presenter is asked to make a
    // marker for each location.
    override fun onMapReady(googleMap: GoogleMap?) {
        map = googleMap
        map?.mapType = GoogleMap.MAP_TYPE_NORMAL
        map?.uiSettings?.isMyLocationButtonEnabled = false
        map?.moveCamera(CameraUpdateFactory.zoomTo(ZOOM))
        map?.setOnCameraMoveStartedListener(this)
        map?.moveCamera(CameraUpdateFactory.newLatLngZoom(LatLng(latitude, longitude), ZOOM))
        map?.setOnMarkerClickListener(this)
        map?.setOnMapClickListener(this)
        for (restaurants in locations) mapPresenter?.makeMarker(restaurants)
    }

    override fun onCameraMoveStarted(reason: Int) {

    }

    // Returning true consumes the click, so the map does not run its default step of centring on
    // the pin and opening its info window. The clicked pin is then redrawn with the active pin,
    // keeping its open or closed badge. The company is requested only when the restaurant has both
    // coordinates and an id. The presenter's reply arrives through setDataToInfoContainer.
    override fun onMarkerClick(marker: Marker?): Boolean {
        var status = false
        // Reset every marker to the inactive pin before highlighting the clicked one
        for ((key, value) in markersView) {
            status = value.restaurant.isOpen ?: false
            key.setIcon(BitmapDescriptorFactory.fromBitmap(mapPresenter?.buildIcon(value.bitmap, R.drawable.ic_pin_inactive,
                    if (status) R.drawable.ic_map_status else R.drawable.ic_map_status_closed)))
        }
        status = markersView[marker]?.restaurant?.isOpen ?: false
        if (marker != null)
            marker.setIcon(BitmapDescriptorFactory.fromBitmap(markersView[marker]?.let {
                mapPresenter?.buildIcon(it.bitmap,
                        R.drawable.ic_pin_active, if (status) R.drawable.ic_map_status else R.drawable.ic_map_status_closed)
            }))
        markersView[marker]?.let {
            it.restaurant.coordinates?.let { coordinates ->
                it.restaurant.id?.let { id ->
                    mapPresenter?.getCompany(id.toInt(), coordinates)
                }
            }
        }
        return true
    }

    // The logo is loaded into the image with a rounded placeholder and rounded corners, both sized
    // from R.dimen.round_corner.
    override fun setDataToInfoContainer(company: Company, coordinates: Coordinates) {
        if (infoContainer.visibility == View.GONE) infoContainer.visibility = View.VISIBLE
        Picasso.with(activity)
                .load(company.logoUrl)
                .placeholder(Helper.setRoundedImage(context as AppCompatActivity, R.drawable.ic_logo_placeholder_small, (context as AppCompatActivity).resources.getDimension(R.dimen.round_corner)) as Drawable)
                .transform(RoundedTransformation(activity.resources
                        .getDimension(R.dimen.round_corner).toInt(), 0))
                .fit()
                .into(image)
        restaurantName.text = company.name
        // The shown location is the last company location whose coordinates equal the clicked
        // marker's. If none match, the panel is hidden again, so it offers no other location's
        // address or order buttons.
        val restaurantLocation = company.locations?.findLast { it.coordinates == coordinates }
                ?: return run { infoContainer.visibility = View.GONE }
        // The distance is measured from myLocation to the matched location's coordinates. That
        // location must have a work time, and the company's delivery, dine-in and takeaway flags
        // must all be non-null.
        address.text = restaurantLocation?.address
        val pointA = Location("point A")
        pointA.longitude = restaurantLocation?.coordinates?.longitude!!
        pointA.latitude = restaurantLocation?.coordinates?.latitude!!
        distance.text = Helper.checkDistance(myLocation, pointA)
        today.text = Helper.checkTodayWorkTime(restaurantLocation.workTime!!, false) as String
        // Each order mode flag both enables its button and picks its background, with the shared
        // inactive background for modes that are off.
        if (company.isDelivery!!) {
            delivery.setBackgroundResource(R.drawable.ic_buttons_background_2)
            delivery.isEnabled = true
        } else {
            delivery.setBackgroundResource(R.drawable.ic_buttons_background_inactive)
            delivery.isEnabled = false
        }
        if (company.isDineIn!!) {
            dineIn.isEnabled = true
            dineIn.setBackgroundResource(R.drawable.ic_buttons_background_0)
        } else {
            dineIn.setBackgroundResource(R.drawable.ic_buttons_background_inactive)
            dineIn.isEnabled = false
        }
        if (company.isTakeaway!!) {
            takeaway.isEnabled = true
            takeaway.setBackgroundResource(R.drawable.ic_buttons_background_1)
        } else {
            takeaway.setBackgroundResource(R.drawable.ic_buttons_background_inactive)
            takeaway.isEnabled = false
        }
        // The listeners are replaced on each call, so they capture the most recent company and
        // location. With latitude 50.45 and longitude 30.52, the URI is
        // "geo:50.45,30.52?q=50.45,30.52", offered through an app chooser.
        address.setOnClickListener {
            context?.startActivity(Intent.createChooser(Intent(Intent.ACTION_VIEW,
                    Uri.parse(StringBuilder()
                            .append("geo:")
                            .append(restaurantLocation?.coordinates?.latitude)
                            .append(',')
                            .append(restaurantLocation?.coordinates?.longitude)
                            .append("?q=")
                            .append(restaurantLocation?.coordinates?.latitude)
                            .append(',')
                            .append(restaurantLocation?.coordinates?.longitude)
                            .toString())), "Choose app"))
        }
        // Company profile mode shows all three mode buttons. Dine-in counts as open when today's
        // text differs from the localized "closed now" label and the company is accepting orders.
        // Each order opens YourOrderFragment with the location id, not the company id.
        if (isCompanyProfile) {
            standardButtons.visibility = View.VISIBLE
            dineIn.setOnClickListener {
                restaurantLocation?.id?.let { id ->
                    company.processingTime?.let { processingTime ->
                        restaurantLocation.address?.let { address ->
                            val status = (today.text.toString() != TempDataStorage.localization?.localization?.get("pay.location.closed.now")
                                    && company.acceptingOrders == true)
                            Amplitude.getInstance().logEvent("Click_Order_Button_From_Map_View")
                            showFragment(YourOrderFragment.newInstance(id, "DINEIN",
                                    company.isOldStyleDineIn, distance.text.toString(), address, processingTime, status))
                        }
                    }
                }
            }
            // Delivery passes the company id, together with the user's coordinates, to
            // DeliveryMapFragment.
            delivery.setOnClickListener {
                company.id?.let { id ->
                    val longitude: Double
                    val latitude: Double
                    if (myLocation != null) {
                        longitude = myLocation.longitude
                        latitude = myLocation.latitude
                    } else {
                        latitude = TempDataStorage.country?.coordinates?.latitude ?: 0.0
                        longitude = TempDataStorage.country?.coordinates?.longitude ?: 0.0
                    }
                    showFragment(DeliveryMapFragment.newInstance(id, longitude, latitude))
                }
            }
            takeaway.setOnClickListener {
                restaurantLocation?.id?.let { id ->
                    company.processingTime?.let { processingTime ->
                        restaurantLocation.address?.let { address ->
                            val status = restaurantLocation.isOpen ?: false
                            Amplitude.getInstance().logEvent("Click_Order_Button_From_Map_View")
                            showFragment(YourOrderFragment.newInstance(id, "TAKEAWAY",
                                    company.isOldStyleDineIn, distance.text.toString(), address, processingTime,
                                    status))
                        }
                    }
                }
            }
        } else {
            // Outside a company profile, a single "order here" button opens a dine-in order. It
            // uses the same open rule as dine-in, and no analytics event is logged.
            orderHereContainer.visibility = View.VISIBLE
            orderHere.setOnClickListener {
                restaurantLocation?.id?.let { id ->
                    company.processingTime?.let { processingTime ->
                        restaurantLocation.address?.let { address ->
                            val status = (today.text.toString() != TempDataStorage.localization?.localization?.get("pay.location.closed.now")
                                    && company.acceptingOrders == true)
                            showFragment(YourOrderFragment.newInstance(id, "DINEIN",
                                    company.isOldStyleDineIn, distance.text.toString(), address, processingTime, status))
                        }
                    }
                }
            }
        }
    }

    // Replaces the whole activity content, not just this fragment's container, and adds the change
    // to the back stack so Back returns to the map. The entry name is the new fragment's tag,
    // which is null for a fragment not yet added.
    private fun showFragment(fragment: Fragment) {
        activity.supportFragmentManager
                .beginTransaction()
                .setCustomAnimations(R.anim.enter_from_left, R.anim.enter_from_right)
                .replace(android.R.id.content, fragment)
                .addToBackStack(fragment.tag)
                .commit()
    }

    // Tapping empty map hides the panel and redraws every pin as inactive with its open or closed
    // badge, as onMarkerClick does before it highlights a pin.
    override fun onMapClick(latLng: LatLng?) {
        infoContainer.visibility = View.GONE
        for ((key, value) in markersView) {
            val status = value.restaurant.isOpen ?: false
            key.setIcon(BitmapDescriptorFactory.fromBitmap(mapPresenter?.buildIcon(value.bitmap, R.drawable.ic_pin_inactive,
                    if (status) R.drawable.ic_map_status else R.drawable.ic_map_status_closed)))
        }
    }

    // The embedded MapView needs each lifecycle call forwarded to it. The call is skipped when the
    // view is not there.
    override fun onResume() {
        super.onResume()
        if(mapView != null) mapView.onResume()
    }

    override fun onPause() {
        super.onPause()
        if(mapView != null) mapView.onPause()
    }

    override fun onDestroy() {
        super.onDestroy()
        if(mapView != null) mapView.onDestroy()
    }

    override fun onLowMemory() {
        super.onLowMemory()
        if(mapView != null) mapView.onLowMemory()
    }

    // The pins belong to the map being destroyed, so the keys in markersView and the map reference
    // are dropped before the MapView itself is destroyed.
    override fun onDestroyView() {
        markersView.clear()
        map = null
        mapView.onDestroy()
        super.onDestroyView()
    }

    companion object {
        /**
         * Zoom level used both for the first camera position and for findMe.
         */
        private const val ZOOM: Float = 10f
        /**
         * The bundle keys must match those read in onViewCreated. The Bundle is created with room
         * for its five entries.
         */
        fun newInstance(locations: ArrayList<Restaurants>, myLongitude: Double, myLatitude: Double,
                        isCompanyProfile: Boolean, deliveryTime: Int): LocationMapFragment {
            val fragment = LocationMapFragment()
            val bundle = Bundle(5)
            bundle.putParcelableArrayList("locations", locations)
            bundle.putDouble("my_longitude", myLongitude)
            bundle.putDouble("my_latitude", myLatitude)
            bundle.putBoolean("is_company_profile", isCompanyProfile)
            bundle.putInt("delivery_time", deliveryTime)
            fragment.arguments = bundle
            return fragment
        }
    }
}
