/*
 * Builds the app's settings screen, where a list of twelve settings opens pickers that write the
 * chosen values to DaltafenKuranUygulamasi.Prefs. The nested SettingsListFragment builds the main
 * list and stores its adapter and list view on the activity. Tapping a row saves the position in
 * currentState and calls one picker method. Most pickers fill the full-width right drawer with
 * options, mark the current one with an icon, and install a click handler that saves the choice,
 * rewrites that row's summary text and closes the drawer. The translator picker instead swaps in a
 * separate fragment on the back stack, and mealOpened tracks that fragment for the back key.
 */
package net.daltafen.android.activities;

import android.annotation.SuppressLint;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.database.Cursor;
import android.os.Bundle;
import android.os.Environment;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.widget.DrawerLayout;
import android.util.DisplayMetrics;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;

import net.daltafen.android.DaltafenKuranUygulamasi;
import net.daltafen.android.R;
import net.daltafen.android.utils.DialogAndListHelper;
import net.daltafen.android.utils.EnvDataBaseHelper;
import net.daltafen.android.utils.EnvDisplayTranslatorsWindow;

public class GenelAyarlar extends FragmentActivity {

	public static final String DEFAULT_ARABIC_DIGITAL_TABLE = "arabic_text";
	public static final int DEFAULT_ARABIC_FONT = 36;
	public static final int DEFAULT_MEAL_FONT = 16;
	public static final int DEFAULT_MENU_FONT = 18;

	/**
	 * Marks that no settings row has been chosen yet; onCreate resets currentState to it.
	 */
	private static final int NO_STATE = -1;
	
	/**
	 * These values double as row positions in the main list. The click handler stores the tapped
	 * position straight into currentState, and each drawer handler uses currentState as the index
	 * of the row whose summary it rewrites. Their order must therefore match settings_screen_items
	 * and the listAditionalInfo slots filled in onActivityCreated.
	 */
	private static final int PICK_MEAL = 0;
	private static final int PICK_READER = 1;
	private static final int CHANGE_THEME = 2;
	private static final int CHANGE_BACKGROUND = 3;
	private static final int CHANGE_ARABIC_DISPLAY = 4;
	private static final int CHANGE_ARABIC_TYPEFACE = 5;
	private static final int CHANGE_ARABIC_FONT = 6;
	private static final int CHANGE_ARABIC_KEYBOARD = 7;
	private static final int CHANGE_MEAL_FONT = 8;
	private static final int CHANGE_MENU_FONT = 9;
	private static final int CHANGE_AYET_PER_PAGE = 10;
	private static final int CHANGE_TOAST_STATUS = 11;

	/**
	 * Set by the main list click before each picker runs. changeFont reads it to pick its range,
	 * and every drawer handler reads it again when tapped to find the row to update.
	 */
	private int currentState = NO_STATE;
	
	private DrawerLayout drawerLayout;
	private ListView rightDrawerListView;
	/**
	 * Adapter of the main settings list. SettingsListFragment assigns it, not this activity, so it
	 * stays null until that fragment's onActivityCreated has run.
	 */
	private DialogAndListHelper.EnvArrayAdapter adapter;
	private TextView header;
	
	private LinearLayout linlay = null;
	/**
	 * Main settings list view, also assigned by SettingsListFragment. changeFont uses it to redraw
	 * rows after a font change.
	 */
	private ListView listView = null;
	
	/**
	 * True while the translator window is on the back stack. onBackPressed reads it to choose
	 * between popping that window and finishing, and the list fragment's onResume clears it.
	 */
	private boolean mealOpened = false;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		try {
			// Saved fragments are not restored: the list fragment is made anew below with this
			// activity, which it takes through its constructor.
			super.onCreate(null);
			getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
			setContentView(R.layout.settings_listview);
			linlay = (LinearLayout) findViewById(R.id.main_list_view_linlay);
			linlay.setBackgroundColor(DaltafenKuranUygulamasi.Prefs.getThemeColor());
			currentState = NO_STATE;
		} catch (Exception e) {
			e.printStackTrace();
			// close the activity instead of crashing
			onBackPressed();
		}
		
