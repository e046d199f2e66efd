/*
 * Robolectric tests that drive the search screens through the main activity's own views and check
 * what they show against the bundled database. Each test opens a tab through AppHost, fills a
 * field and clicks a button. It then uses waitFor on top(main) until the expected activity is on
 * top, and only then reads the result list "oplist". idsHolding works out the expected matches
 * straight from the table with the same lowercasing or mark stripping, and logged counts rows in
 * search_logs to prove each search was recorded with its kind. openResult and openById are
 * package-visible so other tests can reach the reading screen through a search.
 */
package net.daltafen.android;

import static net.daltafen.android.AppHost.click;
import static net.daltafen.android.AppHost.idle;
import static net.daltafen.android.AppHost.top;
import static net.daltafen.android.AppHost.waitFor;
import static net.daltafen.android.ReadingTest.page;
import static net.daltafen.android.ReadingTest.viewWithTag;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.database.Cursor;
import android.os.SystemClock;
import android.support.v4.widget.DrawerLayout;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;

import me.zenvolix.and.AnaTabEkrani;
import net.daltafen.android.activities.MainSearch;
import net.daltafen.android.activities.PlayAndDisplay;
import net.daltafen.android.activities.SearchById;
import net.daltafen.android.activities.SearchHistory;
import net.daltafen.android.activities.SearchHistoryFiltered;
import net.daltafen.android.activities.SearchResults;
import net.daltafen.android.utils.EnvArabicHelper;
import net.daltafen.android.utils.EnvDataBaseHelper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

@RunWith(RobolectricTestRunner.class)
public class SearchTest {

	/**
	 * Turkish lowercasing maps "I" to dotless "ı" and "İ" to "i", so words such as "sabır" match
	 * as the app's users spell them; the default locale would lowercase differently.
	 */
	private static final Locale TR = new Locale("tr", "TR");

	/** The ids, in order, of the rows of a table whose text holds the word. */
	private static List<String> idsHolding(String table, String word) {
		EnvDataBaseHelper db = new EnvDataBaseHelper();
		// The table name is quoted straight into the SQL, and "order by _id" keeps the ids in row
		// order, which the caller relies on when it takes expected.get(0) as the first result.
		Cursor c = db.getDb().rawQuery("select tr_no, ana_metin from \"" + table + "\" order by _id", null);
		List<String> ids = new ArrayList<>();
		while (c.moveToNext()) {
			// Arabic rows are compared with their diacritics stripped, and any other table is
			// lowercased; the word itself is not normalized, so callers must pass it already
			// lowercased or stripped. This is a plain substring test, so a longer word holding the
			// word also counts.
			String text = table.equals("arabic_text") ? EnvArabicHelper.clearDiacritics(c.getString(1)) : c.getString(1).toLowerCase(TR);
			if (text.contains(word)) {
				ids.add(c.getString(0));
			}
		}
		db.close();
		return ids;
	}

	/**
	 * The search runs after the click and its screen appears later, so callers follow this with a
	 * waitFor.
	 */
	private static void search(AnaTabEkrani main, String text) {
		((EditText) main.findViewById(R.id.searchText)).setText(text);
		main.findViewById(R.id.searchButton).performClick();
	}

