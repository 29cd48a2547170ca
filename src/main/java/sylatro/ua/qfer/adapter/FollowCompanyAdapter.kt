/*
 * Shows companies as tiles with a logo, a name, an open or closed icon and the distance to the
 * company's nearest location, and opens that company's profile when a tile is tapped. clear and
 * addItems change the backing list in place, and each redraws every row. Binding picks each tile's
 * margins from isDashboard, spanCount, isHasNext and the position. The context is cast to
 * AppCompatActivity to post work on the UI thread and to reach its fragment manager, so it must be
 * one. Distances are measured from a point copied once from TempDataStorage when the adapter is
 * built.
 */
package sylatro.ua.qfer.adapter

import android.content.Context
import android.location.Location
import android.support.v7.app.AppCompatActivity
import android.support.v7.widget.RecyclerView
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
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
import sylatro.ua.qfer.utils.TempDataStorage

class FollowCompanyAdapter(
        var company: ArrayList<Company> = arrayListOf(),
        val context: Context
) : RecyclerView.Adapter<FollowCompanyAdapter.ViewHolder>() {

    /**
     * The view with id view inside this layout must have RelativeLayout.LayoutParams, because
     * binding casts its layout params to that type.
     */
    override fun onCreateViewHolder(parent: ViewGroup?, viewType: Int): FollowCompanyAdapter.ViewHolder {
        val v = LayoutInflater.from(parent?.context)
                .inflate(R.layout.follow_company_item_style, parent, false)
        return ViewHolder(v)
    }

    override fun getItemCount(): Int {
        return company.size
    }


    fun clear() {
        company.clear()
        notifyDataSetChanged()
    }

    /**
     * Appends to the existing items and keeps duplicates; call clear first to replace the list.
     */
    fun addItems(items: ArrayList<Company>) {
        company.addAll(items)
        notifyDataSetChanged()
    }

    /**
     * Chooses between the dashboard and non-dashboard margin sets. spanCount is read only when
     * this is true.
     */
    var isDashboard: Boolean = false

    /**
     * The coordinates are read once, when the adapter is constructed, so later changes to
     * customCoordinates are not seen. Missing coordinates give the point 0.0, 0.0.
     */
    private val myLocation = Location("myLocation").apply {
        latitude = TempDataStorage.customCoordinates?.latitude
                ?: 0.0
        longitude = TempDataStorage.customCoordinates?.longitude
                ?: 0.0
    }

    /**
     * While this is true, the last tile is spaced like a middle one. Only when it is false does it
     * get the wider end margin outside the dashboard.
     */
    var isHasNext: Boolean = true

    var spanCount: Int = 3

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        (context as AppCompatActivity).runOnUiThread {
            with(holder.view) {
                layoutParams = (layoutParams as RelativeLayout.LayoutParams).apply {
                    // For example, a dashboard with spanCount 2 uses margin_26_dp, any other
                    // dashboard span uses margin_15_dp, and outside the dashboard margin_9_dp is
                    // used; this value fills every side not overridden below.
                    val margin: Int =
                        if (isDashboard)
                            if (spanCount == 2) {
                                this@FollowCompanyAdapter.context.resources.getDimension(R.dimen.margin_26_dp)?.toInt()!!
                            } else {
                                this@FollowCompanyAdapter.context.resources.getDimension(R.dimen.margin_15_dp)?.toInt()!!
                            }
                        else this@FollowCompanyAdapter.context.resources.getDimension(R.dimen.margin_9_dp)?.toInt()!!
                    // Outside the dashboard the first and last items get a wider outer margin
                    if (position == 0) {
                        if (isDashboard) {
                            setMargins(margin, margin, margin, margin)
                        } else {
                            setMargins(
                                    this@FollowCompanyAdapter.context.resources.getDimension(R.dimen.margin_21_dp)?.toInt()!!,
                                    margin,
                                    margin,
                                    margin
                            )
                        }
                    } else if (position == company.size - 1)
                        // With a single item, position 0 matches first, so that tile gets the wide
                        // start margin and not the wide end margin.
                        if (!isHasNext) {
                            if (!isDashboard) {
                                setMargins(
                                        margin,
                                        margin,
                                        this@FollowCompanyAdapter.context.resources.getDimension(R.dimen.margin_21_dp)?.toInt()!!,
                                        margin
                                )
                            } else {
                                setMargins(margin, margin, margin, margin)
                            }
                        } else {
                            setMargins(margin, margin, margin, margin)
                        }
                    else {
                        setMargins(margin, margin, margin, margin)
                    }
                }
            }
        }
        val item = company[position]

        with(holder) {
            companyName.typeface = TempDataStorage.typefaceSemibold
            distance.typeface = TempDataStorage.typefaceSemibold

            // Loads the logo as a 96dp square, centre-cropped, and shows the small placeholder
            // until the image arrives.
            Picasso
                .with(context)
                .load(item.logoUrl)
                .resizeDimen(
                    R.dimen.size_96_dp,
                    R.dimen.size_96_dp
                )
                .placeholder(R.drawable.ic_logo_placeholder_small)
                .centerCrop()
                .resizeDimen(R.dimen.size_96_dp, R.dimen.size_96_dp)
                .into(image)

            // A company counts as open if any of its locations has isOpen exactly true. A null
            // isOpen, a null locations list or an empty one shows the closed icon.
            var isOpened = false

            item.locations?.forEach {
                if (it.isOpen == true) {
                    isOpened = true
                    return@forEach
                }
            }

            if (!isOpened) {
                distance.setCompoundDrawablesWithIntrinsicBounds(
                    R.drawable.ic_status_closed_icon,
                    0, 0, 0
                )
            } else
                distance.setCompoundDrawablesWithIntrinsicBounds(
                    R.drawable.ic_status_icon,
                    0, 0, 0
                )

            companyName.text = item.name

            (context).runOnUiThread {
                // item.locations must be non-null and non-empty, and each location needs both
                // coordinates, because foundNearLocation and the lines below dereference them with
                // !!.
                val nextLoc = foundNearLocation(item.locations!!)

                val target: Location = Location("point A").apply {
                    latitude = nextLoc.coordinates?.latitude!!
                    longitude = nextLoc.coordinates?.longitude!!
                }

                val checkedDist = Helper.checkDistance(myLocation, target)

                distance.text = checkedDist
                // The listener is set again on every bind, so a recycled tile opens the company it
                // currently shows and not one it showed before.
                holder.view.setOnClickListener(object : View.OnClickListener {
                    override fun onClick(it: View) {
                        if (
                            item.id != null &&
                            nextLoc.coordinates?.latitude != null &&
                            nextLoc.coordinates?.longitude != null
                        ) {
                            // The distance passed on is the text already shown on the tile, not a
                            // new calculation. Longitude comes before latitude for both points.
                            val fragment =
                                CompanyProfileFragment.newInstance(
                                    item.id!!,
                                    nextLoc.coordinates?.longitude!!,
                                    nextLoc.coordinates?.latitude!!,
                                    holder.distance.text.toString(),
                                    myLocation.longitude,
                                    myLocation.latitude
                                )

                            val transaction = (context).supportFragmentManager
                                .beginTransaction()
                                .setCustomAnimations(
                                    R.anim.enter_from_left,
                                    R.anim.enter_from_right,
                                    R.anim.enter_from_left,
                                    R.anim.enter_from_right
                                )
                                .add(
                                    R.id.container,
                                    fragment
                                )

                            // The fragment list is read before commit, so its last entry is the
                            // fragment already on screen. That fragment is hidden rather than
                            // removed, and popping the back stack shows it again.
                            val fragments = (context).supportFragmentManager.fragments

                            transaction
                                .hide(fragments.last())
                                .addToBackStack(fragment.tag)
                                .commit()
                        }
                    }
                })
            }
        }
    }


    /**
     * Looks up the four child views once per holder so that binding does not search the layout
     * again.
     */
    class ViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        var image: RoundedImageView = itemView.findViewById(R.id.image)
        var companyName: TextView = itemView.findViewById(R.id.companyName)
        var distance: TextView = itemView.findViewById(R.id.distance)
        var view: RelativeLayout = itemView.findViewById(R.id.view)
    }

    /**
     * Writes each location's distance in km from myLocation into that Restaurants object, which
     * changes the company's own list. It then returns the element found by Collections.min, which
     * uses Restaurants' own ordering. indexOf returns the first element equal to that minimum.
     */
    private fun foundNearLocation(locations: ArrayList<Restaurants>): Restaurants {
        locations.forEach {
            it.distance = checkDistance(Location("tempLocation").apply {
                longitude = it.coordinates?.longitude!!
                latitude = it.coordinates?.latitude!!
            })
        }

        return locations[locations.indexOf(Collections.min(locations))]
    }

    private fun checkDistance(location: Location): Float {
        // distanceTo gives metres, so dividing by 1000 gives kilometres; for example, 1500 m
        // becomes 1.5.
        return (location.distanceTo(myLocation) / 1000)
    }

}
