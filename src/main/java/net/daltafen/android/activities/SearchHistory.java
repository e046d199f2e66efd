/*
 * Shows the dates on which searches were logged and lets the user open one date or delete all of
 * its entries. loadList reads the date column of search_logs, ordered by descending rowid, and
 * binds it to the list. A tap passes the chosen date to SearchHistoryFiltered. A long press opens
 * a menu whose delete choice asks for confirmation, removes that date's rows and reloads. When the
 * tab is shown again, a background task waits for the fragment to be added and then reloads.
 */
package net.daltafen.android.activities;

import android.app.AlertDialog;
import android.content.res.Resources;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import java.util.ArrayList;

import me.zenvolix.and.EnvGenericTabGroupChild;

import net.daltafen.android.DaltafenKuranUygulamasi;
import net.daltafen.android.R;
import net.daltafen.android.utils.DialogAndListHelper;
import net.daltafen.android.utils.EnvArrayAdapter;
import net.daltafen.android.utils.EnvDataBaseHelper;

@SuppressWarnings("ConstantConditions")
public class SearchHistory extends EnvGenericFragment implements EnvGenericTabGroupChild {

    private ListView listView;

    /**
     * Dates in list order; click positions index into it, so it must be the same list the adapter
     * was built from.
     */
    private ArrayList<String> elements = null;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.main_listview, container, false);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {

        super.onActivityCreated(savedInstanceState);

        listView = (ListView) findViewById(R.id.oplist);

        listView.setOnItemClickListener((parent, view, position, id) -> {

			Bundle bundle = new Bundle();
			bundle.putString("searchDate", elements.get(position));
			getTabGroupContainer().replaceContentView(SearchHistoryFiltered.class, bundle);

		});

        listView.setOnItemLongClickListener((parent, view, position, id) -> {
			displayContextMenu(position);
			return true;
		});

        loadList();
    }

    private void loadList() {

        EnvDataBaseHelper DBH = new EnvDataBaseHelper(2);
        // Reads only the date column, ordered by descending rowid.
        Cursor tableReturned = DBH.query(true, "search_logs", new String[]{"date"}, null, null, null, null, "rowid DESC", null);
        tableReturned.moveToFirst();

        elements = new ArrayList<>();

        // The count check guards the do-while: on an empty cursor moveToFirst finds no row, and
        // getString would throw.
        if (tableReturned.getCount() > 0) {
            do {
                elements.add(tableReturned.getString(0));
            } while (tableReturned.moveToNext());
        }
        DBH.close();

        // Each load builds a new adapter that replaces the previous one.
        listView.setAdapter(new EnvArrayAdapter<>(ctx, R.layout.list_item, elements));

    }

    private void displayContextMenu(final int index) {

        final Resources resources = getResources();

        android.app.AlertDialog.Builder builder;
        builder = new android.app.AlertDialog.Builder(ctx, R.style.DaltafenDialogSlideAnim);
        builder.setTitle(resources.getString(R.string.menu));
        // Menu items pair with their icons by order: index 0 deletes, index 1 aborts.
        DialogAndListHelper.Item[] items = DialogAndListHelper.getItems(null, new String[]{elements.get(index) + " " + resources.getString(R.string.delete_dated_searches), resources.getString(R.string.abort)}, new int[]{R.drawable.sil, R.drawable.vazgec});
        builder.setAdapter(new DialogAndListHelper.EnvArrayAdapter(ctx, R.layout.list_item_empty, R.id.list_item_empty_textview, items),
            (dialog, item) -> {
                // Only item 0 acts; abort just falls through to the dismiss below.
                if (item == 0) { // sil
                    AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(ctx);
                    alertDialogBuilder.setTitle(resources.getString(R.string.delete_title));
                    alertDialogBuilder.setMessage(elements.get(index));
                    alertDialogBuilder.setPositiveButton(resources.getString(R.string.confirm), (dialog1, which) -> {
                        // proceed to delete
                        EnvDataBaseHelper DBH = new EnvDataBaseHelper(0, 2);
                        SQLiteDatabase db = DBH.getDb();
                        // Matches the stored date with like against the shown string; the list is
                        // then rebuilt from the database rather than edited in place.
                        db.delete("search_logs", "date like ?", new String[]{elements.get(index)});
                        DBH.close();
                        loadList();
                    });
                    alertDialogBuilder.setNegativeButton(resources.getString(R.string.cancel), (dialog1, which) -> dialog1.dismiss());
                    AlertDialog alertDialog = alertDialogBuilder.create();
                    alertDialog.show();
                }
                // The menu closes whatever was chosen; the confirmation dialog is separate and
                // stays open.
                dialog.dismiss();
            });
        builder.setCancelable(true);
        AlertDialog aD = builder.create();
        aD.getListView().setBackgroundColor(DaltafenKuranUygulamasi.Prefs.getThemeColor());
        aD.show();
    }

    /**
     * Waits in the background until the fragment is added or the given milliseconds pass, then
     * reloads on the UI thread; the reload runs after the wait even if the time ran out first.
     */
    private class SleepForAWhileAndLoadList extends AsyncTask<Integer, Void, Void> {
        @Override
        protected Void doInBackground(Integer... values) {
            try { // wait until the fragment is added, at most the given milliseconds
                long when = System.currentTimeMillis() + values[0];
                while (!isAdded() && when > System.currentTimeMillis()) {
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void v) {
            loadList();
        }
    }

    @Override
    public void actionSearch(String searchedText, boolean isArabic) {
    }

    @Override
    public void inputToActivity(String input, boolean isDownClick) {
    }

    @Override
    public void activityOnScreen() {
        // Allows the fragment up to 700 milliseconds to be added before reloading.
        new SleepForAWhileAndLoadList().execute(700);
    }

    @Override
    public void fontChange() {
        // Redraws the rows so a font change shows without reloading data.
        listView.invalidateViews();
    }

    @Override
    public boolean onBackPressedKid() {
        return false;
    }
}
