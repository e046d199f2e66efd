/*
 * Robolectric tests for the favourites screen, built on the AppHost helpers and the reading-screen
 * helpers. An ayet is added from the reading screen's long-press menu into a newly named folder.
 * The first test checks the written .fav file, the list row, and that tapping the row brings the
 * reader back. The second test works through the folder's long-press menu rows by index, including
 * a backup that fails while the temp folder is missing. typeName, row and saveInHome are
 * package-visible because NotesTest drives the same naming dialog and save-as screen.
 */
package net.daltafen.android;

import static net.daltafen.android.AppHost.answer;
import static net.daltafen.android.AppHost.click;
import static net.daltafen.android.AppHost.idle;
import static net.daltafen.android.AppHost.longPressRow;
import static net.daltafen.android.AppHost.top;
import static net.daltafen.android.AppHost.waitFor;
import static net.daltafen.android.ReadingTest.choose;
import static net.daltafen.android.ReadingTest.openSure;
import static net.daltafen.android.ReadingTest.page;
import static net.daltafen.android.ReadingTest.viewWithTag;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.database.Cursor;
import android.os.Environment;
import android.support.v4.view.ViewPager;
import android.widget.EditText;
import android.widget.ListView;

import me.zenvolix.and.AnaTabEkrani;
import net.daltafen.android.activities.Favourites;
import net.daltafen.android.activities.PlayAndDisplay;
import net.daltafen.android.activities.SaveAsFile;
import net.daltafen.android.utils.EnvDataBaseHelper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.File;
import java.io.FileInputStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

@RunWith(RobolectricTestRunner.class)
public class FavouritesTest {

	/**
	 * Every favourites path the tests check is built from this folder under Robolectric's external
	 * storage, so it must match where the app writes .fav files.
	 */
	static File root() {
		return new File(Environment.getExternalStorageDirectory(), "Daltafen/favourites");
	}

