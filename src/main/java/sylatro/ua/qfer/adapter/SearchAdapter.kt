/*
 * Binds a list of companies into search result rows. Each row shows the company's logo and name,
 * plus the address, distance and today's hours of one location chosen by foundNearLocation
 * relative to the user location given at construction. onCreateViewHolder captures the parent's
 * context, which onBindViewHolder and showFragment later cast to AppCompatActivity, so the list
 * must be hosted in such an activity. Tapping the logo, the address or a dine-in, takeaway or
 * delivery button either opens a maps chooser or replaces the activity's content with a fragment
 * through showFragment. addItems appends companies not already present, and clear empties the
 * list; both refresh every row.
 */
package sylatro.ua.qfer.adapter

import android.content.Context
import android.content.Intent
import android.graphics.Typeface
import android.location.Location
import android.net.Uri
import android.support.v4.app.Fragment
import android.support.v7.app.AppCompatActivity
import android.support.v7.widget.RecyclerView
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.inputmethod.InputMethodManager
import android.widget.ImageView
import android.widget.TextView

import com.amplitude.api.Amplitude
import com.squareup.picasso.Picasso

import java.util.Collections

import sylatro.ua.qfer.R
import sylatro.ua.qfer.fragment.CompanyProfileFragment
import sylatro.ua.qfer.fragment.DeliveryMapFragment
import sylatro.ua.qfer.fragment.LocationsFragment
import sylatro.ua.qfer.fragment.YourOrderFragment
import sylatro.ua.qfer.response.Company
import sylatro.ua.qfer.response.Restaurants
import sylatro.ua.qfer.utils.Helper
import sylatro.ua.qfer.utils.RoundedTransformation
import sylatro.ua.qfer.utils.TempDataStorage

