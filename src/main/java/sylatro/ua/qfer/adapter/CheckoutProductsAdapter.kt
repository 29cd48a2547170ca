/*
 * Lists checkout products as read-only rows, with name, price and count in bold OpenSans and an
 * ingredients line that is always hidden. The Context captured while a holder is created is used
 * when binding to load the fonts from assets. This relies on RecyclerView creating a holder before
 * it binds one.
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
import sylatro.ua.qfer.response.CheckMenuItem

class CheckoutProductsAdapter(var products : ArrayList<CheckMenuItem> = ArrayList()) : RecyclerView.Adapter<CheckoutProductsAdapter.ViewHolder>() {
    /**
     * Set in onCreateViewHolder and null until the first holder is created.
     */
    private var context : Context? = null
    override fun onBindViewHolder(holder: CheckoutProductsAdapter.ViewHolder, position: Int) {
        val item = products[position]

        // Both fonts are loaded from assets on every bind. The files must exist in the app's
        // assets under exactly these names.
        val fontBold = Typeface.createFromAsset(context?.assets, "OpenSans-Bold.otf");

        holder.price.typeface = fontBold
        holder.count.typeface = fontBold
        holder.productName.typeface = fontBold

        val fontRegular = Typeface.createFromAsset(context?.assets, "OpenSans-Regular.otf");

        holder.ingredients.typeface = fontRegular

        // Price is shown with plain toString, with no fixed number of decimals.
        holder.price.text = item.price.toString()
        holder.count.text = item.quantity.toString()
        holder.productName.text = item.title
        // Hidden on every bind, whatever the item holds.
        holder.ingredients.visibility = View.GONE
    }

    override fun getItemCount(): Int {
        return products.size
    }

    override fun onCreateViewHolder(parent: ViewGroup?, viewType: Int): CheckoutProductsAdapter.ViewHolder {
        // Stores the parent's context for onBindViewHolder. Each new holder overwrites it with its
        // parent's context.
        context = parent?.context
        val view = LayoutInflater.from(parent?.context).inflate(R.layout.product_item_style, parent, false)

        return ViewHolder(view)
    }

    class ViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        var price = itemView.findViewById<TextView>(R.id.price)
        var count = itemView.findViewById<TextView>(R.id.count)
        var productName = itemView.findViewById<TextView>(R.id.productName)
        var ingredients = itemView.findViewById<TextView>(R.id.ingredients)
    }
}
