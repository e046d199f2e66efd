/*
 * Lists the searches logged under one date, taken from the searchDate argument, and lets the user
 * rerun or delete each one. loadList fills three parallel lists of text, rowid and type from
 * search_logs, newest rowid first. A tap sends the text as toBeSearched to the ID search group for
 * ID entries and to the general search group otherwise, adding a flag for Arabic searches. A long
 * press offers deleting that single row. The shared search bar is hidden while this screen is
 * resumed.
 */
package net.daltafen.android.activities;

import android.app.AlertDialog;
import android.content.res.Resources;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import java.util.ArrayList;

import me.zenvolix.and.AnaTabEkrani;
import me.zenvolix.and.EnvGenericTabGroupChild;

import net.daltafen.android.DaltafenKuranUygulamasi;
import net.daltafen.android.R;
import net.daltafen.android.utils.DialogAndListHelper;
import net.daltafen.android.utils.EnvArrayAdapter;
import net.daltafen.android.utils.EnvDataBaseHelper;

@SuppressWarnings("ConstantConditions")
public class SearchHistoryFiltered extends EnvGenericFragment implements EnvGenericTabGroupChild {

    private ArrayList<String> elements = null;
    /**
     * ids and types run parallel to elements: the same index describes the same log row.
     */
    private ArrayList<Integer> ids = null;
    private ArrayList<Integer> types = null;

    private ListView listView = null;

    private String date = null;

    private EnvArrayAdapter myAdapter = null;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.main_listview, container, false);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {

        super.onActivityCreated(savedInstanceState);

        // Read once at creation; every loadList filters by this date.
        date = getArguments().getString("searchDate");

        listView = (ListView) findViewById(R.id.oplist);

        listView.setOnItemClickListener((parent, view, position, id) -> {

			Bundle bundle = new Bundle();
			bundle.putString("toBeSearched", elements.get(position));
			String groupName;
			int type = types.get(position);
			// The entry's stored type decides which group reruns it.
			if (type == MainSearch.ID_SEARCH) {
				groupName = "SearchByIdActivityGroup";
			} else {
				if (type == MainSearch.ARABIC_SEARCH) {
					// Only the Arabic type adds the flag; other types leave it absent.
					bundle.putBoolean("isArabicSearch", true);
				}
				groupName = "SearchActivityGroup";
			}
			AnaTabEkrani.startActivity(groupName, bundle);

        });

        listView.setOnItemLongClickListener((parent, view, position, id) -> {
            displayContextMenu(position);
            return true;
        });

        loadList();

    }

    private void loadList() {

        EnvDataBaseHelper DBH = new EnvDataBaseHelper(2);
        // The dd.MM.yyyy date has no like wildcards, so this matches the whole stored value.
        Cursor tableReturned = DBH.query("search_logs", new String[]{"rowid", "text", "type"}, "date like ?", new String[]{date}, null, null, "rowid DESC", null);
        tableReturned.moveToFirst();

        elements = new ArrayList<>();
        ids = new ArrayList<>();
        types = new ArrayList<>();

        // The count check guards the do-while, since reading from an empty cursor would throw.
        if (tableReturned.getCount() > 0) {
            do {
                elements.add(tableReturned.getString(1));
                ids.add(tableReturned.getInt(0));
                types.add(tableReturned.getInt(2));
            } while (tableReturned.moveToNext());
        }

        DBH.close();

        // The adapter is kept so a delete can notify it without reloading from the database.
        myAdapter = new EnvArrayAdapter<>(ctx, R.layout.list_item, elements);

        listView.setAdapter(myAdapter);
    }

    @SuppressWarnings("unchecked")
    private void displayContextMenu(final int position) {

        final Resources resources = getResources();

        android.app.AlertDialog.Builder builder;
        builder = new android.app.AlertDialog.Builder(ctx, R.style.DaltafenDialogSlideAnim);
        builder.setTitle(resources.getString(R.string.menu));
        DialogAndListHelper.Item[] items = DialogAndListHelper.getItems(null, new String[]{"\"" + elements.get(position) + "\" " + resources.getString(R.string.delete_search_log), resources.getString(R.string.abort)}, new int[]{R.drawable.sil, R.drawable.vazgec});
        builder.setAdapter(new DialogAndListHelper.EnvArrayAdapter(ctx, R.layout.list_item_empty, R.id.list_item_empty_textview, items),
                (dialog, item) -> {
					if (item == 0) { // delete it.
						// proceed to delete
						EnvDataBaseHelper DBH = new EnvDataBaseHelper(0, 2);
						SQLiteDatabase db = DBH.getDb();
						// Deleting by rowid removes only this entry, even when several entries
						// share the same text.
						db.delete("search_logs", "rowid = ?", new String[]{"" + ids.get(position)});
						DBH.close();
						// The adapter shows elements itself; the row, ids and types drop the same
						// position so they stay aligned with the list shown.
						elements.remove(position);
						ids.remove(position);
						types.remove(position);
						myAdapter.notifyDataSetChanged();
					}
					dialog.dismiss();
				});
        builder.setCancelable(true);
        AlertDialog aD = builder.create();
        aD.getListView().setBackgroundColor(DaltafenKuranUygulamasi.Prefs.getThemeColor());
        aD.show();
    }

    @Override
    public boolean onBackPressedKid() {
        return false;
    }

    @Override
    public void actionSearch(String searchedText, boolean isArabic) {
    }

    @Override
    public void inputToActivity(String input, boolean isDownClick) {
    }

    @Override
	public void onResume() {
		super.onResume();
		AnaTabEkrani.hideSearchBar();
	}

	@Override
	public void onPause() {
		AnaTabEkrani.showSearchBar();
		super.onPause();
	}

    @Override
    public void activityOnScreen() {
        // Reloads each time the tab is shown, so entries added or deleted since are reflected.
        loadList();
    }

    @Override
    public void fontChange() {
        // Redraws the rows so a font change shows without reloading data.
        listView.invalidateViews();
    }
}
