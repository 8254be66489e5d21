package com.telroto.pegasus;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;

/**
 * Settings-file menu screen, like TrkActivity: receive and send need state 3 (connected); the
 * file manager works on the phone's settings files.
 */
public class UserSetActivity extends MenuActivity
        implements View.OnClickListener {

    private LinearLayout btnSetReceive;
    private LinearLayout btnSetSend;
    private LinearLayout btnSetFileMgr;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View layout = inflater.inflate(R.layout.content_activity_set,
                appBarMain, true);
        btnSetReceive = layout.findViewById(R.id.btnSetReceive);
        btnSetReceive.setOnClickListener(this);
        btnSetSend = layout.findViewById(R.id.btnSetSend);
        btnSetSend.setOnClickListener(this);
        btnSetFileMgr = layout.findViewById(R.id.btnSetFileMgr);
        btnSetFileMgr.setOnClickListener(this);
    }

    @Override
    public void onClick(View view) {

        super.onClick(view);

        Intent intent;
        switch (view.getId()) {
            case R.id.btnSetReceive:
                intent = new Intent(context, ReceiveActivity.class);
                // Mode 2 selects settings files in ReceiveActivity and SendActivity.
                intent.putExtra("EXTRA_REC_MODE", 2);
                startConnected(intent);
                break;
            case R.id.btnSetSend:
                intent = new Intent(context, SendActivity.class);
                intent.putExtra("EXTRA_SEND_MODE", 2);
                startConnected(intent);
                break;
            case R.id.btnSetFileMgr:
                intent = new Intent(context, SendActivity.class);
                // Mode 5 manages settings files and needs no connection.
                intent.putExtra("EXTRA_SEND_MODE", 5);
                startActivity(intent);
                break;
        }
    }
}
