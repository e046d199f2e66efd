/*
 * Lists the user's tefsir bookmarks from the database, filters them by a typed query, opens one in
 * TefsirDisplay and deletes one along with its note file. loadList rebuilds elements and the
 * parallel ids list from the table, and displayedElements holds the subset the list shows. A
 * displayed row is mapped back into elements with indexOf, and that index also selects the row id.
 * loadList runs on creation and each time the tab comes on screen, which also clears any filter.
 */
package net.daltafen.android.activities;

import android.app.AlertDialog;
import android.content.res.Resources;
import android.database.Cursor;
import android.os.Bundle;
import android.os.Environment;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.style.RelativeSizeSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.Toast;

import java.io.File;
import java.util.ArrayList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import me.zenvolix.and.AnaTabEkrani;
import me.zenvolix.and.EnvGenericTabGroupChild;

import net.daltafen.android.R;
import net.daltafen.android.utils.DialogAndListHelper;
import net.daltafen.android.utils.EnvArrayAdapter;
import net.daltafen.android.utils.EnvDataBaseHelper;
import net.daltafen.android.utils.SureHelper;
import net.daltafen.android.utils.TefsirHelper;

/**
 * The Class TefsirBookMarks.
 */
public class TefsirBookMarks extends EnvGenericFragment implements EnvGenericTabGroupChild {
	/** The list view. */
	private ListView listView = null;

	/** The changed before. */
	private boolean haveBeenEditedBefore = false;

	/** The elements. */
	private ArrayList<CharSequence> elements = null, displayedElements = null;

