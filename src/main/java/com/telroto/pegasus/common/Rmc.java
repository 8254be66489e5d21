/*
 * Holds the integer key codes for remote-control buttons and builds, once per process, a table
 * that pairs function keys with display labels. Number, direction, memory and function keys are
 * plain constants. Two private arrays list which codes count as function keys: one is used when
 * the default locale language is Korean and the other in every other case. setArrKeyValues must
 * run before arrKeyValues is read, because the field stays null until then. It pairs each listed
 * code by position with the same-index entry of the function_array string resource.
 */
package com.telroto.pegasus.common;

import android.content.Context;

import com.telroto.pegasus.R;

import java.util.Locale;

public class Rmc {
	/**
	 * Null until setArrKeyValues fills it; afterwards its length is 31 under a Korean locale and
	 * 30 otherwise, one entry per function-key code.
	 */
	public static KeyValue arrKeyValues[];
	
	// 초기 리모콘 키 값
	public static final int[] INIT_REMOTE_KEY = {16, 17, 18, 19, 20, 21, 22, 23, 24};
	// 리모콘 Number Key
	public static final int RMC_KEY_1 = 71; 		// 1
	public static final int RMC_KEY_2 = 72;  		// 2
	public static final int RMC_KEY_3 = 62; 		// 3
	public static final int RMC_KEY_4 = 141; 		// 4
	public static final int RMC_KEY_5 = 142; 		// 5
	public static final int RMC_KEY_6 = 68; 		// 6
	public static final int RMC_KEY_7 = 55; 		// 7
	public static final int RMC_KEY_8 = 73;		// 8
	public static final int RMC_KEY_9 = 74; 		// 9
	public static final int RMC_KEY_0 = 76;		 	// 0
	// 기본키
	public static final int RMC_KEY_UP = 49;
	public static final int RMC_KEY_DOWN = 53;
	public static final int RMC_KEY_LEFT_UP = 70;
	public static final int RMC_KEY_RIGHT_UP = 50;
	public static final int RMC_KEY_RIGHT = 51;
	public static final int RMC_KEY_RIGHT_DOWN = 52;
	public static final int RMC_KEY_LEFT = 69;
	public static final int RMC_KEY_LEFT_DOWN = 54;
	public static final int RMC_KEY_ENTER = 66;
	public static final int RMC_KEY_CENTER = 67;

