/*
 * Enables the save button and gives it the active background only when at least one order number
 * is selected. An empty list disables it and sets the other background.
 */
package sylatro.ua.qfer.fragment

import android.widget.TextView
import sylatro.ua.qfer.R
import rx.functions.Action1

class SaveButtonStateAction(private val save: TextView): Action1<ArrayList<Int>> {
    override fun call(orderNumbers: ArrayList<Int>) {
        if (orderNumbers.isEmpty()) {
            save.isEnabled = false
            save.setBackgroundResource(R.drawable.ic_register_background_long)
        } else {
            save.isEnabled = true
            save.setBackgroundResource(R.drawable.ic_register_backdround)
        }
    }
}
