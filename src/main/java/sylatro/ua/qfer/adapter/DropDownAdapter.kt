/*
 * Backs a dropdown list with the entries of a Predictions object, inflating a dropdown_item_style
 * row per position and showing that entry's description; count, item and id all index the same
 * predictions list.
 */
package sylatro.ua.qfer.adapter

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.BaseAdapter
import android.widget.TextView

import sylatro.ua.qfer.R
import sylatro.ua.qfer.response.Predictions

class DropDownAdapter(var context: Context, var predictions: Predictions) : BaseAdapter() {

    override fun getView(position: Int, convertView: View?, parent: ViewGroup?): View {
        val mInflater = LayoutInflater.from(context)
        val convertView = mInflater.inflate(R.layout.dropdown_item_style, parent, false)

        // A null list or null description only leaves the text empty here, while getItem and
        // getCount require the list to be non-null.
        convertView.findViewById<TextView>(R.id.locAddress).text = predictions.predictions?.get(position)?.description

        return convertView

    }

    override fun getItem(position: Int): Any {
        return predictions.predictions!![position]
    }

    override fun getItemId(position: Int): Long {
        return position.toLong()
    }

    override fun getCount(): Int {
        return predictions.predictions!!.size
    }
}
