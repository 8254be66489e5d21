// Stand-in for Google Maps' com.google.android.gms.maps.GoogleMap (the map drawn by Google's
// renderer in the Play services app). This one draws on its own plain view: a flat background
// (light for MAP_TYPE_NORMAL, dark for the photo types), the polylines, and the markers' icons at
// their Web Mercator places (Projection), plus the info window of a tapped marker and, when
// enabled, +/- zoom buttons. Listeners are called as a map calls them: the map-loaded callback
// after the view's first layout, then camera change/move/idle after loading and after each
// camera move, all posted to the main looper. getMarkers()/getPolylines() show what was added.
package com.google.android.gms.maps;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Point;
import android.os.Handler;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.PolylineOptions;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Keeps markers, polylines, camera and listeners in fields that the inner MapSurface reads when
 * drawing and changes when touched; each change invalidates the view. Camera events go through
 * cameraMoved, whose pending flag merges the moves made before its posted task runs into one round
 * of move, change and idle. Unlike Google Maps, which calls onCameraMove repeatedly while the
 * camera moves, a round here calls it once, after a drag ends or after a move call.
 */
public final class GoogleMap {
    public static final int MAP_TYPE_NORMAL = 1;
    public static final int MAP_TYPE_HYBRID = 4;

    public interface OnMapLoadedCallback { void onMapLoaded(); }
    public interface OnCameraMoveListener { void onCameraMove(); }
    public interface OnCameraIdleListener { void onCameraIdle(); }
    public interface OnCameraChangeListener { void onCameraChange(CameraPosition position); }
    public interface OnMarkerClickListener { boolean onMarkerClick(Marker marker); }
    public interface CancelableCallback { void onFinish(); }

    public interface InfoWindowAdapter {
        View getInfoWindow(Marker marker);
        View getInfoContents(Marker marker);
    }

    final View view;
    private final Handler handler = new Handler(Looper.getMainLooper());
    private final UiSettings uiSettings = new UiSettings();
    private final List<Marker> markers = new ArrayList<>();
    private final List<PolylineOptions> polylines = new ArrayList<>();
    private CameraPosition camera = new CameraPosition(new LatLng(0, 0), 2);
    private int mapType = MAP_TYPE_NORMAL;
    private boolean myLocation, loaded, cameraPending;
    private OnMapLoadedCallback loadedCallback;
    private OnCameraMoveListener moveListener;
    private OnCameraIdleListener idleListener;
    private OnCameraChangeListener changeListener;
    private OnMarkerClickListener markerClickListener;
    private InfoWindowAdapter infoWindowAdapter;
    private Marker shownInfo;
    private View infoWindow;

    GoogleMap(Context context) {
        view = new MapSurface(context);
    }

    public void setMapType(int type) {
        mapType = type;
        view.invalidate();
    }

    public UiSettings getUiSettings() {
        return uiSettings;
    }

    /**
     * Only stores the flag: no location dot is drawn and no location permission is checked, unlike
     * Google Maps, which throws SecurityException without one.
     */
    public void setMyLocationEnabled(boolean enabled) {
        myLocation = enabled;
    }

    public void setOnMapLoadedCallback(OnMapLoadedCallback callback) {
        loadedCallback = callback;
        if (loaded && callback != null) handler.post(callback::onMapLoaded);
    }

    public void setOnCameraMoveListener(OnCameraMoveListener listener) {
        moveListener = listener;
    }

    public void setOnCameraIdleListener(OnCameraIdleListener listener) {
        idleListener = listener;
    }

    public void setOnCameraChangeListener(OnCameraChangeListener listener) {
        changeListener = listener;
    }

    public void setOnMarkerClickListener(OnMarkerClickListener listener) {
        markerClickListener = listener;
    }

    public void setInfoWindowAdapter(InfoWindowAdapter adapter) {
        infoWindowAdapter = adapter;
    }

    public Marker addMarker(MarkerOptions options) {
        Marker marker = new Marker(options, m -> {
            markers.remove(m);
            if (m == shownInfo) shownInfo = null;
            view.invalidate();
        });
        markers.add(marker);
        view.invalidate();
        return marker;
    }

