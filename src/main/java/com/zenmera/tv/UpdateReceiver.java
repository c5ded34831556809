/*
 * Receives the installer's status broadcast for the sessions that Updater commits. A
 * pending-user-action status launches the confirmation screen carried in the intent, success and
 * user abort are ignored, and every other status is shown as a toast.
 */
package com.zenmera.tv;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInstaller;
import android.widget.Toast;

/**
 * PackageInstaller meldet, was passiert:
 *  - STATUS_PENDING_USER_ACTION (-1): der Bestätigungsdialog wird geöffnet.
 *  - STATUS_SUCCESS, STATUS_FAILURE_ABORTED: nichts zu tun.
 *  - alles andere: Meldung auf dem Bildschirm, sonst gibt es keinen Hinweis.
 */
public class UpdateReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        // A broadcast without a status is treated as a generic failure, so it ends in the toast
        // branch.
        int status = intent.getIntExtra(PackageInstaller.EXTRA_STATUS, PackageInstaller.STATUS_FAILURE);
        if (status == PackageInstaller.STATUS_PENDING_USER_ACTION) {
            Intent confirm = intent.getParcelableExtra(Intent.EXTRA_INTENT);
            if (confirm != null) {
                // A receiver's context is not an activity, so starting one from it needs a new
                // task.
                confirm.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                try {
                    context.startActivity(confirm);
                } catch (Exception ignored) {
                }
            }
        } else if (status == PackageInstaller.STATUS_SUCCESS || status == PackageInstaller.STATUS_FAILURE_ABORTED) {
            return;
        } else {
            // The installer's text is appended when present, otherwise the sentence just ends with
            // a period.
            String message = intent.getStringExtra(PackageInstaller.EXTRA_STATUS_MESSAGE);
            Toast.makeText(context,
                    "The update didn't install" + (message == null ? "." : ": " + message),
                    Toast.LENGTH_LONG).show();
        }
    }
}
