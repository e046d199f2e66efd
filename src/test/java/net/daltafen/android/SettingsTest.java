/*
 * Robolectric tests of the general settings screen GenelAyarlar, which is reached from row 0 of
 * the main screen's right drawer. Robolectric only records started activities, so openSettings
 * builds the screen from the recorded intent and makes it AppHost.shown. pick taps a settings row,
 * picks an entry in the settings screen's right drawer, waits for that drawer to close, and
 * returns the row's shown value. The tests then check the matching Prefs fields and shared
 * preferences, and in the last test that the choices change the reading screen.
 */
package net.daltafen.android;

import static net.daltafen.android.AppHost.click;
import static net.daltafen.android.AppHost.idle;
import static net.daltafen.android.AppHost.waitFor;
import static net.daltafen.android.ReadingTest.openSure;
import static net.daltafen.android.ReadingTest.page;
import static net.daltafen.android.ReadingTest.viewWithTag;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Bundle;
import android.os.Environment;
import android.support.v4.widget.DrawerLayout;
import android.view.Gravity;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.TextView;

import me.zenvolix.and.AnaTabEkrani;
import net.daltafen.android.DaltafenKuranUygulamasi.Prefs;
import net.daltafen.android.activities.GenelAyarlar;
import net.daltafen.android.utils.DialogAndListHelper;
import net.daltafen.android.utils.EnvImageView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.util.Collections;

@RunWith(RobolectricTestRunner.class)
public class SettingsTest {

	/** Opens the general settings from the main screen's right drawer. */
	private static ActivityController<GenelAyarlar> openSettings(AnaTabEkrani main) {
		click(main.findViewById(R.id.right_drawer), 0);
		// Pops the intent that right drawer row 0 started, so the settings screen gets the same
		// extras the app sent.
		Intent intent = shadowOf(main).getNextStartedActivity();
		ActivityController<GenelAyarlar> settings = Robolectric.buildActivity(GenelAyarlar.class, intent).setup();
		AppHost.shown = settings.get();
		// The list appears after setup returns, so this waits for it before callers read rows.
		waitFor(() -> settings.get().findViewById(R.id.oplist) != null);
		return settings;
	}

	/** Taps a settings row, then a choice in the drawer, and returns the row's new value. */
	private static String pick(GenelAyarlar settings, int row, int choice) {
		ListView rows = settings.findViewById(R.id.oplist);
		click(rows, row);
		DrawerLayout drawer = settings.findViewById(R.id.settings_drawer_layout);
		// The choice list opens in the drawer at Gravity.END; it is clicked only once fully open,
		// and the row is read only after the drawer has closed again.
		waitFor(() -> drawer.isDrawerOpen(Gravity.END));
		click(settings.findViewById(R.id.settings_right_drawer), choice);
		waitFor(() -> !drawer.isDrawerVisible(Gravity.END));
		// aux holds the value text the row shows, which is what each choice changes.
		return ((DialogAndListHelper.Item) rows.getAdapter().getItem(row)).aux.toString();
	}

	@Test
	public void everyRowStoresItsChoice() {
		AnaTabEkrani main = AppHost.start().get();
		GenelAyarlar settings = openSettings(main).get();
		// The screen shows 12 rows, and the indexes passed to pick below rely on that order.
		assertEquals(12, ((ListView) settings.findViewById(R.id.oplist)).getAdapter().getCount());
		String[] themes = settings.getResources().getStringArray(R.array.theme_colors);
		// Row 0 shows how many display translations are selected, and one is selected by default.
		assertEquals("1 meal seçili", ((DialogAndListHelper.Item) ((ListView) settings.findViewById(R.id.oplist)).getAdapter().getItem(0)).aux.toString());

		assertEquals("varsayilan", pick(settings, 1, 0));
		assertEquals("varsayilan", Prefs.getCurrentReader());
		// Stored numbers differ from choice indexes: theme choice 2 stores 3, and background
		// choice 1 stores 2.
		assertEquals(themes[2], pick(settings, 2, 2));
		assertEquals(3, Prefs.getTheme());
		assertEquals(settings.getResources().getStringArray(R.array.background_colors)[1], pick(settings, 3, 1));
		assertEquals(2, Prefs.getBackground());
		// Choice 1 of row 4 sets the hand-written flag and clears the digital one; row 5 works the
		// same way for its two typeface flags.
		pick(settings, 4, 1);
		assertFalse(Prefs.isOnlyDigitalArabic);
		assertTrue(Prefs.isOnlyHandWrittenArabic);
		pick(settings, 5, 1);
		assertFalse(Prefs.useDaltafenArabicTypeface);
		assertTrue(Prefs.useNewDaltafenArabicTypeface);
		// Font rows map choices to sizes: choice 6 of row 6 gives 40, choice 2 of row 8 gives 20
		// and choice 3 of row 9 gives 22.
		pick(settings, 6, 6);
		assertEquals(40, Prefs.arabicFont);
		pick(settings, 7, 1);
		assertTrue(Prefs.haveArabicKeyboard);
		pick(settings, 8, 2);
		assertEquals(20, Prefs.mealFont);
		pick(settings, 9, 3);
		assertEquals(22, Prefs.menuFont);
		TextView firstRow = (TextView) ((ListView) settings.findViewById(R.id.oplist)).getChildAt(0)
				.findViewById(R.id.list_item_empty_textview);
		// The new menu font size also reaches the settings rows themselves: the first row's text
		// is now 22.
		assertEquals(22f, firstRow.getTextSize(), 0.1f);
		pick(settings, 10, 2);
		assertEquals(3, Prefs.ayetPerPage);
		pick(settings, 11, 1);
		assertFalse(Prefs.getShowToasts());
		// The ayet count is written to shared preferences, not just to the Prefs field.
		assertEquals(3, settings.getSharedPreferences(settings.getString(R.string.pref_id), 0)
				.getInt(settings.getString(R.string.pref_ayet_per_page), 0));

		settings.onBackPressed();
		assertTrue(settings.isFinishing());
	}

