/*
 * Defines the messages table schema, its column names and an index on channel_id. ChatDatabase
 * filters and groups most of its message queries by that column. Its queries also spell "messages"
 * and several columns literally, so renaming here alone does not change them.
 */
package app.db;

import android.database.sqlite.SQLiteDatabase;
import android.provider.BaseColumns;

import java.util.Locale;

public class MessagesTable {
    static void create(SQLiteDatabase db) {
        db.execSQL(
            "CREATE TABLE " + Name + " ("
                + _ID + " INTEGER PRIMARY KEY, "
                + CHANNEL_ID + " VARCHAR(50) NOT NULL, "
                + SENDER_ID + " INTEGER DEFAULT 0, "
                + MESSAGE_TYPE + " INTEGER DEFAULT 0, "
                + TEXT + " TEXT NOT NULL, "
                + TIME + " TEXT NOT NULL, "
                + IS_READ + " INTEGER DEFAULT 0, "
                + EXTENSIONS + " TEXT, "
                + SEND_STATUS + " INTEGER DEFAULT 0, "
                + HASH + " INTEGER DEFAULT 0"
                + ");");
        // The index must be created after the table in the same create step. Dropping the table
        // also drops it.
        db.execSQL("CREATE INDEX " + MESSAGES_INDEX + " ON " + Name + " (" + CHANNEL_ID + ");");
    }

    static void drop(SQLiteDatabase db) {
        db.execSQL(String.format(Locale.US, "DROP TABLE IF EXISTS %s", Name));
    }

    public static final String
        _ID = BaseColumns._ID,
        CHANNEL_ID = "channel_id",
        SENDER_ID = "sender_user_id",
        TIME = "message_timestamp",
        TEXT = "message_text",
        MESSAGE_TYPE = "message_type",
        IS_READ = "is_read",
        EXTENSIONS = "extensions",
        HASH = "hash",
        SEND_STATUS = "send_status";

    private static final String
        Name = "messages",
        MESSAGES_INDEX = "MESSAGES_INDEX";
}
