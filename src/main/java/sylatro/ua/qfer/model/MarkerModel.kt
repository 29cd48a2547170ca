/*
 * Pairs a bitmap with the Restaurants value it belongs to.
 */
package sylatro.ua.qfer.model

import android.graphics.Bitmap

import sylatro.ua.qfer.response.Restaurants

data class MarkerModel (
        var bitmap: Bitmap,
        var restaurant: Restaurants
)
