/*
 * Holds shared size limits, drawable and color lookup tables, and plain record classes for time
 * stamps, track points and waypoints. The record classes are inner, non-static classes, so
 * creating one requires an enclosing instance, for example new struct().new struct_trk().
 * Positions are stored as integers and converted to degrees by dividing by 600000. The symbol,
 * shape and color tables each have 16 entries, and getPalette builds one Paint per color on first
 * use and caches it in a static field.
 */
package com.telroto.pegasus.struct;

import android.graphics.Paint;

import com.google.android.gms.maps.model.LatLng;
import com.telroto.pegasus.R;

public class struct {

    public static final int ROUTE_MAX = 100;
    public static final int WPT_MAX   = 100000;
    public static final int WPT_NAME_LEN = 15;

    public static final int E_M_PTWPTALL = 0;
    public static final int E_PWPTSEL = 1;

    public static final int MAX_NAV_POINT = 20;  // 20번까지 해당 시점 좌표 누적 저장

    /**
     * Cloneable is implemented, so super.clone() does not throw; because every field is primitive,
     * the shallow copy is fully independent of the original.
     */
    public class struct_time implements Cloneable{
        public byte min;
        public byte month;
        public byte day;
        public byte xx;
        public short year;
        public byte hour;
        public byte sec;
        public long time;

        @Override
        public struct_time clone() {
            struct_time cloneStruct = null;
            try {
                cloneStruct = (struct_time) super.clone();
            } catch (CloneNotSupportedException e) {
                e.printStackTrace();
            }
            return cloneStruct;
        }
    }

    public class struct_trk implements Cloneable{
        public int    ns;
        public int    we;
        public byte   flag;
        public byte   color;

        @Override
        public struct_trk clone() {
            struct_trk cloneStruct = null;
            try {
                cloneStruct = (struct_trk) super.clone();
            } catch (CloneNotSupportedException e) {
                e.printStackTrace();
            }
            return cloneStruct;
        }

        /**
         * Divides both fixed-point fields by 600000 in double arithmetic, so ns = 22200000 gives
         * 37.0 and we = -73800000 gives -123.0; the casts avoid integer division, which would drop
         * the fraction.
         */
        public LatLng getLatLng() {
            double ns_deg = (double) ns / (double)600000;
            double we_deg = (double) we / (double)600000;

            return new LatLng(ns_deg, we_deg);
        }
    }

    /**
     * Built on the first call to getPalette and reused afterwards; the Paint objects are shared,
     * so a caller that changes one affects every other user.
     */
    private static Paint[] palette = null;

    public static int[] symbolPtr = {
            R.drawable.wpt_01,
            R.drawable.wpt_02,
            R.drawable.wpt_03,
            R.drawable.wpt_04,
            R.drawable.wpt_05,
            R.drawable.wpt_06,
            R.drawable.wpt_07,
            R.drawable.wpt_08,
            R.drawable.wpt_09,
            R.drawable.wpt_10,
            R.drawable.wpt_11,
            R.drawable.wpt_12,
            R.drawable.wpt_13,
            R.drawable.wpt_14,
            R.drawable.wpt_15,
            R.drawable.wpt_16,
    };
    public static int[] resShape = {
            R.drawable.google_01,
            R.drawable.google_02,
            R.drawable.google_03,
            R.drawable.google_04,
            R.drawable.google_05,
            R.drawable.google_06,
            R.drawable.google_07,
            R.drawable.google_08,
            R.drawable.google_09,
            R.drawable.google_10,
            R.drawable.google_11,
            R.drawable.google_12,
            R.drawable.google_13,
            R.drawable.google_14,
            R.drawable.google_15,
            R.drawable.google_16,
    };

    /**
     * Indexed 0 to 15, so each trailing number in the comments is one higher than the array index.
     */
    public static int[] palColor = {
            0xffff0000,    /* red       -> 1 */
            0xffff9900,    /* orange    -> 2 */
            0xff00ff00,    /* green     -> 3 */
            0xff0000ff,    /* blue      -> 4 */
            0xff000080,    /* navy      -> 5 */
            0xffff00ff,    /* magenta   -> 6 */
            0xff0a0a0a,    /* black     -> 7 */
            0xff009999,    /* teal      -> 8 */
            0xff990000,    /* darkred   -> 9 */
            0xff999900,    /* olive     -> 10 */
            0xff009900,    /* grassgreen-> 11 */
            0xffffff00,    /* yellow    -> 12 */
            0xff996600,    /* brown     -> 13 */
            0xff990099,    /* purple    -> 14 */
            0xffc8c8c8,    /* lightgray -> 15 */
            0xff00ffff,    /* cyan      -> 16 */
    };

    /**
     * palColor must hold at least 16 entries or the loop throws ArrayIndexOutOfBoundsException;
     * later changes to palColor are not reflected once the palette is cached.
     */
    public static Paint[] getPalette() {

        if (palette == null || palette.length == 0) {
            palette = new Paint[16];
            for (int i = 0; i < 16; i++) {
                palette[i] = new Paint();
                palette[i].setColor(palColor[i]);
            }
        }
        return palette;
    }

    public class struct_wpt implements Cloneable {
        public int    ns;
        public int    we;
        /**
         * A fixed buffer of WPT_NAME_LEN chars is allocated for each waypoint.
         */
        public char[] name = new char[WPT_NAME_LEN];
        public int    number;
        public int    hide;
        public int    route;
        public int    color;
        public int    shape;
        public int    depth;
        public float  ftemp;
        public struct_time time = new struct_time();
        public String hanname = new String();

        /**
         * The copy is shallow, so the clone shares the name array and the time object with the
         * original, and editing either through the clone changes the original too.
         */
        @Override
        public struct_wpt clone() {
            struct_wpt  cloneStruct = null;
            try {
                cloneStruct = (struct_wpt) super.clone();
            } catch (CloneNotSupportedException e) {
                e.printStackTrace();
            }
            return cloneStruct;
        }
    }
}
