/*
 * Defines the contacts table schema and the column names that ChatDatabase writes with.
 * ChatDatabase also spells the table and several columns as string literals in its queries, so
 * renaming one here does not update those queries.
 */
package app.db;

import android.database.sqlite.SQLiteDatabase;
import android.provider.BaseColumns;

import java.util.Locale;

public class ContactsTable {
    public static void create(SQLiteDatabase db) {
        // status is declared INTEGER but receives the enum's text name. SQLite's type affinity
        // keeps non-numeric text as text.
        db.execSQL(
            "CREATE TABLE " + ContactsTable.Name + " ("
                + _ID + " INTEGER PRIMARY KEY, "
                + USER_ID + " INTEGER,"
                + CHANNEL_ID + " VARCHAR(50), "
                + DISPLAY_NAME + " TEXT NOT NULL,"
                + USER_NAME + " TEXT NOT NULL,"
                + EMAIL + " TEXT NOT NULL,"
                + STATUS + " INTEGER, "
                + CREATION_DATE + " TEXT NOT NULL, "
                + HAS_EVENT + " INTEGER DEFAULT 0, "
                + HASH + " INTEGER DEFAULT 0"
                + ");");
    }

    public static void drop(SQLiteDatabase db) {
        // IF EXISTS keeps the drop from failing when the table is absent, such as during a first
        // upgrade.
        db.execSQL(String.format(Locale.US, "DROP TABLE IF EXISTS %s", Name));
    }

    public static final String
        _ID = BaseColumns._ID,
        USER_ID = "user_id",
        CHANNEL_ID = "channel_id",
        HAS_EVENT = "has_event",
        DISPLAY_NAME = "display_name",
        USER_NAME = "user_name",
        EMAIL = "email",
        STATUS = "status",
        CREATION_DATE = "creation_date",
        HASH = "hash";
    static final String Name = "contacts";
}
