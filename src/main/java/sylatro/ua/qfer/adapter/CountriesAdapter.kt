/*
 * Supplies the rows of an AdapterView for a list of Countries, one country name per row with a
 * right-hand arrow drawable. Each getView call inflates a new row and loads the semibold typeface
 * from assets again, without reusing convertView.
 */
package sylatro.ua.qfer.adapter

import android.content.Context
import android.graphics.Typeface
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.BaseAdapter
import android.widget.TextView

import java.util.ArrayList

import sylatro.ua.qfer.R
import sylatro.ua.qfer.response.Countries

class CountriesAdapter(private val context: Context, val languages: ArrayList<Countries>) : BaseAdapter() {
    override fun getView(position: Int, convertView: View?, parent: ViewGroup?): View {
        val view = LayoutInflater.from(context).inflate(R.layout.language_item_style, parent, false)
        val typeface = Typeface.createFromAsset(context.assets, "OpenSans-Semibold.otf")
        with(view.findViewById(R.id.language_name) as TextView) {
            this.typeface = typeface
            text = languages[position].name
            setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.ic_choose_location_arrow, 0)
        }
        return view
    }

    /**
     * Returns the Countries object itself, so callers must cast it.
     */
    override fun getItem(position: Int): Any = languages[position]

    /**
     * Uses the position as the id, so ids change whenever the list is reordered.
     */
    override fun getItemId(position: Int): Long = position.toLong()

    override fun getCount() = languages.size
}
