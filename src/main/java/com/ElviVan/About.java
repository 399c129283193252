/*
 * Shows a screen whose only view is a text label with the app name followed by the installed
 * version name.
 */
package com.ElviVan;

import android.app.Activity;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.widget.TextView;

public class About extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		String version = "";
		// If the package lookup fails, version stays empty, so the label shows the name with a
		// trailing space.
		try {
			version = getPackageManager().getPackageInfo(getPackageName(), 0).versionName;
		} catch (PackageManager.NameNotFoundException e) {
		}
		TextView aboutText = new TextView(this);
		aboutText.setText(getString(R.string.app_name) + " " + version);
		setContentView(aboutText);
	}
}
