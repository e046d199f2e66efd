/*
 * Keeps app-wide settings for an Android application. When the application is created it stores
 * itself in a static field and has the nested Prefs class load its stored preferences into static
 * fields, writing a default back wherever a value is missing. Other code then reads those fields
 * or calls the Prefs update methods, each of which changes the field and persists it with
 * SharedPreferences apply(). Translator selections are three pairs of semicolon-joined strings,
 * split into lists on read, and performDbCheck prunes entries whose table is absent from the
 * database. Prefs methods rely on initPrefs having set the shared Resources and SharedPreferences
 * first.
 */
package net.daltafen.android;

import android.app.ActivityManager;
import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.database.Cursor;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Debug;
import android.os.Environment;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;

import net.daltafen.android.activities.GenelAyarlar;
import net.daltafen.android.utils.EnvDataBaseHelper;

/**
 * Application subclass whose onCreate publishes the instance and loads preferences before any
 * other component of the process runs.
 */
public class DaltafenKuranUygulamasi extends Application
{
	/**
	 * Assigned in onCreate and null before it; both static helpers below read it, so they only
	 * behave as intended after onCreate.
	 */
	private static DaltafenKuranUygulamasi singleton;
	
	/**
	 * Returns true only when the system reports an active network that is also connected. It
	 * returns false when there is no active network, or when the application has not been created
	 * yet.
	 */
	public static boolean isConnected()
	{
		if (singleton != null)
		{
			ConnectivityManager connectivityManager = (ConnectivityManager) singleton.getSystemService(Context.CONNECTIVITY_SERVICE);
			NetworkInfo activeNetworkInfo = connectivityManager.getActiveNetworkInfo();
			return activeNetworkInfo != null && activeNetworkInfo.isConnected();
		}
		return false;
	}
	
	/**
	 * Entry point for reloading preferences from outside; it passes the application as the
	 * Context, so it must run after onCreate has set singleton.
	 */
	public static void initPrefs()
	{
		Prefs.initPrefs(singleton);
	}

	/**
	 * Static holder for every setting: each value lives in a static field loaded by initPrefs, and
	 * each update method assigns the field and persists it under a key read from string resources.
	 */
	public static final class Prefs
	{
    	/**
    	 * Filled by updateDbPaths as external storage root, then the home path resource, then one
    	 * of three file-name resources.
    	 */
    	public static String dbPath;
    	public static String dbPath2;
    	public static String dbPath3;
    	
    	public static final String OLD_DALTAFEN_FONT_PATH = "fonts/daltafen.ttf";
    	public static final String NEW_DALTAFEN_FONT_PATH = "fonts/daltafen_cedid.ttf";
    	
    	/**
    	 * The older font asset is the default choice between the two paths above.
    	 */
    	public static final String DEFAULT_DALTAFEN_FONT_PATH = OLD_DALTAFEN_FONT_PATH;
    	
    	/**
    	 * Each toast counter starts at -1 and is pre-incremented, so a show method returns true
    	 * for its first 25 calls (counter values 0 to 24) and false from then on.
    	 */
    	private static final int MAX_TOAST_SHOW = 25;
    	
		/**
		 * Null until initPrefs runs; every update method writes through it.
		 */
		private static SharedPreferences prefs;
		private static String currentReader;
		/**
		 * These initial values only apply before initPrefs, which replaces them with stored values
		 * or stored defaults.
		 */
		public static boolean isOnlyDigitalArabic = true;
		public static boolean isOnlyHandWrittenArabic;
		public static boolean isArabicSelectedForSure = true;
		public static boolean haveArabicKeyboard;
		public static boolean wannaBeNotifiedFromUpdates = true;
		public static boolean version2UpdatesApplied;
		public static boolean version51UpdatesApplied;
		public static boolean version53UpdatesApplied;
		/**
		 * -1 marks a font size not yet loaded; initPrefs replaces it with the stored size or a
		 * GenelAyarlar default.
		 */
		public static int menuFont = -1;
		public static int mealFont = -1;
		public static int arabicFont = -1;
		public static String arabicTable;
		public static int theme = 1;
		public static int lastShownUpdate = 1;
		public static int background = 1;
		public static int ayetPerPage = 1;
		public static boolean isLowDevice = true;
		/**
		 * Set first in initPrefs; almost every method here reads resource keys or defaults through
		 * it.
		 */
		private static Resources res;
		/**
		 * Persisted, but only written by isFirstTime and clearFistTime, not by initPrefs.
		 */
		private static boolean firstTime = true;
		private static boolean showToasts = true;
		/**
		 * Kept only in memory and never reset by this code, so each limit counts calls within one
		 * process.
		 */
		private static int numberOfToastShownPlayAndDisplay = -1;
		private static int numberOfToastShownTefsir = -1;
		private static int numberOfToastShownNotes = -1;
		private static int numberOfToastShownFavourites = -1;
		public static boolean useDaltafenArabicTypeface = true;
		public static boolean useNewDaltafenArabicTypeface = false;
		
