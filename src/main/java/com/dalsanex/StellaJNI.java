/*
 * Wraps a native library named Stella behind one Java class. A static block loads the library once
 * when the class is initialized, and almost every method is a native declaration whose work
 * happens inside that library. The only Java logic is convertDatum: it calls the native
 * ConvertDatum and then copies the public fields cdWe and cdNs into caller-supplied arrays, so
 * those two fields are state shared between the native call and the wrapper. Many calls come in
 * main and Dual_ pairs with matching parameters, one for each map view. Several calls take untyped
 * Object or array arguments for the native side to read or fill.
 */
package com.dalsanex;

import android.graphics.Bitmap;
import android.graphics.Point;

/**
 * Instances hold only cdWe and cdNs, and every native binding is an instance method, so callers
 * need an object even though the library is loaded once per class, not once per instance.
 */
public class StellaJNI {
	/**
	 * These are compile-time constants, so the compiler copies their values into calling code, and
	 * changing them means recompiling every caller.
	 */
	public static final int GET_WPT_CNT = 0;
	public static final int ROUTE_CHANGE = 1;

	/**
	 * The arguments go to ConvertDatum in the same we-then-ns order, and the results are read back
	 * from cdWe and cdNs straight after, so no other ConvertDatum call on this instance may run in
	 * between. Only index 0 of each array is written: with wpos = new long[1] and npos = new
	 * long[1], wpos[0] receives cdWe and npos[0] receives cdNs. An empty array throws
	 * ArrayIndexOutOfBoundsException and a null one throws NullPointerException, in both cases
	 * after the native call has already run.
	 */
	public void convertDatum(long we,long ns,long wpos[],long npos[]) {
		ConvertDatum(we,ns);
		wpos[0] = cdWe;
		npos[0] = cdNs;
	}

	static {
		// Runs once at class initialization, before any native method here can be called. On
		// Android the name maps to libStella.so, and if it cannot be found loadLibrary throws
		// UnsatisfiedLinkError, which fails initialization of the whole class.
		System.loadLibrary("Stella"); // Stella library loading.

	}

	// ConvertDatum 결과값 (native에서 설정)
	public long cdWe;
	/**
	 * Public and mutable, so besides convertDatum any caller can read both fields directly after
	 * calling ConvertDatum.
	 */
	public long cdNs;
	
	//Main
	public native void ChangeBaudrate(int BaudIndex,boolean IsTrack);//GPS송신 보오레이트변경
	/**
	 * Like every native method here, this is bound to a function in the Stella library, either by
	 * the standard JNI name built from package, class and method name or by explicit registration
	 * in the library. Renaming the method, class or package breaks the name-based lookup with
	 * UnsatisfiedLinkError at call time.
	 */
	public native void ChangeSysInfo(int state);
	public native void MapMainInit();//시작시 초기화
	public native void LoranInit();//시작시 LoranTable Initialize
	/**
	 * obj is typed Object, so the compiler cannot check its class; what it must be is decided on
	 * the native side. The name travels as a char[] of 16-bit Java chars.
	 */
	public native int PegasusAddWpt(String szFileName,int nWaypointNum,int nDataKind,char[] pstr,int nNs,int nWe,int nRouteNum,Object obj,boolean bCheckPlace); 
	//Pegasus Using
	//szFileName - 유저 데이터 파일 저장 폴더 및 파일 명
	//nWaypointNum - route의 경우 0, Wpt의 경우 해당번호(wpt 정보를 부르기 위해)
	//nDataKind - 0 : route doc, 1: wpt doc
	//pstr - WPT, Route 명
	//nNs - 위도
	//nWe - 경도
	//nRouteNum - Route의 wpt번호(code)
    //bCheckPlace - 위험물 체크 여부
	public native void PegasusUpdateWpt(String szFileName, int nWaypointNum,int nDataKind,int nRouteNum,char[] pchar,int nNs,int nWe,Object obj);
	//Pegasus Using - WPT, Route 수정
	//szFileName - 유저 데이터 파일 저장 폴더 및 파일명
	//nWaypointNum - 수정할 Route, WPT번호
	//nDataKind - 0:route , 1:wpt
	//nRouteNum - route 루트번호
	//pchar - WPT, Route 명
	//nNs - 위도 nWe - 경도
	//obj - 추가 구조체
	public native boolean PegasusDeleteWpt(String szFileName, int nWaypointNum);
	/**
	 * Takes two paths, both passed as Java Strings, for the base data file and the file to merge
	 * in.
	 */
	public native void PegasusCombineWpt(String szFileName,String szAddFileName);//유저 라우트 데이터 프로그램 로드시 사용.
	public native void DeleteAllUserData();
	
