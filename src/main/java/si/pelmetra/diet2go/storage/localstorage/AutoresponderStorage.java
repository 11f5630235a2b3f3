/*
 * Stores autoresponder list choices in private SharedPreferences under the "ar" namespace. The
 * store is a lazily created singleton. Each value has a writer that commits at once and a reader
 * with a default: the main and pro list flags default to false, and the water choice defaults to
 * null.
 */
package si.pelmetra.diet2go.storage.localstorage;

import android.content.Context;
import android.content.SharedPreferences;

public class AutoresponderStorage {

	// ===========================================================
	// Static fields
	// ===========================================================

	private static AutoresponderStorage singletonObject;

	private static final String TAG_NAMESPACE = "ar";

	// ===========================================================
	// Fields
	// ===========================================================

	private SharedPreferences settings;
	private SharedPreferences.Editor editor;

	// ===========================================================
	// Constructors
	// ===========================================================

	public static synchronized AutoresponderStorage getInstance(Context context) {
		if (singletonObject == null) {
			singletonObject = new AutoresponderStorage(context);
		}
		return singletonObject;
	}

	private AutoresponderStorage(Context context) {
		// The first caller's context is the one kept for the life of the singleton.
		settings = context.getSharedPreferences(TAG_NAMESPACE, Context.MODE_PRIVATE);
		editor = settings.edit();
	}

	// ===========================================================
	// Getters & Setters
	// ===========================================================
	
	public void isSubscribedToList(boolean val) {
		editor.putBoolean("main_list", val);
		// commit writes to disk before returning, so a read made right after sees the new value.
		editor.commit();
	}

	public boolean isSubscribedToList() {
		// Reads as false until some caller has stored a value.
		return settings.getBoolean("main_list", false);
	}
	
	public void isSubscribedToProList(boolean val) {
		// Same write-and-read overload pair as the main list, under the "pro_list" key.
		editor.putBoolean("pro_list", val);
		editor.commit();
	}

	public boolean isSubscribedToProList() {
		return settings.getBoolean("pro_list", false);
	}
	
	public void setWaterChoice(String val) {
		editor.putString("waterlist", val);
		editor.commit();
	}
	
	public String getWaterChoice() {
		// Returns null, not an empty string, when no choice has been stored.
		return settings.getString("waterlist", null);
	}

}
