package com.telroto.pegasus;

import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.CompoundButton;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.SwitchCompat;

import com.telroto.pegasus.preferance.PrefManager;

/**
 * App settings: the alarm's siren and vibration, saved in PrefManager and read by AlertActivity.
 */
public class SettingsActivity extends AppCompatActivity
        implements View.OnClickListener, CompoundButton.OnCheckedChangeListener {

    private Context context;
    private Button btnBack;
    private SwitchCompat switchSound, switchVibe;
    private PrefManager pref;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_settings);

        context = this;
        pref = PrefManager.getInstance(context);

        btnBack = findViewById(R.id.btnBack);
        btnBack.setOnClickListener(this);

        // The switches show the saved values before their listeners are set.
        switchSound = findViewById(R.id.switchSound);
        switchSound.setChecked(pref.getSound());
        switchSound.setOnCheckedChangeListener(this);
        switchVibe = findViewById(R.id.switchVibe);
        switchVibe.setChecked(pref.getVibe());
        switchVibe.setOnCheckedChangeListener(this);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.btnBack:
                finish();
                break;
        }
    }

    @Override
    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        switch (buttonView.getId()) {
            case R.id.switchSound:
                pref.setSound(isChecked);
                break;
            case R.id.switchVibe:
                pref.setVibe(isChecked);
                break;
        }
    }
}
