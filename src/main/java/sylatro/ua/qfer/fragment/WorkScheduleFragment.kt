/*
 * Lists restaurants in a RecyclerView together with their distance from a reference position.
 * newInstance stores the restaurant list and the user's coordinates in the arguments.
 * onViewCreated builds myLocation from those coordinates and lets
 * TempDataStorage.customCoordinates override each coordinate on its own. It then fills in each
 * restaurant's distance through foundNearLocation and checkDistance, sorts the list and hands it
 * to WorkScheduleAdapter.
 */
package sylatro.ua.qfer.fragment

import android.location.Location
import android.os.Bundle
import android.support.v7.widget.LinearLayoutManager
import android.support.v7.widget.RecyclerView
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView

import butterknife.OnClick

import sylatro.ua.qfer.R
import sylatro.ua.qfer.adapter.WorkScheduleAdapter
import sylatro.ua.qfer.response.Restaurants
import sylatro.ua.qfer.utils.TempDataStorage

class WorkScheduleFragment : BaseFragment() {

    companion object {
        private val LOCATIONS_KEY = "locations"
        private val MY_LATITUDE_KEY = "my_latitude"
        private val MY_LONGITUDE_KEY = "my_longitude"

        fun newInstance(locations: ArrayList<Restaurants>, myLongitude: Double, myLatitude: Double) : WorkScheduleFragment {
            val fragment = WorkScheduleFragment()
            val bundle = Bundle(3)
            bundle.putParcelableArrayList(LOCATIONS_KEY, locations)
            bundle.putDouble(MY_LONGITUDE_KEY, myLongitude)
            bundle.putDouble(MY_LATITUDE_KEY, myLatitude)
            fragment.arguments = bundle
            return fragment
        }
    }

    /**
     * Takes the position from the arguments unless TempDataStorage.customCoordinates supplies
     * values.
     */
    private val myLocation : Location = Location("myLocation")

    override fun onCreateView(inflater: LayoutInflater?, container: ViewGroup?, savedInstanceState: Bundle?): View? =
            inflater?.inflate(R.layout.fragment_work_schedule, container, false)

    override fun onViewCreated(view: View?, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        arguments?.run {
            // With empty arguments the list gets no adapter.
            if (isEmpty) {
                return
            }

            myLocation.latitude = getDouble(MY_LATITUDE_KEY, 0.0)
            myLocation.longitude = getDouble(MY_LONGITUDE_KEY, 0.0)

            // Latitude and longitude are overridden independently, so a custom latitude can
            // combine with the longitude from the arguments.
            TempDataStorage.customCoordinates?.latitude?.let {
                myLocation.latitude = it
            }

            TempDataStorage.customCoordinates?.longitude?.let {
                myLocation.longitude = it
            }

            val locations = arrayListOf<Restaurants>()

            locations.addAll(getParcelableArrayList(LOCATIONS_KEY))

            val newArray = foundNearLocation(locations)

            // The order follows the Restaurants type's own comparison, applied after every
            // distance has been filled in.
            newArray.sort()

            requireView().findViewById<RecyclerView>(R.id.recyclerView).layoutManager = LinearLayoutManager(context)
            // The adapter receives the coordinates from the arguments, not the possibly overridden
            // myLocation.
            requireView().findViewById<RecyclerView>(R.id.recyclerView).adapter = WorkScheduleAdapter(newArray,
                    getDouble(MY_LONGITUDE_KEY, 0.0), getDouble(MY_LATITUDE_KEY, 0.0))
        }
    }

    /**
     * Writes each restaurant's distance into the item itself and returns the same list, not a
     * copy. A restaurant with null coordinates, or with a null latitude or longitude, throws a
     * NullPointerException through the !! operator.
     */
    private fun foundNearLocation(locations : ArrayList<Restaurants>) : ArrayList<Restaurants> {
        for(item in locations.iterator()) {
            val location = Location("tempLocation")
            location.longitude = item.coordinates?.longitude!!
            location.latitude = item.coordinates?.latitude!!

            item.distance = checkDistance(location)
        }

        return locations
    }

    /**
     * distanceTo gives metres, so dividing by 1000 yields kilometres: 2500 m becomes 2.5.
     */
    private fun checkDistance(toLocation : Location) : Float = (toLocation.distanceTo(myLocation) / 1000)

    override fun setTypefaces() { }

    override fun setLabels() {
        requireView().findViewById<TextView>(R.id.title).text =
                TempDataStorage.localization?.localization?.get("offers.information.working.time")
    }

    @OnClick(R.id.iBackImage) fun back() {
        requireActivity().supportFragmentManager.popBackStack()
    }
}
