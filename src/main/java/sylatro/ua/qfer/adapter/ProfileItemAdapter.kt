/*
 * Binds a list of label strings into RecyclerView rows, pairing each position with a fixed icon by
 * index and showing a badge only on the history row. onCreateViewHolder stores the parent's
 * context, and onBindViewHolder later uses it to load the typeface, so binding depends on a holder
 * having been created first. Each ViewHolder forwards its clicks to one listener kept in the
 * companion object, which setOnItemClickListener sets.
 */
package sylatro.ua.qfer.adapter

import android.content.Context
import android.graphics.Typeface
import android.support.v7.widget.RecyclerView
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import sylatro.ua.qfer.R
import sylatro.ua.qfer.utils.TempDataStorage

class ProfileItemAdapter(private var items: ArrayList<String>) : RecyclerView.Adapter<ProfileItemAdapter.ViewHolder>() {

    /**
     * Icons are matched to rows by index, so the first six labels must be in the same order as
     * these drawables.
     */
    private val icons = listOf(
        R.drawable.ic_history_icon,
        R.drawable.ic_invite_icon,
        R.drawable.ic_promo_icon,
        R.drawable.ic_support_icon,
        R.drawable.ic_case_icon,
        R.drawable.ic_card
    )
    private var context: Context? = null

    override fun onCreateViewHolder(parent: ViewGroup?, viewType: Int): ProfileItemAdapter.ViewHolder {
        context = parent?.context
        val view = LayoutInflater.from(parent?.context).inflate(R.layout.profile_item_style, parent, false)
        return ViewHolder(view)
    }

    override fun getItemCount(): Int = items.size

    override fun onBindViewHolder(holder: ProfileItemAdapter.ViewHolder, position: Int) {
        // The typeface is read from assets on every bind, not cached, and the call relies on
        // context having been set in onCreateViewHolder.
        val face = Typeface.createFromAsset(context?.assets, "OpenSans-Semibold.otf")
        holder.label.typeface = face
        holder.label.text = items[position]
        try {
            // Positions past the sixth have no icon, so the lookup throws
            // IndexOutOfBoundsException, which is caught and logged, and setImageResource is never
            // called for that row.
            holder.icon.setImageResource(icons[position])
        } catch (e: Exception) {
            e.printStackTrace()
        }
        // Only the row whose text equals the localized "profile.history" label can show its badge,
        // from TempDataStorage.isShowBadge; every other row hides it.
        if (items[position] == TempDataStorage.localization?.localization?.get("profile.history")) {
            if (TempDataStorage.isShowBadge) {
                holder.badge.visibility = View.VISIBLE
            } else {
                holder.badge.visibility = View.GONE
            }
        } else {
            holder.badge.visibility = View.GONE
        }
    }

    /**
     * The listener is stored in the companion object, so setting it on one adapter replaces it for
     * every ProfileItemAdapter instance.
     */
    fun setOnItemClickListener(clickListener: ClickListener) {
        ProfileItemAdapter.clickListener = clickListener
    }

    class ViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView), View.OnClickListener {
        var label = itemView.findViewById(R.id.label) as TextView
        var icon = itemView.findViewById(R.id.icon) as ImageView
        val badge = itemView.findViewById(R.id.badge) as TextView
        val view: View = itemView

        override fun onClick(v: View) {
            // adapterPosition is the holder's current position in the adapter, so it is passed
            // instead of the position captured at bind time.
            clickListener?.onItemClick(adapterPosition, v)
        }

        init {
            view.setOnClickListener(this)
        }
    }

    interface ClickListener {
        fun onItemClick(position: Int, v: View)
    }

    companion object {
        private var clickListener: ClickListener? = null
    }
}
