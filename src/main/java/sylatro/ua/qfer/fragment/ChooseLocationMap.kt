/*
 * A map screen where the user pans to choose a custom location and confirms it. When the map is
 * ready, the camera is centred on the stored custom coordinates if there are any. Otherwise it
 * uses the device's last known location when fine-location permission is granted, and falls back
 * to the country's coordinates from TempDataStorage. Saving takes the camera's centre, stores it
 * in TempDataStorage and through Util, logs an Amplitude event, posts UpdateLocation on EventBus
 * and pops the back stack twice. The fragment forwards its own lifecycle callbacks to the MapView
 * by hand.
 */
package sylatro.ua.qfer.fragment

import android.Manifest
import android.content.pm.PackageManager
import android.graphics.Typeface
import android.location.Location
import android.os.Bundle
import android.support.v4.app.ActivityCompat
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView

import butterknife.OnClick

import com.amplitude.api.Amplitude
import com.google.android.gms.location.FusedLocationProviderClient
import com.google.android.gms.maps.CameraUpdateFactory
import com.google.android.gms.maps.GoogleMap
import com.google.android.gms.maps.MapView
import com.google.android.gms.maps.MapsInitializer
import com.google.android.gms.maps.OnMapReadyCallback
import com.google.android.gms.maps.model.LatLng
import com.google.android.gms.tasks.OnSuccessListener

import sylatro.ua.qfer.R
import sylatro.ua.qfer.event.UpdateLocation
import sylatro.ua.qfer.response.Coordinates
import sylatro.ua.qfer.response.Localization
import sylatro.ua.qfer.utils.TempDataStorage
import sylatro.ua.qfer.utils.Util

import org.greenrobot.eventbus.EventBus

class ChooseLocationMap : BaseFragment(), OnMapReadyCallback {
    private var loc: Localization? = null
    private var map: GoogleMap? = null
    /**
     * These hold the initial centre, not the user's panned position; save reads the camera target
     * instead. Both start at 0.0, so if no source supplies a value the camera opens at 0,0, and
     * findMe returns there.
     */
    private var latitude: Double = 0.toDouble()
    private var longitude: Double = 0.toDouble()
    private var companyId: Int = 0

    /**
     * The localization is read once at construction; setLabels reads it again so the labels use
     * the current value.
     */
    init {
        this.loc = TempDataStorage.localization
    }

    override fun onCreateView(inflater: LayoutInflater?, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater?.inflate(R.layout.fragment_choose_locations_map, container, false)
    }

    override fun onViewCreated(view: View?, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        setTypefaces()
        // MapView needs its lifecycle forwarded, and onCreate must run before getMapAsync. The
        // view is resumed straight away because the fragment is already past its own onResume
        // trigger for this view.
        this.view.findViewById<MapView>(R.id.mapView).onCreate(savedInstanceState)
        this.view.findViewById<MapView>(R.id.mapView).onResume()
        try {
            // An initialization failure is only printed; the map is still requested below.
            MapsInitializer.initialize(activity)
        } catch (e: Exception) {
            e.printStackTrace()
        }

        this.view.findViewById<MapView>(R.id.mapView).getMapAsync(this)
    }

    override fun setTypefaces() {
        val typeface = Typeface.createFromAsset(activity.assets, "Rubik-Medium.otf")
        val title = view.findViewById<TextView>(R.id.title) as TextView
        title.typeface = typeface
    }

    override fun setLabels() {
        this.loc = TempDataStorage.localization
        (view.findViewById<TextView>(R.id.title) as TextView).text = loc?.localization?.get("navigation_mode_title")
        (view.findViewById<TextView>(R.id.save) as TextView).text = loc?.localization?.get("label_confirm")
    }

