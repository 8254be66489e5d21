// Stand-in for Google Maps' com.google.android.gms.maps.Projection: converts between positions and
// the map view's pixels for one camera, in Web Mercator with 256-pixel tiles (the world is
// 256 * 2^zoom pixels wide) and the camera target at the centre of the view.
package com.google.android.gms.maps;

import android.graphics.Point;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.VisibleRegion;

public final class Projection {
    private final double size, centreX, centreY;
    private final int width, height;

    Projection(CameraPosition camera, int width, int height) {
        size = 256.0 * Math.pow(2, camera.zoom);
        centreX = worldX(camera.target);
        centreY = worldY(camera.target);
        this.width = width;
        this.height = height;
    }

    private double worldX(LatLng p) {
        return (p.longitude + 180.0) / 360.0 * size;
    }

    private double worldY(LatLng p) {
        double s = Math.max(-0.9999, Math.min(0.9999, Math.sin(Math.toRadians(p.latitude))));
        return (0.5 - Math.log((1 + s) / (1 - s)) / (4 * Math.PI)) * size;
    }

    /** The pixel of a position, on the world copy nearest the centre. */
    public Point toScreenLocation(LatLng p) {
        double dx = worldX(p) - centreX;
        dx -= size * Math.round(dx / size);
        return new Point((int) Math.round(width / 2.0 + dx), (int) Math.round(height / 2.0 + worldY(p) - centreY));
    }

    public LatLng fromScreenLocation(Point point) {
        double wx = centreX + point.x - width / 2.0, wy = centreY + point.y - height / 2.0;
        double lat = Math.toDegrees(Math.atan(Math.sinh(Math.PI * (1 - 2 * wy / size))));
        return new LatLng(lat, wx / size * 360.0 - 180.0);
    }

    public VisibleRegion getVisibleRegion() {
        return new VisibleRegion(new LatLngBounds(fromScreenLocation(new Point(0, height)),
                fromScreenLocation(new Point(width, 0))));
    }
}
