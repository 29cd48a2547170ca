/*
 * Lets the user set the location other screens read, either by picking a saved history entry, by
 * taking one fix from the device's LocationManager, or by opening a map screen. onViewCreated
 * picks a provider, sets the label and icons from the fragment arguments, and fills the list from
 * stored locations. Picking a history row or receiving a fix writes
 * TempDataStorage.customCoordinates and isCustomLocation, persists the choice through
 * Util.saveCustomLocation, posts UpdateLocation on EventBus and pops the back stack. The device
 * path checks location services and permission, then starts a loader, a 15-second timer and the
 * listener. Permission and activity results call useMyCurrentLocation again to restart that path.
 */
package sylatro.ua.qfer.fragment

import android.Manifest
import android.annotation.SuppressLint
import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.content.pm.PackageManager
import android.location.Location
import android.location.LocationListener
import android.location.LocationManager
import android.os.Build
import android.os.Bundle
import android.os.CountDownTimer
import android.support.v4.app.ActivityCompat
import android.support.v7.app.AlertDialog
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.AdapterView
import android.widget.ImageView
import android.widget.ListView
import android.widget.ProgressBar
import android.widget.RelativeLayout
import android.widget.TextView

import butterknife.OnClick

import com.amplitude.api.Amplitude

import java.net.UnknownHostException
import java.util.ArrayList
import java.util.Date

import sylatro.ua.qfer.QferApplication
import sylatro.ua.qfer.R
import sylatro.ua.qfer.adapter.CountriesAdapter
import sylatro.ua.qfer.event.UpdateLocation
import sylatro.ua.qfer.model.AddressModel
import sylatro.ua.qfer.network.RetrofitSubscriber
import sylatro.ua.qfer.response.Base
import sylatro.ua.qfer.response.Coordinates
import sylatro.ua.qfer.response.Countries
import sylatro.ua.qfer.utils.Helper
import sylatro.ua.qfer.utils.TempDataStorage
import sylatro.ua.qfer.utils.Util

import org.greenrobot.eventbus.EventBus

import rx.android.schedulers.AndroidSchedulers
import rx.schedulers.Schedulers

class ChooseLocationFragment : BaseFragment(), AdapterView.OnItemClickListener {
    /**
     * Holds the same list the adapter shows, so the row position in onItemClick indexes straight
     * into it; getSuggestion replaces it.
     */
    private var countries: ArrayList<Countries> = ArrayList()
    /**
     * Stays null until onViewCreated runs, which is why every use goes through a safe call.
     */
    private var lm: LocationManager? = null
    /**
     * Recomputed in useMyCurrentLocation because providers can be switched on or off while this
     * screen is open.
     */
    private var provider: String = ""
    /**
     * Kept so a new request, or onDestroyView, can cancel a countdown that is still running.
     */
    private var timer: CountDownTimer? = null

    companion object {
        /**
         * Lives in the companion object, so all instances share it; each onViewCreated overwrites
         * it from its own arguments.
         */
        var isNotFoundHere: Boolean = false
        /**
         * The flags choose the layout variant in onViewCreated; isLocation is only read when
         * isNotFoundHere is true.
         */
        fun newInstance(isNotFoundHere: Boolean = false, isLocation: Boolean = false): ChooseLocationFragment {
            val fragment = ChooseLocationFragment()
            val args = Bundle(2)
            args.putBoolean("is_not_found_here", isNotFoundHere)
            args.putBoolean("is_location", isLocation)
            fragment.arguments = args
            return fragment
        }
    }

    override fun setTypefaces() {

    }

    override fun onCreateView(inflater: LayoutInflater?, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        val view = inflater?.inflate(R.layout.fragment_choose_location, container, false)
        return view
    }

