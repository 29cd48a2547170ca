/*
 * Lets the user pick a delivery point by dragging a map or by typing an address, then either
 * stores it as the user's custom location or hands it on to order a delivery. The camera centre is
 * the chosen point: each time the camera settles or the keyboard closes, geocodeAddress sends the
 * centre to the presenter and records it in myLocation, and setAddress writes the decoded text
 * into the address field. Typed text brings address predictions into a drop-down, and picking one
 * moves the camera there. The flags isMoved, isSelected, isSave, isInit and prediction are shared
 * by the listeners to decide whether a text change should start a new prediction request. On
 * confirm, the opened restaurants passed to checkOpenedLocation are ranked by distance, and the
 * nearest one opens the order screen or is posted as an event.
 */
package sylatro.ua.qfer.fragment

import android.content.Context
import android.graphics.Rect
import android.graphics.Typeface
import android.location.Location
import android.os.Bundle
import android.text.Editable
import android.text.TextWatcher
import android.view.KeyEvent
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.ViewTreeObserver
import android.view.inputmethod.EditorInfo
import android.view.inputmethod.InputMethodManager
import android.widget.AdapterView
import android.widget.TextView
import android.widget.Toast

import butterknife.OnClick

import com.amplitude.api.Amplitude
import com.google.android.gms.maps.CameraUpdateFactory
import com.google.android.gms.maps.GoogleMap
import com.google.android.gms.maps.MapsInitializer
import com.google.android.gms.maps.OnMapReadyCallback
import com.google.android.gms.maps.model.LatLng

import java.util.Collections
import java.util.Date
import java.util.Formatter
import java.util.Locale

import sylatro.ua.qfer.R
import sylatro.ua.qfer.adapter.DropDownAdapter
import sylatro.ua.qfer.event.DeliveryLocationChoosed
import sylatro.ua.qfer.event.UpdateLocation
import sylatro.ua.qfer.model.AddressModel
import sylatro.ua.qfer.network.RetrofitSubscriber
import sylatro.ua.qfer.presenter.DeliveryMapPresenter
import sylatro.ua.qfer.presenter.impl.DeliveryMapPresenterImpl
import sylatro.ua.qfer.response.Coordinates
import sylatro.ua.qfer.response.Country
import sylatro.ua.qfer.response.Localization
import sylatro.ua.qfer.response.Prediction
import sylatro.ua.qfer.response.Predictions
import sylatro.ua.qfer.response.Restaurants
import sylatro.ua.qfer.utils.TempDataStorage
import sylatro.ua.qfer.utils.Util
import sylatro.ua.qfer.view.DeliveryMapPresenterView

import kotlinx.android.synthetic.main.fragment_delivery_map.*

import org.greenrobot.eventbus.EventBus

import rx.android.schedulers.AndroidSchedulers
import rx.schedulers.Schedulers
import rx.subscriptions.CompositeSubscription

class DeliveryMapFragment : BaseFragment(), DeliveryMapPresenterView, OnMapReadyCallback, GoogleMap.OnCameraIdleListener {

    private var deliveryMapPresenter: DeliveryMapPresenter? = null

    /**
     * Read when the fragment is created, then read again in setLabels so the labels use the
     * current localization.
     */
    private var loc: Localization? = TempDataStorage.localization

    private var companyId: Int = 0
    private var latitude: Double = 0.0
    private var longitude: Double = 0.0

    private var map: GoogleMap? = null

    /**
     * The reference point for distances and the coordinates passed on. geocodeAddress sets it to
     * each point it decodes, so it follows the camera centre.
     */
    private var myLocation = Location("myLocation")

    /**
     * When true, the nearest location opens YourOrderFragment; when false, it is posted as
     * DeliveryLocationChoosed and the fragment closes.
     */
    private var isMainFlow: Boolean = true

