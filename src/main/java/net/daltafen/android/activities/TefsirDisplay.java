/*
 * Shows tefsir text in a ViewPager, one page per tefsir file, or a single page when showing sure
 * info. onActivityCreated starts UICreatorPandD, whose messages to uiHandler first build the pager
 * through initPager and then load the start page. As pages are selected, pageChanged blanks the
 * old page and loadTefsirsOf reads the new page's asset text, styles it line by line and adds
 * bookmark spans read from the database. Searching runs SearchTefsirThread, which walks pages from
 * the current one and sends handler messages that switch pages, highlight matches on the UI thread
 * and scroll to each hit. The parts share three maps: isInitedIsSearched holds loaded and searched
 * flags per page, findReferences holds the match offsets still left, and bookMarkReferences holds
 * bookmarked offsets.
 */
package net.daltafen.android.activities;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.ContentValues;
import android.content.Context;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.database.Cursor;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.Parcelable;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.text.ClipboardManager;
import android.text.Layout;
import android.text.SpannableString;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.method.LinkMovementMethod;
import android.text.style.AbsoluteSizeSpan;
import android.text.style.AlignmentSpan;
import android.text.style.ClickableSpan;
import android.text.style.ForegroundColorSpan;
import android.text.style.ImageSpan;
import android.text.style.StyleSpan;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.StringReader;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import me.zenvolix.and.CustomTypefaceSpan;
import me.zenvolix.and.EnvGenericTabGroupChild;
import me.zenvolix.and.Utils;

import net.daltafen.android.DaltafenKuranUygulamasi;
import net.daltafen.android.R;
import net.daltafen.android.utils.DialogAndListHelper;
import net.daltafen.android.utils.EnvArabicHelper;
import net.daltafen.android.utils.EnvDataBaseHelper;
import net.daltafen.android.utils.EnvGenericThread;
import net.daltafen.android.utils.SureHelper;
import net.daltafen.android.utils.TefsirBookmarkDialog;
import net.daltafen.android.utils.TefsirHelper;
import net.daltafen.android.utils.UICreatorPandD;

public class TefsirDisplay extends EnvGenericProgressDialogFragmentWithHandler implements EnvGenericTabGroupChild {
	
	/**
	 * Inflated once and reused by later onCreateView calls, so the pager and its state outlive a
	 * destroyed view.
	 */
	private View mainView;
	/**
	 * A plain tap only shows a hint toast, and only when the preference allows it.
	 */
	View.OnClickListener viewOnClickListener = v -> {
				 if(DaltafenKuranUygulamasi.Prefs.showTefsirToasts()) Toast.makeText(ctx, R.string.tefsir_main_toast, Toast.LENGTH_LONG).show();
			};
	// last touched character offset, used by the context menu actions
	private int offset = -1;
	/**
	 * Records the character under the finger in offset. It returns false so the long click and
	 * click listeners still fire, and the context menu actions then read that offset. If the
	 * layout is null, offset keeps its earlier value.
	 */
	View.OnTouchListener viewOnTouchListener = (v,event) -> {
				// A touch event is occurred on textview
				// calculate location of finger in textview
				TextView widget = (TextView) v;
				Layout layout = widget.getLayout();
				int x = (int) event.getX();
				int y = (int) event.getY();

				if (layout != null) {
					int line = layout.getLineForVertical(y);
					offset = layout.getOffsetForHorizontal(line, x);
				}
				return false;
			};
	/**
	 * Keyed by tefsir identifier (tefsirDescriptions[i][1]) and then by file name, holding the
	 * character offsets that carry a bookmark. loadTefsirsOf fills it, addBookMark uses it to
	 * reject duplicates, and destroyItem drops a file's entry.
	 */
	private HashMap<String, HashMap<String, ArrayList<Integer>>> bookMarkReferences = null;
	// those who are finded
	private HashMap<Integer, HashMap<Integer, ArrayList<Integer>>> findReferences = null;
	/**
	 * Overlay panel that shows a bookmark's note. It is hidden by its close button and on every
	 * page change.
	 */
	private LinearLayout bookmarkLinlay = null;
	private TextView bookmarkUserNote = null;
	/**
	 * Pager position of the page opened first. loadTefsirsOf highlights the requested ayet only on
	 * this page.
	 */
	private int startPos = -1;
	/**
	 * These go in Message.arg1 and must stay below DEFAULT_COMPLETION_ARG1, which the search thread
	 * sends when it ends.
	 */
	private static final int SCROLL_TO_OFFSET = 26, SEARCH_PAGE = 27, SEARCH_IS_DONE = 28;
	/**
	 * Position whose text is currently loaded, so pageChanged knows which page to blank. A value
	 * above -1 also tells onActivityCreated that setup already ran.
	 */
	private int pagerAdapterLastPosition = -1;
	/**
	 * Requested ayet in "sure.ayet" form, for example "2.255".
	 */
	private String startAyetId = null;
	private UICreatorPandD initializerThread = null;
	private ViewPager pager = null;
	private EnvTefsirPagerAdapter pagerAdapter = null;
	/**
	 * Indexes into TefsirHelper.tefsirDescriptions. Each page gets one caption and one text view
	 * per entry, and the search visits them in this order.
	 */
	private int [] toBeDisplayedTefsirPositions = null;
	/**
	 * Becomes true only when initialization completes, and actionSearch does nothing before then.
	 */
	private boolean isInitialized = false;
	private float screenDensity = -1;
	private String lastSearched;
	private SearchTefsirThread searchTefsir = null;
	private static final int GO_TO_PAGE = 25;
	/**
	 * When true, the pager has a single page keyed by startAyetId and the sure context menu is
	 * used.
	 */
	private boolean isShowingSureInfo = false;