    override fun onViewCreated(view: View?, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        setTypefaces()
        // Throws if the fragment is not attached; the cast relies on the location service
        // returning a LocationManager.
        lm = activity!!.getSystemService(Context.LOCATION_SERVICE) as LocationManager
        // Prefer the network provider, fall back to GPS
        provider = if (lm?.isProviderEnabled(LocationManager.NETWORK_PROVIDER) == true) {
            LocationManager.NETWORK_PROVIDER
        } else {
            if (lm?.isProviderEnabled(LocationManager.GPS_PROVIDER) == true) {
                LocationManager.GPS_PROVIDER
            } else {
                // When neither provider is enabled this still yields the network provider;
                // useMyCurrentLocation checks location services separately before requesting
                // updates.
                LocationManager.NETWORK_PROVIDER
            }
        }
        // Arguments come from newInstance. The pair (true, true) shows the prompt with no icons or
        // back button, (true, false) shows the no-offers message with both icons, and false shows
        // the prompt with the back button.
        isNotFoundHere = arguments!!.getBoolean("is_not_found_here", false)
        if (isNotFoundHere) {
            if (arguments?.getBoolean("is_location", false) == true) {
                view?.findViewById<TextView>(R.id.label)?.text = TempDataStorage.localization?.localization?.get("navigation_required_prompt")
                view?.findViewById<ImageView>(R.id.notFoundHereBack)?.visibility = View.GONE
                view?.findViewById<ImageView>(R.id.notFoundHereIcon)?.visibility = View.GONE
                view?.findViewById<ImageView>(R.id.backButton)?.visibility = View.GONE
            } else {
                view?.findViewById<TextView>(R.id.label)?.text = TempDataStorage.localization?.localization?.get("notification_no_offers_here")
                view?.findViewById<ImageView>(R.id.notFoundHereBack)?.visibility = View.VISIBLE
                view?.findViewById<ImageView>(R.id.notFoundHereIcon)?.visibility = View.VISIBLE
                view?.findViewById<ImageView>(R.id.backButton)?.visibility = View.GONE
            }
        } else {
            view?.findViewById<TextView>(R.id.label)?.text = TempDataStorage.localization?.localization?.get("navigation_required_prompt")
            view?.findViewById<ImageView>(R.id.notFoundHereBack)?.visibility = View.GONE
            view?.findViewById<ImageView>(R.id.notFoundHereIcon)?.visibility = View.GONE
            view?.findViewById<ImageView>(R.id.backButton)?.visibility = View.VISIBLE
        }

        // Reads the view property, which is set once onCreateView has returned, so it works here.
        getSuggestion()
        view?.findViewById<ListView>(R.id.locationList)?.onItemClickListener = this
    }

    override fun setLabels() {
        val localization = TempDataStorage.localization
        // Each text comes from the localization map; a missing key or unloaded map leaves the text
        // null.
        view!!.findViewById<TextView>(R.id.title).text = localization?.localization?.get("navigation_mode_title")
        view!!.findViewById<TextView>(R.id.useMyLocationButton).text = localization?.localization?.get("label_automatic_navigation_mode")
        view!!.findViewById<TextView>(R.id.chooseInMapButton).text = localization?.localization?.get("label_manual_navigation_mode")
        view!!.findViewById<TextView>(R.id.orLabel).text = localization?.localization?.get("pay.choose.current.location.search.history.title")

    }

    /**
     * Turns every saved location into a Countries row with an empty first field, the address as
     * the name and its coordinates. For example, two saved entries give two rows, whose positions
     * 0 and 1 map to countries[0] and countries[1]. When there are none, the history heading is
     * hidden while the empty list still becomes visible.
     */
    private fun getSuggestion() {

        var locations = Util.loadLocations(context!!)
        var list = ArrayList<Countries>()

        locations.forEach {
            val name = it.address
            val latitude = it.lat
            val longitude = it.lng
            list.add(Countries("", name,
                    Coordinates(latitude, longitude)
            ))
        }

        if (list.isEmpty()) {
            view!!.findViewById<RelativeLayout>(R.id.historyTitle)?.visibility = View.GONE
        }
        countries = list
        view!!.findViewById<ListView>(R.id.locationList)?.adapter = CountriesAdapter(context!!, list)
        view!!.findViewById<ProgressBar>(R.id.progressBar)?.visibility = View.GONE
        view!!.findViewById<ListView>(R.id.locationList)?.visibility = View.VISIBLE
    }

