// Stand-in for Google Maps' MapView (a renderer, and Play services, cannot run here): an empty
// view whose getMapAsync hands out one GoogleMap that keeps markers, camera and listeners.
package com.google.android.gms.maps;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.AttributeSet;
import android.widget.FrameLayout;

public class MapView extends FrameLayout {
    private final GoogleMap map = new GoogleMap(this);

    public MapView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void onCreate(Bundle savedInstanceState) {
    }

    public void onResume() {
    }

    public void onPause() {
    }

    // a destroyed map hands out no more callbacks
    public void onDestroy() {
        map.destroyed = true;
    }

    public void onLowMemory() {
    }

    public void getMapAsync(final OnMapReadyCallback callback) {
        new Handler(Looper.getMainLooper()).post(() -> {
            if (!map.destroyed) callback.onMapReady(map);
        });
    }
}