    private val openedLocations = arrayListOf<Restaurants>()
    private val subscriptions = CompositeSubscription()
    /**
     * Set when the camera settles. It keeps the text that setAddress writes after a camera move
     * from starting a prediction request.
     */
    var isMoved: Boolean = false
    /**
     * True once the field holds a confirmed address, from a tapped prediction or the Done key.
     * While it is true, prediction results are not shown.
     */
    var isSelected: Boolean = false
    /**
     * Set by save when the field is empty. The next setAddress then calls save again, so the
     * confirm goes on once an address has been decoded.
     */
    var isSave: Boolean = false
    /**
     * The prediction picked from the drop-down. While it is non-null, text changes do not request
     * new predictions.
     */
    var prediction: Prediction? = null
    /**
     * Skips the prediction request for the first text change that setAddress observes, which is
     * the address decoded when the screen opens.
     */
    var isInit = true


    companion object {
        private const val ZOOM = 16f
        private const val LATITUDE_KEY = "latitude"
        private const val LONGITUDE_KEY = "longitude"
        private const val COMPANY_ID_KEY = "company_id"
        /**
         * Builds arguments without is_main_flow or is_location. The fragment then reads isMainFlow
         * as true, and save asks the presenter for the closest location.
         */
        fun newInstance(companyId: Int, longitude: Double, latitude: Double): DeliveryMapFragment {
            val fragment = DeliveryMapFragment()
            val args = Bundle(3)
            args.putInt(COMPANY_ID_KEY, companyId)
            args.putDouble(LATITUDE_KEY, latitude)
            args.putDouble(LONGITUDE_KEY, longitude)
            fragment.arguments = args
            return fragment
        }

        fun newInstance(companyId: Int, isMainFlow: Boolean, longitude: Double, latitude: Double): DeliveryMapFragment {
            val fragment = DeliveryMapFragment()
            val args = Bundle(4)
            args.putBoolean("is_main_flow", isMainFlow)
            args.putDouble(LATITUDE_KEY, latitude)
            args.putDouble(LONGITUDE_KEY, longitude)
            args.putInt(COMPANY_ID_KEY, companyId)
            fragment.arguments = args
            return fragment
        }

        /**
         * With isMyLocation true, save stores the camera point as the custom location instead of
         * looking for a delivery restaurant.
         */
        fun newInstance(companyId: Int, isMainFlow: Boolean, longitude: Double, latitude: Double, isMyLocation: Boolean = false): DeliveryMapFragment {
            val fragment = DeliveryMapFragment()
            val args = Bundle(5)
            args.putBoolean("is_main_flow", isMainFlow)
            args.putBoolean("is_location", isMyLocation)
            args.putDouble(LATITUDE_KEY, latitude)
            args.putDouble(LONGITUDE_KEY, longitude)
            args.putInt(COMPANY_ID_KEY, companyId)
            fragment.arguments = args
            return fragment
        }
    }

    override fun onCreateView(inflater: LayoutInflater?, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater?.inflate(R.layout.fragment_delivery_map, container, false)
    }

