/*
 * Shows the license fragment in a screen whose title comes from the launching intent, and passes
 * the intent's extras through as the fragment's arguments.
 */
package com.lanrilor.ui.activity;

import android.os.Bundle;
import android.support.v4.app.FragmentActivity;

import com.lanrilor.admin.motorolamx.R;
import com.lanrilor.ui.licenses.OpenSourceLicenseFragment;

public class OpenSourceLicenseActivity extends FragmentActivity {
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_open_source_license);
        Bundle bundle = getIntent().getExtras();
        // Set title for the activity.
        int titleId = R.string.open_source_licence_activity_title;
        if (bundle != null) {
            // Falls back to the default title resource when the key is missing.
            titleId = bundle.getInt("activity_title_name",R.string.open_source_licence_activity_title);
        }
        setTitle(titleId);
        // A recreated activity gets its fragment back from the saved state.
        if (savedInstanceState == null) {
            OpenSourceLicenseFragment fragment = new OpenSourceLicenseFragment();
            // The bundle may be null when the intent carried no extras; the fragment then uses its
            // own defaults.
            fragment.setArguments(bundle);
            getSupportFragmentManager().beginTransaction().add(R.id.open_source_fragment, fragment).commit();
        }
    }
}
