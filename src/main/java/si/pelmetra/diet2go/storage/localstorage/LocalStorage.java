/*
 * Stores the user's account, profile, unit and prompt-timing settings in a private
 * SharedPreferences file named "settings", and works out health figures from them. One shared
 * instance, made through getInstance, holds a single Editor that every setter reuses and commits
 * at once, so each write is finished before the setter returns. The getLocalized methods convert
 * stored weights with kg2lbs only when getIsMetric is false. getBmi, getBmr and
 * getDailyEnergyExpenditure read the stored weight, height, gender, birth date and activity level,
 * and the weight-loss estimates build on getDailyEnergyExpenditure.
 */
package si.pelmetra.diet2go.storage.localstorage;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.text.TextUtils;

import com.androidquery.util.AQUtility;

import java.util.Calendar;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;

import si.pelmetra.diet2go.R;
import si.pelmetra.diet2go.util.Converters;
import si.pelmetra.diet2go.util.Utilities;

public class LocalStorage {
    private static final String TAG_NAMESPACE = "settings";

    private static LocalStorage singletonObject;

    private Context mContext;
    private SharedPreferences settings;
    private SharedPreferences.Editor editor;

    /**
     * These strings are the keys inside the "settings" file; changing one leaves any data already
     * saved under the old key unread.
     */
    public static final String TAG_DEVICE_ID = "GUID2";
    public static final String TAG_USER_ID = "uid";
    public static final String TAG_NICKNAME = "nickname";
    public static final String TAG_EMAIL = "email";
    public static final String TAG_ACCESS_TOKEN = "at";
    public static final String TAG_HAS_LEFT_FEEDBACK = "leftfeedback";
    public static final String TAG_HAS_SEEN_FEEDBACK = "seenfeedback";

    public static final String TAG_NAG_APPS = "nagapps";
    public static final String TAG_NAG_LAST_RUN_TIME = "naglast";
    public static final String TAG_SHARE_LAST_RUN_TIME = "sharelast";
    public static final String TAG_SHARE_SHOPPING_LAST_RUN_TIME = "shareshoplast";

    public static final String TAG_HAS_SEEN_LOADING = "seenloading";
    public static final String TAG_HAS_SEEN_50OFF = "seen50off";

    public static final String TAG_UNITS = "units";
    public static final String TAG_YUM = "yum";
    public static final String TAG_ADMIN = "admin";
    public static final String TAG_CHAT_ENABLED = "chatenabled";
    public static final String TAG_PREMIUM = "premium";

    public static final String TAG_BIRTH_DATE = "bd";
    public static final String TAG_GOAL_DATE = "gdl";
    public static final String TAG_WEIGHT_START = "weightstart";
    public static final String TAG_WEIGHT_CURRENT = "weightcurrent";
    public static final String TAG_WEIGHT_GOAL = "weightgoal";
    public static final String TAG_HEIGHT = "height";
    public static final String TAG_GENDER = "gender";
    public static final String TAG_ACTIVITY_LEVEL = "activity";

    public static final String TAG_FORUM_LANGUAGE = "forumlng";
    public static final String TAG_CONTENT_LANGUAGE = "contentlng";

    public static final String GENDER_MALE = "male";
    public static final String GENDER_FEMALE = "female";

    public static final String ACTIVITY_SEDENTARY = "sedentary";
    public static final String ACTIVITY_LIGHTLY = "lightlyactive";
    public static final String ACTIVITY_MODERATELY = "moderatelyactive";
    public static final String ACTIVITY_VERY = "veryactive";
    public static final String ACTIVITY_EXTRA = "extraactive";

    public static final String TAG_FIRST_TIME = "firsttimex";
    public static final String TAG_PROFILE_SYNCED = "profilesynced";

    /**
     * Maps an activity index from 0 to 4 to its stored key, and getActivityIdx reverses it; it
     * uses the same order as ActivityLevels, so ActivityLevels[i] equals activityLevel2Key.get(i).
     */
    public static Map<Integer, String> activityLevel2Key = new HashMap<Integer, String>();
    static {
        activityLevel2Key.put(0,ACTIVITY_SEDENTARY);
        activityLevel2Key.put(1,ACTIVITY_LIGHTLY);
        activityLevel2Key.put(2,ACTIVITY_MODERATELY);
        activityLevel2Key.put(3,ACTIVITY_VERY);
        activityLevel2Key.put(4,ACTIVITY_EXTRA);
    }
        