    public void addPolyline(PolylineOptions options) {
        polylines.add(options);
        view.invalidate();
    }

    /** Removes every marker and polyline. */
    public void clear() {
        markers.clear();
        polylines.clear();
        shownInfo = null;
        view.invalidate();
    }

    public List<Marker> getMarkers() {
        return Collections.unmodifiableList(markers);
    }

    public List<PolylineOptions> getPolylines() {
        return Collections.unmodifiableList(polylines);
    }

    public CameraPosition getCameraPosition() {
        return camera;
    }

    public Projection getProjection() {
        return new Projection(camera, view.getWidth(), view.getHeight());
    }

    public void moveCamera(CameraUpdate update) {
        // The zoom is not clamped to a minimum or maximum level here, unlike Google Maps.
        camera = update.applyTo(camera);
        view.invalidate();
        if (loaded) cameraMoved();
    }

    /**
     * Jumps at once, with no animation, unlike Google Maps.
     */
    public void animateCamera(CameraUpdate update) {
        moveCamera(update);
    }

    public void animateCamera(CameraUpdate update, int durationMs, CancelableCallback callback) {
        moveCamera(update);
        // onFinish is posted durationMs later even if another move comes first; Google Maps would
        // call onCancel in that case, which this stub's CancelableCallback lacks.
        if (callback != null) handler.postDelayed(callback::onFinish, durationMs);
    }

    /** After a move, one round of camera events once the moves in progress are done. */
    private void cameraMoved() {
        if (cameraPending) return;
        cameraPending = true;
        handler.post(() -> {
            cameraPending = false;
            if (moveListener != null) moveListener.onCameraMove();
            if (changeListener != null) changeListener.onCameraChange(camera);
            if (idleListener != null) idleListener.onCameraIdle();
        });
    }

    private void showInfoWindow(Marker marker) {
        shownInfo = marker;
        View window = infoWindowAdapter == null ? null : infoWindowAdapter.getInfoWindow(marker);
        View contents = window != null || infoWindowAdapter == null ? null : infoWindowAdapter.getInfoContents(marker);
        if (window == null && contents == null && marker.getTitle() != null) {
            TextView text = new TextView(view.getContext());
            text.setTextColor(Color.BLACK);
            text.setText(marker.getSnippet() == null ? marker.getTitle() : marker.getTitle() + "\n" + marker.getSnippet());
            contents = text;
        }
        if (contents != null) {
            FrameLayout frame = new FrameLayout(view.getContext());
            frame.setBackgroundColor(Color.WHITE);
            frame.setPadding(12, 8, 12, 8);
            frame.addView(contents);
            window = frame;
        }
        infoWindow = window;
        if (window == null) shownInfo = null;
        else {
            window.measure(View.MeasureSpec.UNSPECIFIED, View.MeasureSpec.UNSPECIFIED);
            window.layout(0, 0, window.getMeasuredWidth(), window.getMeasuredHeight());
        }
    }

    private final class MapSurface extends View {
        private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        private final Bitmap pin;
        private final float density;
        private float downX, downY;
        private boolean dragged;

        MapSurface(Context context) {
            super(context);
            density = context.getResources().getDisplayMetrics().density;
            int size = Math.round(20 * density);
            pin = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888);
            paint.setColor(0xffea4335);
            new Canvas(pin).drawCircle(size / 2f, size / 2f, size / 2f - 1, paint);
        }

