/*
 * Map contract: getMap takes longitude, latitude and an Int radius; buildIcon is the only call
 * returning a value, a Bitmap built from a bitmap and two ids.
 */
package sylatro.ua.qfer.presenter

import android.graphics.Bitmap
import sylatro.ua.qfer.response.Coordinates
import sylatro.ua.qfer.response.Restaurants

interface MapPresenter {
    fun getMap(longitude: Double, latitude: Double, radius: Int)
    fun makeMarker(restaurant: Restaurants)
    fun getCompany(locationId: Int, coordinates: Coordinates)
    fun buildIcon(bitmap: Bitmap, idRes: Int, idStatusIcon: Int): Bitmap
}
