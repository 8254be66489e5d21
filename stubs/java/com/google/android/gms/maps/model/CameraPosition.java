// Stand-in for Google Maps' com.google.android.gms.maps.model.CameraPosition: the map's centre and
// zoom level (256-pixel tiles, 2^zoom tiles around the world).
package com.google.android.gms.maps.model;

public final class CameraPosition {
    public final LatLng target;
    public final float zoom;

    public CameraPosition(LatLng target, float zoom) {
        this.target = target;
        this.zoom = zoom;
    }
}
