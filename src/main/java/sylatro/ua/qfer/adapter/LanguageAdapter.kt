/*
 * Feeds Language entries to a list widget, showing each entry's name in a semibold font from the
 * app assets.
 */
package sylatro.ua.qfer.adapter

import android.content.Context
import android.graphics.Typeface
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.BaseAdapter
import android.widget.TextView

import sylatro.ua.qfer.R
import sylatro.ua.qfer.response.Language

class LanguageAdapter(private val context: Context, languages: List<Language>) : BaseAdapter() {
    /**
     * The list passed in is cast to ArrayList, so it must already be one or construction throws
     * ClassCastException.
     */
    private var items: ArrayList<Language> = languages as ArrayList<Language>

    override fun getItem(p0: Int): Any {
        return items[p0]
    }

    override fun getItemId(id: Int): Long {
        // The id is simply the position.
        return id.toLong()
    }

    override fun getCount(): Int {
        return items.size
    }

    override fun getView(position: Int, p1: View?, parent: ViewGroup?): View {
        val inf: LayoutInflater = LayoutInflater.from(context)
        // Each call inflates a new row and ignores p1, and it also reloads the font from assets.
        val swView: View = inf.inflate(R.layout.language_item_style, parent, false)
        val custom_font = Typeface.createFromAsset(context.assets, "OpenSans-Semibold.otf")
        val tv = swView.findViewById<TextView>(R.id.language_name)
        tv.typeface = custom_font
        tv.text = items[position].name
        return swView
    }
}
