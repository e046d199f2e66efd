/*
 * Robolectric tests for the reading screen, along with static helpers that the favourites tests
 * reuse. openSure gets past the translator picker shown at start, then opens a sure from the list.
 * page finds the pager page that is actually on screen, and texts and viewWithTag read its ayet
 * views. choose and pick drive the long-press menu of a translation. The tests cover paging and
 * live search, cuz ranges, every long-press action, double-tap audio and handwriting fetched from
 * StubServer, and the picker's refusal of an empty choice.
 */
package net.daltafen.android;

import static net.daltafen.android.AppHost.click;
import static net.daltafen.android.AppHost.idle;
import static net.daltafen.android.AppHost.top;
import static net.daltafen.android.AppHost.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ClipboardManager;
import android.content.Context;
import android.database.Cursor;
import android.os.Environment;
import android.os.SystemClock;
import android.support.v4.view.ViewPager;
import android.support.v4.widget.DrawerLayout;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TabHost;
import android.widget.TextView;

import me.zenvolix.and.AnaTabEkrani;
import net.daltafen.android.activities.DisplayCuzMenu;
import net.daltafen.android.activities.DisplayHatimMenu;
import net.daltafen.android.activities.MainSearch;
import net.daltafen.android.activities.PlayAndDisplay;
import net.daltafen.android.activities.TefsirDisplay;
import net.daltafen.android.utils.DialogAndListHelper;
import net.daltafen.android.utils.EnvDataBaseHelper;
import net.daltafen.android.utils.EnvDisplayTranslatorsWindow;
import net.daltafen.android.utils.EnvImageView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class ReadingTest {

	/** Starts the app, confirms the translator picker as it comes and opens a sure. */
	static PlayAndDisplay openSure(AnaTabEkrani main, int sure) {
		// The app starts with the translator picker on top and the left drawer open. The back
		// press closes only the drawer.
		DrawerLayout drawer = main.findViewById(R.id.drawer_layout);
		waitFor(() -> top(main) instanceof EnvDisplayTranslatorsWindow && drawer.isDrawerOpen(Gravity.LEFT));
		main.onBackPressed();
		waitFor(() -> !drawer.isDrawerVisible(Gravity.LEFT) && top(main).isResumed());
		// The picker can still be on top after one OK, so OK is pressed again with a 300 ms idle
		// each time until another screen replaces it.
		while (top(main) instanceof EnvDisplayTranslatorsWindow) {
			((Button) main.findViewById(R.id.translatorsokbutton)).performClick();
			idle(300);
		}
		waitFor(() -> main.findViewById(R.id.oplist) != null && !(top(main) instanceof EnvDisplayTranslatorsWindow));
		// Sures are listed from row 0, so sure 2 is row 1 and sure 114 is row 113.
		click(main.findViewById(R.id.oplist), sure - 1);
		return shown(main);
	}

	static PlayAndDisplay shown(AnaTabEkrani main) {
		// The pager is filled after PlayAndDisplay reaches the top, so the wait also needs a page
		// with children.
		waitFor(() -> top(main) instanceof PlayAndDisplay && page(main) != null && page(main).getChildCount() > 0);
		return (PlayAndDisplay) top(main);
	}

	/** The ayet views of the page on screen. */
	static LinearLayout page(AnaTabEkrani main) {
		ViewPager pager = main.findViewById(R.id.env_pager);
		if (pager == null) {
			return null;
		}
		// A ViewPager keeps neighbouring pages as children too, so the page on screen is the one
		// whose left edge equals the pager's scroll. While the pager has width 0 the loop does not
		// run, and the null result lets waitFor retry.
		for (int i = 0; i < pager.getChildCount() && pager.getWidth() > 0; i++) {
			View child = pager.getChildAt(i);
			if (child.getWidth() > 0 && child.getLeft() == pager.getScrollX()) {
				return pager.getChildAt(i).findViewById(R.id.play_all_linear_layout);
			}
		}
		return null;
	}

	static List<String> texts(ViewGroup page) {
		List<String> texts = new ArrayList<>();
		// Only direct, visible TextView children are read. Rows hidden by the search filter drop
		// out, and the search check depends on that.
		for (int i = 0; i < page.getChildCount(); i++) {
			if (page.getChildAt(i) instanceof TextView && page.getChildAt(i).getVisibility() == View.VISIBLE) {
				texts.add(((TextView) page.getChildAt(i)).getText().toString());
			}
		}
		return texts;
	}

	/**
	 * The generic return lets callers assign to TextView or EnvImageView without a cast. A wrong
	 * type fails with a ClassCastException at the assignment.
	 */
	static <T extends View> T viewWithTag(ViewGroup page, Object tag) {
		return page.findViewWithTag(tag);
	}

	@Test
	public void sureOpensWithItsAyetsTranslationsAndPages() {
		AnaTabEkrani main = AppHost.start().get();
		openSure(main, 2);
		ViewPager pager = main.findViewById(R.id.env_pager);
		int perPage = DaltafenKuranUygulamasi.Prefs.ayetPerPage;
		// The page count is 286 ayets rounded up by ayetPerPage. With 10 per page that gives (286
		// + 9) / 10 = 29.
		assertEquals((286 + perPage - 1) / perPage, pager.getAdapter().getCount());
		List<String> page = texts(page(main));
		// The first page holds the besmele at index 0 and the caption of 2.1 at index 1, with the
		// translation of 2.1 at index 3. The caption of the page's last ayet sits third from the
		// end.
		assertTrue(page.get(0), page.get(0).startsWith(main.getString(R.string.besmele_arabic)));
		assertEquals("Bakara Suresi 2.1", page.get(1));
		assertTrue(page.get(3), page.get(3).startsWith("Diyanet Meali:\n2.1 - "));
		assertEquals("Bakara Suresi 2." + perPage, page.get(page.size() - 3));

		TextView bar = main.findViewById(R.id.mainSearchView);
		// Splitting on spaces and newlines turns "Diyanet Meali:\n2.1 - A B" into Diyanet, Meali:,
		// 2.1, -, A, B. Index 5 is therefore the second word of the translation.
		String word = page.get(3).split("[ \n]")[5];
		bar.setText(word);
		// While the bar holds the word, every visible text contains it or is a caption or the
		// besmele. Clearing the bar restores the same list.
		for (String shown : texts(page(main))) {
			assertTrue(shown, shown.contains(word) || shown.startsWith("Bakara Suresi") || shown.equals(page.get(0)));
		}
		bar.setText("");
		assertEquals(page, texts(page(main)));
	}

	@Test
	public void cuzOpensFromItsFirstToItsLastAyet() {
		AnaTabEkrani main = AppHost.start().get();
		// Drawer row 1 opens the hatim menu, and its row 0 lists the 30 cuz.
		click(main.findViewById(R.id.left_drawer), 1);
		waitFor(() -> top(main) instanceof DisplayHatimMenu);
		click(main.findViewById(R.id.oplist), 0);
		waitFor(() -> top(main) instanceof DisplayCuzMenu);
		ListView cuzler = main.findViewById(R.id.oplist);
		assertEquals(30, cuzler.getAdapter().getCount());
		// Row 1 opens the second cuz. Its first visible text is the caption of 2.142, and the
		// second text from the end of its last page is the caption of 2.252.
		click(cuzler, 1);
		shown(main);
		List<String> first = texts(page(main));
		assertEquals("Bakara Suresi 2.142", first.get(0));
		ViewPager pager = main.findViewById(R.id.env_pager);
		// The jump skips animation. The 500 ms idle lets the last page lay out, so that page()
		// finds it.
		pager.setCurrentItem(pager.getAdapter().getCount() - 1, false);
		idle(500);
		List<String> last = texts(page(main));
		assertEquals("Bakara Suresi 2.252", last.get(last.size() - 2));
	}

	@Test
	public void longPressActionsOnATranslation() {
		AnaTabEkrani main = AppHost.start().get();
		openSure(main, 2);
		TextView meal = viewWithTag(page(main), "Diyanet_2.3");

		// Copy puts the view's exact text on the clipboard.
		choose(meal, main.getString(R.string.copy));
		ClipboardManager clipboard = (ClipboardManager) main.getSystemService(Context.CLIPBOARD_SERVICE);
		assertEquals(meal.getText().toString(), clipboard.getPrimaryClip().getItemAt(0).getText().toString());

		choose(meal, main.getString(R.string.add_bookmark));
		// Bookmarks are read from the database opened with argument 2. The test expects the first
		// row to be ayet 2.3 with type 2.
		EnvDataBaseHelper db2 = new EnvDataBaseHelper(2);
		Cursor c = db2.getDb().rawQuery("select ayet_id, type from bookmarks", null);
		c.moveToFirst();
		assertEquals("2.3", c.getString(0));
		assertEquals(2, c.getInt(1));
		db2.close();

		choose(meal, main.getString(R.string.share));
		// Share starts a chooser whose wrapped intent carries the text as EXTRA_TEXT.
		assertEquals(meal.getText().toString(), shadowOf(main).getNextStartedActivity()
				.<android.content.Intent>getParcelableExtra(android.content.Intent.EXTRA_INTENT)
				.getStringExtra(android.content.Intent.EXTRA_TEXT));

		choose(meal, main.getString(R.string.show_sure_tefsir));
		waitFor(() -> top(main) instanceof TefsirDisplay && main.findViewById(R.id.env_tefsir_pager) != null
				&& ((ViewPager) main.findViewById(R.id.env_tefsir_pager)).getAdapter() != null);
		// The tefsir pager opens at index 2 for sure 2.
		assertEquals(2, ((ViewPager) main.findViewById(R.id.env_tefsir_pager)).getCurrentItem());
	}

	@Test
	public void longPressOpensSearchTefsirFavouritesAndTheAyetsAround() {
		AnaTabEkrani main = AppHost.start().get();
		openSure(main, 2);
		TextView meal = viewWithTag(page(main), "Diyanet_2.3");
		// The first token of the text goes to search with quotes, punctuation, hyphens and digits
		// removed. "word," becomes "word", and a token such as "2.3" becomes empty.
		String word = meal.getText().toString().split("[ \n]")[0];
		choose(meal, main.getString(R.string.search_word));
		waitFor(() -> top(main) instanceof MainSearch);
		assertEquals(word.replaceAll("[\",.():\\-!?0-9]+", ""), ((TextView) main.findViewById(R.id.searchText)).getText().toString());

		((TabHost) main.findViewById(android.R.id.tabhost)).getTabWidget().getChildTabViewAt(0).performClick();
		waitFor(() -> top(main) instanceof PlayAndDisplay && page(main) != null);
		meal = viewWithTag(page(main), "Diyanet_2.3");
		choose(meal, main.getString(R.string.show_ayet_tefsir));
		waitFor(() -> top(main) instanceof TefsirDisplay && main.findViewById(R.id.env_tefsir_pager) != null
				&& ((ViewPager) main.findViewById(R.id.env_tefsir_pager)).getAdapter() != null);
		assertEquals(2, ((ViewPager) main.findViewById(R.id.env_tefsir_pager)).getCurrentItem());

		((TabHost) main.findViewById(android.R.id.tabhost)).getTabWidget().getChildTabViewAt(0).performClick();
		waitFor(() -> top(main) instanceof PlayAndDisplay && page(main) != null);
		meal = viewWithTag(page(main), "Diyanet_2.3");
		choose(meal, main.getString(R.string.add_to_fav));
		waitFor(() -> top(main).getClass().getSimpleName().equals("Favourites"));
		// The favourites screen receives the ayet to add as the argument "toBeAddedFavorites".
		assertEquals("2.3", top(main).getArguments().getString("toBeAddedFavorites"));
	}

	/** Long-presses a translation at its first word and picks the menu row that starts with prefix. */
	static void choose(TextView view, String prefix) {
		long now = SystemClock.uptimeMillis();
		// The ACTION_DOWN at (1, 1) gives the long press a position on the first word. The CANCEL
		// afterwards ends the gesture, so no tap fires after the menu opens.
		view.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 1, 1, 0));
		view.performLongClick();
		view.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_CANCEL, 1, 1, 0));
		pick(prefix);
	}

	/** Picks the row of the menu on top that starts with prefix. */
	static void pick(String prefix) {
		// The rows come from the latest alert dialog and are matched by prefix on each item's
		// toString. The first match is clicked with a null view, and the 300 ms idle lets its
		// action run.
		ListView rows = ShadowAlertDialog.getLatestAlertDialog().getListView();
		for (int i = 0; i < rows.getAdapter().getCount(); i++) {
			if (rows.getAdapter().getItem(i).toString().startsWith(prefix)) {
				rows.performItemClick(null, i, i);
				idle(300);
				return;
			}
		}
		throw new AssertionError("no row " + prefix);
	}

	@Test
	public void doubleTapPlaysBesmeleThenFetchedAyetThenTheNext() {
		StubServer.start();
		// Every media source reports a 400 ms length, so playback finishes and moves on to the
		// next file.
		ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(400, 0));
		AnaTabEkrani main = AppHost.start().get();
		openSure(main, 114);
		TextView arabic = viewWithTag(page(main), "114.1");
		long now = SystemClock.uptimeMillis();
		// Two taps of 40 ms each, starting 120 ms apart, make up the double tap on the Arabic view
		// of 114.1.
		arabic.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 5, 5, 0));
		arabic.dispatchTouchEvent(MotionEvent.obtain(now, now + 40, MotionEvent.ACTION_UP, 5, 5, 0));
		arabic.dispatchTouchEvent(MotionEvent.obtain(now + 120, now + 120, MotionEvent.ACTION_DOWN, 5, 5, 0));
		arabic.dispatchTouchEvent(MotionEvent.obtain(now + 120, now + 160, MotionEvent.ACTION_UP, 5, 5, 0));
		File reader = new File(Environment.getExternalStorageDirectory(), "Daltafen/mp3/ayet/varsayilan");
		// The wait ends only once the file for 114.2 is over 1 KB, after 114.1 has been fetched
		// and played.
		waitFor(() -> new File(reader, "114.2.mp3").length() > 1024);
		assertTrue(new File(reader, "114.1.mp3").length() > 1024);
	}

	@Test
	public void handwritingIsFetchedAndShown() {
		StubServer.start();
		AnaTabEkrani main = AppHost.start().get();
		// The Arabic display preference changes before the sure opens, so its page is built with
		// EnvImageView views.
		DaltafenKuranUygulamasi.Prefs.updateArabicDisplay(false, true);
		openSure(main, 113);
		File hats = new File(Environment.getExternalStorageDirectory(), "Daltafen/images/hats/default");
		// Waiting for the 113.5 image means the fetch has reached the fifth ayet of the sure.
		waitFor(() -> new File(hats, "113.5.gif").length() > 1024);
		EnvImageView image = viewWithTag(page(main), "113.1");
		waitFor(() -> image.getDrawable() != null);

		// A long press on the image finds no word, so the menu has no search row; each row keeps
		// its own icon.
		long now = SystemClock.uptimeMillis();
		// The press is held through a 900 ms idle and then released, so the long press comes from
		// real timing rather than performLongClick.
		image.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 5, 5, 0));
		idle(900);
		image.dispatchTouchEvent(MotionEvent.obtain(now, SystemClock.uptimeMillis(), MotionEvent.ACTION_UP, 5, 5, 0));
		android.widget.Adapter rows = ShadowAlertDialog.getLatestAlertDialog().getListView().getAdapter();
		// The last menu row is abort, and it shows with the vazgec icon.
		DialogAndListHelper.Item abort = (DialogAndListHelper.Item) rows.getItem(rows.getCount() - 1);
		assertEquals(main.getString(R.string.abort), abort.display.toString());
		assertEquals(R.drawable.vazgec, abort.icon);
	}

	@Test
	public void pickerRefusesNothingAndHatimMenuHidesCaptions() {
		AnaTabEkrani main = AppHost.start().get();
		DrawerLayout drawer = main.findViewById(R.id.drawer_layout);
		waitFor(() -> top(main) instanceof EnvDisplayTranslatorsWindow && drawer.isDrawerOpen(Gravity.LEFT));
		ViewGroup boxes = main.findViewById(R.id.display_translator_linlay);
		// With every translator box unchecked, OK is refused with a toast and the picker stays on
		// top.
		for (int i = 0; i < boxes.getChildCount(); i++) {
			((android.widget.CheckBox) boxes.getChildAt(i)).setChecked(false);
		}
		main.findViewById(R.id.translatorsokbutton).performClick();
		assertEquals(main.getString(R.string.please_select_at_least_one), org.robolectric.shadows.ShadowToast.getTextOfLatestToast());
		assertTrue(top(main) instanceof EnvDisplayTranslatorsWindow);

		click(main.findViewById(R.id.left_drawer), 1);
		waitFor(() -> top(main) instanceof DisplayHatimMenu);
		// Hatim menu row 2 opens a dialog, and its row 1 is picked. By this test's name, that
		// choice hides captions.
		click(main.findViewById(R.id.oplist), 2);
		ShadowAlertDialog.getLatestAlertDialog().getListView().performItemClick(null, 1, 1);
		idle(200);
		click(main.findViewById(R.id.oplist), 0);
		waitFor(() -> top(main) instanceof DisplayCuzMenu);
		click(main.findViewById(R.id.oplist), 0);
		shown(main);
		// Cuz 1 is opened afterwards, and no visible text on its page may be a Fatiha caption.
		for (String text : texts(page(main))) {
			assertTrue(text, !text.startsWith("Fatiha Suresi"));
		}
	}
}
