/*
 * Shows a tutorial screen that asks for location access and then closes itself and posts
 * ShowDashboard on the EventBus. The allow button saves a tutorial timestamp and picks a provider.
 * It then shows a location-settings dialog, requests the fine-location permission, or starts
 * location updates guarded by a 15-second timer. A received fix or a permission denial writes
 * coordinates into TempDataStorage, sets isGotResultFromUser and calls onResume, which removes the
 * fragment. Skipping, cancelling the dialog or letting the timer run out goes through skip()
 * instead and leaves the coordinates untouched.
 */
package sylatro.ua.qfer.fragment

import android.Manifest
import android.app.AlertDialog
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.Typeface
import android.location.Location
import android.location.LocationListener
import android.location.LocationManager
import android.os.Build
import android.os.Bundle
import android.os.CountDownTimer
import android.support.v4.app.ActivityCompat
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView

import butterknife.OnClick

import com.amplitude.api.Amplitude

import java.util.Calendar

import sylatro.ua.qfer.R
import sylatro.ua.qfer.event.ShowDashboard
import sylatro.ua.qfer.response.Coordinates
import sylatro.ua.qfer.utils.Helper
import sylatro.ua.qfer.utils.TempDataStorage
import sylatro.ua.qfer.utils.Util

import org.greenrobot.eventbus.EventBus

/**
 * Tutorial screen "Discover what is nearby" where user should grant/decline access to his location.
 */
class DiscoverWhatIsNearbyFragment : BaseFragment() {

    /**
     * Set once the user's choice about location access has been handled.
     */
    private var isGotResultFromUser = false

    /**
     * Location provider used for location updates.
     */
    private lateinit var provider: String

    /**
     * Created at most once by startTimer and cancelled in onDestroyView; when it finishes it calls
     * skip, so the screen does not wait indefinitely for a fix.
     */
    private var timer: CountDownTimer? = null
    /**
     * Obtained in onViewCreated and reused by allow, the permission callback and the listener.
     */
    private var lm: LocationManager? = null

    /**
     * Handles the first location update and then unregisters itself, so a single fix ends the
     * screen.
     */
    private val locationListener = object : LocationListener {
        override fun onLocationChanged(location: Location?) {
            if (location != null) {
                TempDataStorage.customCoordinates = Coordinates(location.latitude, location.longitude)
            } else {
                // A null location falls back to the stored country's coordinates; if country is
                // also null, customCoordinates becomes null.
                TempDataStorage.customCoordinates = TempDataStorage.country?.coordinates
            }

            TempDataStorage.isCustomLocation = false
            isGotResultFromUser = true
            stopLoading()
            // Without this, later fixes would run this callback again and repeat onResume after
            // the fragment is gone.
            lm?.removeUpdates(this)
            // Called directly because the fragment is already resumed; the flag set above makes
            // onResume remove the fragment and post ShowDashboard.
            onResume()

        }

        override fun onStatusChanged(provider: String?, status: Int, extras: Bundle?) {}

        override fun onProviderEnabled(provider: String?) {}

        // If the provider is switched off while waiting, the spinner stops and the user is offered
        // the settings dialog instead.
        override fun onProviderDisabled(provider: String?) {
            stopLoading()
            displayNoLocatioDialog()
        }

    }

    override fun onCreateView(inflater: LayoutInflater?, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater?.inflate(R.layout.fragment_discover_what_is_nearby, container, false)
    }

    override fun onViewCreated(view: View?, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        setTypefaces()
        // The manager is kept for later calls; the provider chosen below is only a starting value,
        // since allow recomputes it.
        lm = context?.getSystemService(Context.LOCATION_SERVICE) as LocationManager
        // Prefers the network provider, then GPS, and falls back to network when neither is
        // enabled; for example, GPS on and network off gives GPS.
        provider = if (lm != null && lm!!.isProviderEnabled(LocationManager.NETWORK_PROVIDER)) {
            LocationManager.NETWORK_PROVIDER
        } else if (lm != null && lm!!.isProviderEnabled(LocationManager.GPS_PROVIDER)) {
            LocationManager.GPS_PROVIDER
        } else {
            LocationManager.NETWORK_PROVIDER
        }
    }