		/**
		 * Semicolon-joined lists in pairs: the key string and its names string must hold the same
		 * number of entries, so entry i of one matches entry i of the other.
		 */
		private static String translatorsKeys;
		private static String translatorsNames;
		private static String toBeSearchedTranslators;
		private static String toBeSearchedTranslatorsNames;
		private static String toBeShownTranslatorsForSure;
		private static String toBeShownTranslatorsForSureNames;
		
		/**
		 * Set by the font-size setters and cleared when read through isFontChanged().
		 */
		private static boolean isFontChanged;
		
		/**
		 * Becomes true only at the end of initPrefs; getBackground, getTheme and getThemeColorId
		 * return resource defaults until then.
		 */
		private static boolean isInited;
    	
    	/**
    	 * Used to join in updateTranslator and addTranslatorPair and to split in getTranslator.
    	 */
    	private static final String DELIMETER = ";";
		
		/**
		 * Each setting is read with a default and written back, so after the first run every key
		 * exists in the preference file. For the string settings an empty stored value counts as
		 * missing, so a translator list that was emptied is replaced by the resource default on
		 * the next start.
		 */
		private static void initPrefs(Context context)
		{
			res = context.getResources();
			// Must come after res is assigned, because updateDbPaths builds the paths from string
			// resources.
			updateDbPaths();
			
			prefs = context.getSharedPreferences(res.getString(R.string.pref_id), Context.MODE_PRIVATE);
			
			translatorsNames = prefs.getString(res.getString(R.string.pref_picked_translators_names), "");
			if (translatorsNames.equals(""))
			{
				translatorsNames = res.getString(R.string.default_translators_name);
				prefs.edit().putString(res.getString(R.string.pref_picked_translators_names) , translatorsNames).apply();
			}
			translatorsKeys = prefs.getString(res.getString(R.string.pref_picked_translators), "");
			if (translatorsKeys.equals(""))
			{
				translatorsKeys = res.getString(R.string.default_translator);
				prefs.edit().putString(res.getString(R.string.pref_picked_translators) , translatorsKeys).apply();
			}
			
			toBeSearchedTranslatorsNames = prefs.getString(res.getString(R.string.pref_picked_search_translators_names), "");
			if (toBeSearchedTranslatorsNames.equals(""))
			{
				toBeSearchedTranslatorsNames = res.getString(R.string.default_translators_name_to_be_searched);
				prefs.edit().putString(res.getString(R.string.pref_picked_search_translators_names) , toBeSearchedTranslatorsNames).apply();
			}
			toBeSearchedTranslators = prefs.getString(res.getString(R.string.pref_picked_search_translators), "");
			if (toBeSearchedTranslators.equals(""))
			{
				toBeSearchedTranslators = res.getString(R.string.default_translator_to_be_searched);
				prefs.edit().putString(res.getString(R.string.pref_picked_search_translators) , toBeSearchedTranslators).apply();
			}
			
			toBeShownTranslatorsForSureNames = prefs.getString(res.getString(R.string.pref_picked_sure_translators_names), "");
			if (toBeShownTranslatorsForSureNames.equals(""))
			{
				toBeShownTranslatorsForSureNames = res.getString(R.string.default_translators_name_for_sure);
				prefs.edit().putString(res.getString(R.string.pref_picked_sure_translators_names) , toBeShownTranslatorsForSureNames).apply();
			}
			toBeShownTranslatorsForSure = prefs.getString(res.getString(R.string.pref_picked_sure_translators), "");
			if (toBeShownTranslatorsForSure.equals(""))
			{
				toBeShownTranslatorsForSure = res.getString(R.string.default_translators_for_sure);
				prefs.edit().putString(res.getString(R.string.pref_picked_sure_translators) , toBeShownTranslatorsForSure).apply();
			}
			
			currentReader = prefs.getString(res.getString(R.string.pref_reader), "");
			if (currentReader.equals(""))
			{
				currentReader = res.getString(R.string.default_reader);
				prefs.edit().putString(res.getString(R.string.pref_reader) , currentReader).apply();
			}
			
			// updateBackground both sets the field and persists it, so the value read here is
			// written straight back.
			background = prefs.getInt(res.getString(R.string.pref_background), res.getInteger(R.integer.DALTAFEN_WHITE));
			updateBackground(background);
			
			// Same pattern as background: updateTheme assigns the field and stores it.
			theme = prefs.getInt(res.getString(R.string.pref_theme), res.getInteger(R.integer.GREEN_THEME));
			updateTheme(theme);
			
			// Reading and immediately writing the same value only guarantees that the key exists
			// in the file.
			wannaBeNotifiedFromUpdates = prefs.getBoolean(res.getString(R.string.pref_wanna_be_notified_from_updates), true);
			prefs.edit().putBoolean(res.getString(R.string.pref_wanna_be_notified_from_updates) , wannaBeNotifiedFromUpdates).apply();
			
			version2UpdatesApplied = prefs.getBoolean(res.getString(R.string.version_2_0_updates_applied), false);
			prefs.edit().putBoolean(res.getString(R.string.version_2_0_updates_applied), version2UpdatesApplied).apply();
			
			version51UpdatesApplied = prefs.getBoolean(res.getString(R.string.version_51_updates_applied), false);
			prefs.edit().putBoolean(res.getString(R.string.version_51_updates_applied), version51UpdatesApplied).apply();
			
			version53UpdatesApplied = prefs.getBoolean(res.getString(R.string.version_53_updates_applied), false);
			prefs.edit().putBoolean(res.getString(R.string.version_53_updates_applied), version53UpdatesApplied).apply();
			
			isOnlyDigitalArabic = prefs.getBoolean(res.getString(R.string.pref_is_only_digital), true);
			prefs.edit().putBoolean(res.getString(R.string.pref_is_only_digital), isOnlyDigitalArabic).apply();
			
			isOnlyHandWrittenArabic = prefs.getBoolean(res.getString(R.string.pref_is_only_script), false);
			prefs.edit().putBoolean(res.getString(R.string.pref_is_only_script), isOnlyHandWrittenArabic).apply();
			
			isArabicSelectedForSure = prefs.getBoolean(res.getString(R.string.pref_is_arabic_selected_for_sure), true);
			prefs.edit().putBoolean(res.getString(R.string.pref_is_arabic_selected_for_sure), isArabicSelectedForSure).apply();
			
			haveArabicKeyboard = prefs.getBoolean(res.getString(R.string.pref_have_arabic_keyboard), false);
			prefs.edit().putBoolean(res.getString(R.string.pref_have_arabic_keyboard), haveArabicKeyboard).apply();
			
			menuFont = prefs.getInt(res.getString(R.string.pref_menu_font_size), GenelAyarlar.DEFAULT_MENU_FONT);
			prefs.edit().putInt(res.getString(R.string.pref_menu_font_size), menuFont).apply();
			
			mealFont = prefs.getInt(res.getString(R.string.pref_meal_font_size), GenelAyarlar.DEFAULT_MEAL_FONT);
			prefs.edit().putInt(res.getString(R.string.pref_meal_font_size), mealFont).apply();
			
			arabicFont = prefs.getInt(res.getString(R.string.pref_arabic_font_size), GenelAyarlar.DEFAULT_ARABIC_FONT);
			prefs.edit().putInt(res.getString(R.string.pref_arabic_font_size), arabicFont).apply();
			
			arabicTable = prefs.getString(res.getString(R.string.pref_arabic_digital_table), GenelAyarlar.DEFAULT_ARABIC_DIGITAL_TABLE);
			prefs.edit().putString(res.getString(R.string.pref_arabic_digital_table), arabicTable).apply();
			
			lastShownUpdate = prefs.getInt(res.getString(R.string.pref_last_shown_update), 1);
			prefs.edit().putInt(res.getString(R.string.pref_last_shown_update), lastShownUpdate).apply();
			
			// Not written back here; isFirstTime is what stores false after the first query.
			firstTime = prefs.getBoolean(res.getString(R.string.pref_first_time), true);
			
			showToasts = prefs.getBoolean(res.getString(R.string.pref_show_toasts), true);
			prefs.edit().putBoolean(res.getString(R.string.pref_show_toasts), showToasts).apply();
			
			useDaltafenArabicTypeface = prefs.getBoolean(res.getString(R.string.pref_use_daltafen_arabic_font), true);
			prefs.edit().putBoolean(res.getString(R.string.pref_use_daltafen_arabic_font), useDaltafenArabicTypeface).apply();
			useNewDaltafenArabicTypeface = prefs.getBoolean(res.getString(R.string.pref_use_new_daltafen_arabic_font), false);
			prefs.edit().putBoolean(res.getString(R.string.pref_use_new_daltafen_arabic_font), useNewDaltafenArabicTypeface).apply();
			
			// Detection runs only when the key is absent, normally on the first start. Later
			// starts reuse the stored flag and page size, so a size changed through
			// updateAyetPerPage is not overwritten.
			if (!prefs.contains(res.getString(R.string.pref_low_device)))
			{
				// A device is low-end when its heap limit or memory class is below 24 MB
				long maxMemory = Runtime.getRuntime().maxMemory();
				// getMemoryClass reports megabytes; multiplying by 1024 twice gives bytes, so 64
				// becomes 67108864.
				long memoryClassBytes = ((ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE)).getMemoryClass() * 1024 * 1024;
				Debug.getNativeHeapSize();
            	// 25165824 is 24 * 1024 * 1024. A 16 MB heap limit (16777216) marks the device low
            	// and gives 5 verses per page; a 64 MB limit with memory class 64 gives 10.
            	isLowDevice = maxMemory < 25165824L || memoryClassBytes < 25165824L;
            	prefs.edit().putBoolean(res.getString(R.string.pref_low_device), isLowDevice).apply();
            	ayetPerPage = isLowDevice ? 5 : 10;
            	prefs.edit().putInt(res.getString(R.string.pref_ayet_per_page), ayetPerPage).apply();
			}
			else
			{
				// The fallbacks here only matter if one of the two keys is missing while the other
				// is present.
				isLowDevice = prefs.getBoolean(res.getString(R.string.pref_low_device), true);
				ayetPerPage = prefs.getInt(res.getString(R.string.pref_ayet_per_page), 5);
			}
			isInited = true;
		}
		