	public native String[] PlaceNameList(); // 지명 목록 획득
	public native void QueryInfo();

	// 유저 데이터
	public native void UserDataAllReset();
	public native void UserDataInit();
	public native int LoadNvUserData(int ntype, String path);
	public native void LoadUserDataStruct(int ntype, String path, String name);
	public native void CombineUserDataStruct(int ntype, String path);
	public native boolean FindLoadData(int ntype, String path);

	public native void SetOrientation(int azimuth, int head);
	public native float GetDirectionEx();
	public native float GetDirection();
	public native void SetDirection(float direction);
	public native float GetSpeed();
	public native void SetSpeed(float speed);
	public native void SetPallete(int pallete);//Palette설정변경

	// 해도에서 사용하는 JNI 기본 통신
	// JNI Initialize -> Map Draw -> Event Trigger.
	public native int init(int screen, boolean option);	// 초기화 Main용.
	/**
	 * Mirrors init with identical parameters, just as the other Dual_ methods mirror their
	 * main-view counterparts.
	 */
	public native int Dual_init(int screen, boolean option);	// 초기화 Dual View용.
	public native void SetNS(int ns);					// 위도 설정
	public native void SetWE(int we);					// 경도 설정
	/**
	 * Takes a long, unlike the int SetNS and SetWE above; narrowing a long to reach the int
	 * setters would drop its high 32 bits.
	 */
	public native void SetWgsNS(long ns);
	public native void SetWgsWE(long we);
	/**
	 * The return type is void, so the chart name can come back only through the passed array or
	 * native-side state, and the array's length is fixed by the caller.
	 */
	public native void GetPairName(char[] c);			// 해도명 획득
	public native void SetMapAngle(int angle);			// 해도회전각 변경
	public native void SetsysPlatte(int arr);			// 팔레트
	public native void SetMapDatum( int state);			// 해도 데이텀 결정
	public native void SetMapDispCenter(int x, int y);	// 맵뷰 중심 결정
	public native void SetMapDispWindow(int left, int top, int right, int bottom);
	public native void SetMapCenter();
	public native void GetWPTName(int idx,char[] c, int undo);// WayPoint에 대한 명칭 획득
	public native void SetWPTName(int idx,char[] c, int undo);
	/**
	 * The byte[] form of SetWPTName, for names held as raw bytes rather than 16-bit Java chars;
	 * GetWPTNameByte is its reading counterpart.
	 */
	public native void SetWPTNameByte(int idx, byte[] c, int undo);


	/**
	 * Java byte is signed, so a checksum above 127 comes back negative; use (b & 0xFF) to compare
	 * it as an unsigned value, so that 0xF0 arriving as -16 becomes 240 again.
	 */
	public native byte FileCheckSum(String Path);// 파일 체크섬
	public native void SetProgramTransPonder();
	public native void ResetConfig();
	public native int SaveUserConfig(String path);
    public native void RadarSetMapAngle(int angle);
    public native void RadarZoomInOut(int zoom);
    public native void OnTouch(int eventx, int x, int y);
    public native void FlingTouch(float e1x, float e1y, float e2x, float e2y, float vx, float vy);
	public native void OnClick(int eventx, int x, int y);
	
