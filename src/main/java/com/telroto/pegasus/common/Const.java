package com.telroto.pegasus.common;

import java.io.File;

public class Const {
	// File save folder root name
	public static final String MODULE_NAME = File.separator + "Stella";		// Stella
	public static final String USERDATA = File.separator + "UserData";		// UserData
    public static final String HYDATA = File.separator + "HYData";

	// File folder name constants
	public static final int PHONE_USER_WPT = 0;		// Waypoint files
	public static final int PHONE_USER_TRK = 1;		// Track files
	public static final int PHONE_USER_SET = 2;		// setting files
	
	public static final String EXTRA_SEND_MODE = "EXTRA_SEND_MODE";

	public static final int DELETE_USER_WPT = 3;
	public static final int DELETE_USER_TRK = 4;
	public static final int DELETE_USER_SET = 5;
	public static final int EDIT_USER_WPT = 6;

	public static final String EXTRA_REC_MODE = "EXTRA_REC_MODE";

	// Maunal site url
	public static final String EXTRA_LINK_URL = "EXTRA_LINK_URL";
	public static final String MANUAL_URL = "http://manual-ko.example/mediawiki";
	public static final String MANUAL_EN = "http://manual-en.example/mediawiki";

	// Youtube site url
	public static final String YOUTUBE_ID = "https://www.youtube.com/channel/YOUR_CHANNEL_ID";

	public static final int STELLA_USER_WPT = 9;	// Waypoint files
	public static final int STELLA_USER_TRK = 10;   // Track files
	public static final int STELLA_USER_SET = 11;   // Setting files

    public static final String TEMP_FILE = File.separator + "temp";
}
