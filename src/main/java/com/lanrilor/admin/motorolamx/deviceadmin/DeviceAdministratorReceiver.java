/*
 * On being made device administrator, logs the event and broadcasts a SERVICE_READY intent to
 * another package.
 */
package com.lanrilor.admin.motorolamx.deviceadmin;

import android.app.admin.DeviceAdminReceiver;
import android.content.Context;
import android.content.Intent;

import com.lanrilor.admin.common.Logger;

public class DeviceAdministratorReceiver extends DeviceAdminReceiver {

    @Override
    public void onEnabled(Context context, Intent intent) {
        Logger.debug("Motorola MX Service has been made device administrator!");
        Intent readyIntent = new Intent("com.lanrilor.enterprise.SERVICE_READY");
        // setPackage makes the broadcast explicit, so only that package's receivers get it.
        readyIntent.setPackage("com.lanrilor.androidagent");
        context.sendBroadcast(readyIntent);
    }
}
