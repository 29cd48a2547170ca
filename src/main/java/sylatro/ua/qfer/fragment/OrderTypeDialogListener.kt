/*
 * Recovers the type code by comparing the chosen label with the current localized labels. It then
 * stores the code on the fragment and refreshes the labels, delivery prompt and fee text.
 */
package sylatro.ua.qfer.fragment

import android.content.DialogInterface
import android.widget.TextView
import sylatro.ua.qfer.R
import sylatro.ua.qfer.event.BucketIsChangedOnBasketView
import sylatro.ua.qfer.utils.TempDataStorage

class OrderTypeDialogListener(private val parent: OrderTypeClickListener, private val types: ArrayList<String>) : DialogInterface.OnClickListener {
    override fun onClick(di: DialogInterface, i: Int) {
        // Matching is by text, so a pick that matches no label leaves type unchanged, and if two
        // labels share a text the later branch's type wins.
        if(types[i] == TempDataStorage.localization?.localization?.get("pay.dine.in.label")){
            parent.fragment.type = "DINEIN"
            parent.fragment.bucketIsChanged(BucketIsChangedOnBasketView())
        }
        if(types[i] == TempDataStorage.localization?.localization?.get("pay.takeaway.label")){
            parent.fragment.type = "TAKEAWAY"
            parent.fragment.bucketIsChanged(BucketIsChangedOnBasketView())
        }
        if(types[i] == TempDataStorage.localization?.localization?.get("pay.delivery.label")){
            parent.fragment.type = "DELIVERY"
            parent.fragment.view.findViewById<TextView>(R.id.deliveryAddress).text = TempDataStorage.localization?.localization?.get("pay.choose.delivery.location")
        }
        // The delivery block below runs after setLabels, so its prompt and "-" fee are what those
        // views hold when this handler ends. It tests the stored type, so it also runs when
        // DELIVERY was already set and the pick matched nothing.
        parent.fragment.setLabels()

        if(parent.fragment.type == "DELIVERY"){
            parent.fragment.view.findViewById<TextView>(R.id.deliveryAddress).text = TempDataStorage.localization?.localization?.get("pay.choose.delivery.location")
            parent.fragment.view.findViewById<TextView>(R.id.deliveryFree).text = "-"
        }

        di.dismiss()
    }
}
