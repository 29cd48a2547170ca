/*
 * Puts the address from the locality reply into the dashboard's location label and the shared
 * DashboardFragment.locality field. When the address is empty, it substitutes the localized
 * unknown-place text.
 */
package sylatro.ua.qfer.fragment

import android.widget.TextView
import sylatro.ua.qfer.R
import sylatro.ua.qfer.network.RetrofitSubscriber
import sylatro.ua.qfer.response.Base
import sylatro.ua.qfer.utils.TempDataStorage

class LocalitySubscriber(private val coordinate: Double, private val fragment: DashboardFragment) : RetrofitSubscriber<Base<String>>() {
    override fun onNext(response: Base<String>) {

        // Only a non-null empty address takes this path; a null address falls through and sets
        // both the label and locality to null.
        if (response.address?.isEmpty() == true) {
            val locatioNameTextView = fragment.view!!.findViewById<TextView>(R.id.locationName)
            // Null when the localization data or this key is missing, which leaves the label and
            // locality null.
            val unknownPlace = TempDataStorage.localization?.localization?.get("place.unknown")
            locatioNameTextView?.text = unknownPlace
            DashboardFragment.locality = unknownPlace

            return
        }

        val locatioNameTextView = fragment.view!!.findViewById<TextView>(R.id.locationName)
        locatioNameTextView.text = response.address
        DashboardFragment.locality = response.address

    }

}
