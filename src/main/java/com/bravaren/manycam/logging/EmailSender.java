/*
 * Builds an email intent that carries the app details and the collected logs, then launches it.
 */
package com.bravaren.manycam.logging;

import android.content.Context;
import android.content.Intent;

/**
 * Hands the logs to an email app: an ACTION_SEND intent to the recipient with the app's details and
 * the logs in the body, through the system chooser.
 */
class EmailSender {

    static void send(String email, String logs, Context context, String appName, boolean crashed,
                     String appInfo) {
        // The rfc822 type steers the chooser toward email apps; the subject becomes appName + "
        // crash log" when crashed, and null logs leave a body of appInfo followed by two newlines.
        Intent intent = new Intent(Intent.ACTION_SEND)
                .setType("message/rfc822")
                .putExtra(Intent.EXTRA_EMAIL, new String[]{email})
                .putExtra(Intent.EXTRA_SUBJECT, appName + (crashed ? " crash log" : " log"))
                .putExtra(Intent.EXTRA_TEXT, appInfo + "\n\n" + (logs != null ? logs : ""));
        context.startActivity(Intent.createChooser(intent, null));
    }
}
