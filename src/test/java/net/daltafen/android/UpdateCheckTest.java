/*
 * Robolectric tests of the update-notice check at start-up. The first start shows the first-time
 * message. A later start with the stub server running fetches the notice, shows it and sets
 * Prefs.lastShownUpdate to 1. A later start without a network shows the no-connection toast
 * instead.
 */
package net.daltafen.android;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.ConnectivityManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class UpdateCheckTest {

	@Test
	public void firstRunShowsNoticeLaterRunShowsUpdateFromServer() {
		StubServer.start();
		Context app = RuntimeEnvironment.getApplication();
		AppHost.start();
		assertEquals(app.getString(R.string.first_time_message), AppHost.dialogMessage());

		AppHost.start();
		// Gives the fetch from the stub server a second to finish before the dialog is read.
		AppHost.idle(1000);
		assertEquals("Yeni sürüm çıktı: örnek güncelleme duyurusu", AppHost.dialogMessage());
		assertEquals(1, DaltafenKuranUygulamasi.Prefs.lastShownUpdate);
	}

	@Test
	public void laterRunWithoutConnectionShowsToast() {
		AppHost.start();
		ConnectivityManager cm = (ConnectivityManager) RuntimeEnvironment.getApplication()
				.getSystemService(Context.CONNECTIVITY_SERVICE);
		// With no active network the second start cannot check the server, so it must show the
		// toast.
		shadowOf(cm).setActiveNetworkInfo(null);
		AppHost.start();
		assertEquals(RuntimeEnvironment.getApplication().getString(R.string.no_connection), ShadowToast.getTextOfLatestToast());
	}
}
