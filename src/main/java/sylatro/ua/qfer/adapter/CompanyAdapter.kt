/*
 * Binds a list of Company records to card views in a RecyclerView, showing name, logo, background,
 * delivery fee, cashback badge, open or closed status and distance to the company's nearest
 * location. The context is captured by the first onCreateViewHolder call and reused by
 * onBindViewHolder, which casts it to AppCompatActivity. Distances are measured by
 * foundNearLocation against myLocation, which is fixed at construction from TempDataStorage.
 * Tapping a card adds a CompanyProfileFragment to the activity's container, hides the current top
 * fragment and adds the change to the back stack.
 */
package sylatro.ua.qfer.adapter

import android.content.Context
import android.location.Location
import android.support.v7.app.AppCompatActivity
import android.support.v7.widget.CardView
import android.support.v7.widget.RecyclerView
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.RelativeLayout
import android.widget.TextView

import com.makeramen.roundedimageview.RoundedImageView
import com.squareup.picasso.Picasso

import java.util.ArrayList
import java.util.Collections

import sylatro.ua.qfer.R
import sylatro.ua.qfer.fragment.CompanyProfileFragment
import sylatro.ua.qfer.response.Company
import sylatro.ua.qfer.response.Restaurants
import sylatro.ua.qfer.utils.Helper
import sylatro.ua.qfer.utils.TempDataStorage

