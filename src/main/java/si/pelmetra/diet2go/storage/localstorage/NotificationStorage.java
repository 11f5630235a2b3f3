/*
 * Keeps notification flags and counters in a private SharedPreferences file named "notifications",
 * separate from LocalStorage's file, through one lazily created instance whose shared Editor
 * commits every write at once. A pending-comment counter grows by read-then-write increments and
 * is cleared by removing its key, and a stored start time opens a three-minute offer window.
 */
package si.pelmetra.diet2go.storage.localstorage;

import android.content.Context;
import android.content.SharedPreferences;

public class NotificationStorage {
    private static final String TAG_NAMESPACE = "notifications";

    private static NotificationStorage singletonObject;
    private SharedPreferences settings;
    private SharedPreferences.Editor editor;

    public static final String TAG_NOTIFICATIONS_FORUM = "forumNotifications";
    private static final String TAG_PENDING_COMMENTS = "pc";
    public static final String TAG_NOTIFICATIONS_SIDEBAR = "sbved";
    public static final String TAG_CHAT_ENABLED = "chatEnabled";

    public static final String TAG_50OFF_STARTED_AT = "50offtime";

    public static synchronized NotificationStorage getInstance(Context context) {

        if (singletonObject == null) {
            singletonObject = new NotificationStorage(context);
        }
        return singletonObject;
    }

    /**
     * This flag is process-wide and held only in memory: it returns to false whenever the process
     * restarts and is never written to preferences.
     */
    public static boolean CHAT_NOTIFICATION_INTERCEPTED = false;

    private NotificationStorage(Context context) {
        settings = context.getApplicationContext().getSharedPreferences(
                TAG_NAMESPACE, Context.MODE_PRIVATE);
        editor = settings.edit();
    }

    public void setIsForumEnabled(boolean val) {
        editor.putBoolean(TAG_NOTIFICATIONS_FORUM, val);
        editor.commit();
    }

    public boolean getIsForumEnabled() {
        return settings.getBoolean(TAG_NOTIFICATIONS_FORUM, false);
    }

    public void resetPendingCommentCount() {
        editor.remove(TAG_PENDING_COMMENTS);
        editor.commit();
    }

    /**
     * Adds val to the current count, and after resetPendingCommentCount the count starts again
     * from 0.
     */
    public void increasePendingCommentCount(int val) {
        editor.putInt(TAG_PENDING_COMMENTS, getPendingCommentCount() + val);
        editor.commit();
    }

    public int getPendingCommentCount() {
        return settings.getInt(TAG_PENDING_COMMENTS, 0);
    }

    public void setIsSidebarViewed(boolean val) {
        editor.putBoolean(TAG_NOTIFICATIONS_SIDEBAR, val);
        editor.commit();
    }

    public boolean getIsSidebarViewed() {
        return settings.getBoolean(TAG_NOTIFICATIONS_SIDEBAR, false);
    }

    public void set50offStartedAt(long millis) {
        editor.putLong(TAG_50OFF_STARTED_AT, millis);
        editor.commit();
    }

    public long get50offStartedAt() {
        return settings.getLong(TAG_50OFF_STARTED_AT, 0);
    }

    /**
     * True for 180000 ms after the stored start; started at t and checked at t + 120000 gives t −
     * 60000 < t, so true, while at t + 180000 it is false, and with no start stored the 0 default
     * makes it false.
     */
    public boolean is50offActive() {
        // 180000 ms = 3 minutes
        return System.currentTimeMillis() - 180000 < get50offStartedAt();
    }
}
