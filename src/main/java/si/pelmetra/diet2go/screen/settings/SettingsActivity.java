/*
 * Shows the app's preference screen and copies the forum language and metric choices into
 * LocalStorage as the user edits them. onCreate loads the preference XML, sets a custom action bar
 * title, registers this activity as the change listener and gets LocalStorage before ensureUi
 * runs, since ensureUi reads from it. Each change copies the new value over and then resyncs the
 * metric checkbox from LocalStorage. When the screen is destroyed it posts settings and profile
 * events on the bus so other screens can refresh.
 */
package si.pelmetra.diet2go.screen.settings;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.CheckBoxPreference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceManager;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;

import com.google.analytics.tracking.android.EasyTracker;

import si.pelmetra.diet2go.R;
import si.pelmetra.diet2go.bus.BusProvider;
import si.pelmetra.diet2go.bus.event.ProfileUpdatedEvent;
import si.pelmetra.diet2go.bus.event.SettingsChangedEvent;
import si.pelmetra.diet2go.storage.localstorage.LocalStorage;
import si.pelmetra.diet2go.util.MyQuery;

public class SettingsActivity extends PreferenceActivity implements SharedPreferences.OnSharedPreferenceChangeListener {
	public static final String KEY_PREF_FORUM_LANG = "pref_forumLanguage";
	public static final String KEY_PREF_IS_METRIC = "pref_ismetric";
	public static final String KEY_PREF_IS_NOTIFICATIONS = "pref_notifications";
	
	private SharedPreferences sharedPrefs;
	private LocalStorage ls;

	

	@Override
    public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.addPreferencesFromResource(R.xml.preferences);
		setCustomTitle(getString(R.string.settings));
		getActionBar().setDisplayHomeAsUpEnabled(true);
		sharedPrefs = PreferenceManager.getDefaultSharedPreferences(this);
        sharedPrefs.registerOnSharedPreferenceChangeListener(this);  
       	
        ls = LocalStorage.getInstance(this);
        
    	ensureUi();
	}
 
	private void ensureUi() {
		// The checkbox state comes from LocalStorage rather than the preference file, so
		// LocalStorage is the source the screen shows.
		CheckBoxPreference cb = (CheckBoxPreference) findPreference(KEY_PREF_IS_METRIC);
		cb.setChecked(ls.getIsMetric());
		
	}
	@Override
	public void onSharedPreferenceChanged(SharedPreferences sharedPreferences,
			String key) {
		// Only these two keys are copied; any other key, such as notifications, leaves
		// LocalStorage unchanged.
		if (key.equals(KEY_PREF_FORUM_LANG)) {
			ls.setForumLanguageCode(sharedPreferences.getString(key, null));
		} else if (key.equals(KEY_PREF_IS_METRIC)) { 
			ls.setIsMetric(sharedPreferences.getBoolean(key, false));
		}
		ensureUi();
	}

	@Override
	public void onResume() {
		super.onResume();
		ensureUi();
	}
	// Position of the language code in the forum language values; 0 if not found.
	int getLangArrayIdx(String code) {
		int idx = 0;
		for (String item:  getResources().getStringArray(R.array.forum_language_values)) {
			// The match ignores case, so "EN" finds "en" at its index.
			if (code.equalsIgnoreCase(item)) {
				return idx;
			}
			idx +=1;
		}
		return 0;
		
	}
	@Override
	public void onDestroy() {
		// Both events are posted on every close, even when nothing was changed.
		BusProvider.getInstance().post(new SettingsChangedEvent());
		BusProvider.getInstance().post(new ProfileUpdatedEvent());
		sharedPrefs.unregisterOnSharedPreferenceChangeListener(this);
		super.onDestroy();
	}
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch(item.getItemId()) {
			case android.R.id.home:
				finish();
				break;
		}
		// Returns true for every item, so none reaches the default handling.
		return true;
	}


	public void setCustomTitle(int resId) {
		setCustomTitle(getString(resId));
	}

	public void setCustomTitle(String title) {
		// An existing custom view is reused, so repeated calls only replace the text instead of
		// inflating again.
		View v = getActionBar().getCustomView();
		if (v == null) {
			LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			v = inflater.inflate(R.layout.actionbar_title, null);
			getActionBar().setCustomView(v);
		}
		new MyQuery(v).id(R.id.title).applyHeaderFont().text(title.toUpperCase());
		// The stock title is hidden so it does not appear next to the custom one.
		getActionBar().setDisplayShowTitleEnabled(false);
		getActionBar().setDisplayShowCustomEnabled(true);
	}

	@Override
    public void onStart() {
        super.onStart();
        // Analytics start and stop are paired with the visible part of the lifecycle.
        EasyTracker.getInstance(this).activityStart(this);
    }

    @Override
    public void onStop() {
        super.onStop();
        EasyTracker.getInstance(this).activityStop(this);
    }
}