		/**
		 * Rebuilds all three paths from the current external storage root; res must already be
		 * set, and the static paths change only when this runs.
		 */
		static void updateDbPaths()
		{
         	File baseDir  = Environment.getExternalStorageDirectory();
        	String tmpDbPath = baseDir.getAbsolutePath() + res.getString(R.string.daltafen_home_path_with_slashes) + res.getString(R.string.db_path);
        	String tmpDbPath2 = baseDir.getAbsolutePath() + res.getString(R.string.daltafen_home_path_with_slashes) + res.getString(R.string.db_path_2);
        	String tmpDbPath3 = baseDir.getAbsolutePath() + res.getString(R.string.daltafen_home_path_with_slashes) + res.getString(R.string.db_path_3);
			
			dbPath = tmpDbPath;
			dbPath2 = tmpDbPath2;
			dbPath3 = tmpDbPath3;
		}
		
		/**
		 * Opens the database through EnvDataBaseHelper, collects every table name listed in
		 * sqlite_master, then filters the search, display and sure lists in that order. Only
		 * entries whose key is an existing table are kept, each with the name at the same index.
		 * Any exception anywhere resets all six lists to their resource defaults.
		 */
		public static void performDbCheck()
		{
			try
			{
				Cursor c;
				ArrayList<String> list = new ArrayList<>();
				EnvDataBaseHelper db = new EnvDataBaseHelper();
				c = db.getDb().rawQuery("select DISTINCT tbl_name from sqlite_master", null);
				// With no rows the name list stays empty, every selection is filtered out, and the
				// lists are stored as empty strings; initPrefs then restores the defaults on the
				// next start.
				if( c != null && c.getCount() > 0)
				{
					c.moveToFirst();
					do 
					{
						list.add(c.getString(0));
					} while (c.moveToNext());
				}
				// The cursor and the database are closed before any preference is changed.
				c.deactivate();
				c.close();
				db.close();
				
				ArrayList<String> array = getTranslator(TranslatorKey.SEARCH_TRANSLATOR);
				if (array != null && array.size() > 0)
				{
					// The names list is indexed with the key list's indices. If it is shorter, get
					// throws and the catch block restores the defaults.
					ArrayList<String> arrayNames = getTranslator(TranslatorKey.SEARCH_TRANSLATOR_NAME);
					ArrayList<String> newArray = new ArrayList<>();
					ArrayList<String> newArrayNames = new ArrayList<>();
					// For example, keys "a;b;c", names "A;B;C" and tables {a, c} leave keys "a;c"
					// and names "A;C".
					for (int i = 0; i < array.size(); ++i)
					{
						if (list.contains(array.get(i)))
						{
							newArray.add(array.get(i));
							newArrayNames.add(arrayNames.get(i));
						}
					}
					// Keys and names are written one after the other, so both strings keep the
					// same number of entries.
					updateTranslator(TranslatorKey.SEARCH_TRANSLATOR, newArray.toArray(new String[newArray.size()]));
					updateTranslator(TranslatorKey.SEARCH_TRANSLATOR_NAME, newArrayNames.toArray(new String[newArrayNames.size()]));
				}
				// The display list is filtered the same way, against the same table list.
				array = getTranslator(TranslatorKey.DISPLAY_TRANSLATOR);
				if (array != null && array.size() > 0)
				{
					ArrayList<String> arrayNames = getTranslator(TranslatorKey.DISPLAY_TRANSLATOR_NAME);
					ArrayList<String> newArray = new ArrayList<>();
					ArrayList<String> newArrayNames = new ArrayList<>();
					for (int i = 0; i < array.size(); ++i)
					{
						if (list.contains(array.get(i)))
						{
							newArray.add(array.get(i));
							newArrayNames.add(arrayNames.get(i));
						}
					}
					updateTranslator(TranslatorKey.DISPLAY_TRANSLATOR, newArray.toArray(new String[newArray.size()]));
					updateTranslator(TranslatorKey.DISPLAY_TRANSLATOR_NAME, newArrayNames.toArray(new String[newArrayNames.size()]));
				}
				// The sure list is filtered last, again against the same table list.
				array = getTranslator(TranslatorKey.SURE_TRANSLATOR);
				if (array != null && array.size() > 0)
				{
					ArrayList<String> arrayNames = getTranslator(TranslatorKey.SURE_TRANSLATOR_NAME);
					ArrayList<String> newArray = new ArrayList<>();
					ArrayList<String> newArrayNames = new ArrayList<>();
					for (int i = 0; i < array.size(); ++i)
					{
						if (list.contains(array.get(i)))
						{
							newArray.add(array.get(i));
							newArrayNames.add(arrayNames.get(i));
						}
					}
					updateTranslator(TranslatorKey.SURE_TRANSLATOR, newArray.toArray(new String[newArray.size()]));
					updateTranslator(TranslatorKey.SURE_TRANSLATOR_NAME, newArrayNames.toArray(new String[newArrayNames.size()]));
				}
			}
			catch (Exception e)
			{
				e.printStackTrace();
				
				translatorsNames = res.getString(R.string.default_translators_name);
				prefs.edit().putString(res.getString(R.string.pref_picked_translators_names) , translatorsNames).apply();
				translatorsKeys = res.getString(R.string.default_translator);
				prefs.edit().putString(res.getString(R.string.pref_picked_translators) , translatorsKeys).apply();
				
				toBeSearchedTranslatorsNames = res.getString(R.string.default_translators_name_to_be_searched);
				prefs.edit().putString(res.getString(R.string.pref_picked_search_translators_names) , toBeSearchedTranslatorsNames).apply();
				toBeSearchedTranslators = res.getString(R.string.default_translator_to_be_searched);
				prefs.edit().putString(res.getString(R.string.pref_picked_search_translators) , toBeSearchedTranslators).apply();
				
				toBeShownTranslatorsForSureNames = res.getString(R.string.default_translators_name_for_sure);
				prefs.edit().putString(res.getString(R.string.pref_picked_sure_translators_names) , toBeShownTranslatorsForSureNames).apply();
				toBeShownTranslatorsForSure = res.getString(R.string.default_translators_for_sure);
				prefs.edit().putString(res.getString(R.string.pref_picked_sure_translators) , toBeShownTranslatorsForSure).apply();
			}
		}
		
