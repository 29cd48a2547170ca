/*
 * Shows companies as cards in a RecyclerView, each with name, delivery fee, background and logo
 * images, a cashback badge, an open or closed icon and the distance from a reference point to the
 * company's nearest location. The reference point is read from TempDataStorage once, when the
 * adapter is built, and is also handed to the profile screen on click. addItems appends a page and
 * clear empties the list, while isHasNext decides whether the last card gets the wider bottom
 * margin. The context is captured from the first parent in onCreateViewHolder and is cast to
 * AppCompatActivity throughout binding, so the adapter only works inside such an activity.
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
import android.widget.ImageView
import android.widget.RelativeLayout
import android.widget.TextView

import com.makeramen.roundedimageview.RoundedImageView
import com.squareup.picasso.Picasso

import java.util.Collections

import sylatro.ua.qfer.R
import sylatro.ua.qfer.fragment.CompanyProfileFragment
import sylatro.ua.qfer.response.Company
import sylatro.ua.qfer.response.Restaurants
import sylatro.ua.qfer.utils.Helper
import sylatro.ua.qfer.utils.RoundedTransformation
import sylatro.ua.qfer.utils.TempDataStorage

import jp.wasabeef.picasso.transformations.MaskTransformation

class NearbyCompanyAdapter(var company:ArrayList<Company> = arrayListOf(),
                           var isDelivery:Boolean = false) :
                                                RecyclerView.Adapter<NearbyCompanyAdapter.ViewHolder>() {

    private var context:Context? = null
    /**
     * If no custom coordinates are stored, this stays at Location's default latitude and longitude
     * of 0.0, and every distance is measured from there.
     */
    private val myLocation = Location("myLocation")
    var spanCount = 3
    /**
     * Integer division, so 7 companies with a span of 3 give 2.
     */
    private var rowCount = company.size / spanCount
    /**
     * While true, the last card keeps the ordinary 5dp bottom margin instead of the 16dp one.
     */
    var isHasNext = true

    /**
     * The safe call yields null when customCoordinates is null, and let still runs on that null,
     * which is why each block checks for null before assigning.
     */
    init {
        TempDataStorage.customCoordinates?.latitude.let {
            if (it != null)
                myLocation.latitude = it}

        TempDataStorage.customCoordinates?.longitude.let {
            if (it != null)
                myLocation.longitude = it }
    }

    override fun onCreateViewHolder(parent: ViewGroup?, viewType: Int): ViewHolder {
        // Only the first parent's context is kept, and every later cast to AppCompatActivity
        // relies on it.
        if (context == null)
            context = parent?.context
        return ViewHolder(LayoutInflater.from(parent?.context).inflate(R.layout.nearby_company_item_style, parent, false))
    }

    override fun getItemCount(): Int {
        return company.size
    }

    fun clear() {
        this.company.clear()
        notifyDataSetChanged()
    }

    /**
     * Items are appended, not replaced, and notifyDataSetChanged rebinds every visible card.
     */
    fun addItems(items:ArrayList<Company>){
        company.addAll(items)
        rowCount = company.size / 3
        notifyDataSetChanged()
    }

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {

        (context as AppCompatActivity).runOnUiThread({

            val params = holder.view.layoutParams as RelativeLayout.LayoutParams
            val margin5 = context?.resources?.getDimension(R.dimen.margin_5_dp)?.toInt()
            // Position 0 is checked first, so a single item gets the top 16dp margin and never the
            // bottom one. While more pages are expected, the last item gets the ordinary margins.
            when(position){
                0 -> {
                    val margin16 = context?.resources?.getDimension(R.dimen.margin_16_dp)?.toInt()
                    if (margin16 != null)
                        if (margin5 != null) params.setMargins(margin5, margin16, margin5, margin5)
                }
                company.size.minus(1) -> {
                    if (!isHasNext) {
                        val margin16 = context?.resources?.getDimension(R.dimen.margin_16_dp)?.toInt()
                        if (margin16 != null && margin5 != null)

                            params.setMargins(margin5, margin5, margin5, margin16)
                    } else if (margin5 != null) params.setMargins(margin5, margin5, margin5, margin5)
                }
                else -> { if (margin5 != null) params.setMargins(margin5, margin5, margin5, margin5) }
            }
            holder.view.layoutParams = params
        })

        // From here on, company names the single item and shadows the list property.
        val company = company[position]

        val typeface = TempDataStorage.typefaceSemibold

        holder.companyName.typeface = typeface
        holder.distance.typeface = typeface
        holder.delivery.typeface = typeface

        // delivery fee
        if (company.deliveryFee != null && company.deliveryFee?.length != 0) {
            holder.delivery.text = company.deliveryFee
            holder.delivery.visibility = View.VISIBLE
        }
        else
            holder.delivery.visibility = View.GONE

        Picasso.with(context).load(company.backgroundUrl)
                .placeholder(R.drawable.ic_logo_placeholder)
                .transform(MaskTransformation(context, R.drawable.two_rounded_corners))
                .into(holder.backgroundImage)

        Picasso.with(context).load(company.logoUrl)
                .placeholder(Helper.setRoundedImage(context as AppCompatActivity, R.drawable.ic_logo_placeholder_small, (context as AppCompatActivity).resources.getDimension(R.dimen.round_corner_8)))
                .transform(context?.resources?.getDimension(R.dimen.round_corner)?.toInt()?.let { RoundedTransformation(it, 0) })
                .into(holder.image)

        // Only the exact string "0" hides the badge, so "5" shows "5%" while a value such as "0.0"
        // still shows the badge.
        if (company.maxCashbackRate == "0")
            holder.cashbackBadge.visibility = View.GONE
        else {
            holder.cashbackBadge.visibility = View.VISIBLE
            holder.cashback.typeface = TempDataStorage.typefaceBold
            holder.cashback.text = "${company.maxCashbackRate}%"
        }

        // the company counts as open as soon as one of its locations is open
        var isOpen = false
        // Null entries in the list count as closed.
        for (item in company.locations) {
            isOpen = item?.isOpen ?: false
            if (isOpen)
                break
        }

        when{
            !isOpen -> { holder.distance.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_status_closed_icon, 0, 0, 0) }
            else -> { holder.distance.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_status_icon, 0, 0, 0) }
        }

        holder.companyName.text = company.name

        (context as AppCompatActivity).runOnUiThread(object : Runnable{
            override fun run() {

                // The same nearest location supplies the coordinates passed on click, so the
                // profile opens for the location whose distance the card shows.
                var restaurants = foundNearLocation(company.locations)
                var location = Location("point A")
                // The !! operators throw if the nearest location has no coordinates.
                location.latitude = restaurants.coordinates?.latitude!!
                location.longitude = restaurants.coordinates?.longitude!!
                holder.distance.text = Helper.checkDistance(myLocation, location)

                holder.view.setOnClickListener(object : View.OnClickListener{
                    override fun onClick(view: View?) {
                        // A click does nothing if the id or either coordinate is null.
                        val id = company.id ?: return
                        val latitude = restaurants.coordinates?.latitude ?: return
                        val longitude = restaurants.coordinates?.longitude ?: return

                        // The new fragment is added over the container, the last fragment in the
                        // manager is hidden rather than removed, and the back stack entry lets
                        // back return to it.
                        val fragment = CompanyProfileFragment.newInstance(id,
                                longitude,
                                latitude,
                                holder.distance.text.toString(),
                                myLocation.longitude,
                                myLocation.latitude)

                        (context as AppCompatActivity).supportFragmentManager
                                .beginTransaction()
                                .setCustomAnimations(R.anim.enter_from_left, R.anim.enter_from_right)
                                .add(R.id.container, fragment)
                                .hide((context as AppCompatActivity).supportFragmentManager.fragments.last())
                                .addToBackStack(fragment.tag)
                                .commit()
                    }
                })

            }
        })
    }

    // stores the distance to every location and returns the closest one
    private fun foundNearLocation(locations: ArrayList<Restaurants>): Restaurants{
        // Writes a distance into every Restaurants object in place, and a null entry or missing
        // coordinates throws via !!.
        for (item in locations){
            var help = Location("tempLocation")
            help.longitude = item?.coordinates?.longitude!!
            help.latitude = item?.coordinates?.latitude!!
            item?.distance = checkDistance(help)
        }
        // Collections.min uses the natural ordering of Restaurants and throws on an empty list,
        // and indexOf returns the first element equal to that minimum.
        return locations[locations.indexOf(Collections.min(locations))]
    }

    private fun checkDistance(location: Location): Float {
        // distanceTo returns meters, so dividing by 1000 gives kilometers: 2500 m becomes 2.5.
        return location.distanceTo(myLocation) / 1000
    }

    /**
     * Looks up each card's views once when the card is inflated, so binding only has to set their
     * content.
     */
    class ViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {

        var image = itemView.findViewById<RoundedImageView>(R.id.image)
        var companyName = itemView.findViewById<TextView>(R.id.companyName)
        var distance = itemView.findViewById<TextView>(R.id.distance)
        var view = itemView.findViewById<CardView>(R.id.view)
        var backgroundImage = itemView.findViewById<ImageView>(R.id.backgroundImage)
        var cashbackBadge = itemView.findViewById<RelativeLayout>(R.id.cashbackBadge)
        var cashback = itemView.findViewById<TextView>(R.id.cashback)
        var delivery = itemView.findViewById<TextView>(R.id.delivery)

    }

}
