/*
 * Keeps "visited"-style timestamps for forum threads and groups as rows in the DatabaseHelper
 * table. Every row key is built by getKey from an item kind, an id and a type. Writes go through
 * setModifiedAt, which reads first and then inserts or updates, and reads go through
 * getModifiedAt. All the helpers take an open SQLiteDatabase from the caller and catch their own
 * exceptions, so failures show up only as a 0 read or a skipped write.
 */
package si.pelmetra.diet2go.storage.database;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.text.TextUtils;

public class TimestampDatabase {

	// ===========================================================
	// Constants
	// ===========================================================
	
    public static final String ITEM_THREAD = "thread";
    public static final String ITEM_USER = "user";
    public static final String ITEM_GROUP = "group";
    public static final String ITEM_COMMENT = "reply";
    
    public static final String TYPE_VISITED = "visited";
    public static final String TYPE_CREATED = "created";

	// ===========================================================
	// Methods
	// ===========================================================
	
    public static void markThreadVisited(SQLiteDatabase dbh, String key, long timestamp) {
    	setModifiedAt(dbh, ITEM_THREAD, key, TYPE_VISITED, timestamp);
    }
    
    public static long getThreadVisitedAt(SQLiteDatabase dbh, String key) {
    	return getModifiedAt(dbh, ITEM_THREAD, key, TYPE_VISITED);
    }
    
    public static void markGroupVisited(SQLiteDatabase dbh, String key, long timestamp) {
    	setModifiedAt(dbh, ITEM_GROUP, key, TYPE_VISITED, timestamp);
    }
    
    /**
     * A group with no stored visit counts as visited just now, so nothing in it reads as older
     * than the visit.
     */
    public static long getGroupVisitedAt(SQLiteDatabase dbh, String key) {
    	long modifiedAt = getModifiedAt(dbh, ITEM_GROUP, key, TYPE_VISITED);
    	if (modifiedAt <= 0) modifiedAt = System.currentTimeMillis();
    	return modifiedAt;
    }
    	
    /**
     * Deletes every row whose value is below the given cutoff; a failure is swallowed and leaves
     * the rows in place.
     */
    public static void cleanup(SQLiteDatabase dbh, long timestamp) {
        String where = "value < ?";
        String[] args = new String[] { Long.toString(timestamp) };
        try {
	        dbh.delete(DatabaseHelper.TIMESTAMP_TABLE_NAME, where, args);
        } catch (Exception e) {
        	// Ignored; a safe way to avoid crashes
        }
    }

    /**
     * Returns 0 when the key can't be built, when no row matches, or when the query throws, so
     * callers can't tell these cases apart.
     */
    private static long getModifiedAt(SQLiteDatabase dbh, String item, String id, String type) {
    	Cursor cursor = null;
    	try {
	    	String key = getKey(item, id, type);
	    	if (TextUtils.isEmpty(key)) return 0;
	    	
	    	String[] columns = new String[] { "value" };
	    	String where = "key = ?";
	        String[] args = new String[] { key };
	        
	        cursor = dbh.query(DatabaseHelper.TIMESTAMP_TABLE_NAME, columns, where, args, null, null, null);
	
	        // With no match, the cursor is left for the finally block to close.
	        if (cursor.getCount() == 0) return 0;
	        cursor.moveToFirst();
	        
	        return cursor.getLong(cursor.getColumnIndex("value"));
	        
    	} catch (Exception e) {
	        
    	} finally {
	        // The finally block closes the cursor on every path, including the early returns
	        // above.
	        if (cursor != null && !cursor.isClosed())
	            cursor.close();
    	}

    	return 0;

    }
    
    private static void setModifiedAt(SQLiteDatabase dbh, String item, String id, String type, long modifiedAt) {
    	try {
	    	String key = getKey(item, id, type);
	    	if (TextUtils.isEmpty(key)) return;
	    	
	    	// Existence is judged by a 0 read, so a missing row, a read error or a stored 0 all
	    	// take the insert path.
	    	if (getModifiedAt(dbh, item, id, type) == 0) {
	    		ContentValues cv = new ContentValues();
	    		cv.put("key", key);
	    		cv.put("value", modifiedAt);
	    		dbh.insert(DatabaseHelper.TIMESTAMP_TABLE_NAME, null, cv);
	    	} else {
	    		ContentValues cv = new ContentValues();
	    		cv.put("value", modifiedAt);
	    		
		    	String where = "key = ?";
		        String[] args = new String[] { key };
	
	    		dbh.update(DatabaseHelper.TIMESTAMP_TABLE_NAME, cv, where, args);
	    	}
	        
    	} catch (Exception e) {
	        
    	}

    }
    
    /**
     * Returns null if any part is null or empty; for example ("thread", "42", "visited") gives
     * "thread-42-visited".
     */
    private static String getKey(String item, String id, String type) {
    	return (TextUtils.isEmpty(item) || TextUtils.isEmpty(id) || TextUtils.isEmpty(type)) ? null : item + "-" + id + "-" + type;
    }

}