		public static String getCurrentReader()
		{
			return currentReader;
		}
		
		/**
		 * Returns the stored flag and then persists false, so only the first call after install or
		 * after clearFistTime returns true.
		 */
		public static boolean isFirstTime()
		{
			boolean tmpFirstTime = firstTime;
			firstTime = false;
			prefs.edit().putBoolean(res.getString(R.string.pref_first_time), firstTime).apply();
			
			return tmpFirstTime;
		}
		
		/**
		 * Re-arms the flag so the next isFirstTime call returns true again.
		 */
		public static void clearFistTime()
		{
			firstTime = true;
			prefs.edit().putBoolean(res.getString(R.string.pref_first_time), firstTime).apply();
		}
		
		/**
		 * Overrides the page size chosen by the low-device check; initPrefs keeps this value on
		 * later starts.
		 */
		public static void updateAyetPerPage(int newAyetPerPage)
		{
			ayetPerPage = newAyetPerPage;
			prefs.edit().putInt(res.getString(R.string.pref_ayet_per_page), ayetPerPage).apply();
		}
		
		/**
		 * This setter and the two below also set isFontChanged, so a reader of isFontChanged()
		 * learns that a size changed.
		 */
		public static void updateMenuFont(int newMenuFont)
		{
			menuFont = newMenuFont;
			prefs.edit().putInt(res.getString(R.string.pref_menu_font_size), menuFont).apply();
			isFontChanged = true;
		}
		