	public native void RadarFrameInit(int width, boolean option);
	public native void RadarSetFramePointer();
	public native void RadarShowEvent();
	public native void RadarBlockFill();

	// 해도에서 사용하는 JNI 추가 통신
	public native boolean LoadNvBool(String appname, String keyname, int defVal);
	public native char LoadNvChar(String appname, String keyname, int defVal);
	public native short LoadNvShort(String appname, String keyname, int defVal);
	public native int LoadNvInt(String appname, String keyname, int defVal, int option);
	public native long LoadNvLong(String appname, String keyname, int defVal);
	public native float LoadNvFloat(String appname, String keyname, int defVal);
	public native double LoadNvDouble(String appname, String keyname, int defVal);
	public native String LoadNvString(String appname, String keyname, int defVal);
	public native int GetColorCnt(int index);

	public native int setDisplay(int width, int height);
	public native int Dual_setDisplay(int width, int height);
	public native void ShowEvent();
	/**
	 * The frame is named here by an int rather than a Bitmap object, while GetFramePointer and
	 * GetUserFramePointer return Bitmap objects.
	 */
	public native void SetFramePointer(int srcBitmap);
	public native void UpdateDisplay(int width, int height);
	public native void Dual_SetFramePointer(int srcBitmap);
	public native void Dual_SetMapDispCenter(int x, int y);
	public native void Dual_SetMapDispWindow(int left, int top, int right, int bottom);
	public native void Dual_SetMapAngle(int ang);
	public native void ais_track_draw(boolean isChecked);
	public native void atrack_draw(boolean isChecked);
	// 두 손가락 줌
	public native void twofingerTouch(int eventx, int startx);
	public native void Dual_twofingerTouch(int eventx, int startx);
	public native void atrack_delete(int idx);
	public native int atrack_all_delete();
	public native int stopATrack();
	public native void ChangeAtrackDatum(int state);


	public native void gwBlockFill(int width, int height, int bpp);
	public native void Dual_gwBlockFill(int width, int height, int bpp);
	public native void DrawMap();	// 해도를 그림.
	public native boolean isHyMapDrawing();
	public native int RoadMapData();
	public native int Dual_RoadMapData();
	
	public native void Dual_SetMapCenter();
	public native void Dual_DrawMap();
	public native void Dual_OnTouch(int eventx, int x, int y);
	public native void Dual_FlingTouch(float e1x, float e1y, float e2x, float e2y, float vx, float vy);
	public native void Dual_OnClick(int eventx, int x, int y);
	public native Bitmap Dual_GetUserFramePointer();
	public native Bitmap GetUserFramePointer();
	/**
	 * The order here is ns then we, the reverse of ConvertDatum and convertDatum; both values are
	 * long, so swapping them between these calls still compiles without any warning.
	 */
	public native void SetCenter(long ns, long we);
	public native void Dual_SetCenter(long ns, long we);
	public native void Dual_GetNativeData();
	public native void Dual_SetOrientation(int azimuth, int head);

	public native void GetNativeData();
	public native int atrack_onoff(int index, boolean onoff);
	public native int ais_track_onoff(int index);
	public native Bitmap Dual_GetFramePointer();
	public native Bitmap GetFramePointer();
	public native void Newdistance(float distance);
	public native void Olddistance(float distance);
	public native float GetNowScale(boolean isP);	// 현재 Scale값 리턴.
	public native int GetNowScaleidx(boolean isP);

	public native float RadarGetMapscale();

