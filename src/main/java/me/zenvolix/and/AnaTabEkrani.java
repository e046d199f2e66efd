/*
 * Hosts the app's main screen. It combines a FragmentTabHost of tab-group containers, a left
 * drawer that opens tabs, a right drawer of settings actions, a search bar with an optional
 * on-screen Arabic keyboard, and a draggable dictionary panel. onCreate stores the live instance
 * in singleton, and the static methods forward calls made elsewhere to it. Tabs are added lazily
 * by openTab and tracked by group id in openedTabs, and tabs closed by Back are only hidden and
 * listed in invisibleTabs. Search input, search actions and Back are forwarded to the container
 * fragment found through getTabGroupById. AsyncTasks do the database lookups for dictionary text
 * and related ayets, and fetch a remote update list, then show the results on the UI thread.
 */
package me.zenvolix.and;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.database.Cursor;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.inputmethodservice.Keyboard;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.PowerManager;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentTabHost;
import android.support.v4.view.GravityCompat;
import android.support.v4.widget.DrawerLayout;
import android.text.Editable;
import android.text.InputType;
import android.text.Layout;
import android.text.SpannableStringBuilder;
import android.text.TextWatcher;
import android.text.style.AbsoluteSizeSpan;
import android.text.style.AlignmentSpan;
import android.text.style.ForegroundColorSpan;
import android.text.style.RelativeSizeSpan;
import android.text.style.StyleSpan;
import android.util.DisplayMetrics;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.ScrollView;
import android.widget.TabHost;
import android.widget.TabWidget;
import android.widget.TextView;
import android.widget.Toast;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;
import java.util.regex.Matcher;

import net.daltafen.android.DaltafenKuranUygulamasi;
import net.daltafen.android.R;
import net.daltafen.android.activities.BaglantiyaGit;
import net.daltafen.android.activities.GenelAyarlar;
import net.daltafen.android.activities.DaltafenHakkinda;
import net.daltafen.android.activities.IndirmeAyarlari;
import net.daltafen.android.services.HatIndirmeServisi;
import net.daltafen.android.services.HatimIndirmeServisi;
import net.daltafen.android.utils.DialogAndListHelper;
import net.daltafen.android.utils.EnvArabicHelper;
import net.daltafen.android.utils.EnvDataBaseHelper;
import net.daltafen.android.utils.SureHelper;

/**
 * Implements EnvMainTab only through goBack, which runs the same Back chain as the hardware key.
 */
public class AnaTabEkrani extends FragmentActivity implements EnvMainTab {
	/**
	 * Set in onCreate and replaced on each re-creation. Every static entry point below
	 * dereferences it, so those must not be called before onCreate has run.
	 */
	private static AnaTabEkrani singleton = null;
    /**
     * Position in the parallel tab arrays, not in openedTabs. openTab maps it to a group id before
     * looking anything up.
     */
    private final static int RELATED_AYET_TAB_INDEX = 9;
    
	private DrawerLayout drawerLayout;
    private ListView leftDrawerListView;
    private ListView rightDrawerListView;
    /**
     * tabTitles, tabGroupIds, tabStartingClasses and tabDrawables are parallel lists: the same
     * index always describes the same tab, in resource-array order.
     */
    private List<String>tabTitles;
    private List<String>tabGroupIds;
    private List<String>tabStartingClasses;
    private List<Drawable>tabDrawables;
    /**
     * Group ids in the order their tabs were added to tabHost, so a position here equals the
     * TabWidget child index. addTab, openTab and onBackPressed all rely on this.
     */
    private List<String>openedTabs;
    /**
     * Subset of openedTabs whose indicators were set to GONE by Back. The tab stays in tabHost and
     * openTab makes it visible again.
     */
    private List<String>invisibleTabs;
   
    /**
     * Pixel height applied to each new tab indicator, taken from the theme's actionBarSize (0 if
     * the theme lacks it).
     */
    private int tabHeight;

    private View currentTabView = null;
    private View toolBar = null;
    private EditText mainSearchView = null;
    /**
     * Holds the value from getTextSize, captured in onCreate. It is put back when the long-press
     * dialog switches the search bar from Arabic to Latin input.
     */
    private float defaultSearchTextSize = 14;
    private TextView mainTitleTextView = null;
    private ProgressDialog progressDialog = null;
    
    // keyboard stuff
	private boolean isInputArabic = false;
	private ArabicKeyboardView myKeyboardView = null;
	
	/**
	 * Acquired in onResume and released in onPause, so the screen is kept on, dimmed, only while
	 * this activity is in the foreground.
	 */
	private PowerManager.WakeLock wl = null;
	
	/**
	 * lastShownDictionaryWordId ("surahNo.wordIndex") and lastShowDictionaryWord are set as soon
	 * as a lookup starts. lastShownDictionaryWordIndex is set only when the lookup finds text. The
	 * related-ayets button reads all three.
	 */
	private String lastShownDictionaryWordId;
	private String lastShowDictionaryWord;
	private String lastShownDictionaryWordIndex;
	
	private EnvDragLayout2 dragView;
	
	private View mainBackgroundView;
	
	private FragmentTabHost tabHost;
	
    /**
     * tabGroupId must be in tab_activity_groups_ids. Otherwise indexOf gives -1 and
     * tabGroupIds.get(-1) in openTab throws. Like the other static helpers, this touches views, so
     * it must run on the UI thread.
     */
    public static synchronized void startActivity(String tabGroupId, Bundle extras) {
    	int tabIndex = singleton.tabGroupIds.indexOf(tabGroupId);
    	singleton.openTab(tabIndex, extras);
    }
    
    public static synchronized void showDictionaryMainCall(String arabicText, int wordIndex, String surahNo) {
		singleton.showDictionary(arabicText, wordIndex, surahNo);
	}
	
    public static synchronized void hideSearchBar() {
    	singleton.hideSearchView();
    }
    
    public static synchronized void showSearchBar() {
    	singleton.showSearchView();
    }
    
    /**
     * Clears the text as well as hiding the view, so a later showTitle shows an empty title until
     * setTitle is called.
     */
    public static synchronized void hideTitle() {
    	singleton.hideTitleView();
    	singleton.setTitleText(null);
    }
    
    public static synchronized void showTitle() {
    	singleton.showTitleView();
    }
    
    public static synchronized void setTitle(String title) {
    	singleton.setTitleText(title);
    }
    
    public static synchronized void updateSearchBarHint(int resId) {
    	singleton.updateSearchHint(resId);
    }
    
    public static synchronized void restoreDefaultSearchBarHint() {
    	singleton.restoreDefaultSearchHint();
    }
    