    public static String[] ActivityLevels = {ACTIVITY_SEDENTARY, ACTIVITY_LIGHTLY, ACTIVITY_MODERATELY, ACTIVITY_VERY, ACTIVITY_EXTRA};

    /**
     * Creates the instance lazily and is synchronized so that two threads calling first cannot
     * build two instances with separate editors; any context passed on later calls is ignored.
     */
    public static synchronized LocalStorage getInstance(Context context) {
        if (singletonObject == null) {
            singletonObject = new LocalStorage(context);
        }
        return singletonObject;
    }

    private LocalStorage(Context context) {
        // Holding the application context rather than the caller's keeps the long-lived singleton
        // from retaining an Activity.
        mContext = context.getApplicationContext();
        settings = mContext.getSharedPreferences(TAG_NAMESPACE, Context.MODE_PRIVATE);
        editor = settings.edit();
    }

    public void setDeviceId(String val) {
        editor.putString(TAG_DEVICE_ID, val);
        editor.commit();
    }

    public String getDeviceId() {
        return settings.getString(TAG_DEVICE_ID, null);
    }

    public void setAccessToken(String at) {
        editor.putString(TAG_ACCESS_TOKEN, at);
        editor.commit();
    }

    public String getAccesToken() {
        return settings.getString(TAG_ACCESS_TOKEN, null);
    }

    /**
     * Login state depends only on whether an access token is stored; setAccessToken(null) removes
     * the key, since SharedPreferences treats a null string as a removal, so afterwards this
     * returns false.
     */
    public boolean isLoggedIn() {
        return getAccesToken() != null;
    }

    public void setUserId(String val) {
        editor.putString(TAG_USER_ID, val);
        editor.commit();
    }

    public String getUserId() {
        return settings.getString(TAG_USER_ID, null);
    }

    public void setNickname(String val) {
        editor.putString(TAG_NICKNAME, val);
        editor.commit();
    }

    public String getNickname() {
        // Unlike the other string getters, this falls back to a greeting text instead of null when
        // no nickname is stored.
        return settings.getString(TAG_NICKNAME, "dear member");
    }

    public void setEmail(String val) {
        editor.putString(TAG_EMAIL, val);
        editor.commit();
    }

    public String getEmail() {
        return settings.getString(TAG_EMAIL, null);
    }

    public void hasLeftFeedback(boolean val) {
        editor.putBoolean(TAG_HAS_LEFT_FEEDBACK, val);
        editor.commit();
    }

    public boolean hasLeftFeedback() {
        return settings.getBoolean(TAG_HAS_LEFT_FEEDBACK, false);
    }

    public void hasSeenFeedback(boolean val) {
        editor.putBoolean(TAG_HAS_SEEN_FEEDBACK, val);
        editor.commit();
    }

    public boolean hasSeenFeedback() {
        return settings.getBoolean(TAG_HAS_SEEN_FEEDBACK, false);
    }


    /**
     * Stores a future moment rather than a past one: now plus a number of days from
     * Utilities.randInt(3, 7), each day being 86400000 ms; for example 5 days gives now +
     * 432000000, and canNag compares against that moment.
     */
    public void setNextNagTime() {
        // delay next nag for some time
        int days = Utilities.randInt(3, 7);
        editor.putLong(TAG_NAG_LAST_RUN_TIME, System.currentTimeMillis() + 86400000 * days);
        editor.commit();
    }

    /**
     * Premium users always get false. With no stored time, the first call only schedules a nag and
     * returns false; later calls return true once that moment has passed, until setNextNagTime
     * pushes it forward again.
     */
    public boolean canNag() {
        // if we do not have premium
        if (!getIsPremium()) {
            long last = settings.getLong(TAG_NAG_LAST_RUN_TIME, -1);

            if (last == -1) {
                setNextNagTime();
            }
            else if (last < System.currentTimeMillis()) {
                return true;
            }
        }

        return false;
    }
    
    /**
     * Blocks share-to-unlock for one day (86400000 ms) from now; canShare2Unlock is true when
     * nothing is stored yet or that moment has passed.
     */
    public void setShare2UnlockTime() {
        editor.putLong(TAG_SHARE_LAST_RUN_TIME, System.currentTimeMillis() + 86400000);
        editor.commit();
    }

