package com.telroto.pegasus;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;

/**
 * Waypoint menu screen, like TrkActivity: receive and send need state 3 (connected); the file
 * manager, combine and the map work on the phone's waypoint files.
 */
public class WptActivity extends MenuActivity
        implements View.OnClickListener {

    private LinearLayout btnWptReceive;
    private LinearLayout btnWptSend;
    private LinearLayout btnWptFileMgr;
    private LinearLayout btnWptCombine;
    private LinearLayout btnWptMap;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View layout = inflater.inflate(R.layout.content_activity_wpt,
                appBarMain, true);
        btnWptReceive = layout.findViewById(R.id.btnWptReceive);
        btnWptReceive.setOnClickListener(this);
        btnWptSend = layout.findViewById(R.id.btnWptSend);
        btnWptSend.setOnClickListener(this);
        btnWptFileMgr = layout.findViewById(R.id.btnWptFileMgr);
        btnWptFileMgr.setOnClickListener(this);
        btnWptCombine = layout.findViewById(R.id.btnWptCombine);
        btnWptCombine.setOnClickListener(this);
        btnWptMap = layout.findViewById(R.id.btnWptMap);
        btnWptMap.setOnClickListener(this);
    }

    @Override
    public void onClick(View view) {

        super.onClick(view);

        Intent intent;
        switch (view.getId()) {
            case R.id.btnWptReceive:
                intent = new Intent(context, ReceiveActivity.class);
                // Mode 0 selects waypoints in ReceiveActivity and SendActivity.
                intent.putExtra("EXTRA_REC_MODE", 0);
                startConnected(intent);
                break;
            case R.id.btnWptSend:
                intent = new Intent(context, SendActivity.class);
                intent.putExtra("EXTRA_SEND_MODE", 0);
                startConnected(intent);
                break;
            case R.id.btnWptFileMgr:
                intent = new Intent(context, SendActivity.class);
                // Mode 6 manages waypoint files (delete, edit) and needs no connection.
                intent.putExtra("EXTRA_SEND_MODE", 6);
                startActivity(intent);
                break;
            case R.id.btnWptCombine:
                startActivity(new Intent(context, CombineActivity.class));
                break;
            case R.id.btnWptMap:
                intent = new Intent(context, ChoiceMapTypeActivity.class);
                intent.putExtra("EXTRA_SEND_MODE", 0);
                startActivity(intent);
                break;
        }
    }
}