    private val locationListener = object : LocationListener {
        // Stops the loader and prompts the user; any exception from showing the dialog is printed
        // rather than thrown.
        override fun onProviderDisabled(provider: String?) {
            stopLoading()
            try {
                displayNoLocationProviderDialog()
            } catch (e: Exception) {
                e.printStackTrace()
            }
        }

        override fun onProviderEnabled(provider: String?) {

        }

        override fun onStatusChanged(provider: String?, status: Int, extras: Bundle?) {}

        // A null fix falls back to the selected country's coordinates. Setting isCustomLocation to
        // false and saving a null custom location marks the position as device-derived, the
        // opposite of a history pick.
        override fun onLocationChanged(location: Location?) {
            if (location != null) {
                TempDataStorage.customCoordinates = Coordinates(location.latitude, location.longitude)
            } else {
                TempDataStorage.customCoordinates = TempDataStorage.country?.coordinates
            }
            TempDataStorage.isCustomLocation = false
            if (context != null) {
                Util.saveCustomLocation(context!!, null)
            }
            // Unregisters at once so that only the first fix drives geocoding, the event and
            // navigation.
            lm?.removeUpdates(this)
            // Arguments go longitude first, matching geocodeAddress's parameter order. If either
            // coordinate is null, geocoding is skipped, but the event and back navigation still
            // happen.
            TempDataStorage.customCoordinates?.longitude?.toDouble()?.let {
                TempDataStorage.customCoordinates?.latitude?.toDouble()?.let { it1 ->
                    geocodeAddress(
                            it, it1
                    )
                }
            }
            EventBus.getDefault().post(UpdateLocation())
            stopLoading()
            try {
                back()
            } catch (e: Exception) {
                e.printStackTrace()
            }
        }
    }

    private fun startTimer() {
        // Cancelling first keeps at most one countdown alive when the button is pressed
        // repeatedly.
        timer?.cancel()
        // 15 × 1000 = 15000 ms, ticking every 1000 ms. On finish it hides the loader and
        // removes the location listener. Each request starts a fresh countdown.
        timer = object : CountDownTimer((1000 * 15).toLong(), 1000) {
            override fun onFinish() {
                // If no fix arrives in time, updates stop and the loader hides, but the
                // coordinates stay unchanged and the fragment stays open.
                lm?.removeUpdates(locationListener)
                stopLoading()
            }

            override fun onTick(millisUntilFinished: Long) {

            }

        }.start()
    }

    /**
     * The event is logged before the empty check, so taps are counted even when nothing changes.
     */
    override fun onItemClick(p0: AdapterView<*>?, p1: View?, position: Int, p3: Long) {
        Amplitude.getInstance().logEvent("Location_Custom_Change_Suggestion")
        if (countries.isEmpty()) {
            return
        }
        val country = countries[position]
        val coordinates = country.coordinates

        // Marks the location as user-chosen and persists these coordinates, unlike the device
        // path, which saves null.
        TempDataStorage.customCoordinates = coordinates
        TempDataStorage.isCustomLocation = true
        Util.saveCustomLocation(context!!, coordinates)
        EventBus.getDefault().post(UpdateLocation())
        back()
    }

    @OnClick(R.id.chooseInMapButton)
    fun chooseInMap() {
        // With no current coordinates the map is not opened and nothing is shown to the user.
        val latitude = TempDataStorage.customCoordinates?.latitude?.toDouble() ?: return
        val longitude = TempDataStorage.customCoordinates?.longitude?.toDouble() ?: return

        val fragment = DeliveryMapFragment.newInstance(0, false, longitude, latitude, true)
        // Skips opening the map when the top fragment is already a DeliveryMapFragment, so
        // repeated taps do not stack copies.
        if (fragment::class.java.name == activity!!.supportFragmentManager.fragments.last()::class.java.name) return

        activity!!.supportFragmentManager
                .beginTransaction()
                .setCustomAnimations(R.anim.enter_from_left, R.anim.enter_from_right)
                .replace(android.R.id.content, fragment)
                .addToBackStack(fragment.tag)
                .commit()
    }

    @OnClick(R.id.backButton)
    fun back() {
        // Also used after a successful pick or fix to leave this screen.
        activity!!.supportFragmentManager.popBackStack()
    }

