/*
 * Lists restaurant addresses in a RecyclerView. Every row's click posts the same HideAllLocations
 * event on the default EventBus, with no row data attached. The context that binding needs for the
 * font is captured in onCreateViewHolder.
 */
package sylatro.ua.qfer.adapter

import android.content.Context
import android.graphics.Typeface
import android.support.v7.widget.RecyclerView
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView

import sylatro.ua.qfer.R
import sylatro.ua.qfer.event.HideAllLocations
import sylatro.ua.qfer.response.Restaurants

import org.greenrobot.eventbus.EventBus

class LocationLabelAdapter(var items: ArrayList<Restaurants> = ArrayList()) : RecyclerView.Adapter<LocationLabelAdapter.ViewHolder>() {
    /**
     * This is set in onCreateViewHolder, which RecyclerView calls before binding any holder, so
     * onBindViewHolder sees it filled.
     */
    private var context: Context? = null

    class ViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        /**
         * The label is looked up once per holder, so binding only has to set the typeface and
         * text.
         */
        var label = itemView.findViewById<TextView>(R.id.label)
        var view: View = itemView
    }

    override fun onCreateViewHolder(parent: ViewGroup?, viewType: Int): LocationLabelAdapter.ViewHolder {
        context = parent?.context
        return ViewHolder(LayoutInflater.from(parent?.context).inflate(R.layout.location_label, parent, false))
    }

    override fun getItemCount(): Int {
        return items.size
    }

    override fun onBindViewHolder(holder: LocationLabelAdapter.ViewHolder, position: Int) {
        val markerLabel = items[position]
        val custom_font = Typeface.createFromAsset(context?.assets, "OpenSans-Semibold.otf")
        holder.label.typeface = custom_font
        holder.label.text = markerLabel.address
        // The listener does not read position, so every row posts an identical event, and each
        // rebind replaces the previous listener.
        holder.view.setOnClickListener { EventBus.getDefault().post(HideAllLocations()) }
    }
}
