/*
 * Robolectric tests of the main screen: the left drawer's tabs, the order in which back presses
 * undo things, the search bar and its Arabic keyboard, the right drawer's rows, style preferences,
 * and recreation. Started activities, stopped services and toasts are read from Robolectric's
 * shadow records, not actually run. Screens opened by intent are built by hand from the recorded
 * intent when their own behavior is checked. tapKey presses keyboard keys with touch events at
 * each key's centre.
 */
package net.daltafen.android;

import static net.daltafen.android.AppHost.answer;
import static net.daltafen.android.AppHost.click;
import static net.daltafen.android.AppHost.idle;
import static net.daltafen.android.AppHost.top;
import static net.daltafen.android.AppHost.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.widget.DrawerLayout;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import android.graphics.drawable.ColorDrawable;
import android.inputmethodservice.Keyboard;
import android.os.SystemClock;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.widget.EditText;

import me.zenvolix.and.AnaTabEkrani;
import me.zenvolix.and.ArabicKeyboardView;
import me.zenvolix.and.EnvDragLayout2;
import net.daltafen.android.activities.BaglantiyaGit;
import net.daltafen.android.activities.DaltafenHakkinda;
import net.daltafen.android.activities.DisplayHatimMenu;
import net.daltafen.android.activities.GenelAyarlar;
import net.daltafen.android.activities.IndirmeAyarlari;
import net.daltafen.android.utils.EnvDisplayTranslatorsWindow;
import net.daltafen.android.activities.DisplaySureList;
import net.daltafen.android.services.HatIndirmeServisi;
import net.daltafen.android.services.HatimIndirmeServisi;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class ShellTest {

	@Test
	public void leftDrawerOpensEveryTabAndExitFinishes() {
		AnaTabEkrani main = AppHost.start().get();
		DrawerLayout drawer = main.findViewById(R.id.drawer_layout);
		ListView left = main.findViewById(R.id.left_drawer);
		waitFor(() -> drawer.isDrawerOpen(left));
		String[] classes = main.getResources().getStringArray(R.array.tab_starting_classes);
		// Tab i of the drawer must put the activity named by tab_starting_classes[i] on top.
		for (int i = classes.length - 1; i >= 0; i--) {
			click(left, i);
			assertEquals(classes[i], top(main).getClass().getName());
		}
		// The row after the last tab is exit. Confirming it finishes the activity and stops the
		// two download services, in the order asserted below.
		click(left, classes.length);
		answer(DialogInterface.BUTTON_POSITIVE);
		assertTrue(main.isFinishing());
		assertEquals(HatIndirmeServisi.class.getName(), shadowOf(main).getNextStoppedService().getComponent().getClassName());
		assertEquals(HatimIndirmeServisi.class.getName(), shadowOf(main).getNextStoppedService().getComponent().getClassName());
	}

	@Test
	public void backClosesDrawerThenDictionaryThenPopsThenHidesTabThenAsksExit() {
		AnaTabEkrani main = AppHost.start().get();
		DrawerLayout drawer = main.findViewById(R.id.drawer_layout);
		// At start, the left drawer is open and EnvDisplayTranslatorsWindow is on top.
		waitFor(() -> drawer.isDrawerOpen(Gravity.LEFT) && top(main) instanceof EnvDisplayTranslatorsWindow);
		// The first back press only closes the drawer; the screen on top stays the same.
		main.onBackPressed();
		idle(400);
		assertFalse(drawer.isDrawerOpen(main.findViewById(R.id.left_drawer)));
		assertEquals(EnvDisplayTranslatorsWindow.class, top(main).getClass());

		// Opens the dictionary panel; the next back press must hide it without leaving the current
		// screen.
		AnaTabEkrani.showDictionaryMainCall("x", 1, "1.1");
		EnvDragLayout2 panel = main.findViewById(R.id.env_drag_layout);
		View entry = main.findViewById(R.id.dictionary_view);
		waitFor(() -> entry.getVisibility() == View.VISIBLE && panel.isViewOnDisplay());
		main.onBackPressed();
		waitFor(() -> panel.getVisibility() == View.GONE);
		assertEquals(EnvDisplayTranslatorsWindow.class, top(main).getClass());

		// With drawer and panel closed, back pops to DisplaySureList.
		main.onBackPressed();
		idle(400);
		assertEquals(DisplaySureList.class, top(main).getClass());

		drawer.openDrawer(Gravity.LEFT);
		click(main.findViewById(R.id.left_drawer), 1);
		assertEquals(DisplayHatimMenu.class, top(main).getClass());
		// Back from another tab's root returns to the sure list, so it hides that tab instead of
		// asking to exit.
		main.onBackPressed();
		idle(400);
		assertEquals(DisplaySureList.class, top(main).getClass());

		// Back on the first tab's root shows the exit dialog.
		main.onBackPressed();
		idle(100);
		assertEquals(main.getString(R.string.exit_message), AppHost.dialogMessage());
	}

	@Test
	public void searchBarFiltersSureListAndArabicKeyboardTypes() {
		AnaTabEkrani main = AppHost.start().get();
		EditText bar = main.findViewById(R.id.mainSearchView);
		ListView sures = main.findViewById(R.id.oplist);
		// The filter ignores leading and trailing spaces and letter case, so " bakara " leaves one
		// row; an empty text brings back all 114.
		bar.setText(" bakara ");
		assertEquals(1, sures.getAdapter().getCount());
		assertEquals("2. Bakara Suresi", sures.getAdapter().getItem(0));
		bar.setText("");
		assertEquals(114, sures.getAdapter().getCount());

		bar.performLongClick();
		AlertDialog choice = ShadowAlertDialog.getLatestAlertDialog();
		// Choosing item 0 of the long-press dialog switches the bar to Arabic entry, with a 36
		// text size and the in-app keyboard.
		choice.getListView().performItemClick(null, 0, 0);
		idle(100);
		assertEquals(36f, bar.getTextSize(), 0.1f);
		ArabicKeyboardView keyboard = main.findViewById(R.id.arabic_keyboard_view);
		// A touch on the bar shows the Arabic keyboard instead of the system one.
		bar.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 1, 1, 0));
		assertEquals(View.VISIBLE, keyboard.getVisibility());
		idle(100);
		tapKey(keyboard, 'ض');
		tapKey(keyboard, 'ص');
		assertEquals("ضص", bar.getText().toString());
		tapKey(keyboard, Keyboard.KEYCODE_DELETE);
		assertEquals("ض", bar.getText().toString());
		// Releasing the back key on the bar hides the keyboard.
		bar.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
		assertEquals(View.GONE, keyboard.getVisibility());
	}

	@Test
	public void rightDrawerRowsStartTheirScreensAndIntents() {
		AnaTabEkrani main = AppHost.start().get();
		ListView right = main.findViewById(R.id.right_drawer);
		ShadowActivity shadow = shadowOf(main);
		click(right, 0);
		assertEquals(GenelAyarlar.class.getName(), shadow.getNextStartedActivity().getComponent().getClassName());
		click(right, 1);
		assertEquals(IndirmeAyarlari.class.getName(), shadow.getNextStartedActivity().getComponent().getClassName());
		click(right, 2);
		Intent help = shadow.getNextStartedActivity();
		assertEquals(BaglantiyaGit.class.getName(), help.getComponent().getClassName());
		assertEquals(main.getString(R.string.daltafen_http_online_help_url), help.getStringExtra("URL"));
		// BaglantiyaGit is created from the help intent and must at once start an ACTION_VIEW for
		// the same URL.
		BaglantiyaGit link = Robolectric.buildActivity(BaglantiyaGit.class, help).create().get();
		Intent view = shadowOf(link).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, view.getAction());
		assertEquals(help.getStringExtra("URL"), view.getDataString());

		click(right, 3);
		Intent about = shadow.getNextStartedActivity();
		assertEquals(DaltafenHakkinda.class.getName(), about.getComponent().getClassName());
		DaltafenHakkinda aboutScreen = Robolectric.buildActivity(DaltafenHakkinda.class, about).setup().get();
		assertEquals("Daltafen Kuran 5.3", ((TextView) aboutScreen.findViewById(R.id.about_title)).getText().toString());

		click(right, 4);
		// Rows 4 and 6 start a chooser, so the actual intent is read from its EXTRA_INTENT.
		Intent share = shadow.getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Intent.ACTION_SEND, share.getAction());
		assertEquals(main.getString(R.string.app_link), share.getStringExtra(Intent.EXTRA_TEXT));

		click(right, 5);
		// Answering "no" clears the update notice flag in Prefs and in shared preferences, whose
		// default here is true.
		answer(DialogInterface.BUTTON_NEGATIVE);
		assertFalse(DaltafenKuranUygulamasi.Prefs.wannaBeNotifiedFromUpdates);
		assertFalse(main.getSharedPreferences(main.getString(R.string.pref_id), 0)
				.getBoolean(main.getString(R.string.pref_wanna_be_notified_from_updates), true));

		click(right, 6);
		Intent mail = shadow.getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(main.getString(R.string.daltafen_feedback_mail), mail.getStringArrayExtra(Intent.EXTRA_EMAIL)[0]);
		// With checkActivities on, Robolectric throws when no activity handles an intent, so the
		// mail row falls back to a toast; it is turned off again for the rows after it.
		shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
		click(right, 6);
		assertEquals(main.getString(R.string.cannot_find_mail_client), ShadowToast.getTextOfLatestToast());
		shadowOf(RuntimeEnvironment.getApplication()).checkActivities(false);

		click(right, 7);
		Intent rate = shadow.getNextStartedActivity();
		// The rate row passes the market link with the app link as a fallback, under separate
		// extras.
		assertEquals(main.getString(R.string.app_market_link), rate.getStringExtra("URL"));
		assertEquals(main.getString(R.string.app_link), rate.getStringExtra("BackupUrl"));
	}

	@Test
	public void themeBackgroundAndFontSizeReachTheScreen() {
		ActivityController<AnaTabEkrani> controller = AppHost.start();
		AnaTabEkrani main = controller.get();
		View toolbar = main.findViewById(R.id.mainToolBar);
		assertEquals(main.getColor(R.color.green_theme), ((ColorDrawable) toolbar.getBackground()).getColor());
		DaltafenKuranUygulamasi.Prefs.updateTheme(3);
		DaltafenKuranUygulamasi.Prefs.updateBackground(2);
		DaltafenKuranUygulamasi.Prefs.updateMenuFont(22);
		// Pause and resume make the screen read the new preferences: theme 3 is blue, background 2
		// becomes the drawable level, and the menu font becomes the drawer row size.
		controller.pause().resume();
		assertEquals(main.getColor(R.color.blue_theme), ((ColorDrawable) toolbar.getBackground()).getColor());
		assertEquals(2, main.findViewById(R.id.main_view_in_tab_layout).getBackground().getLevel());
		ListView left = main.findViewById(R.id.left_drawer);
		TextView row = (TextView) left.getAdapter().getView(0, null, left);
		assertEquals(22f, row.getTextSize(), 0.1f);
	}

	@Test
	public void recreatedMainScreenKeepsTheTabsScreens() {
		ActivityController<AnaTabEkrani> controller = AppHost.start();
		ReadingTest.openSure(controller.get(), 2);
		Bundle state = new Bundle();
		// The reading screen is opened before the main screen is recreated from its saved Bundle.
		// It must still be showing afterwards, and a back press must still return to the sure
		// list.
		controller.saveInstanceState(state).pause().stop().destroy();
		AnaTabEkrani main = Robolectric.buildActivity(AnaTabEkrani.class, controller.getIntent()).setup(state).get();
		AppHost.shown = main;
		ReadingTest.shown(main);
		main.onBackPressed();
		waitFor(() -> top(main) instanceof DisplaySureList);
	}

	private static void tapKey(ArabicKeyboardView keyboard, int code) {
		for (Keyboard.Key key : keyboard.getKeyboard().getKeys()) {
			// Only the key's first code is compared, and the first key that matches is used.
			if (key.codes[0] == code) {
				// Key positions exclude the view's padding, so it is added to hit the key's centre
				// in view coordinates.
				float x = key.x + key.width / 2f + keyboard.getPaddingLeft();
				float y = key.y + key.height / 2f + keyboard.getPaddingTop();
				long now = SystemClock.uptimeMillis();
				keyboard.onTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, y, 0));
				// The up comes 50 ms after the down at the same point, which the keyboard takes as
				// one tap.
				keyboard.onTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, x, y, 0));
				return;
			}
		}
		// A code with no key fails the test at once.
		throw new AssertionError("no key " + code);
	}
}