    @SuppressLint("ClickableViewAccessibility")
    @Override
	protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
        // From API 23 the activity closes when external-storage write permission is missing.
        // finish() only schedules the close, so the setup below still runs.
        if (Build.VERSION.SDK_INT >= 23) {
        	if (checkSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE)!= PackageManager.PERMISSION_GRANTED) {
        		finish();
        	}
        }
        
        // Assigned before any view exists. The static helpers therefore reach this instance from
        // the moment onCreate is running.
        AnaTabEkrani.singleton = this;

        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, 
        	WindowManager.LayoutParams.FLAG_FULLSCREEN);
        
        setContentView(R.layout.env_main_tab_layout);
        
        toolBar = findViewById(R.id.mainToolBar);
        
        // A SCREEN_DIM wake lock keeps the screen on at low brightness while held. wl stays null
        // if no PowerManager is returned.
        PowerManager powerManager = (PowerManager)getSystemService(Context.POWER_SERVICE);
        if (powerManager != null)
        	wl = powerManager.newWakeLock(PowerManager.SCREEN_DIM_WAKE_LOCK, "Daltafen:WakeLock");
        
        Resources resources = this.getResources();
        // The resource arrays read here must have the same length and order. The drawable loop
        // reads tab_drawables once per group id.
        tabGroupIds = new ArrayList<String>(Arrays.asList(resources.getStringArray(R.array.tab_activity_groups_ids)));
        
        tabTitles = new ArrayList<String>(Arrays.asList(resources.getStringArray(R.array.tab_indicators)));
		tabStartingClasses = new ArrayList<String>(Arrays.asList(resources.getStringArray(R.array.tab_starting_classes)));
		
		TypedArray tabDrawableIds = resources.obtainTypedArray(R.array.tab_drawables);
		
		tabDrawables = new ArrayList<Drawable>();
        for (int i = 0; i < tabGroupIds.size(); i++)
            tabDrawables.add(resources.getDrawable(tabDrawableIds.getResourceId(i, -1)));
        
        tabDrawableIds.recycle();
        
        drawerLayout = (DrawerLayout)findViewById(R.id.drawer_layout);
        drawerLayout.setDrawerShadow(R.drawable.golge_left, GravityCompat.START);
        drawerLayout.setDrawerShadow(R.drawable.golge_right, GravityCompat.END);

        // The drawer shows every tab title plus a final exit entry. With 10 titles, positions 0 to
        // 9 open tabs and position 10 asks to exit.
        String[] drawerItems = new String[tabTitles.size()+1];
    	tabTitles.toArray(drawerItems);
    	drawerItems[drawerItems.length - 1] = getString(R.string.exit);
    	
    	TypedArray drawerIconIds = resources.obtainTypedArray(R.array.tab_icons);
    	DialogAndListHelper.EnvArrayAdapter arrayAdapter = new DialogAndListHelper.EnvArrayAdapter(this, R.layout.left_drawer_list_item_empty,
    		R.id.list_item_empty_textview, DaltafenKuranUygulamasi.Prefs.menuFont, DialogAndListHelper.getItems(null, drawerItems, drawerIconIds));
    	drawerIconIds.recycle();
    	
    	leftDrawerListView = (ListView)findViewById(R.id.left_drawer);
	 	leftDrawerListView.setAdapter(arrayAdapter);
	 	
	 	leftDrawerListView.setOnItemClickListener((adapterView, view, position, id) -> {
			if (position < tabTitles.size()) {
				openTab(position, null);
				drawerLayout.closeDrawers();
			} else
				askForExit();
		});
    	
    	String[] settingsDrawerItems = this.getResources().getStringArray(R.array.settings_drawer_indicators);
    	String[] settingsDrawerDescs = resources.getStringArray(R.array.settings_drawer_descriptions);
    	TypedArray itemIconIds = this.getResources().obtainTypedArray(R.array.settings_drawer_icons);
    	
    	// Both adapters come from DialogAndListHelper.getItems. Here each item also gets a
    	// description and its icon moved to the right side.
    	DialogAndListHelper.Item[] myItems = DialogAndListHelper.getItems(settingsDrawerDescs, settingsDrawerItems, itemIconIds);
    	for (DialogAndListHelper.Item item : myItems)
    		item.iconPosition = DialogAndListHelper.Item.IconPosition.RIGHT;
    	
    	arrayAdapter = new DialogAndListHelper.EnvArrayAdapter(this, R.layout.right_drawer_list_item_empty,
    		R.id.list_item_empty_textview, DaltafenKuranUygulamasi.Prefs.menuFont, myItems);
    	itemIconIds.recycle();

	 	rightDrawerListView = (ListView)findViewById(R.id.right_drawer);
	 	rightDrawerListView.setAdapter(arrayAdapter);
	 	rightDrawerListView.setOnItemClickListener((adapterView, view, position, id) -> rightDrawerItemClicked(position));
	 	
	 	// LOCK_MODE_LOCKED_CLOSED stops the user from swiping the right drawer open. The settings
	 	// button can still open it, because openDrawer works programmatically while locked.
	 	drawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED, rightDrawerListView);
	 	// Back closes the right drawer when it is open, and only then is the key consumed. Any
	 	// other key falls through.
	 	drawerLayout.setOnKeyListener((v, keyCode, event) -> {
	 		if (keyCode == KeyEvent.KEYCODE_BACK) {
				if (drawerLayout.isDrawerOpen(rightDrawerListView)) {
					drawerLayout.closeDrawer(rightDrawerListView);
					return true;
				}
			}
			
			return false;
	 	});
	 	
	 	Button mainHomeButton = (Button)findViewById(R.id.mainHomeButton);
	 	// Drops search focus and hides the soft keyboard first, then toggles the left drawer.
	 	// closeDrawers runs before openDrawer so both drawers are never open together.
	 	mainHomeButton.setOnClickListener(v -> {
			mainSearchView.clearFocus();
			try {
				InputMethodManager myManager = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
				if (myManager != null)
					myManager.hideSoftInputFromWindow(mainSearchView.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
			} catch (Exception e) {}
			
			if (drawerLayout.isDrawerOpen(leftDrawerListView)) {
				drawerLayout.closeDrawers();
			} else {
				drawerLayout.closeDrawers();
				drawerLayout.openDrawer(leftDrawerListView);
			}

		});
	 	
	 	Button mainSettingsButton = (Button)findViewById(R.id.mainSettingsButton);
	 	// Mirrors the home button for the right drawer.
	 	mainSettingsButton.setOnClickListener(v -> {
			mainSearchView.clearFocus();
			try {
				InputMethodManager myManager = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
				if (myManager != null)
					myManager.hideSoftInputFromWindow(mainSearchView.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
			} catch (Exception e) {}
			
			if (drawerLayout.isDrawerOpen(rightDrawerListView)) {
				drawerLayout.closeDrawers();
			} else {
				drawerLayout.closeDrawers();
				drawerLayout.openDrawer(rightDrawerListView);
			}
		});
	 	
	 	mainSearchView = (EditText)findViewById(R.id.mainSearchView);

	 	defaultSearchTextSize = mainSearchView.getTextSize();

	 	// Only the IME search action runs a search. Other editor actions return false and keep
	 	// their default handling.
	 	mainSearchView.setOnEditorActionListener((v, actionId, event) -> {
			if (actionId == EditorInfo.IME_ACTION_SEARCH) {
				actionSearch(mainSearchView.getText().toString());
				return true;
			}
			
			return false;
		});
	 	
	 	// Every edit reaches the current tab's container through inputToActivity, so it sees the
	 	// live query, not just submitted searches.
	 	mainSearchView.addTextChangedListener(new TextWatcher() {

	 		@Override
			public void afterTextChanged(Editable s) {
	 			AnaTabEkrani.this.inputToActivity(s.toString());
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {}

			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {}
	 	});
	 	
	 	mainTitleTextView = (TextView)findViewById(R.id.mainTitleTextView);
	 	mainTitleTextView.setText(null);
	 	
	 	Keyboard arabicKeyboard = new Keyboard(this, R.xml.keyboard);
		myKeyboardView = (ArabicKeyboardView)this.findViewById(R.id.arabic_keyboard_view);
		myKeyboardView.setKeyboard(arabicKeyboard);
		new EnvArabicOnKeyboardActionListener(mainSearchView, myKeyboardView);
		
		// Acts only on ACTION_UP of Back. A visible Arabic keyboard is hidden first, and a second
		// Back then goes to onBackPressed. The ACTION_DOWN event is not consumed.
		mainSearchView.setOnKeyListener((v, keyCode, event) -> {
			if (keyCode == KeyEvent.KEYCODE_BACK &&	event.getAction() == KeyEvent.ACTION_UP) {
				if (myKeyboardView.getVisibility() == View.VISIBLE)
					myKeyboardView.setVisibility(View.GONE);
				else
					onBackPressed();
				
				return true;
			}
			
			return false;
		});
		
		// Index 0 means Arabic and 1 means Latin. Picking the other option clears the text, hides
		// both keyboards and restyles the field. Picking the current option just dismisses the
		// dialog.
		mainSearchView.setOnLongClickListener(v -> {
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			Resources myResources = getResources();
			builder.setTitle(myResources.getString(R.string.keyboard_seletion));
			String[] sources = {myResources.getString(R.string.arabic), myResources.getString(R.string.latin_version)};
			final int selection = (isInputArabic) ? 0 : 1;
			builder.setSingleChoiceItems(sources, selection, (dialog, which) -> {
				if (selection != which) {
					isInputArabic = !isInputArabic;
					mainSearchView.setText("");
					try {
						InputMethodManager myManager = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
						if (myManager != null)
							myManager.hideSoftInputFromWindow(mainSearchView.getWindowToken(), 
								InputMethodManager.HIDE_NOT_ALWAYS);
					} catch (Exception e) {}
					myKeyboardView.setVisibility(View.GONE);
					// Arabic mode uses a 36sp Arabic typeface, when one is available, and
					// TYPE_NULL input, so the system keyboard does not open and myKeyboardView
					// supplies the characters. Latin mode restores the default typeface and size
					// and plain text input.
					if (isInputArabic) {
						Typeface typeface = Utils.getArabicTypeFace(getApplicationContext(), false);
						if (typeface != null)
							mainSearchView.setTypeface(typeface);
						mainSearchView.setTextSize(36.0f);
						mainSearchView.setInputType(InputType.TYPE_NULL);
					} else {
						mainSearchView.setTypeface(null);
						mainSearchView.setTextSize(defaultSearchTextSize);
						mainSearchView.setInputType(InputType.TYPE_CLASS_TEXT);
					}
				}
				dialog.dismiss();
			});
			builder.setCancelable(true);
			AlertDialog dialog = builder.create();
			dialog.show();
			return true;
		});
		
		// Only in Arabic mode, and only when Prefs says the device has no Arabic keyboard, does a
		// touch focus the field and reveal myKeyboardView. Returning false lets the normal touch
		// handling run as well.
		mainSearchView.setOnTouchListener((v, event) -> {
			if (!isInputArabic)
				return false;
			if (!DaltafenKuranUygulamasi.Prefs.haveArabicKeyboard) {
				v.requestFocus();
				if (myKeyboardView.getVisibility() == View.GONE){
					myKeyboardView.setVisibility(View.VISIBLE);
				}
			}
			
			return false;
		});
		
		dragView = (EnvDragLayout2)findViewById(R.id.env_drag_layout);
		
        // Reads the three lastShown values when clicked. showRelatedAyetsForWordIndex ignores the
        // click until a dictionary lookup has succeeded.
        Button dictionaryRelatedAyetsButton = (Button) findViewById(R.id.show_related_ayets);
        dictionaryRelatedAyetsButton.setOnClickListener(v -> showRelatedAyetsForWordIndex(lastShowDictionaryWord, 
            lastShownDictionaryWordId, lastShownDictionaryWordIndex));

		Button dictionaryCloseButton = (Button)findViewById(R.id.close_dictionary);
		dictionaryCloseButton.setOnClickListener(v -> closeDictionary());
		
		// hesapla...
		TypedArray actionBarSizeTypedArray = getTheme().obtainStyledAttributes(
			new int[]{android.R.attr.actionBarSize});
		tabHeight = (int)actionBarSizeTypedArray.getDimension(0, 0);
		actionBarSizeTypedArray.recycle();
		
		openedTabs = new ArrayList<String>();
		invisibleTabs = new ArrayList<>();
		
		tabHost = (FragmentTabHost)findViewById(android.R.id.tabhost);

		// Container fragments go into content_frame. FragmentTabHost tags each fragment with its
		// tab tag, the group id, which is how getTabGroupById finds them.
		tabHost.setup(this, getSupportFragmentManager(), R.id.content_frame);
		tabHost.getTabWidget().setDividerDrawable(null);
		
		mainBackgroundView = findViewById(R.id.main_view_in_tab_layout);
		
		// Runs on every tab switch, including the ones made by openTab and onBackPressed. It
		// notifies the new container, collapses the drag panel and hides the keyboard.
		tabHost.setOnTabChangedListener(tabGroupId -> {
			currentTabView = tabHost.getCurrentTabView();
			
			activityOnScreen(tabGroupId);

			// tabdegisiminde drag'yi minimuma indir
			dragView.minimize();
			
			mainSearchView.clearFocus();
			try {
				InputMethodManager myManager = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
				if (myManager != null)
					myManager.hideSoftInputFromWindow(mainSearchView.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
			} catch (Exception ignore) {}
		});
		
		// Must run after the drawers, toolbar, tabHost and mainBackgroundView are found, since it
		// dereferences all of them.
		updateBackgroundAndLayoutParams();
		
		this.openTab(0, null);
		
		// toplu bir mesaj gostermek icin;
		if (DaltafenKuranUygulamasi.Prefs.isFirstTime())
			showFirstTimeMessage();
		else { 
			if (DaltafenKuranUygulamasi.Prefs.wannaBeNotifiedFromUpdates)
				checkForUpdates();
		}
		
		// Opens a drawer 600 ms after start, once the layout has settled. The argument is the
		// delay in milliseconds.
		new SleepForAWhileAndOpenDrawer().execute(600);
    }
    
    /**
     * There are three cases. A never-opened tab is added and selected with extras as its initial
     * arguments. A hidden tab is made visible again, gets extras through setArguments and is
     * notified. A visible tab is selected, and after 300 ms its container is brought to the first
     * screen with extras.
     */
    private void openTab(int tabIndex, Bundle extras) {
    	String tabGroupId = tabGroupIds.get(tabIndex);
    	
    	int index = openedTabs.indexOf(tabGroupId);
    	
    	if (index == -1) {
    		addTab(tabGroupId, tabStartingClasses.get(tabIndex), "", tabDrawables.get(tabIndex), extras);
    		// addTab has just appended the id, so index is the last position in openedTabs and in
    		// the TabWidget.
    		index = openedTabs.indexOf(tabGroupId);
    		tabHost.setCurrentTab(index);
    	} else if (invisibleTabs.indexOf(tabGroupId) != -1) {
    		tabHost.getTabWidget().getChildAt(index).setVisibility(View.VISIBLE);
    		invisibleTabs.remove(tabGroupId);
    		tabHost.setCurrentTab(index);
    		
    		EnvGenericTabGroupContainer containerFragment = getTabGroupById(tabGroupId);
    		if (containerFragment != null) {
    			containerFragment.setArguments(extras);
    			containerFragment.activityOnScreen();
    		}
    	} else {
    		tabHost.setCurrentTab(index);
    		bringToFirst(300, tabStartingClasses.get(tabIndex), extras, index);
    	}
    	
    	// yukaridakilerde tab degisimi oluyorsa zaten gosterilmesi gerekeni gosterir
        currentTabView = tabHost.getCurrentTabView();
        // Colors the selected tab's indicator with the theme color. This runs after the switch, so
        // currentTabView is the newly selected tab.
        currentTabView.setBackgroundColor(getResources().getColor(DaltafenKuranUygulamasi.Prefs.getThemeColorId()));
    }
    
    /**
     * Each tab hosts an EnvGenericTabGroupContainer. Its arguments carry tabGroupId and
     * startingClass next to any caller extras, and a null extras gets a fresh Bundle. The
     * indicator text is empty, so only the drawable shows.
     */
    private void addTab(String tabGroupId, String tabStartingClass, String tabIndicator, Drawable drawable, 
			Bundle extras) {
    	if (extras == null)
    		extras = new Bundle();
	
		extras.putString("tabGroupId", tabGroupId);
		extras.putString("startingClass", tabStartingClass);
		
    	TabHost.TabSpec tabSpec = tabHost.newTabSpec(tabGroupId);
    	tabSpec.setIndicator(tabIndicator, drawable);
    	
    	tabHost.addTab(tabSpec, EnvGenericTabGroupContainer.class, extras);
    	
    	openedTabs.add(tabGroupId);
    	// openedTabs was just appended, so its last position is the new child's index in the
    	// TabWidget.
    	View tab = tabHost.getTabWidget().getChildAt(openedTabs.size() - 1);
    	tab.getLayoutParams().height = tabHeight;
    }
    
    /**
     * params must be, in order, the delay in milliseconds as an Integer, the starting class, the
     * extras Bundle and the tab index. The sleep runs off the UI thread. onPostExecute acts on
     * whichever tab is current when the delay ends.
     */
    private class SleepForAWhileAndBringCurrentTabToFirst extends AsyncTask<Object, Void, Void> {
    	private String startingClass;
    	private Bundle extras;
    	private Integer tabIndex;
    	
    	@Override
		protected Void doInBackground(Object... params) {
			try {
				startingClass = (String)params[1];
				extras = (Bundle)params[2];
				tabIndex = (Integer)params[3];
				Thread.sleep((Integer)params[0]);
			} catch (Exception e) {
				e.printStackTrace();
			}
			
			return null;
		}
		
		@Override
		protected void onPostExecute(Void result) {
			String tabId = tabHost.getCurrentTabTag();
			EnvGenericTabGroupContainer containerFragment = getTabGroupById(tabId);
			if (containerFragment != null) {
				containerFragment.bringToFirst();
				containerFragment.setArguments(extras);
				containerFragment.activityOnScreen();
			}
		}
    }

    /**
     * Wraps the parameter order that SleepForAWhileAndBringCurrentTabToFirst expects.
     */
    private void bringToFirst(int waitIntervalInMillis, String startingClass, Bundle extras, int tabIndex) {
    	new SleepForAWhileAndBringCurrentTabToFirst().execute(waitIntervalInMillis, startingClass, extras, tabIndex);
    }
	
    @Override
	public synchronized void goBack() {
		onBackPressed();
	}
	
	@Override
	public void onBackPressed() {
		if (!drawerLayout.isDrawerOpen(rightDrawerListView) && !drawerLayout.isDrawerOpen(leftDrawerListView)) {
			
			String currentTabTag = tabHost.getCurrentTabTag();
			
			EnvGenericTabGroupContainer fragment = getTabGroupById(currentTabTag);
			
			boolean isHandled = fragment.onBackPressedKid();
			
			if (!isHandled) {
				isHandled = closeDictionary();
				if (!isHandled) {
					
					int currentBackStackEntryCount = fragment.getBackStackEntryCount();
					
					if (currentBackStackEntryCount > 1) {
						fragment.popFragment();
					} else {
						// The current tab is the only visible one when all other opened tabs are
						// hidden. For example, with 3 opened and 2 invisible, Back asks to exit
						// instead of hiding the last tab.
						if (invisibleTabs.size() == openedTabs.size() - 1)
							askForExit();
						else {
							int tabIndex = openedTabs.indexOf(currentTabTag);
							invisibleTabs.add(openedTabs.get(tabIndex));
							tabHost.getTabWidget().getChildAt(tabIndex).setVisibility(View.GONE);
							// Each visible tab found overwrites the selection, so the loop ends on
							// the last visible tab in openedTabs order.
							for (int i = 0; i < openedTabs.size(); i++) {
								if (!invisibleTabs.contains(openedTabs.get(i)))
									tabHost.setCurrentTab(i);
							}
						}
					}
				}
			}
		} else {
			drawerLayout.closeDrawers();
		}
	}
    
    /**
     * On OK, both download services are stopped before finish(). Cancel and back-dismiss only
     * close the dialog.
     */
    private void askForExit() {
		Resources myResources = getResources();
		AlertDialog.Builder builder = new AlertDialog.Builder(this, R.style.DaltafenDialogSlideAnim);
		builder.setMessage(myResources.getString(R.string.exit_message));
		builder.setPositiveButton(myResources.getString(R.string.ok), (dialog, which) -> {
			dialog.dismiss();
			stopService(new Intent(this, HatIndirmeServisi.class));
        	stopService(new Intent(this, HatimIndirmeServisi.class));
        	finish();
		});
		
		builder.setNegativeButton(myResources.getString(R.string.cancel), (dialog, which) -> dialog.dismiss());
		
		builder.setOnCancelListener(dialog -> {});

		AlertDialog alert = builder.create();
		alert.show();
    }
    
    @Override
	protected void onPostCreate(Bundle savedInstanceState) {
		super.onPostCreate(savedInstanceState);
	}
    
    @Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		
		updateBackgroundAndLayoutParams();
	}
    
    @Override
    protected void onResume() {
    	if (Build.VERSION.SDK_INT >= 23) {
        	if (checkSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE)!= PackageManager.PERMISSION_GRANTED) {
        		finish();
        	}
        }
    	
		if (DaltafenKuranUygulamasi.Prefs.isFontChanged()) {
			for (String tabGroupId : openedTabs) {
				EnvGenericTabGroupContainer fragment = getTabGroupById(tabGroupId);
				if (fragment != null)
					fragment.fontChange();
			}
			((DialogAndListHelper.EnvArrayAdapter)leftDrawerListView.getAdapter()).setTextSize(DaltafenKuranUygulamasi.Prefs.menuFont, true);
			((DialogAndListHelper.EnvArrayAdapter)rightDrawerListView.getAdapter()).setTextSize(DaltafenKuranUygulamasi.Prefs.menuFont, true);
		}
		
		if (DaltafenKuranUygulamasi.Prefs.isInited())
			DaltafenKuranUygulamasi.initPrefs();
		
		updateBackgroundAndLayoutParams();
		wl.acquire();
		super.onResume();
	}
	
	@Override
	protected void onPause() {
		wl.release();
		super.onPause();
	}
    
    /**
     * Positions follow settings_drawer_indicators. Positions 0 to 3 and 7 launch an activity
     * through the shared intent, 4 and 6 open a send chooser, and 5 shows the update-notification
     * choice. Any other position does nothing.
     */
    private void rightDrawerItemClicked(int position) {
    	Class<?> chosenClass = null;
		Intent intent = new Intent();
		switch(position) {
			case 0:
				chosenClass = GenelAyarlar.class;
				break;
			case 1:
				chosenClass = IndirmeAyarlari.class;
				break;
			case 2:
				chosenClass = BaglantiyaGit.class;
				intent.putExtra("URL", this.getString(R.string.daltafen_http_online_help_url));
				break;
			case 3:
				chosenClass = DaltafenHakkinda.class;
				break;
			case 4:
				// Shares the app link as plain text through the system chooser.
				Intent myIntent = new Intent(Intent.ACTION_SEND);
				myIntent.setType("text/plain");
				myIntent.putExtra(Intent.EXTRA_TEXT, this.getString(R.string.app_link));
				startActivity(Intent.createChooser(myIntent, this.getString(R.string.share_application)));
				break;
			case 5:
				AlertDialog.Builder builder = new AlertDialog.Builder(this);
	        	builder.setMessage(R.string.notify_me_for_updates_at_daltafen);
	        	builder.setCancelable(false);
	        	// The choice is saved through Prefs.updateUpdateNotif. onCreate reads it next
	        	// launch as wannaBeNotifiedFromUpdates to decide whether to check for updates.
	        	builder.setPositiveButton(R.string.notify_me, (dialog, which) -> {
	        		DaltafenKuranUygulamasi.Prefs.updateUpdateNotif(true);
					dialog.dismiss();
				});
	        	builder.setNegativeButton(R.string.do_not_notify_me, (dialog, which) -> {
	        		DaltafenKuranUygulamasi.Prefs.updateUpdateNotif(false);
					dialog.dismiss();
				});
	        	builder.setTitle(R.string.updates_from_daltafen);
	        	builder.create().show();
	        	break;
			case 6:
				Intent feedbackIntent = new Intent(Intent.ACTION_SEND);
				feedbackIntent.setType("text/plain");
				feedbackIntent.putExtra(Intent.EXTRA_EMAIL, new String[]{this.getString(R.string.daltafen_feedback_mail)});
				feedbackIntent.putExtra(Intent.EXTRA_SUBJECT, this.getString(R.string.daltafen_feedback_subject));
				feedbackIntent.putExtra(Intent.EXTRA_TEXT, this.getString(R.string.daltafen_feedback_text));
				try {
					startActivity(Intent.createChooser(feedbackIntent, this.getString(R.string.send_mail)));
				} catch (ActivityNotFoundException ex) {
				    Toast.makeText(this, this.getString(R.string.cannot_find_mail_client), Toast.LENGTH_SHORT).show();
				}
				break;
			case 7:
				chosenClass = BaglantiyaGit.class;
				// BaglantiyaGit receives the market link as URL and the plain app link as
				// BackupUrl.
				intent.putExtra("URL", this.getString(R.string.app_market_link));
				intent.putExtra("BackupUrl", this.getString(R.string.app_link));
		}
		
		if (chosenClass != null) {
			intent.setClass(this, chosenClass);
			startActivity(intent);
		}

    }
    
    @SuppressWarnings("deprecation")
    private void updateBackgroundAndLayoutParams() {
    	DisplayMetrics displayMetrics = getResources().getDisplayMetrics();
    	float widthPercentage = 0.8f;
    	if (displayMetrics.widthPixels > displayMetrics.heightPixels)
    		widthPercentage = 0.6f;
    	float drawerWidth = displayMetrics.widthPixels * widthPercentage;
    	
    	DrawerLayout.LayoutParams leftParams = (DrawerLayout.LayoutParams)leftDrawerListView.getLayoutParams();
    	leftParams.width = (int) drawerWidth;
    	leftDrawerListView.setLayoutParams(leftParams);
    	
    	DrawerLayout.LayoutParams rightParams = (DrawerLayout.LayoutParams)rightDrawerListView.getLayoutParams();
    	rightParams.width = (int) drawerWidth;
    	rightDrawerListView.setLayoutParams(rightParams);
    	
    	mainBackgroundView.getBackground().setLevel(DaltafenKuranUygulamasi.Prefs.getBackground());
    	int themeColor = DaltafenKuranUygulamasi.Prefs.getThemeColor();
    	leftDrawerListView.setBackgroundColor(themeColor);
    	rightDrawerListView.setBackgroundColor(themeColor);
    	toolBar.setBackgroundColor(themeColor);
    	
    	TabWidget tabWidget = tabHost.getTabWidget();
    	tabWidget.setBackgroundColor(themeColor);
    	int count = tabWidget.getTabCount();
		for (int i = 0; i < count; i++)
			tabWidget.getChildAt(i).setBackgroundColor(themeColor);
    	
    	// view_desc belongs to the dictionary layout. Any failure while reaching it is printed and
    	// does not stop the rest of the styling.
    	try {
	    	View dictionaryDescView = findViewById(R.id.view_desc);
	    	dictionaryDescView.getBackground().setLevel(DaltafenKuranUygulamasi.Prefs.getBackground());
    	} catch (Exception e) {e.printStackTrace();}
    }
    
    private void showFirstTimeMessage() {
    	AlertDialog.Builder builder = new AlertDialog.Builder(this);

        Resources resources = getResources();
        builder.setTitle(resources.getString(R.string.attention));
        builder.setMessage(resources.getString(R.string.first_time_message));
        builder.setCancelable(false);
        builder.setPositiveButton(resources.getString(R.string.ok), (dialog, which) -> dialog.dismiss());
        
        AlertDialog alert = builder.create();
        alert.show();
    }
    
    /**
     * Without a connection, a toast is shown and no request is made.
     */
    private void checkForUpdates() {
    	Resources resources = getResources();
    	if (!DaltafenKuranUygulamasi.isConnected())
    		Toast.makeText(this, resources.getString(R.string.no_connection), Toast.LENGTH_LONG).show();
    	else
    		new CheckForUpdates().execute();
    }
    
    private class SleepForAWhileAndOpenDrawer extends AsyncTask<Integer, Void, Void> {
		@Override
		protected Void doInBackground(Integer... params) {
			try {
				Thread.sleep(params[0]);
			} catch (Exception e) {
				e.printStackTrace();
			}

			return null;
		}
		
		@Override
		protected void onPostExecute(Void result) {
			drawerLayout.closeDrawers();
			drawerLayout.openDrawer(3);
		}
	}
    
	@SuppressLint("StaticFieldLeak")
	private class CheckForUpdates extends AsyncTask<Void, Void, Bundle> {

    	@Override
		protected Bundle doInBackground(Void... params) {
    		try {
    			URL updateFileUrl = new URL(AnaTabEkrani.this.getString(R.string.daltafen_http_update_file_url));
    			BufferedReader in = new BufferedReader(new InputStreamReader(updateFileUrl.openStream(), "UTF-16"), 8192);
	            
    			String line;
    			while ((line = in.readLine()) != null) {
    				String[] parts = line.split("[\\*]");
    				// A message that itself contains '*' yields more than three parts, so that
    				// line is skipped.
    				if (parts.length != 3 || parts[0].trim().equals(""))
    					continue;
    				int updateNo = Integer.parseInt(parts[0]);

    				if (DaltafenKuranUygulamasi.Prefs.lastShownUpdate >= updateNo)
    					continue;
    				
    				Bundle bundle = new Bundle();
    				bundle.putInt("updateNo", updateNo);
    				bundle.putString("link", parts[1].trim());
    				bundle.putString("message", parts[2].trim());
    				in.close();
    				return bundle;
    			}
    			in.close();
    		} catch (Exception e) {e.printStackTrace();}
    			return null;
		}
    	
    	@Override
		protected void onPostExecute(Bundle bundle) {
    		if (bundle == null)
    			return;
    		
    		final int updateNo = bundle.getInt("updateNo");
    		final String link = bundle.getString("link");

    		String message = bundle.getString("message");
    		
    		AlertDialog.Builder builder = new AlertDialog.Builder(getOuterActivity(), R.style.DaltafenDialogSlideAnim);
        	builder.setMessage(message);
        	builder.setCancelable(false);
        	builder.setPositiveButton(R.string.ok, (dialog, which) -> {
        		Intent intent = new Intent();
        		intent.putExtra("URL", link);
        		intent.setClass(getOuterActivity(), BaglantiyaGit.class);
        		getOuterActivity().startActivity(intent);
				dialog.dismiss();
			});
        	builder.setNegativeButton(R.string.abort, (dialog, which) -> dialog.dismiss());
        	builder.setTitle(R.string.updates_from_daltafen);
        	builder.create().show();
        	DaltafenKuranUygulamasi.Prefs.updateLastShownUpdate(updateNo);
		}
		
		/**
		 * Gives the dialog callbacks the enclosing activity for the builder and for starting
		 * BaglantiyaGit.
		 */
		private AnaTabEkrani getOuterActivity() {
    		return AnaTabEkrani.this;
    	}
    }
    
    /**
     * Finds the container by its tag, which is the group id. If it is missing although the tab is
     * recorded as opened, the method waits 250 ms and looks once more. The sleep blocks the
     * calling thread, which for every caller here is the UI thread. Callers must still handle
     * null.
     */
    private EnvGenericTabGroupContainer getTabGroupById(String tabGroupId) { 
    	EnvGenericTabGroupContainer fragment = (EnvGenericTabGroupContainer)getSupportFragmentManager().findFragmentByTag(tabGroupId);

		// test icin, cunku fragment yaratıldı ancak gorev tamamlanmadı ve burasi once cagriliyor-
		// yarisma gibi bir sorun olabilir. geri dene
    	if (fragment == null && openedTabs.indexOf(tabGroupId) >= 0) {
    		try {Thread.sleep(250);} catch (InterruptedException e) {e.printStackTrace();}
    		fragment = (EnvGenericTabGroupContainer)getSupportFragmentManager().findFragmentByTag(tabGroupId);
    	}
    	
    	return fragment;
    }
    
    /**
     * Hides the keyboard and passes the query unchanged, with true, to the current tab's
     * container.
     */
    private void actionSearch(String query) {
    	mainSearchView.clearFocus();
		try {
			InputMethodManager myManager = (InputMethodManager)this.getSystemService(Context.INPUT_METHOD_SERVICE);
			myManager.hideSoftInputFromWindow(mainSearchView.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
		} catch (Exception e) {}
		
		EnvGenericTabGroupContainer containerFragment = getTabGroupById(tabHost.getCurrentTabTag());
		
		if (containerFragment != null) {
			containerFragment.actionSearch(query, true);
		}
    }
    
    private void activityOnScreen(String tabGroupId) {
    	EnvGenericTabGroupContainer containerFragment = getTabGroupById(tabGroupId);
    	
    	if (containerFragment != null)
			containerFragment.activityOnScreen();
    }
    
    /**
     * Called on every text change. The query is trimmed, and the flag is true for Latin input and
     * false for Arabic.
     */
    private void inputToActivity(String query) {
		EnvGenericTabGroupContainer containerFragment = getTabGroupById(tabHost.getCurrentTabTag());
		
		if (containerFragment != null)
			containerFragment.inputToActivity(query.trim(), !isInputArabic);
    }
    
    /**
     * INVISIBLE keeps the search bar's space in the toolbar, while hideTitleView uses GONE and
     * frees the title's space.
     */
    private void hideSearchView() {
    	mainSearchView.clearFocus();
		try {
			InputMethodManager myManager = (InputMethodManager)this.getSystemService(Context.INPUT_METHOD_SERVICE);
			myManager.hideSoftInputFromWindow(mainSearchView.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
		} catch (Exception e) {}
		
		mainSearchView.setVisibility(View.INVISIBLE);
	}

    private void showSearchView() {
    	mainSearchView.setVisibility(View.VISIBLE);
	}
    
    private void hideTitleView() {
    	mainTitleTextView.setVisibility(View.GONE);
	}
    
    private void setTitleText(String title) {
    	mainTitleTextView.setText(title);
	}
    
    private void showTitleView() {
    	mainTitleTextView.setVisibility(View.VISIBLE);
	}
    
    private void updateSearchHint(int resId) {
    	mainSearchView.setHint(resId);
    }
    
    private void restoreDefaultSearchHint() {
    	mainSearchView.setHint(R.string.hint_for_search_bar);
    }
	
    @SuppressLint("StaticFieldLeak")
    private void showDictionary(String arabicWordText, int wordIndex, String surahNo) {
		String wordId = surahNo + "." + wordIndex;
		lastShownDictionaryWordId = wordId;
		lastShowDictionaryWord = arabicWordText;
		
		progressDialog = ProgressDialog.show(this, null, this.getString(R.string.loading), true, false);
		new GetContentAndDisplayDictionary().execute(arabicWordText, wordId);
    }
	
    @SuppressLint("StaticFieldLeak")
	private class GetContentAndDisplayDictionary extends AsyncTask<String, Void, CharSequence> {
		@Override
		protected CharSequence doInBackground(String... params) {
			String word = params[0];
			String wordId = params[1];
			
			// Converts the sp preference to pixels for AbsoluteSizeSpan. For example, 20 sp at a
			// scaledDensity of 2.0 gives 40 px.
			float arabicFontSize =  DaltafenKuranUygulamasi.Prefs.arabicFont 
					* AnaTabEkrani.this.getResources().getDisplayMetrics().scaledDensity;
	        
			EnvDataBaseHelper helper = new EnvDataBaseHelper(3);
			Cursor cursor = helper.query("word_to_index", new String[]{"word_index"}, "word_id = ?", 
						new String[]{wordId}, null, null, null, null);
	
			String wordIndex = cursor.moveToFirst() ? cursor.getString(0) : null;
			
			if (wordIndex == null) {
				helper.close();
				return null;
			}
			
			cursor = helper.query("dictionary_content", new String[]{"content"}, "word_index = ?", 
					new String[]{wordIndex}, null, null, null, null);
			
			String text = cursor.moveToFirst() ? cursor.getString(0) : null;
			
			if (text == null) {
				helper.close();
				return null;
			}
			
			// Set from the worker thread, and only after both lookups succeed, so the
			// related-ayets button stays inactive for words without an entry.
			AnaTabEkrani.this.lastShownDictionaryWordIndex = wordIndex;
			
			SpannableStringBuilder spannable = new SpannableStringBuilder(text);
			
			String typefacePrefix = "";
			Typeface typeface = Utils.getArabicTypeFace(getApplicationContext(), false);
			Matcher matcher = EnvArabicHelper.arabicPhrasePattern().matcher(text);
			
			// Each Arabic phrase that EnvArabicHelper's pattern matches gets the Arabic typeface
			// (when available), navy color, the Arabic font size and centered alignment.
			while (matcher.find()) {
				if (typeface != null)
					spannable.setSpan(new CustomTypefaceSpan(typefacePrefix, typeface),  matcher.start(), matcher.end(), 
							SpannableStringBuilder.SPAN_INCLUSIVE_EXCLUSIVE);
				spannable.setSpan(new ForegroundColorSpan(AnaTabEkrani.this.getResources().getColor(R.color.navy)), 
						matcher.start(), matcher.end(), SpannableStringBuilder.SPAN_INCLUSIVE_EXCLUSIVE);
				spannable.setSpan(new AbsoluteSizeSpan((int)arabicFontSize),  matcher.start(), matcher.end(), 
						SpannableStringBuilder.SPAN_INCLUSIVE_EXCLUSIVE);
				spannable.setSpan(new AlignmentSpan.Standard(Layout.Alignment.ALIGN_CENTER),  matcher.start(), matcher.end(), 
						SpannableStringBuilder.SPAN_INCLUSIVE_EXCLUSIVE);
			}

			helper.close();
			return spannable;
		}
		
		@Override
		protected void onPostExecute(CharSequence spannable) {
			// Shows the panel and its anchor, fills the text and opens the drag view. The scroll
			// to the top is posted 300 ms later so it runs after the new text is laid out.
			if (spannable != null) {
				AnaTabEkrani.this.findViewById(R.id.dictionary_view).setVisibility(View.VISIBLE);
				AnaTabEkrani.this.findViewById(R.id.dictionary_drag_anchor).setVisibility(View.VISIBLE);
				TextView dictionaryView = ((TextView) AnaTabEkrani.this.findViewById(R.id.dictionary_view_main_content));
				dictionaryView.setTextSize(DaltafenKuranUygulamasi.Prefs.mealFont);
			    dictionaryView.setText(spannable);
				dragView.show();
				
			    final ScrollView scrollView = ((ScrollView)AnaTabEkrani.this.findViewById(R.id.dictionary_scroll));
				
				scrollView.postDelayed(() -> scrollView.smoothScrollTo(0, 0), 300);
			}
			else
				Toast.makeText(AnaTabEkrani.this, R.string.cannot_find_in_dictionary, Toast.LENGTH_LONG).show();
			progressDialog.dismiss();
		}
	}
	
    /**
     * Does nothing until a dictionary lookup has succeeded. Otherwise it closes the dictionary,
     * shows progress and collapses the drag view before the background query.
     */
    private void showRelatedAyetsForWordIndex(String arabicWordText, String wordId, String wordIndex) {
    	if (wordIndex == null || arabicWordText == null)
    		return;
    	
    	closeDictionary();
    	progressDialog = ProgressDialog.show(this, null, this.getString(R.string.loading), true, false);
    	dragView.minimize();
    	new GetRelatedAyetsAndShow().execute(arabicWordText, wordId, wordIndex);
    }
	
    @SuppressLint("StaticFieldLeak")
    private class GetRelatedAyetsAndShow extends AsyncTask<String, Void, Boolean> {
		private ArrayList<CharSequence> resultTexts;
		private ArrayList<String> ids;
		/**
		 * TEXT_LIMIT is the longest ayet text shown whole. Longer texts are cut to a window around
		 * the first match, with "..." marking the cut. QUERY_LIMIT caps the bound arguments in
		 * each IN query.
		 */
		private static final int TEXT_LIMIT = 120;
		private static final int QUERY_LIMIT = 500;
		
		private ArrayList<ArrayList<Integer>> wordMatchPositionsStart;
		private ArrayList<ArrayList<Integer>> wordMatchPositionsEnd;
		
		@Override
		protected Boolean doInBackground(String... params) {
			wordMatchPositionsStart = new ArrayList<>();
			wordMatchPositionsEnd = new ArrayList<>();
			
			String wordIndex = params[2];
			
			EnvDataBaseHelper helper = new EnvDataBaseHelper(3);
			
			Cursor cursor = helper.query("index_to_word", new String[]{"words"}, "word_index like ?", 
					new String[]{wordIndex}, null, null, null, null);
			
			if (cursor.getCount() == 0) {
				helper.close();
				return false;
			}
			cursor.moveToFirst();
			
			String wordInfo = cursor.getString(0);
			helper.close();
			
			if (wordInfo == null || wordInfo.isEmpty())
				return false;
			
			// Each '|'-separated entry is split at its last dot into a tr_no key and a word
			// position. For example, "2.255.3|2.255.7|3.18.1" gives {"2.255":[3,7], "3.18":[1]}.
			// LinkedHashMap keeps first-seen key order, and TreeSet sorts the positions and drops
			// duplicates.
			String[] words = wordInfo.split("[\\|]");
			
			if (words.length == 0)
				return false;
			
			Map<String, Set<Integer>> refs = new LinkedHashMap<>();
			
			Set<Integer> set;
			int lastIndex;
			StringBuilder queryHelper = new StringBuilder();
			for (String word : words) {
				lastIndex = word.lastIndexOf(".");
				
				String surah = word.substring(0, lastIndex);
				
				set = refs.get(surah);
				if (set == null) {
					set = new TreeSet<>();
					refs.put(surah, set);
				}

				set.add(Utils.safeInt(word.substring(lastIndex + 1)));
				// Adds one "?, " per entry, not per key, so the string is always at least as long
				// as the key ranges cut from it below.
				queryHelper.append("?, ");
			}
			
			helper = new EnvDataBaseHelper();
			String[] columns = new String[]{"ana_metin", "tr_no"};
			
			Cursor queryCursor;
			resultTexts = new ArrayList<>();
			ids = new ArrayList<>();
			String arabicText;

			int length;
			int firstStart;
			int firstEnd;
			ArrayList<Integer> wordMatchesStart;
			ArrayList<Integer> wordMatchesEnd;
			SpannableStringBuilder spannable;
			
			List<String> keys = new ArrayList<>(refs.keySet());
			
			// The keys are split into batches of up to 500. For example, 1201 keys give 3 queries
			// over keys 0–500, 500–1000 and 1000–1201.
			int queryCount = (int)Math.ceil((double)keys.size() / (double)QUERY_LIMIT);
			int endIndex;
			for (int i = 0; i < queryCount; i++) {
				int currentKeyIndex = i * QUERY_LIMIT;
				endIndex = currentKeyIndex + QUERY_LIMIT;
				if (endIndex > keys.size())
					endIndex = keys.size();
				queryCursor = helper.query(DaltafenKuranUygulamasi.Prefs.arabicTable, columns, 
						"tr_no IN (" + queryHelper.substring(currentKeyIndex * 3, endIndex * 3 - 2) + ")", 
						keys.subList(currentKeyIndex, endIndex).toArray(new String[endIndex - currentKeyIndex]), null, null, "_id ASC", null);
				
				if (queryCursor == null || queryCursor.getCount() <= 0)
					continue;
				
				// Rows are paired with keys by position. The n-th row of the batch takes the word
				// positions of keys[i*QUERY_LIMIT + n]. This relies on the "_id ASC" row order
				// following the key order and on one row per key.
				queryCursor.moveToFirst();
				while (true) {
					arabicText = queryCursor.getString(0);
					wordIndex = queryCursor.getString(1);
					int start = 0;
					int end = 0;
					
					spannable = new SpannableStringBuilder(arabicText);
					firstStart = -1;
					firstEnd = -1;
				
					int k = 0;
					int l = 0;

					wordMatchesStart = new ArrayList<>();
					wordMatchesEnd = new ArrayList<>();
					List<Integer> refList = new ArrayList<>(refs.get(keys.get(currentKeyIndex)));
					// Walks the space-separated words up to each sorted position. In "ab cd ef",
					// position 1 is [0,2) "ab", position 2 is [2,5) " cd" including its leading
					// space, and position 3 hits no space, so it runs to the end [5,8).
					while (k < refList.size()) {
						Integer ref = refList.get(k++);
						if (ref == null)
							continue;
						
						// the word starts where the previous word ended
						while (l < ref) {
							start = end;
							end = arabicText.indexOf(' ', end + 1);
							l++;
						}
						             	
						// Once no space is left, the last word runs to the end of the text. k is
						// pushed past the list so no later position is read.
						if (end == -1) {
							end = arabicText.length();
							k = refList.size() + 1;
						}
						
						spannable.setSpan(new ForegroundColorSpan(Color.RED),
										start, end, SpannableStringBuilder.SPAN_EXCLUSIVE_EXCLUSIVE);
						wordMatchesStart.add(start);
						wordMatchesEnd.add(end);
						
						// The first highlighted word anchors the excerpt window when the text
						// exceeds TEXT_LIMIT.
						if (firstStart == -1) {
							firstEnd = end;
							firstStart = start;
						}
					}
					// Kept parallel to resultTexts and ids, one entry per row, so the receiving
					// tab can find each row's matches by the same index.
					wordMatchPositionsStart.add(wordMatchesStart);
					wordMatchPositionsEnd.add(wordMatchesEnd);
				
					SpannableStringBuilder result = new SpannableStringBuilder();
					String[] refParts = wordIndex.split("[.]");
					// tr_no such as "2.255" yields the SURE_NAMES entry at index 1, then " 255".
					// Bold and 0.8 size cover the header but not its newline.
					String refText = SureHelper.SURE_NAMES[Integer.valueOf(refParts[0]) - 1] + " " + refParts[1] + "\n";
					result.append(refText);
					result.setSpan(new StyleSpan(Typeface.BOLD),
							0, refText.length() - 1, SpannableStringBuilder.SPAN_EXCLUSIVE_EXCLUSIVE);
	            	result.setSpan(new RelativeSizeSpan(0.8f), 0, refText.length() - 1, 
	            			SpannableStringBuilder.SPAN_EXCLUSIVE_EXCLUSIVE);
	            
					length = spannable.length(); 
					if (length > TEXT_LIMIT) {
						// remainder is half of what is left of TEXT_LIMIT after the first match.
						// With length 300 and a first match at [140,150), remainder is (120-11)/2
						// = 54 and the excerpt is [86,204). Windows that would run past either end
						// are replaced by the last or the first 120 characters.
						int remainder = (TEXT_LIMIT - (firstEnd - firstStart + 1)) / 2;
						if (firstEnd + remainder > length) {
							result.append("...");
							result.append(spannable.subSequence(length - TEXT_LIMIT, length));
						} else if (firstStart - remainder < 0)
							result.append(spannable.subSequence(0, TEXT_LIMIT)).append("...");
						else
							result.append("...").append(spannable.subSequence(firstStart - remainder, firstEnd + remainder)).append("...");
					} else
						result.append(spannable);

					resultTexts.add(result);
					ids.add(wordIndex);
					if (!queryCursor.moveToNext())
						break;
					currentKeyIndex++;
				}
			}
			
            helper.close();
			// Returns true even when no rows matched. onPostExecute also checks that ids is
			// non-empty before opening the tab.
			return true;
		}
		
		@Override
		protected void onPostExecute(Boolean isFound) {
			if (isFound && ids.size() > 0) {
				Bundle extras = new Bundle();
				extras.putSerializable("wordMatchPositionsStart", new Utils.DataHelper(wordMatchPositionsStart));
				extras.putSerializable("wordMatchPositionsEnd", new Utils.DataHelper(wordMatchPositionsEnd));
				extras.putBoolean("isArabicSearch", true);
				extras.putCharSequenceArrayList("searchResults", resultTexts);
				extras.putStringArrayList("searchResultIds", ids);
				openTab(AnaTabEkrani.RELATED_AYET_TAB_INDEX, extras);
			} else
				Toast.makeText(AnaTabEkrani.this, R.string.cannot_find_related_ayet, Toast.LENGTH_LONG).show();
			progressDialog.dismiss();
		}
	}
    
    /**
     * Returns true, meaning Back was consumed, only when the drag view is visible and on display.
     * It then minimizes the view, clears and hides the dictionary content and anchor, and hides
     * the drag view once the anchor is invisible. When the anchor is still visible, the dictionary
     * view is made visible again instead.
     */
    public boolean closeDictionary() {
    	if (dragView.getVisibility() == View.VISIBLE && dragView.isViewOnDisplay()) {
    		dragView.minimize();
			
			View dictionaryView = findViewById(R.id.dictionary_view);
			View dragAnchor = findViewById(R.id.dictionary_drag_anchor);
			
    		if (dictionaryView.getVisibility() == View.VISIBLE && dragAnchor.getVisibility() == View.VISIBLE) {
				TextView dictionaryView1 = (TextView)findViewById(R.id.dictionary_view_main_content);
				dictionaryView1.setText(null);
				dictionaryView.setVisibility(View.INVISIBLE);
				dragAnchor.setVisibility(View.INVISIBLE);
    		}
			
			if (dragAnchor.getVisibility() == View.INVISIBLE) {
				dragView.hide();
			}
				
			else if (dragAnchor.getVisibility() == View.VISIBLE) {
				dictionaryView.setVisibility(View.VISIBLE);
			}
			
			return true;
		}
	
		return false;
    }
}