        @Override
        protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
            if (loaded || right <= left) return;
            loaded = true;
            handler.post(() -> {
                if (loadedCallback != null) loadedCallback.onMapLoaded();
            });
            cameraMoved();
        }

        private Bitmap icon(Marker marker) {
            return marker.getIcon() == null ? pin : marker.getIcon().getBitmap();
        }

        @Override
        protected void onDraw(Canvas canvas) {
            canvas.drawColor(mapType == MAP_TYPE_NORMAL ? 0xffaad3df : 0xff233d33);
            Projection projection = getProjection();
            paint.setStyle(Paint.Style.STROKE);
            paint.setStrokeCap(Paint.Cap.ROUND);
            paint.setStrokeJoin(Paint.Join.ROUND);
            for (PolylineOptions line : polylines) {
                Path path = new Path();
                for (LatLng point : line.getPoints()) {
                    Point p = projection.toScreenLocation(point);
                    if (path.isEmpty()) path.moveTo(p.x, p.y);
                    else path.lineTo(p.x, p.y);
                }
                paint.setColor(line.getColor());
                paint.setStrokeWidth(line.getWidth());
                canvas.drawPath(path, paint);
            }
            paint.setStyle(Paint.Style.FILL);
            for (Marker marker : markers) {
                Point p = projection.toScreenLocation(marker.getPosition());
                Bitmap icon = icon(marker);
                canvas.drawBitmap(icon, p.x - icon.getWidth() / 2f, p.y - icon.getHeight(), null);
            }
            if (shownInfo != null) {
                Point p = projection.toScreenLocation(shownInfo.getPosition());
                canvas.save();
                canvas.translate(p.x - infoWindow.getWidth() / 2f, p.y - icon(shownInfo).getHeight() - infoWindow.getHeight());
                infoWindow.draw(canvas);
                canvas.restore();
            }
            if (uiSettings.zoomControls) {
                paint.setTextSize(28 * density);
                paint.setTextAlign(Paint.Align.CENTER);
                for (int i = 0; i < 2; i++) {
                    float top = getHeight() - (96 - 44 * i) * density;
                    paint.setColor(Color.WHITE);
                    canvas.drawRect(getWidth() - 52 * density, top, getWidth() - 12 * density, top + 40 * density, paint);
                    paint.setColor(Color.DKGRAY);
                    canvas.drawText(i == 0 ? "+" : "-", getWidth() - 32 * density, top + 30 * density, paint);
                }
            }
        }

        /** A tap on a zoom button zooms, on a marker clicks it, elsewhere closes the info window; a drag pans. */
        @Override
        public boolean onTouchEvent(MotionEvent event) {
            if (event.getAction() == MotionEvent.ACTION_DOWN) {
                downX = event.getX();
                downY = event.getY();
                dragged = false;
            } else if (event.getAction() == MotionEvent.ACTION_MOVE && uiSettings.gestures
                    && (dragged || Math.hypot(event.getX() - downX, event.getY() - downY) > 8 * density)) {
                // Only one-finger panning is handled; pinch, double-tap, rotate and tilt gestures
                // do nothing here, unlike Google Maps, and setAllGesturesEnabled(false) only stops
                // this pan.
                dragged = true;
                Projection projection = getProjection();
                Point centre = projection.toScreenLocation(camera.target);
                camera = new CameraPosition(projection.fromScreenLocation(new Point(
                        Math.round(centre.x - event.getX() + downX), Math.round(centre.y - event.getY() + downY))), camera.zoom);
                downX = event.getX();
                downY = event.getY();
                invalidate();
            } else if (event.getAction() == MotionEvent.ACTION_UP) {
                if (dragged) cameraMoved();
                else tap(event.getX(), event.getY());
            }
            return true;
        }

        private void tap(float x, float y) {
            if (uiSettings.zoomControls && x > getWidth() - 52 * density && y > getHeight() - 96 * density) {
                moveCamera(y < getHeight() - 56 * density ? CameraUpdateFactory.zoomIn() : CameraUpdateFactory.zoomTo(camera.zoom - 1));
                return;
            }
            Projection projection = getProjection();
            Marker hit = null;
            for (Marker marker : markers) {
                Point p = projection.toScreenLocation(marker.getPosition());
                Bitmap icon = icon(marker);
                if (Math.abs(x - p.x) <= icon.getWidth() / 2f && y <= p.y && y >= p.y - icon.getHeight()) hit = marker;
            }
            // Unlike Google Maps, the default click handling opens the info window without moving
            // the camera to the marker.
            if (hit != null && (markerClickListener == null || !markerClickListener.onMarkerClick(hit))) showInfoWindow(hit);
            else shownInfo = null;
            invalidate();
        }
    }
}
