/*
 * Runs a search screen over verse text tables. The user types a query and picks translation search
 * or Arabic search with a radio button. A background thread then scans the database in pages of
 * 500 rows, marks every match in red and builds a short snippet with a bold heading for each hit.
 * The field isMealSearch is the shared switch: it picks the thread to start, the log type, and
 * which thread's lists progressDone reads. progressDone writes the query to search_logs, then
 * opens SearchResults with the result texts and ids, or shows a no-results notice.
 */
package net.daltafen.android.activities;

import android.app.ProgressDialog;
import android.content.ContentValues;
import android.content.Context;
import android.content.res.Resources;
import android.database.Cursor;
import android.graphics.Color;
import android.graphics.Typeface;
import android.inputmethodservice.Keyboard;
import android.os.Bundle;
import android.os.Handler;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.SpannableStringBuilder;
import android.text.TextUtils;
import android.text.style.ForegroundColorSpan;
import android.text.style.RelativeSizeSpan;
import android.text.style.StyleSpan;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.RadioButton;
import android.widget.TextView;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import me.zenvolix.and.AnaTabEkrani;
import me.zenvolix.and.ArabicKeyboardView;
import me.zenvolix.and.EnvArabicOnKeyboardActionListener;
import me.zenvolix.and.EnvGenericTabGroupChild;
import me.zenvolix.and.Utils;

import net.daltafen.android.DaltafenKuranUygulamasi.Prefs;
import net.daltafen.android.R;
import net.daltafen.android.utils.AlphanumComparator;
import net.daltafen.android.utils.DialogAndListHelper;
import net.daltafen.android.utils.EnvArabicHelper;
import net.daltafen.android.utils.EnvDataBaseHelper;
import net.daltafen.android.utils.EnvDisplayTranslatorsWindow;
import net.daltafen.android.utils.EnvGenericThread;
import net.daltafen.android.utils.SureHelper;

