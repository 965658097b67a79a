/*
 * Main screen of the MX service package, with two paths. With a hideui extra it starts the service
 * silently and closes. Otherwise it binds the service, reads this package's version into
 * versionName and, if that lookup fails, shows a not-supported message and broadcasts that to the
 * agent package. updateVersionText runs from onResume and again from onServiceConnected, so the
 * text is refreshed once the binder arrives. The bound flag pairs bindMxService with the unbind in
 * onDestroy.
 */
package com.lanrilor.admin.motorolamx;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.IBinder;
import android.os.RemoteException;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.widget.TextView;

import com.lanrilor.admin.common.AppConstants;
import com.lanrilor.admin.common.Logger;

public class MotorolaMXLauncherActivity extends Activity {
    private IMotorolaMXAdminService adminService;
    private boolean bound;
    private String versionName;

    public ServiceConnection serviceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            Logger.debug("MotorolaMXActivity", "ServiceConnection connected");
            adminService = IMotorolaMXAdminService.Stub.asInterface(service);
            // Redraws the version line now that the service version can be fetched; onResume may
            // already have drawn it with an older AppConstants.version.
            updateVersionText(versionName);
        }

        @Override
        public void onServiceDisconnected(ComponentName className) {
            Logger.debug("MotorolaMXActivity", "ServiceConnection disconnected");
        }
    };

    private void bindMxService() {
        Intent bindServiceImpl = new Intent(this, MotorolaMXService.class);
        bindService(bindServiceImpl, serviceConnection, Context.BIND_AUTO_CREATE);
        // Records that bindService was called so that onDestroy unbinds; the hideui path never
        // binds and leaves this false.
        bound = true;
    }

    private void updateVersionText(String versionName) {
        // When the service is not connected or the remote call throws, AppConstants.version keeps
        // its previous value, so the text shows whatever was last stored there.
        try {
            if (adminService != null) {
                AppConstants.version = adminService.getServiceVersionName();
            }
        } catch (RemoteException ex) {
            Logger.verbose("MotorolaMXActivity", "service not bound");
        }

        // With prefix "Version", versionName "A" and service version "B", the text reads "Version
        // A, B".
        String versionString = this.getString(R.string.version_prefix) + " " + versionName + ", " + AppConstants.version;
        TextView versionTextView = findViewById(R.id.versionText);
        versionTextView.setText(versionString);
    }

    private void startMxServiceQuietly() {
        Intent mxServiceIntent = new Intent(this.getApplicationContext(), MotorolaMXService.class);
        if (this.getIntent().getExtras() != null) {
            mxServiceIntent.putExtras(this.getIntent().getExtras());
        }
        this.startService(mxServiceIntent);
    }

    private void broadcastServiceNotSupported() {
        // setPackage limits the broadcast to the agent package; it carries
        // serviceNotSupported=true under the notifyEnrollComplete action.
        Intent serviceNotSupportedIntent = new Intent("notifyEnrollComplete");
        serviceNotSupportedIntent.putExtra("serviceNotSupported", true);
        serviceNotSupportedIntent.setPackage("com.lanrilor.androidagent");
        serviceNotSupportedIntent.addCategory("android.intent.category.DEFAULT");
        this.sendBroadcast(serviceNotSupportedIntent);
    }

    /**
     * Called when the activity is first created.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Logger.debug("MotorolaMXActivity onCreate");

        // Any hideui extra selects the silent path, whatever its value; finishing inside onCreate
        // skips onResume, so updateVersionText never runs on this path.
        if (getIntent().hasExtra("hideui")) {
            Logger.debug("MotorolaMXActivity", "onCreate: starting MX service and hiding UI");
            startMxServiceQuietly();
            finish();
        } else {
            setContentView(R.layout.main);

            bindMxService();

            versionName = "";

            try {
                versionName = this.getPackageManager().getPackageInfo(getPackageName(), 0).versionName;
                // debugEnabled records only whether the version lookup succeeded; any exception
                // clears it and leads to the not-supported handling below.
                AppConstants.debugEnabled = true;
            } catch (PackageManager.NameNotFoundException ex) {
                AppConstants.debugEnabled = false;
                Logger.error("Motorola MX : Unable to get package version name. " + ex.getMessage());
            } catch (Exception ex) {
                AppConstants.debugEnabled = false;
                Logger.error("Motorola MX : Exception. " + ex.getMessage());
            }

            if (!AppConstants.debugEnabled) {
                final TextView txtInfo = findViewById(R.id.infoText);
                // HIDE_ERROR suppresses only the on-screen message; the broadcast is sent either
                // way.
                if (!getIntent().getBooleanExtra("HIDE_ERROR", false))
                    txtInfo.setText(getString(R.string.device_not_supported));
                broadcastServiceNotSupported();
            }
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.menu_layout, menu);
        return true;
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        if (bound) {
            this.unbindService(serviceConnection);
        }
        bound = false;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled;
        switch (item.getItemId()) {
            case R.id.about:
                Intent intent = new Intent(this, AboutAppActivity.class);
                this.startActivity(intent);
                handled = true;
                break;
            default:
                handled = super.onOptionsItemSelected(item);
        }
        return handled;
    }

    @Override
    public void onResume() {
        super.onResume();
        Logger.debug("MotorolaMXActivity onResume: ");
        updateVersionText(versionName);
    }
}
