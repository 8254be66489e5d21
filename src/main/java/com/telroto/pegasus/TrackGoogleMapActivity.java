/*
 * Draws a recorded track on a Google map as coloured polylines and lets the user redraw it in one
 * of three line widths. onCreate asks for the map asynchronously and inflates the width buttons in
 * a disabled state. onMapReady then loads the track named in the launching intent, posts the
 * drawing to the main thread, configures the map, and centres the camera on the last known
 * location. That location falls back to saved preferences and then to a fixed default. Once the
 * first drawing has run, each width click clears the map and draws the track again, and each
 * camera stop refreshes the scale bar.
 */
package com.telroto.pegasus;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.location.Location;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;

import androidx.fragment.app.FragmentActivity;

import com.github.pengrad.mapscaleview.MapScaleView;
import com.google.android.gms.location.FusedLocationProviderClient;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.UiSettings;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.PolylineOptions;
import com.google.android.gms.tasks.OnSuccessListener;
import com.telroto.pegasus.common.UserData;
import com.telroto.pegasus.preferance.PrefManager;
import com.telroto.pegasus.struct.struct;
import com.dalsanex.StellaJNI;

import java.util.ArrayList;

public class TrackGoogleMapActivity extends FragmentActivity implements OnMapReadyCallback,
        GoogleMap.OnCameraMoveListener, GoogleMap.OnCameraIdleListener, View.OnClickListener {

    private static final String TAG = "TrackGoogleMapActivity";
    /**
     * Zoom of the camera as of the last idle event; it stays 0 until the camera first settles.
     */
    private float ZoomLevel = 0;
    private static final int DEFAULT_ZOOM = 17;
    private final int LINE_THIN = 0;
    private final int LINE_MID = 1;
    private final int LINE_THICK = 2;
    /**
     * Index into lineWidth, set by the width buttons; it starts at LINE_MID, which is why the
     * location callback highlights the middle button.
     */
    private int ModeCode = LINE_MID;
    /**
     * Polyline widths in screen pixels, indexed by ModeCode: LINE_THIN 0 gives 3, LINE_MID 1 gives
     * 6 and LINE_THICK 2 gives 10.
     */
    private final int[] lineWidth = {3, 6, 10};
    /**
     * Intent extra key for a GoogleMap map type constant; onCreate falls back to
     * GoogleMap.MAP_TYPE_NORMAL when the extra is absent.
     */
    public static final String EXTRA_MAP_TYPE = "EXTRA_MAP_TYPE";
    private Context context;

    private GoogleMap mMap;
    private SupportMapFragment mapFragment;

    /**
     * Track points for the file named in the launching intent, filled in onMapReady; setpolyliner
     * reads each point's colour, flag and LatLng in list order.
     */
    private ArrayList<struct.struct_trk> trackList;
    private MapScaleView scaleView;

    /**
     * Camera centre last chosen by the location callback, taken from a fresh fix, the saved
     * preferences or the default position.
     */
    private double MyLongtitude;
    private double MyLattitude;
    private PrefManager pref;
    private FusedLocationProviderClient fusedLocationClient;
    private CameraPosition cameraPosition;

    private int mapType;
    private UiSettings mapUiSettings;

    private StellaJNI jni;

    private Button ThinButton;
    private Button MiddleButton;
    private Button ThickButton;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_track_google_map);
        context = TrackGoogleMapActivity.this;
        // Obtain the SupportMapFragment and get notified when the map is ready
        mapFragment = (SupportMapFragment) getSupportFragmentManager()
                .findFragmentById(R.id.map);
        // The map arrives later through onMapReady and mMap stays null until then, so nothing in
        // onCreate touches the map.
        mapFragment.getMapAsync(this);
        jni = new StellaJNI();

        Intent intent = getIntent();
        mapType = intent.getIntExtra(EXTRA_MAP_TYPE, GoogleMap.MAP_TYPE_NORMAL);
        scaleView = findViewById(R.id.scaleView);

        FrameLayout frameLayout = findViewById(R.id.framelayout);
        LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View layout = inflater.inflate(R.layout.track_googlemap_button, frameLayout, true);

        ThinButton = layout.findViewById(R.id.ThinButton);
        ThinButton.setOnClickListener(this);
        MiddleButton = layout.findViewById(R.id.MiddleButton);
        MiddleButton.setOnClickListener(this);
        ThickButton = layout.findViewById(R.id.ThickButton);
        ThickButton.setOnClickListener(this);
        // The width buttons stay disabled until setpolyliner has drawn the track once, so onClick,
        // which calls mMap.clear, cannot run before mMap is set.
        ThickButton.setEnabled(false);
        ThinButton.setEnabled(false);
        MiddleButton.setEnabled(false);

        pref = PrefManager.getInstance(context);

    }

    /**
     * Opaque dark turquoise for the selected width button, also where the middle button is first
     * highlighted.
     */
    private final int pressColor = 0xff00ced1;
    /**
     * Background for the two unselected width buttons, paired with black text, while the selected
     * button gets pressColor and white text.
     */
    private final int normalColor = 0xc3ffffff;

    @Override
    public void onClick(View view) {

        // Each case sets ModeCode and restyles all three buttons so that exactly one shows as
        // selected.
        switch (view.getId()) {
            case R.id.ThinButton:
                ModeCode = LINE_THIN;
                ThinButton.setBackgroundColor(pressColor);
                ThinButton.setTextColor(Color.WHITE);
                MiddleButton.setBackgroundColor(normalColor);
                MiddleButton.setTextColor(Color.BLACK);
                ThickButton.setBackgroundColor(normalColor);
                ThickButton.setTextColor(Color.BLACK);
                break;
            case R.id.MiddleButton:
                ModeCode = LINE_MID;

                ThinButton.setBackgroundColor(normalColor);
                ThinButton.setTextColor(Color.BLACK);
                MiddleButton.setBackgroundColor(pressColor);
                MiddleButton.setTextColor(Color.WHITE);
                ThickButton.setBackgroundColor(normalColor);
                ThickButton.setTextColor(Color.BLACK);
                break;
            case R.id.ThickButton:
                ModeCode = LINE_THICK;

                ThinButton.setBackgroundColor(normalColor);
                ThinButton.setTextColor(Color.BLACK);
                MiddleButton.setBackgroundColor(normalColor);
                MiddleButton.setTextColor(Color.BLACK);
                ThickButton.setBackgroundColor(pressColor);
                ThickButton.setTextColor(Color.WHITE);
                break;
        }

        // clear removes every polyline drawn so far, so the redraw at the new width does not stack
        // on top of the old lines.
        mMap.clear();
        setpolyliner();
    }

    /**
     * Manipulates the map once available.
     * This callback is triggered when the map is ready to be used.
     */
    @Override
    public void onMapReady(GoogleMap googleMap) {
        mMap = googleMap;

        // The track has to be loaded before setpolyliner, whose posted runnable walks trackList.
        LoadTrkStruct();

        setpolyliner();
        setGoogleMap();
        // The last-location callback reads mMap, so the last location is asked for once the map
        // is ready.
        LocationClient();
    }

    private void setGoogleMap() {
        mMap.setOnMapLoadedCallback(new GoogleMap.OnMapLoadedCallback() {
            @Override
            public void onMapLoaded() {
            }
        });

        mMap.setOnCameraMoveListener(this);
        mMap.setOnCameraIdleListener(this);
        mMap.setMapType(mapType);

        // The my-location layer needs location permission to be granted already; without it the
        // Maps SDK throws a SecurityException.
        mMap.setMyLocationEnabled(true);

        mapUiSettings = mMap.getUiSettings();

        //지도 상 툴바표시 여부 true
        mMap.getUiSettings().setMapToolbarEnabled(true);
        mMap.getUiSettings().isMapToolbarEnabled();

        mMap.getUiSettings().setZoomControlsEnabled(true);

        mMap.getUiSettings().setCompassEnabled(true);

        //  location 버튼 보이기 true
        mMap.getUiSettings().setMyLocationButtonEnabled(true);

        mMap.getUiSettings().setAllGesturesEnabled(true);
    }

    @Override
    public void onCameraMove() {
        // 이동 변경 시작 감지 이벤트 핸들러
    }

    @Override
    public void onCameraIdle() {
        // Runs each time the camera settles after a move or zoom. The scale bar needs the latitude
        // as well as the zoom because ground distance per pixel scales with the cosine of
        // latitude: at latitude 60 a pixel covers half the distance it covers at the equator at
        // the same zoom.
        cameraPosition = mMap.getCameraPosition();
        // 이동 변경 중지 감지 이벤트 핸들러, 지도 이동 멈춘 후
        ZoomLevel = mMap.getCameraPosition().zoom;
        Log.d(TAG, "ZoomLevel : " + ZoomLevel);
        scaleView.update(ZoomLevel, cameraPosition.target.latitude);
    }

    private void LoadTrkStruct() {
        // UserData.getTrackList turns the file name passed under TrkActivity.EXTRA_TRK_FILE into
        // the point list.
        Intent intent = getIntent();
        String trkFile = intent.getStringExtra(TrkActivity.EXTRA_TRK_FILE);
        trackList = UserData.getTrackList(trkFile);

    }

    // 현재 위치 초기화 함수  Location Initialize
    public void LocationClient() {
        fusedLocationClient = LocationServices.getFusedLocationProviderClient(this);
        // The listener is tied to this activity, so Play services drops it when the activity
        // stops. It can use mMap because LocationClient is only called from onMapReady.
        fusedLocationClient.getLastLocation()
                .addOnSuccessListener(this, new OnSuccessListener<Location>() {
                    @Override
                    public void onSuccess(Location location) {
                        fusedLocationClient.getLastLocation();
                        // Got last known location. In some rare situations this can be null.
                        if (location != null) {

                            cameraPosition = mMap.getCameraPosition();
                            MyLongtitude = location.getLongitude();
                            MyLattitude = location.getLatitude();

                            // A fresh fix is saved as strings so that a later launch without a fix
                            // can still centre on it.
                            pref.setMaplongitude(String.valueOf(location.getLongitude()));
                            pref.setMaplatitude(String.valueOf(location.getLatitude()));

                            mMap.moveCamera(CameraUpdateFactory.newLatLngZoom(new LatLng(MyLattitude, MyLongtitude), DEFAULT_ZOOM));

                        } else if (location == null) {
                            cameraPosition = mMap.getCameraPosition();
                            try {
                                // The saved strings are parsed back; text that is not a number
                                // throws NumberFormatException and lands in the default-position
                                // branch below.
                                MyLongtitude = Double.parseDouble(pref.getMaplongitude());
                                MyLattitude = Double.parseDouble(pref.getMaplatitude());

                                mMap.moveCamera(CameraUpdateFactory.newLatLngZoom(new LatLng(MyLattitude, MyLongtitude), DEFAULT_ZOOM));
                            } catch (NumberFormatException e) {
                                e.printStackTrace();
                                // No usable saved location: fall back to a default position.
                                MyLongtitude = 127.772030;
                                MyLattitude = 36.640775;

                                // Zoom 7 instead of DEFAULT_ZOOM 17 shows a far wider area,
                                // because each zoom step halves the visible width; ten steps is
                                // about a 1024-fold difference.
                                mMap.moveCamera(CameraUpdateFactory.newLatLngZoom(new LatLng(MyLattitude, MyLongtitude), 7));

                            }
                        }
                        // The scale bar setup and the middle-button highlight run on every path,
                        // whichever location was used.
                        scaleView.setOutlineEnabled(false);
                        scaleView.metersAndMiles();
                        scaleView.setExpandRtlEnabled(true);

                        // Marks the middle button as selected to match the starting ModeCode of
                        // LINE_MID.
                        MiddleButton.setBackgroundColor(pressColor);
                        MiddleButton.setTextColor(Color.WHITE);

                    }
                });
    }

    private void setpolyliner() {
        // The Handler binds to the calling thread, which for both onMapReady and onClick is the
        // main thread, so the drawing runs there after the current callback returns.
        final Handler handler = new Handler();
        handler.post(new Runnable() {
            public void run() {

                // count holds the points in the current options that have not been added yet; it
                // resets whenever a polyline is flushed.
                int count = 0;
                byte lastColor = 0;
                PolylineOptions options = new PolylineOptions();
                // Start a new polyline whenever the colour changes or a segment starts
                for (int i = 0; i < trackList.size(); i++) {

                    if (i == 0) {
                        options.color(struct.palColor[trackList.get(i).color]);
                        options.width(lineWidth[ModeCode]);
                        lastColor = trackList.get(i).color;
                    } else if (lastColor != trackList.get(i).color || trackList.get(i).flag == 0) {
                        mMap.addPolyline(options);

                        options = new PolylineOptions();
                        options.color(struct.palColor[trackList.get(i).color]);
                        options.width(lineWidth[ModeCode]);
                        lastColor = trackList.get(i).color;
                        count = 0;
                    }
                    count++;
                    options.add(trackList.get(i).getLatLng());
                }

                // count is 0 here only when trackList is empty, so an empty track adds no
                // polyline.
                if (count != 0) {
                    mMap.addPolyline(options);
                }

                ThickButton.setEnabled(true);
                ThinButton.setEnabled(true);
                MiddleButton.setEnabled(true);

            }
        });
    }
}
