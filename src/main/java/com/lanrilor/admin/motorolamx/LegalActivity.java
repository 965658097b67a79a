/*
 * Shows legal text with a privacy policy link that can be tapped, and opens the open-source
 * license viewer when the description is tapped, passing it the license file name under the
 * open_source_file_name extra.
 */
package com.lanrilor.admin.motorolamx;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.text.method.LinkMovementMethod;
import android.view.View;
import android.widget.TextView;

import com.lanrilor.ui.activity.OpenSourceLicenseActivity;

public class LegalActivity extends Activity {

	private static String licenseFileName = "open_source_license_LanriLor_MXService.txt";
	private TextView privacyPolicyLink;
	private TextView legalDesc;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.legal_layout);

		privacyPolicyLink = findViewById(R.id.privacy_policy_link_about_app);
		// LinkMovementMethod makes the links in this view's text respond to taps.
		privacyPolicyLink.setMovementMethod(LinkMovementMethod.getInstance());
		legalDesc = findViewById(R.id.legal_desc);
		legalDesc.setOnClickListener(licenseClickListener);

	}
	/**
	 * Field initializers run before onCreate, so this listener is already non-null when onCreate
	 * attaches it to legalDesc, even though it is declared below.
	 */
	private View.OnClickListener licenseClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			Intent intent = new Intent(LegalActivity.this, OpenSourceLicenseActivity.class);
			intent.putExtra("open_source_file_name", licenseFileName);
			LegalActivity.this.startActivity(intent);
		}
	};

}
