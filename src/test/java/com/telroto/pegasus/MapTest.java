/*
 * Builds waypoint and track files byte by byte under HYData and opens them from a menu screen
 * through ChoiceMapTypeActivity. It then checks the resulting GoogleMap: marker titles, snippets
 * and icons, clustering as the zoom changes, Tokyo datum conversion, polyline colours and widths,
 * and GPS cleanup. chooser starts the chooser from a menu's map button. open picks a file and a
 * map button, checks the intent's file and datum extras, and starts the map screen. googleMap
 * obtains the map through getMapAsync, and named and clusters split its markers by whether they
 * have a title.
 */
package com.telroto.pegasus;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static com.telroto.pegasus.PlotterBase.idle;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.widget.ListView;

import androidx.fragment.app.FragmentActivity;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.PolylineOptions;
import com.telroto.pegasus.struct.struct;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

/** A waypoint file and a track on the map, from the menu screens through the map chooser. */
@RunWith(PegasusTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class MapTest extends ServiceBase {

    @Before
    public void setUp() {
        Location fix = new Location(LocationManager.GPS_PROVIDER); // the phone's last fix: the map opens there
        fix.setLatitude(35.5);
        fix.setLongitude(129.25);
        fix.setTime(System.currentTimeMillis());
        // Robolectric's location manager shadow is given this fix before any map screen is built,
        // so each map reads it when it starts.
        shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE))
                .setLastKnownLocation(LocationManager.GPS_PROVIDER, fix);
    }

    @Test
    public void waypointsInViewAreMarkersWithNameSnippetAndIcon_clusteredBelowZoom14_tokyoConverted() throws Exception {
        // ALPHA sits on the fix, BRAVO 0.1° east of it, FAR a full degree north, and DELTA and
        // ECHO only 0.0005° apart; SOUTHWEST lies south of the equator and west of Greenwich.
        wptFile("KOREA", 0, wpt("ALPHA", 35.5, 129.25, 2, 3), wpt("BRAVO", 35.5, 129.35, 5, 4),
                wpt("FAR", 36.5, 129.25, 0, 0), wpt("DELTA", 35.4, 129.15, 1, 1), wpt("ECHO", 35.4005, 129.1505, 1, 2),
                wpt("SOUTHWEST", -0.14, -80.5, 0, 0));
        // Datum 1 in the header marks this as a Tokyo-datum file; the chooser later passes TOKYO
        // for it.
        wptFile("JAPAN", 1, wpt("KILO", 35.5, 129.25, 0, 0));
        ChoiceMapTypeActivity choice = chooser(WptActivity.class, R.id.btnWptMap);
        // Both .mrk files are listed; JAPAN comes first, so KOREA is index 1.
        assertEquals(2, ((ListView) choice.findViewById(R.id.fileListView)).getCount());

        GoogleMap map = googleMap(open(choice, 1, "Wpt/KOREA.mrk", "WGS84", R.id.btnNormalMap, WptGoogleMapActivity.class));
        Map<String, Marker> named = named(map);
        assertEquals("[ALPHA, BRAVO]", named.keySet().toString());  // FAR is out of view, DELTA and ECHO clustered
        Marker alpha = named.get("ALPHA");
        // 35.5° is 35° plus 0.5 × 60 = 30.0000 minutes, and 129.25° is 129° 15.0000 minutes; the
        // date line comes from the record bytes written by wpt.
        assertEquals("35°30.0000 N\n129°15.0000 E\n2022.10.24 13:45", alpha.getSnippet());
        // ALPHA's record carries shape 2 and colour 3, and the icon must match both.
        assertIcon(alpha, 2, 3);
        assertIcon(named.get("BRAVO"), 5, 4);
        // A cluster is the one marker without a title.
        assertEquals(1, clusters(map).size());

        map.moveCamera(CameraUpdateFactory.newLatLngZoom(new LatLng(35.4, 129.15), 16));
        idle();
        assertTrue(named(map).keySet().containsAll(List.of("DELTA", "ECHO")));
        // At zoom 16 no markers are merged, so no untitled marker remains.
        assertEquals(0, clusters(map).size());
        map.moveCamera(CameraUpdateFactory.zoomTo(10));  // back below 14: one cluster again, no stale markers
        idle();
        assertEquals("[ALPHA, BRAVO]", named(map).keySet().toString());
        // Zooming back out must rebuild the same single cluster.
        assertEquals(1, clusters(map).size());
        map.moveCamera(CameraUpdateFactory.newLatLngZoom(new LatLng(-0.14, -80.5), 16));  // the letters carry the sign
        idle();
        // 0.14° is 0.14 × 60 = 8.4000 minutes, and 80.5° is 80° 30.0000 minutes; the minus signs
        // become S and W.
        assertEquals("0°8.4000 S\n80°30.0000 W\n2022.10.24 13:45", named(map).get("SOUTHWEST").getSnippet());

        // Tokyo datum: shown at its WGS-84 place (about 340 m north and 210 m west here)
        LatLng kilo = named(googleMap(open(choice, 0, "Wpt/JAPAN.mrk", "TOKYO", R.id.btnSatMap, WptGoogleMapActivity.class)))
                .get("KILO").getPosition();
        // The expected place is 0.003062° north and 0.002328° west of the stored point; a
        // tolerance of 1e-4 degrees allows about 11 m.
        assertEquals(35.503062, kilo.latitude, 1e-4);
        assertEquals(129.247672, kilo.longitude, 1e-4);
    }

    @Test
    public void trackIsOnePolylinePerColourAndSegmentAtTheChosenWidth_aWidthButtonRedrawsIt() throws Exception {
        // A 12-byte header, then 7 records of 10 bytes each: longitude int, latitude int, colour
        // byte and segment-flag byte.
        ByteBuffer b = ByteBuffer.allocate(12 + 7 * 10).order(ByteOrder.LITTLE_ENDIAN);
        // The header holds the magic text, a zero int and the point count, 7.
        b.put("STRK".getBytes(StandardCharsets.US_ASCII)).putInt(0).putInt(7);
        int[][] points = {{1, 0}, {1, 1}, {1, 1}, {2, 1}, {2, 1}, {2, 0}, {2, 1}};  // colour, segment flag
        for (int i = 0; i < 7; i++)
            b.putInt((int) ((129.25 + i * 0.001) * 600000)).putInt((int) (35.5 * 600000)).put((byte) points[i][0]).put((byte) points[i][1]);
        write("Trk/RUN.dat", b.array());
        // NOTES.dat does not hold track data, and the chooser count of 1 shows it is left out of
        // the list.
        write("Trk/NOTES.dat", "not a track".getBytes(StandardCharsets.US_ASCII));
        ChoiceMapTypeActivity choice = chooser(TrkActivity.class, R.id.btnTrkMap);
        assertEquals(1, ((ListView) choice.findViewById(R.id.fileListView)).getCount());

        FragmentActivity screen = open(choice, 0, "Trk/RUN.dat", "WGS84", R.id.btnNormalMap, TrackGoogleMapActivity.class);
        GoogleMap map = googleMap(screen);
        // Six is the width the screen draws at first; the thin button then redraws the same three
        // lines at width 3.
        assertLines(map, 6);
        screen.findViewById(R.id.ThinButton).performClick();
        idle();
        assertLines(map, 3);
    }

    @Test
    public void olderMapShowsTheIntentsWaypointsWithoutLocationPermission_andStopsGpsWhenClosed() throws Exception {
        wptFile("BACK", 0, wpt("ALPHA", 35.5, 129.25, 0, 0), wpt("FAR", 36.5, 129.25, 0, 0));
        Intent intent = new Intent(app, GoogleActivity_Back.class)
                .putExtra("EXTRA_WPT_FILE", new File(app.getFilesDir(), "HYData/Wpt/BACK.mrk").getPath());
        GoogleMap map = googleMap((FragmentActivity) start(intent));  // camera idle with no scale view set up
        // Advances the main looper's clock by two seconds so delayed map work has run before the
        // markers are counted.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        assertEquals(2, map.getMarkers().size());  // the waypoints, clustered once added

        // Permission is granted only now, so this second instance can start location updates, and
        // destroying it must leave no listener registered.
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        Robolectric.buildActivity(GoogleActivity_Back.class, intent).setup().destroy();
        assertEquals(0, shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE)).getLocationUpdateListeners().size());
    }

    private static void assertLines(GoogleMap map, float width) {
        List<PolylineOptions> lines = map.getPolylines();
        // Colour 1 on records 0 to 2 forms the first line; record 3 switches to colour 2 and
        // starts a line of 3 and 4; record 5 has flag 0 and starts a line of 5 and 6.
        int[] colours = {1, 2, 2}, firsts = {0, 3, 5}, sizes = {3, 2, 2};
        assertEquals(3, lines.size());
        for (int i = 0; i < 3; i++) {
            assertEquals(struct.palColor[colours[i]], lines.get(i).getColor());
            // The width is compared exactly, with a delta of zero.
            assertEquals(width, lines.get(i).getWidth(), 0);
            assertEquals(sizes[i], lines.get(i).getPoints().size());
            // For the second line the first longitude is 129.25 + 3 × 0.001 = 129.253.
            assertEquals(129.25 + firsts[i] * 0.001, lines.get(i).getPoints().get(0).longitude, 1e-5);
        }
    }

    /** The icon is the shape's symbol (same outline) in the palette colour. */
    private void assertIcon(Marker marker, int shape, int colour) {
        Bitmap icon = marker.getIcon().getBitmap();
        Bitmap symbol = BitmapFactory.decodeResource(app.getResources(), struct.resShape[shape]);
        int opaque = 0;
        for (int x = 0; x < icon.getWidth(); x++) {
            for (int y = 0; y < icon.getHeight(); y++) {
                int p = icon.getPixel(x, y);
                // Transparent and non-transparent pixels must fall in the same places as in the
                // shape resource; the two bitmaps must share a size, or getPixel fails on the
                // smaller one.
                assertEquals(Color.alpha(symbol.getPixel(x, y)) == 0, Color.alpha(p) == 0);
                // Partly transparent edge pixels are skipped because their colour is blended.
                if (Color.alpha(p) < 255) continue;
                assertEquals(struct.palColor[colour], p);
                opaque++;
            }
        }
        // Fails an all-transparent icon, which would otherwise pass the loop unchecked.
        assertTrue(opaque > 0);
    }

    /** The menu screen's map button opens the chooser. */
    private ChoiceMapTypeActivity chooser(Class<? extends Activity> menu, int button) {
        Robolectric.buildActivity(menu).setup().get().findViewById(button).performClick();
        idle();
        // The cast fails if the next started screen is not the chooser.
        return (ChoiceMapTypeActivity) start(shadowOf(app).getNextStartedActivity());
    }

    /** Picks a file in the chooser and opens the map button's screen with that file and its datum. */
    private FragmentActivity open(ChoiceMapTypeActivity choice, int index, String file, String datum, int button, Class<?> screen) {
        ((ListView) choice.findViewById(R.id.fileListView)).performItemClick(null, index, index);
        choice.findViewById(button).performClick();
        Intent intent = shadowOf(app).getNextStartedActivity();
        assertEquals(screen.getName(), intent.getComponent().getClassName());
        // Track maps read the path from TrkActivity.EXTRA_TRK_FILE, and waypoint maps from the
        // literal key EXTRA_WPT_FILE.
        assertEquals(new File(app.getFilesDir(), "HYData/" + file).getPath(), intent.getStringExtra(
                screen == TrackGoogleMapActivity.class ? TrkActivity.EXTRA_TRK_FILE : "EXTRA_WPT_FILE"));
        assertEquals(datum, intent.getStringExtra(WptGoogleMapActivity.EXTRA_DATUMTYPE));
        return (FragmentActivity) start(intent);
    }

    private static GoogleMap googleMap(FragmentActivity screen) throws Exception {
        // A one-element array lets the callback store the map, since a lambda may only capture
        // effectively final locals.
        GoogleMap[] map = new GoogleMap[1];
        ((SupportMapFragment) screen.getSupportFragmentManager().findFragmentById(R.id.map)).getMapAsync(m -> map[0] = m);
        idle();
        AppStart.show(screen);
        // Stays null if the map callback has not run by this point.
        return map[0];
    }

    private static Map<String, Marker> named(GoogleMap map) {
        Map<String, Marker> named = new TreeMap<>();
        // TreeMap keeps titles sorted, so its key set prints in alphabetical order, as in [ALPHA,
        // BRAVO].
        for (Marker m : map.getMarkers()) if (m.getTitle() != null) named.put(m.getTitle(), m);
        return named;
    }

    private static List<Marker> clusters(GoogleMap map) {
        List<Marker> clusters = new ArrayList<>();
        for (Marker m : map.getMarkers()) if (m.getTitle() == null) clusters.add(m);
        return clusters;
    }

    private static Activity start(Intent intent) {
        // The activity class is loaded by the name in the intent's component, and setup takes it
        // to the resumed state.
        Activity activity = Robolectric.buildActivity(intentClass(intent), intent).setup().get();
        idle();
        return activity;
    }

    @SuppressWarnings("unchecked")
    private static Class<? extends Activity> intentClass(Intent intent) {
        try {
            return (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
        } catch (ClassNotFoundException e) {
            // A missing class becomes a test failure rather than a checked exception.
            throw new AssertionError(e);
        }
    }

    /** One waypoint record of the native stand-in's layout (stubs/stella/stella.c), dated 2022.10.24 13:45. */
    private static ByteBuffer wpt(String name, double lat, double lon, int shape, int colour) {
        // Each record is 68 bytes: four ints, a short year, ten single bytes (month, day, hour,
        // minute, two zeros, shape, colour, two zeros), one more int and then the name. That
        // leaves 36 bytes for the name; a longer name overflows the buffer.
        ByteBuffer r = ByteBuffer.allocate(68).order(ByteOrder.LITTLE_ENDIAN);
        // Coordinates are rounded to units of 1/600000 degree, so 35.5 becomes 21300000.
        r.putInt(0).putInt((int) Math.round(lon * 600000)).putInt((int) Math.round(lat * 600000)).putInt(0)
                .putShort((short) 2022).put(new byte[]{10, 24, 13, 45, 0, 0, (byte) shape, (byte) colour, 0, 0})
                .putInt(0).put(name.getBytes(StandardCharsets.US_ASCII));
        return r;
    }

    private void wptFile(String name, int datum, ByteBuffer... records) throws Exception {
        // A 12-byte header, plus 68 bytes per record.
        ByteBuffer b = ByteBuffer.allocate(12 + 68 * records.length).order(ByteOrder.LITTLE_ENDIAN);
        b.put("SWPT".getBytes(StandardCharsets.US_ASCII)).putInt(datum).putInt(records.length);
        // The absolute putInt writes the slot number at offset 0 without moving the position, and
        // array returns the whole backing array.
        for (int i = 0; i < records.length; i++) b.put(records[i].putInt(0, i).array());  // number = slot
        write("Wpt/" + name + ".mrk", b.array());
    }

    private void write(String path, byte[] bytes) throws Exception {
        // The file lands under the app's files directory in HYData, the same path open expects in
        // the intent extras.
        File file = new File(app.getFilesDir(), "HYData/" + path);
        file.getParentFile().mkdirs();
        Files.write(file.toPath(), bytes);
    }
}
