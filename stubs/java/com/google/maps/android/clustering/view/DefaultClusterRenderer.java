// Stand-in for the Maps clustering library's com.google.maps.android.clustering.view
// .DefaultClusterRenderer. For each cluster that shouldRenderAsCluster accepts it draws one marker
// showing the cluster's size; each other item gets a marker of its own, made from MarkerOptions at
// its position that onBeforeClusterItemRendered fills in. An item's marker is kept while the item
// stays alone and on the map; the others are removed.
package com.google.maps.android.clustering.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.maps.android.clustering.Cluster;
import com.google.maps.android.clustering.ClusterItem;
import com.google.maps.android.clustering.ClusterManager;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Redraws the markers on each clustering pass: one size icon per accepted cluster, and one reused
 * or new marker per lone item.
 */
public class DefaultClusterRenderer<T extends ClusterItem> {
    private final GoogleMap map;
    private final float density;
    private final Map<T, Marker> itemMarkers = new HashMap<>();
    private final Map<Marker, Cluster<T>> clusterMarkers = new HashMap<>();

    /**
     * The cluster manager argument is ignored here.
     */
    public DefaultClusterRenderer(Context context, GoogleMap map, ClusterManager<T> clusterManager) {
        this.map = map;
        density = context.getResources().getDisplayMetrics().density;
    }

    protected boolean shouldRenderAsCluster(Cluster<T> cluster) {
        // Clusters of two or more items draw as one marker here, while the library by default
        // needs a larger cluster.
        return cluster.getSize() > 1;
    }

    protected void onBeforeClusterItemRendered(T item, MarkerOptions markerOptions) {
    }

    public Cluster<T> getCluster(Marker marker) {
        return clusterMarkers.get(marker);
    }

    /**
     * Markers change at once on the calling thread, without the library's background rendering and
     * animation.
     */
    public void onClustersChanged(List<Cluster<T>> clusters) {
        for (Marker marker : clusterMarkers.keySet()) marker.remove();
        clusterMarkers.clear();
        Map<T, Marker> shown = new HashMap<>();
        for (Cluster<T> cluster : clusters) {
            if (shouldRenderAsCluster(cluster)) {
                MarkerOptions options = new MarkerOptions().position(cluster.getPosition())
                        .icon(BitmapDescriptorFactory.fromBitmap(sizeIcon(cluster.getSize())));
                clusterMarkers.put(map.addMarker(options), cluster);
                continue;
            }
            for (T item : cluster.getItems()) {
                Marker marker = itemMarkers.remove(item);
                if (marker == null || !map.getMarkers().contains(marker)) {
                    MarkerOptions options = new MarkerOptions().position(item.getPosition());
                    onBeforeClusterItemRendered(item, options);
                    marker = map.addMarker(options);
                }
                shown.put(item, marker);
            }
        }
        for (Marker marker : itemMarkers.values()) marker.remove();
        itemMarkers.clear();
        itemMarkers.putAll(shown);
    }

    private Bitmap sizeIcon(int size) {
        int d = Math.round(36 * density);
        Bitmap bitmap = Bitmap.createBitmap(d, d, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setColor(0xff1e88e5);
        canvas.drawCircle(d / 2f, d / 2f, d / 2f - 1, paint);
        paint.setColor(Color.WHITE);
        paint.setTextSize(14 * density);
        paint.setTextAlign(Paint.Align.CENTER);
        canvas.drawText(String.valueOf(size), d / 2f, d / 2f + 5 * density, paint);
        return bitmap;
    }
}
