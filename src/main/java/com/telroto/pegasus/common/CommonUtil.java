/*
 * Static helpers for converting ints to and from big-endian bytes and for hex dumps. Others query
 * and toggle the Wi-Fi hotspot through reflection on WifiManager, and create and name the Wpt, Trk
 * and Set data folders. Positions are held as signed counts of 1/10000 minute, 600000 per degree,
 * and are formatted as text. The same unit is used when changeTokyoToWgs converts degrees for the
 * native StellaJNI datum call. The folder helpers index by the Const.PHONE_USER_* values 0, 1 and
 * 2, and no mutable state is kept.
 */
package com.telroto.pegasus.common;

import android.content.Context;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiManager;
import android.util.Log;

import com.google.android.gms.maps.model.LatLng;
import com.dalsanex.StellaJNI;

import java.io.File;
import java.lang.reflect.Method;
import java.util.Locale;

public class CommonUtil {

	private static final String TAG = "CommonUtil";

	/**
	 * These select the type argument of the two latLonToString methods: 0 gives N/S and the ±180°
	 * shift, and 1 gives E/W.
	 */
	public static final int DIAMETER_LAT = 0;
	public static final int DIAMETER_LON = 1;

	/**
	 * Byte 형을 보기쉬운 String 으로 출력한다.
	 *
	 * @param data printByteToString 시키고 싶은 데이터
	 */
	public static String printByteToString(byte[] data) {

		StringBuffer result = new StringBuffer();
		for (byte b: data) {
			// %02x prints the unsigned value of a byte as two lowercase hex digits. Every byte,
			// including the last, is followed by a space, so {0x0A, (byte) 0xFF} gives "0a ff ".
			result.append(String.format("%02x ", b));
		}
		Log.d(TAG, "data = " + result.toString());

		return result.toString();
	}

	public static int byteArrayToInt(byte[] b) {
		int value = 0;

		// Reads the first four bytes big-endian. b[0] needs no mask because its sign bits are
		// shifted out, but the others need one or a negative byte would set higher bits. {0x00,
		// 0x00, 0x01, 0x02} gives 258, and fewer than four bytes throws.
		value = (b[0] << 24) | ((b[1]&0xff) << 16) | ((b[2]&0xff) << 8) | (b[3]&0xff);

		return value;
	}

	/**
	 * Check AP On/Off
	 * @param context context
	 * @return on = true, off = false
     */
	public static boolean isApOn(Context context) {
		WifiManager wifimanager = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
		try {
			// The method is looked up by name at run time. If it is missing or its call fails, the
			// catch swallows the error and false is returned.
			Method method = wifimanager.getClass().getDeclaredMethod("isWifiApEnabled");
			method.setAccessible(true);
			return (Boolean) method.invoke(wifimanager);
		} catch (Throwable ignored) {}
		return false;
	}

	/**
	 * Toggle AP state (turns Wi-Fi off first if AP is on)
	 * @param context
	 * @return true if the call succeeded
     */
	public static boolean configApState(Context context) {
		WifiManager wifimanager = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);