class CompanyAdapter(var company: ArrayList<Company> = ArrayList(), var isDelivery: Boolean = false) : RecyclerView.Adapter<CompanyAdapter.ViewHolder>() {
    /**
     * Stays null until onCreateViewHolder sets it, so binding depends on at least one holder
     * having been created.
     */
    private var context: Context? = null
    /**
     * Together with isHasNext, this only decides the last card's right margin.
     */
    var isNearby: Boolean = false
    var isHasNext: Boolean = true

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        (context as AppCompatActivity).runOnUiThread {
            val mp = holder.view.layoutParams as RelativeLayout.LayoutParams
            val interval = context?.resources?.getDimension(R.dimen.margin_5_dp)?.toInt()
            // when takes the first branch that matches, so with a single item position 0 wins and
            // the last-item rule is never applied.
            when (position) {
                0 -> context?.resources?.run {
                    val left = getDimension(R.dimen.margin_21_dp).toInt()
                    interval?.let { mp.setMargins(left, it, it, it) }
                }
                // The last card gets the wider right margin only when no further page follows and
                // nearby mode is off; otherwise it gets the plain interval on all sides.
                company.size - 1 -> if (!isHasNext && !isNearby) context?.resources?.run {
                    val right = getDimension(R.dimen.margin_21_dp).toInt()
                    interval?.let { mp.setMargins(it, it, right, it) }
                } else interval?.let { mp.setMargins(it, it, it, it) }
                else -> interval?.let { mp.setMargins(it, it, it, it) }
            }
            holder.view.layoutParams = mp
        }
        // From here on, company names the bound item and shadows the list property.
        val company = company[position]
        holder.companyName.typeface = TempDataStorage.typefaceSemibold
        // A company with no open location, including one with an empty list, gets the closed icon.
        val isOpen = company.locations.any { it?.isOpen ?: false }
        if (!isOpen) holder.distance.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_status_closed_icon, 0, 0, 0)
        else holder.distance.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_status_icon, 0, 0, 0)
        // A null or empty fee hides the label; because holders are reused, GONE must be set
        // explicitly here.
        company.deliveryFee?.let {
            if (!it.isEmpty()) {
                holder.delivery.text = it
                holder.delivery.visibility = View.VISIBLE
            } else holder.delivery.visibility = View.GONE
        } ?: run { holder.delivery.visibility = View.GONE }
        holder.distance.typeface = TempDataStorage.typefaceSemibold
        holder.delivery.typeface = TempDataStorage.typefaceSemibold
        Picasso.with(context)
                .load(company.logoUrl)
                .resizeDimen(R.dimen.size_60_dp, R.dimen.size_60_dp)
                .placeholder(Helper.setRoundedImage(context as AppCompatActivity, R.drawable.ic_logo_placeholder_small, (context as AppCompatActivity).resources.getDimension(R.dimen.round_corner_7)))
                .into(holder.image)
        Picasso.with(context)
                .load(company.backgroundUrl)
                .placeholder(R.drawable.ic_logo_placeholder)
                .into(holder.background)
        holder.companyName.text = company.name
        // Only the exact string "0" hides the badge; for example, "15" is shown as "15%".
        if (company.maxCashbackRate == "0") holder.cashbackBadge.visibility = View.GONE
        else {
            holder.cashbackBadge.visibility = View.VISIBLE
            holder.cashback.typeface = TempDataStorage.typefaceBold
            holder.cashback.text = "${company.maxCashbackRate}%"
        }
        (context as AppCompatActivity).runOnUiThread {
            // This throws if the company has no locations or if a location lacks coordinates, and
            // the exception leaves onBindViewHolder.
            val restaurants = foundNearLocation(company.locations)
            val pointB = Location("point A")
            pointB.latitude = restaurants.coordinates?.latitude ?: throw NullPointerException()
            pointB.longitude = restaurants.coordinates?.longitude ?: throw NullPointerException()
            holder.distance.text = Helper.checkDistance(myLocation, pointB)
            holder.view.setOnClickListener {
                // The tap does nothing unless the id and both coordinates are non-null.
                company.id?.let { id ->
                    restaurants.coordinates?.let { coordinates ->
                        coordinates.latitude?.let { latitude ->
                            restaurants.coordinates?.let { coordinates ->
                                coordinates.longitude?.let { longitude ->
                                    CompanyProfileFragment.newInstance(id, longitude, latitude, holder.distance.text.toString(), myLocation.longitude, myLocation.latitude).run {
                                        (this@CompanyAdapter.context as AppCompatActivity)
                                                .supportFragmentManager
                                                .beginTransaction()
                                                .setCustomAnimations(R.anim.enter_from_left, R.anim.enter_from_right)
                                                .add(R.id.container, this)
                                                .hide((this@CompanyAdapter.context as AppCompatActivity).supportFragmentManager.fragments.last())
                                                .addToBackStack(this.tag)
                                                .commit()
                                    }
                                }
                            }
                        }
                    }
                }
            }
        }
    }

    override fun getItemCount() = company.size

    override fun onCreateViewHolder(parent: ViewGroup?, viewType: Int): ViewHolder {
        // Kept from the first parent only and then reused for every later bind.
        if (context == null) this.context = parent?.context
        return ViewHolder(LayoutInflater.from(parent?.context).inflate(R.layout.company_item_style, parent, false))
    }

    /**
     * Looks each child view up once per inflated card, so binding does not search the layout
     * again.
     */
    class ViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        var background: RoundedImageView = itemView.findViewById(R.id.backgroundImage)
        var image: RoundedImageView = itemView.findViewById(R.id.image)
        var companyName: TextView = itemView.findViewById(R.id.companyName)
        var delivery: TextView = itemView.findViewById(R.id.delivery)
        var distance: TextView = itemView.findViewById(R.id.distance)
        var view = itemView.findViewById(R.id.view) as CardView
        var cashbackBadge: RelativeLayout = itemView.findViewById(R.id.cashbackBadge)
        var cashback = itemView.findViewById(R.id.cashback) as TextView
    }

    /**
     * Declared before init, so it already exists when init copies in the coordinates; later
     * changes to TempDataStorage are not picked up.
     */
    val myLocation = Location("myLocation")

    init {
        // If customCoordinates or one of its values is null, that field keeps Location's default.
        TempDataStorage.customCoordinates?.latitude?.let { myLocation.latitude = it }
        TempDataStorage.customCoordinates?.longitude?.let { myLocation.longitude = it }
    }

    // Stores each location's distance (km) from myLocation and returns the nearest one
    internal fun foundNearLocation(locations: ArrayList<Restaurants>): Restaurants {
        // map serves only to write each location's distance; the list it returns is discarded.
        locations.map { it ->
            it.distance = Location("tempLocation").run {
                longitude = it.coordinates?.longitude ?: throw NullPointerException()
                latitude = it.coordinates?.latitude ?: throw NullPointerException()
                checkDistance(this)
            }
        }
        // The pick depends on the natural ordering of Restaurants via Collections.min; indexOf
        // then returns the first equal element.
        return locations[locations.indexOf(Collections.min(locations))]
    }

    private fun checkDistance(destination: Location): Float {
        // distanceTo returns metres, so 2500 m gives 2.5.
        return destination.distanceTo(myLocation) / 1000
    }
}
