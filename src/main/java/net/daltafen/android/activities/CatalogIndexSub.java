/*
 * Shows a list of index topics and, when one is tapped, expands its verse references into sorted,
 * unique "sura.ayet" ids with short bold-headed translation excerpts, then opens them as search
 * results. Topics come either from database rows whose _id lies strictly between the startId and
 * endId arguments, or from lists passed in the arguments. In both cases slot 0 of ayetIds holds
 * every topic's references joined by commas, so row n of the list matches ayetIds slot n+1 and the
 * show-all button uses slot 0. The expansion runs on FihristCreaterThread behind a progress
 * dialog, and progressDone reads the thread's lists once it has finished.
 */
package net.daltafen.android.activities;

import android.app.ProgressDialog;
import android.database.Cursor;
import android.graphics.Typeface;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.v7.widget.DividerItemDecoration;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.style.StyleSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import java.util.ArrayList;
import java.util.Collections;

import me.zenvolix.and.AnaTabEkrani;
import me.zenvolix.and.EnvGenericTabGroupChild;
import me.zenvolix.and.EnvTextViewRecyclerViewAdapter;

import net.daltafen.android.R;
import net.daltafen.android.utils.AlphanumComparator;
import net.daltafen.android.utils.DialogAndListHelper;
import net.daltafen.android.utils.EnvDataBaseHelper;
import net.daltafen.android.utils.EnvGenericThread;
import net.daltafen.android.utils.SureHelper;

public class CatalogIndexSub extends EnvGenericProgressDialogFragmentWithHandler implements EnvGenericTabGroupChild {
    // region Fields
    private EnvTextViewRecyclerViewAdapter recyclerViewAdapter;
    /**
     * Longest translation excerpt kept in a summary, counting the three dots: a longer text keeps
     * its first 117 characters plus "...", giving exactly 120.
     */
    private static final int TEXT_LIMIT = 120;
    /**
     * Row texts shown in the list; elements index n pairs with ayetIds index n+1.
     */
    private ArrayList<CharSequence> elements = null;
    /**
     * Raw reference strings such as "2/5-7,9"; slot 0 holds all rows' references joined by commas.
     */
    private ArrayList<String> ayetIds = null;
    /**
     * Set by itemClicked and read then cleared by progressDone, so the results shown are those of
     * the latest started thread.
     */
    private FihristCreaterThread initializerThread = null;
    private RecyclerView recyclerView = null;
    // endregion

