/*
 * Shows restaurants on a Google map, loads the ones inside the visible area and opens a detail
 * panel with ordering buttons for the chosen pin. Once the map is ready, the camera moves to the
 * user's position, and the move's completion calls searchHere. searchHere sends the viewport
 * centre and radius to the presenter, which returns results through getLocations; pins are then
 * drawn in addMarker. A marker tap swaps pin icons and asks the presenter for the company, whose
 * data comes back in setDataToInfoContainer. The fragment holds the last results, the
 * marker-to-restaurant map, the selected marker and myLocation, which the fused location client,
 * custom coordinates or country coordinates keep up to date.
 */
package sylatro.ua.qfer.fragment

import android.Manifest
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.location.Location
import android.net.Uri
import android.os.Bundle
import android.support.v4.app.ActivityCompat
import android.support.v4.app.Fragment
import android.support.v7.app.AppCompatActivity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup

import butterknife.OnClick

import com.amplitude.api.Amplitude
import com.google.android.gms.common.ConnectionResult
import com.google.android.gms.common.api.GoogleApiClient
import com.google.android.gms.location.LocationListener
import com.google.android.gms.location.LocationRequest
import com.google.android.gms.location.LocationServices
import com.google.android.gms.maps.CameraUpdateFactory
import com.google.android.gms.maps.GoogleMap
import com.google.android.gms.maps.GoogleMap.CancelableCallback
import com.google.android.gms.maps.GoogleMap.OnMapClickListener
import com.google.android.gms.maps.GoogleMap.OnMarkerClickListener
import com.google.android.gms.maps.MapsInitializer
import com.google.android.gms.maps.OnMapReadyCallback
import com.google.android.gms.maps.model.BitmapDescriptorFactory
import com.google.android.gms.maps.model.LatLng
import com.google.android.gms.maps.model.Marker
import com.google.android.gms.maps.model.MarkerOptions
import com.squareup.picasso.Picasso

import java.util.HashMap
import java.util.HashSet
import java.util.concurrent.TimeUnit

import sylatro.ua.qfer.QferApplication
import sylatro.ua.qfer.R
import sylatro.ua.qfer.event.UpdateMap
import sylatro.ua.qfer.model.MarkerModel
import sylatro.ua.qfer.presenter.MapPresenter
import sylatro.ua.qfer.presenter.impl.MapPresenterImpl
import sylatro.ua.qfer.response.Company
import sylatro.ua.qfer.response.Coordinates
import sylatro.ua.qfer.response.Locations
import sylatro.ua.qfer.response.Restaurants
import sylatro.ua.qfer.utils.Helper
import sylatro.ua.qfer.utils.MapStateManager
import sylatro.ua.qfer.utils.RoundedTransformation
import sylatro.ua.qfer.utils.TempDataStorage
import sylatro.ua.qfer.view.MapView

import kotlinx.android.synthetic.main.fragment_map.*

import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode

/**
 * Acts as the listener for the map, the Google API client, the location updates and the camera
 * animation, so most callbacks land on this one instance and share its fields.
 */
