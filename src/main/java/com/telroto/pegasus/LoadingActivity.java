/*
 * Splash screen that lets the app reach MainActivity only after permissions, the
 * draw-over-other-apps setting and a Firebase messaging token. onCreate subscribes to language
 * topics, keeps any url extra and requests missing runtime permissions. Only when all are granted
 * does the flow move to the overlay setting, which may send the user to system settings and come
 * back through onActivityResult. Once the overlay is allowed, getToken fetches the token and, on
 * success, seeds default remote keys and opens MainActivity after a delay. A denied permission
 * ends at a dialog that finishes this activity.
 */
package com.telroto.pegasus;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.provider.Settings;
import android.util.Log;

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.messaging.FirebaseMessaging;
import com.telroto.pegasus.common.CommonUtil;
import com.telroto.pegasus.common.Rmc;
import com.telroto.pegasus.preferance.PrefManager;

import java.util.ArrayList;

public class LoadingActivity extends Activity {  // logo 화면 activity

    private final String TAG = "LoadingActivity";

    private Context context;

    private static final int LOADING_DELAY = 2000;  // 메인 화면 시작 전 대기 시간
    private static final int PERMISSION_REQUEST_CODE = 1000;

    private ConstraintLayout mainLayout;

    /**
     * Link from a push notification, forwarded to MainActivity when CommonUtil.isNull does not
     * reject it.
     */
    private String linkUrl;

    /**
     * Permissions still missing; rebuilt on each permissionCheck call.
     */
    private final ArrayList<String> arrPermission = new ArrayList<>();

    private static final int PERM_REQUEST_CODE_DRAW_OVERLAYS = 3000;

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        context = this;
        setContentView(R.layout.activity_loading);

        SendTopic_FireBase();

        // 앱푸쉬 링크를 전달받아 변수에 저장
        Intent intent = getIntent();
        linkUrl = intent.getStringExtra("url");
        Log.e(TAG, "intent linkUrl : "+linkUrl);

        mainLayout = findViewById(R.id.main_layout);

