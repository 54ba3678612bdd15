/*
 * Shows the settings screen full-window by putting SettingsFragment into the activity's content
 * view.
 */
package com.nordeto.radionova.ui;

import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;

/**
 * Hosts SettingsFragment. Its About and Credits entries replace it in the same container.
 */
public class SettingsActivity extends AppCompatActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// When the activity is recreated, the fragment manager restores whichever screen was
		// shown. Replacing it here again would drop the user back to the top settings screen.
		if (savedInstanceState == null) {
			getSupportFragmentManager().beginTransaction()
					.replace(android.R.id.content, new SettingsFragment())
					.commit();
		}
	}
}