    /**
     * Uses view!!, so it must only run once the view exists, as it does from onViewCreated.
     */
    override fun setTypefaces() {
        val titleTypeface = Typeface.createFromAsset(requireActivity().assets,
                "Rubik-Medium.otf")
        val mainTextTypeface = Typeface.createFromAsset(requireActivity().assets,
                "OpenSans-Semibold.otf")
        view!!.findViewById<TextView>(R.id.title).typeface = titleTypeface
        view!!.findViewById<TextView>(R.id.content).typeface = mainTextTypeface
        view!!.findViewById<TextView>(R.id.allow).typeface = mainTextTypeface
        view!!.findViewById<TextView>(R.id.skip).typeface = mainTextTypeface
    }

    /**
     * Each label is looked up by key in the localization map; a missing map or key leaves that
     * TextView with null text.
     */
    override fun setLabels() {
        val labels = TempDataStorage.localization
        view!!.findViewById<TextView>(R.id.title)
                ?.text = labels?.localization?.get("navigation_required_title")
        view!!.findViewById<TextView>(R.id.content)
                ?.text = labels?.localization?.get("navigation_required_rationale")
        view!!.findViewById<TextView>(R.id.allow)
                ?.text = labels?.localization?.get("label_allow")
        view!!.findViewById<TextView>(R.id.skip)
                ?.text = labels?.localization?.get("label_not_now")
    }


    /**
     * Close this fragment, mark the tutorial as seen and request the dashboard.
     */
    @OnClick(R.id.skip)
    fun skip() {
        Amplitude.getInstance().logEvent("Custom_Location_Popup_Skip")
        Amplitude.getInstance().logEvent("Tutorial_Completed")
        // The saved value is the current time plus 100 years.
        val calendar = Calendar.getInstance()
        calendar.add(Calendar.YEAR, 100)
        context?.let { Util.seveTutorial(it, calendar.timeInMillis) }

        // A failure here, such as the fragment being detached, is only logged; if removal throws,
        // ShowDashboard is not posted.
        try {
            requireActivity().supportFragmentManager
                    .beginTransaction().remove(this).commit()
            EventBus.getDefault().post(ShowDashboard())
        } catch (ex: Exception) {
            ex.printStackTrace()
        }
    }

    fun displayNoLocatioDialog() {
        try {
            // The dialog cannot be cancelled, so the user must choose. Settings returns through
            // onActivityResult with code 1460, and cancel goes through skip.
            AlertDialog.Builder(requireActivity()).setCancelable(false)
                    .setTitle(TempDataStorage.localization?.localization?.get("notification_use_current_location"))
                    .setPositiveButton(TempDataStorage.localization?.localization?.get("action_settings")) { dialog, _ ->
                        startActivityForResult(Intent(android.provider.Settings.ACTION_LOCATION_SOURCE_SETTINGS), 1460)
                        dialog.dismiss()
                    }
                    .setNegativeButton(TempDataStorage.localization?.localization?.get("prompt_cancel")) { dialog, _ ->
                        skip()
                        dialog.dismiss()
                    }.show()
        } catch (ex: Exception) {
            ex.printStackTrace()
        }

    }

