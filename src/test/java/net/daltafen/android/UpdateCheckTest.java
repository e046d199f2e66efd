package net.daltafen.android;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.net.ConnectivityManager;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class UpdateCheckTest {

	private static String latestDialogMessage() {
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		return ((TextView) dialog.findViewById(android.R.id.message)).getText().toString();
	}

	@Test
	public void firstRunShowsNoticeLaterRunShowsUpdateFromServer() {
		StubServer.start();
		Context app = RuntimeEnvironment.getApplication();
		AppHost.start();
		assertEquals(app.getString(R.string.first_time_message), latestDialogMessage());

		AppHost.start();
		AppHost.idle(1000);
		assertEquals("Yeni sürüm çıktı: örnek güncelleme duyurusu", latestDialogMessage());
		assertEquals(1, DaltafenKuranUygulamasi.Prefs.lastShownUpdate);
	}

	@Test
	public void laterRunWithoutConnectionShowsToast() {
		AppHost.start();
		ConnectivityManager cm = (ConnectivityManager) RuntimeEnvironment.getApplication()
				.getSystemService(Context.CONNECTIVITY_SERVICE);
		shadowOf(cm).setActiveNetworkInfo(null);
		AppHost.start();
		assertEquals(RuntimeEnvironment.getApplication().getString(R.string.no_connection), ShadowToast.getTextOfLatestToast());
	}
}
