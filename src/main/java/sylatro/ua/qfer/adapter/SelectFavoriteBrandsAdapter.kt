/*
 * Shows companies as logo tiles in a grid and toggles each one in the shared
 * SelectFavoriteBrandsFragment.follows collection. Selection state lives in that collection, not
 * in the adapter: binding reads it to show or hide the check icon, and a click writes to it and
 * then posts FavoriteChanged on the default EventBus. spanCount only affects the tile margins, and
 * addItems appends to the list and redraws the whole grid.
 */
package sylatro.ua.qfer.adapter

import android.content.Context
import android.support.v7.widget.RecyclerView
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.RelativeLayout
import com.makeramen.roundedimageview.RoundedImageView
import com.squareup.picasso.Picasso
import sylatro.ua.qfer.R
import sylatro.ua.qfer.event.FavoriteChanged
import sylatro.ua.qfer.fragment.SelectFavoriteBrandsFragment
import sylatro.ua.qfer.response.Company
import org.greenrobot.eventbus.EventBus

class SelectFavoriteBrandsAdapter(var items: ArrayList<Company> = arrayListOf()) : RecyclerView.Adapter<SelectFavoriteBrandsAdapter.ViewHolder>() {

    private var context: Context? = null
    /**
     * Only the value 2 is checked. Two columns get margin_17_dp on the left, right and bottom, and
     * any other count gets margin_0_dp.
     */
    var spanCount: Int = 3

    override fun onCreateViewHolder(parent: ViewGroup?, viewType: Int): ViewHolder {
        context = parent?.context
        val view = LayoutInflater.from(parent?.context).inflate(R.layout.select_brand_item_style, parent, false)
        return ViewHolder(view)
    }

    override fun getItemCount(): Int {
        return items.size
    }

    fun addItems(items: ArrayList<Company>) {
        this.items.addAll(items)
        notifyDataSetChanged()
    }

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {

        //margin depends on the number of columns
        val lp = holder.view.layoutParams as RelativeLayout.LayoutParams
        // getDimension returns pixels as a float, and toInt truncates it. For example, 17dp at 1.5
        // density gives 25.5, which becomes a 25px margin.
        val margin = context?.resources?.getDimension(if (spanCount == 2) {
            R.dimen.margin_17_dp
        } else {
            R.dimen.margin_0_dp
        })?.toInt()
        // margin is null while context is unset, and then the existing margins are kept.
        if (margin != null) {
            lp.setMargins(margin, 0, margin, margin)
        }
        // Setting the params again makes the view request a new layout with the new margins.
        holder.view.layoutParams = lp

        val company = items[position]

        //set image
        Picasso.with(context)
            .load(company.logoUrl)
            .placeholder(R.drawable.ic_logo_placeholder_small)
            .into(holder.image)

        //check if item is selected
        if (SelectFavoriteBrandsFragment.follows.contains(company.id)) {
            holder.selectIcon.visibility = View.VISIBLE
        } else {
            holder.selectIcon.visibility = View.INVISIBLE
        }

        // A new listener is set on every bind so the closure holds this position's company. A
        // recycled holder therefore never toggles an earlier company.
        holder.view.setOnClickListener(object: View.OnClickListener {
            override fun onClick(v: View?) {
                if (SelectFavoriteBrandsFragment.follows.contains(company.id)) {
                    holder.selectIcon.visibility = View.INVISIBLE
                    // If company.id is null, the icon still flips and the event is still posted,
                    // but follows is left unchanged.
                    company.id?.let { SelectFavoriteBrandsFragment.follows.remove(it) }
                } else {
                    holder.selectIcon.visibility = View.VISIBLE
                    company.id?.let { SelectFavoriteBrandsFragment.follows.add(it) }
                }
                EventBus.getDefault().post(FavoriteChanged())
            }
        })
    }

    class ViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        var image = itemView.findViewById<RoundedImageView>(R.id.image)
        var view = itemView.findViewById<FrameLayout>(R.id.view)
        var selectIcon = itemView.findViewById<ImageView>(R.id.selectIcon)
    }
}
