/*
 * Shows progress of background work through a handler. Each posted message sets the dialog text
 * from its data bundle and then calls messageReceived. When a message's arg1 reaches completedArg1
 * the dialog is dismissed and progressDone runs. Subclasses create progressDialog, send messages
 * and override the two hooks.
 */
package net.daltafen.android.activities;

import android.app.ProgressDialog;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;

public class EnvGenericProgressDialogFragmentWithHandler extends EnvGenericFragment {

    public static final int DEFAULT_COMPLETION_ARG1 = 100;
    public static final String DEFAULT_MSG_KEY = "progressStatus";

    /**
     * Completion threshold compared with each message's arg1; 100 unless a subclass changes it.
     */
    protected int completedArg1 = DEFAULT_COMPLETION_ARG1;

    protected ProgressDialog progressDialog = null;

    /**
     * A Handler built with no Looper argument is bound to the looper of the thread that creates
     * this fragment.
     */
    protected final Handler handler = new Handler() {
        public void handleMessage(Message msg) {
            int arg1 = msg.arg1;
            Bundle bundle = msg.getData();

            if (progressDialog != null) {
                // The text comes from the DEFAULT_MSG_KEY entry, sent on every message, not only
                // the last.
                progressDialog.setMessage(bundle.getString(DEFAULT_MSG_KEY));
            }

            messageReceived(msg);

            // With the default threshold, any arg1 of 100 or more counts as done, so both
            // dismissal and progressDone can run more than once.
            if (arg1 >= completedArg1) {
                if (progressDialog != null) {
                    // Dismissal errors are only printed, and progressDone is still called.
                    try {
                        progressDialog.dismiss();
                    } catch (Exception exception) {
                        exception.printStackTrace();
                    }
                }
                progressDone();
            }
        }
    };

    protected void messageReceived(Message msg) {
    }

    protected void progressDone() {

    }
}
