package sylatro.ua.qfer.utils

import android.content.Context

import com.google.android.gms.maps.GoogleMap

/**
 * Saves where the map camera was and its map type, so the map can be put back as it was.
 */
class MapStateManager(context: Context) {

    private val preferences = context.getSharedPreferences("mapCameraState", Context.MODE_PRIVATE)

    fun saveMapState(map: GoogleMap) {
        val position = map.cameraPosition
        preferences.edit()
                .putFloat("latitude", position.target.latitude.toFloat())
                .putFloat("longitude", position.target.longitude.toFloat())
                .putFloat("zoom", position.zoom)
                .putInt("mapType", map.mapType)
                .apply()
    }
}