    @OnClick(R.id.useMyLocationButton)
    fun useMyCurrentLocation() {
        provider = if (lm?.isProviderEnabled(LocationManager.NETWORK_PROVIDER) == true) {
            LocationManager.NETWORK_PROVIDER
        } else {
            if (lm?.isProviderEnabled(LocationManager.GPS_PROVIDER) == true) {
                LocationManager.GPS_PROVIDER
            } else {
                LocationManager.NETWORK_PROVIDER
            }
        }

        // Only a dialog that shows successfully returns early; if showing it throws, execution
        // continues to the permission check and request below.
        if (!Helper.checkLocationServicesEnabled(activity as Context)) {

            try {
                displayNoLocationProviderDialog()
                return
            } catch (e: Exception) {
                e.printStackTrace()
            }

        }
        Amplitude.getInstance().logEvent("Location_Custom_Change_GPS")
        // From API 23 the fine-location permission is checked at runtime. Request code 123 is
        // answered in onRequestPermissionsResult, which re-enters this method. Below 23 the
        // request goes straight ahead.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (ActivityCompat.checkSelfPermission(activity as Context, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
                startLoading()
                startTimer()
                // The arguments ask for updates at most every 10 ms and after 10 m of movement,
                // but the listener unregisters after the first fix anyway.
                lm?.requestLocationUpdates(provider, 10, 10f, locationListener)
            } else {
                requestPermissions(arrayOf(Manifest.permission.ACCESS_FINE_LOCATION), 123)
            }
        } else {
            startLoading()
            startTimer()
            lm?.requestLocationUpdates(provider, 10, 10f, locationListener)
        }


    }

    @SuppressLint("CheckResult")
    fun geocodeAddress(longitude: Double, latitude: Double) {
        // The request runs on the io scheduler and its results arrive on the main thread, so the
        // dialog in onError can touch UI.
        apiService.geocodeAddress(longitude, latitude)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .unsubscribeOn(Schedulers.io())
                .subscribe(object : RetrofitSubscriber<Base<String>>() {
                    override fun onNext(it: Base<String>) {
                        // Without a country code the geocoded address is dropped and nothing is
                        // saved. A null address is stored as an empty string, stamped with the
                        // current date.
                        val code = TempDataStorage.countryCode ?: return
                        val model = AddressModel(it.address
                                ?: ""
                                , Date()
                                , latitude
                                , longitude, code)
                        // the chooser has closed by now, so the application context keeps it
                        Util.saveLocation(QferApplication.getInstance(), model)
                    }

                    // Only UnknownHostException produces a retry dialog; other errors are ignored
                    // here. If the fragment has lost its context, no dialog appears.
                    override fun onError(e: Throwable) {

                        if (e is UnknownHostException) {
                            val ctx = context ?: return
                            AlertDialog.Builder(ctx)
                                    .setMessage(TempDataStorage.localization?.localization?.get("notification.connectivity"))
                                    .setCancelable(false)
                                    .setPositiveButton(TempDataStorage.localization?.localization?.get("prompt_retry"), DialogInterface.OnClickListener { di, i ->
                                        geocodeAddress(longitude, latitude)
                                        // Retry reuses the same coordinates and subscribes again,
                                        // so a repeated failure shows a new dialog.
                                        di.dismiss()
                                    }).show()

                        }
                    }
                })
    }

    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<out String>, grantResults: IntArray) {
        if (requestCode == 123) {
            // Requires exactly one result that was granted; a denial does nothing further.
            if (grantResults.size == 1 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {

                if (ActivityCompat.checkSelfPermission(context!!, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
                    useMyCurrentLocation()
                }

            }

        }
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)

        // Results with request code 1460 re-run the device path only if location services are now
        // on.
        if (requestCode == 1460) {
            if (Helper.checkLocationServicesEnabled(activity as Context)) {
                useMyCurrentLocation()
            }
        }
    }

    /**
     * Cancels the timer and the listener so that neither a late fix nor a timeout calls back after
     * the view is gone.
     */
    override fun onDestroyView() {
        timer?.cancel()
        lm?.removeUpdates(locationListener)
        stopLoading()
        super.onDestroyView()
    }
}
