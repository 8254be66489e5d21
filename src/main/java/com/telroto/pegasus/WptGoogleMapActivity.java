/*
 * Shows waypoints read through StellaJNI as clustered markers on a Google map. onCreate reads the
 * map type and datum extras and requests the map. onMapReady then builds the ClusterManager with
 * its renderer, configures the map, and centers the camera on the last known or saved location.
 * When the map finishes loading, LoadWptStruct fills listWptItem, and each camera idle refills the
 * cluster manager with only the waypoints inside the visible bounds and reclusters. Coordinates
 * are held as integers of 600000 units per degree, and the renderer turns them into tinted shape
 * icons and degree-minute snippets that the info window adapter displays.
 */
package com.telroto.pegasus;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.location.Location;
import android.os.Bundle;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.fragment.app.FragmentActivity;

import com.github.pengrad.mapscaleview.MapScaleView;
import com.google.android.gms.location.FusedLocationProviderClient;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.UiSettings;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.VisibleRegion;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.maps.android.clustering.Cluster;
import com.google.maps.android.clustering.ClusterItem;
import com.google.maps.android.clustering.ClusterManager;
import com.google.maps.android.clustering.view.DefaultClusterRenderer;
import com.telroto.pegasus.common.CommonUtil;
import com.telroto.pegasus.preferance.PrefManager;
import com.telroto.pegasus.struct.struct;
import com.dalsanex.StellaJNI;

import java.util.ArrayList;
import java.util.List;

/**
 * Acts as its own map callback and camera listener; onCameraMove is registered but empty, so all
 * refresh work happens on camera idle.
 */
