/*
 * Robolectric tests of the tefsir tab, reached through AppHost.openTab(2, ...). They cover the
 * menu list and its filter, the go-to form for an ayet number, and, on a page, the word search,
 * the long-press menu for copying and bookmarking, and the tefsir bookmark list. The helpers wait
 * for TefsirDisplay to show loaded text on the current ViewPager page, compare it with the asset
 * text cleaned by TefsirHelper.FileCleaner, and drive the long-press menu with touch events.
 * Database 2 is read directly to check a saved bookmark.
 */
package net.daltafen.android;

import static net.daltafen.android.AppHost.answer;
import static net.daltafen.android.AppHost.click;
import static net.daltafen.android.AppHost.idle;
import static net.daltafen.android.AppHost.top;
import static net.daltafen.android.AppHost.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.ClipboardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.os.SystemClock;
import android.support.v4.view.ViewPager;
import android.text.Layout;
import android.text.Spanned;
import android.text.style.ForegroundColorSpan;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import me.zenvolix.and.AnaTabEkrani;
import net.daltafen.android.activities.DisplayTefsirMenu;
import net.daltafen.android.activities.TefsirBookMarks;
import net.daltafen.android.activities.TefsirDisplay;
import net.daltafen.android.utils.EnvDataBaseHelper;
import net.daltafen.android.utils.TefsirHelper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.BufferedReader;
import java.io.StringReader;
import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class TefsirTest {

	private static AnaTabEkrani openMenu() {
		return AppHost.openTab(2, DisplayTefsirMenu.class);
	}

	/** The tefsir text of the page on screen, once it is loaded. */
	private static TextView tefsirText(AnaTabEkrani main) {
		// Waits until the top activity is TefsirDisplay, its pager exists and the current page no
		// longer shows the loading placeholder; current() is called anew each time because the
		// page may not exist yet.
		waitFor(() -> top(main) instanceof TefsirDisplay && main.findViewById(R.id.env_tefsir_pager) != null
				&& current(main) != null && !current(main).getText().toString().equals(main.getString(R.string.loading_with_periods)));
		return current(main);
	}

	private static TextView current(AnaTabEkrani main) {
		ViewPager pager = main.findViewById(R.id.env_tefsir_pager);
		// Each page view is looked up by an id equal to its pager position; null means that page
		// is not built yet.
		View page = pager.findViewById(pager.getCurrentItem());
		if (page == null) {
			return null;
		}
		ViewGroup lines = page.findViewById(R.id.tefsirLinLay);
		// The text is the second child of tefsirLinLay; with fewer than two children the page is
		// still filling.
		return lines.getChildCount() < 2 ? null : (TextView) lines.getChildAt(1);
	}

	/** The page as the code reads it: FileCleaner's text, each line ended by one newline. */
	private static String decoded(AnaTabEkrani main, String file) throws Exception {
		String text = new TefsirHelper.FileCleaner(4).trimIt(main.getAssets().open("txt/elmalili/" + file + ".txt"));
		StringBuilder lines = new StringBuilder();
		BufferedReader reader = new BufferedReader(new StringReader(text));
		// readLine drops both \n and \r\n endings, so every line, the last one included, ends up
		// ended by a single \n.
		for (String line; (line = reader.readLine()) != null; ) {
			lines.append(line).append('\n');
		}
		return lines.toString();
	}

	/** Long-presses the text at a character and picks a menu row. */
	private static void longPress(TextView text, int offset, int row) {
		Layout layout = text.getLayout();
		int line = layout.getLineForOffset(offset);
		// One pixel right of the character's start and two below the line top, so the touch lands
		// on that character and not on a neighbour or the line above.
		float x = layout.getPrimaryHorizontal(offset) + 1;
		float y = layout.getLineTop(line) + 2;
		long now = SystemClock.uptimeMillis();
		text.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, y, 0));
		text.performLongClick();
		// Ends the touch, so the view's own long-press timer opens no second menu later.
		text.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_CANCEL, x, y, 0));
		// The row is an index into the latest alert dialog's list; the idle lets the chosen action
		// finish before the caller checks it.
		ShadowAlertDialog.getLatestAlertDialog().getListView().performItemClick(null, row, row);
		idle(200);
	}

	@Test
	public void menuListsEveryPageAndOpensItDecoded() throws Exception {
		AnaTabEkrani main = openMenu();
		ListView rows = main.findViewById(R.id.oplist);
		assertEquals(TefsirHelper.tefsirFiles.length, rows.getAdapter().getCount());
		assertEquals("Bakara Suresi, 1-5", rows.getAdapter().getItem(2).toString());
		click(rows, 2);
		TextView text = tefsirText(main);
		assertEquals(decoded(main, "2.1-5"), text.getText().toString());
		assertTrue(text.getText().toString().startsWith("1- Örnek tefsir, 2. sure 1. ayet"));
		ViewPager pager = main.findViewById(R.id.env_tefsir_pager);
		// Jumps to position 3 without animation; in this data that page starts at ayet 6, right
		// after the 1-5 page at position 2.
		pager.setCurrentItem(3, false);
		waitFor(() -> current(main) != null && current(main).getText().toString().startsWith("6- "));

		// A row left by typing into the list shows and opens its own page.
		main.onBackPressed();
		waitFor(() -> top(main) instanceof DisplayTefsirMenu && top(main).isResumed());
		ListView menu = main.findViewById(R.id.oplist);
		// The wait ends once fewer rows remain than there are files, and row 0 must then be the
		// Bakara page from ayet 6.
		menu.setFilterText("Bakara Suresi, 6");
		waitFor(() -> menu.getAdapter().getCount() < TefsirHelper.tefsirFiles.length);
		assertTrue(((TextView) menu.getAdapter().getView(0, null, menu)).getText().toString().startsWith("Bakara Suresi, 6"));
		click(menu, 0);
		assertTrue(tefsirText(main).getText().toString().startsWith("6- "));
	}

	@Test
	public void goToFormOpensThePageOfTheAyetOrSaysWhatIsWrong() {
		AnaTabEkrani main = openMenu();
		((Spinner) main.findViewById(R.id.selected_sure)).setSelection(1);
		EditText ayet = main.findViewById(R.id.ayetNo);
		// The sure at spinner position 1 is checked against 286 ayets: 0 and 287 are out of range
		// and "x" is no number. Each must raise its toast and leave the menu on top.
		String[][] wrong = { { "0", main.getString(R.string.ayet_number_cant_be_smaller_than_one) },
				{ "287", main.getString(R.string.ayet_number_cant_be_greater_than_x, 286) },
				{ "x", main.getString(R.string.please_enter_valid_number) } };
		for (String[] input : wrong) {
			ayet.setText(input[0]);
			main.findViewById(R.id.searchButton).performClick();
			idle(100);
			assertEquals(input[1], ShadowToast.getTextOfLatestToast());
			assertTrue(top(main) instanceof DisplayTefsirMenu);
		}
		ayet.setText("255");
		main.findViewById(R.id.searchButton).performClick();
		tefsirText(main);
		// Ayet 255 falls in file 2.253-256, so the pager must open at that file's index in
		// tefsirFiles.
		assertEquals(Arrays.asList(TefsirHelper.tefsirFiles).indexOf("2.253-256"),
				((ViewPager) main.findViewById(R.id.env_tefsir_pager)).getCurrentItem());
	}

	@Test
	public void searchCopyAndBookmarks() {
		AnaTabEkrani main = openMenu();
		click(main.findViewById(R.id.oplist), 2);
		TextView text = tefsirText(main);
		String content = text.getText().toString();
		// Fourth word of the third line, so the page's lines must hold at least that many words.
		String word = content.split("\n")[2].split(" ")[3];

		EditText bar = main.findViewById(R.id.mainSearchView);
		bar.setText(word);
		bar.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
		// Matches are marked with red ForegroundColorSpans; the wait that follows lets the
		// search's dialog close before the next step.
		waitFor(() -> ((Spanned) current(main).getText()).getSpans(0, content.length(), ForegroundColorSpan.class).length > 0
				&& hasRed((Spanned) current(main).getText(), word));
		waitFor(() -> !ShadowDialog.getLatestDialog().isShowing());
		// A second word on the same page is searched afresh, not among the first word's matches.
		String other = content.split("\n")[3].split(" ")[9];
		bar.setText(other);
		bar.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
		// Red spans must cover the new word and none the old one, so the second search clears the
		// first one's marks.
		waitFor(() -> hasRed((Spanned) current(main).getText(), other) && !hasRed((Spanned) current(main).getText(), word));
		waitFor(() -> !ShadowDialog.getLatestDialog().isShowing());

		// First newline plus 3 lands inside the second line, so copy (row 0) must put that line,
		// trimmed, on the clipboard.
		int second = content.indexOf('\n') + 3;
		longPress(text, second, 0);
		ClipboardManager clipboard = (ClipboardManager) main.getSystemService(Context.CLIPBOARD_SERVICE);
		assertEquals(content.split("\n")[1], clipboard.getPrimaryClip().getItemAt(0).getText().toString().trim());

		// Row 1 at offset 5 opens the bookmark dialog for the page; a note is typed into it and
		// saved.
		longPress(text, 5, 1);
		waitFor(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().findViewById(R.id.tefsir_bookmark_user_note) != null);
		((EditText) ShadowDialog.getLatestDialog().findViewById(R.id.tefsir_bookmark_user_note)).setText("benim notum");
		ShadowDialog.getLatestDialog().findViewById(R.id.saveTefsirBookmarkButton).performClick();
		idle(200);
		assertEquals(main.getString(R.string.added_to_bookmarks), ShadowToast.getTextOfLatestToast());
		EnvDataBaseHelper db2 = new EnvDataBaseHelper(2);
		assertEquals(1, db2.getDb().rawQuery("select * from tefsir_bookmarks where file = '2.1-5' and note = 'benim notum'", null).getCount());
		db2.close();
		// The same long press on the same page must be refused, since the page already has a
		// bookmark.
		longPress(text, 5, 1);
		assertEquals(main.getString(R.string.already_existing_bookmark_for_tefsir), ShadowToast.getTextOfLatestToast());

		main.onBackPressed();
		waitFor(() -> top(main) instanceof DisplayTefsirMenu);
		main.findViewById(R.id.showBookmarksButton).performClick();
		waitFor(() -> top(main) instanceof TefsirBookMarks && main.findViewById(R.id.oplistTefsir) != null);
		ListView marks = main.findViewById(R.id.oplistTefsir);
		assertEquals(1, marks.getAdapter().getCount());
		// The row shows the note, a newline, then the tefsir name, the sure name and the ayet
		// range.
		assertEquals("benim notum\nELMALILI Bakara Suresi 1-5", marks.getAdapter().getItem(0).toString());
		click(marks, 0);
		tefsirText(main);
		assertEquals(2, ((ViewPager) main.findViewById(R.id.env_tefsir_pager)).getCurrentItem());
		main.onBackPressed();
		waitFor(() -> top(main) instanceof DisplayTefsirMenu);
		main.findViewById(R.id.showBookmarksButton).performClick();
		waitFor(() -> top(main) instanceof TefsirBookMarks && main.findViewById(R.id.oplistTefsir) != null);
		marks = main.findViewById(R.id.oplistTefsir);
		// Menu entry 0 on row 0, confirmed with the positive button, removes the only bookmark.
		AppHost.longPressRow(marks, 0, 0);
		answer(DialogInterface.BUTTON_POSITIVE);
		assertEquals(0, marks.getAdapter().getCount());
	}

	/**
	 * True only when a red span covers exactly the word, ignoring case; spans of other colours or
	 * of longer ranges do not count.
	 */
	private static boolean hasRed(Spanned text, String word) {
		for (ForegroundColorSpan span : text.getSpans(0, text.length(), ForegroundColorSpan.class)) {
			if (span.getForegroundColor() == android.graphics.Color.RED
					&& text.subSequence(text.getSpanStart(span), text.getSpanEnd(span)).toString().equalsIgnoreCase(word)) {
				return true;
			}
		}
		return false;
	}
}
