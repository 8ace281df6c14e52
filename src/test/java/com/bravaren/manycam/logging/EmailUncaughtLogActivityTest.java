/*
 * Starts EmailUncaughtLogActivity with the crash flag and recipient extras, as an outside caller
 * would, then waits for it to launch a chooser and checks the email intent wrapped inside. Without
 * the crash flag the activity sends at once with the plain subject; with it, an AlertDialog asks
 * first, where the negative button finishes without starting anything and the positive one sends
 * under the crash subject. The log is read on a background task, so every check of the started
 * intent goes through awaitEmail.
 */
package com.bravaren.manycam.logging;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;

import app.logging.LoggerFacade;

/**
 * The log activity, started with its extras as an outside caller would: it reads the app's log
 * (through logcat, the host's stand-in on the tests' class path) and hands it to an email app.
 */
@RunWith(RobolectricTestRunner.class)
public class EmailUncaughtLogActivityTest {

    private static final String RECIPIENT = "support@example.org";

    @Test
    public void emailsTheAppLogToTheRecipient() throws Exception {
        // An error is logged first so the body can be checked for it, in the form of the tag in
        // brackets followed by the message.
        LoggerFacade.error("LogTest", "written before the log was emailed", new IllegalStateException());
        EmailUncaughtLogActivity activity = start(false);

        Intent email = awaitEmail(activity);
        assertEquals(Intent.ACTION_SEND, email.getAction());
        assertArrayEquals(new String[]{RECIPIENT}, email.getStringArrayExtra(Intent.EXTRA_EMAIL));
        assertEquals("Camera Studio log", email.getStringExtra(Intent.EXTRA_SUBJECT));
        String body = email.getStringExtra(Intent.EXTRA_TEXT);
        assertTrue(body, body.startsWith("Version: 2.5.1d, build: 11110"));
        assertTrue(body, body.contains("[LogTest] written before the log was emailed"));
        // Once the email is handed off, the activity finishes itself.
        assertTrue(activity.isFinishing());
    }

    @Test
    public void afterACrashAsksFirstThenDiscardsOrSends() throws Exception {
        EmailUncaughtLogActivity discarded = start(true);
        AlertDialog ask = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        ask.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        // Idling the main looper lets the click's handling and the finish run before they are
        // checked.
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(discarded.isFinishing());
        // No started activity means no email was offered.
        assertNull(shadowOf(discarded).getNextStartedActivity());

        // A fresh activity; its dialog is now the latest one, so the lookup below finds it.
        EmailUncaughtLogActivity sent = start(true);
        ask = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        ask.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Intent email = awaitEmail(sent);
        assertEquals("Camera Studio crash log", email.getStringExtra(Intent.EXTRA_SUBJECT));
        assertTrue(email.getStringExtra(Intent.EXTRA_TEXT).startsWith("Version: 2.5.1d"));
    }

    private static EmailUncaughtLogActivity start(boolean crashed) {
        // The extra keys are written out as strings, since the test calls the activity as a
        // separate caller would.
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), EmailUncaughtLogActivity.class)
                .putExtra("com.paltalk.voip.extras.WAS_CRASHED_EXTRA", crashed)
                .putExtra("com.paltalk.voip.extras.RECIPIENT_EMAIL", RECIPIENT);
        return Robolectric.buildActivity(EmailUncaughtLogActivity.class, intent).setup().get();
    }

    /** The logs are read on a background task; its result comes back through the main looper. */
    private static Intent awaitEmail(EmailUncaughtLogActivity activity) throws InterruptedException {
        ShadowActivity shadow = shadowOf(activity);
        // Polls up to 500 times at 10 ms, about five seconds, idling the main looper each round so
        // the background result is delivered; peek leaves the intent in place for
        // getNextStartedActivity below. If nothing arrives, chooser is null and getAction throws,
        // which fails the test.
        for (int i = 0; i < 500 && shadow.peekNextStartedActivity() == null; i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
        Intent chooser = shadow.getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        // The email is the intent wrapped in the chooser, not the chooser itself.
        return chooser.getParcelableExtra(Intent.EXTRA_INTENT);
    }
}
