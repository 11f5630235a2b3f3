/*
 * Holds install-time analytics values in private SharedPreferences under the "analytics"
 * namespace, and tracks user sessions in static fields. The install date is written once and read
 * back with the current time as fallback. Activities call onStartSession in onStart and
 * onEndSession in onStop. A new session id is drawn, and NewUserSessionEvent is posted on the bus,
 * only when no context is open and the last session ended more than 15 seconds earlier.
 */
package si.pelmetra.diet2go.storage.localstorage;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;

import com.androidquery.util.AQUtility;

import java.util.ArrayList;

import si.pelmetra.diet2go.bus.BusProvider;
import si.pelmetra.diet2go.bus.event.NewUserSessionEvent;
import si.pelmetra.diet2go.util.Utilities;

/**
 * A Singleton acting as an interface to <strong>local</strong> Analytics storage.
 */
public class AnalyticsStorage {

	// ===========================================================
	// Constants
	// ===========================================================
	
	private static final String TAG_DATE_OF_INSTALL = "doi";
	/**
	 * Preference key for the referrer string given to setReferrer.
	 */
	private static final String TAG_REFERRER = "referrer";

	// ===========================================================
	// Static fields
	// ===========================================================
	
	private static AnalyticsStorage singletonObject;
	
	/**
	 * SharedPreferences file name shared by every instance method.
	 */
	private static final String TAG_NAMESPACE = "analytics";

	// ===========================================================
	// Fields
	// ===========================================================
	
	private Context mContext;
	private SharedPreferences settings;
	private SharedPreferences.Editor editor;

	// ===========================================================
	// Constructors
	// ===========================================================
	
	public static synchronized AnalyticsStorage getInstance(Context context) {
		if (singletonObject == null) {
			singletonObject = new AnalyticsStorage(context);
		}
		return singletonObject;
	}
	
	private AnalyticsStorage(Context context) {
		// The singleton outlives any activity, so it keeps the application context rather than the
		// caller's.
		mContext = context.getApplicationContext();
		settings = mContext.getSharedPreferences(TAG_NAMESPACE, Context.MODE_PRIVATE);
		editor = settings.edit();
	}
	
	// ===========================================================
	// Getters & Setters
	// ===========================================================
	
	public void registerDateOfInstallation() {
		// Only the first call stores a time; later calls leave the original install date as it is.
		if (!settings.contains(TAG_DATE_OF_INSTALL)) {
			editor.putLong(TAG_DATE_OF_INSTALL, System.currentTimeMillis());
			editor.commit();
		}
	}
	
	public long getDateOfInstall() {
		// Before registerDateOfInstallation has run, the install date reads as now, so
		// isInstalledBefore2016 returns false.
		return settings.getLong(TAG_DATE_OF_INSTALL, System.currentTimeMillis());
	}
	
	public boolean isInstalledBefore2016() {
		long january2016 = 1452506735000L; // 2016-01-11 10:05 UTC
		return getDateOfInstall() < january2016;
	}
	
	public void setReferrer(String value) {
		editor.putString(TAG_REFERRER, value);
		editor.commit();
	}
	
	public String getReferrer() {
		// Returns an empty string, not null, when no referrer was stored.
		return settings.getString(TAG_REFERRER, "");
	}
	
	// ===========================================================
	// User Sessions
	// ===========================================================
	
	private static ArrayList<Context> session_contexts = new ArrayList<Context>();
	private static String session_id;
	private static long session_last_end_time = 0;
	
	public static void onStartSession(Context context) {
		// Example: if the last session ended at 100000 ms, a start at 110000 keeps the old id
		// because 115000 is not below 110000, but a start at 120000 draws a new one. The first
		// start in a process always draws one, since the end time begins at 0.
		if (session_contexts.size() == 0 && session_last_end_time + 15 * 1000 < System.currentTimeMillis()) {
			session_id = Utilities.getUUID();
			BusProvider.getInstance().post(new NewUserSessionEvent());
			AQUtility.debug("<<<>>>>", session_id);
		}
		session_contexts.add(context);
	}
	
	public static void onEndSession(Context context) {
		session_contexts.remove(context);
		// The end time is updated on every stop, even when other contexts are still open.
		session_last_end_time = System.currentTimeMillis();
	}
	
	public static String getSessionId() {
		// A caller that asks before any session has started still gets an id, made here on demand.
		if (TextUtils.isEmpty(session_id)) {
			session_id = Utilities.getUUID();
		}
		return session_id;
	}
	
}