    public boolean canShare2Unlock() {
        long last = settings.getLong(TAG_SHARE_LAST_RUN_TIME, -1);
        return last == -1 || last < System.currentTimeMillis();                
    }

    /**
     * Uses the same pattern with a six-day delay: 86400000 * 6 = 518400000 ms.
     */
    public void setShare2UnlockShoppingTime() {
        editor.putLong(TAG_SHARE_SHOPPING_LAST_RUN_TIME, System.currentTimeMillis() + 86400000 * 6);
        editor.commit();
    }

    public boolean canShare2UnlockShopping() {
        long last = settings.getLong(TAG_SHARE_SHOPPING_LAST_RUN_TIME, -1);
        return last == -1 || last < System.currentTimeMillis();                
    }

    /**
     * Reads and marks in one step: the first call returns false and records true, so every later
     * call returns true, which means the check itself counts as seeing the screen.
     */
    public boolean hasSeenLoadingPlans() {
        boolean val = settings.getBoolean(TAG_HAS_SEEN_LOADING, false);
        if (!val) {
            editor.putBoolean(TAG_HAS_SEEN_LOADING, true);
            editor.commit();
        }

        return val;
    }

    /**
     * Uses the same read-and-mark pattern as hasSeenLoadingPlans, so only the first call returns
     * false.
     */
    public boolean hasSeen50Off() {
        boolean val = settings.getBoolean(TAG_HAS_SEEN_50OFF, false);
        if (!val) {
            editor.putBoolean(TAG_HAS_SEEN_50OFF, true);
            editor.commit();
        }

        return val;
    }
    
    public boolean hasBirthDate() {
        return settings.contains(TAG_BIRTH_DATE);
    }

    public void setBirthDate(long val) {
        // ignore zero and a known invalid timestamp
        if (val != -4294967296L && val != 0) {
            // A rejected value leaves any earlier birth date in place and does not make
            // hasBirthDate true.
            editor.putLong(TAG_BIRTH_DATE, val);
            editor.commit();
        }
    }

    /**
     * Returns -1 when nothing is stored, and getAge and getBirthDateAsCalendar use that value as
     * it is, so callers check hasBirthDate first.
     */
    public long getBirthDate() {
        return settings.getLong(TAG_BIRTH_DATE, -1);
    }
    
    public Calendar getBirthDateAsCalendar() {
        // Reads the millis in UTC, while getAge reads the same value in the default time zone, so
        // near midnight the two can fall on different days.
        Calendar cal = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
        cal.setTimeInMillis(getBirthDate());
        return cal;
    }

    /**
     * Counts whole years as the year difference, minus one when today's day-of-year comes before
     * the birth day-of-year; for example years 34 apart, birth on day 166 and today on day 60
     * gives 33.
     */
    public int getAge() {
        Calendar dob = Calendar.getInstance(TimeZone.getDefault()); 
        dob.setTimeInMillis(getBirthDate());
        Calendar today = Calendar.getInstance();
        int age = today.get(Calendar.YEAR) - dob.get(Calendar.YEAR);
        if (today.get(Calendar.DAY_OF_YEAR) < dob.get(Calendar.DAY_OF_YEAR)){
            age--;
        }
        return age;
    }

    
    public void setGoalDate(long val) {
        editor.putLong(TAG_GOAL_DATE, val);
        editor.commit();
    }

    public long getGoalDate() {
        return settings.getLong(TAG_GOAL_DATE, -1);
    }

    public boolean hasGoalDate() {
        return settings.contains(TAG_GOAL_DATE);
    }

    /**
     * Removing the key makes hasGoalDate false and getGoalDate return -1 again.
     */
    public void resetGoalDate() {
        editor.remove(TAG_GOAL_DATE);
        editor.commit();                
    }

    public boolean hasHeight() {
        return settings.contains(TAG_HEIGHT);
    }

    public void setHeight(float val) {
        editor.putFloat(TAG_HEIGHT, val);
        editor.commit();
    }

    /**
     * Converts through Converters.feetAndInch2cm before storing, so TAG_HEIGHT holds one unit
     * whichever overload is used; getBmi divides it by 100 as centimetres.
     */
    public void setHeight(int feet, int inches) {
        setHeight(Converters.feetAndInch2cm(feet, inches));
    }

