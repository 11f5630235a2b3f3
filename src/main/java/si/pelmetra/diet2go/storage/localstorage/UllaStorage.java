/*
 * Tracks a first-access timestamp, a counter and a scheduled time in the "ulla" preferences file.
 * Every getInstance call also runs setInitTime, so the timestamp is written on the first access
 * and never overwritten afterwards.
 */
package si.pelmetra.diet2go.storage.localstorage;

import android.content.Context;
import android.content.SharedPreferences;

public class UllaStorage {
	private static UllaStorage singletonObject;

	private SharedPreferences settings;
	private SharedPreferences.Editor editor;

	private Context mContext;

	private static final String
		TAG_NAMESPACE = "ulla",
		TAG_DATE_OF_INSTALL = "when",
		TAG_COUNT = "count",
		TAG_SCHEDULED_FOR = "schforx";



	public static synchronized UllaStorage getInstance(Context context)
	{

		if (singletonObject == null) {
			singletonObject = new UllaStorage(context);
		}
		singletonObject.setInitTime();

		return singletonObject;
	}

	private UllaStorage(Context context) {
		mContext = context.getApplicationContext();
		settings = mContext.getSharedPreferences(TAG_NAMESPACE, Context.MODE_PRIVATE);
		editor = settings.edit();
	}


	/**
	 * Writes only when the key is absent, which keeps the earliest recorded time.
	 */
	public void setInitTime() {
		if (!settings.contains(TAG_DATE_OF_INSTALL)) {
			editor.putLong(TAG_DATE_OF_INSTALL, System.currentTimeMillis());
			editor.commit();
		}
	}

	public long getInitTime() {
		// Falls back to the current time if nothing is stored, although getInstance normally
		// stores a value first.
		return settings.getLong(TAG_DATE_OF_INSTALL, System.currentTimeMillis());
	}

	public void increaseCount() {
		editor.putInt(TAG_COUNT, getCount() + 1);
		editor.commit();
	}

	public int getCount() {
		return settings.getInt(TAG_COUNT, 0);
	}


	public void setIsScheduledFor(long time) {
		editor.putLong(TAG_SCHEDULED_FOR, time);
		editor.commit();
	}

	public long getScheduledTime() {
		return settings.getLong(TAG_SCHEDULED_FOR, System.currentTimeMillis());
	}

	public boolean isScheduled() {
		// An unset value reads as 0, so nothing counts as scheduled until a time at or after now
		// is stored; a stored time already in the past also reads as not scheduled.
		return settings.getLong(TAG_SCHEDULED_FOR, 0) >= System.currentTimeMillis();
	}
}