    // region Overrides

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.catalog_index_sub_main_recyclerview, container, false);

    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        Bundle args = getArguments();
        // Both bounds must be present to read topics from the database; otherwise the lists come
        // from the arguments.
        int startId = args.getInt("startId", -1);
        int endId = args.getInt("endId", -1);
        if (startId != -1 && endId != -1) {
            final EnvDataBaseHelper db = new EnvDataBaseHelper();
            // Bounds are exclusive, so startId 10 and endId 14 reads rows 11 to 13; the loop below
            // reads column 0 as the row text and column 2 as its references.
            Cursor c = db.query("fihrist_all", new String[]{"metin", "_id", "ayetIDs"}, "_id > " + startId + " AND _id < " + endId, null, null, null, null, null);
            StringBuilder ayetIdsBuilder = new StringBuilder("");
            // A failed query leaves both lists empty but for slot 0.
            elements = new ArrayList<CharSequence>();
            ayetIds = new ArrayList<String>();
            // Placeholder for the combined references, filled in once the loop has seen every row.
            ayetIds.add("");
            if (c != null) {
                c.moveToFirst();

                // A comma goes before every reference but the first, so rows "2/5" and "3/1-3"
                // join as "2/5,3/1-3".
                boolean appendComma = false;
                do {
                    if (appendComma) ayetIdsBuilder.append(",");
                    appendComma = true;
                    elements.add(c.getString(0));
                    ayetIds.add(c.getString(2).trim());
                    ayetIdsBuilder.append(c.getString(2).trim());
                } while (c.moveToNext());
            }
            db.close();
            ayetIds.set(0, ayetIdsBuilder.toString());
        } else {
            elements = args.getCharSequenceArrayList("catalogIndexSubElements");
            ayetIds = args.getStringArrayList("catalogIndexSubAyetIds");
            // Joins the non-blank references with commas and then drops the trailing comma, so
            // ["2/5", "", "3/1"] gives "2/5,3/1".
            StringBuilder allIds = new StringBuilder("");
            if (ayetIds.size() > 0) {
                for (String id : ayetIds) {
                    if (!id.trim().equals("")) {
                        allIds.append(id);
                        allIds.append(",");
                    }
                }
                allIds.deleteCharAt(allIds.length() - 1);
            }
            // Inserting at 0 shifts the passed references up by one, so they line up with the +1
            // applied on row clicks.
            ayetIds.add(0, allIds.toString());
        }
        recyclerView = (RecyclerView) findViewById(R.id.oplist);
        final LinearLayoutManager llm = new LinearLayoutManager(getContext());
        recyclerView.setLayoutManager(llm);
        DividerItemDecoration dividerItemDecoration = new DividerItemDecoration(ctx, DividerItemDecoration.VERTICAL);
        dividerItemDecoration.setDrawable(ctx.getResources().getDrawable(R.drawable.divider));
        recyclerView.addItemDecoration(dividerItemDecoration);

        recyclerViewAdapter = new EnvTextViewRecyclerViewAdapter(elements, R.layout.recycler_item, view -> {
            // Adds 1 because slot 0 of ayetIds is the combined entry, not a row.
            itemClicked(recyclerView.getChildLayoutPosition(view) + 1);
        });
        recyclerView.setAdapter(recyclerViewAdapter);
        class AnotherOnClickListener implements View.OnClickListener {
            @Override
            public void onClick(View v) {
                // Slot 0 expands every row's references at once.
                itemClicked(0);
            }
        }

        ((Button) findViewById(R.id.showAllSubTopicsButton)).setOnClickListener(new AnotherOnClickListener());
    }

    @Override
    public void onResume() {
        super.onResume();
        // The search bar stays hidden while this screen is showing and is restored in onPause.
        AnaTabEkrani.hideSearchBar();
    }

    @Override
    public void onPause() {
        AnaTabEkrani.showSearchBar();
        super.onPause();
    }
    // endregion


    // region Members
    private void itemClicked(int order) {
        // The indeterminate, non-cancelable dialog stays up while the thread started next does the
        // expansion and database work.
        progressDialog = ProgressDialog.show(ctx, null, getResources().getString(R.string.generating_catalog_items), true, false);
        initializerThread = new FihristCreaterThread(handler, order);
        initializerThread.start();
    }

    @Override
    protected void progressDone() {
        // The thread keeps both lists aligned, so each id goes with the summary at the same index;
        // an empty list means nothing resolved and an info dialog is shown instead.
        if (initializerThread.toBeDisplayedAyetIds.size() > 0) {
            Bundle b = new Bundle();
            b.putCharSequenceArrayList("searchResults", initializerThread.summary);
            b.putStringArrayList("searchResultIds", initializerThread.toBeDisplayedAyetIds);
            getTabGroupContainer().replaceContentView(SearchResults.class, b);
        } else {
            DialogAndListHelper.showInfo(ctx, getResources().getString(R.string.ok), getResources().getString(R.string.no_item_found));
        }
        initializerThread = null;
    }

    @Override
    public void fontChange() {
        Handler fontChange = new Handler(Looper.getMainLooper());
        // Posting to the main looper lets this be called from any thread while the adapter is
        // still refreshed on the UI thread.
        fontChange.post(() -> recyclerViewAdapter.notifyDataSetChanged());
    }

    @Override
    public boolean onBackPressedKid() {
        return false;
    }

    @Override
    public void activityOnScreen() {
    }

    @Override
    public void actionSearch(String val, boolean fromVoice) {
        // do nothing..
    }

    @Override
    public void inputToActivity(String inputType, boolean fromVoice) {
        // do nothing
    }
    // endregion

    // region Kids
    public class FihristCreaterThread extends EnvGenericThread {
        private int position;
        /**
         * Filled by run as sorted, unique "sura.ayet" ids; read by progressDone after completion.
         */
        private ArrayList<String> toBeDisplayedAyetIds;
        /**
         * One entry per id in toBeDisplayedAyetIds, in the same order.
         */
        private ArrayList<CharSequence> summary;

        public FihristCreaterThread(Handler handler, int position) {
            super(handler);
            this.position = position;
        }

        @Override
        public void run() {
            // Position 0 gives every row's references; position n gives those of row n-1.
            String ayetIdstemp = ayetIds.get(position);
            String[] ayetIdsTemp2 = ayetIdstemp.split("[,]");
            toBeDisplayedAyetIds = new ArrayList<String>();

            // Sura used for tokens without a slash; it carries over from the last "sura/..."
            // token, so "2/5-7,9,11-12" yields 2.5, 2.6, 2.7, 2.9, 2.11, 2.12, while tokens before
            // any slash get sura -1.
            String suratID = "-1";

            for (String i : ayetIdsTemp2) {
                i = i.trim();
                if (i.contains("/")) {
                    String[] temp = i.split("[/]");
                    suratID = temp[0].trim();
                    // A range after the slash is inclusive at both ends.
                    if (temp[1].contains("-")) {
                        String[] newtemp = temp[1].split("[-]");
                        int start = Integer.parseInt(newtemp[0]);
                        int end = Integer.parseInt(newtemp[1]);
                        for (int j = start; j <= end; j++) {
                            toBeDisplayedAyetIds.add(suratID + "." + j);
                        }
                    } else {
                        if (!temp[1].trim().equals(""))
                            toBeDisplayedAyetIds.add(suratID + "." + temp[1].trim());
                    }

                } else if (i.contains("-")) {
                    String[] temp = i.split("[-]");
                    int start = Integer.parseInt(temp[0]);
                    int end = Integer.parseInt(temp[1]);
                    for (int j = start; j <= end; j++) {
                        toBeDisplayedAyetIds.add(suratID + "." + j);
                    }
                } else {
                    if (!i.equals(""))
                        toBeDisplayedAyetIds.add(suratID + "." + i);
                }
            }

            // Sorting puts equal ids next to each other, which the duplicate pass below relies on.
            Collections.sort(toBeDisplayedAyetIds, new AlphanumComparator());
            String temp = "";
            // Removing at i and stepping back compares the next id with the same kept value, so
            // "2.5, 2.5, 2.5" becomes a single "2.5".
            for (int i = 0; i < toBeDisplayedAyetIds.size(); i++) {
                if (temp.equals(toBeDisplayedAyetIds.get(i))) {
                    toBeDisplayedAyetIds.remove(i);
                    i--;
                } else {
                    temp = toBeDisplayedAyetIds.get(i);
                }
            }


            /* here we fill summary, each entry like "<sure name> <ayet no>\n<meal>" */
            summary = new ArrayList<>();
            // The resource names the translation table queried for each id.
            String language = getResources().getString(R.string.default_to_display_translator);
            final EnvDataBaseHelper d = new EnvDataBaseHelper();//get a database helper
            String[] cols = {"ana_metin"};
            for (int j = 0; j < toBeDisplayedAyetIds.size(); j++) {
                final String ayetId = toBeDisplayedAyetIds.get(j);
                CharSequence sumStr = new SpannableStringBuilder();
                try {
                    String[] tmp = ayetId.split("[.]");
                    // The header is the sura name, looked up at sura number minus one, and the
                    // ayet number; a sura of -1 indexes out of range and lands in the catch, which
                    // drops the id.
                    String tmpSumStr = SureHelper.SURE_NAMES[Integer.valueOf(tmp[0]) - 1] + " " + tmp[1] + "\n";
                    ((SpannableStringBuilder) sumStr).append(tmpSumStr);//add the sure name and ayet number in bold
                    ((SpannableStringBuilder) sumStr).setSpan(new StyleSpan(Typeface.BOLD), 0, tmpSumStr.length() - 1, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                    // Matches the translation row whose tr_no equals the full "sura.ayet" id.
                    Cursor c = d.query(language, cols, "tr_no = ?", new String[]{ayetId}, null, null, null, null);
                    c.moveToFirst();
                    String meal = c.getString(0);
                    // 117 characters plus "..." keeps the excerpt at exactly TEXT_LIMIT.
                    if (meal.length() > TEXT_LIMIT)
                        meal = meal.substring(0, TEXT_LIMIT - 3) + "...";
                    ((SpannableStringBuilder) sumStr).append(meal);//add the meal
                    summary.add(sumStr);
                } catch (Exception ex) {
                    ex.printStackTrace();
                    // Dropping the failed id and stepping j back keeps ids and summaries
                    // index-aligned for progressDone.
                    toBeDisplayedAyetIds.remove(j);
                    j--;
                }
            }
            d.close();
            // Reports completion through the handler given to the constructor.
            sendMessage(DEFAULT_COMPLETION_ARG1);
        }

    }
    // endregion

}
