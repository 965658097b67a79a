/*
 * Tells registered listeners that the MX framework may be ready. This happens either when the
 * framework's ready broadcast arrives or when a one-shot exact alarm fires 30 seconds after the
 * latest registration. Registering a listener arms the alarm, and removing the last listener
 * cancels it. Broadcasts reach instances the system creates, so onReceive forwards its work to the
 * singleton from getInstance, which holds the list. The ready broadcast also cancels the alarm,
 * and onReceive never rearms it.
 */
package com.lanrilor.admin.motorolamx.mdmtoolkit;

import android.annotation.SuppressLint;
import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.SystemClock;

import com.lanrilor.admin.common.Logger;
import com.lanrilor.admin.motorolamx.MotorolaMXServiceApp;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

/**
 * Listens for the MX framework ready intent and the periodic check alarm; any registered
 * listener will be notified once one of them is received.
 */
public class MdmReadyReceiver extends BroadcastReceiver {
    /**
     * Instances the system creates to deliver broadcasts have their own empty lists, so this
     * shared instance owns the real listener list.
     */
    @SuppressLint("StaticFieldLeak")
    private static MdmReadyReceiver instance;
    private List<MdmReadyListener> listeners;
    private final Context context;
    public static final String CHECK_MX_FRAMEWORK = "com.lanrilor.admin.motorolamx.CHECK_MX_FRAMEWORK";

    public MdmReadyReceiver() {
        listeners = new ArrayList<>();
        context = MotorolaMXServiceApp.getAppContext();
    }

    /**
     * @return Singleton instance of {@code MdmReadyReceiver}
     */
    public synchronized static MdmReadyReceiver getInstance() {
        if (instance == null) {
            instance = new MdmReadyReceiver();
        }

        return instance;
    }

    private void scheduleReadyAlarm() {
        Logger.info("MdmReadyReceiver", "Setting MDM Ready Alarm");
        AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        Intent startIntent = new Intent(context, MdmReadyReceiver.class);
        startIntent.setAction(CHECK_MX_FRAMEWORK);
        // The same component, action and request code identify one PendingIntent, so setExact
        // below replaces any pending alarm rather than adding a second one.
        PendingIntent startPendingIntent = PendingIntent.getBroadcast(context, 0, startIntent, PendingIntent.FLAG_UPDATE_CURRENT);

        alarmManager.setExact(AlarmManager.ELAPSED_REALTIME_WAKEUP,
                SystemClock.elapsedRealtime() + TimeUnit.SECONDS.toMillis(30L),
                startPendingIntent);
    }

    private void cancelReadyAlarm() {
        Logger.info("MdmReadyReceiver", "Cancelling MDM Ready Alarm");
        AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        Intent startIntent = new Intent(context, MdmReadyReceiver.class);
        startIntent.setAction(CHECK_MX_FRAMEWORK);
        // Flags 0 still finds the PendingIntent made in scheduleReadyAlarm, since matching ignores
        // flags; cancel then drops that alarm.
        PendingIntent startPendingIntent = PendingIntent.getBroadcast(context, 0, startIntent, 0);

        alarmManager.cancel(startPendingIntent);
    }

    /**
     * Loops over a copy, taken under the lock that registration holds, so a listener can register
     * or unregister from onMdmReady without breaking the loop.
     */
    private void notifyListeners() {
        Logger.info("MdmReadyReceiver", "Updating MDM ready listeners");
        List<MdmReadyListener> copyListeners;
        synchronized (this) {
            copyListeners = new ArrayList<>(listeners);
        }
        if (!copyListeners.isEmpty()) {
            // Callbacks run outside the lock, so a slow onMdmReady does not block registration
            // calls on other threads.
            for (MdmReadyListener listener : copyListeners) {
                listener.onMdmReady();
            }
        }
    }

    public synchronized void registerListener(MdmReadyListener listener) {
        Logger.info("MdmReadyReceiver", "Registering " + listener.getName() + " listener");
        // Duplicates are skipped by equals, yet the alarm is rearmed on every call, which moves
        // the check to 30 seconds after this call.
        if (!listeners.contains(listener)) {
            listeners.add(listener);
        }
        scheduleReadyAlarm();
    }

    public synchronized void unregisterListener(MdmReadyListener listener) {
        Logger.info("MdmReadyReceiver", "Unregistering " + listener.getName() + " listener");
        listeners.remove(listener);

        // The alarm stays armed while any listener remains.
        if (listeners.isEmpty()) {
            cancelReadyAlarm();
        }
    }

    @Override
    public void onReceive(Context context, final Intent intent) {
        Logger.info("MdmReadyReceiver", "Received " + intent.getAction() + " intent!");
        // onReceive runs on the main thread by default, so the listener callbacks are moved to a
        // new thread.
        new Thread(new Runnable() {
            @Override
            public void run() {
                MdmReadyReceiver receiver = getInstance();

                // Compared ignoring case; only the framework's ready broadcast ends the alarm,
                // while CHECK_MX_FRAMEWORK just notifies.
                if (intent.getAction().equalsIgnoreCase("com.symbol.mxmf.intent.MX_FRAMEWORK_SERVICE_IS_READY")) {
                    receiver.cancelReadyAlarm();
                }

                receiver.notifyListeners();
            }
        }).start();
    }
}
