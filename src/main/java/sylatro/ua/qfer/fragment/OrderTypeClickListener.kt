/*
 * Opens a dialog that lists the fragment's order types as localized labels, and hands the chosen
 * label to OrderTypeDialogListener to map back to a type code.
 */
package sylatro.ua.qfer.fragment

import android.support.v7.app.AlertDialog
import android.view.View
import android.widget.ArrayAdapter
import sylatro.ua.qfer.utils.TempDataStorage

class OrderTypeClickListener(val fragment: OrderBucketFragment) : View.OnClickListener {
    override fun onClick(view: View) {
        val items = ArrayList<String>()

        // Only the three known codes add a row, and a code whose label is missing from
        // localization is dropped, so row positions need not match orderTypes positions.
        fragment.orderTypes.forEach {
            if(it == "DINEIN"){
                TempDataStorage.localization?.localization?.get("pay.dine.in.label")?.let { it1 -> items.add(it1) }
            }
            if(it == "TAKEAWAY"){
                TempDataStorage.localization?.localization?.get("pay.takeaway.label")?.let { it1 -> items.add(it1) }
            }
            if(it == "DELIVERY"){
                TempDataStorage.localization?.localization?.get("pay.delivery.label")?.let { it1 -> items.add(it1) }
            }
        }

        val adapter = ArrayAdapter(fragment.context, android.R.layout.simple_list_item_1, items)
        AlertDialog.Builder(fragment.context).setAdapter(adapter, OrderTypeDialogListener(this, items)).show()
    }
}
