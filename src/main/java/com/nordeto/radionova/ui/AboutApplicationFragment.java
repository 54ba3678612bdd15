/*
 * Shows the about-application preference screen from an XML resource and fills its version entry's
 * summary with the app's version name, using the context stored while the fragment is attached.
 */
package com.nordeto.radionova.ui;

import android.content.Context;
import android.os.Bundle;

import androidx.preference.Preference;
import androidx.preference.PreferenceFragmentCompat;

import com.nordeto.radionova.R;
import com.nordeto.radionova.utils.AppUtils;

public class AboutApplicationFragment extends PreferenceFragmentCompat {

	private Context mContext;

	@Override
	public void onAttach(Context context) {
		super.onAttach(context);
		mContext = context;
	}

	@Override
	public void onDetach() {
		mContext = null;
		super.onDetach();
	}

	@Override
	public void onCreatePreferences(Bundle savedInstanceState, String rootKey) {
		addPreferencesFromResource(R.xml.pref_about_app);

		// Finds and sets application version name
		Preference versionName = findPreference("pref_about_app_version");
		// Uses the mContext stored in onAttach, which runs before the preferences are created.
		versionName.setSummary(AppUtils.getAppVersionName(mContext));
	}
}
