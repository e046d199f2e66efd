/*
 * Drives the reading screen's dictionary panel and bookmarks under Robolectric. The helpers query
 * the app's databases directly to pick a word that has, or lacks, a dictionary entry. They then
 * long-press that word's glyphs so the screen's own offset lookup finds it, and tap views through
 * the window as a finger would. The tests check that the toast, the panel text and the
 * related-ayet list agree with the database. They also check that bookmarks sort, reopen on the
 * page holding their ayet for different page sizes, and disappear from both the list and the table
 * when deleted.
 */
package net.daltafen.android;

import static net.daltafen.android.AppHost.answer;
import static net.daltafen.android.AppHost.click;
import static net.daltafen.android.AppHost.idle;
import static net.daltafen.android.AppHost.top;
import static net.daltafen.android.AppHost.waitFor;
import static net.daltafen.android.ReadingTest.choose;
import static net.daltafen.android.ReadingTest.openSure;
import static net.daltafen.android.ReadingTest.page;
import static net.daltafen.android.ReadingTest.viewWithTag;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.DialogInterface;
import android.database.Cursor;
import android.os.SystemClock;
import android.support.v4.view.ViewPager;
import android.support.v4.widget.DrawerLayout;
import android.view.Gravity;
import android.text.Layout;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import me.zenvolix.and.AnaTabEkrani;
import me.zenvolix.and.EnvDragLayout2;
import net.daltafen.android.activities.BookMarks;
import net.daltafen.android.activities.DisplayCuzMenu;
import net.daltafen.android.activities.DisplayHatimMenu;
import net.daltafen.android.activities.PlayAndDisplay;
import net.daltafen.android.activities.SearchResults;
import net.daltafen.android.utils.EnvDataBaseHelper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class DictionaryBookmarksTest {

	/** The first word position of an ayet in 2.1..2.5 that has, or lacks, a dictionary entry. */
	private static String[] wordOnFirstPage(boolean withEntry) {
		// Database 3 holds the word-to-index and dictionary tables, and the default database holds
		// the Arabic text. Both are closed in the finally block whether or not a word is found.
		EnvDataBaseHelper db3 = new EnvDataBaseHelper(3);
		EnvDataBaseHelper db = new EnvDataBaseHelper();
		try {
			for (int ayet = 1; ayet <= 5; ayet++) {
				Cursor text = db.getDb().rawQuery("select ana_metin from arabic_text where tr_no = ?", new String[] { "2." + ayet });
				text.moveToFirst();
				// Words are split on single spaces, so position p counts words the same way as the
				// index walk in lookUp.
				String[] words = text.getString(0).split(" ");
				for (int p = 1; p <= words.length; p++) {
					Cursor c = db3.getDb().rawQuery("select word_index from word_to_index where word_id = ?",
							new String[] { "2." + ayet + "." + p });
					// moveToFirst is true only when the word id has a row. The first word whose
					// presence matches withEntry is therefore returned. For an entry, the third
					// element is its word_index; otherwise it is null.
					if (c.moveToFirst() == withEntry) {
						return new String[] { "2." + ayet, String.valueOf(p), withEntry ? c.getString(0) : null };
					}
				}
			}
		} finally {
			db3.close();
			db.close();
		}
		// Reached only when none of the five ayets holds such a word, meaning the data does not
		// suit this test.
		throw new AssertionError("no such word in the sample");
	}

	/** Long-presses word p (1-based) of an Arabic ayet and picks the dictionary row. */
	private static void lookUp(AnaTabEkrani main, String ayet, int p) {
		TextView arabic = viewWithTag(page(main), ayet);
		String text = arabic.getText().toString();
		int index = 0;
		// Skips p - 1 spaces to reach the start offset of word p. For p = 3 in "a bc def", index
		// goes 0, then 2, then 5.
		for (int i = 1; i < p; i++) {
			index = text.indexOf(' ', index) + 1;
		}
		// end is one past the word's last character, found by cutting the rest of the text at the
		// next space.
		int end = index + text.substring(index).split(" ")[0].length();
		// Touches where the screen's own offset lookup lands inside the word.
		Layout layout = arabic.getLayout();
		int line = layout.getLineForOffset(index);
		float x = 0;
		// Steps x one pixel at a time until the layout maps it to an offset inside the word. This
		// works whichever direction the line runs in. If no pixel matches, x stops at the view's
		// width.
		while (x < arabic.getWidth() && !(layout.getOffsetForHorizontal(line, x) >= index && layout.getOffsetForHorizontal(line, x) <= end)) {
			x++;
		}
		// A point just below the top of the word's line, shifted down by the padding above the
		// text, so the touch falls on that line.
		float y = layout.getLineTop(line) + 2 + arabic.getTotalPaddingTop();
		long now = SystemClock.uptimeMillis();
		arabic.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, y, 0));
		// The press is held for 900 ms of host time so the view treats it as a long press before
		// the up event arrives.
		idle(900);
		arabic.dispatchTouchEvent(MotionEvent.obtain(now, SystemClock.uptimeMillis(), MotionEvent.ACTION_UP, x, y, 0));
		// The long press opens a list dialog. Its first row must be the dictionary action, and
		// clicking that row starts the lookup.
		ListView rows = ShadowAlertDialog.getLatestAlertDialog().getListView();
		assertTrue(rows.getAdapter().getItem(0).toString().startsWith(main.getString(R.string.show_in_dictionary)));
		rows.performItemClick(null, 0, 0);
		idle(300);
	}

	/** Touches a view's centre as a finger does, down and up through the window. */
	private static void tap(AnaTabEkrani main, View view) {
		int[] at = new int[2];
		view.getLocationInWindow(at);
		float x = at[0] + view.getWidth() / 2f;
		float y = at[1] + view.getHeight() / 2f;
		long now = SystemClock.uptimeMillis();
		// Dispatching through the decor view lets the touch reach whatever view lies at that
		// point, as a real finger's touch would.
		View window = main.getWindow().getDecorView();
		window.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, y, 0));
		// The up event is stamped 50 ms after the down, short enough to count as a tap rather than
		// a long press.
		window.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, x, y, 0));
		idle(300);
	}

	@Test
	public void wordEntryShownUnknownWordToastRelatedAyetsListedAndOpened() {
		AnaTabEkrani main = AppHost.start().get();
		openSure(main, 2);
		String[] unknown = wordOnFirstPage(false);
		lookUp(main, unknown[0], Integer.parseInt(unknown[1]));
		// The word without an entry must raise the cannot-find toast instead of filling the panel.
		waitFor(() -> main.getString(R.string.cannot_find_in_dictionary).equals(ShadowToast.getTextOfLatestToast()));

		String[] known = wordOnFirstPage(true);
		lookUp(main, known[0], Integer.parseInt(known[1]));
		TextView entry = main.findViewById(R.id.dictionary_view_main_content);
		EnvDragLayout2 panel = main.findViewById(R.id.env_drag_layout);
		// The panel is filled and slid open after the click, so the test waits for the text, the
		// full size and the visibility together.
		waitFor(() -> entry.getText().length() > 0 && panel.isMaximized() && panel.isViewOnDisplay());
		EnvDataBaseHelper db3 = new EnvDataBaseHelper(3);
		// The expected content and the list of related words are read using the same word_index
		// the app looks up.
		Cursor c = db3.getDb().rawQuery("select d.content, i.words from dictionary_content d, index_to_word i "
				+ "where d.word_index = ? and i.word_index = d.word_index", new String[] { known[2] });
		c.moveToFirst();
		assertEquals(c.getString(0), entry.getText().toString());
		java.util.Set<String> ayets = new java.util.LinkedHashSet<>();
		// Related words are joined by '|', and each ends in a word position. Dropping the last
		// dotted part turns "2.5.3" into ayet "2.5". The LinkedHashSet keeps first-seen order and
		// drops repeats.
		for (String word : c.getString(1).split("\\|")) {
			ayets.add(word.substring(0, word.lastIndexOf('.')));
		}
		db3.close();

		tap(main, main.findViewById(R.id.close_dictionary));
		// Closing the panel must both hide it and clear its text.
		waitFor(() -> panel.getVisibility() == View.GONE && entry.getText().length() == 0);

		lookUp(main, known[0], Integer.parseInt(known[1]));
		waitFor(() -> entry.getText().length() > 0 && panel.isMaximized() && panel.isViewOnDisplay());
		tap(main, main.findViewById(R.id.show_related_ayets));
		waitFor(() -> panel.getVisibility() == View.GONE);
		waitFor(() -> top(main) instanceof SearchResults && main.findViewById(R.id.oplist) != null);
		ListView results = main.findViewById(R.id.oplist);
		// One result row is expected for each distinct ayet, not for each related word.
		assertEquals(ayets.size(), results.getAdapter().getCount());
		String first = ayets.iterator().next();
		waitFor(() -> results.getChildCount() > 0);
		View row = results.getChildAt(0);
		long now = SystemClock.uptimeMillis();
		// The row first gets a down event and then its click, the order in which a real tap
		// delivers them.
		row.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 5, 5, 0));
		row.performClick();
		waitFor(() -> top(main) instanceof PlayAndDisplay && page(main) != null);
		// The opened page must hold the first related ayet, whose Arabic view is tagged with its
		// bare id.
		assertTrue(viewWithTag(page(main), first) != null);
	}

	@Test
	public void bookmarksAddedListedSortedOpenedOnTheirPageAndDeleted() {
		AnaTabEkrani main = AppHost.start().get();
		openSure(main, 2);
		// Bookmarks 2.3 and then 2.1 on the first page, through the translation views, whose tags
		// carry the translator prefix.
		for (String ayet : new String[] { "2.3", "2.1" }) {
			choose(viewWithTag(page(main), "Diyanet_" + ayet), main.getString(R.string.add_bookmark));
		}
		ViewPager pager = main.findViewById(R.id.env_pager);
		// Moves to the second page without animation and bookmarks 2.7 there, so the three
		// bookmarks span two pages.
		pager.setCurrentItem(1, false);
		waitFor(() -> page(main) != null && viewWithTag(page(main), "Diyanet_2.7") != null);
		choose(viewWithTag(page(main), "Diyanet_2.7"), main.getString(R.string.add_bookmark));
		assertEquals(main.getString(R.string.added_to_bookmarks), ShadowToast.getTextOfLatestToast());

		main.onBackPressed();
		waitFor(() -> main.findViewById(R.id.showBookmarksButton) != null);
		openBookmarks(main);
		ListView rows = main.findViewById(R.id.oplist);
		// The default order puts the newest bookmark, 2.7, first. Sorting by sure puts 2.1 first,
		// and sorting back by date puts the oldest, 2.3, last.
		assertEquals(3, rows.getAdapter().getCount());
		assertTrue(rows.getAdapter().getItem(0).toString().startsWith("Bakara Suresi 7"));
		main.findViewById(R.id.sort_by_sure).performClick();
		assertTrue(rows.getAdapter().getItem(0).toString().startsWith("Bakara Suresi 1"));
		main.findViewById(R.id.sort_by_date).performClick();
		assertTrue(rows.getAdapter().getItem(2).toString().startsWith("Bakara Suresi 3"));

		// 2.7 is the seventh ayet of the sure, at offset 6, so it must open on page 6 / perPage:
		// page 1 for five ayets per page and page 0 for ten.
		for (int perPage : new int[] { 5, 10 }) {
			DaltafenKuranUygulamasi.Prefs.updateAyetPerPage(perPage);
			click(main.findViewById(R.id.oplist), 0);
			waitFor(() -> top(main) instanceof PlayAndDisplay && page(main) != null);
			assertEquals(6 / perPage, ((ViewPager) main.findViewById(R.id.env_pager)).getCurrentItem());
			assertTrue(viewWithTag(page(main), "Diyanet_2.7") != null);
			main.onBackPressed();
			waitFor(() -> main.findViewById(R.id.showBookmarksButton) != null);
			openBookmarks(main);
		}

		rows = main.findViewById(R.id.oplist);
		// Long-pressing row 0 and picking menu item 0 asks for confirmation. The positive answer
		// must remove the bookmark from both the list and the bookmarks table of database 2.
		AppHost.longPressRow(rows, 0, 0);
		answer(DialogInterface.BUTTON_POSITIVE);
		assertEquals(2, rows.getAdapter().getCount());
		EnvDataBaseHelper db2 = new EnvDataBaseHelper(2);
		assertEquals(2, db2.getDb().rawQuery("select * from bookmarks", null).getCount());
		db2.close();
	}

	@Test
	public void cuzBookmarkOpensOnThePageOfItsAyet() {
		AnaTabEkrani main = AppHost.start().get();
		// Set before the cüz is opened, so its reading page is built with ten ayets per page.
		DaltafenKuranUygulamasi.Prefs.updateAyetPerPage(10);
		// Drawer row 1 opens the hatim menu but leaves the drawer open, so the drawer is closed
		// before the list below is tapped.
		click(main.findViewById(R.id.left_drawer), 1);
		waitFor(() -> top(main) instanceof DisplayHatimMenu);
		DrawerLayout drawer = main.findViewById(R.id.drawer_layout);
		drawer.closeDrawers();
		waitFor(() -> !drawer.isDrawerVisible(Gravity.LEFT));
		click(main.findViewById(R.id.oplist), 0);
		waitFor(() -> top(main) instanceof DisplayCuzMenu);
		click(main.findViewById(R.id.oplist), 0);
		ReadingTest.shown(main);
		// 2.3 is the tenth ayet of the first cuz, the last one of its first page.
		TextView arabic = viewWithTag(page(main), "2.3");
		long now = SystemClock.uptimeMillis();
		// A press held for 900 ms at the view's corner opens the ayet's action menu, from which
		// the bookmark is added.
		arabic.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 5, 5, 0));
		idle(900);
		arabic.dispatchTouchEvent(MotionEvent.obtain(now, SystemClock.uptimeMillis(), MotionEvent.ACTION_UP, 5, 5, 0));
		ReadingTest.pick(main.getString(R.string.add_bookmark));
		assertEquals(main.getString(R.string.added_to_bookmarks), ShadowToast.getTextOfLatestToast());
		main.onBackPressed();
		waitFor(() -> top(main) instanceof DisplayCuzMenu);
		main.findViewById(R.id.showBookmarksButton).performClick();
		waitFor(() -> top(main) instanceof BookMarks && main.findViewById(R.id.oplist) != null);
		click(main.findViewById(R.id.oplist), 0);
		waitFor(() -> top(main) instanceof PlayAndDisplay && page(main) != null);
		// Opening the bookmark from the cüz menu must land on the first page, where 2.3 was added.
		assertEquals(0, ((ViewPager) main.findViewById(R.id.env_pager)).getCurrentItem());
		assertTrue(viewWithTag(page(main), "2.3") != null);
	}

	/**
	 * Presses translatorsokbutton when it is shown, otherwise showBookmarksButton, idling between
	 * presses until BookMarks is on top. The loop has no time limit of its own.
	 */
	private static void openBookmarks(AnaTabEkrani main) {
		while (!(top(main) instanceof BookMarks)) {
			if (main.findViewById(R.id.translatorsokbutton) != null) {
				main.findViewById(R.id.translatorsokbutton).performClick();
			} else if (main.findViewById(R.id.showBookmarksButton) != null) {
				main.findViewById(R.id.showBookmarksButton).performClick();
			}
			idle(300);
		}
		// The sort buttons arrive with the list, so callers can press them as soon as this
		// returns.
		waitFor(() -> main.findViewById(R.id.sort_by_sure) != null);
	}
}
