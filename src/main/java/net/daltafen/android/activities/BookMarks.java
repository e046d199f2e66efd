/*
 * Lists the saved bookmarks of one type, read from the "bookmarks" table, and lets the user sort
 * them by date or by ayet, open one, or delete one. Setup reads the fragment arguments, wires the
 * two sort buttons and the list's tap and long-press handlers, then calls loadList, which fills
 * three parallel lists that sort and delete keep aligned. Tapping a row makes goToBookmark build
 * the ayet list of the bookmark's cuz or sure and hand it in a bundle to PlayAndDisplay. The list
 * is reloaded each time activityOnScreen is called, and the search bar is hidden while the
 * fragment is resumed.
 */
package net.daltafen.android.activities;

import android.app.AlertDialog;
import android.content.res.Resources;
import android.database.Cursor;
import android.os.Bundle;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.style.RelativeSizeSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ListView;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import me.zenvolix.and.AnaTabEkrani;
import me.zenvolix.and.EnvGenericTabGroupChild;

import net.daltafen.android.DaltafenKuranUygulamasi;
import net.daltafen.android.R;
import net.daltafen.android.utils.AlphanumComparator;
import net.daltafen.android.utils.DialogAndListHelper;
import net.daltafen.android.utils.EnvArrayAdapter;
import net.daltafen.android.utils.EnvDataBaseHelper;
import net.daltafen.android.utils.SureHelper;

public class BookMarks extends EnvGenericFragment implements EnvGenericTabGroupChild {

	/**
	 * Bookmark categories, matched against the type column of the bookmarks table and passed on to
	 * PlayAndDisplay. TYPE_NONE is used when the arguments carry no type.
	 */
	public static final int TYPE_HATIM_CUZ = 0;
	public static final int TYPE_HATIM_SURE = 1;
	public static final int TYPE_SURE = 2;
	public static final int TYPE_NONE = -1;

