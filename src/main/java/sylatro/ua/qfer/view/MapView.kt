/*
 * Map contract receiving a Locations object, bitmap markers paired with Restaurants entries, and
 * company plus coordinate data for an info container.
 */
package sylatro.ua.qfer.view

import android.graphics.Bitmap

import sylatro.ua.qfer.response.Company
import sylatro.ua.qfer.response.Coordinates
import sylatro.ua.qfer.response.Locations
import sylatro.ua.qfer.response.Restaurants

interface MapView {
    fun getLocations(locations: Locations)
    fun addMarker(bitmap: Bitmap, location: Restaurants)
    fun setDataToInfoContainer(dataCompany: Company, dataCoordinates: Coordinates)
}
