/*
 * Shows the products of an order in a RecyclerView, where each entry is an Offer, a MenuItem or a
 * Stamp, all held in one untyped list. onCreateViewHolder inflates a row and records the parent's
 * context. onBindViewHolder then fills in the name, count and two-decimal price for the entry's
 * type. It also loads the entry's image through Picasso with rounded corners.
 */
package sylatro.ua.qfer.adapter

import android.content.Context
import android.support.v7.app.AppCompatActivity
import android.support.v7.widget.RecyclerView
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.RelativeLayout
import android.widget.TextView

import com.squareup.picasso.Picasso

import java.util.ArrayList
import java.util.Formatter
import java.util.Locale

import sylatro.ua.qfer.R
import sylatro.ua.qfer.response.MenuItem
import sylatro.ua.qfer.response.Offer
import sylatro.ua.qfer.response.Stamp
import sylatro.ua.qfer.utils.Helper
import sylatro.ua.qfer.utils.RoundedTransformation
import sylatro.ua.qfer.utils.TempDataStorage

/**
 * products is a public var read on every count and bind, so after changing it the caller must
 * notify the adapter for rows to redraw.
 */
class MyOrderProductsAdapter(var products: ArrayList<Any> = ArrayList()) : RecyclerView.Adapter<MyOrderProductsAdapter.ViewHolder>() {
    /**
     * Set from the parent in onCreateViewHolder and read in onBindViewHolder, which RecyclerView
     * only calls once a holder exists.
     */
    private var context: Context? = null

    override fun onCreateViewHolder(parent: ViewGroup?, viewType: Int): ViewHolder {
        context = parent?.context
        return ViewHolder(LayoutInflater.from(parent?.context).inflate(R.layout.product_item_style_code, parent, false))
    }

    override fun getItemCount(): Int {
        return products.size
    }

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        // The cast of the row's layout params can fail, so the try keeps a failed resize from
        // stopping the bind.
        try {
            // A single item stretches to the full width of the list
            if (products.size == 1) {
                val params = holder.view.layoutParams as RecyclerView.LayoutParams
                params.width = ViewGroup.LayoutParams.MATCH_PARENT
                holder.view.layoutParams = params
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }
        // Offers, menu items and stamps each give their name, price, count and image.
        val product = products[position]
        val typefaceBold = TempDataStorage.typefaceBold
        holder.price.typeface = typefaceBold
        holder.count.typeface = typefaceBold
        holder.productName.typeface = typefaceBold
        // A new Formatter is made per bind because format appends to its StringBuilder, so a
        // shared one would run prices together. Each branch calls it once, turning 12.5 into
        // "12.50" with the default locale's decimal separator.
        val formatter = Formatter(StringBuilder(), Locale.getDefault())
        val image = when (product) {
            is Offer -> {
                // For an Offer the price text is set only when discountPrice is non-null.
                product.discountPrice?.let {
                    holder.price.text = formatter.format("%.2f", product.discountPrice).toString()
                }
                holder.count.text = product.quantity.toString()
                holder.productName.text = "${product.companyName}: ${product.offerTexts?.title}"
                // The when yields the chosen branch's image source, which Picasso loads below.
                product.images[0].url
            }
            is MenuItem -> {
                holder.price.text = formatter.format("%.2f", product.price).toString()
                holder.count.text = product.quantity.toString()
                holder.productName.text = "${product.companyName}: ${product.menuItemTexts?.title}"
                product.image
            }
            else -> {
                // Anything that is not an Offer or MenuItem is treated as a Stamp, and any other
                // type throws ClassCastException here.
                val stamp = product as Stamp
                holder.price.text = formatter.format("%.2f", stamp.price).toString()
                holder.count.text = stamp.quantity.toString()
                holder.productName.text = "${stamp.companyName}: ${stamp.offerTexts?.title}"
                stamp.images[0].url
            }
        }
        // An offer or stamp needs at least one image, and context must be an AppCompatActivity.
        Picasso.with(context)
                .load(image)
                .placeholder(Helper.setRoundedImage(this.context as AppCompatActivity, R.drawable.ic_logo_placeholder_small, (context as AppCompatActivity).resources.getDimension(R.dimen.round_corner_5)))
                .transform(context?.resources?.let { RoundedTransformation(it.getDimension(R.dimen.round_corner_5).toInt(), 0) })
                .fit()
                .into(holder.image)
    }

    /**
     * Looks up the five views once per inflated row, so binding need not search the layout again.
     */
    class ViewHolder : RecyclerView.ViewHolder {
        var productName: TextView
        var image: ImageView
        var count: TextView
        var price: TextView
        var view: RelativeLayout

        constructor(itemView: View) : super(itemView) {
            productName = itemView.findViewById(R.id.productName)
            image = itemView.findViewById(R.id.image)
            count = itemView.findViewById(R.id.count)
            price = itemView.findViewById(R.id.price)
            view = itemView.findViewById(R.id.view)
        }
    }
}
