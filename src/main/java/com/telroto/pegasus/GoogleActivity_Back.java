/*
 * Shows a map centred on the device, with waypoints read through a native library drawn as
 * clustered markers. onCreate loads every waypoint record into wptAllList and then asks for the
 * map. onMapReady builds the cluster manager and, two seconds later, converts the stored
 * coordinates to degrees and hands them to it. Separately, once the map is ready, the last known
 * fix moves the camera and drops markers there, while GPS updates turn on the my-location layer.
 * Camera move and idle events keep the scale bar matched to the current zoom and latitude.
 */
package com.telroto.pegasus;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.widget.Toast;

import androidx.core.app.ActivityCompat;
import androidx.fragment.app.FragmentActivity;

import com.github.pengrad.mapscaleview.MapScaleView;
import com.google.android.gms.location.FusedLocationProviderClient;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.maps.android.MarkerManager;
import com.google.maps.android.clustering.ClusterItem;
import com.google.maps.android.clustering.ClusterManager;
import com.telroto.pegasus.struct.struct;
import com.dalsanex.StellaJNI;

import java.util.ArrayList;
import java.util.List;

public class GoogleActivity_Back  extends FragmentActivity implements OnMapReadyCallback, GoogleMap.OnCameraMoveListener, GoogleMap.OnCameraIdleListener{

    /**
     * Request code that checkPermission passes to requestPermissions when neither location
     * permission is granted.
     */
    public static final int LOCATION_PERMISSION_REQUEST_CODE = 858;
    /**
     * Zoom level used when the camera jumps to the last known location.
     */
    private static final int DEFAULT_ZOOM = 18;

    private GoogleMap mMap;
    private FusedLocationProviderClient fusedLocationClient;
    private static final String TAG = "GoogleActivity";

    private StellaJNI jni;

    private LocationManager locationManager;
    private LocationListener locationListener;

    MarkerOptions myLocationMarker;
    private Marker Marker;
    /**
     * Latest device position in degrees, written by both the last-location callback and the GPS
     * listener; whichever runs last wins.
     */
    double MyLattitude, MyLongtitude;
    private Context context;

    private MapScaleView scaleView; //스케일 뷰

    /**
     * Every waypoint record whose year field is non-zero; filled once by LoadWptStruct in onCreate
     * and read by the delayed clustering task.
     */
    private ArrayList<struct.struct_wpt> wptAllList;
    /**
     * Waypoint latitudes and longitudes in degrees, reallocated to wptAllList's size each time the
     * clustering task runs.
     */
    double[] Lat;
    double[] Lon;

    private MarkerManager markerManager;
    /**
     * Created in onMapReady; groups nearby waypoints into cluster markers and receives the map's
     * camera-change and marker-click events.
     */
    private ClusterManager<WptItem> clusterManager;
    /**
     * Minimal cluster item that holds only a fixed position; title and snippet are null, so the
     * item supplies no info-window text.
     */
    class WptItem implements ClusterItem {

        private final LatLng position;
        public WptItem(double lat, double lng) {
            position = new LatLng(lat, lng);
        }
        @Override
        public LatLng getPosition() {
            return position;
        }

        public String getTitle() {
            return null;
        }

        public String getSnippet() {
            return null;
        }
    }

    private LatLngBounds bounds;
    private final int count = 0;
    private final boolean condition = true;

