// Stand-in for Google Maps' com.google.android.gms.maps.CameraUpdate: a change of the camera, made
// by CameraUpdateFactory: a new target (or none) and an absolute or relative zoom.
package com.google.android.gms.maps;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;

public final class CameraUpdate {
    private final LatLng target;
    private final float zoom;
    private final boolean byAmount;

    CameraUpdate(LatLng target, float zoom, boolean byAmount) {
        this.target = target;
        this.zoom = zoom;
        this.byAmount = byAmount;
    }

    /** The camera after this update, zoom kept within the map's levels 2..21. */
    CameraPosition applyTo(CameraPosition from) {
        float z = byAmount ? from.zoom + zoom : zoom;
        return new CameraPosition(target != null ? target : from.target, Math.max(2f, Math.min(21f, z)));
    }
}