		/*
		 * Right Drawer
		 */
		this.drawerLayout = (DrawerLayout)findViewById(R.id.settings_drawer_layout);
		this.rightDrawerListView = (ListView)findViewById(R.id.settings_right_drawer);
		// Locked closed, so a swipe cannot open the drawer; only the picker methods open it
		// through openDrawer.
		this.drawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED, this.rightDrawerListView);
		final GenelAyarlar ayarlar = this;
		this.drawerLayout.setOnKeyListener(
				(View v, int keyCode, KeyEvent event) -> {
            // Back closes an open drawer and consumes the key. Returning false otherwise leaves
            // the key to normal back handling.
            if (keyCode == KeyEvent.KEYCODE_BACK && ayarlar.drawerLayout.isDrawerOpen(ayarlar.rightDrawerListView)) {
                ayarlar.drawerLayout.closeDrawer(ayarlar.rightDrawerListView);
                return true;
            } else {
                return false;
            }
        });
		this.drawerLayout.setDrawerListener(new DrawerLayout.DrawerListener() {

			@Override
			public void onDrawerSlide(View drawerView, float slideOffset) {
				// Do nothing
			}

			@Override
			public void onDrawerOpened(View drawerView) {
				// Do nothing
			}

			@Override
			public void onDrawerClosed(View drawerView) {
				// When the drawer closes, the header goes back to the settings title. The drawer
				// list also loses its adapter and click handler, so a tap cannot reach the
				// previous picker's handler until the next picker installs its own.
				setHeader(getString(R.string.daltafen_settings_title));
				rightDrawerListView.setAdapter(null);
				rightDrawerListView.setOnItemClickListener(null);
			}

			@Override
			public void onDrawerStateChanged(int newState) {
				// Do nothing
			}
		});
		this.header = (TextView)findViewById(R.id.settings_header);
		// The list fragment goes into settings_content under the tag "main"; showMealSelect later
		// replaces that same container.
		SettingsListFragment fragment = new SettingsListFragment(this);
		FragmentManager fragmentManager = getSupportFragmentManager();
		FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
		fragmentTransaction.add(R.id.settings_content, fragment, "main");
		fragmentTransaction.commit();
	}
	
	@Override
	public void onConfigurationChanged (Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		// Screen width can change with the configuration, so the drawer width is computed again.
		updateBackgroundAndLayoutParams();
	}
	
	@Override
    protected void onResume() {
		updateBackgroundAndLayoutParams();
        super.onResume();
    }

	private void setHeader(String text) {
		if ( header != null ) {
			header.setText(text);
		}
	}
	
	/**
	 * Sets the drawer width to the full widthPixels of the display and paints the drawer and the
	 * root layout with the theme color. It runs on resume and on configuration change.
	 */
	private void updateBackgroundAndLayoutParams() {
		Resources resources = getResources();
		DisplayMetrics metrics = resources.getDisplayMetrics();
		float width = (metrics.widthPixels * 1f);
		DrawerLayout.LayoutParams layoutParams = (DrawerLayout.LayoutParams)rightDrawerListView.getLayoutParams();
		layoutParams.width = (int)width;
		rightDrawerListView.setLayoutParams(layoutParams);
		
		int color= DaltafenKuranUygulamasi.Prefs.getThemeColor();
		rightDrawerListView.setBackgroundColor(color);
		linlay.setBackgroundColor(color);
	}
	
	/**
	 * Reads each row of the mealler table, taking column 0 as the table name and column 1 as the
	 * description. Rows whose table name is among the stored display translators are flagged, and
	 * the three parallel arrays go to showMealSelect rather than to the drawer.
	 */
	private void pickMeal() {
		EnvDataBaseHelper mgr = new EnvDataBaseHelper();
		Cursor c = mgr.query("mealler",
						new String[]{"tablo_adi", "aciklamasi"});
		// The do-while reads the current row before advancing, so the cursor must be placed on its
		// first row here.
		c.moveToFirst();

		ArrayList<String> translators = DaltafenKuranUygulamasi.Prefs.getTranslator(DaltafenKuranUygulamasi.Prefs.TranslatorKey.DISPLAY_TRANSLATOR);
		String[] meali = new String[c.getCount()];
		String[] tablesNames = new String[c.getCount()];
		boolean[] seciliMi = new boolean[c.getCount()];

		int index = 0;
		do {
			tablesNames[index] = c.getString(0);
			meali[ index ] = c.getString(1);
			seciliMi[index] = false;

			// A matching name is removed from the returned list, so each stored name marks at most
			// one row. The immediate break is needed: continuing a for-each after removing from
			// the list it walks would throw ConcurrentModificationException.
			for ( String translator : translators ) {
				if ( translator.equals(tablesNames[ index ]) ) {
					translators.remove(translator);
					seciliMi[index] = true;
					break;
				}
			}
			index++;
		} while (c.moveToNext());
		// The table is closed only after every row has been copied into the arrays.
		mgr.close();
		showMealSelect(meali, tablesNames, seciliMi, true);
	}

	/**
	 * Offers an evenly spaced list of numbers, startingValue + i * increment, for the setting
	 * chosen by currentState. Arabic font gives 28, 30, up to 50 (12 values). Meal font gives 16
	 * to 38. Menu font gives 16, 18, 20, 22. Ayat per page gives 1 to 10 in steps of 1.
	 */
	private void changeFont() {
		Resources resources = getResources();
		String title = null;
		int selectedFont = 0;
		// Row 1 stays marked when the stored value is not in the list. For example, an Arabic font
		// of 37 matches no row, so 30 is marked.
		int selectedIndex = 1;
		int fontCount = 12;
		int startingValue = 0;
		int increment = 2;
		switch ( currentState ) {
		case CHANGE_ARABIC_FONT:
			startingValue = 28;
			title = resources.getString(R.string.arabic_font_size);
			selectedFont = DaltafenKuranUygulamasi.Prefs.arabicFont;
			break;
		case CHANGE_MEAL_FONT:
			startingValue = 16;
			title = resources.getString(R.string.meal_font_size);
			selectedFont = DaltafenKuranUygulamasi.Prefs.mealFont;
			break;
		case CHANGE_MENU_FONT:
			startingValue = 16;
			fontCount = 4;
			title = resources.getString(R.string.menu_font_size);
			selectedFont = DaltafenKuranUygulamasi.Prefs.menuFont;
			break;
		case CHANGE_AYET_PER_PAGE:
			startingValue = 1;
			fontCount = 10;
			title = resources.getString(R.string.ayet_per_page_menu_title);
			if ( DaltafenKuranUygulamasi.Prefs.isLowDevice ) {
				Toast.makeText(getApplicationContext(),
						resources.getString(R.string.ayet_per_page_menu_title_low_device_warning), Toast.LENGTH_LONG).show();
			}
			selectedFont = DaltafenKuranUygulamasi.Prefs.ayetPerPage;
			increment = 1;
			break;
		// For any other state the list is 0, 2, up to 18 and the header text is null; the click
		// handler then saves nothing for it.
		default:
			fontCount = 10;
			break;
		}
		String[] arabicFonts = new String[fontCount];
		for ( int i=0; i<arabicFonts.length; i++ ) {
			// For example, Arabic font at i = 4 gives 28 + 4 * 2 = 36, which matches the stored
			// default of 36, so row 4 is marked.
			int value = startingValue + i * increment;
			arabicFonts[i] = ""+ value;
			if ( value == selectedFont ) {
				selectedIndex = i;
			}
		}
		// One icon per row, where -1 means no icon; only the selected row gets the check drawable.
		int[] its = new int[arabicFonts.length];
		Arrays.fill(its, -1);
		its[selectedIndex] = R.drawable.settings_item_beyaz;
		DialogAndListHelper.EnvArrayAdapter adapter = new DialogAndListHelper.EnvArrayAdapter(this, 
										R.layout.settings_right_drawer_list_item_empty, R.id.list_item_empty_textview,
										DaltafenKuranUygulamasi.Prefs.menuFont,
										DialogAndListHelper.getItems(null, arabicFonts, its,
												DialogAndListHelper.Item.IconPosition.RIGHT));
		rightDrawerListView.setAdapter(adapter);
		// Copies for the lambda, which can only capture effectively final locals.
		final int finalStartingValue = startingValue;
		final int finalIncrement = increment;
		final GenelAyarlar ayarlar =this;
		rightDrawerListView.setOnItemClickListener(
				(AdapterView<?> parent, View view, int position, long id) -> {
            // The tapped position maps back to a value by the same formula. Arabic font row 3
            // gives 28 + 3 * 2 = 34, and ayat per page row 3 gives 1 + 3 * 1 = 4.
            int fontSize = finalStartingValue + (position * finalIncrement);
            switch (ayarlar.currentState) {
                case CHANGE_ARABIC_FONT:
                    DaltafenKuranUygulamasi.Prefs.updateArabicFont(fontSize);
                    // After an Arabic font change, an information dialog is shown in addition to
                    // saving the value.
                    DialogAndListHelper.showInfo(ayarlar, resources.getString(R.string.ok),
                            resources.getString(R.string.arabic_font_warning_message),
                            resources.getString(R.string.attention));
                    break;
                case CHANGE_MEAL_FONT:
                    DaltafenKuranUygulamasi.Prefs.updateMealFont(fontSize);
                    break;
                case CHANGE_MENU_FONT:
                    DaltafenKuranUygulamasi.Prefs.updateMenuFont(fontSize);
                    // The new menu size is applied to the main list adapter at once, not only to
                    // later screens.
                    ayarlar.adapter.setTextSize(DaltafenKuranUygulamasi.Prefs.menuFont);
                    break;
                case CHANGE_AYET_PER_PAGE:
                    DaltafenKuranUygulamasi.Prefs.updateAyetPerPage(fontSize);
                    break;
            }
            // currentState equals the main row index, so CHANGE_MEAL_FONT (8) rewrites the summary
            // of row 8.
            ayarlar.adapter.getItem(ayarlar.currentState).aux = String.valueOf(fontSize);
            ayarlar.adapter.notifyDataSetChanged();
            // Visible rows are rebuilt so that a changed text size takes effect on them.
            ayarlar.listView.invalidateViews();
            ayarlar.drawerLayout.closeDrawers();
        });
		setHeader(title);
		drawerLayout.openDrawer(rightDrawerListView);
	}
	
	private void pickReader() {
		Resources resources = getResources();
		String currentReader = DaltafenKuranUygulamasi.Prefs.getCurrentReader();
		// The reader choices are the entry names in the mp3/ayet folder under the app's home path
		// on external storage.
		File dir = new File(Environment.getExternalStorageDirectory() + getString(R.string.daltafen_home_path_with_slashes) + "mp3/ayet");
        // A missing reader folder lists nothing.
        String[] fileList = dir.isDirectory() ? dir.list() : new String[0];
        int selected = 0;
        // selected ends as the index of the file named like the current reader, or the length
        // when that reader is not on disk, and then no item is marked.
        for ( String mp3 : fileList ) {
        	if ( mp3.equals(currentReader) ) {
        		break;
        	}
        	selected++;
        }
		int[] its = new int[fileList.length];
		Arrays.fill(its, -1);
		if (selected < its.length)
			its[selected] = R.drawable.settings_item_beyaz;
		DialogAndListHelper.EnvArrayAdapter adapter = new DialogAndListHelper.EnvArrayAdapter(this, 
										R.layout.settings_right_drawer_list_item_empty, R.id.list_item_empty_textview,
										DaltafenKuranUygulamasi.Prefs.menuFont,
										DialogAndListHelper.getItems(null, fileList, its,
												DialogAndListHelper.Item.IconPosition.RIGHT));
		rightDrawerListView.setAdapter(adapter);
		final GenelAyarlar ayarlar = this;
		rightDrawerListView.setOnItemClickListener(
				(AdapterView<?> parent, View view, int position, long id) -> {
            // The entry name itself is saved as the reader and shown as the row summary.
            String mp3 = fileList[position];
            DaltafenKuranUygulamasi.Prefs.updateReader(mp3);
            ayarlar.adapter.getItem(ayarlar.currentState).aux = mp3;
            ayarlar.adapter.notifyDataSetChanged();
            ayarlar.drawerLayout.closeDrawers();
        });
		setHeader(resources.getString(R.string.select_active_reader));
		drawerLayout.openDrawer(rightDrawerListView);
	}
	
	private void changeBackground() {
		final Resources resources = getResources();
		String[] backgroundColors = resources.getStringArray(R.array.background_colors);
		int[] its = new int[backgroundColors.length];
		Arrays.fill(its, -1);
		// The stored background is 1-based while rows are 0-based. A stored 3 marks row 2, and
		// tapping row 0 saves 1.
		its[DaltafenKuranUygulamasi.Prefs.background-1] = R.drawable.settings_item_beyaz;
		DialogAndListHelper.EnvArrayAdapter adapter = new DialogAndListHelper.EnvArrayAdapter(this, 
										R.layout.settings_right_drawer_list_item_empty, R.id.list_item_empty_textview,
										DaltafenKuranUygulamasi.Prefs.menuFont,
										DialogAndListHelper.getItems(null, backgroundColors, its,
												DialogAndListHelper.Item.IconPosition.RIGHT));
		rightDrawerListView.setAdapter(adapter);
		final GenelAyarlar ayarlar = this;
		rightDrawerListView.setOnItemClickListener(
				(AdapterView<?> parent, View view, int position, long id) -> {
            DaltafenKuranUygulamasi.Prefs.updateBackground(position + 1);
            // The summary is read back from Prefs after the update, using the same 1-based lookup.
            ayarlar.adapter.getItem(ayarlar.currentState).aux =
                    resources.getStringArray(R.array.background_colors)[DaltafenKuranUygulamasi.Prefs.background - 1];
            ayarlar.adapter.notifyDataSetChanged();
            ayarlar.drawerLayout.closeDrawers();
        });
		setHeader(resources.getString(R.string.change_background));
		drawerLayout.openDrawer(rightDrawerListView);
	}
	
	/**
	 * Works like changeBackground with 1-based theme numbers, but it also repaints the screen at
	 * once.
	 */
	private void changeTheme() {
		final Resources resources = getResources();
		String[] themeColors = resources.getStringArray(R.array.theme_colors);
		int[] its = new int[themeColors.length];
		Arrays.fill(its, -1);
		its[DaltafenKuranUygulamasi.Prefs.theme-1] = R.drawable.settings_item_beyaz;
		DialogAndListHelper.EnvArrayAdapter adapter = new DialogAndListHelper.EnvArrayAdapter(this, 
										R.layout.settings_right_drawer_list_item_empty, R.id.list_item_empty_textview,
										DaltafenKuranUygulamasi.Prefs.menuFont,
										DialogAndListHelper.getItems(null, themeColors, its,
												DialogAndListHelper.Item.IconPosition.RIGHT));
		rightDrawerListView.setAdapter(adapter);
		final GenelAyarlar ayarlar = this;
		rightDrawerListView.setOnItemClickListener(
				(AdapterView<?> parent, View view, int position, long id) -> {
            DaltafenKuranUygulamasi.Prefs.updateTheme(position + 1);
            // Here getThemeColorId is resolved through resources.getColor, whereas
            // updateBackgroundAndLayoutParams passes getThemeColor to setBackgroundColor directly.
            ayarlar.linlay.setBackgroundColor(resources.getColor(DaltafenKuranUygulamasi.Prefs.getThemeColorId()));
            ayarlar.rightDrawerListView.setBackgroundColor(resources.getColor(DaltafenKuranUygulamasi.Prefs.getThemeColorId()));
            ayarlar.adapter.getItem(ayarlar.currentState).aux = resources.getStringArray(R.array.theme_colors)[DaltafenKuranUygulamasi.Prefs.theme - 1];
            ayarlar.adapter.notifyDataSetChanged();
            ayarlar.drawerLayout.closeDrawers();
        });
		setHeader(resources.getString(R.string.change_theme));
		drawerLayout.openDrawer(rightDrawerListView);
	}
	
	private void changeArabicDisplay() {
		final Resources resources = getResources();
		String[] hatTypes = resources.getStringArray(R.array.hat_types);
		int[] its = new int[hatTypes.length];
		Arrays.fill(its, -1);
		int selected;
		// Row 0 means digital only and row 1 handwritten only; row 2 stands for both flags false.
		// The digital flag is checked first.
		if ( DaltafenKuranUygulamasi.Prefs.isOnlyDigitalArabic ) {
			selected = 0;
		} else if ( DaltafenKuranUygulamasi.Prefs.isOnlyHandWrittenArabic ) {
			selected = 1;
		} else {
			selected = 2; 
		}
		its[selected] = R.drawable.settings_item_beyaz;
		DialogAndListHelper.EnvArrayAdapter adapter = new DialogAndListHelper.EnvArrayAdapter(this, 
										R.layout.settings_right_drawer_list_item_empty, R.id.list_item_empty_textview,
										DaltafenKuranUygulamasi.Prefs.menuFont,
										DialogAndListHelper.getItems(null, hatTypes, its,
												DialogAndListHelper.Item.IconPosition.RIGHT));
		rightDrawerListView.setAdapter(adapter);
		final int initialSelected = selected;
		final GenelAyarlar ayarlar = this;
		rightDrawerListView.setOnItemClickListener(
				(AdapterView<?> parent, View view, int position, long id) -> {
            // Tapping the row that was marked when the drawer opened only closes the drawer, with
            // no write.
            if (initialSelected != position) {
                boolean onlyDigitalArabic, onlyHandWrittenArabic;
                // Each row maps to a flag pair, and the default branch covers row 0.
                switch (position) {
                    case 1:
                        onlyDigitalArabic = false;
                        onlyHandWrittenArabic = true;
                        break;
                    case 2:
                        onlyDigitalArabic = false;
                        onlyHandWrittenArabic = false;
                        break;
                    default:
                        onlyDigitalArabic = true;
                        onlyHandWrittenArabic = false;
                        break;
                }
                DaltafenKuranUygulamasi.Prefs.updateArabicDisplay(onlyDigitalArabic, onlyHandWrittenArabic);
                // The summary is derived from the stored flags after the update, in the same order
                // as the initial summary in onActivityCreated.
                ayarlar.adapter.getItem(ayarlar.currentState).aux = DaltafenKuranUygulamasi.Prefs.isOnlyDigitalArabic
                        ? resources.getStringArray(R.array.hat_types)[0]
                        : DaltafenKuranUygulamasi.Prefs.isOnlyHandWrittenArabic
                        ? resources.getStringArray(R.array.hat_types)[1]
                        : resources.getStringArray(R.array.hat_types)[2];
                ayarlar.adapter.notifyDataSetChanged();
            }
            ayarlar.drawerLayout.closeDrawers();
        });
		setHeader(resources.getString(R.string.change_arabic_display));
		drawerLayout.openDrawer(rightDrawerListView);
	}
	
	private void changeArabicKeyboard() {
		final Resources resources = getResources();
		String[] arabicKeyboardOptions = resources.getStringArray(R.array.arabic_keyboard_options);
		int[] its = new int[arabicKeyboardOptions.length];
		Arrays.fill(its, -1);
		// Row 1 means an Arabic keyboard is present and row 0 that it is not.
		int aux = DaltafenKuranUygulamasi.Prefs.haveArabicKeyboard ? 1 : 0;
		its[aux] = R.drawable.settings_item_beyaz;
		DialogAndListHelper.EnvArrayAdapter adapter = new DialogAndListHelper.EnvArrayAdapter(this, 
										R.layout.settings_right_drawer_list_item_empty, R.id.list_item_empty_textview,
										DaltafenKuranUygulamasi.Prefs.menuFont,
										DialogAndListHelper.getItems(null, arabicKeyboardOptions, its,
												DialogAndListHelper.Item.IconPosition.RIGHT));
		rightDrawerListView.setAdapter(adapter);
		final GenelAyarlar ayarlar = this;
		rightDrawerListView.setOnItemClickListener(
				(AdapterView<?> parent, View view, int position, long id) -> {
            // With two rows, a tap on the unmarked row flips the stored flag, which selects that
            // row.
            if (aux != position) {
                DaltafenKuranUygulamasi.Prefs.updateArabicKeyboard(!DaltafenKuranUygulamasi.Prefs.haveArabicKeyboard);
                ayarlar.adapter.getItem(ayarlar.currentState).aux = DaltafenKuranUygulamasi.Prefs.haveArabicKeyboard
                        ? resources.getStringArray(R.array.arabic_keyboard_options)[1]
                        : resources.getStringArray(R.array.arabic_keyboard_options)[0];
                ayarlar.adapter.notifyDataSetChanged();
            }
            ayarlar.drawerLayout.closeDrawers();
        });
		setHeader(resources.getString(R.string.change_arabic_keyboard));
		drawerLayout.openDrawer(rightDrawerListView);
	}
	
	private void changeToastStatus() {
		final Resources resources = getResources();
		String[] toastStatus = resources.getStringArray(R.array.toast_status);
		int[] its = new int[toastStatus.length];
		Arrays.fill(its, -1);
		// Row 0 means toasts are shown and row 1 that they are hidden.
		int aux = !DaltafenKuranUygulamasi.Prefs.getShowToasts() ? 1 : 0;
		its[aux] = R.drawable.settings_item_beyaz;
		DialogAndListHelper.EnvArrayAdapter adapter = new DialogAndListHelper.EnvArrayAdapter(this, 
										R.layout.settings_right_drawer_list_item_empty, R.id.list_item_empty_textview,
										DaltafenKuranUygulamasi.Prefs.menuFont,
										DialogAndListHelper.getItems(null, toastStatus, its,
												DialogAndListHelper.Item.IconPosition.RIGHT));
		rightDrawerListView.setAdapter(adapter);
		final GenelAyarlar ayarlar = this;
		rightDrawerListView.setOnItemClickListener(
				(AdapterView<?> parent, View view, int position, long id) -> {
            if (aux != position) {
                // Flipping the flag selects the tapped row, since only the other of the two rows
                // reaches here.
                DaltafenKuranUygulamasi.Prefs.updateShowToasts(!DaltafenKuranUygulamasi.Prefs.getShowToasts());
                ayarlar.adapter.getItem(ayarlar.currentState).aux = DaltafenKuranUygulamasi.Prefs.getShowToasts()
                        ? resources.getStringArray(R.array.toast_status)[0]
                        : resources.getStringArray(R.array.toast_status)[1];
                ayarlar.adapter.notifyDataSetChanged();
            }
            ayarlar.drawerLayout.closeDrawers();
        });
		setHeader(resources.getString(R.string.change_toast_status));
		drawerLayout.openDrawer(rightDrawerListView);
	}

	private void changeArabicTypeface() {
		final Resources resources = getResources();
		String[] arabicTypeface = resources.getStringArray(R.array.arabic_typeface);
		int[] its = new int[arabicTypeface.length];
		Arrays.fill(its, -1);
		int aux;
		// Row 0 is the Daltafen typeface, row 1 the new Daltafen typeface and row 2 the remaining
		// option. The first flag that is set wins.
		if ( DaltafenKuranUygulamasi.Prefs.useDaltafenArabicTypeface ) {
			aux = 0;
		} else if ( DaltafenKuranUygulamasi.Prefs.useNewDaltafenArabicTypeface ) {
			aux = 1;
		} else {
			aux = 2;
		}
		its[aux] = R.drawable.settings_item_beyaz;
		DialogAndListHelper.EnvArrayAdapter adapter = new DialogAndListHelper.EnvArrayAdapter(this, 
										R.layout.settings_right_drawer_list_item_empty, R.id.list_item_empty_textview,
										DaltafenKuranUygulamasi.Prefs.menuFont,
										DialogAndListHelper.getItems(null, arabicTypeface, its,
												DialogAndListHelper.Item.IconPosition.RIGHT));
		rightDrawerListView.setAdapter(adapter);
		final int initialAux = aux;
		final GenelAyarlar ayarlar = this;
		rightDrawerListView.setOnItemClickListener(
				(AdapterView<?> parent, View view, int position, long id) -> {
            // The row-to-flag mapping mirrors the marking above, and the default branch covers row
            // 0. The summary also gets change_arabic_typeface_message appended, as in the initial
            // list.
            if (initialAux != position) {
                boolean useDaltafenArabicTypeface, useNewDaltafenArabicTypeface;
                switch (position) {
                    case 1:
                        useDaltafenArabicTypeface = false;
                        useNewDaltafenArabicTypeface = true;
                        break;
                    case 2:
                        useDaltafenArabicTypeface = false;
                        useNewDaltafenArabicTypeface = false;
                        break;
                    default:
                        useDaltafenArabicTypeface = true;
                        useNewDaltafenArabicTypeface = false;
                        break;
                }
                DaltafenKuranUygulamasi.Prefs.updateUseDaltafenArabicTypeface(useDaltafenArabicTypeface, useNewDaltafenArabicTypeface);
                ayarlar.adapter.getItem(ayarlar.currentState).aux =
                        (DaltafenKuranUygulamasi.Prefs.useDaltafenArabicTypeface
                                ? resources.getStringArray(R.array.arabic_typeface)[0]
                                : DaltafenKuranUygulamasi.Prefs.useNewDaltafenArabicTypeface
                                ? resources.getStringArray(R.array.arabic_typeface)[1]
                                : resources.getStringArray(R.array.arabic_typeface)[2])
                                + resources.getString(R.string.change_arabic_typeface_message);
                ayarlar.adapter.notifyDataSetChanged();
            }
            ayarlar.drawerLayout.closeDrawers();
        });
		setHeader(resources.getString(R.string.change_arabic_typeface));
		drawerLayout.openDrawer(rightDrawerListView);
	}

	/**
	 * Packs the translator names, table names and selection flags under the argument keys that
	 * EnvDisplayTranslatorsWindow is given, together with mode 3 and the isCheckedAll flag. It
	 * then shows that fragment in place of the settings list.
	 */
	private void showMealSelect( String[] meali, String[] tablesNames, boolean[] seciliMi, boolean isCheckedAll ) {
		Bundle args = new Bundle();
		args.putBoolean("isArabic", false);
		args.putBoolean("isArabicChecked", false);
		args.putStringArray("translators", meali);
		args.putStringArray("translatorsTables", tablesNames);
		args.putBooleanArray("toBeCheckedTranslators", seciliMi);
		args.putBoolean("isCheckedAll", isCheckedAll);
		args.putInt("mode", 3);
		this.setHeader(getString(R.string.settings_meal_title));
		Fragment fragment = new EnvDisplayTranslatorsWindow();
		// Set before the transaction, so a back press while the window is shown pops it instead of
		// finishing.
		mealOpened = true;
		FragmentManager fragmentManager = getSupportFragmentManager();
		FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
		fragment.setArguments(args);
		// The four animations cover entering, leaving, and the reverse pair played when the back
		// stack pops.
		fragmentTransaction.setCustomAnimations(R.anim.enter_from_right, R.anim.exit_to_left, R.anim.enter_from_left, R.anim.exit_to_right);
		fragmentTransaction.replace(R.id.settings_content, fragment);
		// With the back stack entry, popBackStackImmediate in onBackPressed brings the list
		// fragment back, and its onResume refreshes the translator count.
		fragmentTransaction.addToBackStack("meal");
		fragmentTransaction.commit();
	}
	
	@Override
	public void onBackPressed() {
		// While the translator window is open, back pops it and clears the flag; otherwise back
		// finishes the activity.
		if ( mealOpened ) {
			mealOpened = false;
			getSupportFragmentManager().popBackStackImmediate();
		} else {
			finish();
		}
	}

	/**
	 * Main list fragment. It gets the activity through its constructor, hence the ValidFragment
	 * suppression, and writes the shared adapter and listView fields into it.
	 */
	@SuppressLint("ValidFragment")
	public static class SettingsListFragment extends EnvGenericFragment {

		GenelAyarlar instance = null;

		public SettingsListFragment(GenelAyarlar instance) {
			this.instance = instance;
		}

		@Override
		public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
			return inflater.inflate(R.layout.settings_fragment, container, false);
		}

		@Override
		public void onActivityCreated(Bundle savedInstanceState) {
			super.onActivityCreated(savedInstanceState);
			Resources resources = getResources();
			String[] listTitles = resources.getStringArray(R.array.settings_screen_items);
			// One summary per main row, indexed by the same constants as the rows; slot 0 holds
			// the selected translator count followed by the meal_selected_prefix string.
			String[] listAditionalInfo = new String[12];
			listAditionalInfo[0] = "" + DaltafenKuranUygulamasi.Prefs.getTranslator(DaltafenKuranUygulamasi.Prefs.TranslatorKey.DISPLAY_TRANSLATOR).size() + resources.getString(R.string.meal_selected_prefix);
			listAditionalInfo[1] = DaltafenKuranUygulamasi.Prefs.getCurrentReader();
			// Theme and background are 1-based, so 1 is subtracted to index the color name arrays.
			listAditionalInfo[2] = resources.getStringArray(R.array.theme_colors)[DaltafenKuranUygulamasi.Prefs.theme-1];
			listAditionalInfo[3] = resources.getStringArray(R.array.background_colors)[DaltafenKuranUygulamasi.Prefs.background-1];
			listAditionalInfo[4] = DaltafenKuranUygulamasi.Prefs.isOnlyDigitalArabic
					? resources.getStringArray(R.array.hat_types)[0]
					: DaltafenKuranUygulamasi.Prefs.isOnlyHandWrittenArabic
								? resources.getStringArray(R.array.hat_types)[1]
								: resources.getStringArray(R.array.hat_types)[2];
			listAditionalInfo[5] = (DaltafenKuranUygulamasi.Prefs.useDaltafenArabicTypeface
					? resources.getStringArray(R.array.arabic_typeface)[0]
					: DaltafenKuranUygulamasi.Prefs.useNewDaltafenArabicTypeface
								? resources.getStringArray(R.array.arabic_typeface)[1]
								: resources.getStringArray(R.array.arabic_typeface)[2])
										+ resources.getString(R.string.change_arabic_typeface_message);
			listAditionalInfo[6] = String.valueOf(DaltafenKuranUygulamasi.Prefs.arabicFont);
			listAditionalInfo[7] = DaltafenKuranUygulamasi.Prefs.haveArabicKeyboard ? resources.getStringArray(R.array.arabic_keyboard_options)[1] : resources.getStringArray(R.array.arabic_keyboard_options)[0];
			listAditionalInfo[8] = String.valueOf(DaltafenKuranUygulamasi.Prefs.mealFont);
			listAditionalInfo[9] = String.valueOf(DaltafenKuranUygulamasi.Prefs.menuFont);
			listAditionalInfo[10] = String.valueOf(DaltafenKuranUygulamasi.Prefs.ayetPerPage);
			listAditionalInfo[11] = DaltafenKuranUygulamasi.Prefs.getShowToasts() ? resources.getStringArray(R.array.toast_status)[0] : resources.getStringArray(R.array.toast_status)[1];
			int auxColor = resources.getColor(R.color.settings_listview_aux_color);
			// Each title is paired with its summary and gets no icon. Every summary is then drawn
			// in the aux color.
			DialogAndListHelper.Item[] items = DialogAndListHelper.getItems(listAditionalInfo, listTitles, (int[]) null);
			for ( DialogAndListHelper.Item item : items ) {
				item.auxColor = auxColor;
			}
			// Kept on the activity so that the drawer handlers can rewrite row summaries through
			// getItem(currentState).
			instance.adapter = new DialogAndListHelper.EnvArrayAdapter(instance,
					R.layout.settings_list_item_empty, R.id.list_item_empty_textview, items);

			instance.listView = (ListView)findViewById(R.id.oplist);
			instance.listView.setAdapter(instance.adapter);
			instance.listView.setTextFilterEnabled(true);
			final SettingsListFragment fragment = this;
			instance.listView.setOnItemClickListener(
					(AdapterView<?> parent, View view, int position, long id) -> {
                // The row position is stored before dispatch because changeFont and every drawer
                // handler read currentState.
                if ( fragment.instance.rightDrawerListView == null ) {
                    // Drawer list not available
                    return;
                }
                fragment.instance.currentState = position;
                switch ( fragment.instance.currentState ) {
                    case PICK_MEAL:
                        fragment.instance.pickMeal();
                        break;
                    case PICK_READER:
                        fragment.instance.pickReader();
                        break;
                    case CHANGE_THEME:
                        fragment.instance.changeTheme();
                        break;
                    case CHANGE_BACKGROUND:
                        fragment.instance.changeBackground();
                        break;
                    case CHANGE_ARABIC_DISPLAY:
                        fragment.instance.changeArabicDisplay();
                        break;
                    case CHANGE_ARABIC_TYPEFACE:
                        fragment.instance.changeArabicTypeface();
                        break;
                    // The four numeric settings share changeFont, which uses currentState to pick
                    // the range and title.
                    case CHANGE_ARABIC_FONT:
                    case CHANGE_MEAL_FONT:
                    case CHANGE_MENU_FONT:
                    case CHANGE_AYET_PER_PAGE:
                        fragment.instance.changeFont();
                        break;
                    case CHANGE_ARABIC_KEYBOARD:
                        fragment.instance.changeArabicKeyboard();
                        break;
                    case CHANGE_TOAST_STATUS:
                        fragment.instance.changeToastStatus();
                        break;
                }
            });
		}

		@Override
		public void onResume() {
			super.onResume();
			instance.adapter.getItem(0).aux = "" + DaltafenKuranUygulamasi.Prefs.getTranslator(DaltafenKuranUygulamasi.Prefs.TranslatorKey.DISPLAY_TRANSLATOR).size() + getString(R.string.meal_selected_prefix);
			instance.adapter.notifyDataSetChanged();
			instance.setHeader(getString(R.string.daltafen_settings_title));
			instance.mealOpened = false;
		}
	}
}
