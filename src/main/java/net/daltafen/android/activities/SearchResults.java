/*
 * Shows the ayets found by a search as a checkable list and passes a chosen subset to
 * PlayAndDisplay. processBundle reads the result texts, ids and optional word-match positions from
 * the fragment arguments, fills the list through EnvSpannableAdapter and checks every row. It runs
 * when the view is created and again each time the tab comes on screen. The ids and both
 * match-position lists are picked at the same indexes as the rows, and ViewListener uses the touch
 * position to decide whether a tap opens the whole sure or toggles the row.
 */
package net.daltafen.android.activities;

import static net.daltafen.android.DaltafenKuranUygulamasi.Prefs.TranslatorKey.DISPLAY_TRANSLATOR;
import static net.daltafen.android.DaltafenKuranUygulamasi.Prefs.TranslatorKey.DISPLAY_TRANSLATOR_NAME;

import android.app.Activity;
import android.content.Context;
import android.graphics.Typeface;
import android.os.Bundle;
import android.text.SpannedString;
import android.util.SparseBooleanArray;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckedTextView;
import android.widget.ListView;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.List;

import me.zenvolix.and.AnaTabEkrani;
import me.zenvolix.and.EnvGenericTabGroupChild;
import me.zenvolix.and.Utils;
import me.zenvolix.and.Utils.DataHelper;

import net.daltafen.android.DaltafenKuranUygulamasi.Prefs;
import net.daltafen.android.R;
import net.daltafen.android.utils.SureHelper;

/**
 * The Class SearchResults.
 */
public class SearchResults extends EnvGenericFragment implements EnvGenericTabGroupChild {

	/** The list view. */
	private ListView listView;

	/** The listener. */
	private ViewListener listener;

	/** The ids. */
	private ArrayList<String> ids = null;

	/** The is arabic search. */
	private boolean isArabicSearch = false;

	/** The searched reg ex. */
	private String searchedRegEx = null;

	/** The searched word. */
	private String searchedWord = null;

