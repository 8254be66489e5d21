// Stand-in for Google Maps' com.google.android.gms.maps.UiSettings: the map's control and gesture
// settings. The stand-in's view honours the zoom controls and the scroll gesture; the other
// controls are kept as flags.
package com.google.android.gms.maps;

public final class UiSettings {
    private boolean mapToolbar = true;
    boolean zoomControls;
    private boolean compass = true;
    private boolean myLocationButton = true;
    boolean gestures = true;

    public void setMapToolbarEnabled(boolean enabled) {
        mapToolbar = enabled;
    }

    public boolean isMapToolbarEnabled() {
        return mapToolbar;
    }

    public void setZoomControlsEnabled(boolean enabled) {
        zoomControls = enabled;
    }

    public void setCompassEnabled(boolean enabled) {
        compass = enabled;
    }

    public void setMyLocationButtonEnabled(boolean enabled) {
        myLocationButton = enabled;
    }

    public void setAllGesturesEnabled(boolean enabled) {
        gestures = enabled;
    }
}
