package com.ellaren.chargertimer;

import android.os.Bundle;
import android.preference.PreferenceActivity;

/**
 * Settings screen for the keys that ChargerTimerActivity.getPrefs reads.
 */
public class Preferences extends PreferenceActivity {

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		addPreferencesFromResource(R.xml.preferences);
	}
}