	@Override
	public View onCreateView(LayoutInflater inflater,
			ViewGroup container, Bundle savedInstanceState) {
		// A view can have only one parent, so a reused mainView is detached from its old container
		// before it is returned.
		if(mainView == null) {
			mainView = inflater.inflate(R.layout.tefsir_main_view, container, false);
		} else {
			ViewGroup parent = (ViewGroup) mainView.getParent();
			if(parent != null)
				parent.removeView(mainView);
		}
		return mainView;
	}

	@Override
	public void onDestroyView() {
		// Detaches the kept mainView so the next onCreateView can attach it again.
		super.onDestroyView();
		if(mainView != null) {
			ViewGroup parent = (ViewGroup) mainView.getParent();
			if(parent != null)
				parent.removeView(mainView);
		}
	}
	private Pattern searchPattern = null;
	/**
	 * Position → {text loaded, searched}. SearchTefsirThread spins on these two flags while the UI
	 * thread sets them.
	 */
	private HashMap<Integer, boolean[]> isInitedIsSearched = null;
	private Typeface tefsirFont = null;
	private Pattern arabicCharacterPattern = null;

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		// The view was re-created around the reused mainView, and the pager is already set up, so
		// nothing is rebuilt.
		if(pagerAdapterLastPosition > -1)
			return;

