package com.nordeto.radionova.ui;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.preference.ListPreference;
import androidx.preference.Preference;
import androidx.preference.PreferenceFragmentCompat;
import androidx.preference.PreferenceManager;

import com.nordeto.radionova.R;
import com.nordeto.radionova.utils.AppKeys;
import com.nordeto.radionova.utils.AppUtils;
import com.nordeto.radionova.utils.PreferencesHelper;

/**
 * Settings screen. Changing stream quality saves the matching uri and broadcasts it, so a running
 * player can switch streams.
 */
public class SettingsFragment extends PreferenceFragmentCompat {

	private static final String TAG = SettingsFragment.class.getSimpleName();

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
		addPreferencesFromResource(R.xml.pref_general);

		// Finds and sets application version name
		Preference versionName = findPreference("pref_settings_about_app");
		String versionNum = AppUtils.getAppVersionName(mContext);
		// A null version leaves the summary empty instead of showing "vnull".
		versionName.setSummary((versionNum == null) ? null : "v" + versionNum);

		bindPreferenceSummaryToValue(findPreference(PreferencesHelper.PREF_KEY_STREAM_QUALITY));
		bindPreferenceSummaryToValue(findPreference(PreferencesHelper.PREF_KEY_COUNTDOWN_TIMER));

	}

	/**
	 * A preference value change listener that updates the preference's summary
	 * to reflect its new value.
	 */
	private final Preference.OnPreferenceChangeListener mOnPreferenceChangeListener
			= (preference, newValue) -> {
				// Both handled keys are ListPreferences. The new value is matched as a string
				// against their entry values.
				String stringValue = newValue.toString();
				if (PreferencesHelper.PREF_KEY_STREAM_QUALITY.equals(preference.getKey())) {
					// For list preferences, look up the correct display value in
					// the preference's 'entries' list.
					ListPreference listPreference = (ListPreference) preference;
					// The value must be one of the entry values. findIndexOfValue returns -1
					// otherwise, and the array lookup below throws.
					int index = listPreference.findIndexOfValue(stringValue);
					// Set the summary to reflect the new value.
					preference.setSummary(listPreference.getEntries()[index]);
					String controlValue = (String) listPreference.getEntryValues()[index];
					String streamUri = saveStreamUri(controlValue);
					// Send broadcast for new stream uri
					sendBroadcastForStreamUri(streamUri);
					return true;
				}
				else if (PreferencesHelper.PREF_KEY_COUNTDOWN_TIMER.equals(preference.getKey())) {
					ListPreference listPreference = (ListPreference) preference;
					int index = listPreference.findIndexOfValue(stringValue);
					// Set the summary to reflect the new value.
					preference.setSummary(listPreference.getEntries()[index]);
					return true;
				}
				// Returning false rejects changes to any other key bound to this listener.
				return false;
	};

	private void sendBroadcastForStreamUri(String streamUri) {
		Intent intent = new Intent(AppKeys.ACTION_STREAM_URI_CHANGED);
		intent.putExtra(AppKeys.EXTRA_URI, streamUri);
		LocalBroadcastManager localBroadcastManager = LocalBroadcastManager.getInstance(mContext);
		localBroadcastManager.sendBroadcast(intent);
	}

	/**
	 * Saves the stream uri to handle playback changes
	 *
	 * @param quality Quality of the stream
	 * @return Stream uri corresponded to the selected quality
	 */
	private String saveStreamUri(String quality) {
		String streamUri;
		// Any value other than LOW, including an unknown one, selects the high-quality stream.
		if (AppKeys.StreamQuality.LOW.name().equals(quality)) {
			streamUri = AppKeys.RADIONOVA_LOW_URI;
		} else {
			streamUri = AppKeys.RADIONOVA_HIGH_URI;
		}
		// PlayerActivity reads this saved uri in loadAppState when it is next created.
		PreferencesHelper.getInstance(getActivity()).saveStreamUri(streamUri);
		return streamUri;
	}

	/**
	 * Binds a preference's summary to its value. More specifically, when the
	 * preference's value is changed, its summary (line of text below the
	 * preference title) is updated to reflect the value. The summary is also
	 * immediately updated upon calling this method. The exact display format is
	 * dependent on the type of preference.
	 *
	 * @see #mOnPreferenceChangeListener
	 */
	private void bindPreferenceSummaryToValue(Preference preference) {
		// Set the listener to watch for value changes.
		preference.setOnPreferenceChangeListener(mOnPreferenceChangeListener);

		// Trigger the listener immediately with the preference's
		// current value.
		mOnPreferenceChangeListener.onPreferenceChange(preference,
				PreferenceManager.getDefaultSharedPreferences(
						preference.getContext())
						.getString(preference.getKey(), ""));
	}
}