	/** Answers the open dialog that asks for a name. */
	static void typeName(String name) {
		// The dialog can appear after the triggering click returns, so this waits until it is
		// showing and input() finds a field. A null from input() counts as not ready yet. It needs
		// a naming dialog to have been requested first, or the wait never succeeds.
		waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null && ShadowAlertDialog.getLatestAlertDialog().isShowing()
				&& input() != null);
		EditText input = input();
		input.setText(name);
		answer(DialogInterface.BUTTON_POSITIVE);
	}

	/** The field of the dialog on top, alone or in a layout of its own. */
	private static EditText input() {
		// getView is the custom view given to the dialog. When that view is a layout, only its
		// first child is tried, so the field has to come first in the layout. In every other case
		// the method returns null.
		android.view.View view = shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getView();
		if (view instanceof android.view.ViewGroup && ((android.view.ViewGroup) view).getChildCount() > 0) {
			view = ((android.view.ViewGroup) view).getChildAt(0);
		}
		return view instanceof EditText ? (EditText) view : null;
	}

	static int row(ListView list, String startsWith) {
		// The scan compares each adapter item's toString by prefix and returns the first match.
		// When two rows share a prefix, the earlier one wins.
		for (int i = 0; i < list.getAdapter().getCount(); i++) {
			if (list.getAdapter().getItem(i).toString().startsWith(startsWith)) {
				return i;
			}
		}
		// When nothing matches, the test fails with the prefix in the message rather than going on
		// with -1.
		throw new AssertionError("no row " + startsWith);
	}

	/** In the save-as screen, goes into the app's home folder and saves there. */
	static void saveInHome(AnaTabEkrani main) {
		// The tree is only inflated once SaveAsFile is on top, so the lookup waits for both.
		// Tapping the "Daltafen" row picks the home folder, and new_item confirms the save. The
		// 200 ms idle gives the write time to finish before callers look at the file.
		waitFor(() -> top(main) instanceof SaveAsFile && main.findViewById(R.id.tree_structure) != null);
		ListView places = main.findViewById(R.id.tree_structure);
		click(places, row(places, "Daltafen"));
		main.findViewById(R.id.new_item).performClick();
		idle(200);
	}

	/** Adds ayet 2.3 from the reading screen into a new folder "Dualar". */
	private static AnaTabEkrani addAyet() {
		AnaTabEkrani main = AppHost.start().get();
		openSure(main, 2);
		// The long-press menu row add_to_fav, on the translation view of ayet 2.3, opens the
		// favourites screen in add mode.
		choose(viewWithTag(page(main), "Diyanet_2.3"), main.getString(R.string.add_to_fav));
		waitFor(() -> top(main) instanceof Favourites && main.findViewById(R.id.tree_structure) != null);
		main.findViewById(R.id.new_folder).performClick();
		typeName("Dualar");
		ListView list = main.findViewById(R.id.tree_structure);
		// Clicking the new folder's row selects it, and that selection enables new_item. The
		// assertion checks this order before the add is pressed.
		click(list, row(list, "Dualar"));
		assertTrue(main.findViewById(R.id.new_item).isEnabled());
		main.findViewById(R.id.new_item).performClick();
		idle(100);
		return main;
	}

	@Test
	public void ayetAddedIntoANewFolderListedAndOpened() throws Exception {
		AnaTabEkrani main = addAyet();
		// The file name joins the caption of the ayet and its number inside the chosen folder.
		File fav = new File(root(), "Dualar/Bakara Suresi 3.fav");
		EnvDataBaseHelper db = new EnvDataBaseHelper();
		// The translation text is read straight from the database, so the expected file content
		// does not depend on what the screen shows.
		Cursor c = db.getDb().rawQuery("select ana_metin from Diyanet where tr_no = '2.3'", null);
		c.moveToFirst();
		String meal = c.getString(0);
		db.close();
		String content = new String(Files.readAllBytes(fav.toPath()), "UTF-8");
		// The content is "2.3:" followed by at most the first 120 characters. A 300-character text
		// keeps characters 0 to 119, and a 90-character text is kept whole.
		assertEquals("2.3:" + meal.substring(0, Math.min(120, meal.length())), content);
		// Once the add is done, new_item is disabled again.
		assertFalse(main.findViewById(R.id.new_item).isEnabled());
		ListView list = main.findViewById(R.id.tree_structure);
		int i = row(list, "Bakara Suresi 3");
		// The row label has to carry the start of the text. substring(0, 20) assumes the
		// translation has at least 20 characters.
		assertTrue(list.getAdapter().getItem(i).toString().contains(meal.substring(0, 20)));

		click(list, i);
		waitFor(() -> top(main) instanceof PlayAndDisplay && page(main) != null);
		// The reader opens on pager index 2 with the 2.3 view on that page.
		assertEquals(2, ((ViewPager) main.findViewById(R.id.env_pager)).getCurrentItem());
		assertNotNull(viewWithTag(page(main), "2.3"));
	}

	@Test
	public void folderShowsAllRenamesBacksUpAndDeletes() throws Exception {
		AnaTabEkrani main = addAyet();
		ListView list = main.findViewById(R.id.tree_structure);
		click(list, 0);
		// The last argument of longPressRow is the menu row. Row 0 here opens the whole folder in
		// the reader.
		longPressRow(list, row(list, "Dualar"), 0);
		waitFor(() -> top(main) instanceof PlayAndDisplay && page(main) != null);
		assertNotNull(viewWithTag(page(main), "2.3"));
		main.onBackPressed();
		waitFor(() -> top(main) instanceof Favourites);

		list = main.findViewById(R.id.tree_structure);
		// Menu row 1 renames the folder. The wait is over once the .fav file exists under the new
		// folder name.
		longPressRow(list, row(list, "Dualar"), 1);
		typeName("Ezberler");
		waitFor(() -> new File(root(), "Ezberler/Bakara Suresi 3.fav").isFile());

		// Without the temp folder the backup fails, and no save screen opens.
		File temp = new File(Environment.getExternalStorageDirectory(), "Daltafen/temp");
		// File.delete only removes an empty directory, so this assertion also proves that temp
		// existed and was empty.
		assertTrue(temp.delete());
		longPressRow(list, row(list, "Ezberler"), 3);
		waitFor(() -> main.getString(R.string.back_up_failed).equals(ShadowToast.getTextOfLatestToast()));
		// The failed backup leaves the favourites screen on top, with no save screen opened.
		assertTrue(top(main) instanceof Favourites);
		// temp is created again so that the retry on menu row 3 can succeed.
		assertTrue(temp.mkdir());

		longPressRow(list, row(list, "Ezberler"), 3);
		saveInHome(main);
		// Exactly one zip has to appear in the home folder. Its name must not carry a doubled
		// extension or a colon.
		File[] zips = new File(Environment.getExternalStorageDirectory(), "Daltafen").listFiles((d, n) -> n.endsWith(".zip"));
		assertEquals(1, zips.length);
		assertFalse(zips[0].getName(), zips[0].getName().endsWith(".zip.zip") || zips[0].getName().contains(":"));
		List<String> entries = new ArrayList<>();
		try (ZipInputStream zip = new ZipInputStream(new FileInputStream(zips[0]))) {
			// Entry names keep the folder prefix, so the archive holds the folder and not only
			// loose files.
			for (ZipEntry e; (e = zip.getNextEntry()) != null; ) {
				entries.add(e.getName());
			}
		}
		assertTrue(entries.toString(), entries.contains("Ezberler/Bakara Suresi 3.fav"));

		main.onBackPressed();
		waitFor(() -> top(main) instanceof Favourites);
		list = main.findViewById(R.id.tree_structure);
		// Menu row 2 deletes the folder once the confirmation is answered positively.
		longPressRow(list, row(list, "Ezberler"), 2);
		answer(DialogInterface.BUTTON_POSITIVE);
		assertFalse(new File(root(), "Ezberler").exists());
	}
}