		bookmarkLinlay = (LinearLayout) findViewById(R.id.tefsirBookMarkView);
		bookmarkUserNote = (TextView) findViewById(R.id.tefsirNote);
		tefsirFont = Utils.getArabicTypeFace(ctx.getApplicationContext(),false);
		arabicCharacterPattern = EnvArabicHelper.arabicCharacterPattern();
		startPos = -1;
		pagerAdapterLastPosition = -1;
		isInitialized = false;
		searchTefsir = null;
		screenDensity = getResources().getDisplayMetrics().density;
		// With a count of 1, toBeDisplayedTefsirPositions is {0}, so each page shows only the
		// first tefsir.
		int tefsirCount = 1;
		toBeDisplayedTefsirPositions = new int[tefsirCount];
		for(int i=0;i<tefsirCount;i++)
			toBeDisplayedTefsirPositions[i] = i;
		Bundle arguments = getArguments();
		startAyetId = arguments.getString("ayetId");
		// Missing or empty argument falls back to the first ayet of the first sure.
		if(startAyetId == null || startAyetId.equals(""))
			startAyetId = "1.1";
		// addListeners
		Button bookMarkCloseButton = (Button) findViewById(R.id.tefsirBookMarkCloseButton);
		bookMarkCloseButton.setOnClickListener(v -> bookmarkLinlay.setVisibility(View.INVISIBLE));
		bookMarkReferences = new HashMap<String, HashMap<String,ArrayList<Integer>>>();
		// Creates a file map for each shown tefsir so later get(tefsir) calls find one.
		for(int i : toBeDisplayedTefsirPositions)
			bookMarkReferences.put((String) TefsirHelper.tefsirDescriptions[i][1],new HashMap<String, ArrayList<Integer>>());
		findReferences = new HashMap<Integer, HashMap<Integer,ArrayList<Integer>>>();
		isInitedIsSearched = new HashMap<Integer, boolean[]>();
		// start initializer and p-dialog
		progressDialog = ProgressDialog.show(ctx, null, getResources().getString(R.string.loading), true, false);
		// Reports to uiHandler: arg1 100 means initialization is complete, and any other value
		// asks for the pager to be built.
		initializerThread = new UICreatorPandD(uiHandler);
		initializerThread.start();
	}
	// initializer thread handler
	private Handler uiHandler = new Handler() {

		@Override
		public void handleMessage(Message msg) {
					// loadTefsirsOf(startPos) relies on the page view already existing and being
					// found by its id, which instantiateItem sets to the position.
					if(msg.arg1 == 100) {
						// initialization is completed,populate view with first page
						loadTefsirsOf(startPos);
						progressDialog.dismiss();
						progressDialog = null;
						initializerThread = null;
						isInitialized = true;
						// if we have a tefsir bookmark to scroll to, do it
						Bundle arguments = getArguments();
						// tefsirPos and tefsirPosPosition name a bookmark's text view and
						// character offset. The 500 ms pause runs off the UI thread before the
						// scroll is requested.
						int tefsirPos = arguments.getInt("tefsirPos", -1);
						if(tefsirPos >= 0) {
							new SleepForAWhileAndScrollToBookmark().execute(500, arguments.getInt("tefsirPos"), arguments.getInt("tefsirPosPosition"));
						}
					} else {
						// initialize ui first than progress dialog do the stuff
						initPager();
					}
				}
		
	};
	// initUI
	private void initPager() {
		// Defaults to page 0. Example: for "2.255", prefix "2." picks files of sure 2. A file
		// "2.253-257" gives begin 253 and end 257, and 255 falls inside, so startPos is its index.
		// A file "2.7" gives begin = end = 7. "12.…" does not start with "2.", so it is skipped.
		startPos = 0;
		if(!isShowingSureInfo) {
			// Calculate a suitable position for the viewPager
			String [] split = startAyetId.split("[.]");
			String splits = split[0] + ".";
			// A sure tefsir asks for ayet 0: it opens at the sure's first page.
			int ayetNumber = Math.max(1, Integer.parseInt(split[1]));
			for(int l = 0, n =TefsirHelper.tefsirFiles.length;l<n;l++) {
				if(TefsirHelper.tefsirFiles[l].startsWith(splits)) {
					split = TefsirHelper.tefsirFiles[l].split("[.]");
					split = split[1].split("[-]");
					int beginAyetId = Integer.parseInt(split[0]);
					int endAyetId = split.length == 2 ? Integer.parseInt(split[1]) : beginAyetId;
					if(beginAyetId <= ayetNumber && ayetNumber <= endAyetId) {
						startPos = l;
						break;
					}
				}
			}
		}
		pager = (ViewPager) findViewById(R.id.env_tefsir_pager);
		// Keeps one page on each side alive. fontChange walks the same three positions.
		pager.setOffscreenPageLimit(1);
		
		pagerAdapter = new EnvTefsirPagerAdapter();
		pager.setAdapter(pagerAdapter);
		pager.setCurrentItem(startPos, true);
		// Set here so the first pageChanged blanks the start page's text.
		pagerAdapterLastPosition = startPos;
		
		pager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
			
			@Override
			public void onPageSelected(int position) {
				// Only the selected page holds full text: the previous page is blanked and the new
				// one is loaded.
				pagerAdapter.pageChanged(position);
			}
			
			@Override
			public void onPageScrolled(int arg0, float arg1, int arg2) {
				
			}
			
			@Override
			public void onPageScrollStateChanged(int arg0) {
				
			}
		});
	}
	
	/**
	 * Returning true consumes the long press, so the click listener's toast does not also fire.
	 */
	View.OnLongClickListener viewOnLongClickListener = v -> {
				showContextMenuForTefsir((EnvTefsirTextView) v);
				return true;
			};

	private void showContextMenuForTefsir(final EnvTefsirTextView v) {
		Resources res = getResources();
		AlertDialog.Builder builder = new AlertDialog.Builder(ctx,R.style.DaltafenDialogSlideAnim);
		int menuItems = -1;
		int menuIcons = -1;
		// The sure-info menu uses its own item and icon arrays.
		if(isShowingSureInfo) {
			menuItems = R.array.tefsir_sure_context_menu_items;
			menuIcons = R.array.tefsir_sure_context_menu_icons;
		} else {
			menuItems = R.array.tefsir_context_menu_items;
			menuIcons = R.array.tefsir_context_menu_icons;
		}
		String[] items = res.getStringArray(menuItems);
		TypedArray icons = getResources().obtainTypedArray(menuIcons);
		DialogAndListHelper.EnvArrayAdapter adapter = new DialogAndListHelper.EnvArrayAdapter(ctx,R.layout.bookmarks_list_item_empty,
				R.id.list_item_empty_textview,DialogAndListHelper.getItems(null,items,icons));
		icons.recycle();
		builder.setAdapter(adapter, (dialog,item) -> {
					    	// In sure-info mode every index above 0 moves up by one, so that
					    	// menu's items never reach case 1 (add bookmark).
					    	item = (isShowingSureInfo && item > 0) ? item+1 : item;
							switch(item) {
							case 0:
								copyContent(v);
								break;
							case 1:
								addBookMark(v);
								break;
							}
							dialog.dismiss();
						});

		AlertDialog alert = builder.create();
		alert.getListView().setBackgroundColor(DaltafenKuranUygulamasi.Prefs.getThemeColor());
		alert.show();
}

	// Context menu functions
	private void copyContent(EnvTefsirTextView v) {
		String tefsirPart = v.getText().toString();
		// take care char position
		int len = tefsirPart.length()-1;
		if(offset >= len)
			offset = len;
		int one=offset,two=offset;
		// one is the first point
		while(tefsirPart.charAt(one) != '\n' && tefsirPart.charAt(one) != '\r' && one > 0) {
			one--;
		}
		// two is the last point
		while(tefsirPart.charAt(two) != '\n' && tefsirPart.charAt(two) != '\r' && two < len) {
			two++;
		}
		String textToCopy = tefsirPart.substring(one, two);
		ClipboardManager clipboard = (ClipboardManager) ctx.getSystemService(Context.CLIPBOARD_SERVICE);
		clipboard.setText(textToCopy);
		Toast.makeText(ctx, getResources().getString(R.string.text_copied), Toast.LENGTH_SHORT).show();
	}

	/**
	 * Bookmarks the end of the touched word. Example: in "ab cd", touching 'a' (offset 0) advances
	 * offset to 2, the space, and the bookmark icon spans that one character. An offset on a line
	 * break is refused, as is one already in bookMarkReferences.
	 */
	private void addBookMark(final EnvTefsirTextView v) {
		SpannableString tefsirPart = (SpannableString) v.getText();
		// take care char position
		int len = tefsirPart.length()-1;
		// move to the end of the touched word
		while(offset < len && Character.isLetterOrDigit(tefsirPart.charAt(offset))) {
			offset++;
		}
		if(offset >= len)
			offset = len;
		// check if we are in a line-break, cause it would be silly to bookmark those
		if(tefsirPart.charAt(offset) == '\n' || tefsirPart.charAt(offset) == '\r') {
			Toast.makeText(ctx, R.string.please_select_on_a_word_for_bookmark, Toast.LENGTH_LONG).show();
			return;
		}
		// v.file matches the file key that loadTefsirsOf used, because createTefsirLayout stores
		// the page's file name in it.
		if(bookMarkReferences.get(v.tefsir).get(v.file).contains(offset)) {
			Toast.makeText(ctx, R.string.already_existing_bookmark_for_tefsir, Toast.LENGTH_LONG).show();
			return;
		}
		final TefsirBookmarkDialog d = new TefsirBookmarkDialog(ctx);
		// Runs on every dismissal but acts only when the dialog reports a save. It then adds the
		// icon and clickable span, inserts a database row, records the offset and replaces the
		// text.
		d.setOnDismissListener(dialog -> {
					if(d.isSaved) {
						// add a SPAN to the current view
						ImageSpan is = new ImageSpan(ctx, R.drawable.bookmarkgreen);
						SpannableStringBuilder builder = new SpannableStringBuilder(tefsirPart);
						builder.setSpan(is, offset, offset + 1, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
						// The date is stored as a dd.MM.yyyy string.
						SimpleDateFormat dateFormat = new SimpleDateFormat("dd.MM.yyyy", new Locale("tr", "TR"));
						EnvTefsirBookMarkWithClickableSpan ettbmwcs = new EnvTefsirBookMarkWithClickableSpan(-1,v.tefsirPos,v.file,offset,d.note,dateFormat.format(new Date()));
						ContentValues cv = new ContentValues();
						cv.put("tefsir_pos", ettbmwcs.tefsirPos);
						cv.put("file", ettbmwcs.file);
						cv.put("position", ettbmwcs.position);
						cv.put("note", ettbmwcs.note);
						cv.put("date", ettbmwcs.date);
						EnvDataBaseHelper helper = new EnvDataBaseHelper(0,2);
						// The new row id is kept in the span together with the bookmark.
						ettbmwcs.rowId = helper.getDb().insert("tefsir_bookmarks", null, cv);
						helper.close();
						Toast.makeText(ctx, getResources().getString(R.string.added_to_bookmarks), Toast.LENGTH_SHORT).show();
						// Recorded so a second bookmark at the same offset is refused until the
						// page is reloaded from the database.
						bookMarkReferences.get(v.tefsir).get(v.file).add(offset);
						builder.setSpan(ettbmwcs, offset, offset + 1, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
						v.setText(builder);
						// A non-blank note is shown at once in the overlay.
						if(ettbmwcs.note != null && !ettbmwcs.note.trim().equals("")) {
							ettbmwcs.showBookmark();
						}
						// Hides the keyboard left by the note dialog. Any failure, such as a
						// missing view, is ignored.
						try {
							InputMethodManager imm = (InputMethodManager) ctx.getSystemService(Context.INPUT_METHOD_SERVICE);
							imm.hideSoftInputFromWindow(getView().getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
						} catch(Exception e) {
						}
					}
			});
		d.setCancelable(false);
		d.show();
	}

	
	// Bookmark helper classes
	private class EnvTefsirBookMarkWithClickableSpan extends ClickableSpan {
		/**
		 * -1 means the row id is not yet known.
		 */
		private long rowId = -1;
		private int tefsirPos = -1;
		private String file = null;
		private int position = -1;
		private String note = null;
		private String date = null;

		EnvTefsirBookMarkWithClickableSpan(long rowId,
				int tefsirPos, String file, int position, String note,
				String date) {
			this.rowId = rowId;
			this.tefsirPos = tefsirPos;
			this.file = file;
			this.position = position;
			this.note = note;
			this.date = date;
		}

		@Override
		public void onClick(View widget) {
			// show note
			showBookmark();
		}
		
		private void showBookmark() {
			bookmarkUserNote.setText(note);
			bookmarkLinlay.setVisibility(View.VISIBLE);
		}
		
	}
	
	// Keywords managing
	@Override
	public void actionSearch(String key,boolean test) {
		if(!isInitialized || pager == null || pagerAdapter == null || key == null || !test) {
			return;
		}
        progressDialog = ProgressDialog.show(ctx, null, getString(R.string.searching_tefsir), true,true);
        progressDialog.setOnCancelListener(dialog -> {
					    	if(searchTefsir != null) {
					    		searchTefsir.finishIt();
					    	}
						});
        // The pattern is rebuilt, and every page searched afresh, only for a new key or when there
        // are no stored matches. Otherwise the search goes on from the matches still left, because
        // each hit is removed as it is shown.
        if(findReferences.isEmpty() || !key.equals(lastSearched)) {
        	lastSearched = key;
        	findReferences.clear();
        	for(boolean[] isInitedIsSearchedFlags : isInitedIsSearched.values())
        		isInitedIsSearchedFlags[1] = false;
	    	// Compiles the pattern that doSearchForCurrentPage applies.
	    	actionSearch(lastSearched);
        }
        // Selected 0 means the search is not limited to one sure.
        goToFirstFind(0);
	}

	/**
	 * A blank key leaves searchPattern null, and then a page search only clears the old red
	 * highlights and records no matches.
	 */
	public void actionSearch(String key) {
		key = key.trim();
		searchPattern = null;
		if(key.length() > 0) {
			searchPattern = Pattern.compile(MainSearch.generateRegEx(key));
		}
	}

	// search page
	private void doSearchForCurrentPage() {
		int curPos = pager.getCurrentItem();
		// A fresh map replaces any leftover matches for this page.
		findReferences.put(curPos, new HashMap<Integer, ArrayList<Integer>>());
		View view = pager.findViewById(curPos);
		if(view != null) {
			LinearLayout linLay = (LinearLayout) view.findViewById(R.id.tefsirLinLay);
			if(linLay != null) {
				for(int m =0,l=linLay.getChildCount();m<l;m++) {
					View tv = linLay.getChildAt(m);
					if(tv instanceof EnvTefsirTextView) {
						EnvTefsirTextView tetv = (EnvTefsirTextView) tv;
						// get ready for search
						SpannableStringBuilder obj = new SpannableStringBuilder(tetv.getText());
						ForegroundColorSpan[] spans = obj.getSpans(0, obj.length(), ForegroundColorSpan.class);
						for(ForegroundColorSpan span : spans) {
							// Only pure red spans are removed, so the green ayet highlight and the
							// navy Arabic color stay.
							if(span.getForegroundColor() == Color.RED)
								obj.removeSpan(span);
						}
						// search for pattern
						if(searchPattern != null) {
							ArrayList <Integer> list = new ArrayList<Integer>();
							Matcher matcher = searchPattern.matcher(obj);
							while(matcher.find()) {
								obj.setSpan(new ForegroundColorSpan(Color.RED), matcher.start(), matcher.end(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
								list.add(matcher.start());
							}
							findReferences.get(curPos).put(tetv.tefsirPos, list);
						}
						// set text to textview
						tetv.setText(obj);
					}
				}
			}
		}
		// Set after the loop whether or not the page view was found. SearchTefsirThread waits for
		// this flag before it reads findReferences.
		isInitedIsSearched.get(curPos)[1] = true;
	}

	// FONT
	@Override
	public void fontChange() {
		int vPos = pager.getCurrentItem();
		for(int i=vPos-1;i<=vPos+1;i++) {
			View v = pager.findViewById(i);
			if(v != null) {
				LinearLayout linLay = (LinearLayout) v.findViewById(R.id.tefsirLinLay);
				if(linLay != null) {
					for(int m =0,l=linLay.getChildCount();m<l;m++) {
						View tv = linLay.getChildAt(m);
						if(tv instanceof EnvTefsirTextView) {
							((EnvTefsirTextView) tv).setTextSize(DaltafenKuranUygulamasi.Prefs.mealFont);
						} else {
							((TextView)tv).setTextSize(DaltafenKuranUygulamasi.Prefs.menuFont);
						}
					}
				}
			}
		}
	}
	// page management
	private void loadTefsirsOf(int position) {
		String tefsirFile = TefsirHelper.tefsirFiles[position];
		String [] split = tefsirFile.split("[.]");
		split = split[1].split("[-]");
		int beginAyetId = Integer.parseInt(split[0]);
		int endAyetId = split.length == 2 ? Integer.parseInt(split[1]) : beginAyetId;
		split = startAyetId.split("[.]");
		// Only the start page highlights the requested ayet. For example, "2.255" gives 255, other
		// pages get 0, and a sure request such as "2.0" gives 0, which highlights nothing.
		int neededAyetId = position == startPos ? Integer.parseInt(split[1]) :  0;
		float density = getResources().getDisplayMetrics().scaledDensity;
		// The int AbsoluteSizeSpan is in pixels, so the preference is scaled. For example, 20 ×
		// 2.0 gives 40 px.
		int size = (int) (DaltafenKuranUygulamasi.Prefs.arabicFont*density);
		View view = pager.findViewById(position);
		if(view != null) {
			LinearLayout linLay = (LinearLayout) view.findViewById(R.id.tefsirLinLay);
			if(linLay != null) {
				for(int m =0,l=linLay.getChildCount();m<l;m++) {
					View tv = linLay.getChildAt(m);
					if(tv instanceof EnvTefsirTextView) {
						EnvTefsirTextView tetv = (EnvTefsirTextView) tv;
						// get ready for tefsir process
						String tefsirPart = null;
						try {
							InputStream istr = ctx.getAssets().open(
									"txt/"+tetv.tefsir+"/"+tefsirFile+".txt");
							TefsirHelper.FileCleaner fileCleaner = new TefsirHelper.FileCleaner(4);
							tefsirPart = fileCleaner.trimIt(istr);
							StringReader stringReader = new StringReader(tefsirPart);
							BufferedReader bufferedReader = new BufferedReader(stringReader);
							SpannableStringBuilder obj = new SpannableStringBuilder();
							String currentLine = null;
							while ((currentLine = bufferedReader.readLine()) != null) {
								obj.append(currentLine);
								String bom = "";
								// The first line may begin with U+FEFF, so the prefix is added
								// before the ayet-number check.
								if(currentLine.startsWith("\uFEFF")) {
									bom = "\uFEFF";
								}
								// if needed highlight current ayet
								if(neededAyetId != 0 && currentLine.startsWith(bom + neededAyetId + "- ")) {
									// obj.length() - currentLine.length() is the start of the line
									// just appended, before its newline is added.
									obj.setSpan(new ForegroundColorSpan(Color.rgb(63, 110, 3)), obj.length()-currentLine.length(), obj.length(), Spanned.SPAN_INCLUSIVE_EXCLUSIVE);
									// Reset so that only the first matching line is highlighted.
									neededAyetId = 0;
								}
								if(beginAyetId != 0 && currentLine.startsWith(bom+beginAyetId+"- ")) {
									obj.setSpan(new StyleSpan(Typeface.BOLD), obj.length()-currentLine.length(), obj.length(), Spanned.SPAN_INCLUSIVE_EXCLUSIVE);
									beginAyetId++;
									if(beginAyetId > endAyetId) {
										beginAyetId = 0;
									}
								}
								// Any line containing an Arabic character gets the Arabic font,
								// navy color, the scaled size and centering.
								if(arabicCharacterPattern.matcher(currentLine).find()) {
									// make font available
									if(tefsirFont != null) {
										obj.setSpan(new CustomTypefaceSpan("", tefsirFont),
												obj.length()-currentLine.length(), obj.length(), Spanned.SPAN_INCLUSIVE_EXCLUSIVE);
									}
									obj.setSpan(new ForegroundColorSpan(getResources().getColor(R.color.navy)), obj.length()-currentLine.length(), obj.length(), Spanned.SPAN_INCLUSIVE_EXCLUSIVE);
									obj.setSpan(new AbsoluteSizeSpan(size), obj.length()-currentLine.length(), obj.length(), Spanned.SPAN_INCLUSIVE_EXCLUSIVE);
									obj.setSpan(new AlignmentSpan.Standard(Layout.Alignment.ALIGN_CENTER), obj.length()-currentLine.length(), obj.length(), Spanned.SPAN_INCLUSIVE_EXCLUSIVE);
								}
								// readLine drops line terminators, so each line gets one "\n".
								// Bookmark and search offsets refer to this rebuilt text.
								obj.append("\n");
							}
							bufferedReader.close();
							// Saved positions are offsets into the text built above, so changing
							// how that text is assembled moves existing bookmarks.
							ArrayList <Integer> bookmarkerdPositions = new ArrayList<Integer>();
							EnvDataBaseHelper helper = new EnvDataBaseHelper(2);
							Cursor cursor = helper.query("tefsir_bookmarks",new String[]{"rowid", "tefsir_pos", "file", "position", "note", "date"},
									"tefsir_pos = ? AND file = ?", new String[]{String.valueOf(tetv.tefsirPos),tefsirFile}, null, null, "rowid ASC",null);
							// The do-while runs only when the cursor has rows, so an empty result
							// adds no spans.
							cursor.moveToFirst();
							if(cursor.getCount() > 0) {
								do {
									int bPos = cursor.getInt(3);
									bookmarkerdPositions.add(bPos);
									long bRowId = cursor.getLong(0);
									int bTefsirPos = cursor.getInt(1);
									String bFile = cursor.getString(2);
									String bNote = cursor.getString(4);
									String bDate = cursor.getString(5);
									EnvTefsirBookMarkWithClickableSpan ettbmwcs = new EnvTefsirBookMarkWithClickableSpan(bRowId,bTefsirPos,bFile,bPos,bNote,bDate);
									// add bookmark span to current position
									ImageSpan is = new ImageSpan(ctx, R.drawable.bookmarkgreen);
									obj.setSpan(is, bPos, bPos + 1, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
									obj.setSpan(ettbmwcs, bPos, bPos + 1, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
								} while(cursor.moveToNext());
							}
							//put current positions to bookmarkreferences for current tefsir
							bookMarkReferences.get(tetv.tefsir).put(tefsirFile, bookmarkerdPositions);
							helper.close();
							tetv.setText(obj);
						} catch (IOException e) {
							tetv.setText(R.string.unexpected_error);
							e.printStackTrace();
						} catch(OutOfMemoryError oome) {
							oome.printStackTrace();
							tetv.setText(R.string.tefsir_display_image_out_of_memory);
						}
					}
				}
			}
		}
		// Marks the page as loaded, creating its flags if instantiateItem has not put any.
		if(isInitedIsSearched.get(Integer.valueOf(position)) == null) {
			isInitedIsSearched.put(Integer.valueOf(position), new boolean[]{true,false});
		} else {
			isInitedIsSearched.get(Integer.valueOf(position))[0] = true;
		}
	}
	
	/**
	 * Swaps the large styled text for the loading string. The page's flags are left as they are.
	 */
	private void unloadTefsirsOf(int position) {
		View view = pager.findViewById(position);
		if(view != null) {
			LinearLayout linLay = (LinearLayout) view.findViewById(R.id.tefsirLinLay);
			if(linLay != null) {
				for(int m =0,l=linLay.getChildCount();m<l;m++) {
					View tv = linLay.getChildAt(m);
					if(tv instanceof EnvTefsirTextView) {
						EnvTefsirTextView tetv = (EnvTefsirTextView) tv;
						tetv.setText(R.string.loading_with_periods);
					}
				}
			}
		}
	}
	
	// search for selected tefsirs
	private void goToFirstFind(int selected) {
		// Runs off the UI thread and reports back through the handler as GO_TO_PAGE, SEARCH_PAGE,
		// SCROLL_TO_OFFSET and a final DEFAULT_COMPLETION_ARG1.
		searchTefsir = new SearchTefsirThread(handler,getString(R.string.searching_tefsir),selected);
		searchTefsir.start();
	}
	
	@Override
	protected void progressDone() {
		searchTefsir = null;
		progressDialog = null;
	}

	@Override
	protected void messageReceived(Message msg) {
		switch(msg.arg1) {
		case GO_TO_PAGE:
				// Changing the page fires pageChanged, which loads the page and sets the loaded
				// flag the search thread waits for.
				pager.setCurrentItem(msg.arg2);
				break;
		case SCROLL_TO_OFFSET:
			int pos = pager.getCurrentItem();
			Bundle data = msg.getData();
			// tefsirOff picks the text view by tefsirPos, and arg2 is the character offset to
			// show.
			final int tefsirOff = data.getInt("tefsirOff",-1);
			RelativeLayout page = (RelativeLayout) pager.findViewById(pos);
			if(page != null) {
				ScrollView scrollView = (ScrollView) page.findViewById(R.id.tefsirScrollView);
				if(scrollView != null) {
					LinearLayout linLay = (LinearLayout) scrollView.findViewById(R.id.tefsirLinLay);
					if(linLay != null) {
						for(int m =0,l=linLay.getChildCount();m<l;m++) {
							View tv = linLay.getChildAt(m);
							if(tv instanceof EnvTefsirTextView) {
								final EnvTefsirTextView ettv = (EnvTefsirTextView) tv;
								if(ettv.tefsirPos == tefsirOff) {
									// getLayout() is null before the view's first layout. The
									// NullPointerException path then registers a global layout
									// listener that scrolls once the layout exists.
									for(int c = 0; c<3; c++) {
										try {
											int line = ettv.getLayout().getLineForOffset(msg.arg2);
											scrollView.scrollTo(0, ettv.getLayout().getLineTop(line));
											// break for loop it is all done
											break;
										} catch(NullPointerException npe) {
											// layout is not ready yet, scroll once it is laid out
											ettv.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {

												@Override
												public void onGlobalLayout() {
													int line = ettv.getLayout().getLineForOffset(msg.arg2);
													int scrollY = ettv.getLayout().getLineTop(line);
													scrollView.scrollTo(0, scrollY);
													// Removing itself makes the listener fire only once.
													ettv.getViewTreeObserver().removeGlobalOnLayoutListener(this);
												}
											});
										}
									}
								}
							}
						}
					}
				}
			}
			break;
		case SEARCH_PAGE:
			doSearchForCurrentPage();
			break;
		case SEARCH_IS_DONE:
			// Sent only when the walk ran past the end of the selected sure.
			Toast.makeText(ctx, R.string.tefsir_search_completed_in_sure, Toast.LENGTH_LONG).show();
			break;
		}
	}
	// search for tefsirs of the current sure
	private class SearchTefsirThread extends EnvGenericThread {

		private String message = null;
		private int selected = 0;
		private String prefix = null;

		SearchTefsirThread(Handler hHandler,String message,int selected) {
			super(hHandler);
			this.message = message;
			this.selected = selected;
			// For example, 2 gives "2.", which matches file names of sure 2 only.
			prefix = this.selected+".";
		}

		@Override
		public void run() {
			// Pages before the current one are not searched.
			int currentPosition = pager.getCurrentItem();
			for(int size=pagerAdapter.getCount();currentPosition<size&&cont;currentPosition++) {
				if(selected != 0 && !TefsirHelper.tefsirFiles[currentPosition].startsWith(prefix)) {
					// reached to the end of the selected sure
					break;
				}
				while(!isInitedIsSearched.get(Integer.valueOf(currentPosition))[0] && cont);
				if(!isInitedIsSearched.get(Integer.valueOf(currentPosition))[1])
					sendMessage(SEARCH_PAGE, message);
				while(!isInitedIsSearched.get(Integer.valueOf(currentPosition))[1] && cont);
				// search for first find in current position
				int offset = -1;
				int tefsirPos = -1;
				OUT:for(int current : toBeDisplayedTefsirPositions) {
					ArrayList<Integer> list = null;
					try {
						list = findReferences.get(currentPosition).get(
								current);
					} catch(Exception e) {
						e.printStackTrace();
					}
					if(list != null && !list.isEmpty()) {
						// Removing the match means the next search with the same key goes on to
						// the following match.
						int p = list.remove(0);
						tefsirPos = current;
						offset = p;
						// send result back to handler
						Bundle data = new Bundle();
						data.putString("progressStatus", message);
						data.putInt("tefsirOff", tefsirPos);
						sendMessage(SCROLL_TO_OFFSET, offset, data);
						break OUT;
					}
				}
				// if this page has match, interrupt from this.
				if(offset != -1) {
					break;
				}
				// all tefsirs have no match at this case. go to next page
				sendMessage(GO_TO_PAGE, currentPosition+1, message);
			}
			// Checked again after the loop. A walk stopped by a match or by cont ends inside the
			// sure, so the toast appears only when the stop position holds another sure's file.
			if(selected != 0 && !TefsirHelper.tefsirFiles[currentPosition].startsWith(prefix)) {
				// we have reached to the end of the searched sure
				sendMessage(SEARCH_IS_DONE);
			}
			// Always sent last in a run, after any other message.
			sendMessage(DEFAULT_COMPLETION_ARG1, getString(R.string.search_done));
		}

	}
	// pager adapter implementation
	private class EnvTefsirPagerAdapter extends PagerAdapter {
		
		private int paddingDp = -1;
		private int count = -1;
		private EnvTefsirPagerAdapter() {
			count = 1;
			if(!isShowingSureInfo) {
				count = TefsirHelper.tefsirFiles.length;
			}
			float scale = screenDensity;
			// Converts 6 dp to pixels with rounding. For example, a density of 2.0 gives 12.5,
			// which is truncated to 12.
			paddingDp = (int) (6 * scale + 0.5f);
		}

		@Override
		public int getCount() {
			return count;
		}

		/**
		 * Hides the note overlay, blanks the previous page and loads the selected one.
		 */
		private void pageChanged(int position) {
			bookmarkLinlay.setVisibility(View.INVISIBLE);
			unloadTefsirsOf(pagerAdapterLastPosition);
			loadTefsirsOf(position);
			pagerAdapterLastPosition = position;
		}

		@Override
		public Object instantiateItem(View container, int position) {
			LayoutInflater inflater = (LayoutInflater) ctx.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			View linLayView = inflater.inflate(R.layout.tefsir_pager, null);
			ViewGroup.LayoutParams basicParams = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT,ViewGroup.LayoutParams.WRAP_CONTENT);
			isInitedIsSearched.put(Integer.valueOf(position), new boolean[]{false,false});
			// calculate caption
			int index = Integer.parseInt(TefsirHelper.tefsirFiles[position].split("[.]")[0]);
			String key = null;
			if(!isShowingSureInfo)  {
				key = TefsirHelper.tefsirFiles[position];
			} else {
				key = startAyetId;
			}
			String caption = SureHelper.SURE_NAMES[index-1]
					+" "+(isShowingSureInfo ? getString(R.string.info_about) :
						(key.split("[.]")[1]+" "+getString(R.string.tefsir_of)));
			// The first page gets only », the last only «, middle pages both, and a single page
			// neither.
			if(position == 0 && (position != getCount()-1)) {
				// add next caption
				caption = caption + "  \u00BB";
			} else if(position == getCount()-1 && position != 0) {
				// add preview caption
				caption = "\u00AB  " + caption;
			} else if(position != 0 && position != getCount() -1) {
				// add both
				caption = "\u00AB  " + caption + "  \u00BB";
			}
			TextView tv = (TextView) linLayView.findViewById(R.id.captionAllTefsir);
			tv.setText(caption);
			tv.setTextSize(DaltafenKuranUygulamasi.Prefs.menuFont);
			// create Tefsir pages
			for(int i : toBeDisplayedTefsirPositions) {
				LinearLayout linLay = (LinearLayout) linLayView.findViewById(R.id.tefsirLinLay);
				createTefsirLayout(linLay,basicParams,i,key);
			}
			// Using the position as the view id lets pager.findViewById(position) find this page.
			linLayView.setId(position);
			((ViewPager) container).addView(linLayView, 0);
			// A page instantiated while the initializer is still set calls finishIt on it.
			// initializerThread is cleared in the completion handler.
			if(initializerThread != null)
				initializerThread.finishIt();
			return linLayView;
		}
		
		/**
		 * Adds a bold caption and a text view for tefsir index i. The view keeps the tefsir
		 * identifier, the file key and i for loading, bookmarking and search.
		 */
		private void createTefsirLayout(LinearLayout linLay,ViewGroup.LayoutParams basicParams,int i,String key) {
			String tefsir = (String) TefsirHelper.tefsirDescriptions[i][1];
			// tefsir name on top of page
			TextView caption = new TextView(linLay.getContext());
			caption.setTypeface(null,Typeface.BOLD);
			caption.setTextColor(getResources().getColor(R.color.foreground));
			caption.setText((String)TefsirHelper.tefsirDescriptions[i][0]);
			caption.setGravity(Gravity.CENTER);
			caption.setTextSize(DaltafenKuranUygulamasi.Prefs.menuFont);
			caption.setBackgroundResource(R.drawable.ayet_caption_back);
			caption.setLayoutParams(basicParams);
			caption.setPadding(paddingDp, paddingDp/3, paddingDp, paddingDp/3);
			linLay.addView(caption);
			// tefsir textView
			EnvTefsirTextView tefsirTextView = new EnvTefsirTextView(
					linLay.getContext());
			tefsirTextView.setLayoutParams(basicParams);
			tefsirTextView.tefsir = tefsir;
			tefsirTextView.file = key;
			tefsirTextView.tefsirPos = i;
			// make it auto linkable;
			tefsirTextView.setMovementMethod(LinkMovementMethod.getInstance());
			tefsirTextView.setText(R.string.loading_with_periods);
			tefsirTextView.setPadding(paddingDp, paddingDp/3, paddingDp, paddingDp/3);
			linLay.addView(tefsirTextView);
		}

		/**
		 * Drops the page's bookmark and match references and its flags, so a later instantiateItem
		 * starts fresh, then removes the view and requests finalization and garbage collection.
		 */
		@Override
		public void destroyItem(View container, int position,
				Object object) {
			// drop the references of the destroyed page
			try {
				for(int i : toBeDisplayedTefsirPositions) {
					String currentTefsir = (String) TefsirHelper.tefsirDescriptions[i][1];
					bookMarkReferences.get(currentTefsir).remove(TefsirHelper.tefsirFiles[position]);
					findReferences.remove(position);
				}
				isInitedIsSearched.remove(position);
			} catch(Exception e) {
				e.printStackTrace();
			}
			((ViewPager) container).removeView((View) object);
			System.runFinalization();
			Runtime.getRuntime().gc();
			System.gc();
		}

		@Override
		public void finishUpdate(View container) {

		}

		@Override
		public boolean isViewFromObject(View arg0, Object arg1) {
			// Each page object is its own view.
			return arg0 == arg1;
		}

		@Override
		public void restoreState(Parcelable state, ClassLoader loader) {

		}

		@Override
		public Parcelable saveState() {
			return null;
		}

		@Override
		public void startUpdate(View container) {

		}

	}
	
	/**
	 * Tefsir text view that carries its tefsir identifier, file key and tefsir index. The Context
	 * constructor wires the touch, long-click and click listeners and the meal font size.
	 */
	private class EnvTefsirTextView extends TextView {
		
		private String tefsir = null;
		private String file = null;
		private int tefsirPos = -1;
 
		public EnvTefsirTextView(Context context) {
			super(context);
			this.setOnTouchListener(viewOnTouchListener);
			this.setOnLongClickListener(viewOnLongClickListener);
			this.setOnClickListener(viewOnClickListener);
			this.setTextSize(DaltafenKuranUygulamasi.Prefs.mealFont);
			this.setTextColor(getResources().getColor(R.color.foreground));
			// make left aligned
			this.setGravity(Gravity.LEFT);
			this.setTag(file);
		}

		public EnvTefsirTextView(Context context, AttributeSet attrs,
				int defStyle) {
			super(context, attrs, defStyle);
		}

		public EnvTefsirTextView(Context context, AttributeSet attrs) {
			super(context, attrs);
		}
		
	}

	@Override
	public void onDestroy() {
		// Dropping the pager and adapter lets their views be collected with the fragment.
		pagerAdapter = null;
		pager = null;
		super.onDestroy();
	}

	@Override
	public boolean onBackPressedKid() {
		// Back presses are not handled here.
		return false;
	}
	/**
	 * Params are {delay in ms, tefsirPos, character offset}. After the sleep, onPostExecute on the
	 * UI thread passes a SCROLL_TO_OFFSET message straight to messageReceived. An interrupted
	 * sleep returns false and nothing scrolls.
	 */
	private class SleepForAWhileAndScrollToBookmark extends AsyncTask<Integer, Void, Boolean> {

		private int tefsirPos = -1;
		private int tefsirPosPosition = -1;
		@Override
		protected Boolean doInBackground(Integer... params) {
			try {
				tefsirPos = params[1];
				tefsirPosPosition = params[2];
				Thread.sleep(params[0]);
				return true;
			} catch(Exception e) {
				return false;
			}
		}

		@Override
		protected void onPostExecute(Boolean result) {
			if(result) {
				Message msg = new Message();
				msg.arg1 = SCROLL_TO_OFFSET;
				msg.arg2 = tefsirPosPosition;
				Bundle data = new Bundle();
				data.putInt("tefsirOff", tefsirPos);
				msg.setData(data);
				messageReceived(msg);
			}
		}
		
	}
	@Override
	public void inputToActivity(String input, boolean display) {
	}
	@Override
	public void activityOnScreen() {
	}
}