class SearchAdapter(var companies: ArrayList<Company> = ArrayList<Company>(), private val myLocation: Location)
    : RecyclerView.Adapter<SearchAdapter.ViewHolder>() {

    /**
     * Set only in onCreateViewHolder, so it is null until the first holder is created; binding and
     * fragment navigation read it afterwards.
     */
    private var context: Context? = null

    /**
     * Caches the row's views once per holder so rebinding does not repeat findViewById lookups.
     */
    class ViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {

        var image = itemView.findViewById<ImageView>(R.id.image)

        var restaurantName = itemView.findViewById<TextView>(R.id.restaurantName)
        var address = itemView.findViewById<TextView>(R.id.address)
        var distance = itemView.findViewById<TextView>(R.id.distance)

        var today = itemView.findViewById<TextView>(R.id.today)

        var dineIn = itemView.findViewById<TextView>(R.id.dineIn)
        var takeaway = itemView.findViewById<TextView>(R.id.takeaway)
        var delivery = itemView.findViewById<TextView>(R.id.delivery)


    }

    override fun onCreateViewHolder(parent: ViewGroup?, viewType: Int): ViewHolder {

        context = parent?.context
        val view = LayoutInflater.from(parent?.context).inflate(R.layout.search_item_style, parent, false)
        return ViewHolder(view)
    }

    /**
     * Keeps existing order and appends only companies for which contains, and thus Company
     * equality, finds no match, so a repeated page of results adds nothing. Each check scans the
     * whole current list.
     */
    fun addItems(companies: ArrayList<Company>) {
        companies.forEach {
            if (!this.companies.contains(it)) this.companies.add(it)
        }
        notifyDataSetChanged()
    }

    fun clear() {
        companies.clear()
        this.notifyDataSetChanged()
    }

    override fun getItemCount() = companies.size


    override fun onBindViewHolder(holder: ViewHolder, position: Int) {

        // Button labels come from the shared localization map on every bind; a missing map or key
        // leaves the label null.
        val localization = TempDataStorage.localization

        holder.delivery.text = localization?.localization?.get("pay.delivery.label")
        holder.dineIn.text = localization?.localization?.get("pay.dine.in.label")
        holder.takeaway.text = localization?.localization?.get("pay.takeaway.label")


        // Both typefaces are created from assets on each bind, with the captured context.
        val nameFont = Typeface.createFromAsset(context?.assets, "OpenSans-Bold.otf")
        holder.restaurantName.typeface = nameFont

        val font = Typeface.createFromAsset(context?.assets, "OpenSans-Semibold.otf")
        holder.address.typeface = font
        holder.distance.typeface = font
        holder.today.typeface = font
        holder.dineIn.typeface = font
        holder.takeaway.typeface = font
        holder.delivery.typeface = font

        val company = companies[position]

        // The placeholder and the loaded logo both get rounded corners sized by
        // R.dimen.round_corner; the casts require the context to be an AppCompatActivity.
        Picasso
                .with(context)
                .load(company.logoUrl)
                .placeholder(Helper.setRoundedImage(context as AppCompatActivity,
                        R.drawable.ic_logo_placeholder_small,
                        (context as AppCompatActivity).resources.getDimension(R.dimen.round_corner)))
                .transform(context?.resources?.getDimension(R.dimen.round_corner)?.toInt()?.let {
                    RoundedTransformation(it, 0)
                })
                .into(holder.image)

        holder.restaurantName.text = company.name

        // Every location of the company must have coordinates and the list must not be empty, or
        // foundNearLocation throws.
        val restaurant = foundNearLocation(company.locations)

        holder.address.text = restaurant.address


        // Builds a Location only to measure the user-to-restaurant distance; the provider string
        // has no other use here.
        val location = Location("point A")
        location.longitude = restaurant.coordinates?.longitude!!
        location.latitude = restaurant.coordinates?.latitude!!

        holder.distance.text = Helper.checkDistance(myLocation, location)

        // The chosen location must have work hours; the helper's result is cast to String for the
        // row text.
        val workTime = restaurant.workTime!!
        holder.today.text = Helper.checkTodayWorkTime(workTime, false) as String

        // The closed icon is chosen only when today's text equals the localized closed-now label
        // exactly; any other text, including a missing label, gets the normal status icon.
        if (holder.today.text == TempDataStorage.localization?.localization?.get("pay.location.closed.now")) {
            holder.distance.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_status_closed_icon, 0, 0, 0);
        } else {
            holder.distance.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_status_icon, 0, 0, 0);
        }

        // Each service flag must be non-null. An unsupported service greys its button and disables
        // it, so its click listener below never fires.
        if (company.isDelivery!!) {
            holder.delivery.setBackgroundResource(R.drawable.ic_buttons_background_2)
            holder.delivery.isEnabled = true
        } else {
            holder.delivery.setBackgroundResource(R.drawable.ic_buttons_background_inactive)
            holder.delivery.isEnabled = false
        }

        if (company.isDineIn!!) {
            holder.dineIn.isEnabled = true
            holder.dineIn.setBackgroundResource(R.drawable.ic_buttons_background_0)
        } else {
            holder.dineIn.setBackgroundResource(R.drawable.ic_buttons_background_inactive)
            holder.dineIn.isEnabled = false
        }

        if (company.isTakeaway!!) {
            holder.takeaway.isEnabled = true
            holder.takeaway.setBackgroundResource(R.drawable.ic_buttons_background_1)
        } else {
            holder.takeaway.setBackgroundResource(R.drawable.ic_buttons_background_inactive)
            holder.takeaway.isEnabled = false
        }

        // The profile fragment gets the nearest location's coordinates, the distance text already
        // shown in the row and the user's position. Nothing happens if the id or either coordinate
        // is null.
        holder.image.setOnClickListener {


            val companyId = company.id
            val lat = restaurant.coordinates?.latitude
            val lng = restaurant.coordinates?.longitude

            if (companyId != null && lat != null && lng != null) {

                val distance = holder.distance.text.toString()

                val mFragment = CompanyProfileFragment.newInstance(companyId,
                        lng, lat, distance,
                        myLocation.longitude, myLocation.latitude)
                showFragment(mFragment, holder.itemView)
            }
        }

        holder.address.setOnClickListener {

            // Opens any installed map app at the location, for example lat 50.45, lng 30.52 gives
            // "geo:50.45,30.52?q=50.45,30.52".
            context?.startActivity(Intent.createChooser(Intent(android.content.Intent.ACTION_VIEW,
                    Uri.parse("geo:${restaurant.coordinates?.latitude},${restaurant.coordinates?.longitude}?q=${restaurant.coordinates?.latitude},${restaurant.coordinates?.longitude}")), "Choose app"))
        }



        holder.dineIn.setOnClickListener {

            // With several locations the user first picks one in LocationsFragment. With a single
            // location the order screen opens directly for the location found by
            // foundNearLocation.
            if (company.locations!!.size > 1) {

                Amplitude.getInstance().logEvent("Click_Dine_In_From_Search_View")

                val companyId = company.id
                val currency = company.processingTime

                if (companyId != null && currency != null) {
                    val oldStyleDineIn = company.isOldStyleDineIn
                    val mFragment = LocationsFragment.newInstance(companyId, "DINEIN", oldStyleDineIn,
                            myLocation.longitude, myLocation.latitude, currency)
                    showFragment(mFragment, holder.itemView)
                }


            } else {

                val locationId = restaurant.id
                val currency = company.processingTime
                val address = restaurant.address
                if (locationId != null && currency != null && address != null) {

                    // Dine-in takes the open state from the location's isOpen, treating null as
                    // closed.
                    val isOpen = restaurant.isOpen ?: false
                    val oldStyleDineIn = company.isOldStyleDineIn

                    val mFragment = YourOrderFragment.newInstance(locationId, "DINEIN", oldStyleDineIn, holder.distance.text.toString(),
                            address, currency, isOpen, company.name)
                    showFragment(mFragment, holder.itemView)
                }
            }
        }

        holder.delivery.setOnClickListener {

            Amplitude.getInstance().logEvent("Click_Delivery_From_Search_View")

            val storeId = company.id
            if (storeId != null) {

                // The delivery map is centred on the user's location given to the adapter.
                var lng = 0.0
                var lat = 0.0
                if (myLocation != null) {
                    lng = myLocation.longitude
                    lat = myLocation.latitude
                } else {
                    lat = TempDataStorage.country?.coordinates?.latitude ?: 0.0
                    lng = TempDataStorage.country?.coordinates?.longitude ?: 0.0
                }

                val mFragment = DeliveryMapFragment.newInstance(storeId, lng, lat)
                showFragment(mFragment, holder.itemView)
            }
        }

        holder.takeaway.setOnClickListener {

            // Mirrors dine-in, except that the multi-location path also requires the nearest
            // location to have an address.
            if (company.locations!!.size > 1) {

                Amplitude.getInstance().logEvent("Click_Takeaway_From_Search_View")

                val companyId = company.id
                if (companyId != null) {

                    val currency = company.processingTime
                    if (currency != null) {

                        if (restaurant.address != null) {

                            val oldStyleDineIn = company.isOldStyleDineIn

                            val mFragment = LocationsFragment.newInstance(companyId, "TAKEAWAY", oldStyleDineIn,
                                    myLocation.longitude, myLocation.latitude, currency)

                            showFragment(mFragment, holder.itemView)
                        }
                    }
                }

            } else {

                val locationId = restaurant.id
                val currency = company.processingTime
                val address = restaurant.address
                if (locationId != null && currency != null && address != null) {

                    // Takeaway takes the open state from the company's acceptingOrders instead of
                    // the location, treating null as false.
                    val isOpen = company.acceptingOrders == true
                    val oldStyleDineIn = company.isOldStyleDineIn


                    val mFragment = YourOrderFragment.newInstance(locationId, "TAKEAWAY", oldStyleDineIn, holder.distance.text.toString(),
                            address, currency, isOpen, company.name)
                    showFragment(mFragment, holder.itemView)
                }
            }
        }
    }

    /**
     * Hiding the keyboard is best-effort: any failure, such as a null context, is printed and
     * navigation still proceeds. The fragment then replaces the whole activity content and is
     * added to the back stack, so Back returns to the search list.
     */
    private fun showFragment(fragment: Fragment, view: View?) {

        try {
            val imm = context?.getSystemService(
                    Context.INPUT_METHOD_SERVICE) as InputMethodManager
            imm.hideSoftInputFromWindow(view?.windowToken, 0)
        } catch (e: Exception) {
            e.printStackTrace()
        }

        (context as AppCompatActivity).supportFragmentManager
                .beginTransaction()
                .setCustomAnimations(R.anim.enter_from_left, R.anim.enter_from_right)
                .replace(android.R.id.content, fragment)
                .addToBackStack(fragment.tag)
                .commit()
    }

    // Stores each location's distance to the user and returns the nearest one
    private fun foundNearLocation(locations: ArrayList<Restaurants>): Restaurants {

        // Writes the computed distance into each Restaurants object, so the shared objects keep it
        // after this call.
        locations.forEach {

            val location = Location("tempLocation")
            location.longitude = it.coordinates?.longitude!!
            location.latitude = it.coordinates?.latitude!!

            val distance = checkDistance(location)
            it.distance = distance
        }

        // Collections.min uses the natural ordering of Restaurants, so which location counts as
        // nearest depends on its compareTo. indexOf returns the first element equal to that
        // minimum.
        return locations[locations.indexOf(Collections.min(locations))]
    }

    private fun checkDistance(location: Location): Float {

        // distanceTo returns metres, so dividing by 1000 gives kilometres, for example 2500 m
        // becomes 2.5.
        return location.distanceTo(myLocation) / 1000
    }
}