		public static void updateMealFont(int newMealFont)
		{
			mealFont = newMealFont;
			prefs.edit().putInt(res.getString(R.string.pref_meal_font_size), mealFont).apply();
			isFontChanged = true;
		}
		
		public static void updateArabicFont(int newArabicFont)
		{
			arabicFont = newArabicFont;
			prefs.edit().putInt(res.getString(R.string.pref_arabic_font_size), arabicFont).apply();
			isFontChanged = true;
		}
		
		/**
		 * Stored as given; the default on first load is 1.
		 */
		public static void updateLastShownUpdate(int newLastShownUpdate)
		{
			lastShownUpdate = newLastShownUpdate;
			prefs.edit().putInt(res.getString(R.string.pref_last_shown_update), lastShownUpdate).apply();
		}
		
		public static void updateArabicTable(String newArabicTable)
		{
			arabicTable = newArabicTable;
			prefs.edit().putString(res.getString(R.string.pref_arabic_digital_table), arabicTable).apply();
		}
		
		/**
		 * Read-and-clear: after a change only the first caller sees true, and later calls return
		 * false until another font setter runs.
		 */
		public static boolean isFontChanged()
		{
			boolean tmpIsFontChanged = isFontChanged;
			isFontChanged = false;
			return tmpIsFontChanged;
		}
		
