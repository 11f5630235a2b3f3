/*
 * Remembers which one-time tips or notifications have been shown by storing one boolean per
 * numeric id in the "notifications" preferences file. A lazily created singleton holding the
 * application context does the reads and writes.
 */
package si.pelmetra.diet2go.storage.localstorage;

import android.content.Context;
import android.content.SharedPreferences;

public class TipStorage {
	public static final int NOTIF_SHOW_DRAWER = 1;

	private static TipStorage singletonObject;

	private SharedPreferences settings;
	private SharedPreferences.Editor editor;

	private Context mContext;

	private static final String
		TAG_NAMESPACE = "notifications";



	public static synchronized TipStorage getInstance(Context context)
	{

		if (singletonObject == null) {
			singletonObject = new TipStorage(context);
		}

		return singletonObject;
	}

	private TipStorage(Context context) {
		mContext = context.getApplicationContext();
		settings = mContext.getSharedPreferences(TAG_NAMESPACE, Context.MODE_PRIVATE);
		editor = settings.edit();
	}


	/**
	 * The key is built from the id, so id 1 maps to "TAG_NOTIF_1"; an id that was never marked
	 * reads as not shown.
	 */
	public boolean wasShown(int notifId) {
		return settings.getBoolean(String.format("TAG_NOTIF_%d", notifId), false);
	}

	public void setShown(int notifId) {
		editor.putBoolean(String.format("TAG_NOTIF_%d", notifId), true);
		editor.commit();
	}
}
