/*
 * Saves one DietData as a Gson JSON string in a private "personaldiet" preferences file and reads
 * it back, next to a counter of follow actions. A single instance from getInstance holds a shared
 * Editor that commits every change at once, and clear removes only the diet, leaving the follow
 * count.
 */
package si.pelmetra.diet2go.storage.localstorage;

import android.content.Context;
import android.content.SharedPreferences;

import com.google.gson.Gson;

import si.pelmetra.diet2go.http.entity.diet.DietData;

public class PersonalDietStorage {
    public static final String TAG_NAMESPACE = "personaldiet";
    public static final String TAG_DIET_ID = "did";
    public static final String TAG_FOLLOW_COUNT = "fc";
    public static final String TAG_DIET_SERIALIZED = "dietser";

    private static PersonalDietStorage singletonObject;

    private Context mContext;
    private SharedPreferences settings;
    private SharedPreferences.Editor editor;

    public static synchronized PersonalDietStorage getInstance(Context context) {

        if (singletonObject == null) {
            singletonObject = new PersonalDietStorage(context);
        }
        return singletonObject;
    }

    private PersonalDietStorage(Context context) {
        mContext = context.getApplicationContext();
        settings = mContext.getSharedPreferences(TAG_NAMESPACE, Context.MODE_PRIVATE);
        editor = settings.edit();
    }

    public void clear() {
        editor.remove(TAG_DIET_SERIALIZED);
        editor.commit();
    }

    public boolean hasDiet() {
        return settings.contains(TAG_DIET_SERIALIZED);
    }

    /**
     * Returns false when serialization throws, leaving any earlier stored JSON unchanged, and true
     * once commit has been called.
     */
    public boolean setDiet(DietData diet) {
        boolean result = false;
        try {
            Gson gson = new Gson();
            String json = gson.toJson(diet);
            editor.putString(TAG_DIET_SERIALIZED, json);
            editor.commit();
            result = true;
        } catch (Exception e) {}

        return result;
    }

    /**
     * Returns null when no diet is stored, because Gson maps a null string to null, and also when
     * parsing throws.
     */
    public DietData getDiet() {
        DietData data = null;
        try {
            String json = settings.getString(TAG_DIET_SERIALIZED, null);
            Gson gson = new Gson();
            data = gson.fromJson(json, DietData.class);
        } catch (Exception e) {}

        return data;
    }

    /**
     * Starts from the 0 default when nothing is stored, so the first call stores 1.
     */
    public void increaseFollowCount() {
        editor.putInt(TAG_FOLLOW_COUNT, getFollowCount() + 1);
        editor.commit();
    }

    public int getFollowCount() {
        return settings.getInt(TAG_FOLLOW_COUNT, 0);
    }
}