		public static void updateReader(String newCurrentReader)
		{
			currentReader = newCurrentReader;
			prefs.edit().putString(res.getString(R.string.pref_reader), currentReader).apply();
		}
		
		/**
		 * The two flags cannot both be true: digital wins, so (true, true) stores digital true and
		 * script false. (false, false) is stored as given.
		 */
		public static void updateArabicDisplay(boolean isDigital, boolean isScript)
		{
			if (isDigital && isScript)
			{
				isScript = false;
			}
			isOnlyDigitalArabic = isDigital;
			prefs.edit().putBoolean(res.getString(R.string.pref_is_only_digital), isOnlyDigitalArabic).apply();
			isOnlyHandWrittenArabic = isScript;
			prefs.edit().putBoolean(res.getString(R.string.pref_is_only_script), isOnlyHandWrittenArabic).apply();
		}
		
		public static void updateUpdateNotif(boolean updateNotif)
		{
			wannaBeNotifiedFromUpdates = updateNotif;
			prefs.edit().putBoolean(res.getString(R.string.pref_wanna_be_notified_from_updates), wannaBeNotifiedFromUpdates).apply();
		}
		
		/**
		 * This setter and the next two each persist one flag under its own resource key.
		 */
		public static void updateVersion2UpdateStatus(boolean versionUpdate)
		{
			version2UpdatesApplied = versionUpdate;
			prefs.edit().putBoolean(res.getString(R.string.version_2_0_updates_applied), version2UpdatesApplied).apply();
		}
		
		public static void updateVersion51UpdateStatus(boolean versionUpdate)
		{
			version51UpdatesApplied = versionUpdate;
			prefs.edit().putBoolean(res.getString(R.string.version_51_updates_applied), version51UpdatesApplied).apply();
		}
		
		public static void updateVersion53UpdateStatus(boolean versionUpdate)
		{
			version53UpdatesApplied = versionUpdate;
			prefs.edit().putBoolean(res.getString(R.string.version_53_updates_applied), version53UpdatesApplied).apply();
		}
		
		public static void updateArabicDisplayForSure(boolean isForSure)
		{
			isArabicSelectedForSure = isForSure;
			prefs.edit().putBoolean(res.getString(R.string.pref_is_arabic_selected_for_sure), isArabicSelectedForSure).apply();
		}
		
		public static void updateArabicKeyboard(boolean isKeyboard)
		{
			haveArabicKeyboard = isKeyboard;
			prefs.edit().putBoolean(res.getString(R.string.pref_have_arabic_keyboard), haveArabicKeyboard).apply();
		}
		
		/**
		 * The resource lookup runs before the isInited test, so res must already be set even when
		 * the default is returned.
		 */
		public static int getBackground()
		{
			int defaultValue = res.getInteger(R.integer.DALTAFEN_WHITE);
			return isInited ? background : defaultValue;
		}
		
		public static void updateBackground(int newBackground)
		{
			background = newBackground;
			prefs.edit().putInt(res.getString(R.string.pref_background), background).apply();
		}
		
		/**
		 * Like getBackground, the resource default is returned until initPrefs has finished.
		 */
		public static int getTheme()
		{
			int defaultValue = res.getInteger(R.integer.GREEN_THEME);
			return isInited ? theme : defaultValue;
		}
		
