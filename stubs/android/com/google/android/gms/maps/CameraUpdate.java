// Stand-in for Google Maps' CameraUpdate: a change of target and/or zoom, applied by GoogleMap.
package com.google.android.gms.maps;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;

public final class CameraUpdate {
    private final LatLng target;
    private final Float zoom;
    private final LatLngBounds bounds;
    private final int padding;

    CameraUpdate(LatLng target, Float zoom, LatLngBounds bounds, int padding) {
        this.target = target;
        this.zoom = zoom;
        this.bounds = bounds;
        this.padding = padding;
    }

    /** Degrees of longitude per pixel at a zoom level (256-pixel world tile at zoom 0). */
    static double degreesPerPixel(float zoom) {
        return 360.0 / (256.0 * Math.pow(2, zoom));
    }

    CameraPosition apply(CameraPosition from, int width, int height) {
        if (bounds != null) {
            double span = Math.max(bounds.northeast.latitude - bounds.southwest.latitude,
                    bounds.northeast.longitude - bounds.southwest.longitude);
            int pixels = Math.max(1, Math.min(width, height) - 2 * padding);
            float z = span <= 0 ? 21f : (float) Math.min(21, Math.log(360.0 * pixels / (256.0 * span)) / Math.log(2));
            return new CameraPosition(bounds.getCenter(), z);
        }
        return new CameraPosition(target != null ? target : from.target, zoom != null ? zoom : from.zoom);
    }
}