	/** The ids. */
	private ArrayList<Integer> ids = null;


	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		return inflater.inflate(R.layout.tefsir_bookmarks_listview, container,false);
	}

	@Override
	public void onActivityCreated (Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		// A new view starts unfiltered, so an empty query only restores the list after a filter
		// has been applied.
		haveBeenEditedBefore = false;
		listView = (ListView)findViewById(R.id.oplistTefsir);
		TefsirBookMarks fragment = this;

		listView.setOnItemClickListener((parent, view, position, id) -> fragment.goToBookmark(position));

		elements = new ArrayList<CharSequence>();
		listView.setOnItemLongClickListener((parent, view, position, id) -> {
            fragment.displayContextMenu(position);
            return true;
        });

		loadList();
	}


	/**
	 * Go to bookmark and setting the values to pass Tefsir Display.
	 *
	 * @param pos the pos
	 */
	private void goToBookmark(int pos){
		CharSequence elem = displayedElements.get(pos);
		// Rows come from displayedElements, which may be filtered, so the position is translated
		// to the index in elements that lines up with ids.
		int realPos = elements.indexOf(elem);
		Bundle extras = new Bundle();
		int id = ids.get(realPos);
		String[] COLUMNS = new String[]{
			"rowid"
			,"tefsir_pos"
			,"file"
			,"position"
			,"note"
			,"note_file"
			,"date"
		};
		EnvDataBaseHelper edb = new EnvDataBaseHelper(2);
		Cursor c = edb.query("tefsir_bookmarks", COLUMNS, "rowid = ?", new String[]{String.valueOf(id)}, null, null, null, null);
		// Unless exactly one row matches, the extras stay empty and TefsirDisplay is still opened
		// with them.
		if (c.getCount() == 1){
			c.moveToFirst();
			final int tefsirPos = c.getInt(1);
			// The ayet id is the part of the file column before the first dash, and the position
			// column gives the saved place inside the tefsir.
			extras.putString("ayetId", c.getString(2).split("-")[0]);
			extras.putInt("tefsirPos", tefsirPos);
			extras.putInt("tefsirPosPosition", c.getInt(3));
		}
		edb.close();
		getTabGroupContainer().popFragment();
		getTabGroupContainer().replaceContentView(TefsirDisplay.class, extras);
	}


	/**
	 * Load list.
	 */
	private void loadList(){
		EnvDataBaseHelper edb = new EnvDataBaseHelper(2);
		Cursor c = edb.query("tefsir_bookmarks", new String[] {
			"rowid"
			,"tefsir_pos"
			,"file"
			,"note"
			,"note_file"
		}, null, null, null, null, "note ASC", null);
		c.moveToFirst();
		elements = new ArrayList<CharSequence>();
		ids = new ArrayList<Integer>();
		int size = c.getCount();
		// The loop runs only when size is positive, so an empty table leaves both lists empty and
		// the toast is shown.
		if (size > 0){
			do{
				ids.add(c.getInt(0));
				String note = c.getString(3);
				String[] sureAyet = c.getString(2).split("[.]");
				// The file column is split on dots; its first part is a 1-based sure number, hence
				// the minus one when reading SURE_NAMES.
				String desc = TefsirHelper.tefsirDescriptions[c.getInt(1)][2] + " " + SureHelper.SURE_NAMES[Integer.valueOf(sureAyet[0]) - 1] + " " + sureAyet[1];
				final SpannableStringBuilder sb = new SpannableStringBuilder();
				int len = note.length();
				sb.append(note);
				sb.setSpan(new RelativeSizeSpan(1.1f), 0, len, Spannable.SPAN_INCLUSIVE_EXCLUSIVE);
				sb.append("\n");
				sb.append(desc);
				// The note is drawn 10% larger and the description at 75% size; the second span
				// starts at the note's length, so it also covers the newline.
				sb.setSpan(new RelativeSizeSpan(.75f), len, sb.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
				elements.add(sb);
			}while(c.moveToNext()); 
		}
		edb.close();
		// displayedElements is a separate list, so filtering never reorders elements or breaks its
		// match with ids.
		displayedElements = new ArrayList<CharSequence>(elements);
		listView.setAdapter(new EnvArrayAdapter(ctx, R.layout.list_item, displayedElements));
		if (elements.size() == 0)
			Toast.makeText(ctx, getResources().getString(R.string.no_bookmarks), Toast.LENGTH_LONG).show();
	}

	/**
	 * Display a context menu to let the user do some stuff on the (Tefsir) bookmark item.
	 *
	 * @param displayedElemPos the pos of the item in the displayed list
	 */
	private void displayContextMenu(int displayedElemPos){
		final Resources res = getResources();
		final AlertDialog.Builder builder = new AlertDialog.Builder(ctx);
		builder.setTitle(res.getString(R.string.menu));
		final CharSequence elem = displayedElements.get(displayedElemPos);
		final int realPosition = elements.indexOf(elem);	// the displayed list may be filtered, so its position differs from the one in the original list
		final int[] drawables = new int[]{R.drawable.sil, R.drawable.vazgec};
		final String[] items = new String[]{elements.get(realPosition) + " " + res.getString(R.string.delete_bookmark), res.getString(R.string.abort)};
		// Labels and icons are paired by index: item 0 deletes and item 1 aborts.
		final DialogAndListHelper.Item[] menuItems = DialogAndListHelper.getItems(null, items, drawables);
		final ListAdapter adapter = new DialogAndListHelper.EnvArrayAdapter(ctx, R.layout.list_item_empty, R.id.list_item_empty_textview, menuItems);
		builder.setAdapter(adapter, (dialog, item) -> {
            if (item == 0){
                AlertDialog.Builder b = new AlertDialog.Builder(ctx, R.style.DaltafenDialogSlideAnim);
                b.setTitle(res.getString(R.string.delete_title));
                b.setMessage(elements.get(realPosition));
                b.setPositiveButton(res.getString(R.string.confirm), (dialog1, which) -> {
				EnvDataBaseHelper edb = new EnvDataBaseHelper(0, 2);
				String id = String.valueOf(ids.get(realPosition));
				Cursor c = edb.query("tefsir_bookmarks", new String[]{"note_file"}, "rowid = ?", new String[]{id}, null, null, "note ASC", null);
				if (c != null && c.getCount() == 1){
					c.moveToFirst();
					String noteFileName = c.getString(0);
					// The note file is looked up under external storage at the configured notes
					// path, named after note_file with an .html extension.
					File file = new File(Environment.getExternalStorageDirectory().getAbsolutePath() + getString(R.string.tefsir_notes_path) + noteFileName + ".html");
					file.delete();
					c.deactivate();
					c.close();
					// The row is deleted only when the lookup found exactly one row with this
					// rowid.
					edb.getDb().delete("tefsir_bookmarks", "rowid = ?", new String[]{id});
					elements.remove(realPosition);
					// ids holds Integers, so passing the int index calls remove-by-index and keeps
					// ids aligned with elements.
					ids.remove(realPosition);
					// The displayed list is shortened at the tapped position, which differs from
					// realPosition while a filter is active.
					displayedElements.remove(displayedElemPos);
					((EnvArrayAdapter)listView.getAdapter()).notifyDataSetChanged();
				}
				edb.close();
            });
                b.setNegativeButton(res.getString(R.string.cancel), (dialog1, which) -> {
                    dialog1.dismiss();
                });
                AlertDialog alert = b.create();
                alert.show();
            }
            // The menu closes after either choice, while the confirmation dialog stays open on its
            // own.
            dialog.dismiss();
        });
        builder.setCancelable(true);
        AlertDialog alert = builder.create();
        alert.show();
	}


	/**
	 * Activity on screen.
	 */
	@Override
	public void activityOnScreen(){
		// Reloading also drops any active filter, since displayedElements becomes a full copy
		// again.
		loadList();
	}


	@Override
	public void actionSearch(String restelik, boolean internal){
		
	}


	/**
	 * Input to activity.
	 *
	 * @param query the query
	 * @param internal the internal
	 */
	@Override
	public void inputToActivity(String query, boolean internal){
		if (internal){
			final int start = query.length();
			if (start > 0){
				haveBeenEditedBefore = true;
				displayedElements  = new ArrayList<CharSequence>();
				final int qSize = elements.size();
				CharSequence elem = null;
				// One matcher built from MainSearch.generateRegEx is reset for each element, so
				// every bookmark text, note and description line together, is tested for a match
				// anywhere in it.
				Matcher m = Pattern.compile(MainSearch.generateRegEx(query)).matcher("");
				for (int i = 0; i < qSize; i++){
					elem = elements.get(i);
					m.reset(elem);
					if (m.find())
						displayedElements.add(elem);
				}
				listView.setAdapter(new EnvArrayAdapter(ctx, R.layout.list_item, displayedElements));
			}
			else if (haveBeenEditedBefore){
				displayedElements = new ArrayList<CharSequence>(elements);
				listView.setAdapter(new EnvArrayAdapter(ctx, R.layout.list_item, displayedElements));
				haveBeenEditedBefore = false;
			}
		}
	}


	@Override
	public void onResume(){
		super.onResume();
		// The search bar is hidden while this list is in front and shown again in onPause.
		AnaTabEkrani.hideSearchBar();
	}


	@Override
	public void onPause(){
		AnaTabEkrani.showSearchBar();
		super.onPause();
	}


	@Override
	public void fontChange() {
	}


	@Override
	public boolean onBackPressedKid() {
		return false;
	}

}