		try {
			if (isApOn(context)) {
				wifimanager.setWifiEnabled(false);
			}

			Method method = wifimanager.getClass().getMethod(
					"setWifiApEnabled", WifiConfiguration.class, boolean.class);
			// isApOn is asked again after Wi-Fi was switched off, and the hotspot is set to the
			// opposite of that answer. The null passes no WifiConfiguration. A return of true
			// means only that nothing threw.
			method.invoke(wifimanager, null, !isApOn(context));
			return true;
		} catch (Exception e) {
			e.printStackTrace();
			return false;
		}
	}

	public static void checkDir(String path) {
		File setDir;
		File trkDir;
		File wptDir;
		File dir = new File(path);
		boolean isOk = false;

		if (!dir.exists()) {
			// mkdir creates only the last path element, so the parent must already exist. The
			// result is only logged.
			isOk = dir.mkdir();
			Log.d(TAG, String.format("mkdir : %s, ret : %s", path, isOk));
		}

		// The loop visits 0, 1 and 2, the three Const.PHONE_USER_* values, so each subfolder is
		// created if it is missing and otherwise left alone.
		for(int i = 0; i < 3; i++) {
			switch (i) {
				case Const.PHONE_USER_WPT:
					wptDir = new File(path + File.separator + "Wpt");
					if(!wptDir.exists())
						isOk = wptDir.mkdir();
					break;
				case Const.PHONE_USER_TRK:
					trkDir = new File(path + File.separator + "Trk");
					if(!trkDir.exists())
						isOk = trkDir.mkdir();
					break;
				case Const.PHONE_USER_SET:
					setDir = new File(path + File.separator + "Set");
					if(!setDir.exists())
						isOk = setDir.mkdir();
					break;
				default:
					break;
			}
		}
	}

	public static String[] getSavePath(Context context) {
		String path[] = new String[3];
		// Each path ends with a separator so a file name can be appended directly. The array is
		// indexed by the same Const values as checkDir.
		path[Const.PHONE_USER_WPT] = context.getFilesDir().getAbsolutePath() + Const.HYDATA + File.separator + "Wpt" + File.separator;
		path[Const.PHONE_USER_TRK] = context.getFilesDir().getAbsolutePath() + Const.HYDATA + File.separator + "Trk" + File.separator;
		path[Const.PHONE_USER_SET] = context.getFilesDir().getAbsolutePath() + Const.HYDATA + File.separator + "Set" + File.separator;
		return path;
	}

	public static String latLonToString(long value, int type)
    {
      String retValu;
      String heading;
      long temp;
      long degree;
      long val;
      long min;
      long sec;

      retValu = "";
      heading = "";

      // 위도 값이 ±180° 범위를 벗어나면 보정한다.
      if(type == DIAMETER_LAT) {
          // 108000000 is 180° and 216000000 is 360° in this unit, so 109000000 becomes -107000000.
          // The shift runs only for DIAMETER_LAT.
          if (value > 108000000) // 180*600000
              value -= 216000000;
          else if (value  < -108000000)
              value += 216000000;
      }

      // ?! 위도는 북위/남위 붙이고, 경도는 동경/서경 붙인다.
      if(type == DIAMETER_LON)
          heading = value >= 0 ? "E" : "W";
      else if(type == DIAMETER_LAT)
          heading = value >= 0 ? "N" : "S";

      // Any type other than the two constants leaves the heading empty. The sign is removed so
      // that the division and remainder below work on the magnitude.
      if( value < 0 )
          temp = value * (-1);		// 음수를 양수화
      else
          temp = value;

      degree = temp / 600000;		// 60*10000   ,  degree- 도
      val = temp % 600000;			// min-분
      // Example: 22530512 gives degree 37, remainder 330512, min 33 and sec 512, so DIAMETER_LAT
      // yields "37,33,0512,N".
      min = val / 10000;

      sec = val % 10000;			// 분의 소수부 (1/10000 분)

      retValu = String.format("%d,%02d,%04d,%s", degree, min, sec, heading);
      return retValu;
    }

    public static String latLonToString2(long value, int type)
    {
        String retValu;
        String heading;
        long temp;
        long degree;
        long val;
        long min;
        long sec;
		double dtemp;

        retValu = "";
        heading = "";

        // 위도 값이 ±180° 범위를 벗어나면 보정한다.
        if(type == DIAMETER_LAT) {
            if (value > 108000000) {// 180*600000
                // This is the same shift as in latLonToString, done through a double. Values of
                // this size are exact in a double.
                dtemp = value - 216000000;
				value = (long)dtemp;
			}
            else if (value  < -108000000) {
				dtemp = value + 216000000;
				value = (long)dtemp;
			}
        }

        // ?! 위도는 북위/남위 붙이고, 경도는 동경/서경 붙인다.
        if(type == DIAMETER_LON)
            heading = value >= 0 ? "E" : "W";
        else if(type == DIAMETER_LAT)
            heading = value >= 0 ? "N" : "S";

        if( value < 0 )
            temp = value * (-1);		// 음수를 양수화
        else
            temp = value;

        degree = temp / 600000;		// 60*10000   ,  degree- 도
        val = temp % 600000;			// min-분
        min = val / 10000;

        sec = val % 10000;			// 분의 소수부 (1/10000 분)

        // Example: 22530512 with DIAMETER_LAT gives "37°33.0512 N".
        retValu = String.format("%d°%02d.%04d %s", degree, min, sec, heading);
        return retValu;
    }

	public static String getEmojiByUnicode(int unicode){
		// toChars returns two chars for a code point above 0xFFFF and throws
		// IllegalArgumentException for an invalid code point.
		return new String(Character.toChars(unicode));
	}

	public static LatLng changeTokyoToWgs(LatLng tokyoOldGeoPoint)
	{
		// Degrees are scaled to 1/10000 minute and truncated toward zero, so 37.5 becomes
		// 22500000.
		long tokyoLon = (long)(tokyoOldGeoPoint.longitude * 600000);
		long tokyoLat = (long)(tokyoOldGeoPoint.latitude * 600000);

		// The one-element arrays are the output slots for convertDatum. Longitude is passed first,
		// while LatLng below takes latitude first.
		long[] wgsLon = new long[1];
		long[] wgsLat = new long[1];
		StellaJNI stellaJNI = new StellaJNI();
		stellaJNI.convertDatum(tokyoLon, tokyoLat, wgsLon, wgsLat);

		return new LatLng(wgsLat[0] / 600000.0, wgsLon[0] / 600000.0);
	}

	public static String getLanguage() {
		return Locale.getDefault().getLanguage().toUpperCase();
	}

	public static String encodingString(byte[] srcStr, String encodingType) {

		String dstString = "";

		// A null or empty array, or a first byte of 0, returns "" without decoding.
		if(srcStr == null || srcStr.length == 0 || srcStr[0] == '\0') {
			return dstString;
		}

		try {
			// The bytes are decoded with the named charset and cut at the first NUL, so "AB\0CD"
			// gives "AB". An unknown charset throws, is caught, and leaves "".
			String[] array = new String(srcStr, encodingType).split("\0");
			dstString = array[0];
		} catch (Exception e) {
			e.printStackTrace();
		}

		return dstString;
	}

	public static int KingFishType(String value) {

		try {
			int num  = Integer.parseInt(value);
            // Only the low 8 bits of the decimal value are kept, so "258" gives 5 like "2", and
            // "-256" gives 3 like "0". Non-numbers and any other low byte give -1.
            num = num & 0x000000FF;

			if(num == 0x00) {
				return 3;
			} else if(num == 0x01) {
                return 4;
            } else if(num == 0x02) {
                return 5;
            }
		} catch (Exception e) {
			e.printStackTrace();
		}
		return -1;
	}


	public static byte[] IntToBytes(int value) {

		byte[] bytes = new byte[4];

		// Writes the int big-endian, the inverse of byteArrayToInt, so 258 gives {0, 0, 1, 2}. The
		// cast keeps only the low 8 bits, so the arithmetic shift on the top byte does no harm.
		bytes[0] = (byte) ((value & 0xff000000) >>24);
		bytes[1] = (byte) ((value & 0x00ff0000) >> 16);
		bytes[2] = (byte) ((value & 0x0000ff00) >> 8);
		bytes[3] = (byte) ((value & 0x000000ff) >> 0);

		return bytes;
	}

	public static boolean isNull(String name) {

		// Whitespace is not empty, so " " returns false.
		if(name == null ||
				name.isEmpty()) {
			return true;
		}

		return false;
	}
}