public class WptGoogleMapActivity extends FragmentActivity
        implements OnMapReadyCallback
        , GoogleMap.OnCameraMoveListener
        , GoogleMap.OnCameraIdleListener
        , GoogleMap.OnMarkerClickListener {
    private static final String TAG = "GoogleActivity";
    /**
     * Zoom used when centering on a known or saved location; the fixed fallback point uses 7
     * instead.
     */
    private static final int DEFAULT_ZOOM = 10;
    private Context context;

    /**
     * Intent extra keys: EXTRA_MAP_TYPE takes a GoogleMap map type constant, and EXTRA_DATUMTYPE a
     * datum name, where only TOKYO triggers conversion.
     */
    public static final String EXTRA_MAP_TYPE = "EXTRA_MAP_TYPE";
    public static final String EXTRA_DATUMTYPE = "EXTRA_DATUMTYPE";

    private PrefManager pref;

    private StellaJNI jni;
    /**
     * All loaded waypoints. LoadWptStruct replaces this list as a whole, and findMarker filters it
     * into the cluster manager on each camera idle.
     */
    private List<WptItem> listWptItem = new ArrayList<>();

    private GoogleMap mMap;
    private SupportMapFragment mapFragment;

    private VisibleRegion visibleRegion;
    private CameraPosition cameraPosition;
    private FusedLocationProviderClient fusedLocationClient;
    private UiSettings mapUiSettings;

    private int mapType;
    private String DatumType;
    /**
     * Zoom of the last idle camera, written by onCameraIdle before reclustering and read by
     * MarkerClusterRenderer to decide whether groups are drawn as clusters.
     */
    private float ZoomLevel =0.0f;
    /**
     * Visible bounds in degrees from the last idle camera; left and right are longitudes, top and
     * bottom latitudes.
     */
    private double left,top,right,bottom;
    private double MyLongtitude, MyLattitude;

    private ClusterManager<WptItem> clusterManager;

    private MapScaleView scaleView;

    /**
     * At or below this zoom, groups of two or more waypoints render as clusters; above it every
     * waypoint gets its own marker.
     */
    private final float DEFAULT_CLUSTER_ZOOM = 14.0f;
    /**
     * Zoom of the previous idle camera, which ClearMarker uses to detect a drop below
     * DEFAULT_CLUSTER_ZOOM.
     */
    private float PreLevel = 0.0f;

    /**
     * Scratch objects shared across renderer calls; each call to onBeforeClusterItemRendered
     * overwrites them.
     */
    private Bitmap BitmapIcon;
    private ColorFilter colorFilter;
    private Paint paint;
    private Canvas canvas;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_wpt_google_map);
        context = this;
        mapFragment = (SupportMapFragment) getSupportFragmentManager()
                .findFragmentById(R.id.map);
        // mMap stays null until onMapReady is invoked.
        mapFragment.getMapAsync(this);
        jni = new StellaJNI();
        // Falls back to MAP_TYPE_NORMAL when the extra is absent; DatumType has no default and is
        // null if its extra is missing.
        mapType = getIntent().getIntExtra(EXTRA_MAP_TYPE,GoogleMap.MAP_TYPE_NORMAL);
        DatumType = getIntent().getStringExtra(EXTRA_DATUMTYPE);
        scaleView = findViewById(R.id.scaleView);
        pref = PrefManager.getInstance(context);
    }

    @Override
    public void onMapReady(GoogleMap googleMap){
        mMap = googleMap;
        setCluster();
        setGoogleMap();
        // The location callback uses mMap, so the last location is asked for once the map is
        // ready.
        LocationClient();
    }

    /**
     * Must run before setGoogleMap, which registers clusterManager as the camera-change and
     * marker-click listener.
     */
    private void setCluster(){
        clusterManager = new ClusterManager<>(context, mMap);
        clusterManager.setRenderer(new MarkerClusterRenderer(context, mMap, clusterManager));
        // Reports every cluster tap as consumed and does nothing else with it.
        clusterManager.setOnClusterClickListener(new ClusterManager.OnClusterClickListener<WptItem>() {
            @Override
            public boolean onClusterClick(Cluster<WptItem> cluster) {
                return true;
            }
        });
    }

    private void setGoogleMap(){
        // Camera-change events go to the cluster manager, while the idle and move events
        // registered below go to this activity.
        mMap.setOnCameraChangeListener(clusterManager);
        mapUiSettings = mMap.getUiSettings();


        // Turns on the device location layer, which needs location permission to have been granted
        // beforehand.
        mMap.setMyLocationEnabled(true);
        mMap.setOnMapLoadedCallback(new GoogleMap.OnMapLoadedCallback() {
            @Override
            public void onMapLoaded(){
                // Waypoints are read only once the map has loaded, so any camera idle before that
                // finds listWptItem empty.
                LoadWptStruct();
            }
        });
        mMap.setOnCameraMoveListener(this);
        mMap.setOnCameraIdleListener(this);
        // Marker taps are routed to the cluster manager rather than to this activity's
        // onMarkerClick.
        mMap.setOnMarkerClickListener(clusterManager);
        mMap.setMapType( mapType );

        mMap.getUiSettings().setMapToolbarEnabled(false);

        mMap.getUiSettings().setZoomControlsEnabled(true);
        mMap.getUiSettings().setCompassEnabled(true);
        mMap.getUiSettings().setMyLocationButtonEnabled(true);
        mMap.getUiSettings().setAllGesturesEnabled(true);

        mMap.setInfoWindowAdapter(new GoogleMap.InfoWindowAdapter() {
            // Return null here, so that getInfoContents() is called next.
            @Override
            public View getInfoWindow(Marker marker) {
                return null;
            }

            @Override
            public View getInfoContents(Marker marker) {
                // Build the info window layout: title above snippet.
                LinearLayout infoLayout = new LinearLayout(context);
                infoLayout.setOrientation(LinearLayout.VERTICAL);

                TextView title = new TextView(context);
                title.setGravity(Gravity.CENTER);
                title.setTextColor(Color.BLACK);
                title.setText(marker.getTitle());

                TextView snippet = new TextView(context);
                snippet.setGravity(Gravity.CENTER);
                snippet.setTextColor(Color.BLACK);
                // The renderer builds the snippet as newline-separated lines, so this TextView
                // shows them as separate rows.
                snippet.setText(marker.getSnippet());

                infoLayout.addView(title);
                infoLayout.addView(snippet);

                return infoLayout;
            }
        });
    }

    @Override
    public void onCameraMove(){

    }

    @Override
    public void onCameraIdle(){
        // The zoom must be stored before clustering, because the renderer reads ZoomLevel while
        // choosing between clusters and single markers.
        cameraPosition = mMap.getCameraPosition();
        ZoomLevel = mMap.getCameraPosition().zoom;

        Log.d(TAG,"ZoomLevel : " + ZoomLevel);
        // The scale depends on latitude, so the camera target latitude is passed along with the
        // zoom.
        scaleView.update(ZoomLevel, cameraPosition.target.latitude );
        visibleRegion = mMap.getProjection().getVisibleRegion();

        // Bounds come from the southwest and northeast corners; when the view crosses the
        // antimeridian, left ends up greater than right, which findMarker handles.
        left = visibleRegion.latLngBounds.southwest.longitude;
        top  = visibleRegion.latLngBounds.northeast.latitude;
        right  = visibleRegion.latLngBounds.northeast.longitude;
        bottom = visibleRegion.latLngBounds.southwest.latitude;

        cameraPosition = mMap.getCameraPosition();

        // Items are cleared and re-added on every idle, so the manager only holds waypoints inside
        // the current view.
        if(clusterManager !=null){
            clusterManager.clearItems();
        }

        findMarker(left,top,right,bottom);

        // Runs after clustering and records the current zoom as PreLevel for the next idle.
        ClearMarker();
    }

    /**
     * Adds each waypoint inside the given bounds to the cluster manager, then reclusters once.
     * Latitude bounds are inclusive at both ends. With left 170 and right -170, longitude 175
     * passes and longitude 0 fails.
     */
    private void findMarker(double left, double top, double right, double bottom){
        for(int index = 0; index< listWptItem.size(); index ++) {
            // A viewport that crosses the antimeridian (left greater than right) holds the
            // longitudes east of left or west of right.
            double lng = listWptItem.get(index).getPosition().longitude;
            if ((left <= right ? lng >= left && lng <= right : lng >= left || lng <= right)
                    && listWptItem.get(index).getPosition().latitude >= bottom && listWptItem.get(index).getPosition().latitude <= top){
                clusterManager.addItem(listWptItem.get(index));
            }
        }
        clusterManager.cluster();
    }

    private void ClearMarker(){
        // Fires only when the zoom crosses from at or above 14 to below it. For example, going
        // from 15 to 13 fires, while 15 to 14.5 or 13 to 12 does not. mMap.clear removes every
        // marker on the map, including the ones the renderer added itself with addMarker, and
        // cluster then redraws from the manager's items.
        if( PreLevel >= DEFAULT_CLUSTER_ZOOM && cameraPosition.zoom < DEFAULT_CLUSTER_ZOOM ) {
            mMap.clear();
            clusterManager.cluster();
        }
        Log.d(TAG,"NowLevel : " + cameraPosition.zoom + " PreLevel : " + PreLevel);
        PreLevel = cameraPosition.zoom;
    }

    private int LoadWptStruct(){
        // Reads the waypoint file path from the intent and loads it in the native layer before any
        // record is fetched.
        String FileName = getIntent().getStringExtra("EXTRA_WPT_FILE");
        jni.InitWayPoint(FileName);
        // A fresh list replaces any earlier load, so a repeated map load does not duplicate
        // entries.
        listWptItem = new ArrayList<>();
        // Every index from 0 to 100019 is read regardless of the native count; setWptStruct drops
        // the empty records.
        for(int index =0; index< 100020; index++){
            setWptStruct(index,0);
        }
        // Returns the native waypoint count, not the number of items added to the list.
        return jni.GetWPTintField(StellaJNI.GET_WPT_CNT);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

    }
    /**
     * Reads one waypoint from the native store and, if it has a date, adds it to the item list.
     */
    private void setWptStruct(int index, int undo){
        struct st = new struct();
        struct.struct_wpt wpt = st.new struct_wpt();
        // The first argument of GetWptStructData_I picks which field is read, so each read below
        // uses its own index from 0 to 14, and undo is passed through to every native call.
        wpt.number = jni.GetWptStructData_I(0, index, undo);
        jni.GetWPTName(index, wpt.name, undo);
        // The trimmed plain name is given to the WptItem constructor, but setName later replaces
        // it with hanname.
        String title = new String(wpt.name).trim();
        byte[] cName = new byte[ 30 ];
        int isKr = 0;
        jni.GetWPTNameByte(index, cName, undo);
        // A nonzero second byte selects the EUC-KR decoding of the name bytes; otherwise hanname
        // falls back to the plain name, which is read again below.
        if( (cName[1] & 0x00FF) !=0x00 ){
            isKr = 1;
        }
        wpt.hanname = com.telroto.pegasus.common.CommonUtil.encodingString(cName, "euc-kr");
        jni.GetWPTName(index, wpt.name, undo);
        if(isKr == 0) {
            wpt.hanname = new String(wpt.name);
        }
        wpt.we = jni.GetWptStructData_I(1, index, undo);
        wpt.ns = jni.GetWptStructData_I(2, index, undo);
        // Requires DatumType to be set, since equals is called on it. For TOKYO, the integer
        // position is turned into degrees, converted with CommonUtil.changeTokyoToWgs, and scaled
        // back, with the int cast truncating toward zero; ns 22500000 enters the conversion as
        // latitude 37.5.
        if(DatumType.equals("TOKYO")){
            LatLng lt = new LatLng(wpt.ns/600000.0,wpt.we/600000.0);
            lt =com.telroto.pegasus.common.CommonUtil.changeTokyoToWgs(lt);
            wpt.ns = (int)(lt.latitude*600000.0);
            wpt.we = (int)(lt.longitude*600000.0);
        }

        wpt.depth = jni.GetWptStructData_I(3, index, undo);
        // The narrowing casts keep only the low bits: year becomes a short, and the other time
        // fields become bytes.
        wpt.time.year = (short)jni.GetWptStructData_I(4, index, undo);
        wpt.time.month = (byte)jni.GetWptStructData_I(5, index, undo);
        wpt.time.day = (byte)jni.GetWptStructData_I(6, index, undo);
        wpt.time.hour = (byte)jni.GetWptStructData_I(7, index, undo);
        wpt.time.min = (byte)jni.GetWptStructData_I(8, index, undo);
        wpt.time.sec = (byte)jni.GetWptStructData_I(9, index, undo);
        wpt.time.xx = (byte)jni.GetWptStructData_I(10, index, undo);
        wpt.ftemp = jni.ftemp(index, undo);
        wpt.shape = jni.GetWptStructData_I(11, index, undo);
        wpt.color = jni.GetWptStructData_I(12, index, undo);
        wpt.route = jni.GetWptStructData_I(13, index, undo);
        wpt.hide = jni.GetWptStructData_I(14, index, undo);
        // Only the base store (undo 0) is listed, and a record whose year is zero is treated as
        // empty and skipped.
        if(undo ==0 && wpt.time.year !=0){
            // Positions are divided by 600000 in float, so a stored ns of 22500000 becomes
            // latitude 37.5.
            WptItem item = new WptItem((wpt.ns/600000.0f),(wpt.we/600000.0f),wpt.number,wpt.shape,wpt.color,title,wpt.time.year,wpt.time.month,wpt.time.day,wpt.time.hour,wpt.time.min,wpt.time.sec,wpt.time.xx);
            // setName and setColor overwrite the name and color just passed to the constructor, so
            // markers show hanname.
            item.setName(wpt.hanname);
            item.setColor(wpt.color);
            listWptItem.add(item);
        }
    }

    /**
     * Centers the map once on the last known location, or else on the saved one, and sets up the
     * scale view; it relies on mMap already being assigned.
     */
    public void LocationClient(){

        fusedLocationClient = LocationServices.getFusedLocationProviderClient(this);
        fusedLocationClient.getLastLocation().addOnSuccessListener(this, new OnSuccessListener<Location>() {
            @Override
            public void onSuccess(Location location)
            {
                fusedLocationClient.getLastLocation();
                if(location != null)
                {
                    cameraPosition = mMap.getCameraPosition();
                    MyLongtitude = location.getLongitude();
                    MyLattitude = location.getLatitude();
                    // Saved as strings so that a later call without a location fix can parse them
                    // back.
                    pref.setMaplongitude(String.valueOf(location.getLongitude()));
                    pref.setMaplatitude(String.valueOf(location.getLatitude()));
                    mMap.moveCamera(CameraUpdateFactory.newLatLngZoom(new LatLng(MyLattitude,MyLongtitude), DEFAULT_ZOOM));
                }
                else if(location == null)
                {
                    cameraPosition = mMap.getCameraPosition();
                    // Saved values that fail to parse fall back to a fixed point at the wider zoom
                    // 7.
                    try{
                        MyLongtitude = Double.parseDouble(pref.getMaplongitude());
                        MyLattitude = Double.parseDouble(pref.getMaplatitude());
                        mMap.moveCamera(CameraUpdateFactory.newLatLngZoom(new LatLng(MyLattitude,MyLongtitude), DEFAULT_ZOOM));
                    }catch (NumberFormatException e){
                        e.printStackTrace();
                        MyLongtitude = 127.77203;
                        MyLattitude = 36.640775;
                        mMap.moveCamera(CameraUpdateFactory.newLatLngZoom(new LatLng(MyLattitude,MyLongtitude), 7));
                    }
                }
                // Scale view options are applied on every success, whether or not a location was
                // found.
                scaleView.setOutlineEnabled( false );
                scaleView.metersAndMiles();
                scaleView.setExpandRtlEnabled( true );
            }
        });

    }

    @Override
    public boolean onMarkerClick(final Marker marker){
        return false;
    }

    /**
     * Cluster entry for one waypoint: a fixed position plus the number, shape index, palette color
     * index, display name and timestamp fields copied from the native record.
     */
    static class WptItem implements ClusterItem{
        private final LatLng Position;
        private int number;
        private String name;
        private int color;
        private int shape;

        private short year; // 연도
        private byte month; // 월
        private byte day; // 일
        private byte hour; // 시
        private byte min; // 분
        private byte sec; // 초
        private byte xx;

        public WptItem(double lat, double lng){
            Position = new LatLng(lat,lng);
        }

        public WptItem(double lat, double lng, int number, int shape, int color, String name, short year, byte month, byte day, byte hour, byte min, byte sec, byte xx){
            Position = new LatLng(lat,lng);
            this.number = number;
            this.shape = shape;
            this.color = color;
            this.name = name;
            this.year = year;
            this.month = month;
            this.day = day;
            this.hour = hour;
            this.min = min;
            this.sec = sec;
            this.xx = xx;
        }

        @Override
        public LatLng getPosition(){
            return Position;
        }

        /**
         * Returns null; the renderer takes the marker title from getName instead.
         */
        public String getTitle(){
            return null;
        }

        public int getNumber() {
            return number;
        }

        public String getName() {
            return name;
        }

        public void setName(String name) {
            this.name = name;
        }

        public int getColor() {
            return color;
        }

        public void setColor(int color) {
            this.color = color;
        }

        public int getShape() {
            return shape;
        }

        public void setShape(int shape) {
            this.shape = shape;
        }

        /**
         * The time getters widen the stored short and byte values to long, which the %d formats in
         * the renderer accept.
         */
        public long getYear() {
            return year;
        }

        public void setYear(short year) {
            this.year = year;
        }

        public long getMonth() {
            return month;
        }

        public void setMonth(byte month) {
            this.month = month;
        }

        public long getDay() {
            return day;
        }

        public void setDay(byte day) {
            this.day = day;
        }

        public long getHour() {
            return hour;
        }

        public void setHour(byte hour) {
            this.hour = hour;
        }

        public long getMin() {
            return min;
        }

        public void setMin(byte min) {
            this.min = min;
        }

        public long getSec() {
            return sec;
        }

        public void setSec(byte sec) {
            this.sec = sec;
        }

        public long getXx() {
            return xx;
        }

        public void setXx(byte xx) {
            this.xx = xx;
        }

    }

    /**
     * Draws each waypoint as a tinted shape icon with a title and a degree-minute snippet, and
     * decides cluster rendering from the shared ZoomLevel.
     */
    public class MarkerClusterRenderer extends DefaultClusterRenderer<WptItem> {

        public MarkerClusterRenderer(Context context, GoogleMap map, ClusterManager<WptItem> clusterManager) {
            super(context, map, clusterManager);
        }

        @Override
        protected boolean shouldRenderAsCluster(Cluster<WptItem> cluster) {
            // Above the cluster zoom every waypoint is drawn on its own.
            if(ZoomLevel > DEFAULT_CLUSTER_ZOOM){
                return false;
            }
            // For example, at zoom 12 a group of three is drawn as a cluster and a lone waypoint
            // is not; at zoom 15 neither is.
            return cluster.getSize() > 1 && ZoomLevel <= DEFAULT_CLUSTER_ZOOM;
        }

        @Override
        protected void onBeforeClusterItemRendered(WptItem clusterItem, MarkerOptions markerOptions) {
            int color = clusterItem.getColor();
            int shape = clusterItem.getShape();
            String title = clusterItem.getName();
            LatLng position = clusterItem.getPosition();
            try{
                // shape%16 keeps the index within 16 entries, so shape 18 uses entry 2, while
                // color indexes the palette directly. The decoded resource is copied as a mutable
                // ARGB_8888 bitmap so the canvas can draw into it. Any exception in this block is
                // caught and printed, and this method's own addMarker call is then skipped.
                BitmapIcon = BitmapFactory.decodeResource(context.getResources(), struct.resShape[shape%16]).copy(Bitmap.Config.ARGB_8888, true);
                paint = new Paint();
                colorFilter = new PorterDuffColorFilter(struct.palColor[ color], PorterDuff.Mode.SRC_IN);
                paint.setColorFilter(colorFilter);
                canvas = new Canvas(BitmapIcon);
                // Drawing the bitmap onto itself through the SRC_IN filter recolors its opaque
                // pixels with the palette color and keeps its transparency.
                canvas.drawBitmap(BitmapIcon,0,0,paint);
                markerOptions.icon(BitmapDescriptorFactory.fromBitmap(BitmapIcon));
                // Converts back to 600000 units per degree, which is 10000 units per minute;
                // latitude 37.5 gives 22500000.
                float Lat=(float)(position.latitude*600000.0);
                float Lngt=(float)(position.longitude*600000.0);
                String snippetStr="";
                String N="S",E="E";
                if(Lat>=0) N="N";
                if(Lngt<0) E="W";
                // The letters carry the sign, so degrees and minutes are split from the absolute value.
                Lat=Math.abs(Lat);
                Lngt=Math.abs(Lngt);
                // Continuing the example, degL is 37, and the remainder of 300000 gives 30.0000
                // minutes, formatted as 37°30.0000 N; the int cast drops fractions below one
                // ten-thousandth of a minute.
                int degL=(int)(Lat/ 600000.0f);
                float dbL=(int)(Lat-degL*600000)/10000.0f;
                String DmsLat= String.format("%d°%02.4f %s", degL, dbL, N);
                int degO=(int)(Lngt/600000.0f);
                float dbO=(int)(Lngt-degO*600000)/10000.0f;
                String DmsLng= String.format("%d°%02.4f %s", degO, dbO, E);
                markerOptions.title(title);
                // The snippet lines are latitude, longitude, and the date and time to the minute;
                // seconds are not shown.
                snippetStr = DmsLat + "\n" + DmsLng + "\n" + String.format("%04d.%02d.%02d %02d:%02d", clusterItem.getYear(), clusterItem.getMonth(), clusterItem.getDay(), clusterItem.getHour(), clusterItem.getMin());
                markerOptions.snippet(snippetStr);

                // Adds a marker to the map directly with these options; ClearMarker's mMap.clear
                // is what removes such markers.
                mMap.addMarker(markerOptions);

            }catch(Exception e){
                e.printStackTrace();
            }

        }
    }

}