    /**
     * Requests location permission or location updates; shows the settings dialog when location services are off.
     */
    @OnClick(R.id.allow)
    fun allow() {
        val calendar = Calendar.getInstance()
        calendar.add(Calendar.YEAR, 100)
        // Saved before any check, so the tutorial stays recorded even if permission is later
        // denied.
        Util.seveTutorial(requireContext(), calendar.timeInMillis)
        // Recomputed because provider states may have changed since onViewCreated, for example
        // after returning from the settings screen.
        provider = if (lm != null && lm!!.isProviderEnabled(LocationManager.NETWORK_PROVIDER)) {
            LocationManager.NETWORK_PROVIDER
        } else if (lm != null && lm!!.isProviderEnabled(LocationManager.GPS_PROVIDER)) {
            LocationManager.GPS_PROVIDER
        } else {
            LocationManager.NETWORK_PROVIDER
        }
        // With location services off, no permission is requested; the user is sent to the settings
        // dialog first.
        if (!Helper.checkLocationServicesEnabled(requireActivity())) {
            displayNoLocatioDialog()
            return
        }
        // Runtime permission is requested only from Android M; below that, updates start directly,
        // and this branch logs Tutorial_Completed itself.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (ActivityCompat.checkSelfPermission(requireActivity(), Manifest.permission.ACCESS_FINE_LOCATION)
                    != PackageManager.PERMISSION_GRANTED) {

                requestPermissions(arrayOf(Manifest.permission.ACCESS_FINE_LOCATION), 123)

            } else {
                startLoading()
                startTimer()
                // Asks for updates at least 10 ms and 10 m apart, though only the first one is
                // used.
                lm?.requestLocationUpdates(provider, 10L, 10f, locationListener)
            }
        } else {
            startLoading()
            startTimer()
            Amplitude.getInstance().logEvent("Tutorial_Completed")
            lm?.requestLocationUpdates(provider, 10L, 10f, locationListener)

        }

    }

    /**
     * Because of the null check, repeated allow() calls keep the first countdown rather than
     * restarting it.
     */
    private fun startTimer() {
        if (timer == null)

            timer = object : CountDownTimer(15 * 1000.toLong(), 1000) {
                override fun onFinish() {
                    stopLoading()

                    try {
                        // Any exception from skip is logged instead of escaping the timer
                        // callback.
                        skip()
                    } catch (ex: Exception) {
                        ex.printStackTrace()
                    }

                }

                override fun onTick(millisUntilFinished: Long) {}
            }.start()
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // allow() runs again only if location services are now on; otherwise the screen stays
        // open.
        if (requestCode == 1460 && Helper.checkLocationServicesEnabled(requireActivity()))
            allow()
    }

    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<out String>, grantResults: IntArray) {
        if (requestCode == 123) {
            // Counts as a grant only when there is exactly one result and it is granted. An empty
            // array, as from an interrupted request, falls to the denial branch.
            if (grantResults.size == 1 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                if (ActivityCompat.checkSelfPermission(requireContext(), Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
                    Amplitude.getInstance().logEvent("Native_Location_Popup_Allowed")
                    Amplitude.getInstance().logEvent("Tutorial_Completed")
                    startLoading()
                    startTimer()
                    lm?.requestLocationUpdates(provider, 10L, 10f, locationListener)
                }
            } else {
                // On denial, the country's coordinates are used and the screen closes without a
                // device fix.
                TempDataStorage.customCoordinates = TempDataStorage.country?.coordinates
                TempDataStorage.isCustomLocation = false
                isGotResultFromUser = true
                // Called directly so the flag just set removes the fragment immediately.
                onResume()
                Amplitude.getInstance().logEvent("Tutorial_Completed")
                Amplitude.getInstance().logEvent("Native_Location_Popup_Denied")
            }
        }
    }

    /**
     * Stops the timer and the listener so neither calls back into a destroyed view.
     */
    override fun onDestroyView() {
        timer?.cancel()
        lm?.removeUpdates(locationListener)
        super.onDestroyView()
    }

    override fun onResume() {
        super.onResume()
        try {
            if (isGotResultFromUser) {
                requireActivity().supportFragmentManager
                        .beginTransaction().remove(this).commit()
                // Cleared only after the commit succeeds, so later resumes do not post
                // ShowDashboard again; if removal throws, the flag stays set and the next onResume
                // retries.
                isGotResultFromUser = false
                EventBus.getDefault().post(ShowDashboard())
            }
        } catch (ex: Exception) {
            ex.printStackTrace()
        }

    }

    companion object {
        fun newInstance(): DiscoverWhatIsNearbyFragment {
            return DiscoverWhatIsNearbyFragment()
        }
    }
}
