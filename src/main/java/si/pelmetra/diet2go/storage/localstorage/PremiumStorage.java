/*
 * Keeps premium-related settings in the "prem" SharedPreferences file: prices, per-feature lock
 * flags, a sale flag, a chat message counter and a promo URL. Every setter writes through one
 * shared editor and commits synchronously. Getters read straight from the preferences, so a
 * written value is visible at once to every user of the singleton. Lock checks and chat access
 * also consult LocalStorage's premium flag, so premium users bypass the stored locks and the chat
 * limit.
 */
package si.pelmetra.diet2go.storage.localstorage;

import android.content.Context;
import android.content.SharedPreferences;

public class PremiumStorage {
	private static PremiumStorage singletonObject;

	private SharedPreferences settings;
	private SharedPreferences.Editor editor;

	private Context context;

	private static final String
		TAG_NAMESPACE = "prem",
		TAG_PERMANENT_SALE = "ps",
		TAG_PERMANENT_PRICE = "pp",
		TAG_1DIET_PRICE = "1dp",
		TAG_MONTH_PRICE = "mp",
		TAG_BEFORE_PRICE = "bp",
		TAG_REMINDERS_LOCKED = "rl",
		TAG_FAVORITES_LOCKED = "fl",
		TAG_SHOPPING_LOCKED = "sl",
		TAG_DIETS_OBSCATED = "do",
		TAG_SHARE_TO_UNLOCK = "s2u",
		TAG_CHAT_MSG_SENT = "cms",
        TAG_PROMO_URL = "promo";

	/**
	 * Lazily creates the single instance; the context passed on the first call is kept for all
	 * later preference and premium lookups.
	 */
	public static synchronized PremiumStorage getInstance(Context context)
	{

		if (singletonObject == null) {
			singletonObject = new PremiumStorage(context);
		}

		return singletonObject;
	}

	private PremiumStorage(Context context) {
		this.context = context;
		settings = context.getSharedPreferences(TAG_NAMESPACE, 0);
		editor = settings.edit();
	}

	/**
	 * Delegates to LocalStorage, so the premium state is read from the same place the rest of the
	 * app uses.
	 */
	private boolean isPremium() {
		return LocalStorage.getInstance(context).getIsPremium();
	}



	/**
	 * Prices are stored as floats, and each getter falls back to its own default until a value has
	 * been set.
	 */
	public void setPermanentPrice(float val) {
		editor.putFloat(TAG_PERMANENT_PRICE, val);
		editor.commit();
	}

	public float getPermanentPrice() {
		return settings.getFloat(TAG_PERMANENT_PRICE, 4.99f); // 4.99 is a default value...
	}

	public void set1DietPrice(float val) {
		editor.putFloat(TAG_1DIET_PRICE, val);
		editor.commit();
	}

	public float get1DietPrice() {
		return settings.getFloat(TAG_1DIET_PRICE, 0.99f); // 0.99 is a default value...
	}

	public void setMonthPrice(float val) {
		editor.putFloat(TAG_MONTH_PRICE, val);
		editor.commit();
	}

	public float getMonthPrice() {
		return settings.getFloat(TAG_MONTH_PRICE, 4.99f); // 4.99 is a default value...
	}

	public void setBeforePrice(float val) {
		editor.putFloat(TAG_BEFORE_PRICE, val);
		editor.commit();
	}

	public float getBeforePrice() {
		return settings.getFloat(TAG_BEFORE_PRICE, 45f); // 45 is a default value...
	}



	public void setIsRemindersLocked(boolean val) {
		editor.putBoolean(TAG_REMINDERS_LOCKED, val);
		editor.commit();
	}

	/**
	 * Premium always wins: a premium user gets false even when the stored flag is true; otherwise
	 * the stored flag applies, defaulting to unlocked.
	 */
	public boolean getIsRemindersLocked() {
		return !isPremium() && settings.getBoolean(TAG_REMINDERS_LOCKED, false);
	}

	public void setIsFavoritesLocked(boolean val) {
		editor.putBoolean(TAG_FAVORITES_LOCKED, val);
		editor.commit();
	}

	public boolean getIsFavoritesLocked() {
		return !isPremium() && settings.getBoolean(TAG_FAVORITES_LOCKED, false);
	}

	public void setIsShoppingLocked(boolean val) {
		editor.putBoolean(TAG_SHOPPING_LOCKED, val);
		editor.commit();
	}

	public boolean getIsShoppingLocked() {
		return !isPremium() && settings.getBoolean(TAG_SHOPPING_LOCKED, false);
	}

	public void setIsPremiumOnSale(boolean val) {
		editor.putBoolean(TAG_PERMANENT_SALE, val);
		editor.commit();
	}

	public boolean getIsPremiumOnSale() {
		return settings.getBoolean(TAG_PERMANENT_SALE, false);
	}

	public void setIsDietObfuscated(boolean val) {
		editor.putBoolean(TAG_DIETS_OBSCATED, val);
		editor.commit();
	}

	/**
	 * Unlike the lock flags, this one defaults to true and does not look at premium status.
	 */
	public boolean getIsDietObfuscated() {
		return settings.getBoolean(TAG_DIETS_OBSCATED, true);
	}

	public void setIsShareToUnlockEnabled(boolean val) {
		editor.putBoolean(TAG_SHARE_TO_UNLOCK, val);
		editor.commit();
	}

	public boolean getIsShareToUnlockEnabled() {
		return true;
	}

	/**
	 * Non-premium users may chat until five sent messages are counted: a count of 4 allows chat,
	 * and 5 disables it.
	 */
	public boolean isChatEnabled() {
		return isPremium() || getSentChatMsgCount() < 5;
	}

	public int getSentChatMsgCount() {
		return settings.getInt(TAG_CHAT_MSG_SENT, 0);
	}

	/**
	 * Reads the stored counter, adds one and commits the new count before returning.
	 */
	public void registerMsgSent() {
		editor.putInt(TAG_CHAT_MSG_SENT, getSentChatMsgCount() + 1);
		editor.commit();
	}

    public void setPromoUrl(String url) {
        editor.putString(TAG_PROMO_URL, url);
        editor.commit();
    }

    public String getPromoUrl() {
        // Returns null when no promo URL has been stored.
        return settings.getString(TAG_PROMO_URL, null);
    }
}