    override fun onViewCreated(view: View?, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        setTypefaces()

        // Only created when missing, so a view rebuilt on the same instance keeps its presenter.
        if (deliveryMapPresenter == null) {
            deliveryMapPresenter = DeliveryMapPresenterImpl(activity, this)
        }

        mapView.onCreate(savedInstanceState)

        mapView.onResume()

        try {
            MapsInitializer.initialize(activity)
        } catch (e: Exception) {
            e.printStackTrace()
        }

        mapView.getMapAsync(this)

        val arguments = arguments

        if (arguments != null) {

            // With no arguments, the map keeps its default camera and none of the listeners below
            // are installed.
            if (!arguments.isEmpty) {
                companyId = arguments.getInt(COMPANY_ID_KEY, 0)
                longitude = arguments.getDouble(LONGITUDE_KEY)
                latitude = arguments.getDouble(LATITUDE_KEY)
                isMainFlow = arguments.getBoolean("is_main_flow", true)
                var country: Country? = null
                try {
                    // A coordinate of exactly 0.0 counts as missing and is taken from the stored
                    // country. For example, lat 0.0 with lng 24.1 replaces only the latitude.
                    if (latitude == 0.0) {
                        country = TempDataStorage.country
                        country?.coordinates?.latitude?.let { latitude = it }
                    }
                    if (longitude == 0.0) {
                        if (country == null) {
                            country = TempDataStorage.country
                        }
                        country?.coordinates?.longitude?.let { longitude = it }
                    }
                } catch (ex: Exception) {
                    ex.printStackTrace()
                }

                // Decodes the starting point at once, before the map is ready, so the field is
                // filled and myLocation is set.
                geocodeAddress(longitude, latitude)

                // Tapping a prediction fills the field, hides the list and the keyboard, and marks
                // the address as selected.
                dropDown.onItemClickListener = AdapterView.OnItemClickListener { parent, view, position, id ->
                    prediction = parent.getItemAtPosition(position) as Prediction
                    address.setText(prediction?.description)
                    dropDownContainer.visibility = View.GONE

                    try {
                        val imm = context.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
                        imm.hideSoftInputFromWindow(view?.windowToken, 0)
                    } catch (e: Exception) {
                        e.printStackTrace()
                    }
                    address.isCursorVisible = false
                    isSelected = true

                    // A prediction with coordinates moves the camera straight there. The later
                    // camera-idle decode then replaces the text with the geocoded address.
                    if (prediction != null && prediction?.latitude != null && prediction?.latitude != 0.0 && prediction?.longitude != null && prediction?.longitude != 0.0) {
                        stop()
                        map?.moveCamera(CameraUpdateFactory.newLatLngZoom(LatLng(prediction?.latitude!!, prediction?.longitude!!), ZOOM))
                    } else {
                        // The prediction has no coordinates, so the place details are fetched
                        subscriptions.add(apiService
                                .getPlace(prediction?.placeId)
                                .subscribeOn(Schedulers.io())
                                .observeOn(AndroidSchedulers.mainThread())
                                .unsubscribeOn(Schedulers.io())
                                .doOnSubscribe {
                                    loading()
                                }
                                .doOnCompleted {
                                    stop()
                                }
                                .subscribe(object : RetrofitSubscriber<Restaurants>() {
                                    override fun onNext(t: Restaurants) {
                                        stop()
                                        // Centres the map on the place details and shows their
                                        // address. The LatLng is built only when both coordinates
                                        // are present.
                                        map?.moveCamera(CameraUpdateFactory.newLatLngZoom(t.coordinates?.latitude?.let { lat -> t.coordinates?.longitude?.let { lng -> LatLng(lat, lng) } }, ZOOM))
                                        address.setText(t.address)
                                    }

                                    override fun onError(e: Throwable) {
                                        stop()
                                    }
                                }))
                    }
                }

                // Done confirms the typed text by clearing the prediction and decoding the point
                // under the camera.
                address.setOnEditorActionListener(object : TextView.OnEditorActionListener {
                    override fun onEditorAction(v: TextView?, actionId: Int, event: KeyEvent?): Boolean {
                        if (actionId == EditorInfo.IME_ACTION_DONE) {
                            prediction = null
                            dropDownContainer.visibility = View.GONE
                            address.isCursorVisible = false
                            isSelected = true
                            val target = map?.cameraPosition?.target
                            if (target != null) {
                                geocodeAddress(target.longitude, target.latitude)
                            }
                        }
                        // Returning false lets the default Done handling run as well.
                        return false
                    }
                })

                // Once the keyboard is hidden, the address under the camera is decoded again
                address?.viewTreeObserver?.addOnGlobalLayoutListener(object : ViewTreeObserver.OnGlobalLayoutListener {
                    override fun onGlobalLayout() {
                        // While the keyboard is up, the flag is set. The first layout after it
                        // closes decodes the camera centre once, unless a prediction was picked.
                        if (address?.rootView != null && !keyboardShown(address.rootView)) {
                            if (isNeedMaunualDecode && prediction == null) {
                                isNeedMaunualDecode = false
                                map?.cameraPosition?.target?.let { geocodeAddress(it.longitude, it.latitude) }
                                isSelected = true
                            }
                        } else isNeedMaunualDecode = true
                    }
                })

            }
        }
    }

    /**
     * Starts true, so the first layout pass with the keyboard hidden also runs a decode.
     */
    private var isNeedMaunualDecode: Boolean = true