		/**
		 * Maps theme values 2 to 6 to their colour resources; 1 keeps green. Any other value
		 * returns green and also persists GREEN_THEME as the theme, so a stored value of 7 is
		 * replaced on its first lookup. Before initPrefs finishes, green is returned without
		 * reading theme.
		 */
		public static int getThemeColorId()
		{
			int themeId = R.color.green_theme;
			if (isInited)
			{
				switch (theme)
				{
				case 2:
				{
					themeId = R.color.red_theme;
					break;
				}
				case 3:
				{
					themeId = R.color.blue_theme;
					break;
				}
				case 4:
				{
					themeId = R.color.gray_theme;
					break;
				}
				case 5:
				{
					themeId = R.color.black_theme;
					break;
				}
				case 6:
				{
					themeId = R.color.brown_theme;
					break;
				}
				case 1:
				{
					// Default
					break;
				}
				default:
				{
					themeId = R.color.green_theme;
					updateTheme(res.getInteger(R.integer.GREEN_THEME));
				}
				}
			}
			return themeId;
		}
		
		/**
		 * Resolves the chosen colour id to a colour through Resources.getColor.
		 */
		public static int getThemeColor()
		{
			return res.getColor(getThemeColorId());
		}
		
		public static void updateTheme(int newTheme)
		{
			theme = newTheme;
			prefs.edit().putInt(res.getString(R.string.pref_theme), theme).apply();
		}

		/**
		 * Returns a new list on every call, never null. The list is empty when the chosen string
		 * is null (before initPrefs) or empty. String.split drops trailing empty strings, so
		 * "a;b;" gives [a, b], while "a;;b" keeps an empty middle entry.
		 */
		public static ArrayList<String> getTranslator(TranslatorKey key)
		{
			String translators = null;
	    	ArrayList<String> translatorsArray = new ArrayList<>();

	    	// Every constant of TranslatorKey has a case, so translators is always reassigned
	    	// here.
	    	switch (key)
	    	{
	    	case DISPLAY_TRANSLATOR:
	    	{
	    		translators = translatorsKeys;
	    		break;
	    	}
	    	case DISPLAY_TRANSLATOR_NAME:
	    	{
	    		translators = translatorsNames;
	    		break;
	    	}
	    	case SEARCH_TRANSLATOR:
	    	{
	    		translators = toBeSearchedTranslators;
	    		break;
	    	}
	    	case SEARCH_TRANSLATOR_NAME:
	    	{
	    		translators = toBeSearchedTranslatorsNames;
	    		break;
	    	}
			case SURE_TRANSLATOR:
			{
				translators = toBeShownTranslatorsForSure;
				break;
			}
			case SURE_TRANSLATOR_NAME:
			{
				translators = toBeShownTranslatorsForSureNames;
				break;
			}
	    	}

	    	if (translators != null && !translators.equals(""))
	    	{
	    		Collections.addAll(translatorsArray, translators.split(DELIMETER));
	    	}
    		return translatorsArray;
		}

		/**
		 * When toasts are off, && skips the increment, so disabled calls do not use up the 25
		 * allowed showings; the three methods below behave the same with their own counters.
		 */
		public static boolean showPlayAndDisplayToasts()
		{
			return (showToasts && ++numberOfToastShownPlayAndDisplay < MAX_TOAST_SHOW);
		}
		
		public static boolean showTefsirToasts()
		{
			return (showToasts && ++numberOfToastShownTefsir < MAX_TOAST_SHOW);
		}
		
		public static boolean showNotesToasts()
		{
			return (showToasts && ++numberOfToastShownNotes < MAX_TOAST_SHOW);
		}
		
		public static boolean showFavouritesToasts()
		{
			return (showToasts && ++numberOfToastShownFavourites < MAX_TOAST_SHOW);
		}

		/**
		 * Only the on/off switch is persisted; the toast counters are unaffected.
		 */
		public static void updateShowToasts(boolean newShowToasts)
		{
			showToasts = newShowToasts;
			prefs.edit().putBoolean(res.getString(R.string.pref_show_toasts), showToasts).apply();
		}
		
		/**
		 * Only one typeface flag may be true: if both are requested, the older font wins and the
		 * new-font flag is stored false.
		 */
		public static void updateUseDaltafenArabicTypeface(boolean newUseDaltafenArabicTypeface, boolean newUseNewDaltafenArabicTypeface)
		{
			if (newUseDaltafenArabicTypeface && newUseNewDaltafenArabicTypeface)
			{
				newUseNewDaltafenArabicTypeface = false;
			}
			useDaltafenArabicTypeface = newUseDaltafenArabicTypeface;
			prefs.edit().putBoolean(res.getString(R.string.pref_use_daltafen_arabic_font), useDaltafenArabicTypeface).apply();
			useNewDaltafenArabicTypeface = newUseNewDaltafenArabicTypeface;
			prefs.edit().putBoolean(res.getString(R.string.pref_use_new_daltafen_arabic_font), useNewDaltafenArabicTypeface).apply();
		}
		
		public static boolean getShowToasts()
		{
			return showToasts;
		}