public class MainSearch
		extends EnvGenericProgressDialogFragmentWithHandler
		implements EnvGenericTabGroupChild {
	/*
	 * Id of the selected search type.
	 */
	public static final int TURKISH_SEARCH=1;
	/**
	 * TURKISH_SEARCH and ARABIC_SEARCH are the values progressDone writes to the type column of
	 * search_logs, picked by isMealSearch.
	 */
	public static final int ARABIC_SEARCH=0;
	public static final int ID_SEARCH=2;

	/**
	 * Set when a search starts and read by progressDone, which sets it back to null; only the
	 * thread for the current mode is read there.
	 */
	private SearchTablesThread searchThread=null;
	private SearchArabicThread searchArabicThread=null;

	/**
	 * The trimmed query text and the pattern built from it. Both are set before the search thread
	 * starts and are handed to SearchResults as searchedWord and searchedRegEx; the text is also
	 * logged.
	 */
	private String lastSearchedText=null;
	private String lastSearchedRegEx=null;

	private EditText searchEditText=null;
	private Button selectMealsButton=null;

	/**
	 * True for translation search, false for Arabic search. It starts true and is flipped by the
	 * Arabic radio button listener and by processBundle. It must keep the value it had when a
	 * search started until progressDone runs, since that method uses it to pick which thread's
	 * lists to read.
	 */
	private boolean isMealSearch;

	// Arapca arama icin
	private ArabicKeyboardView myKeyboardView;
	/**
	 * Keyboard layout loaded from R.xml.keyboard into myKeyboardView; that view is shown only when
	 * Prefs.haveArabicKeyboard is false and Arabic search is active.
	 */
	private Keyboard myKeyboard;

	private RadioButton arabicRadioButton;

	/*
	 * Create a regular expression from the user's query.
	 *
	 * @param queryStr: user query
	 *
	 * @return string representation of an regular expression.
	 */
	public static String generateRegEx(String queryStr) {
		StringBuilder sb = new StringBuilder();
		Locale tr = new Locale("tr", "TR");
		char tmpQuery[]=queryStr.toCharArray();
		String tmpRegEx;
		char c;
		for (int i = 0; i < tmpQuery.length; i++) {
			c=queryStr.charAt(i);
			switch(c) {
				case 'A' :
				case 'a' :
				case '\u00C2' :
				case 'â' :
					sb.append("[aâA\u00C2']+");
					break;
				case 'i' :
				case 'İ' :
				case 'Î' :
				case 'î' :
					sb.append("[iîİ\u00CE']+");
					break;
				case 'I' :
				case 'ı' :
					// Upper-case 'I' is grouped with dotless 'ı', not with 'i', following Turkish,
					// where 'I' is the capital of 'ı'.
					sb.append("[ıI']+");
					break;
				case 'U' :
				case 'u' :
				case 'Û' :
				case 'û' :
					sb.append("[uûU\u00DB']+");
					break;
				case 'K' :
				case 'k' :
					sb.append("[ğkĞK']+");
					break;
				case 'P' :
				case 'p' :
					sb.append("[pbPB']+");
					break;
				case 'T' :
				case 't' :
					sb.append("[tdTD']+");
					break;
				case 'ç' :
				case 'Ç' :
					sb.append("[cçC\u00C7']+");
					break;
				default :
					tmpRegEx=String.valueOf(c);
					// For example 'e' gives "[eE']+". The Turkish locale makes case mapping follow
					// Turkish rules. Any other character is escaped, so it stands for itself in
					// the class.
					if (!Character.isLetterOrDigit(c))
						tmpRegEx="\\"+tmpRegEx;
					sb.append("["+tmpRegEx.toLowerCase(tr)+tmpRegEx.toUpperCase(tr)+"']+");
					break;
			}
		}
		return sb.toString();
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		return inflater.inflate(R.layout.main_search, container, false);
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);

		// Kept so the anonymous listeners below can reach this fragment's fields and methods,
		// where this would mean the listener itself.
		final MainSearch ms=this;

		EditText editText = (EditText) findViewById(R.id.searchText);
		searchEditText = editText;
		/*
		 * Arapca aramada sistemde Arapca klavye yoksa
		 * uygulamanin Arapca klavyesi gosteriliyor.
		 */
		final View.OnTouchListener touchListener = new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				// In translation mode the touch falls through to the field's normal handling. In
				// Arabic mode without a system Arabic keyboard, returning true consumes the touch,
				// so the field's own handling, which would raise the soft keyboard, does not run.
				// Focus is requested by hand and the in-app keyboard is shown instead.
				if (ms.isMealSearch) {
					return false;
				} else if (!Prefs.haveArabicKeyboard) {
					v.requestFocus();
					if (ms.myKeyboardView.getVisibility() == View.GONE) {
						ms.myKeyboardView.setVisibility(View.VISIBLE);
					}
					return true;
				}
				return false;
			}
		};
		searchEditText.setOnTouchListener(touchListener);

		editText.setOnEditorActionListener(new TextView.OnEditorActionListener() {

			@Override
			public boolean onEditorAction(TextView v, int actionId,
					KeyEvent event) {
				// The Search key of the soft keyboard runs the same path as the search button.
				if (actionId == EditorInfo.IME_ACTION_SEARCH) {
					ms.performSearch();
					return true;
				}
				return false;
			}
		});

		myKeyboard = new Keyboard(this.ctx, R.xml.keyboard);
		myKeyboardView = (ArabicKeyboardView) super.findViewById(R.id.arabic_keyboard_view);
		myKeyboardView.setKeyboard(myKeyboard);
		new EnvArabicOnKeyboardActionListener(editText, myKeyboardView);

		Button searchButton=(Button)super.findViewById(R.id.searchButton);
		searchButton.setOnClickListener(
				new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						ms.performSearch();
					}
				}
		);

		selectMealsButton=(Button) findViewById(R.id.selectMeals);
		selectMealsButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				ms.showSelectMealScreen();
			}
		});

		// The starting state is translation search with the system font, left alignment and 20sp
		// text, close to the radio listener's unchecked branch.
		isMealSearch= true;
		searchEditText.setTypeface(null);
		searchEditText.setGravity(Gravity.LEFT);
		searchEditText.setTextSize(20f);
		// Arapça arama radio butonunu dinleyicimiz
		arabicRadioButton=(RadioButton)findViewById(R.id.searchArabic);
		arabicRadioButton.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView,
										 boolean isChecked) {
				// Runs when the Arabic button is checked or unchecked. The field is emptied either
				// way, so text typed in one mode is not searched in the other.
				ms.searchEditText.setText("");
				if (isChecked) {
					// Sistem klavyesi gizleniyor
					try {
						// Any failure while hiding the system keyboard is swallowed, so the switch
						// to Arabic mode still completes.
						InputMethodManager imm = (InputMethodManager) ctx
								.getSystemService(Context.INPUT_METHOD_SERVICE);
						imm.hideSoftInputFromWindow(
								ms.getView().getWindowToken(),
								InputMethodManager.HIDE_NOT_ALWAYS
						);
					} catch (Exception e) {
					}
					Typeface tp = Utils.getArabicTypeFace(ctx.getApplicationContext(), false);
					// If no Arabic typeface is returned, the current typeface stays.
					if (tp != null) {
						ms.searchEditText.setTypeface(tp);
					}
					ms.searchEditText.setGravity(Gravity.RIGHT|Gravity.CENTER_VERTICAL);
					ms.searchEditText.setTextSize(36f);
					// Translator secme butonu gorunmesin.
					ms.selectMealsButton.setVisibility(View.INVISIBLE);
					ms.isMealSearch=false;

				} else {
					// Leaving Arabic mode also hides the in-app Arabic keyboard if it is open.
					if (ms.myKeyboardView.getVisibility()!=View.GONE) {
						ms.myKeyboardView.setVisibility(View.GONE);
					}
					ms.searchEditText.setTypeface(null);
					ms.searchEditText.setGravity(Gravity.LEFT|Gravity.CENTER_VERTICAL);
					ms.searchEditText.setTextSize(20f);
					ms.selectMealsButton.setVisibility(View.VISIBLE);
					ms.isMealSearch=true;
				}
			}
		});

		// Applies a query passed in the fragment arguments, if any.
		this.processBundle(getArguments());
	}

	private void performSearch() {
		// Hides only one keyboard: the in-app Arabic keyboard when it is in use and visible,
		// otherwise the system soft keyboard, with any failure there ignored.
		if( !Prefs.haveArabicKeyboard && this.myKeyboardView.getVisibility()!=View.GONE) {
			this.myKeyboardView.setVisibility(View.GONE);
		} else {
			try {
				InputMethodManager imm = (InputMethodManager) ctx
						.getSystemService(Context.INPUT_METHOD_SERVICE);
				imm.hideSoftInputFromWindow(this.getView().getWindowToken(),
						InputMethodManager.HIDE_NOT_ALWAYS);
			} catch (Exception e) {
			}
		}
		this.generateRegExAndSearch();
	}

	private void processBundle(Bundle data) {
		// Pre-fills the field from the "toBeSearched" and "isArabicSearch" keys; it does not start
		// a search.
		if (data!=null && data.getString("toBeSearched")!=null) {
			String toBeSearched=data.getString("toBeSearched");
			if (toBeSearched!=null) {
				toBeSearched=toBeSearched.trim();
			}
			boolean isArabicSearch=data.getBoolean("isArabicSearch", false);
			// setChecked fires the radio listener only when the state changes, so isMealSearch is
			// also set directly. The listener empties the field, which is why setText comes after
			// these calls.
			this.arabicRadioButton.setChecked(isArabicSearch);
			this.isMealSearch=!isArabicSearch;
			((RadioButton)findViewById(R.id.searchTurkish)).setChecked(this.isMealSearch);
			
			searchEditText.setText(toBeSearched);
			// Emptying the arguments makes later calls, such as the one in activityOnScreen, find
			// no "toBeSearched" key and leave the field alone.
			data.clear();
		}
	}

	/*
	 * This function pops select meal dialog.
	 */
	private void showSelectMealScreen() {
		// Lists every row of the mealler table with its description and table name. It marks the
		// rows whose table name appears in the saved search translator list, then opens
		// EnvDisplayTranslatorsWindow in place of this screen with those arrays. The isArabic and
		// isArabicChecked flags passed along are always false here.
		boolean isArabic=false, isArabicChecked=false;

		EnvDataBaseHelper edh=new EnvDataBaseHelper();

		Cursor c=edh.query(
				"mealler",
				new String[]{"aciklamasi", "tablo_adi"}
		);

		ArrayList<String> translators=Prefs.getTranslator(
				Prefs.TranslatorKey.SEARCH_TRANSLATOR
		);

		String[] translatorText=new String[c.getCount()];
		String[] translatorTables=new String[c.getCount()];
		boolean[] isToBeCheckedTranslators=new boolean[c.getCount()];

		int i=0;
		c.moveToFirst();
		do {
			translatorText[i]=c.getString(0);
			translatorTables[i]=c.getString(1);
			isToBeCheckedTranslators[i]=false;
			for (String translator : translators) {
				// A row is marked when any saved entry equals its table name; the scan stops at
				// the first hit.
				if (translator.equals(translatorTables[i])) {
					isToBeCheckedTranslators[i]=true;
					break;
				}
			}
			i++;
		} while (c.moveToNext());
		edh.close();

		Bundle data= new Bundle();
		data.putBoolean("isArabic", isArabic);
		data.putBoolean("isArabicChecked", isArabicChecked);
		data.putStringArray("translators", translatorText);
		data.putStringArray("translatorsTables", translatorTables);
		data.putBooleanArray("toBeCheckedTranslators", isToBeCheckedTranslators);
		data.putBoolean("isCheckedAll", false);
		data.putInt("mode", 2);
		this.getTabGroupContainer().replaceContentView(
				EnvDisplayTranslatorsWindow.class,
				data
		);
	}

	@Override
	public void onResume() {
		super.onResume();
		// The global search bar is hidden while this screen is resumed and shown again in onPause.
		AnaTabEkrani.hideSearchBar();
	}

	@Override
	public void onPause() {
		AnaTabEkrani.showSearchBar();
		super.onPause();
	}

	private void generateRegExAndSearch() {
		// In translation mode an empty pattern, for example from a query of only spaces, starts
		// nothing; in Arabic mode an empty trimmed query starts nothing. In both modes the
		// last-searched fields are set before the thread starts, because progressDone reads them.
		String regEx=null;
		Context context=this.ctx;
		String queryStr=searchEditText.getText().toString();
		queryStr=queryStr.trim();

		if (this.isMealSearch) {
			regEx=MainSearch.generateRegEx(queryStr);

			if (regEx.length()>0) {
				this.lastSearchedText=queryStr;
				this.lastSearchedRegEx=regEx;
				this.searchMeals(this.lastSearchedRegEx);
			}
		} else if (!queryStr.equals("")) {
			this.lastSearchedText=queryStr;
			// Only the "arabic_text" table gets a generated pattern; for any other table the query
			// itself is matched literally.
			if (Prefs.arabicTable.equals("arabic_text")) {
				regEx= EnvArabicHelper.generateSearchPattern(queryStr);
			} else {
				regEx=Pattern.quote(queryStr);
			}
			// Arapca arama
			progressDialog=ProgressDialog.show(
					context, 
					"", 
					this.getResources().getString(R.string.loading), 
					true
			);
			this.lastSearchedRegEx=regEx;
			this.searchArabicThread=new SearchArabicThread(handler, regEx);
			this.searchArabicThread.start();
		}
	}

	private void searchMeals(String pattern) {
		Context context=this.ctx;
		// Shows an indeterminate dialog and starts SearchTablesThread with the inherited handler,
		// which receives the thread's progress messages.
		progressDialog=ProgressDialog.show(
				context, 
				"",
				this.getResources().getString(R.string.loading), true
		);
		this.searchThread=new SearchTablesThread(handler, pattern);
		this.searchThread.start();
	}

	@Override
	protected void progressDone() {
		Bundle data= new Bundle();
		data.putString("searchedRegEx", this.lastSearchedRegEx);
		data.putString("searchedWord", this.lastSearchedText);

		/*
		 * Veri tabanına arama log'u atıyor.
		 */
		ContentValues initialValues = new ContentValues();
		// Each finished search adds one search_logs row: the trimmed text, the mode value, and
		// today's date as day.month.year.
		initialValues.put("text", this.lastSearchedText);

		if (isMealSearch) {
			initialValues.put("type", TURKISH_SEARCH);
		} else {
			initialValues.put("type", ARABIC_SEARCH);
		}

		initialValues.put("date", new SimpleDateFormat("dd.MM.yyyy", new Locale("tr","TR")).format(new Date()));
		EnvDataBaseHelper edh=new EnvDataBaseHelper(0, 2);
		edh.getDb().insert("search_logs", null, initialValues);
		edh.close();

		if (this.isMealSearch) {
			// The ids size is tested first because SearchTablesThread leaves ss null when it finds
			// nothing.
			if (this.searchThread.ids.size()>0) {
				data.putCharSequenceArrayList("searchResults", this.searchThread.ss);
				data.putStringArrayList("searchResultIds", this.searchThread.ids);
				this.getTabGroupContainer().replaceContentView(SearchResults.class, data);
			} else {
				DialogAndListHelper.showInfo(
						ctx,
						getResources().getString(R.string.ok),
						this.getResources().getString(R.string.no_item_found));
			}
			// The reference is dropped once its lists have been passed on.
			this.searchThread=null;
		} else {
			if (searchArabicThread.ids.size()>0) {
				// Only Arabic results carry the isArabicSearch flag; translation results omit the
				// key.
				data.putBoolean("isArabicSearch", true);
				data.putCharSequenceArrayList("searchResults", searchArabicThread.ss);
				data.putStringArrayList("searchResultIds", searchArabicThread.ids);
				this.getTabGroupContainer().replaceContentView(SearchResults.class, data);
			} else {
				DialogAndListHelper.showInfo(
						ctx,
						getResources().getString(R.string.ok),
						this.getResources().getString(R.string.no_item_found));
			}
			this.searchArabicThread=null;
		}
	}
	@Override
	public void onDestroy() {
		super.onDestroy();
	}

	@Override
	public void actionSearch(String queryParam, boolean viaSearchBar) {
	}

	@Override
	public void fontChange() {

	}

	@Override
	public void inputToActivity(String input, boolean flag) {
	}

	@Override
	public boolean onBackPressedKid() {
		return false;
	}

	@Override
	public void activityOnScreen() {
		// Clears the field, moves focus off it to the select-meals button, then applies any query
		// left in the arguments.
		this.searchEditText.setText("");
		this.selectMealsButton.requestFocus();
		this.selectMealsButton.requestFocusFromTouch();
		this.processBundle(this.getArguments());
	}

	/**
	 * Scans every table in the saved search translator list, page by page, keyed by each row's
	 * tr_no. The first table that matches a tr_no supplies its highlighted snippet and a "found"
	 * line with that table's name. Any later table that matches the same tr_no only appends ",
	 * name" in smaller text. Results live in the mealler map during the scan, and ss is built from
	 * it only when there are hits.
	 */
	private class SearchTablesThread extends EnvGenericThread {
		private final static int QUERY_LIMIT=500;
		private final static int TEXT_LIMIT=120;
		private ArrayList<CharSequence> ss;
		private ArrayList<String> ids;
		private String regEx=null;

		SearchTablesThread(Handler mHandler, String regEx) {
			super(mHandler);
			this.regEx= regEx;
		}
		@Override
		public void run() {
			Resources resources=MainSearch.this.getResources();
			this.sendMessage(0, resources.getString(R.string.search_start_message));

			EnvDataBaseHelper edh=new EnvDataBaseHelper();
			Pattern p=Pattern.compile(regEx);
			Matcher m;
			String []columns= {
					"_id",
					"tr_no",
					"ana_metin"
			};
			Cursor c;

			this.ids=new ArrayList<String>();

			HashMap<String, CharSequence> mealler=new HashMap<String, CharSequence>();
			ArrayList<String> translatorsTables= Prefs.getTranslator(
					Prefs.TranslatorKey.SEARCH_TRANSLATOR
			);
			ArrayList<String> translatorsList= Prefs.getTranslator(
					Prefs.TranslatorKey.SEARCH_TRANSLATOR_NAME
			);
			
			////////////////////////////////////////////////////////
			// Türkçe tabloyu en son aranacaklar listesine alıyoruz.
			int turkIndex=translatorsTables.indexOf("TurkceOkunus");
			
			// Moving "TurkceOkunus" to the end of both lists means it is scanned last, so it
			// supplies a snippet only for tr_no values that no other selected table matched. The
			// two preference lists are treated as parallel, with translatorsList.get(i) naming the
			// i-th table, so both are moved together.
			if (turkIndex!=-1) {
				translatorsTables.add(
						translatorsTables.remove(turkIndex)
				);
				translatorsList.add(
						translatorsList.remove(turkIndex)
				);
			}
			String searchingStr=resources.getString(R.string.searching_prefix);
			String translationStr=resources.getString(R.string.translation_suffix);
			String foundStr="\n"+resources.getString(R.string.found_translators_indicator);
			SpannableString ss;
			SpannableStringBuilder textBuilder;
			SpannableStringBuilder tmpBuilder;
			
			int i=-1;
			for (String table: translatorsTables) {
				i++;
				this.sendMessage(1, searchingStr+translatorsList.get(i));
				
				// 6236: toplam ayet sayisi
				for (int offset=0; offset<=6236; offset+=QUERY_LIMIT) {
					c=edh.query(table, columns, null, null, null, null, "_id ASC",
							offset+","+QUERY_LIMIT);
					if (c!=null) {
						c.moveToFirst();
						do {
							String text=c.getString(2);
							boolean mealMatch=false;
							int matchStart=-1;
							int matchEnd=-1;
							String meal=c.getString(1);
							m=p.matcher(text);
							
							// Bu meal daha önce yazılmış mı?
							if (this.ids.contains(meal)) {
								// Eğer önceden yazılmış
								// Bu sure de bu kelimeyi içeriyor mu?
								if (m.find()) {
									// The table name has translationStr removed and is shrunk to
									// 0.8 size; the stored text is not highlighted again.
									CharSequence tmpSS=mealler.get(meal);
									String tmpStr=", "+translatorsList.get(i).replace(translationStr, "");
									ss=new SpannableString(tmpStr);
									ss.setSpan(new RelativeSizeSpan(0.8f), 0, tmpStr.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
									mealler.put(meal, TextUtils.concat(tmpSS,ss));
								}
								
								// In a do-while, continue goes to the loop test, so the next row
								// is read.
								continue;
							} else {
								// Oluşturmaya başlıyoruz
								String tmpStr;
								SpannableString textSS=new SpannableString(text);
								
								// Every match is coloured red, but only the first match's bounds
								// are kept to centre the snippet.
								while (m.find()) {
									textSS.setSpan(
											new ForegroundColorSpan(Color.RED),
											m.start(),
											m.end(),
											Spannable.SPAN_EXCLUSIVE_EXCLUSIVE
									);

									if (matchStart==-1) {
										matchStart=m.start();
										matchEnd=m.end();
									}
									mealMatch=true;
								}
								
								// HashMap için son hazırlıklar
								if (mealMatch) {
									// Sureyi al.
									textBuilder=new SpannableStringBuilder();
									// tr_no is split on '.'; the first part minus one indexes
									// SureHelper.SURE_NAMES and the second part follows it, so
									// "2.255" gives SURE_NAMES[1] + " 255\n".
									tmpStr=meal.split("[.]")[0];
									tmpStr=SureHelper.SURE_NAMES[Integer.valueOf(tmpStr)-1]+" "+
											meal.split("[.]")[1]+"\n";
									tmpBuilder=new SpannableStringBuilder(tmpStr);
									// Bold stops one character short, before the newline.
									tmpBuilder.setSpan(new StyleSpan(android.graphics.Typeface.BOLD),
													   0, 
													   tmpStr.length()-1,
													   Spannable.SPAN_EXCLUSIVE_EXCLUSIVE
					                );
									textBuilder.append(tmpBuilder);
									// Tercumeyi al.
									tmpStr=foundStr+translatorsList.get(i).replace(translationStr, "");
									tmpBuilder=new SpannableStringBuilder(tmpStr);
									// Buldugu ceviriyi alta yaziyoruz
									tmpBuilder.setSpan(new StyleSpan(android.graphics.Typeface.BOLD),
												   1, 
												   foundStr.length()-2,
												   Spannable.SPAN_EXCLUSIVE_EXCLUSIVE
									);
									tmpBuilder.setSpan(
											new RelativeSizeSpan(0.8f), 
											0, 
											tmpStr.length(), 
											Spannable.SPAN_EXCLUSIVE_EXCLUSIVE
									);
									
									// Texts of up to 120 characters are shown whole; longer ones
									// get a window around the first match. For a 300-character
									// text with a match at 140..150, finalLength is 120-11=109 and
									// halfPrefix is 54, so the window is 86..204, framed by "...".
									// If the window would pass the end, the last 120 characters
									// are shown after "..."; if it starts before 0, the first 120
									// are shown followed by "...". The end check comes first.
									int realTextLength=textSS.length();
									if (realTextLength>TEXT_LIMIT) {
										int finalLength=TEXT_LIMIT-(matchEnd-matchStart+1);
										int halfPrefix=finalLength/2;
										int beginIndex=matchStart-halfPrefix;
										int endIndex=matchEnd+halfPrefix;
										if (endIndex>realTextLength) {
											textBuilder.append("...");
											textBuilder.append(textSS.subSequence(realTextLength-TEXT_LIMIT, realTextLength));
										} else if (beginIndex<0) {
											textBuilder.append(textSS.subSequence(0, TEXT_LIMIT));
											textBuilder.append("...");
										} else {
											textBuilder.append("...");
											textBuilder.append(textSS.subSequence(beginIndex, endIndex));
											textBuilder.append("...");
										}
									} else {
										textBuilder.append(textSS);
									}
									
									// The "found" line goes after the snippet, then the entry is
									// stored and its tr_no recorded.
									textBuilder.append(tmpBuilder);
									mealler.put(meal, textBuilder);
									this.ids.add(meal);
								}
							}
						} while(c.moveToNext());

						// Integer percent of 6236. At offset 6000 this gives 96, so this message
						// never reaches 100; completion is reported separately with
						// DEFAULT_COMPLETION_ARG1.
						this.sendMessage(1, searchingStr+translatorsList.get(i)+"\n %"+(
								(offset*100)/(
										6236
										)
								)
						);
					}
				}
			}
			edh.close();
			if (this.ids.size()>0) {
				// ids is sorted with AlphanumComparator and ss is filled in that order, so
				// ss.get(k) is the text for ids.get(k); remove also empties the map as it goes.
				Collections.sort(this.ids, new AlphanumComparator());

				/* mealler hashtable'da key -> meal no value -> meal_string
				 * bunu ids içinde olduğu sıraya göre ss içine dolduruyoruz.
				 */
				this.ss=new ArrayList<CharSequence>();

				for (String id: this.ids) {
					this.ss.add(mealler.remove(id));
				}
			}
			// ss stays null when nothing matched.
			this.sendMessage(DEFAULT_COMPLETION_ARG1, resources.getString(R.string.search_done));
		}

	}

	/**
	 * Scans the single table named by Prefs.arabicTable in the same 500-row pages, with a
	 * case-insensitive Unicode pattern. Each matching row adds its snippet and tr_no to ss and ids
	 * together, in ascending _id order, with no sorting. Both lists are created up front, so they
	 * are empty rather than null when nothing matches.
	 */
	private class SearchArabicThread extends EnvGenericThread {
		private final static int QUERY_LIMIT=500;
		private final static int TEXT_LIMIT=120;
		private ArrayList<CharSequence> ss;
		private ArrayList<String> ids;
		private String regEx=null;

		SearchArabicThread(Handler mHandler, String regEx) {
			super(mHandler);
			this.regEx= regEx;
		}

		public void run() {
			Resources resources=MainSearch.this.getResources();
			this.sendMessage(0, resources.getString(R.string.search_start_message));
			EnvDataBaseHelper edh=new EnvDataBaseHelper();
			String tmp="";
			String []columns={
					"ana_metin",
					"tr_no"
			};
			Cursor c;
			this.ss=new ArrayList<CharSequence>();
			this.ids=new ArrayList<String>();
			Matcher m;
			Pattern p;
			this.sendMessage(1, resources.getString(R.string.searching_arabic));
			// A quoted query from generateRegExAndSearch is matched literally, apart from case.
			p=Pattern.compile(regEx, Pattern.UNICODE_CASE | Pattern.CASE_INSENSITIVE);

			// 6236: toplam ayet sayisi
			for (int offset=0; offset<=6236; offset+=QUERY_LIMIT) {
				c=edh.query(Prefs.arabicTable, columns, 
						null, null, null, null, 
						"_id ASC",
						offset+","+QUERY_LIMIT
				);
				// Null or empty pages are skipped, so offsets past the last row do nothing.
				if (c!=null && c.getCount()>0) {
					c.moveToFirst();
					do {
						String text=c.getString(0);
						String meal=c.getString(1);
						SpannableStringBuilder textBuilder=new SpannableStringBuilder(text);
						
						m=p.matcher(text);
	
						boolean mealMatch=false;
						int matchStart=-1;
						int matchEnd=-1;
						while (m.find()) {
							textBuilder.setSpan(new ForegroundColorSpan(Color.RED),
									m.start(), m.end(),
									Spannable.SPAN_EXCLUSIVE_EXCLUSIVE
							);
							
							if (matchStart==-1) {
								matchStart=m.start();
								matchEnd=m.end();
							}
							mealMatch=true;
						}
	
						if (mealMatch) {
							SpannableStringBuilder mealBuilder=new SpannableStringBuilder();
							tmp=meal.split("[.]")[0];
							tmp=SureHelper.SURE_NAMES[Integer.valueOf(tmp)-1]+" "+
								meal.split("[.]")[1]+"\n";
							mealBuilder.append(tmp);
							
							// Here the heading is both bold and 0.8 size, both spans stopping
							// before the newline, and no "found" line follows the snippet.
							mealBuilder.setSpan(new StyleSpan(android.graphics.Typeface.BOLD), 0, tmp.length()-1, 
									Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
							mealBuilder.setSpan(new RelativeSizeSpan(0.8f), 0, tmp.length()-1, 
									Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
							// Follows the same 120-character window rule as SearchTablesThread:
							// the whole text, the part around the first match, or the first or
							// last 120 characters with "...".
							int realTextLength=textBuilder.length();
							if (realTextLength>TEXT_LIMIT) {
								int finalLength=TEXT_LIMIT-(matchEnd-matchStart+1);
								int halfPrefix=finalLength/2;
								int beginIndex=matchStart-halfPrefix;
								int endIndex=matchEnd+halfPrefix;
								if (endIndex>realTextLength) {
									mealBuilder.append("...");
									mealBuilder.append(textBuilder.subSequence(realTextLength-TEXT_LIMIT, realTextLength));
								} else if (beginIndex<0) {
									mealBuilder.append(textBuilder.subSequence(0, TEXT_LIMIT));
									mealBuilder.append("...");
								} else {
									mealBuilder.append("...");
									mealBuilder.append(textBuilder.subSequence(beginIndex, endIndex));
									mealBuilder.append("...");
								}
							} else {
								mealBuilder.append(textBuilder);
							}
	
							this.ss.add(mealBuilder);
							this.ids.add(meal);
						}
					} while(c.moveToNext());
				}
			}
			edh.close();
			this.sendMessage(DEFAULT_COMPLETION_ARG1, resources.getString(R.string.search_done));
		}
	}

}
