/*
 * Tests the downloads settings screen against a local stub server under Robolectric. It covers a
 * translation check when the server fails, a cancelled and then a completed translation import,
 * fetching and deleting a reader's audio files, fetching handwriting images, and refusing every
 * fetch without a network. Server failure and a held fetch are staged by swapping the JVM-wide
 * ProxySelector, and each swap is undone in a finally block. Services the screen starts are built
 * and run by hand until they stop themselves, and the files they leave under the app's
 * external-storage folder are then counted.
 */
package net.daltafen.android;

import static net.daltafen.android.AppHost.answer;
import static net.daltafen.android.AppHost.click;
import static net.daltafen.android.AppHost.idle;
import static net.daltafen.android.AppHost.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.NotificationManager;
import android.app.ProgressDialog;
import android.app.Service;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.net.ConnectivityManager;
import android.os.Environment;
import android.support.v4.widget.DrawerLayout;
import android.view.Gravity;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.TextView;

import me.zenvolix.and.AnaTabEkrani;
import net.daltafen.android.DaltafenKuranUygulamasi.Prefs;
import net.daltafen.android.activities.IndirmeAyarlari;
import net.daltafen.android.utils.EnvDataBaseHelper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.InetAddress;
import java.net.Proxy;
import java.net.ProxySelector;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketAddress;
import java.net.URI;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CountDownLatch;

@RunWith(RobolectricTestRunner.class)
public class DownloadsTest {

	/**
	 * Every fetched file lands under this folder, which sits in external storage and whose free
	 * space AppHost.prepare registers.
	 */
	private static File home() {
		return new File(Environment.getExternalStorageDirectory(), "Daltafen");
	}

	/**
	 * Right-drawer row 1 starts the downloads activity. Robolectric only records the intent, so
	 * the activity is built from it here.
	 */
	private static IndirmeAyarlari openDownloads(AnaTabEkrani main) {
		click(main.findViewById(R.id.right_drawer), 1);
		Intent intent = shadowOf(main).getNextStartedActivity();
		IndirmeAyarlari downloads = Robolectric.buildActivity(IndirmeAyarlari.class, intent).setup().get();
		// Setting shown makes AppHost.idle draw this window, so its drawers and animations move
		// on.
		AppHost.shown = downloads;
		waitFor(() -> downloads.findViewById(R.id.oplist) != null);
		return downloads;
	}

	/** Runs the service that the screen asked for, as the host does, until it stops itself. */
	private static <T extends Service> void runService(Context screen, Class<T> type) {
		// Takes the service intent the screen recorded, checks that it names the expected class,
		// and runs one start command on a freshly created service.
		Intent intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
		assertEquals(type.getName(), intent.getComponent().getClassName());
		ServiceController<T> service = Robolectric.buildService(type, intent).create().startCommand(0, 1);
		// Idles for up to four minutes of real time until the service calls stopSelf; taking any
		// longer fails the test.
		for (long end = System.currentTimeMillis() + 240000; !shadowOf(service.get()).isStoppedBySelf(); ) {
			assertTrue("the service did not end", System.currentTimeMillis() < end);
			idle(100);
		}
	}

	private static int files(File folder, String ending) {
		String[] names = folder.list((d, n) -> n.endsWith(ending));
		// list returns null when the folder does not exist, which counts as zero files.
		return names == null ? 0 : names.length;
	}

	/** Lists the translations the server offers and ticks the first one. */
	private static ViewGroup tickNewTranslation(IndirmeAyarlari downloads) {
		click(downloads.findViewById(R.id.oplist), 0);
		// The checkbox container appears only after the server's list has arrived.
		waitFor(() -> downloads.findViewById(R.id.display_translator_linlay) != null);
		ViewGroup boxes = downloads.findViewById(R.id.display_translator_linlay);
		((CheckBox) boxes.getChildAt(0)).setChecked(true);
		return boxes;
	}