		/**
		 * Joins the array with ';' and removes the final delimiter, so ["a", "b"] becomes "a;b"
		 * and an empty array becomes "". Only the list for this key is written; the caller must
		 * update the matching names list to keep both at the same length.
		 */
		public static void updateTranslator(TranslatorKey key, String[] keysArray)
		{
			StringBuilder sb = new StringBuilder("");
			for (String str : keysArray)
			{
				sb.append(str).append(DELIMETER);
			}
			if (sb.length() > 0)
			{
				sb.deleteCharAt(sb.length() - 1);
			}
			
			// Every constant of TranslatorKey has a case below, so this empty key is always
			// replaced before the write.
			String prefKey = "";
			
	    	switch (key)
	    	{
	    	case DISPLAY_TRANSLATOR:
	    	{
	    		translatorsKeys = sb.toString();
	    		prefKey = res.getString(R.string.pref_picked_translators);
	    		break;
	    	}
	    	case DISPLAY_TRANSLATOR_NAME:
	    	{
	    		translatorsNames = sb.toString();
	    		prefKey = res.getString(R.string.pref_picked_translators_names);
	    		break;
	    	}
	    	case SEARCH_TRANSLATOR:
	    	{
	    		toBeSearchedTranslators = sb.toString();
	    		prefKey = res.getString(R.string.pref_picked_search_translators);
	    		break;
	    	}
	    	case SEARCH_TRANSLATOR_NAME:
	    	{
	    		toBeSearchedTranslatorsNames = sb.toString();
	    		prefKey = res.getString(R.string.pref_picked_search_translators_names);
	    		break;
	    	}
			case SURE_TRANSLATOR:
			{
				toBeShownTranslatorsForSure = sb.toString();
				prefKey = res.getString(R.string.pref_picked_sure_translators);
				break;
			}
			case SURE_TRANSLATOR_NAME:
			{
				toBeShownTranslatorsForSureNames = sb.toString();
				prefKey = res.getString(R.string.pref_picked_sure_translators_names);
				break;
			}
	    	}
	    	
	    	// The joined string goes both to the field assigned in the switch and to its
	    	// preference key.
	    	prefs.edit().putString(prefKey , sb.toString()).apply();
		}
		
		/**
		 * The table and the name are appended together so both lists keep the same length and index
		 * alignment; an empty list gets no leading delimiter. A NAME key acts the same as its base
		 * key, and SURE keys change nothing.
		 */
		public static void addTranslatorPair(TranslatorKey key, String table, String name)
		{
	    	switch (key)
	    	{
	    	case DISPLAY_TRANSLATOR:
	    	case DISPLAY_TRANSLATOR_NAME:
	    	{
	    		// For example, an existing "a" with table "x" becomes "a;x", and the same step
	    		// runs on the names string right after.
	    		translatorsKeys += (translatorsKeys.isEmpty() ? "" : DELIMETER) + table;
	    		prefs.edit().putString(res.getString(R.string.pref_picked_translators) , translatorsKeys).apply();
	    		translatorsNames += (translatorsNames.isEmpty() ? "" : DELIMETER) + name;
	    		prefs.edit().putString(res.getString(R.string.pref_picked_translators_names) , translatorsNames).apply();
	    		break;
	    	}
	    	case SEARCH_TRANSLATOR:
	    	case SEARCH_TRANSLATOR_NAME:
	    	{
	    		toBeSearchedTranslators += (toBeSearchedTranslators.isEmpty() ? "" : DELIMETER) + table;
	    		prefs.edit().putString(res.getString(R.string.pref_picked_search_translators) , toBeSearchedTranslators).apply();
	    		toBeSearchedTranslatorsNames += (toBeSearchedTranslatorsNames.isEmpty() ? "" : DELIMETER) + name;
	    		prefs.edit().putString(res.getString(R.string.pref_picked_search_translators_names) , toBeSearchedTranslatorsNames).apply();
	    		break;
	    	}
	    	default:
	    		break;
	    	}
		}

		/**
		 * Three pairs: a base constant selects the list of table keys, and its NAME partner
		 * selects the display names that match those keys by index.
		 */
		public enum TranslatorKey
		{
			DISPLAY_TRANSLATOR,
			DISPLAY_TRANSLATOR_NAME,
			SEARCH_TRANSLATOR,
			SEARCH_TRANSLATOR_NAME,
			SURE_TRANSLATOR,
			SURE_TRANSLATOR_NAME;
		}
		
		/**
		 * True only once initPrefs has completed.
		 */
		public static boolean isInited()
		{
			return isInited;
		}
	}
	
	/**
	 * singleton is assigned before initPrefs because initPrefs passes it to Prefs as the Context.
	 */
	@Override
	public void onCreate()
	{
		super.onCreate();

		singleton = this;
		initPrefs();
	}
}