    // The keyboard counts as shown when the visible frame ends more than 100dp above the root view's bottom
    private fun keyboardShown(rootView: View): Boolean {
        // 100 is in dp and is scaled by density. At density 2.0 the threshold is 200 px, so a 600
        // px gap counts as the keyboard being shown.
        val softKeyboardHeight = 100
        val r = Rect()
        rootView.getWindowVisibleDisplayFrame(r)
        val dm = rootView.resources.displayMetrics
        val heightDiff = rootView.bottom - r.bottom
        return heightDiff > softKeyboardHeight * dm.density
    }

    override fun setTypefaces() {
        val typeface = Typeface.createFromAsset(activity.assets, "Rubik-Medium.otf")
        title.typeface = typeface
    }

    override fun setLabels() {
        loc = TempDataStorage.localization
        // Each label is null if the key is absent from the localization map.
        title.text = loc?.localization?.get("pay.choose.delivery.location")
        save.text = loc?.localization?.get("label_confirm")
    }

    /**
     * Zooms first and then centres on the argument coordinates. When the camera settles,
     * onCameraIdle decodes that point.
     */
    override fun onMapReady(googleMap: GoogleMap?) {
        map = googleMap

        map?.mapType = GoogleMap.MAP_TYPE_NORMAL

        map?.uiSettings?.isMyLocationButtonEnabled = false

        map?.moveCamera(CameraUpdateFactory.zoomTo(ZOOM))

        map?.setOnCameraIdleListener(this)

        // Without arguments, latitude and longitude were never read, so the camera stays at its
        // default target.
        if (arguments == null) {
            return
        }

        map?.moveCamera(CameraUpdateFactory.newLatLng(LatLng(latitude, longitude)))
    }