    public float getHeight() {
        return settings.getFloat(TAG_HEIGHT, -1);
    }

    /**
     * type is the preference key, one of the TAG_WEIGHT_* constants; a weight of 0 is skipped, so
     * it never overwrites a stored value or makes hasCurrentWeight true.
     */
    public void setWeight(String type, float weight) {
        if (weight != 0) {
            editor.putFloat(type, weight);
            editor.commit();
        }
    }

    /**
     * Returns -1 when the key is absent, and getStartWeight relies on that value to detect a
     * missing start weight.
     */
    public float getWeight(String type) {
        return settings.getFloat(type, -1);
    }

    public boolean hasCurrentWeight() {
        return settings.contains(TAG_WEIGHT_CURRENT);
    }

    public void setCurrentWeight(float weight) {
        // set start weight on first weight measurement.
        if (!hasStartWeight()) {
            setStartWeight(weight);
        }

        // always set the latest weight
        setWeight(TAG_WEIGHT_CURRENT, weight);
    }

    public float getCurrentWeight() {
        return getWeight(TAG_WEIGHT_CURRENT);
    }
    
    public float getLocalizedCurrentWeight() {
        return getIsMetric() ? getCurrentWeight() : Converters.kg2lbs(getCurrentWeight());
    }

    public boolean hasGoalWeight() {
        return settings.contains(TAG_WEIGHT_GOAL);
    }

    public void setGoalWeight(float weight) {
        setWeight(TAG_WEIGHT_GOAL, weight);
    }

    public float getGoalWeight() {
        return getWeight(TAG_WEIGHT_GOAL);
    }

    public float getLocalizedGoalWeight() {
        return getIsMetric() ? getGoalWeight() : Converters.kg2lbs(getGoalWeight());
    }

    public boolean hasStartWeight() {
        return settings.contains(TAG_WEIGHT_START);
    }

    public void setStartWeight(float weight) {
        setWeight(TAG_WEIGHT_START, weight);
    }

    /**
     * If no start weight is stored, the current weight is copied in as the start weight. When that
     * is also missing, -1 is returned and nothing is stored.
     */
    public float getStartWeight() {
        float val = getWeight(TAG_WEIGHT_START);

        // use the current weight as start weight if needed...
        if (val == -1 && hasCurrentWeight()) {
            val = getCurrentWeight();
            setStartWeight(val);
        }

        return val;
    }

    public float getLocalizedStartWeight() {
        return getIsMetric() ? getStartWeight() : Converters.kg2lbs(getStartWeight());
    }

    /**
     * Stored weights are already in kg, which the getLocalized methods assume, so this method
     * needs no conversion in either unit system.
     */
    public float getWeightAsMetric(String type) {
        return getWeight(type);
    }

    public boolean hasGender() {
        return settings.contains(TAG_GENDER);
    }

    /**
     * Null or empty values are skipped, so hasGender is only true once a real value has been
     * stored.
     */
    public void setGender(String val) {
        if (!TextUtils.isEmpty(val)) {
            editor.putString(TAG_GENDER, val);
            editor.commit();
        }
    }

    public String getGender() {
        return settings.getString(TAG_GENDER, null);
    }

    /**
     * Any stored value other than GENDER_FEMALE, or none at all, counts as male for
     * getGenderAsString and getBmr.
     */
    public boolean getIsFemale() {
        return GENDER_FEMALE.equals(getGender());
    }

    public String getGenderAsString(Resources res) {
        return getIsFemale() ? res.getString(R.string.gender_female)
                : res.getString(R.string.gender_male);
    }

    /**
     * Because getActivityLevel falls back to ACTIVITY_MODERATELY, this is true even when no level
     * has ever been stored.
     */
    public boolean hasActivity() {
        return !TextUtils.isEmpty(getActivityLevel());
    }

    public void setActivityLevel(String level) {
        if (!TextUtils.isEmpty(level)) {
            editor.putString(TAG_ACTIVITY_LEVEL, level);
            editor.commit();
        }
    }

    public String getActivityLevel() {
        return settings.getString(TAG_ACTIVITY_LEVEL, ACTIVITY_MODERATELY);
    }

