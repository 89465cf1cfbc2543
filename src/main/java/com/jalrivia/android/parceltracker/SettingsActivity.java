package com.jalrivia.android.parceltracker;

import android.os.Bundle;
import android.preference.PreferenceActivity;

import com.jalrivia.android.packagetracker.R;

/**
 * Theme, language and background refresh, saved in the default shared preferences that
 * ShipmentTrackingApplication reads.
 */
public class SettingsActivity extends PreferenceActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        ShipmentTrackingApplication.setTheme(this);
        super.onCreate(savedInstanceState);
        addPreferencesFromResource(R.xml.preferences);
    }
}