    /**
     * Last camera position read by the move and idle handlers.
     */
    private CameraPosition cameraPosition;

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_wpt_google_map);
        context = this;

        locationManager = (LocationManager)getSystemService(Context.LOCATION_SERVICE);

        SupportMapFragment mapFragment = (SupportMapFragment)getSupportFragmentManager().findFragmentById(R.id.map);
        mapFragment.getMapAsync(this);

        // The native library object must exist before LoadWptStruct, which calls into it for every
        // record slot.
        jni = new StellaJNI();
        LoadWptStruct();

        fusedLocationClient = LocationServices.getFusedLocationProviderClient(this);
        scaleView = findViewById(R.id.scaleView); // 스케일바 추가

        if (!checkPermission()) {
            return;
        }

        // This callback uses mMap, which is set only in onMapReady, so the last location is asked
        // for once the map is ready.
        mapFragment.getMapAsync(map -> fusedLocationClient.getLastLocation().addOnSuccessListener(this,
                new OnSuccessListener<Location>() {
                    @Override
                    public void onSuccess(Location location) {
                        // The result is ignored; without permission this shows the request and the
                        // toast again.
                        checkPermission();
                        fusedLocationClient.getLastLocation();
                        if (location != null) {
                            MyLongtitude = location.getLongitude();
                            MyLattitude = location.getLatitude();
                        }

                        // The scale view, looked up in onCreate, is set up here.
                        scaleView.setOutlineEnabled(false);
                        scaleView.metersAndMiles(); // 미터와 마일
                        scaleView.setExpandRtlEnabled(true);

                        // Holds at most the single last-known point, so the loop below runs once
                        // or not at all.
                        List<LatLng> latlngs = new ArrayList<>();
                        if (location != null) {
                            latlngs.add(new LatLng(MyLattitude, MyLongtitude));
                            mMap.moveCamera(CameraUpdateFactory.newLatLngZoom(new LatLng(MyLattitude, MyLongtitude), DEFAULT_ZOOM));
                            mMap.getCameraPosition();
                            float s_zoom = mMap.getCameraPosition().zoom;
                            double s_lat = mMap.getCameraPosition().target.latitude;
                            scaleView.update(s_zoom, s_lat);

                            for (int index = 0; index < latlngs.size(); index++) {
                                // The icon is decoded and scaled to 50 by 50 pixels for each
                                // point.
                                Bitmap smallMarker = ((BitmapDrawable)getResources().getDrawable(R.drawable.test1)).getBitmap();
                                smallMarker = Bitmap.createScaledBitmap(smallMarker, 50, 50, true);

                                // Two markers go on the same spot: one with the scaled icon, and
                                // one with the default pin and a title.
                                mMap.addMarker(new MarkerOptions()
                                        .position(latlngs.get(index))
                                        .icon(BitmapDescriptorFactory.fromBitmap(smallMarker)));

                                mMap.addMarker(new MarkerOptions().position(latlngs.get(index))
                                        .title("마지막 위치"));
                            }
                        }
                    }
                }));

        // Listener that enables the my-location layer on GPS updates
        locationListener =new LocationListener() {
            @Override
            public void onLocationChanged(Location location) {
                Log.d(TAG, String.format("lat : %f, lon : %f", location.getLatitude(), location.getLongitude()));
                MyLongtitude = location.getLongitude();
                MyLattitude = location.getLatitude();

                checkPermission();

                // location is already dereferenced above, so this check does not protect the
                // logging. A fix before onMapReady is skipped; the next one enables the layer.
                if (location != null && mMap != null) {
                    mMap.getUiSettings();
                    mMap.setMyLocationEnabled(true);
                    mMap.getUiSettings().setMapToolbarEnabled(true);
                    mMap.getUiSettings().isMapToolbarEnabled();
                }
            }

            public void onStatusChanged(String provider, int status, Bundle extras) {}

            public void onProviderEnabled(String provider) {}

            public void onProviderDisabled(String provider) {}
        };
        // Register the listener with the Location Manager to receive location updates
        locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, 3000, 0, locationListener);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // The null check covers the early return in onCreate, where no listener was registered.
        if (locationListener != null) locationManager.removeUpdates(locationListener);
    }

    /**
     * 사용가능한 지도를 표시할 준비가 되면 자동으로 실행
     */
    @Override
    public void onMapReady(GoogleMap googleMap) {
        mMap = googleMap;

        // The cluster manager needs the live map, so it can only be created here.
        clusterManager = new ClusterManager<>(context, mMap);

        mMap.setOnCameraMoveListener(this);
        mMap.setOnCameraIdleListener(this);
        // Marker clicks go to the cluster manager. Camera idle is kept by this activity for the
        // scale bar; camera changes go to the cluster manager so it reclusters as the zoom changes.
        mMap.setOnCameraChangeListener(clusterManager);
        mMap.setOnMarkerClickListener(clusterManager);

        // Checked once; if it is not granted, the request is shown and the my-location layer is
        // left off here.
        boolean granted = checkPermission();
        mMap.setMapType(GoogleMap.MAP_TYPE_NORMAL);
        mMap.getUiSettings().setZoomControlsEnabled(true);
        mMap.getUiSettings().setCompassEnabled(true);
        mMap.getUiSettings().setMyLocationButtonEnabled(true);
        mMap.getUiSettings().setAllGesturesEnabled(true);
        if (granted) mMap.setMyLocationEnabled(true);

        MarkerOptions markerOptions = new MarkerOptions();

            Bitmap bitmap=((BitmapDrawable)getResources().getDrawable(R.drawable.icon_mark)).getBitmap();
            Handler handler = new Handler();
            // 웨이포인트를 클러스터 항목으로 등록
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    ArrayList<MarkerOptions> markers = new ArrayList<>();
                    List<LatLng> latlngs = new ArrayList<>();
                    Lat = new double[wptAllList.size()];
                    Lon = new double[wptAllList.size()];
                    markerManager = new MarkerManager(mMap);
                    markerManager.newCollection();
                        Bitmap smallMarker = ((BitmapDrawable)getResources().getDrawable(R.drawable.test1)).getBitmap();
                        smallMarker = Bitmap.createScaledBitmap(smallMarker, 50, 50, true);
                        for(int i = 0; i < wptAllList.size(); i++) {
                            // Raw coordinates are in units of 1/10000 of a minute, so dividing by
                            // 600000 gives degrees; for example, ns 21600000 becomes 36.0.
                            Lat[i] = wptAllList.get(i).ns / (10000D * 60);
                            Lon[i] = wptAllList.get(i).we / (10000D * 60);
                            latlngs.add(new LatLng(Lat[i], Lon[i]));
                            WptItem item = new WptItem(Lat[i], Lon[i]);
                            clusterManager.addItem(item);
                        }
                        // Forces clustering once all items are added, so the waypoints appear
                        // without waiting for a camera change.
                        clusterManager.cluster();
                    }
            }, 2000);

        mMap.animateCamera(CameraUpdateFactory.zoomIn()); //현재 지도의 줌 레벨에서 +1레벨이 올라감
        mMap.animateCamera(CameraUpdateFactory.zoomTo(30), 1000, null); // 30:배율 / 1000:밀리초, 1초/ null
    }


    /**
     * Opens the waypoint file in the native library, then scans a fixed range of slots through
     * setWptStruct, keeping only occupied ones in a fresh wptAllList. Returns the count reported
     * by the library, which need not equal the list size; onCreate ignores the return value.
     */
    private int LoadWptStruct() {

        Intent intent = getIntent();
        String wptFilename = intent.getStringExtra("EXTRA_WPT_FILE");
        // Without EXTRA_WPT_FILE, WPT.mrk in the app's own files folder is shown.
        if (wptFilename == null) wptFilename = getFilesDir().getPath() + "/HYData/Wpt/WPT.mrk";
        Log.d(TAG, "wptFilename : " + wptFilename);
        jni.InitWayPoint(wptFilename);

        struct tmp = new struct();
        wptAllList = new ArrayList<>();
        // Every slot up to this bound is read whatever the reported count; at 17 native calls per
        // slot that is 1,700,340 calls per load.
        int maxWpt = 100020;
        for (int i = 0; i < maxWpt; i++) {
            setWptStruct(i, 0);
        }
        int totalCnt = jni.GetWPTintField(StellaJNI.GET_WPT_CNT);
        Log.d(TAG, "Wpt Count : " + totalCnt);

        return totalCnt;
    }

    /**
     * Reads slot n field by field into a new record through the native getters, whose first
     * argument selects the field. With flag 0 the record is appended only when its year is
     * non-zero, which is how empty slots are dropped; any other flag reads the record and keeps
     * nothing.
     */
    private void setWptStruct(int n, int flag) {

        struct waypoint = new struct();
        struct.struct_wpt rec = waypoint.new struct_wpt();

        rec.number = jni.GetWptStructData_I(0, n, flag);   // Number
        jni.GetWPTName(n, rec.name, flag);                                  // name
        // The native call fills rec.name in place; this rebuilds it without leading or trailing
        // spaces, control characters or NUL padding.
        rec.name = new String(rec.name).trim().toCharArray();
        rec.we = jni.GetWptStructData_I(1, n, flag);              // ,we,
        rec.ns = jni.GetWptStructData_I(2, n, flag);              // ,ns,
        rec.depth = jni.GetWptStructData_I(3, n, flag);         // ,1000,
        // Date parts are narrowed to short and byte, so values outside those ranges wrap.
        rec.time.year = (short) jni.GetWptStructData_I(4, n, flag);   // ,12,
        rec.time.month = (byte) jni.GetWptStructData_I(5, n, flag);   // ,3,
        rec.time.day = (byte) jni.GetWptStructData_I(6, n, flag);     // ,7,
        rec.time.hour = (byte) jni.GetWptStructData_I(7, n, flag);    // ,15,
        rec.time.min = (byte) jni.GetWptStructData_I(8, n, flag);     // ,14,
        rec.time.sec = (byte) jni.GetWptStructData_I(9, n, flag);     // ,54,
        rec.time.xx = (byte) jni.GetWptStructData_I(10, n, flag);      // ,39,
        rec.ftemp = jni.ftemp(n, flag);                                     // ,48.73,
        rec.shape = jni.GetWptStructData_I(11, n, flag);         // ,10,
        rec.color = jni.GetWptStructData_I(12, n, flag);        // ,10,
        rec.route = jni.GetWptStructData_I(13, n, flag);         // ,20,
        rec.hide = jni.GetWptStructData_I(14, n, flag);          // ,20,

        if ((flag == 0) && (rec.time.year != 0)) {
            wptAllList.add(rec);
        }
    }

    /**
     * Returns true when either fine or coarse location is granted. Otherwise it asks for fine
     * location, shows a toast each time it is called and returns false; the user's answer arrives
     * later, so callers do not wait for it.
     */
    private boolean checkPermission() {

        if ((ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) !=
                PackageManager.PERMISSION_GRANTED) &&
                (ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_COARSE_LOCATION) !=
                        PackageManager.PERMISSION_GRANTED)) {

            ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.ACCESS_FINE_LOCATION}, LOCATION_PERMISSION_REQUEST_CODE);

            Toast.makeText(this, "Please give location permission", Toast.LENGTH_SHORT).show();
            return false;
        }
        return true;
    }

    @Override
    public void onCameraMove() {
        // Ground distance per pixel depends on both zoom and latitude, so both are passed on every
        // camera step.
        cameraPosition = mMap.getCameraPosition();
        scaleView.update(cameraPosition.zoom, cameraPosition.target.latitude);
    }

    @Override
    public void onCameraIdle() {
        // Repeats the update when motion stops, so the bar matches the final position.
        cameraPosition = mMap.getCameraPosition();
        scaleView.update(cameraPosition.zoom, cameraPosition.target.latitude);
    }
}
