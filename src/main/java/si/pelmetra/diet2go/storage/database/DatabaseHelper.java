/*
 * Creates and versions the "forum.db" SQLite file, which holds one key/value table of timestamps
 * used by TimestampDatabase. On first open the table is created, and on any version change it is
 * dropped and rebuilt empty.
 */
package si.pelmetra.diet2go.storage.database;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

public class DatabaseHelper extends SQLiteOpenHelper {

    // ===========================================================
    // Constants
    // ===========================================================

    public static final String DATABASE_NAME       = "forum.db";
    /**
     * Raising this triggers onUpgrade on existing installs, which discards every stored timestamp.
     */
    private static final int    DATABASE_VERSION   = 3;
    public static final String TIMESTAMP_TABLE_NAME    = "timestamp";

    // ===========================================================
    // Constructors
    // ===========================================================

    public DatabaseHelper(Context context) {
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
    }

    // ===========================================================
    // Methods for/from SuperClass/Interfaces
    // ===========================================================

    @Override
    public void onCreate(SQLiteDatabase db) {

        // key is the primary key, so there is at most one row per key; value falls back to 0,
        // which TimestampDatabase reads as "no record".
        db.execSQL("CREATE TABLE " + TIMESTAMP_TABLE_NAME + " (" +
        		"key TEXT PRIMARY KEY, " +
        		"value INTEGER DEFAULT 0 NOT NULL" +
        		")");

    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // No migration is done; the old rows are dropped and the table is created again.
        db.execSQL("DROP TABLE IF EXISTS " + TIMESTAMP_TABLE_NAME);
        onCreate(db);
    }

}