	/** Taps a result row on its left part, which opens the reading screen. */
	static void openResult(AnaTabEkrani main, int i) {
		ListView results = main.findViewById(R.id.oplist);
		// Rows are laid out after the adapter fills, so this waits until row i exists before
		// getChildAt can return it.
		waitFor(() -> results.getChildCount() > i);
		View row = results.getChildAt(i);
		long now = SystemClock.uptimeMillis();
		// The ACTION_DOWN at (5, 5) in row coordinates records a touch near the row's left edge
		// before performClick, which is what makes the click open the reading screen.
		row.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 5, 5, 0));
		row.performClick();
		waitFor(() -> top(main) instanceof PlayAndDisplay);
		// The reading page is built after PlayAndDisplay comes on top, so the wait also needs
		// page(main) to be non-null before callers read its views.
		waitFor(() -> top(main) instanceof PlayAndDisplay && page(main) != null);
	}

	/** Opens an ayet through the search-by-id tab and its result. */
	static void openById(AnaTabEkrani main, String id) {
		// Left drawer row 4 is the search-by-id tab, as the following wait on SearchById confirms.
		click(main.findViewById(R.id.left_drawer), 4);
		waitFor(() -> top(main) instanceof SearchById);
		((EditText) main.findViewById(R.id.search_id_text)).setText(id);
		main.findViewById(R.id.search_id_button).performClick();
		waitFor(() -> top(main) instanceof SearchResults);
		openResult(main, 0);
	}

	/**
	 * search_logs lives in the database opened with argument 2. The type codes the tests use are 1
	 * for translation search, 0 for Arabic search and 2 for search by id.
	 */
	private static int logged(String text, int type) {
		EnvDataBaseHelper db2 = new EnvDataBaseHelper(2);
		int count = db2.getDb().rawQuery("select * from search_logs where text = ? and type = ?",
				new String[] { text, String.valueOf(type) }).getCount();
		db2.close();
		return count;
	}

	@Test
	public void translationSearchListsMatchingAyetsAndOpensOne() {
		AnaTabEkrani main = AppHost.openTab(3, MainSearch.class);
		search(main, "sabır");
		waitFor(() -> top(main) instanceof SearchResults);
		// The expected list is taken from the "Diyanet" table alone, so the test assumes that is
		// the only translation searched by default.
		List<String> expected = idsHolding("Diyanet", "sabır");
		ListView results = main.findViewById(R.id.oplist);
		assertEquals(expected.size(), results.getAdapter().getCount());
		// Exactly one log row proves the search was recorded once, with type 1.
		assertEquals(1, logged("sabır", 1));
		openResult(main, 0);
		// A view tagged "Diyanet_" plus the first matching id shows that the first result row
		// opened that ayet's translation.
		assertNotNull(viewWithTag(page(main), "Diyanet_" + expected.get(0)));
	}

	@Test
	public void arabicSearchListsAyetsHoldingTheWordWithOrWithoutMarks() {
		AnaTabEkrani main = AppHost.openTab(3, MainSearch.class);
		EnvDataBaseHelper db = new EnvDataBaseHelper();
		Cursor c = db.getDb().rawQuery("select ana_metin from arabic_text where tr_no = '1.1'", null);
		c.moveToFirst();
		// This takes the first word of ayet 1.1 and strips its marks, so the search must find the
		// texts that carry the marks as well as those without.
		String word = EnvArabicHelper.clearDiacritics(c.getString(0).split(" ")[0]);
		db.close();
		// Switches the search to Arabic before the text is entered; otherwise the word would go to
		// the translation search.
		main.findViewById(R.id.searchArabic).performClick();
		search(main, word);
		waitFor(() -> top(main) instanceof SearchResults);
		ListView results = main.findViewById(R.id.oplist);
		assertEquals(idsHolding("arabic_text", word).size(), results.getAdapter().getCount());
		assertEquals(1, logged(word, 0));
		openResult(main, 0);
		assertNotNull(viewWithTag(page(main), "1.1"));
	}

	@Test
	public void searchFindingNothingSaysSoAndAnEmptyOneDoesNothing() {
		AnaTabEkrani main = AppHost.openTab(3, MainSearch.class);
		search(main, "");
		// An empty search opens nothing to wait for, so the test idles and then checks that no log
		// row was written.
		idle(500);
		assertEquals(0, logged("", 1));
		search(main, "qqqq");
		waitFor(() -> main.getString(R.string.no_item_found).equals(
				org.robolectric.shadows.ShadowAlertDialog.getLatestAlertDialog() == null ? null : AppHost.dialogMessage()));
		assertTrue(top(main) instanceof MainSearch);
		// Characters that a pattern gives a meaning to stand for themselves, in either search.
		for (String text : new String[] { "sabır[", "(" }) {
			// Keeping the previous dialog makes the wait below pass only on a new one; without it
			// the "qqqq" dialog would match at once.
			android.app.AlertDialog before = org.robolectric.shadows.ShadowAlertDialog.getLatestAlertDialog();
			if (text.equals("(")) {
				// Only "(" is sent through the Arabic search; "sabır[" stays with the translation
				// search.
				main.findViewById(R.id.searchArabic).performClick();
			}
			search(main, text);
			waitFor(() -> org.robolectric.shadows.ShadowAlertDialog.getLatestAlertDialog() != before
					&& main.getString(R.string.no_item_found).equals(AppHost.dialogMessage()));
		}

		// The results tab opened from the drawer lists nothing, so nothing can be shown.
		click(main.findViewById(R.id.left_drawer), 9);
		// The button is looked up again because this results screen comes from drawer row 9, not
		// from a search.
		waitFor(() -> top(main) instanceof SearchResults && main.findViewById(R.id.showSelectedButton) != null);
		main.findViewById(R.id.showSelectedButton).performClick();
		assertEquals(main.getString(R.string.please_select_at_least_one_item), ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void searchByIdTakesEachFormAndRefusesBadIds() {
		AnaTabEkrani main = AppHost.openTab(4, SearchById.class);
		// An ayet with no translation row is left out of its range.
		EnvDataBaseHelper db = new EnvDataBaseHelper(0, 1);
		db.getDb().delete("Diyanet", "tr_no = ?", new String[] { "1.2" });
		db.close();
		// Each pair holds an input and the ids it should list, and the expected count is the
		// number of space-separated ids. For example, "2.255-257" lists three, "1.7 114.1-2" lists
		// three across two forms, and "1.1-3" lists two because 1.2 was deleted.
		String[][] cases = { { "2.255", "2.255" }, { "2.255-257", "2.255 2.256 2.257" }, { "Bakara.5", "2.5" },
				{ "1.7 114.1-2", "1.7 114.1 114.2" }, { "1.1-3", "1.1 1.3" } };
		for (String[] form : cases) {
			((EditText) main.findViewById(R.id.search_id_text)).setText(form[0]);
			main.findViewById(R.id.search_id_button).performClick();
			waitFor(() -> top(main) instanceof SearchResults);
			ListView results = main.findViewById(R.id.oplist);
			// The input is the message, so a failure names the form that broke.
			assertEquals(form[0], form[1].split(" ").length, results.getAdapter().getCount());
			// The inputs are all different, so each must have exactly one log row of type 2
			// however many searches came before.
			assertEquals(1, logged(form[0], 2));
			// Goes back to SearchById so the next case starts from the input screen.
			main.onBackPressed();
			waitFor(() -> top(main) instanceof SearchById);
		}
		((EditText) main.findViewById(R.id.search_id_text)).setText("2.300");
		main.findViewById(R.id.search_id_button).performClick();
		waitFor(() -> org.robolectric.shadows.ShadowAlertDialog.getLatestAlertDialog() != null
				&& main.getString(R.string.no_item_found).equals(AppHost.dialogMessage()));
		((EditText) main.findViewById(R.id.search_id_text)).setText("");
		main.findViewById(R.id.search_id_button).performClick();
		// The toast is asserted right after the click, so an empty id is refused before any search
		// starts.
		assertEquals(main.getString(R.string.please_input_ayet_id), ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void historyListsDatesRerunsASearchAndDeletes() {
		AnaTabEkrani main = AppHost.openTab(3, MainSearch.class);
		// Logs three searches in order: "yardım" as type 1, "36.12" as type 2, and "yardım" again
		// as type 1.
		search(main, "yardım");
		waitFor(() -> top(main) instanceof SearchResults);
		click(main.findViewById(R.id.left_drawer), 4);
		waitFor(() -> top(main) instanceof SearchById);
		((EditText) main.findViewById(R.id.search_id_text)).setText("36.12");
		main.findViewById(R.id.search_id_button).performClick();
		waitFor(() -> top(main) instanceof SearchResults);
		// Drawer row 3 returns to the main search tab.
		click(main.findViewById(R.id.left_drawer), 3);
		waitFor(() -> top(main) instanceof MainSearch);
		search(main, "yardım");
		waitFor(() -> top(main) instanceof SearchResults);

		// Drawer row 5 opens the history, first as a list of dates.
		click(main.findViewById(R.id.left_drawer), 5);
		waitFor(() -> top(main) instanceof SearchHistory && main.findViewById(R.id.oplist) != null);
		ListView dates = main.findViewById(R.id.oplist);
		// The first date row is today's date, formatted as dd.MM.yyyy.
		assertEquals(new SimpleDateFormat("dd.MM.yyyy", TR).format(new Date()), dates.getAdapter().getItem(0).toString());
		click(dates, 0);
		waitFor(() -> top(main) instanceof SearchHistoryFiltered);
		ListView searches = main.findViewById(R.id.oplist);
		// Row 1 is "36.12", so the day's searches are listed in the order they were made:
		// "yardım", "36.12", "yardım".
		assertEquals("36.12", searches.getAdapter().getItem(1).toString());
		// Deleting the second of two equal texts keeps each row with its kind of search.
		AppHost.longPressRow(searches, 2, 0);
		assertEquals(1, logged("yardım", 1));
		assertEquals("36.12", searches.getAdapter().getItem(1).toString());
		// Tapping a logged id search reopens SearchById with its text filled in, which the wait
		// checks.
		click(searches, 1);
		waitFor(() -> top(main) instanceof SearchById
				&& "36.12".equals(((EditText) main.findViewById(R.id.search_id_text)).getText().toString()));

		click(main.findViewById(R.id.left_drawer), 5);
		waitFor(() -> top(main) instanceof SearchHistory);
		dates = main.findViewById(R.id.oplist);
		// A long press on the date row, confirmed with the positive button, removes all of that
		// day's logs, so the id search is gone and the date list is empty.
		AppHost.longPressRow(dates, 0, 0);
		AppHost.answer(android.content.DialogInterface.BUTTON_POSITIVE);
		assertEquals(0, logged("36.12", 2));
		assertEquals(0, dates.getAdapter().getCount());
	}

	@Test
	public void selectButtonStoresTheTranslationsToSearch() {
		AnaTabEkrani main = AppHost.openTab(3, MainSearch.class);
		main.findViewById(R.id.selectMeals).performClick();
		// The wait needs the translators window resumed and the left drawer hidden before its
		// checkboxes can be set.
		waitFor(() -> top(main) instanceof net.daltafen.android.utils.EnvDisplayTranslatorsWindow && top(main).isResumed()
				&& !((DrawerLayout) main.findViewById(R.id.drawer_layout)).isDrawerVisible(Gravity.LEFT));
		android.view.ViewGroup boxes = main.findViewById(R.id.display_translator_linlay);
		for (int i = 0; i < boxes.getChildCount(); i++) {
			android.widget.CheckBox box = (android.widget.CheckBox) boxes.getChildAt(i);
			box.setChecked(box.getText().toString().equals("Türkçe Okunuş"));
		}
		main.findViewById(R.id.translatorsokbutton).performClick();
		waitFor(() -> top(main) instanceof MainSearch);
		// The label "Türkçe Okunuş" is stored under the key "TurkceOkunus" for the search, as a
		// one-item list.
		assertEquals(java.util.Collections.singletonList("TurkceOkunus"),
				DaltafenKuranUygulamasi.Prefs.getTranslator(DaltafenKuranUygulamasi.Prefs.TranslatorKey.SEARCH_TRANSLATOR));
	}
}
