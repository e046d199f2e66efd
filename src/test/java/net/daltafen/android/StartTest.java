/*
 * Robolectric tests of the app's start-up. One builds the launcher activity and checks that it
 * runs under DaltafenKuranUygulamasi and shows the app name. The other starts through AppHost and
 * checks the three database files under the Daltafen folder on external storage, the two update
 * flags, the tefsir_bookmarks table and the 114-row sure list. It then saves a bookmark, starts
 * again, overwrites daltafen2.sqlite and starts once more, so the later checks depend on that
 * order of steps.
 */
package net.daltafen.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.os.Environment;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import me.zenvolix.and.AnaTabEkrani;
import net.daltafen.android.activities.DaltafenKarsilama;
import net.daltafen.android.utils.EnvDataBaseHelper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.nio.file.Files;

@RunWith(RobolectricTestRunner.class)
public class StartTest {

	@Test
	public void launcherShowsWelcomeWithApplicationInForce() {
		DaltafenKarsilama splash = Robolectric.buildActivity(DaltafenKarsilama.class).create().get();
		assertTrue(RuntimeEnvironment.getApplication() instanceof DaltafenKuranUygulamasi);
		ViewGroup content = splash.findViewById(android.R.id.content);
		// The first child of the content frame is expected to be the TextView that shows the app
		// name.
		assertEquals(splash.getString(R.string.app_name), ((TextView) content.getChildAt(0)).getText().toString());
	}

	@Test
	public void startCopiesDatabasesUpdatesAndShowsSureList() throws Exception {
		AnaTabEkrani main = AppHost.start().get();
		File home = new File(Environment.getExternalStorageDirectory(), "Daltafen");
		for (String db : new String[] { "daltafen.sqlite", "daltafen2.sqlite", "daltafen3.sqlite" }) {
			assertTrue(db, new File(home, db).isFile());
		}
		assertTrue(DaltafenKuranUygulamasi.Prefs.version2UpdatesApplied);
		assertTrue(DaltafenKuranUygulamasi.Prefs.version53UpdatesApplied);
		EnvDataBaseHelper db2 = new EnvDataBaseHelper(2);
		// One matching row in sqlite_master, not zero, shows that the tefsir_bookmarks table
		// exists in database 2 after the updates.
		assertEquals(1, db2.getDb().rawQuery("select * from sqlite_master where name='tefsir_bookmarks'", null).getCount());
		db2.close();
		ListView list = main.findViewById(R.id.oplist);
		assertEquals(114, list.getAdapter().getCount());
		assertEquals("1. Fatiha Suresi", list.getAdapter().getItem(0).toString());

		// A second start finds the files in place, reaches the main screen again and backs up the
		// bookmark saved before it.
		ReadingTest.openSure(main, 2);
		ReadingTest.choose(ReadingTest.viewWithTag(ReadingTest.page(main), "Diyanet_2.3"), main.getString(R.string.add_bookmark));
		assertEquals(114, ((ListView) AppHost.start().get().findViewById(R.id.oplist)).getAdapter().getCount());

		// A start after db2 was overwritten with garbage restores it from that backup.
		Files.write(new File(home, "daltafen2.sqlite").toPath(), "garbage ".repeat(1000).getBytes());
		AppHost.start();
		db2 = new EnvDataBaseHelper(2);
		// The bookmark for ayet 2.3 was saved before the second start, so finding it shows
		// database 2 was rebuilt from the copy that start kept.
		assertEquals(1, db2.getDb().rawQuery("select * from bookmarks where ayet_id = '2.3'", null).getCount());
		db2.close();
	}
}
