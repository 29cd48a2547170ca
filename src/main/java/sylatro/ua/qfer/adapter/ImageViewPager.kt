/*
 * Shows one ViewPager page per list entry, either a picture or a stamp card. An Images entry
 * becomes a page whose image Picasso loads from its url. A Stamp entry becomes a card that
 * instantiateItem builds by calling genView once per numbered stamp and then adding a gift view at
 * the end. Each page view is added to the container and also returned as its key, so
 * isViewFromObject compares by identity and destroyItem removes that same object.
 */
package sylatro.ua.qfer.adapter

import android.content.Context
import android.graphics.Color
import android.graphics.Typeface
import android.support.v4.view.PagerAdapter
import android.support.v7.widget.AppCompatImageView
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView

import com.squareup.picasso.Picasso

import sylatro.ua.qfer.R
import sylatro.ua.qfer.response.Images
import sylatro.ua.qfer.response.Stamp

/**
 * Entries are typed Any and are sorted by an is check at their position; getCount is the list
 * size, so there is one page per entry.
 */
class ImageViewPager(private var context: Context, private var images: ArrayList<Any>) : PagerAdapter() {
    private val layoutInflater: LayoutInflater = LayoutInflater.from(context)

    override fun getCount(): Int {
        return images.size
    }

    override fun isViewFromObject(view: View, `object`: Any): Boolean {
        // The key returned by instantiateItem is the page view itself, so a page matches only its
        // own view.
        return view === `object`
    }

    override fun instantiateItem(container: ViewGroup, position: Int): Any {
        if (images[position] is Images) {
            val view = layoutInflater.inflate(R.layout.image_item, container, false)
            val imageView = view.findViewById<ImageView>(R.id.image)
            // The placeholder drawable shows until Picasso finishes loading the url into the
            // ImageView.
            Picasso.with(context)
                    .load((images[position] as Images).url)
                    .placeholder(R.drawable.ic_logo_placeholder)
                    .into(imageView)
            container.addView(view)
            return view
        } else {
            try {
                val s = images[position] as Stamp
                val view = layoutInflater.inflate(R.layout.empty_layout, container, false)
                val linearLayout: LinearLayout = view.findViewById(R.id.stampsLine1)
                val linearLayout2: LinearLayout = view.findViewById(R.id.stampsLine2)
                val btnMargin = context.resources.getDimension(R.dimen.round_corner_5).toInt()
                // When there are more than 10 stamps, the gift uses the medium layout and genView
                // uses the smaller oval drawables.
                val more10 = s.totalNr!! > 10
                var isLess10 = false
                // Up to 5 stamps go in one line, more are split over two lines
                if (s.totalNr!! <= 5) {
                    isLess10 = true
                    // Numbers run from 1 to totalNr - 1 because the gift fills the last slot, so
                    // totalNr 4 gives stamps 1–3 plus the gift in one line. Any stamp numbered at
                    // or below currentNr is drawn as done.
                    for (i in 1 until s.totalNr!!) {
                        val stampView = genView(i <= s.currentNr!!, i, false)
                        linearLayout.addView(stampView)
                    }
                } else {
                    val line_1_size = s.totalNr!! / 2
                    var index = 1
                    while (index < line_1_size + 1) {
                        val stampView = genView(index <= s.currentNr!!, index, true, more10)
                        linearLayout.addView(stampView)
                        index++
                    }
                    // index continues from where the first loop stopped, so numbering carries on
                    // unbroken into the second line.
                    while (index < s.totalNr!!) {
                        val stampView = genView(index <= s.currentNr!!, index, true, more10)
                        linearLayout2.addView(stampView)
                        index++
                    }
                }
                // The gift stamp closes the last line
                val btn = LayoutInflater.from(context).inflate(if (more10) R.layout.stamp_item_gift_medium else R.layout.stamp_item_gift_big, null)
                // A single line wraps its content. With two lines the gift matches its parent with
                // weight 1, so it shares the width equally with the weighted stamps.
                val llp = LinearLayout.LayoutParams(if (isLess10) LinearLayout.LayoutParams.WRAP_CONTENT else LinearLayout.LayoutParams.MATCH_PARENT,
                        if (isLess10) LinearLayout.LayoutParams.WRAP_CONTENT else LinearLayout.LayoutParams.MATCH_PARENT)
                llp.setMargins(btnMargin, btnMargin, btnMargin, btnMargin)
                if (!isLess10)
                    llp.weight = 1.0f
                btn.layoutParams = llp
                if (isLess10)
                    linearLayout.addView(btn)
                else
                    linearLayout2.addView(btn)
                container.addView(view)
                return view
            } catch (e: Exception) {
                e.printStackTrace()
            }
        }
        return container
    }

    override fun destroyItem(container: ViewGroup, position: Int, `object`: Any) {
        try {
            if (`object` is AppCompatImageView)
                container.removeView(`object`)
            else if (`object` is LinearLayout)
                container.removeView(`object`)
        } catch (e: Exception) {
            try {
                container.removeView(`object` as LinearLayout)
            } catch (e: Exception) {
                e.printStackTrace()
            }
        }
    }

    /**
     * Builds one numbered stamp view. isDone picks the filled drawable and text colour,
     * isMatchParent adds weight 1 so stamps split a line evenly, and isMore10 selects the smaller
     * ovals.
     */
    private fun genView(isDone: Boolean, x: Int, isMatchParent: Boolean, isMore10: Boolean = false): View {
        val margin = context.resources.getDimension(R.dimen.round_corner_5).toInt()
        val v = LayoutInflater.from(context).inflate(R.layout.stamp_item_big, null)
        val btn = v.findViewById<TextView>(R.id.stampNumber)
        // The font is loaded from assets again for every stamp.
        val custom_font = Typeface.createFromAsset(context.assets, "OpenSans-Semibold.otf")
        btn.typeface = custom_font
        btn.text = x.toString()
        val background: ImageView = v.findViewById(R.id.background)
        // The separate background image is hidden because the oval is drawn as the TextView's own
        // background.
        background.visibility = View.GONE
        if (!isMore10)
            btn.setBackgroundResource(if (isDone) R.drawable.ic_stamp_oval_blue_60_dp else R.drawable.ic_stamp_oval_60_dp)
        else
            btn.setBackgroundResource(if (isDone) R.drawable.ic_stamp_oval_blue else R.drawable.ic_stamp_oval)
        btn.setTextColor(Color.parseColor(if (isDone) "#FFFFFF" else "#BABABA"))
        val llp = LinearLayout.LayoutParams(if (isMatchParent) LinearLayout.LayoutParams.MATCH_PARENT else LinearLayout.LayoutParams.WRAP_CONTENT,
                (if (isMatchParent) LinearLayout.LayoutParams.MATCH_PARENT else LinearLayout.LayoutParams.WRAP_CONTENT))
        if (isMatchParent)
            llp.weight = 1.0f
        llp.setMargins(margin, margin, margin, margin)
        v.layoutParams = llp
        return v
    }
}
