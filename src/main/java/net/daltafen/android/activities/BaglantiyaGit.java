package net.daltafen.android.activities;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;

public class BaglantiyaGit extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Intent i = new Intent(Intent.ACTION_VIEW);
		// If no app can view the "URL" extra, the same intent is retried once with the "BackupUrl"
		// extra. A missing or empty backup, or one that no app views either, is silently skipped.
		try {
			i.setData(Uri.parse(getIntent().getStringExtra("URL")));
			startActivity(i);
		} catch (ActivityNotFoundException e) {
			String backupUrl = getIntent().getStringExtra("BackupUrl");
			if (!TextUtils.isEmpty(backupUrl)) {
				i.setData(Uri.parse(backupUrl));
				try {
					startActivity(i);
				} catch (ActivityNotFoundException ignored) {
				}
			}
		}
	}

}