class MapFragment : BaseFragment(), MapView, OnMapReadyCallback, GoogleApiClient.ConnectionCallbacks,
    GoogleApiClient.OnConnectionFailedListener, LocationListener, OnMarkerClickListener,
    GoogleMap.OnCameraMoveStartedListener, OnMapClickListener, CancelableCallback {
    /**
     * Stays null until onMapReady runs, so every use before that goes through safe calls and does
     * nothing.
     */
    private var map: GoogleMap? = null
    private var mLocationRequest: LocationRequest? = null
    /**
     * Built and connected in initGoogleClient and nulled in onDestroyView, so a recreated view
     * builds a new client.
     */
    private var mGoogleApiClient: GoogleApiClient? = null
    private var mapPresenter: MapPresenter? = null
    /**
     * The marker currently drawn with the active pin; onMapClick and the next onMarkerClick redraw
     * it with the inactive pin, but only a new marker tap replaces it.
     */
    private var selectedMarker: Marker? = null
    /**
     * Kept with selectedCoordinates so onLocationChanged can redraw the open panel with a fresh
     * distance.
     */
    private var selectedCompany: Company? = null
    /**
     * The last set of restaurants loaded. It outlives the view, so onMapReady can redraw the pins
     * without waiting for a new request, and getLocations treats an empty set as the first load.
     */
    private var markers = HashSet<Restaurants>()
    /**
     * Links each drawn marker to its bitmap and restaurant, so a pin's icon can be rebuilt in
     * active or inactive form and its restaurant found on tap; map.clear in getLocations makes the
     * old keys useless, so both are cleared together.
     */
    private var markersView = HashMap<Marker, MarkerModel>()

    private var selectedCoordinates: Coordinates? = null
    /**
     * Starts at latitude and longitude 0.0 until custom coordinates or a location update fill it;
     * setDataToInfoContainer treats latitude 0.0 as not yet known.
     */
    private var myLocation = Location("myLocation")


    override fun onCreateView(inflater: LayoutInflater?, container: ViewGroup?,
                              savedInstanceState: Bundle?): View? {
        return inflater?.inflate(R.layout.fragment_map, container, false)
    }

    /**
     * Registers for events, starts the MapView, seeds myLocation from custom coordinates, creates
     * the client and presenter once, and only then asks for the map, because onMapReady needs
     * myLocation and the presenter.
     */
    override fun onViewCreated(view: View?, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        setTypefaces()
        // Paired with the unregister in onDestroyView; registering twice for one view would throw
        // in EventBus.
        EventBus.getDefault().register(this)
        if (map == null) {
            try {
                MapsInitializer.initialize(activity)
            } catch (e: Exception) {
                e.printStackTrace()
            }
        }
        try {
            // A MapView must receive its host's lifecycle calls; onCreate and onResume are
            // forwarded here because the view is created after the fragment's own onResume.
            mapView?.onCreate(savedInstanceState)
            mapView?.onResume()
        } catch (e: Exception) {
            e.printStackTrace()
        }
        // Custom coordinates are applied field by field, so a missing latitude or longitude keeps
        // the previous value, which is 0.0 on a fresh instance.
        if (TempDataStorage.customCoordinates?.latitude != null) {
            myLocation.latitude = TempDataStorage.customCoordinates!!.latitude!!
        }
        if (TempDataStorage.customCoordinates?.longitude != null) {
            myLocation.longitude = TempDataStorage.customCoordinates!!.longitude!!
        }
        if (mGoogleApiClient == null) {
            initGoogleClient()
        }
        if (mapPresenter == null) {
            mapPresenter = MapPresenterImpl(activity, this)
        }
        // The map arrives asynchronously in onMapReady.
        if (mapView != null)
            mapView.getMapAsync(this)
    }

    override fun setTypefaces() {
        val typefaceBold = TempDataStorage.typefaceBold
        title.typeface = typefaceBold
        restaurantName.typeface = typefaceBold
        val typefaceSemibold = TempDataStorage.typefaceSemibold
        searchHereLabel.typeface = typefaceSemibold
        address.typeface = typefaceSemibold
        distance.typeface = typefaceSemibold
        today.typeface = typefaceSemibold
        dineIn.typeface = typefaceSemibold
        takeaway.typeface = typefaceSemibold
        delivery.typeface = typefaceSemibold
    }

    /**
     * Fills texts from the localization table; a missing table or key gives a null text, which
     * shows as empty.
     */
    override fun setLabels() {
        val localization = TempDataStorage.localization
        title.text = localization?.localization?.get("pay.map.map.view")
        searchHereLabel.text = localization?.localization?.get("search_area_prompt")
        delivery.text = localization?.localization?.get("pay.delivery.label")
        dineIn.text = localization?.localization?.get("pay.dine.in.label")
        takeaway.text = localization?.localization?.get("pay.takeaway.label")
    }

    /**
     * Sets up the map and its listeners, then positions the camera at zoom 12 around myLocation.
     */
    override fun onMapReady(googleMap: GoogleMap?) {
        map = googleMap
        map?.mapType = GoogleMap.MAP_TYPE_NORMAL
        map?.uiSettings?.isMyLocationButtonEnabled = false
        map?.setOnCameraMoveStartedListener(this)
        map?.setOnMarkerClickListener(this)
        map?.setOnMapClickListener(this)
        // First display: the camera is animated with this as callback, so onFinish runs searchHere
        // once the animation ends. With cached results the camera jumps, the old pins are rebuilt
        // from markers, and the search runs at once.
        if (markers.isEmpty()) {
            map?.animateCamera(CameraUpdateFactory.newLatLngZoom(LatLng(myLocation.latitude,
                myLocation.longitude),
                12f), this)
        } else {
            map?.moveCamera(CameraUpdateFactory.newLatLngZoom(LatLng(myLocation.latitude, myLocation.longitude),
                12f))
            (context as AppCompatActivity).runOnUiThread {
                for (restaurants in markers) {
                    mapPresenter?.makeMarker(restaurants)
                }
            }
            searchHere()
        }
    }

    /**
     * Called when a camera animation started with this callback completes, so the viewport is
     * searched only after the camera has settled; onCancel does nothing, so an interrupted
     * animation triggers no search.
     */
    override fun onFinish() {
        searchHere()
    }

    /**
     * A tap on empty map closes the panel and redraws the selected pin in the inactive form, using
     * the open or closed status badge based on the restaurant's isOpen.
     */
    override fun onMapClick(p0: LatLng?) {
        infoContainer?.visibility = View.GONE
        if (selectedMarker != null) {
            activity?.runOnUiThread {
                try {
                    var isOpened = false
                    if (selectedMarker != null) {
                        // If the marker is not in markersView, model is null, the bitmap is null
                        // and setIcon receives a descriptor built from null; the exception this
                        // causes is caught below.
                        val model = markersView[selectedMarker!!]
                        isOpened = model?.restaurant?.isOpen ?: false
                        if (selectedMarker != null) {
                            selectedMarker!!.setIcon(BitmapDescriptorFactory.fromBitmap(
                                model?.bitmap?.let {
                                    mapPresenter?.buildIcon(it, R.drawable.ic_pin_inactive,
                                        (if (isOpened) R.drawable.ic_map_status else R.drawable.ic_map_status_closed))
                                }))
                        }
                    }
                } catch (e: Exception) {
                    e.printStackTrace()
                }

            }
        }
    }

    /**
     * Centres the map at zoom 16 on the last location known to the fused provider when permission
     * is granted and a fix exists, otherwise on myLocation.
     */
    @OnClick(R.id.me)
    fun findMe() {
        try {
            if (ActivityCompat.checkSelfPermission(context,
                    Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
                val mLastLocation = LocationServices.FusedLocationApi.getLastLocation(
                    mGoogleApiClient)
                if (mLastLocation != null) {
                    val update = CameraUpdateFactory.newLatLngZoom(LatLng(mLastLocation.latitude,
                        mLastLocation.longitude),
                        ZOOM)
                    map?.animateCamera(update)
                } else {
                    val update = CameraUpdateFactory.newLatLngZoom(LatLng(myLocation.latitude,
                        myLocation.longitude), ZOOM)
                    map?.animateCamera(update)
                }
            } else {
                val update = CameraUpdateFactory.newLatLngZoom(LatLng(myLocation.latitude, myLocation.longitude),
                    ZOOM)
                map?.animateCamera(update)
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }

    }

    /**
     * Returns early only when an existing client is already connected; otherwise a new client with
     * the location API is built and connected, and onConnected follows.
     */
    private fun initGoogleClient() {
        if (mGoogleApiClient != null) {
            if (mGoogleApiClient!!.isConnected) return
        }
        mGoogleApiClient = GoogleApiClient.Builder(activity).addApi(LocationServices.API).addConnectionCallbacks(
            this).addOnConnectionFailedListener(this).build()
        mGoogleApiClient!!.connect()
    }

    /**
     * With a custom location, myLocation comes from the stored coordinates and no updates are
     * requested; otherwise, when fine location is granted, updates every second at high accuracy
     * feed onLocationChanged.
     */
    override fun onConnected(p0: Bundle?) {
        if (TempDataStorage.isCustomLocation) {
            if (TempDataStorage.customCoordinates?.latitude != null) {
                myLocation.latitude = TempDataStorage.customCoordinates!!.latitude!!
            }
            if (TempDataStorage.customCoordinates?.longitude != null) {
                myLocation.longitude = TempDataStorage.customCoordinates!!.longitude!!
            }
        } else {
            try {
                if ((ActivityCompat.checkSelfPermission(QferApplication.getInstance(),
                        Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED)) {
                    mLocationRequest = LocationRequest.create()
                    mLocationRequest!!.priority = LocationRequest.PRIORITY_HIGH_ACCURACY // Use high accuracy
                    mLocationRequest!!.interval = 1000 // Set the update interval to 1 second
                    mLocationRequest!!.fastestInterval =
                        1000 // Set the fastest update interval to 1 second
                    LocationServices.FusedLocationApi.requestLocationUpdates(mGoogleApiClient,
                        mLocationRequest,
                        this)

                }
            } catch (e: Exception) {
                e.printStackTrace()
            }
        }

    }

    override fun onConnectionSuspended(p0: Int) {

    }

    override fun onConnectionFailed(p0: ConnectionResult) {

    }

    /**
     * Live fixes replace myLocation only when no custom location is chosen; if the panel is open,
     * it is redrawn so the distance label follows the user.
     */
    override fun onLocationChanged(location: Location) {
        if (!TempDataStorage.isCustomLocation)
            myLocation = location
        if (infoContainer != null && infoContainer.visibility == View.VISIBLE && selectedCompany != null
            && selectedCoordinates != null)
            setDataToInfoContainer(selectedCompany!!, selectedCoordinates!!)
    }

    /**
     * Any camera move, whether by gesture or by code, shows the button that searches the new area.
     */
    override fun onCameraMoveStarted(p0: Int) {
        if (searchHere != null)
            searchHere.visibility = View.VISIBLE
    }

    /**
     * Looks up restaurants around the camera target within a radius that reaches the top edge of
     * the visible area.
     */
    @OnClick(R.id.searchHere)
    fun searchHere() {
        val target = map?.cameraPosition?.target
        val visibleRegion = map?.projection?.visibleRegion
        val center = Location("center")
        // Needs a ready map: before onMapReady, visibleRegion is null and this throws.
        center.latitude = visibleRegion!!.latLngBounds.center.latitude
        center.longitude = visibleRegion.latLngBounds.center.longitude
        val top = Location("center")
        top.latitude = visibleRegion.latLngBounds.northeast.latitude
        top.longitude = center.longitude
        // search radius: distance from the visible center to the top edge
        val radius: Int = center.distanceTo(top).toInt()
        // Example: centre latitude 50.00 and top edge 50.05 with the same longitude give about
        // 5560 metres. A viewport without height gives 0, and then no request is sent and the
        // button stays visible.
        if (radius != 0) {
            // The presenter takes longitude before latitude; the target is the camera position,
            // while the radius is measured from the centre of the visible bounds.
            mapPresenter?.getMap(target!!.longitude, target.latitude, radius)

            if (searchHere != null) {
                searchHere.visibility = View.GONE
            }
        }

    }

    /**
     * Replaces all pins with the new results. The set is cleared before pins are requested, so
     * addMarker calls that arrive later refill markersView for this batch only.
     */
    override fun getLocations(locations: Locations) {
        // Read before clearing: only when nothing was loaded before does the camera zoom in to
        // myLocation.
        val isEmptyMarkers = markers.isEmpty()
        markers.clear()
        markersView.clear()
        map?.clear()
        for (restaurants in locations.locations) {
            mapPresenter?.makeMarker(restaurants)
            markers.add(restaurants)
        }
        if (isEmptyMarkers) {
            // Zooms to 16 one second later instead of at once, so the results can be drawn first.
            mapView?.postDelayed({
                map?.animateCamera(CameraUpdateFactory.newLatLngZoom(LatLng(myLocation.latitude,
                    myLocation.longitude), ZOOM))
            }, TimeUnit.SECONDS.toMillis(1))
        }
    }

    /**
     * Receives a restaurant's logo bitmap and draws its pin on the UI thread. The pin combines the
     * bitmap with the inactive frame and an open or closed badge, and the marker is recorded in
     * markersView.
     */
    override fun addMarker(result: Bitmap, restaurant: Restaurants) {
        activity?.runOnUiThread {
            result.let {
                val isOpen: Boolean = restaurant.isOpen ?: false
                // A restaurant without coordinates throws here, and the exception is not caught.
                val options = MarkerOptions()
                    .position(LatLng(restaurant.coordinates?.latitude!!,
                        restaurant.coordinates?.longitude!!))
                    .icon(BitmapDescriptorFactory.fromBitmap(mapPresenter?.buildIcon(it,
                        R.drawable.ic_pin_inactive, if (isOpen) R.drawable.ic_map_status else R.drawable.ic_map_status_closed)))
                // When the map is not ready, addMarker returns null and nothing is recorded.
                val marker = map?.addMarker(options)
                if (marker != null) {
                    markersView[marker] = MarkerModel(result, restaurant)
                }
            }
        }
    }

    /**
     * Redraws the previous selection as inactive, marks the tapped pin active, then asks the
     * presenter for company details, which arrive in setDataToInfoContainer.
     */
    override fun onMarkerClick(marker: Marker?): Boolean {
        try {
            activity?.runOnUiThread {
                // The three UI-thread blocks run in the order posted, and selectedMarker is
                // reassigned before the first runs if this is off the main thread; the previous
                // marker is read inside the first block.
                if (selectedMarker != null) {
                    var isOpened = false
                    val model = markersView[selectedMarker!!]
                    if (model != null) {
                        // Defaults to open when a model exists and falls back to closed only if
                        // isOpen is null.
                        isOpened = true
                        try {
                            isOpened = model.restaurant?.isOpen ?: false
                        } catch (e: Exception) {

                        }

                    }
                    if (selectedMarker != null) {
                        selectedMarker!!.setIcon(BitmapDescriptorFactory.fromBitmap(

                            if (model != null)
                                mapPresenter?.buildIcon(model.bitmap, R.drawable.ic_pin_inactive,
                                    (if (isOpened) R.drawable.ic_map_status else R.drawable.ic_map_status_closed))
                            else null))
                    }
                }
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }
        selectedMarker = marker
        activity?.runOnUiThread {
            try {
                val model = markersView[marker]
                var isOpened = false
                // Any null along restaurant or isOpen leaves the pin marked as closed.
                try {
                    isOpened = model!!.restaurant!!.isOpen!!
                } catch (e: Exception) {
                }

                if (marker != null) {
                    marker.setIcon(BitmapDescriptorFactory.fromBitmap(
                        if (markersView[marker] != null)
                            mapPresenter?.buildIcon(markersView[marker]!!.bitmap, R.drawable.ic_pin_active,
                                (if (isOpened) R.drawable.ic_map_status else R.drawable.ic_map_status_closed))
                        else null))
                }
            } catch (e: Exception) {
                e.printStackTrace()
            }
        }
        activity?.runOnUiThread {
            val model = markersView[marker]
            // Company data is requested only for a pin whose restaurant has both an id and
            // coordinates; tapping any other pin only changes icons.
            if (model != null && model.restaurant?.coordinates != null && model.restaurant?.id != null)
                mapPresenter?.getCompany(model.restaurant!!.id!!, model.restaurant!!.coordinates!!)

        }
        // Returning true consumes the tap, so the map does not open its own info window or move
        // the camera to the marker.
        return true
    }

    /**
     * Fills the panel for the company location whose coordinates equal the given ones and wires
     * the buttons. The presenter calls it with company data, and onLocationChanged calls it again
     * with the saved values.
     */
    override fun setDataToInfoContainer(company: Company, coordinates: Coordinates) {
        if (infoContainer.visibility == View.GONE)
            infoContainer.visibility = View.VISIBLE
        // Each button that leaves this screen first saves the camera through this manager.
        val stateManager = MapStateManager(activity)
        selectedCompany = company
        TempDataStorage.selectCompanyName = company.name
        selectedCoordinates = coordinates
        Picasso.with(activity).load(company.logoUrl).placeholder(
            Helper.setRoundedImage(context as AppCompatActivity, R.drawable.ic_logo_placeholder_small,
                (context as AppCompatActivity).resources.getDimension(R.dimen.round_corner))).transform(
            RoundedTransformation(activity.resources.getDimension(R.dimen.round_corner).toInt(),
                0)).fit().into(image)
        restaurantName.text = company.name
        // The last location with equal coordinates is used; if none matches, restaurant is null
        // and the distance step below throws.
        val restaurant = company.locations.filter { it.coordinates == coordinates }.lastOrNull()
        address.text = restaurant?.address
        val pointA = Location("point A")
        pointA.longitude = restaurant?.coordinates?.longitude!!
        pointA.latitude = restaurant.coordinates?.latitude!!
        var distanceLabel = ""
        // A latitude of exactly 0.0 counts as no position, so the country's coordinates are used
        // to measure distance; this also changes myLocation for later camera moves.
        if (myLocation.latitude == 0.0) {
            if (TempDataStorage.country?.coordinates?.latitude != null) {
                myLocation.latitude = TempDataStorage.country!!.coordinates!!.latitude!!
            }
            if (TempDataStorage.country?.coordinates?.longitude != null) {
                myLocation.longitude = TempDataStorage.country!!.coordinates!!.longitude!!
            }
        }
        distanceLabel = Helper.checkDistance(myLocation, pointA)
        distance.text = distanceLabel
        // A null isOpen counts as closed and gets the closed icon.
        if (restaurant.isOpen != true) {
            distance.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_status_closed_icon, 0, 0, 0)
        } else {
            distance.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_status_icon, 0, 0, 0)
        }
        // Assumes the location has work times and that the helper returns a String when given
        // false.
        today.text = Helper.checkTodayWorkTime(restaurant.workTime!!, false) as String
        // Each service flag must be set; it decides the button style and whether the button takes
        // taps.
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

        // The profile screen is added on top and this fragment is hidden, unlike showFragment,
        // which leaves it visible below; both go on the back stack.
        image.setOnClickListener {
            if (company.id != null) {
                map?.let { it1 -> stateManager.saveMapState(it1) }
                if (restaurant.coordinates?.latitude == null) return@setOnClickListener
                val lat = restaurant.coordinates?.latitude!!
                if (restaurant.coordinates?.longitude == null) return@setOnClickListener
                val lon = restaurant.coordinates?.longitude!!
                val fragment: Fragment = CompanyProfileFragment.newInstance(company.id!!, lon, lat,
                    distance.text.toString(),
                    myLocation.longitude, myLocation.latitude)
                activity.supportFragmentManager.beginTransaction().setCustomAnimations(R.anim.enter_from_left,
                    R.anim.enter_from_right).add(android.R.id.content, fragment).hide(
                    this).addToBackStack(fragment.tag).commit()
            }
        }

        // Opens a chooser for apps that handle geo URIs, with the same coordinates as the centre
        // and the query.
        address.setOnClickListener {
            if (context != null) context!!.startActivity(Intent.createChooser(Intent(Intent.ACTION_VIEW,
                Uri.parse("geo:" + restaurant.coordinates?.latitude + "," + restaurant.coordinates?.longitude +
                    "?q=" + restaurant.coordinates?.latitude + "," + restaurant.coordinates?.longitude)), "Choose app"))
        }

        dineIn.setOnClickListener {
            if (restaurant.id != null) {
                map?.let { it1 -> stateManager.saveMapState(it1) }
                // Dine-in opens only when the company has a processing time and the location has
                // an address; the flag passed on is the location's isOpen.
                if (company.processingTime != null && restaurant.address != null) {
                    if (restaurant.isOpen == true)
                        Amplitude.getInstance().logEvent("Click_Dine_In_From_Map_View")
                    showFragment(YourOrderFragment.newInstance(
                        restaurant.id!!,
                        "DINEIN",
                        company.isOldStyleDineIn,
                        distance.text.toString(),
                        restaurant.address!!,
                        company.processingTime!!,
                        restaurant.isOpen == true))
                }
            }
        }

        // Opens the delivery map for the company with myLocation as the starting point.
        delivery.setOnClickListener {
            if (company.id != null) {
                val lon: Double
                val lat: Double
                if (myLocation != null) {
                    lon = myLocation?.longitude ?: 0.0
                    lat = myLocation?.latitude ?: 0.0
                } else if (TempDataStorage.isCustomLocation) {
                    if (TempDataStorage.customCoordinates?.latitude != null) {
                        lat = TempDataStorage.customCoordinates!!.latitude!!
                    } else {
                        lat = 0.0
                    }
                    if (TempDataStorage.customCoordinates?.longitude != null) {
                        lon = TempDataStorage.customCoordinates!!.longitude!!
                    } else {
                        lon = 0.0
                    }
                } else {
                    if (TempDataStorage.country?.coordinates?.latitude != null) {
                        lat = TempDataStorage.country!!.coordinates!!.latitude!!
                    } else {
                        lat = 0.0
                    }
                    if (TempDataStorage.country?.coordinates?.longitude != null) {
                        lon = TempDataStorage.country!!.coordinates!!.longitude!!
                    } else {
                        lon = 0.0
                    }
                }
                map?.let { it1 -> stateManager.saveMapState(it1) }
                // The analytics event is logged when today's label is not the localized closed
                // text, or when the company accepts orders.
                if (today.text.toString() != TempDataStorage.localization?.localization?.get("pay.location.closed.now") || company.acceptingOrders == true)
                    Amplitude.getInstance().logEvent(
                        "Click_Delivery_From_Map_View");
                showFragment(DeliveryMapFragment.newInstance(company.id!!, lon, lat))
            }
        }

        takeaway.setOnClickListener {
            if (restaurant.id != null) {
                map?.let { it1 -> stateManager.saveMapState(it1) }
                if (company.processingTime != null && restaurant.address != null) {
                    // The same rule as for delivery decides both the event and the accepting flag
                    // given to the order screen.
                    val acceptingOrders = today.text.toString() != TempDataStorage.localization?.localization?.get("pay.location.closed.now") || company.acceptingOrders == true
                    if (acceptingOrders)
                        Amplitude.getInstance().logEvent(
                            "Click_Takeaway_From_Map_View");

                    showFragment(YourOrderFragment.newInstance(restaurant.id!!,
                        "TAKEAWAY",
                        company.isOldStyleDineIn,
                        distance.text.toString(),
                        restaurant.address!!,
                        company.processingTime!!,
                        acceptingOrders))
                }
            }
        }
    }

    /**
     * Adds the screen over the whole content area with enter animations and a back stack entry, so
     * Back returns to this map.
     */
    private fun showFragment(fragment: Fragment) {
        activity.supportFragmentManager.beginTransaction().setCustomAnimations(R.anim.enter_from_left,
            R.anim.enter_from_right).add(android.R.id.content, fragment).addToBackStack(fragment.tag).commit()
    }

    /**
     * An UpdateMap event drops the cached results and searches the current view again; because
     * markers is then empty, the next getLocations also zooms to myLocation.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    fun updateMap(updateMap: UpdateMap) {
        markers.clear()
        markersView.clear()
        searchHere()
    }

    /**
     * Animates back to myLocation with this callback, so each resume ends in a fresh search
     * through onFinish once the map exists.
     */
    override fun onResume() {
        super.onResume()
        try {
            mapView?.onResume()
            map?.animateCamera(CameraUpdateFactory.newLatLngZoom(LatLng(myLocation.latitude,
                myLocation.longitude), 12f), this)
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    /**
     * The MapView is paused before the fragment itself, and onLowMemory below is forwarded after.
     */
    override fun onPause() {
        mapView?.onPause()
        super.onPause()
    }

    override fun onLowMemory() {
        super.onLowMemory()
        mapView?.onLowMemory()
    }

    /**
     * Undoes onViewCreated: stops events and location updates while the client is still connected,
     * then disconnects and drops the client so a later view builds a new one.
     */
    override fun onDestroyView() {
        EventBus.getDefault().unregister(this)
        if (mGoogleApiClient?.isConnected == true) {
            LocationServices.FusedLocationApi.removeLocationUpdates(mGoogleApiClient, this)
        }
        mGoogleApiClient?.disconnect()
        mGoogleApiClient = null
        mapView?.onDestroy()
        super.onDestroyView()
    }

    companion object {
        /**
         * Zoom used by findMe and the first-load zoom; 12 is used for the wider positioning in
         * onMapReady and onResume.
         */
        private const val ZOOM = 16f
        fun newInstance(): MapFragment {
            return MapFragment()
        }
    }

    @OnClick(R.id.infoContainer)
    fun infoContainer() {

    }

    /**
     * Part of the animation callback; an interrupted animation starts no search.
     */
    override fun onCancel() {

    }
}