	public native boolean GetKship(boolean zoomType, int index);
	public native void GetKoreaShipNameInfo(Object obj, int index, boolean zoomType, int ntype);
	public native void SetMapCorrection(int x, int y, boolean isSetCenter);
	public native void SetTruePoint(int x, int y, boolean isSetCenter);
	public native void SetDeviceRect(int rectx, int recty);//화면 크기 설정
	public native boolean isPixelShip(int x, int y, boolean transPose, Object obj);
	public native boolean isPixelShipARadar(int x, int y, boolean transPose, Object obj);
	public native void GetAISData(Object obj, int idx, Object obj2);
	public native void SetAISData(int ntype, int idx, int value);
	public native int GetAISIntval(int ntype);
	public native int DeleteAIS(int idx);
	public native void DrawAisShip(boolean isChecked, int ntype);
	public native void GetgAISTrackData(Object obj, int idx, Object obj2);
	public native String getAISCountries(int idx);
	/**
	 * ns and we are primitive doubles copied into the call, so they are inputs only and nothing
	 * can come back through them.
	 */
	public native void getGPS(int idx, double ns, double we);


	public native void Dual_Newdistance(float distance);
	public native void Dual_Olddistance(float distance);
	////////////
	//송신코드
	////////////
	public native void SendSilence( );//무신호
	public native void SendSART();
	public native void UpgradeScallop();
	public native void SendMsgId5();
	public native void SendCSSO();
	public native int GetReceiveCSSO();
	public native void DualSetMapDatum(int state);			// 데이텀선택
	public native void DualChangeSysInfo(int state);

	public native int GetStation();
	public native Bitmap GetRadarFramePointer();
	
	public native void SetTidesDate(int SetYear, int SetMonth, int SetDay, int WPTNum);
	
	// Sim
	public native boolean StartSimulation();
	public native void StopSimulation();
	public native void SetGPSSimul(boolean select);
	public native boolean StartARadarSimulation();
	public native void StopARadarSimulation();

	// 라우트
	public native void Get_ULine_Sturct_Point(Object obj, int routeidx, int wptidx);
	public native void Set_ULine_Sturct(Object obj, int wptidx, char[] c);
	public native void Edit_ULine_Struct(Object obj, int idx, int wpt, char[] c);
	public native void Set_ULine_Sturct_Point(Object obj, int routeidx, int wptidx);
	public native String Get_ULine_Sturct(Object obj, int routeidx);
	public native void Set_NAME_Struct(Object obj, char[] c);
	public native String Get_UName_Struct(Object obj, Object obj2, int sort);
	public native int Get_m_nWptCount();
	public native void Edit_NAME_Struct(int idx, Object obj, Object objul, char[] c, int nwptidx);
	public native void GetLoadDataInfo(Object obj);
	public native void AddTemp_UlinePoint(long ns, long we);
	public native void DrawULine(boolean isChecked, int idx);
	public native boolean RetB_UserLineFunc(int pos_id, int idx);
	public native int RetI_UNameFunc(int pos_id, int idx);
	
	public native void MemtSetWpt(int ntype, int nWaypointNum);
	public native void MemtSetRotue(int nWaypointNum);
	public native int ExternalDate(int ntype);
	public native void QueryCSSO();
	public native void OverlaySetRect(int x, int y);

    public native byte LoadNvByte(String appname, String keyname, int defVal);
    public native void SaveNvUserData(Object obj, String appname,String keyname, String keyname1, int ntype, int w_height, int w_degree, boolean ret);
    public native void SetFishval(int rotuecount, int fishcount);
    public native int GetUpgradeMode();
    public native float GetUpgradePercent();
    public native long GetLastSignal();

	public native void InitWayPoint(String path);

	public native void SetGpsSetup(int location);
	public native void SetDopState(int state);
	/**
	 * start and count are independent of array.length on the Java side, so nothing here bounds
	 * start + count by the size of the array.
	 */
	public native void SetStringArray(String[] array, int start, int count);


	/**
	 * Does nothing itself; the library is already loaded when this runs, because class
	 * initialization always comes before construction.
	 */
	public StellaJNI() {
	}

	public native int     GPSInit();
	public native boolean SerialInit();
	public native boolean SerialStop();

