/*
 * Reacts to the persist-agent broadcast by starting persistence work once MxmsManager reports it
 * is bound. Otherwise an alarm re-sends the same broadcast to this receiver one second later. Each
 * retry re-enters onReceive and checks the binding again, so retries continue until the manager is
 * bound.
 */
package com.lanrilor.admin.staging;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.SystemClock;

import com.lanrilor.admin.common.Logger;
import com.lanrilor.admin.motorolamx.MotorolaMXServiceApp;
import com.lanrilor.admin.motorolamx.PersistenceIntentService;
import com.lanrilor.admin.motorolamx.mdmtoolkit.MxmsManager;

public class StagingReceiver extends BroadcastReceiver {
    private void scheduleRetry(final Context context, final Intent intent) {
        // Both helpers use request code 0 with the received intent, so they produce the same
        // PendingIntent identity, because matching ignores extras. That is what lets cancelRetry
        // remove the alarm that scheduleRetry set.
        PendingIntent pi = PendingIntent.getBroadcast(context, 0, intent, 0);
        AlarmManager am = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        // The elapsed-realtime wakeup alarm fires 1000 ms from now even while the device sleeps.
        am.setExact(AlarmManager.ELAPSED_REALTIME_WAKEUP, SystemClock.elapsedRealtime() + 1000, pi);
    }

    private void cancelRetry(final Context context, final Intent intent) {
        PendingIntent pi = PendingIntent.getBroadcast(context, 0, intent, 0);
        AlarmManager am = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        am.cancel(pi);
    }

    @Override
    public void onReceive(final Context context, final Intent intent) {
        if ("com.lanrilor.admin.persistagent".equals(intent.getAction())) {
            Logger.debug("persist intent");
            final MxmsManager manager = MxmsManager.initialize(context.getApplicationContext());
            if (manager.isBound()) {
                Logger.debug("persisting intent");
                Context appContext = MotorolaMXServiceApp.getAppContext();
                Intent intentPersist = new Intent(appContext, PersistenceIntentService.class);
                intentPersist.putExtra("persist_action", 1);
                PersistenceIntentService.enqueuePersistence(context, intentPersist);
                // Removes any alarm still pending from an earlier unbound attempt.
                cancelRetry(context, intent);
            } else {
                scheduleRetry(context, intent);
            }
        }
    }
}