	/** The word match positions start and end. */
	private DataHelper wordMatchPositionsStart, wordMatchPositionsEnd;


	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		return inflater.inflate(R.layout.results_listview, container,false);
	}


	@Override
	public void onActivityCreated (Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		// The listener must exist before processBundle builds the adapter, because getView
		// attaches it to every row it hands out.
		listener = new ViewListener();
		listView = (ListView)findViewById(R.id.oplist);
		Button showInPlayAndDisplay = (Button)findViewById(R.id.showSelectedButton);
		showInPlayAndDisplay.setOnClickListener(v -> showSelectedOnes());
		processBundle(getArguments());
	}

	/**
	 * Process bundle the finding out about extras passed with the Bundle.
	 */
	private void processBundle(Bundle extras){

		if (extras != null) {
			ids = extras.getStringArrayList("searchResultIds");
			isArabicSearch = extras.getBoolean("isArabicSearch", false);
			searchedRegEx = extras.getString("searchedRegEx");
			searchedWord = extras.getString("searchedWord");
			// These holders are absent for searches that send none; showSelectedOnes and onClick
			// then leave out the highlighting extras.
			wordMatchPositionsStart = (DataHelper)extras.getSerializable("wordMatchPositionsStart");
			wordMatchPositionsEnd = (DataHelper)extras.getSerializable("wordMatchPositionsEnd");
			listView.setFastScrollEnabled(true);
			ArrayList<CharSequence> elements = extras.getCharSequenceArrayList("searchResults");
			// Opened from the drawer there are no results: the list is then empty.
			EnvSpannableAdapter adapter = new EnvSpannableAdapter<CharSequence>(ctx, R.layout.main_listview, R.layout.results_listview_item,
					(elements != null) ? elements : new ArrayList<CharSequence>());
			listView.setAdapter(adapter);
			listView.setItemsCanFocus(false);
			// Multiple choice mode lets each row keep its own checked state, which
			// showSelectedOnes and the right-edge tap read back.
			listView.setChoiceMode(AbsListView.CHOICE_MODE_MULTIPLE);
			// All rows start checked, so pressing the button without changes sends every result.
			toggle();
			AnaTabEkrani.setTitle(getString(R.string.results_found, ((elements != null)?elements.size():0)));
		}
	}


	/**
	 * Checks all items of the list.
	 */
	private void toggle(){
		// getCount() is zero when there were no results, so nothing is checked then.
		final int listViewSize = listView.getCount();
		for (int i = 0; i < listViewSize; i++)
			listView.setItemChecked(i, true);
	}

	/**
	 * Show selected ones.
	 */
	private void showSelectedOnes(){
		// The sparse array has entries only for positions whose state was set; toggle sets all of
		// them, so after loading there is one entry per row.
		SparseBooleanArray positions = listView.getCheckedItemPositions();
		List<Integer> selectedPositions = new ArrayList<Integer>();
		int posSize = positions.size();
		// Opened from the drawer there are no ids, so nothing is selected. Bounding by both sizes
		// keeps ids.get(i) and the match position lists in range.
		int size = (ids != null) ? ids.size() : 0;
		// Each index i whose entry is true is recorded, and the same i later picks from ids and
		// from both match-position lists.
		for (int i = 0; i < posSize && i < size; i++)
			if (positions.valueAt(i))
				selectedPositions.add(i);
		if (selectedPositions.size() > 0) {
			Bundle extras = new Bundle();
			ArrayList<String> selectedIds = new ArrayList<String>();
			for (int i : selectedPositions)
				selectedIds.add(ids.get(i));
			// Start and end lists are copied together, so wordMatchPositionsEnd has to be present
			// whenever wordMatchPositionsStart is.
			if (wordMatchPositionsStart != null){
				ArrayList<ArrayList<Integer>> start = new ArrayList<ArrayList<Integer>>();
				ArrayList<ArrayList<Integer>> end = new ArrayList<ArrayList<Integer>>();
				for (int i : selectedPositions) {
					start.add(wordMatchPositionsStart.getList().get(i));
					end.add(wordMatchPositionsEnd.getList().get(i));
				}
				extras.putSerializable("wordMatchPositionsStart", new DataHelper(start));
				extras.putSerializable("wordMatchPositionsEnd", new DataHelper(end));
			}
			extras.putBoolean("isArabicSelected", true);
			// Selected ayets are paged by the user's ayet-per-page preference, while opening a
			// whole sure from a row uses one ayet per page.
			extras.putInt("ayetNumPerPage", Prefs.ayetPerPage);
			extras.putString("searchedRegEx", searchedRegEx);
			extras.putBoolean("isPrevAndNextAvail", true);
			extras.putStringArrayList("translatorsArrayByNameAL", Prefs.getTranslator(DISPLAY_TRANSLATOR_NAME));
			extras.putStringArrayList("translatorsArrayByTableAL", Prefs.getTranslator(DISPLAY_TRANSLATOR));
			// For a non-Arabic search for "rahmet" with 3 rows selected the header is "rahmet (3)
			// Ayet"; an Arabic search or a missing word gives "(3) Ayet".
			extras.putString("resultsHeader", (((searchedWord != null && !isArabicSearch)?(searchedWord + " "):"")) + "(" + selectedPositions.size() + ") Ayet");
			extras.putStringArrayList("toBeDisplayedIds", selectedIds);
			getTabGroupContainer().replaceContentView(PlayAndDisplay.class, extras);
		}
		else
			Toast.makeText(ctx, R.string.please_select_at_least_one_item, Toast.LENGTH_LONG).show();
	}


	@Override
	public void actionSearch(String query, boolean internal){

	}


	@Override
	public void onResume(){
		super.onResume();
		// While the results are visible the title takes the place of the search bar; onPause swaps
		// them back.
		AnaTabEkrani.hideSearchBar();
		AnaTabEkrani.showTitle();
	}


	@Override
	public void onPause(){
		AnaTabEkrani.hideTitle();
		AnaTabEkrani.showSearchBar();
		super.onPause();
	}


	@Override
	public void activityOnScreen() {
		// Re-reading the arguments builds a new adapter and checks every row again, so selections
		// made before leaving the tab are reset.
		processBundle(getArguments());
	}




	/**
	 * Handles touches and clicks on the result items: a click on the left part
	 * opens the whole sure at the clicked ayet, a click on the right part
	 * toggles the check state of the item.
	 */
	private class ViewListener implements View.OnTouchListener, View.OnClickListener{

		/** The touched view. */
		private View touchedView = null;

		/** The x of the touched view. */
		private float x = -1;

		@Override
		public void onClick(View v) {
			// Only a click on the view that got the last ACTION_DOWN is handled, so x belongs to
			// this tap.
			if (v == touchedView){
				// getView stores the row position as the view id, and it indexes ids and the match
				// lists here.
				final int pos = v.getId();
				// A tap in the left 88% of the row opens the sure; for example x=900 on a
				// 1000-pixel row gives 0.9, so the row's check is toggled instead.
				if (x / v.getWidth() < 0.88){
					Bundle extras = new Bundle();
					String pos2 = ids.get(pos);
					String[] sureAyet = pos2.split("[.]");
					ArrayList<String> toBeDisplayedIdsAL = new ArrayList<String>();
					ArrayList<ArrayList<Integer>> toBeDisplayedWordMatchPositionsStart = new ArrayList<ArrayList<Integer>>();
					ArrayList<ArrayList<Integer>> toBeDisplayedWordMatchPositionsEnd = new ArrayList<ArrayList<Integer>>();
					int sureNo = Integer.parseInt(sureAyet[0]);
					// One id per ayet of the sure is built, each with a null match-position slot,
					// so PlayAndDisplay receives the whole sure.
					for (int i = 1; i <= SureHelper.AYET_COUNT_PER_SURE[sureNo - 1]; i++){
						toBeDisplayedIdsAL.add(sureNo + "." + i);
						toBeDisplayedWordMatchPositionsStart.add(null);
						toBeDisplayedWordMatchPositionsEnd.add(null);
					}
					extras.putBoolean("isArabicSelected", true);
					extras.putInt("ayetNumPerPage", 1);
					// Ids have the form sure.ayet: "2.5" gives sure 2 and offset 4, the zero-based
					// index of the clicked ayet in the sure list.
					final int ayetPosOffset = Integer.parseInt(sureAyet[1]) - 1;
					if (wordMatchPositionsStart != null && wordMatchPositionsStart.getList().get(pos) != null){
						// add with an index inserts at the offset and shifts the later null slots
						// one place right, so the clicked ayet's match positions sit at its own
						// index.
						toBeDisplayedWordMatchPositionsStart.add(ayetPosOffset, wordMatchPositionsStart.getList().get(pos));
						toBeDisplayedWordMatchPositionsEnd.add(ayetPosOffset, wordMatchPositionsEnd.getList().get(pos));
						extras.putSerializable("wordMatchPositionsStart", new DataHelper(toBeDisplayedWordMatchPositionsStart));
						extras.putSerializable("wordMatchPositionsEnd", new DataHelper(toBeDisplayedWordMatchPositionsEnd));
					}
					extras.putInt("ayetPosOffset", ayetPosOffset);
					extras.putString("searchedRegEx", searchedRegEx);
					extras.putStringArrayList("translatorsArrayByNameAL", Prefs.getTranslator(DISPLAY_TRANSLATOR_NAME));
					extras.putStringArrayList("translatorsArrayByTableAL", Prefs.getTranslator(DISPLAY_TRANSLATOR));
					extras.putString("resultsHeader", SureHelper.SURE_NAMES[sureNo - 1] + "   " + sureNo + "." + SureHelper.AYET_COUNT_PER_SURE[sureNo - 1]);
					extras.putStringArrayList("toBeDisplayedIds", toBeDisplayedIdsAL);
					getTabGroupContainer().replaceContentView(PlayAndDisplay.class, extras);
				}
				else{
					// The checked state is read by index from the sparse array and then inverted
					// for this row.
					boolean state = listView.getCheckedItemPositions().valueAt(pos);
					listView.setItemChecked(pos, !state);
				}
			}
		}

		@Override
		public boolean onTouch(View v, MotionEvent event) {
			if (event.getAction() == MotionEvent.ACTION_DOWN){
				touchedView = v;
				x = event.getX();
			}
			// Returning false leaves the event unconsumed, so the click is still delivered to
			// onClick.
			return false;
		}
	}


	/**
	 * The Class EnvSpannableAdapter.
	 *
	 * @param <T> the generic type
	 */
	private class EnvSpannableAdapter <T> extends ArrayAdapter<T>{

		/** The elements. */
		private ArrayList<T> elements;

		/** The inflator. */
		private LayoutInflater inflator;

		/** The tvid. */
		private int tvid;

		/** The tf. */
		private Typeface tf = null;

		/** The gravity and the text color. */
		private int gravity = Gravity.LEFT | Gravity.CENTER_VERTICAL, textColor;


		/**
		 * Instantiates a new env spannable adapter.
		 *
		 * @param context the context
		 * @param resource the resource
		 * @param tvid the tvid
		 * @param elements the elements
		 */
		public EnvSpannableAdapter(Context context, int resource, int tvid, ArrayList<T> elements){
			super(context, resource, tvid, elements);
			this.elements = elements;
			inflator = ((Activity)ctx).getLayoutInflater();
			this.tvid = tvid;
			// Arabic searches get the Arabic typeface, right alignment and the navy color; other
			// searches only get the foreground color and keep left alignment.
			if (isArabicSearch){
				tf = Utils.getArabicTypeFace(ctx.getApplicationContext(), false);
				gravity = Gravity.RIGHT | Gravity.CENTER_VERTICAL;	// RTL language support
				textColor = context.getResources().getColor(R.color.navy);
			}
			else
				textColor = context.getResources().getColor(R.color.foreground);
		}


		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			CheckedTextView tv = (CheckedTextView)convertView;
			if (tv == null)
				tv = (CheckedTextView)inflator.inflate(tvid, null, false);
			tv.setGravity(gravity);
			if (isArabicSearch){
				// Text size is read from Prefs on every call, so fontChange only has to redraw the
				// rows.
				tv.setTextSize(Prefs.arabicFont);
				if (tf != null)
					tv.setTypeface(tf);
			}
			else
				tv.setTextSize(Prefs.mealFont);
			tv.setText(SpannedString.valueOf((CharSequence)elements.get(position)));
			tv.setTextColor(textColor);
			tv.setOnTouchListener(listener);
			tv.setOnClickListener(listener);
			tv.setId(position);
			return tv;
		}
	}


	@Override
	public void fontChange() {
		// Invalidating makes getView run again for the visible rows, which picks up the new font
		// sizes.
		listView.invalidateViews();
	}




	@Override
	public boolean onBackPressedKid() {
		return false;
	}


	@Override
	public void inputToActivity(String input, boolean internal) {

	}


}