    /**
     * Empties the field and resets the selection flags, so the next typed text requests
     * predictions. It also forces the keyboard open on the field.
     */
    @OnClick(R.id.clear)
    fun clear() {
        address.setText("")
        address.isCursorVisible = true
        isSelected = false
        prediction = null
        isMoved = false
        try {
            (context.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager).toggleSoftInput(InputMethodManager.SHOW_FORCED, 1)
            address.requestFocus()
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    /**
     * Tapping the field drops the current selection and the camera-move mark, so editing starts
     * prediction lookups again.
     */
    @OnClick(R.id.address)
    fun address() {
        isMoved = false
        isSelected = false
        prediction = null
        address.isCursorVisible = true
    }

    /**
     * Confirms the point under the camera. It does nothing until the map is ready.
     */
    @OnClick(R.id.save)
    fun save() {
        val target = map?.cameraPosition?.target
        if (target != null) {
            // An empty field is decoded first. setAddress sees isSave and calls save again with
            // the decoded text.
            if (address.text.trim().isEmpty()) {
                isSave = true
                geocodeAddress(target.longitude, target.latitude)
            } else {
                // Custom-location path: the point is saved to history only when the country code
                // is known. It is always stored as the custom location and announced with
                // UpdateLocation.
                if (arguments == null || arguments.getBoolean("is_location", false)) {
                    val coordinates = Coordinates(target.latitude, target.longitude)
                    if (coordinates.longitude != null && coordinates.latitude != null && TempDataStorage.countryCode != null) {
                        val address = AddressModel(address?.text?.trim()?.toString() ?: "", Date(), coordinates.latitude!!, coordinates.longitude!!, TempDataStorage.countryCode!!)
                        Util.saveLocation(context, address)
                    }
                    TempDataStorage.customCoordinates = coordinates
                    TempDataStorage.isCustomLocation = true
                    Util.saveCustomLocation(context, coordinates)
                    Amplitude.getInstance().logEvent("Location_Custom_Change_Map")
                    EventBus.getDefault().post(UpdateLocation())
                    // Pops two back-stack entries, closing this screen and the one beneath it.
                    back()
                    back()
                } else deliveryMapPresenter?.closest(companyId, "DELIVERY", target.longitude, target.latitude)
            }
        }
    }

    override fun showToast(message: String) {
        Toast.makeText(activity, message, Toast.LENGTH_SHORT).show()
    }

    /**
     * Keeps only restaurants whose isOpen is true. If none remain, it shows a localized toast
     * instead of picking one.
     */
    override fun checkOpenedLocation(locations: ArrayList<Restaurants>) {
        openedLocations.clear()
        for (location in locations) {
            if (location.isOpen == true) {
                openedLocations.add(location)
            }
        }

        if (openedLocations.isEmpty()) {
            loc?.localization?.get("pay.choose.delivery.location.not.working")?.let { showToast(it) }
        } else {
            foundNearLocation(openedLocations)
        }
    }

    /**
     * Writes each restaurant's distance from myLocation into its distance field, then takes the
     * least element of the list.
     */
    private fun foundNearLocation(locations: ArrayList<Restaurants>) {
        for (location in locations) {
            val tempLocation = Location("tempLocation")
            tempLocation.longitude = location.coordinates!!.longitude!!
            tempLocation.latitude = location.coordinates!!.latitude!!
            location.distance = checkDistance(tempLocation)
        }

        val resultLocation = Location("resultLocation")
        // Collections.min relies on the ordering defined by Restaurants itself. It throws on an
        // empty list, which checkOpenedLocation rules out.
        val index = locations.indexOf(Collections.min(locations))
        val location = locations[index]
        resultLocation.longitude = location.coordinates!!.longitude!!
        resultLocation.latitude = location.coordinates!!.latitude!!

        val countryCode = TempDataStorage.country?.code


        var distance = ""

        val formatter = Formatter(StringBuilder(), Locale.getDefault())

        // distanceTo returns metres. For example, 3218 m gives 2.00 mi for US or CA, and 2500 m
        // gives 2.50 km elsewhere.
        var distanceDouble = resultLocation.distanceTo(myLocation)
        if (countryCode == "US" || countryCode == "CA") {
            distanceDouble /= 1609
            distance = formatter.format("%.2f mi", distanceDouble).toString()
        } else {
            distanceDouble /= 1000
            distance = formatter.format("%.2f km", distanceDouble).toString()
        }

        // The order screen needs a restaurant id. With a null id nothing happens, and isSave stays
        // as it was.
        if (isMainFlow) {
            location.id?.let {
                val yourOrderFragment = YourOrderFragment.newInstance(it, "DELIVERY", false, distance, address.text.toString(), 0, location.isOpen == true, "", myLocation.longitude, myLocation.latitude)
                activity.supportFragmentManager
                        .beginTransaction()
                        .setCustomAnimations(R.anim.enter_from_left, R.anim.enter_from_right)
                        .replace(android.R.id.content, yourOrderFragment)
                        .addToBackStack(yourOrderFragment.tag)
                        .commit()
                isSave = false
            }
        } else {
            val id = location.id
            val loc = myLocation
            if (id != null) {
                EventBus.getDefault().post(DeliveryLocationChoosed(id, address.text.toString(), loc.longitude, loc.latitude))
                back()
            }
        }
    }

    /**
     * Distance in kilometres from myLocation. Both coordinates must be non-null, or the !! in the
     * caller throws.
     */
    private fun checkDistance(location: Location): Float {
        return location.distanceTo(myLocation) / 1000
    }

    /**
     * Every time the camera settles, the list and keyboard are hidden and the new centre is
     * decoded.
     */
    override fun onCameraIdle() {
        // Set before the decode, so the text that setAddress writes next does not start a
        // prediction request.
        isMoved = true
        dropDownContainer.visibility = View.GONE

        try {
            val imm = context.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
            imm.hideSoftInputFromWindow(view?.windowToken, 0)
        } catch (e: Exception) {
            e.printStackTrace()
        }
        address.isCursorVisible = false

        val target = map?.cameraPosition?.target
        if (target != null) {
            geocodeAddress(target.longitude, target.latitude)
        }
    }

    /**
     * Records the point in myLocation after sending the request. Distances and the coordinates
     * passed on therefore use the last point decoded.
     */
    private fun geocodeAddress(longitude: Double, latitude: Double) {
        deliveryMapPresenter?.geocodeAddress(longitude, latitude)
        myLocation.latitude = latitude
        myLocation.longitude = longitude
    }

    /**
     * Receives a decoded address. It either finishes a pending save or resets isMoved and adds a
     * watcher that turns typing into prediction requests.
     */
    override fun setAddress(address: String) {
        this.address.setText(address)
        // The pending save runs with the freshly set text, so it takes the non-empty branch.
        if (isSave) {
            save()
            isSave = false
        } else {
            // Cleared after setText, so only later edits by the user can start a prediction
            // request.
            isMoved = false
            this.address.addTextChangedListener(object : TextWatcher {
                override fun afterTextChanged(s: Editable?) {
                    if (isSave) return
                    // A request is sent only when nothing is picked, the camera has not just
                    // moved, and this is not the first change. Any other change clears isInit.
                    if (prediction == null && !isMoved && !isInit) {
                        subscriptions.add(apiService.getPredictions(map?.cameraPosition?.target?.longitude ?: longitude, map?.cameraPosition?.target?.latitude ?: latitude, s.toString(), "LV")
                                .subscribeOn(Schedulers.io())
                                .observeOn(AndroidSchedulers.mainThread())
                                .unsubscribeOn(Schedulers.io())
                                .doOnSubscribe {
                                    loading()
                                }
                                .doOnCompleted {
                                    stop()
                                }
                                .subscribe(object : RetrofitSubscriber<Predictions>() {
                                    override fun onNext(t: Predictions) {
                                        stop()
                                        // Results arriving after a selection are ignored. For
                                        // example, a tap made while a request was in flight hides
                                        // the list.
                                        if (!isSelected && prediction == null && t.predictions.isNotEmpty()) {
                                            dropDown.adapter = DropDownAdapter(activity, t)
                                            // Up to four results wrap their content; five or more
                                            // get the fixed size_175 height.
                                            if (t.predictions.size < 5)
                                                dropDown.layoutParams.height = ViewGroup.LayoutParams.WRAP_CONTENT
                                            else
                                                dropDown.layoutParams.height = resources.getDimension(R.dimen.size_175).toInt()
                                            dropDownContainer.visibility = View.VISIBLE
                                        } else {
                                            dropDownContainer.visibility = View.GONE
                                        }
                                        // Clearing the prediction after each response keeps later
                                        // typing able to request predictions.
                                        prediction = null
                                    }

                                    override fun onError(e: Throwable) {
                                        stop()
                                    }
                                }))
                    } else isInit = false

                }

                override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {
                }

                // Editing the text away from the picked description drops the selection, so new
                // results can be shown.
                override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
                    if (prediction != null && prediction?.description != s.toString()) {
                        isSelected = false
                    }
                }
            })
        }
    }

    /**
     * Swaps the clear button for the progress bar while a request runs; stop reverses this.
     */
    fun loading() {
        progressBar?.visibility = View.VISIBLE
        clear?.visibility = View.GONE
    }

    fun stop() {
        progressBar?.visibility = View.GONE
        clear?.visibility = View.VISIBLE
    }

    override fun onResume() {
        super.onResume()
        mapView?.onResume()
    }

    override fun onPause() {
        super.onPause()
        mapView?.onPause()
    }

    override fun onDestroy() {
        super.onDestroy()
        mapView?.onDestroy()
    }

    override fun onLowMemory() {
        super.onLowMemory()
        mapView?.onLowMemory()
    }

    override fun onDestroyView() {
        mapView.onDestroy()
        // clear unsubscribes any pending requests so their callbacks do not touch the destroyed
        // views, and the composite stays usable for a new view.
        subscriptions.clear()
        try {
            val imm = context.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
            imm.hideSoftInputFromWindow(view?.windowToken, 0)
        } catch (e: Exception) {
            e.printStackTrace()
        }
        super.onDestroyView()
    }

    /**
     * Pops one entry from the activity's back stack.
     */
    @OnClick(R.id.back)
    fun back() {
        activity.supportFragmentManager.popBackStack()
    }
}
