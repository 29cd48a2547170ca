/*
 * Shows a list of restaurant locations, each row giving its address, today's working hours, its
 * distance from the user and an open or closed status icon. The constructor supplies the rows and
 * the user's position. The delivery time, dine-in style and order type it also takes are only
 * passed on to YourOrderFragment when a row is tapped. onCreateViewHolder keeps the parent's
 * context, which onBindViewHolder then uses for fonts and for the fragment transaction, while
 * checkDistance turns the two positions into a formatted string.
 */
package sylatro.ua.qfer.adapter

import android.content.Context
import android.graphics.Typeface
import android.location.Location
import android.support.v7.app.AppCompatActivity
import android.support.v7.widget.RecyclerView
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import java.util.Formatter
import java.util.Locale
import sylatro.ua.qfer.R
import sylatro.ua.qfer.fragment.YourOrderFragment
import sylatro.ua.qfer.response.Restaurants
import sylatro.ua.qfer.utils.Helper
import sylatro.ua.qfer.utils.TempDataStorage

class LocationsAdapter(var locations: ArrayList<Restaurants> = arrayListOf(),
                       var myLocation: Location,
                       val deliveryTime: Int,
                       val isOldStyleDineIn: Boolean,
                       val orderType: String) : RecyclerView.Adapter<LocationsAdapter.ViewHolder>() {

    /**
     * Set from the parent in onCreateViewHolder, which RecyclerView calls before binding, so
     * onBindViewHolder can load asset fonts and reach the hosting activity.
     */
    private var context: Context? = null

    override fun onCreateViewHolder(parent: ViewGroup?, viewType: Int): ViewHolder {
        this.context = parent?.context
        val itemView = LayoutInflater.from(parent?.context).inflate(R.layout.location_item_style, parent, false)
        return ViewHolder(itemView)
    }

    override fun getItemCount(): Int {
        return locations.size
    }

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        val item = locations[position]
        val fontAddress = Typeface.createFromAsset(context?.assets, "OpenSans-Bold.otf")
        holder.address.typeface = fontAddress

        val fontDetails = Typeface.createFromAsset(context?.assets, "OpenSans-Semibold.otf")
        holder.distance.typeface = fontDetails
        holder.workTime.typeface = fontDetails
        holder.address.text = item.address
        // The helper's result is cast to String, so the cast throws if it returns anything else,
        // and workTime must be non-null for the !! to pass.
        holder.workTime.text = Helper.checkTodayWorkTime(item.workTime!!, false) as String
        val location = Location("item")
        // Both coordinates must be present or the !! throws; the row's point is wrapped in a
        // Location so that distanceTo can be used on it.
        location.longitude = item.coordinates?.longitude!!
        location.latitude = item.coordinates?.latitude!!
        holder.distance.text = checkDistance(location)
        // A missing isOpen flag counts as closed and picks the closed icon.
        val isWorking = item.isOpen ?: false
        if (!isWorking) {
            holder.distance.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_status_closed_icon, 0, 0, 0)
        } else {
            holder.distance.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_status_icon, 0, 0, 0)
        }

        holder.item.setOnClickListener {
            if (item.id != null && item.address != null) {
                // The distance passed on is the text already shown in the row. Using replace with
                // addToBackStack lets Back return to this list, and the context must be an
                // AppCompatActivity for the cast to succeed.
                val yourOrderFragment = YourOrderFragment
                        .newInstance(item.id as Int, orderType, isOldStyleDineIn, holder.distance.text.toString(), item.address!!, deliveryTime, isWorking)
                (context as AppCompatActivity).supportFragmentManager.beginTransaction()
                        .setCustomAnimations(R.anim.enter_from_left, R.anim.enter_from_right)
                        .replace(android.R.id.content, yourOrderFragment).addToBackStack(yourOrderFragment.tag).commit()
            }
        }
    }

    // Distance in miles for US and Canada, in kilometres elsewhere
    private fun checkDistance(location: Location?): String {
        return if(myLocation == null) {
            ""
        } else {
            // distanceTo gives metres, so 3218 m shows as 2.00 mi for the US and Canada (3218 /
            // 1609) or as 3.22 km elsewhere, with the decimal mark taken from the default locale.
            val delta = location!!.distanceTo(myLocation)
            val country = TempDataStorage.country
            if(country?.code == "US" || country?.code == "CA") {
                Formatter(StringBuilder(), Locale.getDefault()).format("%.2f mi", delta / 1609).toString()
            } else {
                Formatter(StringBuilder(), Locale.getDefault()).format("%.2f km", delta / 1000).toString()
            }
        }
    }

    class ViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        val address: TextView = itemView.findViewById(R.id.address)
        val distance: TextView = itemView.findViewById(R.id.distance)
        val workTime: TextView = itemView.findViewById(R.id.workTime)
        val item: View  = itemView
    }
}
