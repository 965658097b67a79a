/*
 * Launch point with no layout: onCreate asks the MX service to start, handing on any extras from
 * the launching intent, and onResume closes the activity at once.
 */
package com.lanrilor.admin.motorolamx;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.lanrilor.admin.common.Logger;

public class MotorolaMXActivity extends Activity {

    private void startMxService() {
        Intent mxServiceIntent = new Intent(this.getApplicationContext(), MotorolaMXService.class);
        // Extras are copied only when present; with none, the service gets a bare intent.
        if (this.getIntent().getExtras() != null) {
            mxServiceIntent.putExtras(this.getIntent().getExtras());
        }
        this.startService(mxServiceIntent);
    }

    /**
     * Called when the activity is first created.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Logger.debug("MotorolaMXActivity onCreate");

        Logger.debug("MotorolaMXActivity", "onCreate: starting MX service and hiding UI");
        startMxService();
    }

    @Override
    public void onResume() {
        super.onResume();
        // Calling finish here closes the activity as soon as it would become visible, after the
        // service start was requested in onCreate.
        finish();
    }
}
