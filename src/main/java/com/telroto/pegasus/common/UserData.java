/*
 * Reads waypoints and track points from a file through StellaJNI and copies them into struct
 * objects. Each public method creates its own StellaJNI instance and calls the matching Init
 * method with the filename before any per-record getter, which then reads by record index.
 * Waypoints come from a scan of a fixed index range that keeps records with a nonzero year. Tracks
 * are read in order until a terminator record.
 */
package com.telroto.pegasus.common;

import android.util.Log;

import com.telroto.pegasus.struct.struct;
import com.telroto.pegasus.struct.struct.struct_trk;
import com.telroto.pegasus.struct.struct.struct_wpt;
import com.dalsanex.StellaJNI;

import java.util.ArrayList;

public class UserData {
	
	private static final String TAG = "UserData";
	public static ArrayList<struct_wpt> getWptList(String wptFilename) {
		StellaJNI stella = new StellaJNI();
		Log.d(TAG, "wptFilename : " + wptFilename);
		stella.InitWayPoint(wptFilename);
		struct_wpt wpt;

		ArrayList<struct_wpt> wptList = new ArrayList<struct_wpt>();

		// Scans every index from 0 to 100019 without stopping early; with undo fixed at 0, only
		// records whose year is 0 are skipped, so gaps in the range are allowed.
		for(int count = 0; count < 100020; count++) {
			wpt = setWptStruct(stella, count, 0);
			if (wpt != null) {
				wptList.add(wpt);
			}
		}

		Log.d(TAG, "Wpt Count : " + stella.GetWPTintField(StellaJNI.GET_WPT_CNT));

		return wptList;
	}

	/**
	 * Returns null when undo is nonzero or the year is 0, and returns a filled struct otherwise.
	 */
	private static struct_wpt setWptStruct(StellaJNI stella, int id, int undo) {
		struct struct = new struct();
		struct_wpt wpt = struct.new struct_wpt();

		wpt.number = stella.GetWptStructData_I(0, id, undo);
		stella.GetWPTName(id, wpt.name, undo);

		// GetWPTName fills the existing char array; trimming the String drops leading and trailing
		// characters at or below a space, such as zero padding, so the array may shrink.
		wpt.name = new String(wpt.name).trim().toCharArray();
		wpt.we = stella.GetWptStructData_I(1, id, undo);
				wpt.ns = stella.GetWptStructData_I(2, id, undo);
				wpt.depth = stella.GetWptStructData_I(3, id, undo);
				wpt.time.year = (short)stella.GetWptStructData_I(4, id, undo);
				wpt.time.month = (byte)stella.GetWptStructData_I(5, id, undo);
				wpt.time.day = (byte)stella.GetWptStructData_I(6, id, undo);
				wpt.time.hour = (byte)stella.GetWptStructData_I(7, id, undo);
				wpt.time.min = (byte)stella.GetWptStructData_I(8, id, undo);
				wpt.time.sec = (byte)stella.GetWptStructData_I(9, id, undo);
				wpt.time.xx = (byte)stella.GetWptStructData_I(10, id, undo);
				wpt.ftemp = stella.ftemp(id, undo);
				wpt.shape = stella.GetWptStructData_I(11, id, undo);
				wpt.color = stella.GetWptStructData_I(12, id, undo);
				wpt.route = stella.GetWptStructData_I(13, id, undo);
				wpt.hide = stella.GetWptStructData_I(14, id, undo);

				if (undo != 0 || wpt.time.year == 0) {
					wpt = null;
				}

		return wpt;
	}

	public static ArrayList<struct_trk> getTrackList(String trkFilename) {
		StellaJNI stella = new StellaJNI();

		stella.InitTrack(trkFilename);
		ArrayList<struct_trk> trkList = new ArrayList<struct_trk>();

		// Stops at the first index where both coordinates are -1, or after 100000 records; a
		// record with only one coordinate equal to -1 is still kept.
		for(int count = 0; count < 100000; count++) {
			struct_trk trk = new struct().new struct_trk();
			trk.we = stella.GetTrackData_I(0, count);
			trk.ns = stella.GetTrackData_I(1, count);

			if (trk.we == -1 && trk.ns == -1) break;

			trk.color = (byte)stella.GetTrackData_I(2, count);
			// Any nonzero native flag becomes 1, so the flag holds only 0 or 1.
			trk.flag = stella.GetTrackData_I(3, count) == 0 ? (byte)0 : (byte)1;
			trkList.add(trk);
		}

		return trkList;
	}
}
