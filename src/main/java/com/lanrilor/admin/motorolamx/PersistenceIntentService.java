/*
 * Background worker that runs queued work by the persist_action extra. Action 1 removes the
 * stage-now persistence profile and then persists the agent and service through
 * PersistenceManager. Action 2 sets the system screen-off timeout. Any other value, including a
 * missing extra that reads as 0, does nothing.
 */
package com.lanrilor.admin.motorolamx;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.provider.Settings;
import android.support.v4.app.JobIntentService;

import com.lanrilor.admin.common.Logger;
import com.lanrilor.admin.motorolamx.commands.PersistenceManager;

public class PersistenceIntentService extends JobIntentService {

    public static void enqueuePersistence(Context context, Intent intent) {
        // JobIntentService needs the same job ID for every enqueue of this class; 100 is that
        // fixed ID.
        enqueueWork(context, PersistenceIntentService.class, 100, intent);
    }

    @Override
    protected void onHandleWork(Intent intent) {
        if (intent != null) {

            Logger.info("PersistenceIntentService", "Handling persist intent");

            int action = intent.getIntExtra("persist_action", 0);

            switch (action) {
                case 1:
                    Logger.debug("persist intent handler");
                    PersistenceManager persistenceManager = new PersistenceManager();
                    // A failed removal is only logged and does not stop the persist step that
                    // follows.
                    if (!persistenceManager.removePersistProfile()) {
                        Logger.error("PersistenceIntentService", "Failed to remove stage now persistence");
                    }

                    Bundle persistBundle = persistenceManager.persistAgentAndService();
                    // Success is read from the bundle's Result boolean; a missing key reads as
                    // false and is logged as a failure.
                    if (!persistBundle.getBoolean("Result")) {
                        Logger.verbose("PersistenceIntentService", "Failed to persist Agent and Service");
                    }
                    break;
                case 2:
                    Logger.debug("Update sleep time to allow processing of enterprise reset");
                    setScreenTimeout();
                    break;
                default:
                    break;
            }
        }
    }

    @SuppressLint({"SetWorldReadable", "SetWorldWritable"})
    void setScreenTimeout() {
        int notifyIdleDuration = (1000 * 60 * 5); // 5 mins

        try {
            Context context = getApplicationContext();
            // Writing SCREEN_OFF_TIMEOUT needs permission to change system settings; without it
            // the call throws and the error is only logged. The value written is 300000 ms.
            Settings.System.putInt(context.getContentResolver(), Settings.System.SCREEN_OFF_TIMEOUT, notifyIdleDuration);
        } catch (Exception exception) {
            Logger.error("Exception saving screen timeout", exception);
        }
    }
}
