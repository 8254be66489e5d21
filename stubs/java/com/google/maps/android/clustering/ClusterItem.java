// Stand-in for the Maps clustering library's com.google.maps.android.clustering.ClusterItem: a
// point that ClusterManager groups.
package com.google.maps.android.clustering;

import com.google.android.gms.maps.model.LatLng;

public interface ClusterItem {
    LatLng getPosition();
}