	private int type = TYPE_NONE;
	private ListView lv = null;
	/**
	 * elements, ids and ayetIds are parallel: index n in each belongs to the same bookmark row
	 * (display text, rowid, "sure.ayet" key), so every reorder or removal must change all three
	 * together.
	 */
	private List<CharSequence> elements = null;
	private List<Integer> ids = null;
	private List<String> ayetIds = null;
	/**
	 * Records the current order so sort can skip a request for the order already shown; loadList
	 * resets it to true because its query returns rows by rowid descending.
	 */
	private boolean sortedByDate = true;
	private boolean showSeperator = true;
	private boolean isArabicSelected = true;
	private String[] translators = null;
	private String[] translatorTables = null;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		return inflater.inflate(R.layout.bookmarks_listview, container, false);
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		Bundle bdl = getArguments();
		type = bdl.getInt("bookMarkType", TYPE_NONE);
		showSeperator = bdl.getBoolean("showSeperator", true);
		isArabicSelected = bdl.getBoolean("isArabicSelected", true);
		translators = bdl.getStringArray("translatorsArrayByName");
		translatorTables = bdl.getStringArray("translatorsArrayByTable");
		((Button) findViewById(R.id.sort_by_date)).setOnClickListener(v -> sort(true));
		((Button) findViewById(R.id.sort_by_sure)).setOnClickListener(v -> sort(false));
		lv = (ListView) findViewById(R.id.oplist);
		lv.setOnItemClickListener((parent, view, position, id) -> goToBookmark(position));
		elements = new ArrayList<>();
		lv.setOnItemLongClickListener((parent, view, position, id) -> {
			displayContextMenu(position);
			return true;
		});
		loadList();
	}

	/**
	 * Builds the bundle for PlayAndDisplay from the tapped row: which ayets to show, the page to
	 * open on, a header and the besmele flags, then swaps this list out for the player.
	 */
	private void goToBookmark(int pos) {
		Bundle bdl = new Bundle();
		ArrayList<String> toBeDisplayedIds = new ArrayList<>();
		String searchedKey = ayetIds.get(pos);
		int searchedSureNo;
		int searchedAyetNo;
		String resultsTitle = null;
		int minIndex = 0;
		// Keys have the form "sure.ayet", split on a literal dot; for example "2.255" gives sure
		// 2, ayet 255.
		String tmpIds[] = searchedKey.split("[.]");
		searchedSureNo = Integer.parseInt(tmpIds[0]);
		searchedAyetNo = Integer.parseInt(tmpIds[1]);
		bdl.putBoolean("playBesmele", true);
		if (type == TYPE_HATIM_CUZ) {
			AlphanumComparator c = new AlphanumComparator();
			int i;
			for (i = 0; i < SureHelper.CUZ_KEYS.length; i++) {
				// The first test holds when the cuz start is at or before the key and the second
				// when the cuz end is at or after it, so both range ends are inclusive.
				if (c.compare(SureHelper.CUZ_KEYS[i][0], searchedKey) < 1
						&& c.compare(SureHelper.CUZ_KEYS[i][1], searchedKey) >= 0) {
					break;
				}
			}
			// Fall back to the first cuz when no range contains the key
			if (i == SureHelper.CUZ_KEYS.length) {
				i = 0;
			}
			String firstAyetIdOfCuz = SureHelper.CUZ_KEYS[i][0];
			String lastAyetIdOfCuz = SureHelper.CUZ_KEYS[i][1];
			tmpIds = firstAyetIdOfCuz.split("[.]");
			int minSureNo = Integer.parseInt(tmpIds[0]);
			int minAyetNo = Integer.parseInt(tmpIds[1]);
			tmpIds = lastAyetIdOfCuz.split("[.]");
			int maxSureNo = Integer.parseInt(tmpIds[0]);
			int maxAyetNo = Integer.parseInt(tmpIds[1]);
			int ix = 0;
			// The first sure of the cuz starts at its start ayet and the last stops at its end
			// ayet, while any sure in between is taken whole. ix is the 1-based position in this
			// list; if the bookmark is never met it stays 0, and (0 - 1) / n truncates to 0 in
			// Java, so the first page opens.
			for (int si = minSureNo; si <= maxSureNo; si++) {
				int startAyetNo = si == minSureNo ? minAyetNo : 1;
				int endAyetNo = si == maxSureNo ? maxAyetNo : SureHelper.AYET_COUNT_PER_SURE[si - 1];
				for (int ai = startAyetNo; ai <= endAyetNo; ai++) {
					toBeDisplayedIds.add(si + "." + ai);
					ix++;
					if (si == searchedSureNo && ai == searchedAyetNo) {
						minIndex = ix;
					}
				}
			}
			// Turns the 1-based position into the page that holds it. For example, position 25
			// with 10 ayets per page gives 2.
			minIndex = (minIndex - 1) / DaltafenKuranUygulamasi.Prefs.ayetPerPage;
			// CUZ_KEYS is 0-based, so index 2 is shown as cuz 3.
			int cuzNo = i + 1;
			resultsTitle = "" + cuzNo + getResources().getString(R.string.cuz_suffix);
			bdl.putBoolean("isHatim", true);

		} else if (type == TYPE_HATIM_SURE || type == TYPE_SURE) {
			// A sure bookmark shows its whole sure, ayets 1 through the sure's ayet count.
			for (int i = 1; i <= SureHelper.AYET_COUNT_PER_SURE[searchedSureNo - 1]; i++) {
				toBeDisplayedIds.add(searchedSureNo + "." + i);
			}
			// Here the ayet number is made 0-based first. For example, ayet 25 with 10 ayets per
			// page gives (25 - 1) / 10 = 2.
			minIndex = (searchedAyetNo - 1) / DaltafenKuranUygulamasi.Prefs.ayetPerPage;
			resultsTitle = SureHelper.SURE_NAMES[searchedSureNo - 1] + "   " + searchedSureNo + "."
					+ SureHelper.AYET_COUNT_PER_SURE[searchedSureNo - 1];
			if (type == TYPE_HATIM_SURE) {
				bdl.putBoolean("isHatim", true);
			}
			// For sure 9 the besmele is neither displayed nor played; every other sure gets
			// displayBesmele, and playBesmele stays true from above.
			if (searchedSureNo != 9) {
				bdl.putBoolean("displayBesmele", true);
			} else {
				bdl.putBoolean("playBesmele", false);
			}
		}
		// Settings from this fragment's own arguments are passed on unchanged, so the player uses
		// the same language choice, separator and translators.
		bdl.putBoolean("isArabicSelected", isArabicSelected);
		bdl.putStringArrayList("toBeDisplayedIds", toBeDisplayedIds);
		bdl.putInt("ayetNumPerPage", DaltafenKuranUygulamasi.Prefs.ayetPerPage);
		bdl.putBoolean("showSeperator", showSeperator);
		bdl.putString("goToAyet", searchedKey);
		bdl.putString("resultsHeader", resultsTitle);
		bdl.putInt("ayetPosOffset", minIndex);
		bdl.putBoolean("showAddToBookMark", true);
		bdl.putInt("bookMarkType", type);
		bdl.putStringArray("translatorsArrayByName", translators);
		bdl.putStringArray("translatorsArrayByTable", translatorTables);
		getTabGroupContainer().popFragment();
		getTabGroupContainer().replaceContentView(PlayAndDisplay.class, bdl);
	}

	/**
	 * Does nothing on an empty list or when the requested order is already shown.
	 */
	private void sort(final boolean byDate) {
		if (elements != null && elements.size() > 0) {
			if (byDate != sortedByDate) {
				ArrayList<Integer> tmpIds = new ArrayList<>();
				ArrayList<String> tmpAyetIds = new ArrayList<>();
				ArrayList<CharSequence> tmpSS = new ArrayList<>();
				if (byDate) {
					tmpIds.addAll(ids);
					// Date order is taken as descending rowid, the same order loadList uses; for
					// example rowids 3, 7, 5 become 7, 5, 3.
					Collections.sort(tmpIds, Collections.reverseOrder());
					for (Integer i : tmpIds) {
						// Each matched entry is removed right away, so when two bookmarks share an
						// ayet id, indexOf finds the second one on the next pass instead of the
						// first again.
						int ind = ids.indexOf(i);
						tmpAyetIds.add(ayetIds.remove(ind));
						tmpSS.add(elements.remove(ind));
						ids.remove(ind);
					}
				} else {
					tmpAyetIds.addAll(ayetIds);
					Collections.sort(tmpAyetIds, new AlphanumComparator());
					for (String a : tmpAyetIds) {
						int ind = ayetIds.indexOf(a);
						tmpIds.add(ids.remove(ind));
						tmpSS.add(elements.remove(ind));
						ayetIds.remove(ind);
					}
				}
				sortedByDate = byDate;
				ids = tmpIds;
				// The adapter holds this same elements object, so it is emptied and refilled
				// instead of replaced; ids and ayetIds are not in the adapter and can simply be
				// swapped.
				elements.clear();
				elements.addAll(tmpSS);
				ayetIds = tmpAyetIds;
				EnvArrayAdapter ada = (EnvArrayAdapter) lv.getAdapter();
				ada.notifyDataSetChanged();
			}
		}
	}

	/**
	 * Reads every bookmark of the current type and builds the parallel lists, then gives the list
	 * view a new adapter over the rebuilt elements.
	 */
	private void loadList() {
		Cursor c;
		EnvDataBaseHelper ndb = new EnvDataBaseHelper(2);
		c = ndb.query("bookmarks", new String[] { "rowid", "ayet_id", "date" },
				"type = ?", new String[] { String.valueOf(type) }, null, null, "rowid DESC", null);
		// The do-while reads the first row without calling moveToNext, so the getCount check
		// guards the empty case.
		c.moveToFirst();
		elements = new ArrayList<>();
		ids = new ArrayList<>();
		ayetIds = new ArrayList<>();
		if (c.getCount() > 0) {
			String headerText;
			String cuzSuffix = getResources().getString(R.string.cuz_suffix);
			do {
				ids.add(c.getInt(0));
				String ayetId = c.getString(1);
				ayetIds.add(ayetId);
				String[] tmp = ayetId.split("[.]");
				// Sure numbers are 1-based while SURE_NAMES is 0-based.
				String sureName = SureHelper.SURE_NAMES[Integer.valueOf(tmp[0]) - 1];
				sureName += " " + tmp[1];
				SpannableStringBuilder sb = new SpannableStringBuilder();
				// Same inclusive range search as in goToBookmark; i++ turns the index into the
				// 1-based cuz number shown in the header.
				if (type == TYPE_HATIM_CUZ) {
					AlphanumComparator comparator = new AlphanumComparator();
					int i;
					for (i = 0; i < SureHelper.CUZ_KEYS.length; i++) {
						if (comparator.compare(SureHelper.CUZ_KEYS[i][0], ayetId) < 1
								&& comparator.compare(SureHelper.CUZ_KEYS[i][1], ayetId) >= 0) {
							break;
						}
					}
					// Fall back to the first cuz when no range contains the key
					if (i == SureHelper.CUZ_KEYS.length) {
						i = 0;
					}
					i++;
					headerText = "" + i + cuzSuffix;
				} else {
					headerText = sureName;
				}
				sb.append(headerText);
				sb.append("\n");
				sb.append(sureName);
				sb.append(" - ");
				sb.append(c.getString(2));
				// The 0.75 size starts right after the header and runs to the end, so the newline,
				// the sure and ayet, and the date all show smaller under a full-size header.
				sb.setSpan(new RelativeSizeSpan(0.75f), headerText.length(), sb.length(),
						Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
				elements.add(sb);
			} while (c.moveToNext());
		}
		ndb.close();
		sortedByDate = true;
		lv.setAdapter(new EnvArrayAdapter(ctx, R.layout.list_item, elements));
		if (elements.size() == 0) {
			Toast.makeText(ctx, getResources().getString(R.string.no_bookmarks), Toast.LENGTH_LONG).show();
		}
	}

	/**
	 * Shows a two-item menu for the long-pressed row; only the first item, delete, acts, and it
	 * first asks for confirmation.
	 */
	private void displayContextMenu(final int index) {
		final Resources res = getResources();
		AlertDialog.Builder ad = new AlertDialog.Builder(ctx);
		ad.setTitle(res.getString(R.string.menu));
		DialogAndListHelper.Item[] items = DialogAndListHelper.getItems(null,
				new String[] { elements.get(index) + res.getString(R.string.delete_bookmark),
						res.getString(R.string.abort) },
				new int[] { R.drawable.sil, R.drawable.vazgec });
		DialogAndListHelper.EnvArrayAdapter dadapter = new DialogAndListHelper.EnvArrayAdapter(ctx,
				R.layout.list_item_empty, R.id.list_item_empty_textview, items);
		ad.setAdapter(dadapter, (dialog, item) -> {
			if (item == 0) {
				AlertDialog.Builder check = new AlertDialog.Builder(ctx, R.style.DaltafenDialogSlideAnim);
				check.setTitle(res.getString(R.string.delete_title));
				check.setMessage(elements.get(index));
				check.setPositiveButton(res.getString(R.string.confirm), (d1, i1) -> {
					// Deletes the row by its rowid, then removes index from all three lists so
					// they stay aligned. index is the position captured when the menu opened.
					EnvDataBaseHelper ndb = new EnvDataBaseHelper(0, 2);
					ndb.getDb().delete("bookmarks", "rowid = ?",
							new String[] { String.valueOf(ids.get(index)) });
					ndb.close();
					elements.remove(index);
					ids.remove(index);
					ayetIds.remove(index);
					((EnvArrayAdapter) lv.getAdapter()).notifyDataSetChanged();
				});
				check.setNegativeButton(res.getString(R.string.cancel), (d1, i1) -> d1.dismiss());
				check.create().show();
			}
			dialog.dismiss();
		});
		ad.setCancelable(true);
		AlertDialog cm = ad.create();
		cm.getListView().setBackgroundColor(DaltafenKuranUygulamasi.Prefs.getThemeColor());
		cm.show();
	}

	@Override
	public void actionSearch(String query, boolean isText) {
	}

	@Override
	public void activityOnScreen() {
		loadList();
	}

	@Override
	public void inputToActivity(String input, boolean isNext) {
	}

	@Override
	public boolean onBackPressedKid() {
		return false;
	}

	@Override
	public void fontChange() {
	}

	@Override
	public void onResume() {
		super.onResume();
		// The search bar is hidden only while this fragment is resumed and shown again in onPause.
		AnaTabEkrani.hideSearchBar();
	}

	@Override
	public void onPause() {
		AnaTabEkrani.showSearchBar();
		super.onPause();
	}
}