	/**
	 * Shares the value 45 with RMC_KEY_M6, so a switch statement cannot use both constants as case
	 * labels.
	 */
	public static final int RMC_KEY_PAGE = 45;
	public static final int RMC_KEY_MINUS = 48;
	public static final int RMC_KEY_PLUS = 46;
	public static final int RMC_KEY_CANCEL = 4;
	// 메모리 키
	public static final int RMC_KEY_M1 = 40;
	public static final int RMC_KEY_M2 = 41;
	public static final int RMC_KEY_M3 = 42;
	public static final int RMC_KEY_M4 = 43;
	public static final int RMC_KEY_M5 = 44;
	public static final int RMC_KEY_M6 = 45;
	public static final int RMC_KEY_M7 = 47;
	// 특정 키
	public static final int KEY_4 = 12;
	// 기능키
	public static final int RMC_FUNC_01 = 188;
	public static final int RMC_FUNC_02 = 189;
	public static final int RMC_FUNC_03 = 190;
	public static final int RMC_FUNC_04 = 191;
	public static final int RMC_FUNC_05 = 192;
	public static final int RMC_FUNC_06 = 193;
	public static final int RMC_FUNC_07 = 194;
	public static final int RMC_FUNC_08 = 195;
	public static final int RMC_FUNC_09 = 196;
	public static final int RMC_FUNC_10 = 197;
	public static final int RMC_FUNC_11 = 198;
	public static final int RMC_FUNC_12 = 199;
	public static final int RMC_FUNC_13 = 200;
	public static final int RMC_FUNC_14 = 201;
	public static final int RMC_FUNC_15 = 202;
	public static final int RMC_FUNC_16 = 203;
	public static final int RMC_FUNC_17 = 204;
	public static final int RMC_FUNC_18 = 205;
	public static final int RMC_FUNC_19 = 206;
	public static final int RMC_FUNC_20 = 207;
	// 기능키 리스트
	private static final int[] FUNC_KEY_LIST =	{
		RMC_FUNC_01, RMC_FUNC_02, RMC_FUNC_03, RMC_FUNC_04, RMC_FUNC_06,
		RMC_FUNC_07, RMC_FUNC_08, RMC_FUNC_09, RMC_FUNC_10, RMC_FUNC_11,
		RMC_FUNC_12, RMC_FUNC_13, RMC_FUNC_14, RMC_FUNC_15, RMC_FUNC_16,
		RMC_KEY_PAGE, RMC_KEY_M4, KEY_4, RMC_KEY_M7,
		RMC_KEY_1, RMC_KEY_2, RMC_KEY_3, RMC_KEY_4, RMC_KEY_5,
		RMC_KEY_6, RMC_KEY_7, RMC_KEY_8, RMC_KEY_9, RMC_FUNC_17, RMC_FUNC_18
	};
	// 기능키 리스트(한국)
	private static final int[] FUNC_KEY_LIST_KO =	{
		RMC_FUNC_01, RMC_FUNC_02, RMC_FUNC_03, RMC_FUNC_04, RMC_FUNC_05,
		RMC_FUNC_06, RMC_FUNC_07, RMC_FUNC_08, RMC_FUNC_09, RMC_FUNC_10,
		RMC_FUNC_11, RMC_FUNC_12, RMC_FUNC_13, RMC_FUNC_14, RMC_FUNC_15,
		RMC_FUNC_16, RMC_KEY_PAGE, RMC_KEY_M4, KEY_4, RMC_KEY_M7,
		RMC_KEY_1, RMC_KEY_2, RMC_KEY_3, RMC_KEY_4,
		RMC_KEY_5, RMC_KEY_6, RMC_KEY_7, RMC_KEY_8, RMC_KEY_9,
		RMC_FUNC_17, RMC_FUNC_18
	};
	// 리모콘 숫자키값 배열
	public static final int[] RMC_KEY_NUM = {
		RMC_KEY_1,
		RMC_KEY_2,
		RMC_KEY_3,
		RMC_KEY_4,
		RMC_KEY_5,
		RMC_KEY_6,
		RMC_KEY_7,
		RMC_KEY_8,
		RMC_KEY_9,
		RMC_KEY_0
	};
	
	/**
	 * Builds arrKeyValues at most once, and later calls return at once even if the locale has
	 * changed. The chosen list sets both the array length and the codes: at index 4 the non-Korean
	 * table holds RMC_FUNC_06 (193) and the Korean table holds RMC_FUNC_05 (192), each paired with
	 * txtList[4].
	 */
	public static void setArrKeyValues(Context context) {
		if (arrKeyValues != null) return;

		if ("ko".equals(Locale.getDefault().getLanguage())) {
			Rmc.arrKeyValues = new KeyValue[Rmc.FUNC_KEY_LIST_KO.length];
		} else {
			Rmc.arrKeyValues = new KeyValue[Rmc.FUNC_KEY_LIST.length];
		}

		// The resource array needs at least as many entries as the chosen key list, 30 or 31, or
		// the loop below throws ArrayIndexOutOfBoundsException; extra entries are ignored.
		final String txtList[] = context.getResources().getStringArray(R.array.function_array);

		if ("ko".equals(Locale.getDefault().getLanguage())) {
			for (int i = 0; i < Rmc.FUNC_KEY_LIST_KO.length; i++) {
				arrKeyValues[i] = new KeyValue(Rmc.FUNC_KEY_LIST_KO[i], txtList[i]);
			}
		} else {
			for (int i = 0; i < Rmc.FUNC_KEY_LIST.length; i++) {
				arrKeyValues[i] = new KeyValue(Rmc.FUNC_KEY_LIST[i], txtList[i]);
			}
		}
	}
}
