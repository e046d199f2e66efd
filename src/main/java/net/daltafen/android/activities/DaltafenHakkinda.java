/*
 * Shows the About screen and sets its title to the app name followed by a space and the installed
 * version name. If the package lookup fails, only the app name is shown, with no trailing space.
 */
package net.daltafen.android.activities;

import android.app.Activity;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.widget.TextView;

import net.daltafen.android.R;

/**
 * The About screen: the app's name, its version and what it offers.
 */
public class DaltafenHakkinda extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.daltafen_hakkinda);
		String version = "";
		try {
			version = " " + getPackageManager().getPackageInfo(getPackageName(), 0).versionName;
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}
		((TextView) findViewById(R.id.about_title)).setText(getString(R.string.app_name) + version);
	}
}