	@Test
	public void readerRowListsTheFoldersOnDiskAndTheScreenIsRestored() {
		AnaTabEkrani main = AppHost.start().get();
		ActivityController<GenelAyarlar> controller = openSettings(main);
		GenelAyarlar settings = controller.get();
		File readers = new File(Environment.getExternalStorageDirectory(), "Daltafen/mp3/ayet");
		// Both deletes must succeed, and the folder can only be deleted once "varsayilan" inside
		// it is gone, since File.delete fails on a non-empty directory.
		assertTrue(new File(readers, "varsayilan").delete() && readers.delete());
		click(settings.findViewById(R.id.oplist), 1);
		DrawerLayout drawer = settings.findViewById(R.id.settings_drawer_layout);
		waitFor(() -> drawer.isDrawerOpen(Gravity.END));
		// With no reader folders on disk, the choice drawer lists nothing.
		assertEquals(0, ((ListView) settings.findViewById(R.id.settings_right_drawer)).getAdapter().getCount());
		drawer.closeDrawers();
		waitFor(() -> !drawer.isDrawerVisible(Gravity.END));
		// The current reader is no longer on disk: the one folder there is listed unmarked.
		assertTrue(new File(readers, "ornekokuyucu").mkdirs());
		// The current reader is no longer on disk, so the new folder is offered as choice 0.
		assertEquals("ornekokuyucu", pick(settings, 1, 0));

		Bundle state = new Bundle();
		// Saves the state, then tears the screen down so that a new instance must rebuild from
		// that Bundle.
		controller.saveInstanceState(state).pause().stop().destroy();
		GenelAyarlar restored = Robolectric.buildActivity(GenelAyarlar.class, controller.getIntent()).setup(state).get();
		AppHost.shown = restored;
		waitFor(() -> restored.findViewById(R.id.oplist) != null);
		// A single fragment after restore shows the recreated screen did not add a second one on
		// top of the restored fragment.
		assertEquals(1, restored.getSupportFragmentManager().getFragments().size());
		assertEquals("ornekokuyucu", ((DialogAndListHelper.Item) ((ListView) restored.findViewById(R.id.oplist)).getAdapter().getItem(1)).aux.toString());
	}

	@Test
	public void translationsDisplayAndSizesReachTheReadingScreen() {
		AnaTabEkrani main = AppHost.start().get();
		ActivityController<GenelAyarlar> controller = openSettings(main);
		GenelAyarlar settings = controller.get();
		ListView rows = settings.findViewById(R.id.oplist);
		click(rows, 0);
		waitFor(() -> settings.findViewById(R.id.display_translator_linlay) != null);
		ViewGroup boxes = settings.findViewById(R.id.display_translator_linlay);
		for (int i = 0; i < boxes.getChildCount(); i++) {
			((CheckBox) boxes.getChildAt(i)).setChecked(false);
		}
		settings.findViewById(R.id.translatorsokbutton).performClick();
		idle(200);
		// Confirming with every box unchecked shows a toast and keeps the previous list, which is
		// only "Diyanet".
		assertEquals(settings.getString(R.string.no_change_because_of_nothing_choosed), ShadowToast.getTextOfLatestToast());
		assertEquals(Collections.singletonList("Diyanet"), Prefs.getTranslator(Prefs.TranslatorKey.DISPLAY_TRANSLATOR));
		click(rows, 0);
		waitFor(() -> settings.findViewById(R.id.display_translator_linlay) != null);
		ViewGroup again = settings.findViewById(R.id.display_translator_linlay);
		for (int i = 0; i < again.getChildCount(); i++) {
			CheckBox box = (CheckBox) again.getChildAt(i);
			box.setChecked(box.getText().toString().equals("Türkçe Okunuş"));
		}
		settings.findViewById(R.id.translatorsokbutton).performClick();
		idle(200);
		assertEquals(Collections.singletonList("TurkceOkunus"), Prefs.getTranslator(Prefs.TranslatorKey.DISPLAY_TRANSLATOR));

		// Row 4 choice 2, row 6 choice 11 and row 10 choice 2 are checked below as an image beside
		// text for 2.1, a text size of 50, and three ayets per page.
		pick(settings, 4, 2);
		pick(settings, 6, 11);
		pick(settings, 10, 2);
		settings.onBackPressed();
		// The settings screen is torn down and main becomes AppHost.shown again before it is used.
		controller.pause().stop().destroy();
		AppHost.shown = main;

		openSure(main, 2);
		assertNotNull(viewWithTag(page(main), "2.3"));
		// With three ayets per page, page one of sure 2 ends at 2.3, so 2.4 is absent.
		assertTrue(viewWithTag(page(main), "2.4") == null);
		boolean image = false;
		for (int i = 0; i < page(main).getChildCount(); i++) {
			android.view.View view = page(main).getChildAt(i);
			if ("2.1".equals(view.getTag()) && view instanceof TextView) {
				assertEquals(50f, ((TextView) view).getTextSize(), 0.1f);
			}
			image |= "2.1".equals(view.getTag()) && view instanceof EnvImageView;
		}
		assertTrue(image);

		SearchTest.openById(main, "2.5");
		// The Türkçe Okunuş translation, chosen above, opens with its label and the ayet id.
		assertTrue(((TextView) viewWithTag(page(main), "TurkceOkunus_2.5")).getText().toString().startsWith("Türkçe Okunuş:\n2.5 - "));
	}
}
