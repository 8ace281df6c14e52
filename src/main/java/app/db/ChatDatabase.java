/*
 * Stores chat contacts and their messages in a local SQLite database and answers the app's queries
 * about them. The injector builds the singleton and then calls open, which fills the shared
 * database field that every other method reads. Writes use insert-or-replace keyed on _id, so
 * saving a row again overwrites it. Some updates wrap themselves in a transaction, and the public
 * transaction methods let callers group several calls in one.
 */
package app.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.text.TextUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

import javax.inject.Inject;
import javax.inject.Singleton;

import app.contacts.Contact;
import app.contacts.ContactStatus;
import app.contacts.Message;
import app.contacts.MessageSentStatus;
import app.di2.Injector;
import message.MessageTypeParser;

@Singleton
public class ChatDatabase {
    @Inject
    public ChatDatabase() { Injector.registerAnalyticsTracker(this); }

    /**
     * Method injection runs this after the constructor. If getWritableDatabase throws, the
     * exception is only printed and the database field stays unset.
     */
    @Inject
    void open(Context context) {
        SQLiteOpenHelper helper = new ChatDatabaseHelper(context);
        try {
            database = helper.getWritableDatabase();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Returns one row per contact, newest activity first. m1 gives each channel's total message
     * count and the sender, text, timestamp and extensions of the row its HAVING clause matches to
     * the channel's highest _id. m2 gives each channel's count of unread messages. Both are left
     * joins, so a contact with no messages, or no unread ones, gets NULL counts rather than 0.
     * coalesce turns a missing timestamp into 0, so last_activity then falls back to creation_date
     * through SQLite's two-argument MAX.
     */
    public Cursor getConversations() {
        return database.rawQuery("SELECT"
            + " _id, user_id, display_name, status, sender_user_id, message_text, extensions, total_cnt, unread_cnt,"
            + " MAX(creation_date, coalesce(message_timestamp, 0)) as last_activity"
            + " FROM contacts"
            + " LEFT JOIN (" +
                    "SELECT messages.channel_id, sender_user_id, message_text, message_timestamp, extensions, count(*) total_cnt" +
                    "            FROM messages" +
                    " GROUP BY channel_id" +
                    " HAVING messages._id = MAX(messages._id)" +
                    ") m1 ON contacts.channel_id=m1.channel_id" +
            " LEFT JOIN (" +
                    "SELECT messages.channel_id, count(*) unread_cnt" +
                    " FROM messages WHERE is_read=0" +
                    " GROUP BY channel_id" +
                    ") m2 ON contacts.channel_id=m2.channel_id" +
            " ORDER BY last_activity DESC", new String[0]);
    }

    /**
     * Rows come back in ascending message_timestamp order. Column indexes follow MESSAGE_COLUMNS.
     */
    public Cursor getMessages(String channel_id) {
        return database.query("messages", MESSAGE_COLUMNS, "channel_id = ?", new String[]{channel_id}, null, null, "message_timestamp");
    }

    /**
     * Status is stored as the enum's toString text, so the arguments must be built the same way
     * insertContact writes them. Newest contact ids come first.
     */
    public Cursor getPendingContacts() {
        return database.query("contacts", new String[]{"_id", "display_name"}, "status=? OR status=?", new String[]{ContactStatus.pending_out.toString(), ContactStatus.declined.toString()}, null, null, "_id DESC");
    }

    /**
     * Any send status whose ordinal is not 0 counts as unsent, so markUnsent's value must have a
     * non-zero ordinal to appear here.
     */
    public Cursor getUnsentMessages() {
        return database.query("messages", MESSAGE_SUMMARY_COLUMNS, "send_status <> 0", new String[0], null, null, null);
    }

    /**
     * endTransaction runs in finally, so an exception from update ends the transaction before
     * setTransactionSuccessful marks it, and the change is rolled back.
     */
    public void markChannelRead(String channelId) {
        ContentValues contentValues = new ContentValues();
        contentValues.put("is_read", true);

        beginTransaction();
        try {
            database.update("messages", contentValues, "channel_id=?", new String[]{channelId});
            setTransactionSuccessful();
        } finally {
            endTransaction();
        }
    }

    public void markUnsent(int messageId) {
        ContentValues contentValues = new ContentValues();
        contentValues.put("send_status", MessageSentStatus.Unsent.ordinal());

        database.update("messages", contentValues, "_id=?", new String[]{Integer.toString(messageId)});
    }

    /**
     * Marks read every message in the channel with an id up to and including messageId. For
     * example, 42 marks 40, 41 and 42 but leaves 43 unread.
     */
    public void markReadUpTo(String channelId, int messageId) {
        ContentValues contentValues = new ContentValues();
        contentValues.put("is_read", true);

        beginTransaction();
        try {
            database.update("messages", contentValues, "channel_id=? AND _id<=?", new String[]{channelId, Integer.toString(messageId)});
            setTransactionSuccessful();
        } finally {
            endTransaction();
        }
    }

    /**
     * The two deletes run as separate statements with no transaction of their own.
     */
    public void clearAll() {
        database.delete("contacts", null, null);
        database.delete("messages", null, null);
    }

    public void deleteMessagesForChannel(String channelId) {
        database.delete("messages", "channel_id=?", new String[]{channelId});
    }

    /**
     * database.replace performs an insert-or-replace on the _id primary key, which swaps in a
     * whole new row. A column left out here, such as extensions when the message has none, takes
     * its column default or NULL rather than keeping the old value.
     */
    public void insertMessage(Message message) {
        ContentValues values = new ContentValues();
        values.put(MessagesTable._ID, message.getMessageId());
        values.put(MessagesTable.CHANNEL_ID, message.getChannelId());
        values.put(MessagesTable.SENDER_ID, message.getSenderUserId());
        // The stored message type is derived from the extensions string through MessageTypeParser,
        // not read from the message itself.
        values.put(MessagesTable.MESSAGE_TYPE, MessageTypeParser.parse(message.getExtensions()).ordinal());
        values.put(MessagesTable.TEXT, message.getMessageText());
        values.put(MessagesTable.TIME, message.getTimestamp());
        values.put(MessagesTable.IS_READ, message.isRead());
        if (message.hasExtensions())
            values.put(MessagesTable.EXTENSIONS, message.getExtensions());
        values.put(MessagesTable.SEND_STATUS, message.getSentStatus().ordinal());
        values.put(MessagesTable.HASH, message.hashCode());
        database.replace("messages", null, values);
    }

    /**
     * Works like insertMessage: a contact saved again with the same id replaces the whole row.
     * has_event is filled from isFavorite.
     */
    public void insertContact(Contact contact) {
        ContentValues values = new ContentValues();
        values.put(ContactsTable._ID, contact.getContactId());
        values.put(ContactsTable.USER_ID, contact.getUserId());
        values.put(ContactsTable.CHANNEL_ID, contact.getChannelId());
        values.put(ContactsTable.EMAIL, contact.getEmail());
        values.put(ContactsTable.USER_NAME, contact.getUserName());
        values.put(ContactsTable.DISPLAY_NAME, contact.getDisplayName());
        values.put(ContactsTable.STATUS, contact.getStatus().toString());
        values.put(ContactsTable.CREATION_DATE, contact.getCreationDate());
        values.put(ContactsTable.HAS_EVENT, contact.isFavorite());
        values.put(ContactsTable.HASH, contact.hashCode());
        database.replace(ContactsTable.Name, null, values);
    }

    /**
     * A caller that groups writes must call beginTransaction, then setTransactionSuccessful, then
     * endTransaction in a finally block. Otherwise endTransaction rolls back.
     */
    public void beginTransaction() {
        database.beginTransaction();
    }

    /**
     * Returns defaultValue when no contact has that id.
     */
    public boolean hasEvent(int contactId, boolean defaultValue) {
        try (Cursor cursor = database.rawQuery("SELECT has_event FROM contacts WHERE _id=?", new String[]{Integer.toString(contactId)})) {
            if (cursor.moveToFirst()) {
                return cursor.getInt(0) != 0;
            }
            return defaultValue;
        }
    }

    /**
     * Updates only the rows whose flag is set, and clears them inside a transaction.
     */
    public void clearEvents() {
        ContentValues contentValues = new ContentValues();
        contentValues.put("has_event", false);
        beginTransaction();
        try {
            database.update("contacts", contentValues, "has_event<>0", null);
            setTransactionSuccessful();
        } finally {
            endTransaction();
        }
    }

    public void setTransactionSuccessful() {
        database.setTransactionSuccessful();
    }

    // Removes every contact whose id is not listed, together with its messages.
    public void deleteNotIn(Iterable<String> ids) {
        List<String> idList = new ArrayList<>();
        for (String id : ids)
            idList.add(id);
        // Builds one placeholder per id. For example, ids "3" and "7" give "?,?" with arguments
        // {"3","7"}, and both statements reuse the same arguments.
        String placeholders = TextUtils.join(",", Collections.nCopies(idList.size(), "?"));
        String[] idArgs = idList.toArray(new String[0]);
        // Messages must be deleted first, because the subquery finds their channel_ids through
        // contacts that the next statement removes.
        database.delete("messages", String.format(Locale.US, "channel_id IN (SELECT channel_id FROM contacts WHERE %s NOT IN (%s))", ContactsTable._ID, placeholders), idArgs);
        database.delete("contacts", String.format(Locale.US, "%s NOT IN (%s)", ContactsTable._ID, placeholders), idArgs);
    }

    /**
     * Removes only the contact row. Its messages stay, unlike in deleteNotIn.
     */
    public void deleteContact(int contactId) {
        database.delete(ContactsTable.Name, "_id=?", new String[]{Integer.toString(contactId)});
    }

    public void deleteMessage(int messageId) {
        database.delete("messages", "_id=?", new String[]{Integer.toString(messageId)});
    }

    public void endTransaction() {
        database.endTransaction();
    }

    public Cursor getContact(int contactId) {
        return database.rawQuery("SELECT * FROM contacts WHERE _id=?", new String[]{Integer.toString(contactId)});
    }

    public Cursor getContactByUserId(int userId) {
        return database.rawQuery("SELECT * FROM contacts WHERE user_id=?", new String[]{Integer.toString(userId)});
    }

    /**
     * COUNT always yields one row, so the value read here is the count itself.
     */
    public int countEvents() {
        try (Cursor cursor = database.rawQuery("SELECT COUNT(*) FROM contacts WHERE has_event<>0", new String[0])) {
            return cursor.moveToPosition(0) ? cursor.getInt(0) : 0;
        }
    }

    /**
     * MAX makes this a single aggregated row for the channel.
     */
    public int getLastMessageId(String channelId) {
        try (Cursor cursor = database.query("messages", new String[]{"MAX(_id)"}, "channel_id = ?", new String[]{channelId}, null, null, MessagesTable._ID)) {
            return cursor.moveToPosition(0) ? cursor.getInt(0) : -1;
        }
    }

    // The result is never greater than zero.
    public int getMinMessageId() {
        // For example, a smallest stored id of 15 gives 0, and a smallest id of -4 gives -4.
        try (Cursor cursor = database.rawQuery("SELECT MIN(_id) FROM messages", new String[0])) {
            return cursor.moveToPosition(0) ? Math.min(cursor.getInt(0), 0) : 0;
        }
    }

    /**
     * Picks the id of the earliest row by message_timestamp, not the smallest id. Returns -1 when
     * the channel has no messages.
     */
    public int getFirstMessageId(String channelId) {
        try (Cursor cursor = database.query("messages", new String[]{MessagesTable._ID}, "channel_id = ?", new String[]{channelId}, null, null, MessagesTable.TIME)) {
            return cursor.moveToPosition(0) ? cursor.getInt(0) : -1;
        }
    }

    public int countUnread() {
        try (Cursor cursor = database.rawQuery("SELECT COUNT(*) FROM messages WHERE is_read=0", new String[0])) {
            return cursor.moveToPosition(0) ? cursor.getInt(0) : 0;
        }
    }

    public int countUnreadInChannel(String channelId) {
        try (Cursor cursor = database.rawQuery("SELECT COUNT(*) FROM messages WHERE channel_id=? AND is_read=0", new String[]{channelId})) {
            return cursor.moveToPosition(0) ? cursor.getInt(0) : 0;
        }
    }

    /**
     * Returns true when at least one message with an id up to messageId is still unread. It checks
     * the same range that markReadUpTo clears.
     */
    public boolean hasUnreadUpTo(String channelId, int messageId) {
        try (Cursor cursor = database.rawQuery("SELECT COUNT(*) FROM messages WHERE channel_id=? AND _id<=? AND is_read=0", new String[]{channelId, Integer.toString(messageId)})) {
            return cursor.moveToPosition(0) && cursor.getInt(0) > 0;
        }
    }

    private SQLiteDatabase database;

    /**
     * Projection used by getMessages. Its order fixes the column indexes in the returned cursor.
     */
    public static final String[] MESSAGE_COLUMNS = new String[]{ MessagesTable._ID, MessagesTable.MESSAGE_TYPE, MessagesTable.TEXT, MessagesTable.SENDER_ID, MessagesTable.TIME,  MessagesTable.EXTENSIONS, MessagesTable.SEND_STATUS };
    /**
     * Adds channel_id so that unsent rows from every channel can be told apart.
     */
    private static final String[] MESSAGE_SUMMARY_COLUMNS = new String[]{ MessagesTable._ID, MessagesTable.CHANNEL_ID, MessagesTable.SENDER_ID, MessagesTable.TEXT };
}
