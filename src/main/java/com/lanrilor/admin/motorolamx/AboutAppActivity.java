/*
 * Shows the about screen: the version line is filled from this package's own version name, and
 * tapping the legal heading opens the legal screen.
 */
package com.lanrilor.admin.motorolamx;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.lanrilor.admin.common.Logger;

public class AboutAppActivity extends Activity {

	private TextView legalHeading;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.about_layout);
		// If the package lookup fails, the error is logged and the version view keeps whatever
		// text the layout gives it.
		try {

			String versionName = this.getPackageManager().getPackageInfo(getPackageName(), 0).versionName;
			String versionString = this.getString(R.string.version_prefix) + " " + versionName;
			TextView versionTextView = findViewById(R.id.version_text);
			versionTextView.setText(versionString);
		} catch (PackageManager.NameNotFoundException e) {
			Logger.error("Unable to get package version name. " + e.getMessage());
		}
		legalHeading = findViewById(R.id.legal_heading);
		// Tapping starts LegalActivity on top of this one, so back returns here.
		legalHeading.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(AboutAppActivity.this, LegalActivity.class);
				startActivity(intent);
			}
		});

	}

}