    /**
     * Scans activityLevel2Key for the stored key and returns its index, for example 2 for the
     * moderately active default, or -1 when the stored string matches none of the five keys; the
     * AQUtility.debug calls only log.
     */
    public int getActivityIdx() {
        String key = getActivityLevel();
        AQUtility.debug("activity level "+key);
        int activityIdx = -1;
                
        for (Integer mapKey : activityLevel2Key.keySet()) {
            String mapValue = activityLevel2Key.get(mapKey);
            AQUtility.debug("comparing "+key+" - "+mapValue);
            if (mapValue.equals(key)) {
                activityIdx = mapKey;
                break;
            }
        }
        AQUtility.debug("returning "+activityIdx);
        return activityIdx;
    }

    public void setIsMetric(boolean isMetric) {
        editor.putBoolean(TAG_UNITS, isMetric);
        editor.commit();
    }

    /**
     * A stored choice always wins, and the locale only sets the default: country "US" or ISO3
     * "USA" means imperial. getISO3Country can throw MissingResourceException, which the empty
     * catch absorbs, leaving metric.
     */
    public boolean getIsMetric() {
        boolean isMetric = true;
        
        // default to the locale's unit system when none is stored
        try {
            if ("US".equalsIgnoreCase(Locale.getDefault().getCountry()) ||
                "USA".equalsIgnoreCase(Locale.getDefault().getISO3Country())) {
                isMetric = false;
            } 
        } catch (Exception e) { }
                
        return settings.getBoolean(TAG_UNITS, isMetric);
    }

    public String getUnitSystemAsString() {
        return getIsMetric() ? "metric" : "imperial";
    }

    public void setIsPremium(boolean isPremium) {
        editor.putBoolean(TAG_PREMIUM, isPremium);
        editor.commit();
    }

    public boolean getIsPremium() {
        return settings.getBoolean(TAG_PREMIUM, false);
    }

    public void setIsYUM(boolean val) {
        editor.putBoolean(TAG_YUM, val);
        editor.commit();
    }

    public boolean getIsYUM() {
        return settings.getBoolean(TAG_YUM, false);
    }

    public void setIsAdmin(boolean val) {
        editor.putBoolean(TAG_ADMIN, val);
        editor.commit();
    }

    public boolean getIsAdmin() {
        return settings.getBoolean(TAG_ADMIN, false);
    }

    public void setIsChatEnabled(boolean val) {
        editor.putBoolean(TAG_CHAT_ENABLED, val);
        editor.commit();
    }

    public boolean getIsChatEnabled() {
        return false; // chat is disabled
    }
        
    /**
     * Requires stored birth date, gender, height and current weight keys; the activity check
     * always passes, as hasActivity shows.
     */
    public boolean isProfileComplete() {
        return settings.contains(TAG_BIRTH_DATE) &&
            settings.contains(TAG_GENDER) &&
            settings.contains(TAG_HEIGHT) &&
            settings.contains(TAG_WEIGHT_CURRENT) &&
            hasActivity();
    }

    /**
     * Every call writes false, so only the first call after install or after the data is cleared
     * returns true; keep the result instead of calling again.
     */
    public boolean isFirstTimeUser() {
        boolean val = settings.getBoolean(TAG_FIRST_TIME, true);
        editor.putBoolean(TAG_FIRST_TIME, false);
        editor.commit();

        return val;
    }
    
    
    /**
     * Removes only the birth date, which is enough to make hasBirthDate and isProfileComplete
     * false; gender, height and the weights stay stored.
     */
    public void resetProfile() {
        editor.remove(TAG_BIRTH_DATE);
        editor.commit();
    }

    /**
     * Divides weight by the square of height/100, then rounds up to one decimal through ceil(10 ×
     * value) / 10; for example 70 kg and 175 cm give 70 / 3.0625 = 22.857, then ceil(228.57) =
     * 229, so 22.9.
     */
    public double getBmi() {
        double out = getCurrentWeight()/ (getHeight()/100*getHeight()/100);
        int temp = (int) Math.ceil(Math.pow(10, 1) * out);
        return temp / Math.pow(10, 1);
    }

