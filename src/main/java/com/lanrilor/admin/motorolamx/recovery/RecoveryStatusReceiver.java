/*
 * Receives recovery and verify-result broadcasts and stores their status and details text in the
 * app preferences. Each matching broadcast overwrites both stored values, so a broadcast with no
 * usable extras records "unknown" for both.
 */
package com.lanrilor.admin.motorolamx.recovery;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;

import com.lanrilor.admin.common.AppPreferences;
import com.lanrilor.admin.common.Logger;

public class RecoveryStatusReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        AppPreferences appPreferences = AppPreferences.getInstance();
        // These defaults are kept when an extra is absent, null or empty. A whitespace-only value
        // passes the check and is stored as an empty string after trimming.
        String status = "unknown";
        String details = "unknown";

        // Any other action is ignored and leaves the stored result untouched.
        if (intent.getAction().equals("com.symbol.intent.RECOVERY") || intent.getAction().equals("com.symbol.intent.action.VERIFY_RESULT")) {

            if (intent.hasExtra("status")) {
                String receivedStatus = intent.getStringExtra("status");
                if (!TextUtils.isEmpty(receivedStatus)) {
                    status = receivedStatus.trim();
                    Logger.debug("Recovery intent status " + status);
                }
            }

            if (intent.hasExtra("details")) {
                String receivedDetail = intent.getStringExtra("details");
                if (!TextUtils.isEmpty(receivedDetail)) {
                    details = receivedDetail.trim();
                    Logger.debug("Recovery intent details " + details);
                }
            }
            appPreferences.setRecoveryResult(status);
            appPreferences.setRecoveryResultDetails(details);
        }
    }
}
