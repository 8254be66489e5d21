// Stand-in for the Maps clustering library's com.google.maps.android.MarkerManager: hands out
// collections of a map's markers.
package com.google.maps.android;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.Marker;

import java.util.ArrayList;
import java.util.List;

public class MarkerManager {
    public MarkerManager(GoogleMap map) {
    }

    /** A new, empty collection of markers. */
    public List<Marker> newCollection() {
        return new ArrayList<>();
    }
}