	public native void GetMMSIList(); // MMSI 리스트
    /**
     * nbuffsize travels separately from byteBuff, so Java does not tie it to byteBuff.length;
     * SysPutSerial below uses the same convention.
     */
    public native int SysGetSerial(int num, byte[] byteBuff, int nbuffsize);
    public native int SysPutSerial(int num, byte[] byteBuff, int nbuffsize);
    public native long Get_tnavStruct(int ntype);

    public native int RetISatelliteStruct(int sat, int gsv);
    public native int RetIGpsStruct(int type);
    /**
     * The return type is void, so the three parts can come back only through the caller's arrays,
     * each sized by the caller.
     */
    public native void GetVersion(char[] c1, char[] c2, char[] c3);

	/**
	 * Private, so only code inside this class can call it.
	 */
	private native void Point2Gps(int x, int y, boolean scrollType, int lpnBuff);
	/**
	 * android.graphics.Point is mutable, with public x and y fields, so this void call can hand a
	 * screen position back by writing into point. ns comes before we, as in SetCenter.
	 */
	public native void Gps2Point(long ns, long we, Point point, int ntype);

	/**
	 * Public, so callers can bypass convertDatum and read cdWe and cdNs themselves; the argument
	 * order is we then ns.
	 */
	public native void ConvertDatum(long we,long ns);			// 데이텀 변환

	public native boolean SearchAroundWpt(int nDataKind, int nRange, Object obj, boolean bCheckSri);
	public native int WptFileEncNDec(String path, int t_type);
	public native void InitTrack(String path);

	// Loran
	public native void GetLoranC(long ns, long we);
	public native void Point2Loran(long ns, long we);
	public native void GetLoranName(int idx, char[] c);

	/////////////////////////내비데이터 탐색
	public native int RetISatelliteFindStruct(int snr);
	public native float RetF_WptFunc(int pos_id, int mapcount, int retVal, boolean option);
	public native int RetI_WptFunc(int pos_id, int mapcount, int retVal, boolean option, String szDate, int length);
	public native boolean RetB_WptFunc(int pos_id, int mapcount, int retB_GWFVal, long latitude, long longitude, long compValue, boolean b_iskoreanID);
	public native void RetV_WptFunc(int pos_id, boolean retV_GWFVal, int route_idx, int gwf_idx);
	public native void GetWPTNameByte(int index, byte []temp, int undo);
	public native void GetWPTgotoData(Object value);
	public native float GetWPTbrg();
	public native int GetWPTintField(int n);
	public native int GetXteLeft();
	/**
	 * The same parameters as PegasusAddWpt without the file name, so this variant does not take a
	 * path.
	 */
	public native int AddWpt(int nWaypointNum, int nDataKind, char[] pstr, int nNs, int nWe, int nRouteNum, Object obj, boolean bCheckPlace);
	public native void SaveUserWpt(String path);
	public native boolean SaveAreaWpt(String path, int left, int top, int right, int bottom, byte b1, byte b2);
	public native boolean DeleteAreaWpt(int left, int top, int right, int bottom, byte b1, byte b2);

    public native String GetRouteWPTName(int i, int j);

	// 항적
	public native int RetI_TrackFunc(int pos_id, int idx);
	public native boolean RetB_TrackFunc(int pos_id, int idx, int arg1, int arg2, boolean option);
	public native void RetV_TrackFunc(int pos_id, boolean option, int arg1, int arg2, int arg3, int arg4);
	public native int GetTrackData_I(int field, int idx);
	public native long RetL_NewTrackFunc(int pos_id, int idx);
	public native void RetV_NewTrackFunc(int pos_id, boolean option, int arg1, int arg2, long ns, long we);
	public native void GetNewTrackStruct(Object obj, int idx);
	public native void GetNewTrackTimeStruct(Object obj, int idx);
	public native void SetSaveTrackRet(boolean ret);
	/**
	 * b is a Java byte and so is signed; values above 127 must be passed as their negative
	 * equivalents, for example 200 as (byte) 200, which is -56.
	 */
	public native boolean SaveAreaTrk(String path, int left, int top, int right, int bottom, byte b);
	public native boolean DeleteAreaTrk(int left, int top, int right, int bottom, byte b);
	public native int GettrackShipNum();
	//내비데이터 탐색
	///////////////////////////////////////////////////////////////
	
