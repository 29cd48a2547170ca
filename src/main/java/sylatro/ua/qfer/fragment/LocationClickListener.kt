/*
 * Handles taps on the location control of an OrderBucketFragment. For any type other than
 * DELIVERY, it shows a dialog of the fragment's location addresses, and LocationDialogListener
 * handles the pick. For DELIVERY, it stacks a DeliveryMapFragment built from the fragment's
 * company id and coordinates.
 */
package sylatro.ua.qfer.fragment

import android.support.v7.app.AlertDialog
import android.view.View
import android.widget.ArrayAdapter
import sylatro.ua.qfer.R

class LocationClickListener(val fragment: OrderBucketFragment) : View.OnClickListener {
    override fun onClick(view: View) {
        if(fragment.type != "DELIVERY"){
            val items = ArrayList<String>()
            // Locations with a null address are left out, so dialog rows line up with items rather
            // than with locations, which is why the dialog listener looks entries up by address.
            fragment.locations.forEach {
                val address = it.address
                if(address != null){
                    items.add(address)
                }
            }

            val adapter = ArrayAdapter(fragment.context, android.R.layout.simple_list_item_1, items)
            AlertDialog.Builder(fragment.context).setAdapter(adapter, LocationDialogListener(this, items)).show()
        } else {
            val mapFragment = DeliveryMapFragment.newInstance(
                    fragment.companyId,
                    false,
                    fragment.longitude,
                    fragment.latitude)
            // Only open the map if it is not already on top
            if (mapFragment::class.java.name != fragment.activity
                            .supportFragmentManager.fragments.last()::class.java.name) {
                // Using add keeps the bucket fragment underneath, and the back stack entry lets
                // Back return to it.
                fragment.activity
                        .supportFragmentManager
                        .beginTransaction()
                        .setCustomAnimations(R.anim.enter_from_left, R.anim.enter_from_right)
                        .add(android.R.id.content, mapFragment)
                        .addToBackStack(mapFragment.tag)
                        .commit()
            }
        }
    }
}
