/*
 * Opens the chat database file at schema version 8 and creates the contacts and messages tables.
 * On any version upgrade it drops both tables and rebuilds them, which throws away all stored
 * rows.
 */
package app.db;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import app.logging.LoggerFacade;

class ChatDatabaseHelper extends SQLiteOpenHelper {
    private static final String TAG = ChatDatabaseHelper.class.getSimpleName();

    ChatDatabaseHelper(Context context) {
        super(context, "CONTACTS_DB", null, 8);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        ContactsTable.create(db);
        MessagesTable.create(db);
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        LoggerFacade.infoFormat(TAG, "Upgrading contacts database, old version: %d, new version: %d", oldVersion, newVersion);
        ContactsTable.drop(db);
        MessagesTable.drop(db);
        onCreate(db);
    }
}
