/*
 * Click listener that closes the given dialog whichever view was clicked, ignoring the view
 * argument.
 */
package sylatro.ua.qfer.fragment

import android.support.v7.app.AlertDialog
import android.view.View

class DismissClickListener(private val profileDialog: AlertDialog): View.OnClickListener {
    override fun onClick(v: View?) {
        profileDialog.dismiss()
    }
}
