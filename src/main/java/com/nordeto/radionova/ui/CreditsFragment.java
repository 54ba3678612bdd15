/*
 * Shows a static credits screen by inflating a single preference XML resource, with no code beyond
 * that.
 */
package com.nordeto.radionova.ui;

import android.os.Bundle;

import androidx.preference.PreferenceFragmentCompat;

import com.nordeto.radionova.R;

public class CreditsFragment extends PreferenceFragmentCompat {

	@Override
	public void onCreatePreferences(Bundle savedInstanceState, String rootKey) {
		addPreferencesFromResource(R.xml.pref_credits);
	}
}
