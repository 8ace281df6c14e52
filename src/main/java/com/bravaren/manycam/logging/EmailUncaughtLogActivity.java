/*
 * Runs a one-screen flow that gathers app logs and passes them to EmailSender. onStart reads a
 * crash flag and a recipient address from the launching intent. After a crash it asks the user
 * first; otherwise it starts collecting at once. Collection runs in CollectLogsTask, which shows a
 * progress dialog, calls collectLogs off the main thread, then finishes the activity and sends the
 * result. onPause cancels a running task and closes both dialogs, and protected hooks for strings,
 * collection and sending can be overridden by a subclass.
 */
package com.bravaren.manycam.logging;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.widget.Toast;

import com.bravaren.manycam.ManyCamApplication;
import com.bravaren.manycam.R;

import java.io.IOException;

import app.logging.LoggerFacade;

public class EmailUncaughtLogActivity extends Activity {

    private static final String TAG = EmailUncaughtLogActivity.class.getSimpleName();

    /**
     * Set in onStart from the intent and passed unchanged to sendLogEmail.
     */
    private boolean wasCrashed = false;

    private LogCollector logCollector;
    private LogReader logReader;
    private CollectLogsTask collectTask;
    private String recipientEmail;

    private AlertDialog crashDialog;
    private ProgressDialog progressDialog;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        logCollector = LogCollector.getInstance();
        logReader = LogReader.getInstance();
    }

    @Override
    protected void onStart() {
        super.onStart();

        // Both values are read again on every onStart, so an activity brought back after being
        // stopped starts the dialog or the collection over.
        wasCrashed = getIntent().getBooleanExtra("com.paltalk.voip.extras.WAS_CRASHED_EXTRA", false);
        recipientEmail = getIntent().getStringExtra("com.paltalk.voip.extras.RECIPIENT_EMAIL");
        if (wasCrashed) {
            showCrashDialog();
        } else {
            startLogCollection();
        }
    }

    @Override
    protected void onPause() {
        // A cancelled AsyncTask gets onCancelled instead of onPostExecute, so an interrupted
        // collection finishes nothing and sends no email.
        cancelLogCollection();
        dismissProgressDialog();
        dismissCrashDialog();
        super.onPause();
    }

    private void showCrashDialog() {
        crashDialog = new AlertDialog.Builder(this)
                .setTitle(getTitleRes())
                .setMessage(getMessageRes())
                .setPositiveButton(getPositiveButtonRes(), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        startLogCollection();
                    }
                })
                .setNegativeButton(getNegativeButtonRes(), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Declining clears the collector's stored logs and closes the activity
                        // without sending anything.
                        discardLogs();
                        finish();
                    }
                })
                .show();
    }

    private void dismissCrashDialog() {
        if (crashDialog != null && crashDialog.isShowing()) {
            crashDialog.dismiss();
            crashDialog = null;
        }
    }

    private void showProgressDialog() {
        progressDialog = new ProgressDialog(this);
        progressDialog.setIndeterminate(true);
        progressDialog.setMessage(getString(getCollectingMessageRes()));
        // Back and outside touches cannot dismiss it, so the Cancel button is the only way to stop
        // collection from here, and that button also closes the activity.
        progressDialog.setCancelable(false);
        progressDialog.setButton(ProgressDialog.BUTTON_NEGATIVE, getString(getCancelRes()), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                cancelLogCollection();
                finish();
            }
        });
        progressDialog.show();
    }

    private void dismissProgressDialog() {
        if (progressDialog != null && progressDialog.isShowing()) {
            progressDialog.dismiss();
            progressDialog = null;
        }
    }

    private void startLogCollection() {
        collectTask = new CollectLogsTask();
        collectTask.execute();
    }

    private void cancelLogCollection() {
        // Only a task in RUNNING state is cancelled. cancel(true) may also interrupt the
        // background thread.
        if (collectTask != null && collectTask.getStatus() == AsyncTask.Status.RUNNING) {
            collectTask.cancel(true);
            collectTask = null;
        }
    }

    protected void discardLogs() {
        logCollector.clearLogs();
    }

    /**
     * Runs on the background thread. Logs stored in the collector take priority: they are returned
     * with three newlines appended and then cleared, so each stored batch is sent once. When
     * nothing is stored, logReader supplies the logs. An IOException is logged and yields null,
     * which onLogsCollected reports with a toast.
     */
    protected String collectLogs() {
        try {
            if (logCollector.hasLogs()) {
                String result = logCollector.readLogs() + "\n\n\n";
                logCollector.clearLogs();
                return result;
            } else {
                return logReader.collectLogs();
            }
        } catch (IOException e) {
            LoggerFacade.error(TAG, "Could not collect logs", e);
            return null;
        }
    }

    protected void sendLogEmail(String email, String logs, boolean crashed) {
        EmailSender.send(email, logs, this, getString(R.string.app_name), crashed, ManyCamApplication.getAppInfo());
    }

    protected int getTitleRes() {
        return R.string.eu_title;
    }

    protected int getMessageRes() {
        return R.string.eu_message;
    }

    protected int getPositiveButtonRes() {
        return R.string.eu_yes_button;
    }

    protected int getNegativeButtonRes() {
        return R.string.eu_no_button;
    }

    protected int getCollectingMessageRes() {
        return R.string.eu_msg_collecting_logs;
    }

    protected int getCancelRes() {
        return R.string.eu_cancel;
    }

    protected int getFailedMessageRes() {
        return R.string.eu_msg_failed_to_collect_logs;
    }

    private class CollectLogsTask extends AsyncTask<Void, Void, String> {

        @Override
        protected void onPreExecute() {
            showProgressDialog();
        }

        @Override
        protected String doInBackground(Void... params) {
            return collectLogs();
        }

        @Override
        protected void onPostExecute(String result) {
            onLogsCollected(result);
        }

        /**
         * Runs on the main thread. The progress dialog is closed and the activity finished before
         * sendLogEmail runs. A null result still reaches sendLogEmail after the failure toast.
         */
        protected void onLogsCollected(String logs) {
            dismissProgressDialog();
            if (logs == null) {
                Toast.makeText(EmailUncaughtLogActivity.this, getString(getFailedMessageRes()), Toast.LENGTH_LONG).show();
            }
            finish();
            sendLogEmail(recipientEmail, logs, wasCrashed);
        }
    }
}
