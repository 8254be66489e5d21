package com.telroto.pegasus;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.Toast;

import com.telroto.pegasus.common.CommonUtil;
import com.telroto.pegasus.service.BTCommService;

/**
 * Home screen. The device info button opens DeviceInfoActivity only in state 3 (connected). A
 * link handed on by LoadingActivity (a push notice's url) opens in the browser.
 */
public class MainActivity extends MenuActivity
        implements View.OnClickListener {

    private LinearLayout btnDeviceInfoLayout;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View layout = inflater.inflate(R.layout.content_activity_main,
                appBarMain, true);
        btnDeviceInfoLayout = layout.findViewById(R.id.btnDeviceInfoLayout);
        btnDeviceInfoLayout.setOnClickListener(this);

        openLink(getIntent());
    }

    @Override
    protected void onNewIntent(Intent intent) {
        // LoadingActivity starts this screen with SINGLE_TOP and CLEAR_TOP, so a running home
        // screen receives the push link here.
        super.onNewIntent(intent);
        openLink(intent);
    }

    private void openLink(Intent intent) {
        String linkUrl = intent.getStringExtra("EXTRA_LINK_URL");
        if (!CommonUtil.isNull(linkUrl)) {
            startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(linkUrl)));
        }
    }

    @Override
    public void onClick(View view) {

        super.onClick(view);

        switch (view.getId()) {
            case R.id.btnDeviceInfoLayout:
                // state 3: connected; before the service connects, not connected either
                if (mBTCommService != null && mBTCommService.getState() == BTCommService.STATE_CONNECTED) {
                    startActivity(new Intent(context, DeviceInfoActivity.class));
                } else {
                    Toast.makeText(context, R.string.title_not_connected, Toast.LENGTH_SHORT).show();
                }
                break;
        }
    }
}
