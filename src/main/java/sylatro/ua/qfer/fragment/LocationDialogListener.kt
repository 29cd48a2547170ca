/*
 * Applies a location picked in the dialog by finding the first location whose address equals the
 * chosen row's text.
 */
package sylatro.ua.qfer.fragment

import android.content.DialogInterface
import android.widget.TextView
import sylatro.ua.qfer.R

class LocationDialogListener(private val parent: LocationClickListener, private val addresses: ArrayList<String>) : DialogInterface.OnClickListener {
    override fun onClick(di: DialogInterface, i: Int) {
        val address = parent.fragment.locations.firstOrNull { it.address == addresses[i] }
        parent.fragment.view.findViewById<TextView>(R.id.deliveryAddress).text = address?.address
        // If no location matches, locationId falls back to 0.
        parent.fragment.locationId = address?.id ?: 0
        parent.fragment.setLabels()

        di.dismiss()
    }
}