	public native int GetWENS(int n);
	public native long GetWgsWENS(int n);
	public native int GET_REC( int n);

	// 라우트 제어
	public native int GetMeasuredState();		// 측정진행여부 확인  -
	public native void SetMeasuredState(int n);	// 측정진행여부 변경  -


	public native long GetRouteWptPos(int n, int arg, int b_pos);
	public native void RouteSetValInt(int arg0, int arg1);
	public native int Getstruct_Route_I(int n, int b_type, int b_info);
	public native int GetWptStructData_I(int field, int idx, int undo);
	/**
	 * Writes a long, but the matching GetWptStructData_I returns an int, so a value outside the
	 * int range, such as 3,000,000,000 (above 2,147,483,647), cannot come back unchanged through
	 * it.
	 */
	public native void SetWptStructData_I(int field, int idx, int undo, long value);
	public native int SetDatumSignal2(int n);
	public native double GetRouteDistance(int n);
	//////////////////////////////////////////////////////////
	
	// AIS
    public native void AISInit();
    public native void ARadarInit();
	public native int GetARadarCount();
	public native void GetARadarData(Object obj, int idx);
	public native void getARadarTrackData(Object obj, int idx, Object obj2);
	public native int DeleteARadar(int idx);
	public native void DrawARadrShip(boolean isChecked);
	public native void DelMyShip();

	public native void ReadAISModule();
	/**
	 * Len is passed separately from dataStruct, so its relation to dataStruct.length is not
	 * enforced on the Java side.
	 */
	public native int SendAISEncryption(byte[] dataStruct, int Len, boolean isPower);
	public native void Dual_ShowEvent();
	
	public native void RetV_RouteFunc(int pos_id, boolean retV_RouteVal,int wpt, int route);
	
	public native int GetShipNumber(boolean zoomType, int index);

	public native String GetRouteName(int i);
	public native void SetRotueName(int i,char[] gline, int nlen);
	public native double hyGetDistNM(long obj, long gwf, long wpt, long route, boolean distnm);
	/**
	 * Takes both points as ns-then-we pairs of longs, so an argument accidentally given in the
	 * we-then-ns order of ConvertDatum still compiles.
	 */
	public native double GetDistance(long ns1, long we1, long ns2, long we2);
	/////////////////////////////////
    public native float ftemp(int idx, int undo);
	public native int RetI_RouteFunc(int obj, int wpt, int channel, String group);
	public native boolean RetB_RouteFunc(int obj, int wpt, int channel, int group);
	/////////////////////////////////

	public native double Gps2Brg(long obj, long gwf, long wpt, long route);
	/**
	 * The return type is void, so the computed destination can be delivered only through obj.
	 */
	public native void destVincenty(double lat, double lon, double brg, double dist, Object obj);
	public native double mag_vari(long value);
	public native int atrack_change_color(int idx, int val);
	
	/////////////////////////////////
	public native void GetCPATCPA(int nWaypointNum);

	public native void scan_autopilot();

    public native void change_island_color(boolean color);

	public native boolean ReceiveAISData();

	public native String[] DualPlaceNameList();

	public native String wGetNearestHaeguNumber(long ns, long we);
	public native String Dual_wGetNearestHaeguNumber(long ns, long we);

	public native void SaveUserRoute(String szFileName,String szCode);//유저 정보 및 라우트 정보 저장

	
	/**
	 * The payload is typed Object, so the compiler checks nothing about its class; the caller must
	 * pass whatever the library reads from it.
	 */
	public native void SetGPSData(Object Payload);
}
