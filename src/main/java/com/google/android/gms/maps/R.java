package com.google.android.gms.maps;

public final class R {
  private R() {}

  public static final class attr {
    public static final int ambientEnabled = 0x7f04002c;
    public static final int cameraBearing = 0x7f040061;
    public static final int cameraMaxZoomPreference = 0x7f040062;
    public static final int cameraMinZoomPreference = 0x7f040063;
    public static final int cameraTargetLat = 0x7f040064;
    public static final int cameraTargetLng = 0x7f040065;
    public static final int cameraTilt = 0x7f040066;
    public static final int cameraZoom = 0x7f040067;
    public static final int latLngBoundsNorthEastLatitude = 0x7f040132;
    public static final int latLngBoundsNorthEastLongitude = 0x7f040133;
    public static final int latLngBoundsSouthWestLatitude = 0x7f040134;
    public static final int latLngBoundsSouthWestLongitude = 0x7f040135;
    public static final int liteMode = 0x7f040187;
    public static final int mapType = 0x7f04018a;
    public static final int uiCompass = 0x7f040249;
    public static final int uiMapToolbar = 0x7f04024a;
    public static final int uiRotateGestures = 0x7f04024b;
    public static final int uiScrollGestures = 0x7f04024c;
    public static final int uiScrollGesturesDuringRotateOrZoom = 0x7f04024d;
    public static final int uiTiltGestures = 0x7f04024e;
    public static final int uiZoomControls = 0x7f04024f;
    public static final int uiZoomGestures = 0x7f040250;
    public static final int useViewLifecycle = 0x7f040253;
    public static final int zOrderOnTop = 0x7f040260;

    private attr() {}
  }

  public static final class id {
    public static final int hybrid = 0x7f0900e0;
    public static final int none = 0x7f09011c;
    public static final int normal = 0x7f09011d;
    public static final int satellite = 0x7f09013e;
    public static final int terrain = 0x7f09017c;

    private id() {}
  }

  public static final class styleable {
    public static final int MapAttrs_ambientEnabled = 0x00000000;
    public static final int MapAttrs_cameraBearing = 0x00000001;
    public static final int MapAttrs_cameraMaxZoomPreference = 0x00000002;
    public static final int MapAttrs_cameraMinZoomPreference = 0x00000003;
    public static final int MapAttrs_cameraTargetLat = 0x00000004;
    public static final int MapAttrs_cameraTargetLng = 0x00000005;
    public static final int MapAttrs_cameraTilt = 0x00000006;
    public static final int MapAttrs_cameraZoom = 0x00000007;
    public static final int MapAttrs_latLngBoundsNorthEastLatitude = 0x00000008;
    public static final int MapAttrs_latLngBoundsNorthEastLongitude = 0x00000009;
    public static final int MapAttrs_latLngBoundsSouthWestLatitude = 0x0000000a;
    public static final int MapAttrs_latLngBoundsSouthWestLongitude = 0x0000000b;
    public static final int MapAttrs_liteMode = 0x0000000c;
    public static final int MapAttrs_mapType = 0x0000000d;
    public static final int MapAttrs_uiCompass = 0x0000000e;
    public static final int MapAttrs_uiMapToolbar = 0x0000000f;
    public static final int MapAttrs_uiRotateGestures = 0x00000010;
    public static final int MapAttrs_uiScrollGestures = 0x00000011;
    public static final int MapAttrs_uiScrollGesturesDuringRotateOrZoom = 0x00000012;
    public static final int MapAttrs_uiTiltGestures = 0x00000013;
    public static final int MapAttrs_uiZoomControls = 0x00000014;
    public static final int MapAttrs_uiZoomGestures = 0x00000015;
    public static final int MapAttrs_useViewLifecycle = 0x00000016;
    public static final int MapAttrs_zOrderOnTop = 0x00000017;

    public static final int[] MapAttrs =  {
      0x7f04002c, 0x7f040061, 0x7f040062, 0x7f040063,
      0x7f040064, 0x7f040065, 0x7f040066, 0x7f040067,
      0x7f040132, 0x7f040133, 0x7f040134, 0x7f040135,
      0x7f040187, 0x7f04018a, 0x7f040249, 0x7f04024a,
      0x7f04024b, 0x7f04024c, 0x7f04024d, 0x7f04024e,
      0x7f04024f, 0x7f040250, 0x7f040253, 0x7f040260
    };

    private styleable() {}
  }
}