    override fun onMapReady(googleMap: GoogleMap?) {
        map = googleMap
        map?.mapType = GoogleMap.MAP_TYPE_NORMAL
        map?.uiSettings?.isMyLocationButtonEnabled = false
        // Source priority: a saved custom location first, then the device fix, then the country.
        if (TempDataStorage.customCoordinates != null) {
            if (TempDataStorage.customCoordinates?.latitude != null) {
                // Each axis is checked on its own, so if only the latitude is present, the
                // longitude keeps its previous value (0.0 at first).
                latitude = TempDataStorage.customCoordinates!!.latitude!!
            }
            if (TempDataStorage.customCoordinates?.longitude != null) {
                longitude = TempDataStorage.customCoordinates!!.longitude!!
            }
            map?.moveCamera(CameraUpdateFactory.newLatLngZoom(LatLng(latitude, longitude), ZOOM))
        } else {
            if (ActivityCompat.checkSelfPermission(activity!!, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
                // The last-location lookup is asynchronous, and the camera moves only inside
                // onSuccess. If the task fails, the map keeps its default view and the fields stay
                // unchanged.
                FusedLocationProviderClient(context).lastLocation.addOnSuccessListener(object : OnSuccessListener<Location> {
                    override fun onSuccess(location: Location?) {
                        if (location != null) {
                            longitude = location!!.getLongitude()
                            latitude = location!!.getLatitude()
                        } else {
                            // No last known location: fall back to the country's coordinates
                            if (TempDataStorage.country?.coordinates?.latitude != null) {
                                latitude = TempDataStorage.country!!.coordinates!!.latitude!!
                            }
                            if (TempDataStorage.country?.coordinates?.longitude != null) {
                                longitude = TempDataStorage.country!!.coordinates!!.longitude!!
                            }
                        }
                        // For example, with a null location and country coordinates of 50.45,
                        // 30.52, the camera moves to that point at zoom 16.
                        map?.moveCamera(CameraUpdateFactory.newLatLngZoom(LatLng(latitude, longitude), ZOOM))
                    }
                })
            } else {
                if (TempDataStorage.country?.coordinates?.latitude != null) {
                    latitude = TempDataStorage.country!!.coordinates!!.latitude!!
                }
                if (TempDataStorage.country?.coordinates?.longitude != null) {
                    longitude = TempDataStorage.country!!.coordinates!!.longitude!!
                }
                map?.moveCamera(CameraUpdateFactory.newLatLngZoom(LatLng(latitude, longitude), ZOOM))
            }
        }
    }

    @OnClick(R.id.findMe)
    fun findMe() {
        // This re-centres on the stored initial point, not on a fresh device fix, and it animates
        // rather than jumps.
        val center = CameraUpdateFactory.newLatLngZoom(
                LatLng(latitude, longitude), ZOOM)
        map?.animateCamera(center)
    }

    @OnClick(R.id.save)
    fun save() {
        // The camera target is the centre of the visible map; if the map is not ready, both
        // coordinates are null.
        val latLng = map?.cameraPosition?.target
        val coordinates = Coordinates(latLng?.latitude, latLng?.longitude)
        TempDataStorage.customCoordinates = coordinates
        TempDataStorage.isCustomLocation = true
        Util.saveCustomLocation(context, coordinates)
        Amplitude.getInstance().logEvent("Location_Custom_Change_Map")
        EventBus.getDefault().post(UpdateLocation())
        // Two pops remove this screen and the entry beneath it on the back stack.
        back()
        back()
    }

    @OnClick(R.id.arrow_back_img)
    fun back() {
        activity.supportFragmentManager.popBackStack()
    }

    override fun onResume() {
        super.onResume()
        view.findViewById<MapView>(R.id.mapView)?.onResume()
    }

    override fun onPause() {
        super.onPause()
        view.findViewById<MapView>(R.id.mapView)?.onPause()
    }

    override fun onDestroy() {
        super.onDestroy()
        // After onDestroyView the fragment's view is null, so the safe calls skip the MapView
        // here.
        view?.findViewById<MapView>(R.id.mapView)?.onDestroy()
    }

    override fun onLowMemory() {
        super.onLowMemory()
        view?.findViewById<MapView>(R.id.mapView)?.onLowMemory()
    }

    override fun onDestroyView() {
        (view.findViewById<MapView>(R.id.mapView) as MapView).onDestroy()
        super.onDestroyView()
    }

    companion object {
        /**
         * One zoom level is shared by every camera move on this screen.
         */
        private const val ZOOM = 16f

        fun newInstance(): ChooseLocationMap {
            return ChooseLocationMap()
        }
    }
}