	@Test
	public void translationDownloadedImportedAndShown() throws IOException {
		StubServer.start();
		AnaTabEkrani main = AppHost.start().get();
		IndirmeAyarlari downloads = openDownloads(main);

		// The server fails to give its list: the check ends and finds nothing new.
		ServerSocket failing = new ServerSocket(0, 5, InetAddress.getLoopbackAddress());
		new Thread(() -> {
			while (true) {
				try (Socket socket = failing.accept()) {
					BufferedReader request = new BufferedReader(new InputStreamReader(socket.getInputStream()));
					// Reads the request headers up to the blank line before answering, so the
					// client gets a complete response.
					for (String line; (line = request.readLine()) != null && !line.isEmpty(); ) {
					}
					socket.getOutputStream().write("HTTP/1.0 500 Hata\r\n\r\n".getBytes());
				} catch (IOException e) {
					// Closing the server socket makes accept throw, which ends this thread.
					return;
				}
			}
		}).start();
		ProxySelector direct = ProxySelector.getDefault();
		// Every URL goes through the failing socket as an HTTP proxy, so each of the app's
		// requests gets the 500 answer.
		ProxySelector.setDefault(new ProxySelector() {
			@Override
			public List<Proxy> select(URI uri) {
				return Collections.singletonList(new Proxy(Proxy.Type.HTTP, failing.getLocalSocketAddress()));
			}

			@Override
			public void connectFailed(URI uri, SocketAddress address, IOException e) {
			}
		});
		try {
			click(downloads.findViewById(R.id.oplist), 0);
			waitFor(() -> downloads.getString(R.string.no_new_meal_to_download).equals(ShadowToast.getTextOfLatestToast()));
			// The check's progress dialog must be gone once the toast shows.
			assertFalse(ShadowAlertDialog.getLatestAlertDialog().isShowing());
		} finally {
			// The default selector is restored even if the wait fails, because the whole JVM and
			// later tests share it.
			ProxySelector.setDefault(direct);
			failing.close();
		}

		ViewGroup boxes = tickNewTranslation(downloads);
		// The stub server offers exactly one translation.
		assertEquals(1, boxes.getChildCount());
		assertEquals("Örnek Meal (tr)", ((CheckBox) boxes.getChildAt(0)).getText().toString());

		// İptal pressed while the translation is fetched (the fetch is held until then): nothing
		// is imported.
		CountDownLatch fetching = new CountDownLatch(1);
		CountDownLatch cancelled = new CountDownLatch(1);
		ProxySelector.setDefault(new ProxySelector() {
			@Override
			public List<Proxy> select(URI uri) {
				// Only the translation file's request is held: select blocks the app's fetch
				// thread until cancel has been pressed. Other URLs pass straight through.
				if (uri.getPath().endsWith("OrnekMeal.txt")) {
					fetching.countDown();
					try {
						cancelled.await();
					} catch (InterruptedException e) {
						throw new AssertionError(e);
					}
				}
				return direct.select(uri);
			}

			@Override
			public void connectFailed(URI uri, SocketAddress address, IOException e) {
			}
		});
		try {
			downloads.findViewById(R.id.translatorsokbutton).performClick();
			waitFor(() -> fetching.getCount() == 0);
			// Cancel is this dialog's positive button. Releasing the held fetch afterwards lets
			// the worker carry on and see the cancel.
			answer(DialogInterface.BUTTON_POSITIVE);
			cancelled.countDown();
			ProgressDialog progress = (ProgressDialog) ShadowAlertDialog.getLatestAlertDialog();
			// The end is read from the progress dialog's message, which shows the completed text
			// even after a cancel.
			waitFor(() -> downloads.getString(R.string.meal_download_import_completed).equals(shadowOf(progress).getMessage().toString()));
		} finally {
			ProxySelector.setDefault(direct);
		}
		EnvDataBaseHelper db = new EnvDataBaseHelper();
		// After the cancel, neither the translation's table nor its row in mealler may exist.
		assertEquals(0, db.getDb().rawQuery("select * from sqlite_master where name = 'OrnekMeal'", null).getCount());
		assertEquals(0, db.getDb().rawQuery("select * from mealler where tablo_adi = 'OrnekMeal'", null).getCount());
		db.close();

		tickNewTranslation(downloads);
		downloads.findViewById(R.id.translatorsokbutton).performClick();
		// A finished import makes the new translation the display translator.
		waitFor(() -> Prefs.getTranslator(Prefs.TranslatorKey.DISPLAY_TRANSLATOR).contains("OrnekMeal"));
		db = new EnvDataBaseHelper();
		Cursor c = db.getDb().rawQuery("select count(*) from OrnekMeal", null);
		c.moveToFirst();
		// The import holds one row per ayet, 6236 in all, the sum of AYET_COUNT_PER_SURE.
		assertEquals(6236, c.getInt(0));
		assertEquals(1, db.getDb().rawQuery("select * from mealler where tablo_adi = 'OrnekMeal' and dosya_adi = 'OrnekMeal.txt'", null).getCount());
		db.close();

		// The main window is drawn again before the imported translation is read there.
		AppHost.shown = main;
		SearchTest.openById(main, "2.5");
		TextView meal = ReadingTest.viewWithTag(ReadingTest.page(main), "OrnekMeal_2.5");
		assertTrue(meal.getText().toString().startsWith("\nÖrnek Meal:\n2.5 - Örnek meal 2.5: "));
	}

