/*
 * Lists restaurant locations for a dine-in or delivery order. newInstance packs the locations, the
 * user's coordinates, the order type, the delivery time and a style flag into the arguments
 * Bundle. onViewCreated unpacks them, builds a Location from the coordinates and hands everything
 * to a LocationsAdapter in a vertical RecyclerView. The key strings used in newInstance and
 * onViewCreated must stay identical, and without arguments the list gets no adapter.
 */
package sylatro.ua.qfer.fragment

import android.graphics.Typeface
import android.location.Location
import android.os.Bundle
import android.support.v7.widget.LinearLayoutManager
import android.support.v7.widget.RecyclerView
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView

import java.util.ArrayList

import sylatro.ua.qfer.R
import sylatro.ua.qfer.adapter.LocationsAdapter
import sylatro.ua.qfer.response.Restaurants
import sylatro.ua.qfer.utils.TempDataStorage

/**
 * Fragment-lister for locations with details for Dine in and Delivery order.
 */
class LocationListFragment : BaseFragment() {

    /**
     * These hold values copied from the arguments; they keep these defaults when no arguments are
     * given.
     */
    private var locations = ArrayList<Restaurants>()
    private var longitude: Double = 0.0
    private var latitude: Double = 0.0


    override fun onCreateView(inflater: LayoutInflater?, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater?.inflate(R.layout.fragment_location_list, container, false)
    }

    override fun onViewCreated(view: View?, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        val layoutManager = LinearLayoutManager(activity)
        setTypefaces()
        val args = this@LocationListFragment.arguments
        // Null or empty arguments skip all list setup, so the RecyclerView stays empty.
        if (args != null && !args.isEmpty) {
            // Whenever the arguments are non-empty, a "locations" entry must be present, because
            // the result is assigned to a non-null list.
            locations = args.getParcelableArrayList("locations")
            longitude = args.getDouble("my_longitude")
            latitude = args.getDouble("my_latitude")

            // The provider name is only a label; this Location carries the user's position into
            // the adapter.
            val currentLocation = Location("myLocation")
            currentLocation.latitude = latitude
            currentLocation.longitude = longitude

            var list: RecyclerView = this.view!!.findViewById(R.id.locationsList)
            list.layoutManager = layoutManager
            list = this.view!!.findViewById(R.id.locationsList)
            // The fallbacks are a delivery time of 0, an old-style flag of false and an empty
            // order type when those keys are missing.
            val adapter = LocationsAdapter(locations, currentLocation, args.getInt("delivery_time", 0), args.getBoolean("is_old_style", false), args.getString("order_type", ""))
            list.adapter = adapter
        }
    }

    override fun setTypefaces() {
        val tf = Typeface.createFromAsset(activity.assets, "OpenSans-Bold.otf")
        var title: TextView = view!!.findViewById(R.id.listTitle)
        title.typeface = tf
    }


    override fun setLabels() {
        val loc = TempDataStorage.localization

        var title: TextView = view!!.findViewById(R.id.listTitle)
        title.text = loc?.localization?.get("pay.choose.location.lister.title")
    }


    companion object {
        /**
         * Longitude comes before latitude in the parameters, so callers must pass them in that
         * order.
         */
        fun newInstance(locations: ArrayList<Restaurants>, isOldStyleDineIn: Boolean,
                        orderType: String, myLongitude: Double, myLatitude: Double, deliveryTime: Int): LocationListFragment {
            val fragment = LocationListFragment()
            // The capacity of 6 matches the six entries put below.
            val args = Bundle(6)
            args.putParcelableArrayList("locations", locations)
            args.putDouble("my_longitude", myLongitude)
            args.putDouble("my_latitude", myLatitude)
            args.putString("order_type", orderType)
            args.putInt("delivery_time", deliveryTime)
            args.putBoolean("is_old_style", isOldStyleDineIn)
            fragment.arguments = args
            return fragment
        }
    }
}