    /**
     * Combines weight, height and age with separate constants for women and men, then rounds up;
     * for a man of 70 kg, 175 cm and 30 years: 66 + 959 + 875 − 204 = 1696.
     */
    public int getBmr() {
        float bmr = 0;
        if (getIsFemale()) {
            bmr = 655 + (9.6f * getCurrentWeight()) + (1.8f * getHeight()) - (4.7f * getAge());
        } else {
            bmr = 66 + (13.7f * getCurrentWeight()) + (5 * getHeight()) - (6.8f * getAge());
        }
        return (int) Math.ceil(bmr);
    }

    
    /**
     * Multiplies the BMR by a factor chosen by activity level, from 1.2 for sedentary to 1.9 for
     * extra active, and an unrecognised level leaves it unchanged; for example 1696 × 1.55 for
     * moderately active is 2628.8, which rounds up to 2629.
     */
    public int getDailyEnergyExpenditure() {
        float bmr = getBmr();
        if (getActivityLevel() == null) {
            bmr = bmr*1.725f;
        } else if (getActivityLevel().equals(ACTIVITY_SEDENTARY)) {
            bmr = bmr*1.2f;
        } else if (getActivityLevel().equals(ACTIVITY_LIGHTLY)) {
            bmr = bmr*1.375f;
        } else if (getActivityLevel().equals(ACTIVITY_MODERATELY)) {
            bmr = bmr*1.55f;
        } else if (getActivityLevel().equals(ACTIVITY_VERY)) {
            bmr = bmr*1.725f;
        } else if (getActivityLevel().equals(ACTIVITY_EXTRA)) {
            bmr = bmr*1.9f;
        } 
        return (int) Math.ceil(bmr);
    }

    /**
     * Picks a band: below 18.5 gives bmis[0], below 24.9 gives [1], below 29.9 gives [2], and
     * anything else gives [3], so R.array.bmi needs at least four entries; for example 22.9 gives
     * bmis[1].
     */
    public String getBmiInWord() {
        double bmi = getBmi();
        String[] bmis = mContext.getResources().getStringArray(R.array.bmi);
        String bmiInWord;
        if (bmi < 18.5) {
            bmiInWord = bmis[0]; 
        } else if (bmi < 24.9) {
            bmiInWord = bmis[1]; 
        } else if (bmi < 29.9) {
            bmiInWord = bmis[2]; 
        } else {
            bmiInWord = bmis[3]; 
        }
        return bmiInWord;
    }

    /**
     * Multiplies the daily deficit by days and factor in int arithmetic, then divides by 7709 when
     * metric or 3500 when imperial; for example expenditure 2629, 1500 a day, 7 days and factor 1
     * give 1129 × 7 = 7903, and 7903 / 7709 ≈ 1.03.
     */
    public double getLocalizedWeightLossEstimate(int days, int calories_per_day, int factor) {
        return (double)((getDailyEnergyExpenditure()-calories_per_day)*days*factor)/(getIsMetric() ? 7709 : 3500);  
    }
    
    public double getLocalizedWeightLossEstimatePerMonth(int days, int calories_per_day) {
        // factor is 31/days in integer division: 7 days give 4 (28 days counted), 10 days give 3,
        // more than 31 days give 0, and 0 days throw ArithmeticException.
        return getLocalizedWeightLossEstimate(days, calories_per_day, 31/days);
    }

    /**
     * Takes the stored code, or the phone language when none is stored, and returns it unchanged
     * only if it matches an entry of R.array.forum_language_values ignoring case; otherwise it
     * returns "en".
     */
    public String getForumLanguageCode() {
        String code = settings.getString(TAG_FORUM_LANGUAGE, Utilities.getPhoneLanguage());
        String[] items = mContext.getResources().getStringArray(R.array.forum_language_values);
        for (String item : items) {
            if (code.equalsIgnoreCase(item)) {
                return code;
            }
        }
        return "en";
    }

    public void setForumLanguageCode(String code) {
        editor.putString(TAG_FORUM_LANGUAGE, code);
        editor.commit();
    }

    /**
     * Checks against the same forum language list as getForumLanguageCode, so content languages
     * are limited to those codes.
     */
    public String getContentLanguageCode() {
        String code = settings.getString(TAG_CONTENT_LANGUAGE, Utilities.getPhoneLanguage());
        String[] items = mContext.getResources().getStringArray(R.array.forum_language_values);
        for (String item : items) {
            if (code.equalsIgnoreCase(item)) {
                return code;
            }
        }
        return "en";
    }

    public void setContentLanguageCode(String code) {
        editor.putString(TAG_CONTENT_LANGUAGE, code);
        editor.commit();
    }
    
}