	@Test
	public void readerFilesFetchedListedAndDeleted() {
		StubServer.start();
		AnaTabEkrani main = AppHost.start().get();
		IndirmeAyarlari downloads = openDownloads(main);
		DrawerLayout drawer = downloads.findViewById(R.id.settings_drawer_layout);
		// Row 1 asks for confirmation and then opens the right drawer with the readers the server
		// offers.
		click(downloads.findViewById(R.id.oplist), 1);
		answer(DialogInterface.BUTTON_POSITIVE);
		waitFor(() -> drawer.isDrawerOpen(Gravity.END));
		ListView readers = downloads.findViewById(R.id.settings_right_drawer);
		assertEquals(2, readers.getAdapter().getCount());
		assertTrue(readers.getAdapter().getItem(0).toString().startsWith("ornekokuyucu (Örnek Okuyucu)"));
		click(readers, 0);
		runService(downloads, net.daltafen.android.services.HatimIndirmeServisi.class);
		File reader = new File(home(), "mp3/ayet/ornekokuyucu");
		assertEquals(7 + 5 + 6, files(reader, ".mp3"));
		// The last ayet's file must hold real downloaded content of more than 1024 bytes.
		assertTrue(new File(reader, "114.6.mp3").length() > 1024);

		click(downloads.findViewById(R.id.oplist), 3);
		waitFor(() -> drawer.isDrawerOpen(Gravity.END));
		ListView folders = downloads.findViewById(R.id.settings_right_drawer);
		int row = 0;
		// Finds the reader's row by name, because the folder list may also hold other readers.
		while (!folders.getAdapter().getItem(row).toString().startsWith("ornekokuyucu")) {
			row++;
		}
		click(folders, row);
		answer(DialogInterface.BUTTON_POSITIVE);
		runService(downloads, net.daltafen.android.services.HatimSilmeServisi.class);
		// The deletion and its toast can finish after the service stops, so both are awaited.
		waitFor(() -> files(reader, ".mp3") == 0);
		waitFor(() -> RuntimeEnvironment.getApplication().getString(R.string.delete_completed).equals(ShadowToast.getTextOfLatestToast()));
	}

	@Test
	public void handwritingFetched() {
		StubServer.start();
		AnaTabEkrani main = AppHost.start().get();
		IndirmeAyarlari downloads = openDownloads(main);
		click(downloads.findViewById(R.id.oplist), 2);
		answer(DialogInterface.BUTTON_POSITIVE);
		runService(downloads, net.daltafen.android.services.HatIndirmeServisi.class);
		// Handwriting images are saved as GIFs under the default folder, in the same number as the
		// reader's audio files.
		assertEquals(7 + 5 + 6, files(new File(home(), "images/hats/default"), ".gif"));
		// The stopped service leaves no notification behind.
		assertEquals(0, shadowOf((NotificationManager) downloads.getSystemService(Context.NOTIFICATION_SERVICE)).size());
	}

	@Test
	public void withoutConnectionNothingIsFetched() {
		AnaTabEkrani main = AppHost.start().get();
		IndirmeAyarlari downloads = openDownloads(main);
		ConnectivityManager cm = (ConnectivityManager) downloads.getSystemService(Context.CONNECTIVITY_SERVICE);
		// With no active network, each fetch row must show the no-connection toast and start no
		// service.
		shadowOf(cm).setActiveNetworkInfo(null);
		String noConnection = downloads.getString(R.string.no_connection);
		click(downloads.findViewById(R.id.oplist), 0);
		assertEquals(noConnection, ShadowToast.getTextOfLatestToast());
		for (int row = 1; row <= 2; row++) {
			// Clears earlier toasts so each row's toast is checked on its own.
			ShadowToast.reset();
			click(downloads.findViewById(R.id.oplist), row);
			answer(DialogInterface.BUTTON_POSITIVE);
			assertEquals(noConnection, ShadowToast.getTextOfLatestToast());
		}
		assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService());
		assertFalse(new File(home(), "mp3/ayet/ornekokuyucu").exists());

		// With no reader folder on disk there is nothing to delete.
		assertTrue(new File(home(), "mp3/ayet/varsayilan").delete() && new File(home(), "mp3/ayet").delete());
		click(downloads.findViewById(R.id.oplist), 3);
		DrawerLayout drawer = downloads.findViewById(R.id.settings_drawer_layout);
		waitFor(() -> drawer.isDrawerOpen(Gravity.END));
		// With the folders gone, the delete row's drawer must list no readers.
		assertEquals(0, ((ListView) downloads.findViewById(R.id.settings_right_drawer)).getAdapter().getCount());
	}
}
