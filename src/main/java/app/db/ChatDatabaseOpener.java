/*
 * Gives code outside app.db a way to call ChatDatabase's package-private open.
 */
package app.db;

import android.content.Context;

public final class ChatDatabaseOpener {
    public static void openDatabase(ChatDatabase chatDatabase, Context context) {
        chatDatabase.open(context);
    }
}
