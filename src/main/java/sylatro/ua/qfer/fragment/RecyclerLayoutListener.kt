/*
 * Sets the grid's column count once the RecyclerView has been laid out and its width is known,
 * fitting as many size_100-wide columns as the width allows. It then gives the adapter the same
 * count and asks the layout manager to lay out again.
 */
package sylatro.ua.qfer.fragment

import android.support.v7.widget.GridLayoutManager
import android.support.v7.widget.RecyclerView
import android.view.ViewTreeObserver
import sylatro.ua.qfer.R
import sylatro.ua.qfer.adapter.SelectNewCompanyAdapter

class RecyclerLayoutListener(private val recyclerView: RecyclerView?,
                             private val fragment: DashboardFragment,
                             private val layoutManager: GridLayoutManager?,
                             private val adapter: SelectNewCompanyAdapter?)
    : ViewTreeObserver.OnGlobalLayoutListener {
    override fun onGlobalLayout() {
        try {
            // Removed first so the calculation runs on one layout pass only; the requestLayout
            // below would otherwise trigger it again.
            recyclerView?.viewTreeObserver?.removeOnGlobalLayoutListener(this)
            val width = recyclerView?.measuredWidth
            val minItemWidth = fragment.activity?.resources?.getDimension(R.dimen.size_100)
            // Example: a 1080 px view with a 300 px minimum item width gives floor(3.6) = 3
            // columns. If the view, activity or resources are missing, 1 is used.
            var spanCount = minItemWidth?.let {
                width?.div(it)?.let { it2 ->
                    Math.floor(it2.toDouble()).toInt()
                }
            } ?: 1

            // A view narrower than one item gives 0, which GridLayoutManager rejects, so 1 is used
            // instead.
            if (spanCount == 0) {
                spanCount = 1
            }
            layoutManager?.spanCount = spanCount
            adapter?.spanCount = spanCount
            layoutManager?.requestLayout()
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

}
