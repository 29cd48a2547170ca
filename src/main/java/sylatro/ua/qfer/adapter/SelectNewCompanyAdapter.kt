/*
 * Shows companies as logo tiles and keeps the chosen ids in the adapter's own selectedCompanies
 * list. Each tap toggles one id and pushes the list through the PublishSubject sub. The context is
 * captured only once, in the first onCreateViewHolder. onBindViewHolder casts it to
 * AppCompatActivity for the placeholder, so the hosting RecyclerView must have an
 * AppCompatActivity context.
 */
package sylatro.ua.qfer.adapter

import android.content.Context
import android.graphics.drawable.Drawable
import android.support.v7.app.AppCompatActivity
import android.support.v7.widget.RecyclerView
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.RelativeLayout
import com.squareup.picasso.Picasso
import sylatro.ua.qfer.R
import sylatro.ua.qfer.response.Company
import sylatro.ua.qfer.utils.Helper
import sylatro.ua.qfer.utils.RoundedTransformation
import rx.subjects.PublishSubject

class SelectNewCompanyAdapter(var items: ArrayList<Company> = arrayListOf())  : RecyclerView.Adapter<SelectNewCompanyAdapter.ViewHolder>() {

    private var context: Context? = null
    var spanCount: Int = 3
    /**
     * Holds company ids. Here, remove with an Int removes that value, not the element at that
     * index.
     */
    var selectedCompanies = arrayListOf<Int>()
    /**
     * A PublishSubject only sends to observers that are already subscribed. It sends the same list
     * object every time, so an observer holding it will also see later toggles.
     */
    var sub = PublishSubject.create<ArrayList<Int>>()

    override fun onCreateViewHolder(parent: ViewGroup?, viewType: Int): ViewHolder {
        if (context == null) {
            context = parent?.context
        }
        val view = LayoutInflater.from(parent?.context).inflate(R.layout.add_company_item_style, parent, false)
        return ViewHolder(view)
    }

    fun addItems(items: ArrayList<Company>) {
        this.items.addAll(items)
        notifyDataSetChanged()
    }

    override fun getItemCount(): Int {
        return items.size
    }

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        val company = items[position]
        // The icon is set from selectedCompanies on every bind, so a recycled holder shows the
        // current state of its new company.
        holder.selectIcon.setImageResource(if (selectedCompanies.contains(company.id)) R.drawable.ic_selected else R.drawable.ic_add_company_icon)
        // The placeholder and the loaded logo are both rounded with the round_corner dimension,
        // and fit() scales the image to the ImageView's measured size.
        Picasso
            .with(this.context)
            .load(company.logoUrl)
            .placeholder(Helper.setRoundedImage(this.context as AppCompatActivity, R.drawable.ic_logo_placeholder_small, (this.context as AppCompatActivity).resources.getDimension(R.dimen.round_corner)) as Drawable).transform(this.context?.resources?.getDimension(R.dimen.round_corner)?.let { RoundedTransformation(it.toInt(), 0) })
            .fit()
            .into(holder.image)
        // The listener is rebound per position, and its closure captures company, so a toggle
        // always affects the tile's current company.
        holder.view.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View?) {
                if (selectedCompanies.contains(company.id)) {
                    holder.selectIcon.setImageResource(R.drawable.ic_add_company_icon)
                    company.id?.let { selectedCompanies.remove(it) }
                } else {
                    holder.selectIcon.setImageResource(R.drawable.ic_selected)
                    company.id?.let { selectedCompanies.add(it) }
                }

                sub.onNext(selectedCompanies)
            }
        })
    }

    class ViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        var image = itemView.findViewById<ImageView>(R.id.image)
        var view = itemView.findViewById<RelativeLayout>(R.id.view)
        var selectIcon = itemView.findViewById<ImageView>(R.id.selectIcon)
    }
}
