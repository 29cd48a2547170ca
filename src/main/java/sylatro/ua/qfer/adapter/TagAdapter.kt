/*
 * Binds a list of Tag items into RecyclerView rows, showing each title in an asset font and
 * loading each image with Picasso. onCreateViewHolder captures the context, and onBindViewHolder
 * reuses it for resources, assets and fragment transactions, so holders must be created before
 * binding. A tap depends on isSearchFragment. When it is false, a SearchFragment for the tag and
 * the stored coordinates opens over the screen. When it is true, the tapped id becomes
 * selectedTagId, is reported through tagClicked, and every row is rebound.
 */
package sylatro.ua.qfer.adapter

import android.content.Context
import android.graphics.Typeface
import android.support.v4.app.Fragment
import android.support.v7.app.AppCompatActivity
import android.support.v7.widget.RecyclerView
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.RelativeLayout
import android.widget.TextView

import com.squareup.picasso.Picasso

import sylatro.ua.qfer.R
import sylatro.ua.qfer.fragment.SearchFragment
import sylatro.ua.qfer.fragment.TagClicked
import sylatro.ua.qfer.response.Tag

class TagAdapter(var items: ArrayList<Tag> = ArrayList(),
                 var longtitude: Double,
                 var latitude: Double,
                 var isSearchFragment: Boolean = false,
                 var selectedTagId: Int? = 0,
                 var tagClicked: TagClicked? = null
) : RecyclerView.Adapter<TagAdapter.ViewHolder>() {

    /**
     * Set from the parent in onCreateViewHolder and stays null until the first holder is created.
     */
    private var context: Context? = null

    override fun onCreateViewHolder(parent: ViewGroup?, viewType: Int): ViewHolder
            = ViewHolder(LayoutInflater.from(parent?.context).inflate(R.layout.tag_item_style, parent, false)).let{
        context = parent?.context
        it
    }

    override fun getItemCount(): Int = items.size

    /**
     * Sets the selection to 0 and rebinds every row, so in search mode a row stays marked only if
     * its id is 0.
     */
    fun clearSelectedTagId(){
        selectedTagId = 0
        notifyDataSetChanged()
    }

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {

        (context as AppCompatActivity).runOnUiThread(object: Runnable{
            // The first row gets the 21dp margin on its left and the last row gets it on its
            // right; other rows get 5dp on all sides. With a single item, position 0 takes the
            // first branch, so its right margin is 5dp.
            override fun run() {
                val view = holder.view
                var params: RelativeLayout.LayoutParams = view.layoutParams as RelativeLayout.LayoutParams
                val margin5 = context?.resources?.getDimension(R.dimen.margin_5_dp)?.toInt()

                // The first and last items get a wider outer margin
                if (position == 0) {
                    val margin21 = context?.resources?.getDimension(R.dimen.margin_21_dp)?.toInt()
                    if (margin5 !=null && margin21 !=null){
                        params.setMargins(margin21, margin5, margin5, margin5)
                    }
                } else if (position == items.size - 1) {
                    val margin21 = context?.resources?.getDimension(R.dimen.margin_21_dp)?.toInt()
                    if (margin5 !=null && margin21 !=null){
                        params.setMargins(margin5, margin5, margin21, margin5)
                    }
                } else{
                    if (margin5 !=null){
                        params.setMargins(margin5, margin5, margin5, margin5)
                    }
                }
                // Reassigning layoutParams makes the view apply the changed margins.
                view.layoutParams = params
            }
        })

        val item = items[position]

        // The font is loaded from assets again on every bind.
        val typeface = Typeface.createFromAsset(context?.assets, "OpenSans-Semibold.otf")
        holder.label.typeface = typeface
        holder.label.text = item.title
        Picasso.with(context).load(item.imageUrl).into(holder.icon)

        if (isSearchFragment){
            val id = item.id
            // Visibility is set in both branches, so a recycled row does not keep a mark from its
            // earlier item.
            if (selectedTagId == null || (!id.equals(selectedTagId))){
                holder.selected.visibility = View.GONE
            } else {
                holder.selected.visibility = View.VISIBLE
            }
        }

        holder.view.setOnClickListener(object: View.OnClickListener {
            override fun onClick(view: View) {
                if (!isSearchFragment) {
                    // Adds the new fragment over the content view and hides the last fragment in
                    // the manager; the back stack entry lets Back restore it.
                    val fragment: Fragment = SearchFragment.newInstance(longtitude, latitude, item.id)
                    (context as AppCompatActivity).supportFragmentManager.beginTransaction()
                            .add(android.R.id.content, fragment)
                            .hide((context as AppCompatActivity).supportFragmentManager.fragments.last())
                            .addToBackStack(fragment.tag)
                            .commit()
                } else{
                    selectedTagId = item.id
                    tagClicked?.clicked(item.id)
                    // Rebinding all rows clears the old mark and shows the new one.
                    notifyDataSetChanged()
                }
            }
        })
    }

    class ViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        var selected = itemView.findViewById<ImageView>(R.id.selected)
        var icon = itemView.findViewById<ImageView>(R.id.icon)
        var label = itemView.findViewById<TextView>(R.id.label)
        var view = itemView.findViewById<RelativeLayout>(R.id.view)
    }

}