        // When permissionCheck returns false, a request is in progress and the flow continues in
        // onRequestPermissionsResult.
        if (permissionCheck()) {
            // 안드로이드 API 마쉬멜로 버전 이상에서는 수동으로 설정에 들어가서 권한 오버레이 동의 필요
            if ((Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) && !Settings.canDrawOverlays(this)) {
                checkDrawOverlayPermission(context); // 동의까지 Looping
            }

            else {
                // Firebase 토큰 받아오는 함수 호출
                getToken();
            }
        }
    }

    @Override
    protected void onDestroy() {

        super.onDestroy();

    }

    /**
     * Builds the list of missing runtime permissions for the running API level and requests them
     * in one prompt. Returns true when nothing is missing or the API is below 23, and false after
     * making a request. Level 33 and up adds notification posting to the four permissions checked
     * on 31 and 32; levels 23 to 30 check fine location only.
     */
    private boolean permissionCheck() {

        arrPermission.clear();

        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            return true;

        } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {

            int[] permissions;

            if (Build.VERSION.SDK_INT >= 33) {

                // Each slot starts as denied and is overwritten with the real result in the loop
                // below.
                permissions = new int[] { PackageManager.PERMISSION_DENIED, PackageManager.PERMISSION_DENIED,
                                                  PackageManager.PERMISSION_DENIED, PackageManager.PERMISSION_DENIED,
                                                  PackageManager.PERMISSION_DENIED } ;

                String[] required_permissions = new String[] { Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.BLUETOOTH_SCAN,
                                                                       Manifest.permission.BLUETOOTH_ADVERTISE, Manifest.permission.BLUETOOTH_CONNECT,
                                                                       Manifest.permission.POST_NOTIFICATIONS };

                for (int i = 0; i < required_permissions.length; i++) {

                    permissions[i] = ContextCompat.checkSelfPermission(this, required_permissions[i]);

                    if (permissions[i] != PackageManager.PERMISSION_GRANTED) {

                        arrPermission.add(required_permissions[i]);
                    }
                }

            } else if ((Build.VERSION.SDK_INT == 31) || (Build.VERSION.SDK_INT == 32)) {

                permissions = new int[] { PackageManager.PERMISSION_DENIED, PackageManager.PERMISSION_DENIED,
                        PackageManager.PERMISSION_DENIED, PackageManager.PERMISSION_DENIED } ;

                String[] required_permissions = new String[] { Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.BLUETOOTH_SCAN,
                        Manifest.permission.BLUETOOTH_ADVERTISE, Manifest.permission.BLUETOOTH_CONNECT };

                for (int i = 0; i < required_permissions.length; i++) {

                    permissions[i] = ContextCompat.checkSelfPermission(this, required_permissions[i]);

                    if (permissions[i] != PackageManager.PERMISSION_GRANTED) {

                        arrPermission.add(required_permissions[i]);
                    }
                }

            } else {

                permissions = new int[] { PackageManager.PERMISSION_DENIED } ;

                String[] required_permissions = new String[] { Manifest.permission.ACCESS_FINE_LOCATION };

                for (int i = 0; i < required_permissions.length; i++) {

                    permissions[i] = ContextCompat.checkSelfPermission(this, required_permissions[i]);

                    if (permissions[i] != PackageManager.PERMISSION_GRANTED) {

                        arrPermission.add(required_permissions[i]);
                    }
                }
            }

            // Example: on API 31 with only location granted, the three Bluetooth permissions are
            // requested and false is returned.
            if (arrPermission.size() > 0) {
                String[] permission = new String[arrPermission.size()];
                ActivityCompat.requestPermissions(this, arrPermission.toArray(permission), PERMISSION_REQUEST_CODE);

                return false;
            }
        }

        return true;
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {

        // Only this activity's bulk request is handled; an empty result, which Android gives when
        // the request is interrupted, is treated as a denial.
        if(requestCode == PERMISSION_REQUEST_CODE) {
            if(grantResults.length < 1) {
                AlertDialog.Builder builderPer = getDialog(R.string.dialog_per_title, R.string.tst_request_permission);
                AlertDialog alertDialog = builderPer.create();
                alertDialog.show();
                return;
            }

            // A single denied permission is enough to show the closing dialog.
            for(int item : grantResults) {
                if(item != PackageManager.PERMISSION_GRANTED) {
                    AlertDialog.Builder builderPer = getDialog(R.string.dialog_per_title, R.string.tst_request_permission);
                    AlertDialog alertDialog = builderPer.create();
                    alertDialog.show();
                    return;
                }
            }
            // Firebase 토큰 받아오는 함수 호출
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) checkDrawOverlayPermission(context);
            else getToken();
        }
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }

    /**
     * The dialog cannot be cancelled, so the only way out is the positive button, which dismisses
     * it and finishes this activity.
     */
    private AlertDialog.Builder getDialog(int title, int msg) {
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setCancelable(false);
        builder.setTitle(title);
        builder.setMessage(msg);
        builder.setPositiveButton(R.string.comm_config, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                dialogInterface.dismiss();
                LoadingActivity.this.finish();
            }
        });
        return builder;
    }

    private void getToken() {

        FirebaseMessaging.getInstance().getToken()
                .addOnCompleteListener(new OnCompleteListener<String>() {
                    @Override
                    public void onComplete(Task<String> task) {
                        // On failure the app moves on only when the language is ZH; otherwise it
                        // stays on this screen.
                        if (!task.isSuccessful()) {
                            Log.w(TAG, "Fetching FCM registration token failed", task.getException());
                            if(CommonUtil.getLanguage().equals("ZH")){
                                initRemoteKey();
                                startMain();
                            }
                            return;
                        }

                        // Get new FCM registration token
                        String token = task.getResult();
                        Log.d(TAG, "Get Token : " + token);

                        // Remote 초기화
                        initRemoteKey();
                        startMain();
                    }
                });
    }

    /**
     * Writes the defaults from Rmc.INIT_REMOTE_KEY into preferences only when isFirstRun reports
     * false, and sets the flag to true first, so later launches keep the stored keys.
     */
    private void initRemoteKey() {
        PrefManager prefManager = PrefManager.getInstance(context);

        boolean isFirstRun = prefManager.isFirstRun();
        if (!isFirstRun) {
            prefManager.setFirstRun(true);  // 최초 여부는 무조건 저장

            for (int i = 0; i < Rmc.INIT_REMOTE_KEY.length; i++) {
                Log.d(TAG, String.format("REMOTE_KEY[%d] : %d", i, Rmc.INIT_REMOTE_KEY[i]));
                prefManager.setRemoteKey(i, Rmc.INIT_REMOTE_KEY[i]);
            }
        }

    }

    private void startMain() {
        // Opens MainActivity after LOADING_DELAY ms. SINGLE_TOP with CLEAR_TOP reuses an existing
        // MainActivity in the task instead of stacking a new copy, and finish removes this screen.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                Intent intent = new Intent(context, MainActivity.class);
                intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP );
                // 푸시로 들어온 경우 URL정보 전달함.
                if (!CommonUtil.isNull(linkUrl))
                    intent.putExtra("EXTRA_LINK_URL", linkUrl);

                startActivity(intent);
                finish();
            }
        }, LOADING_DELAY);
    }

    /**
     * 다른 앱 위에 그리기 권한이 있으면 토큰을 받아오고, 없으면 설정 화면으로 이동한다.
     */
    private void checkDrawOverlayPermission(Context context) {
        if (Settings.canDrawOverlays(context)) getToken();
        else {
            Intent intent = new Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION,
                    Uri.parse("package:" + getPackageName()));
            startActivityForResult(intent, PERM_REQUEST_CODE_DRAW_OVERLAYS);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // The result code is not used; the setting itself is read again. If it is still denied,
        // the settings screen opens again; otherwise the token fetch starts, so only one branch
        // acts per call.
        if(requestCode == PERM_REQUEST_CODE_DRAW_OVERLAYS) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                if (!Settings.canDrawOverlays(this)) checkDrawOverlayPermission(context);
                if (Settings.canDrawOverlays(this)) getToken();
            }
        }
    }

    /**
     * Subscribes to the topic for the device language; subscription results are not observed, so a
     * failure goes unnoticed here.
     */
    private void SendTopic_FireBase() {

        String language = CommonUtil.getLanguage();
        // The topic name is built from the language code, for example "KO" gives Telroto_KO.
        String topic = "Telroto_" + language;

        FirebaseMessaging.getInstance().subscribeToTopic(topic);

        // 한국어 외 중국어,영어,일본어 모든 국가에 대해서 공지발송을 위해 Other 그룹에 추가한다.
        if (!language.equals("KO")) {
            FirebaseMessaging.getInstance().subscribeToTopic("Telroto_OH");
        }

    }
}
