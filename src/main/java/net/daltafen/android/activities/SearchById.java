/*
 * Lets the user enter references made of a sure number or part of a sure name, a dot, and one ayet
 * number or a dash range (several may be separated by spaces), and shows the matching ayet ids
 * with short text previews. Typing two letters at the end of the last word offers a dialog of
 * matching sure names to complete it. searchById starts a SearchByIdThread behind a progress
 * dialog. The thread parses the input, logs a search that found something to search_logs, sorts
 * the ids and drops repeats, and builds bold-headed previews. It then posts a completion message
 * that ends in progressDone, which hands both lists to SearchResults or shows a no-result notice.
 * A toBeSearched argument fills in the field when the view is created or shown again.
 */
package net.daltafen.android.activities;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.graphics.Typeface;
import android.os.Bundle;
import android.os.Handler;
import android.text.Editable;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.TextWatcher;
import android.text.style.StyleSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import me.zenvolix.and.AnaTabEkrani;
import me.zenvolix.and.EnvGenericTabGroupChild;

import net.daltafen.android.DaltafenKuranUygulamasi;
import net.daltafen.android.R;
import net.daltafen.android.utils.AlphanumComparator;
import net.daltafen.android.utils.DialogAndListHelper;
import net.daltafen.android.utils.EnvDataBaseHelper;
import net.daltafen.android.utils.EnvGenericThread;
import net.daltafen.android.utils.SureHelper;

@SuppressWarnings("ConstantConditions")
public class SearchById extends EnvGenericProgressDialogFragmentWithHandler implements EnvGenericTabGroupChild {

    /**
     * Longest preview kept for each ayet; a longer text is cut to 117 characters plus three dots,
     * so it stays at 120.
     */
    private static final int TEXT_LIMIT = 120;

    /**
     * Holds the running search so progressDone can read its result lists after the thread signals
     * completion; progressDone sets it back to null.
     */
    private SearchByIdThread initializerThread;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.search_by_id, container, false);
    }

    private Button searchButton = null;
    EditText searchEditText = null;

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        searchButton = (Button) findViewById(R.id.search_id_button);

        // The button and the keyboard's search action both lead to searchById.
        searchButton.setOnClickListener(view -> searchById());

        searchEditText = (EditText) findViewById(R.id.search_id_text);
        // Returning true only for the search action consumes it; any other editor action is left
        // to default handling.
        searchEditText.setOnEditorActionListener((view, actionId, event) -> {
            if (actionId == EditorInfo.IME_ACTION_SEARCH) {
                searchById();
                return true;
            }
            return false;
        });
        searchEditText.addTextChangedListener(new TextWatcher() {

            // Length seen at the previous change, so that deleting characters never opens the
            // suggestion dialog.
            int lastSizeReceived = 0;

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable editable) {
                int size = editable.length();
                // Needs at least two characters, a longer text than last time, and letters in both
                // final positions; e.g. typing "ar" after "2.3 " gives size 6, more than 5, ending
                // in 'a' and 'r', so suggestions are looked up.
                if (size > 1 && size > lastSizeReceived && Character.isLetter(editable.charAt(size - 1)) && Character.isLetter(editable.charAt(size - 2))) {// first check non-invasive ones first
                    // there might be a chance to offer an auto-complete list
                    String currentText = editable.toString();
                    // Only the word after the last space is matched; with no space, lastIndexOf
                    // gives -1 and the whole text is used.
                    int spaceLastIndex = currentText.lastIndexOf(" ");
                    String textToBeChecked = currentText.subSequence(spaceLastIndex + 1, size).toString().toLowerCase(new Locale("tr", "TR"));

                    final ArrayList<String> matchedSureNameList = new ArrayList<>();
                    // get matched sure names
                    for (int i = 0; i < SureHelper.SURE_NAMES.length; i++) {
                        String currentSureNameLC = SureHelper.SURE_NAMES[i].toLowerCase(new Locale("tr", "TR"));
                        // Pattern.quote makes the typed letters match literally, so this is a
                        // plain substring test anywhere in the name, not only at its start.
                        Matcher m = Pattern.compile(Pattern.quote(textToBeChecked)).matcher(currentSureNameLC);
                        if (m.find()) {
                            matchedSureNameList.add(SureHelper.SURE_NAMES[i]);
                        }
                    }

                    AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(ctx, R.style.DaltafenDialogSlideAnim);

                    alertDialogBuilder.setTitle(getResources().getString(R.string.matches));

                    alertDialogBuilder.setItems(matchedSureNameList.toArray(new String[matchedSureNameList.size()]),
                        (dialog, position) -> {
                            String selected = matchedSureNameList.get(position);
                            // Only the first word of the chosen name is inserted, followed by a
                            // dot so the ayet number can be typed next; text before the last word
                            // stays as typed.
                            selected = selected.split("[ ]")[0];
                            String displayText = editable.subSequence(0, spaceLastIndex + 1) + selected + ".";
                            searchEditText.setText(displayText);
                            // Puts the cursor after the inserted dot.
                            searchEditText.setSelection(displayText.length());
                        });

                    AlertDialog alertDialog = alertDialogBuilder.create();
                    // The list background follows the theme color from preferences.
                    alertDialog.getListView().setBackgroundColor(DaltafenKuranUygulamasi.Prefs.getThemeColor());
                    // Letters that no name holds open no empty list.
                    if (!matchedSureNameList.isEmpty()) {
                        alertDialog.show();
                    }
                }
                // Updated on every change, whether or not a dialog was shown.
                lastSizeReceived = size;
            }
        });

        // Runs after searchEditText is found, since processBundle writes into it.
        processBundle(getArguments());

    }

    @Override
    public void onResume() {
        super.onResume();
        // The shared search bar stays hidden while this screen is resumed; onPause shows it again
        // before the superclass call.
        AnaTabEkrani.hideSearchBar();
    }

    @Override
    public void onPause() {
        AnaTabEkrani.showSearchBar();
        super.onPause();
    }

    private void searchById() {
        try {
            InputMethodManager imm = (InputMethodManager) ctx.getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(getView().getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
        } catch (Exception e) {
            // ignored, hiding the keyboard is not essential
        }
        // After trimming, empty or whitespace-only input shows a toast and no thread is started.
        String searchText = searchEditText.getText().toString().trim();
        if (!searchText.equals("")) {
            // The dialog is indeterminate and not cancelable, so the user waits until the thread
            // reports back.
            progressDialog = ProgressDialog.show(ctx, null, getResources().getString(R.string.searching_prefix), true, false);
            initializerThread = new SearchByIdThread(handler, searchText);
            initializerThread.start();
        } else {
            Toast.makeText(ctx, getResources().getString(R.string.please_input_ayet_id), Toast.LENGTH_SHORT).show();
        }
    }

    @Override
    protected void progressDone() {

        // The two lists line up by index, because the thread drops an id whenever its preview
        // could not be built.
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

    /**
     * Does the parsing and database work off the UI thread; its two result lists are read only
     * after it sends its completion message.
     */
    private class SearchByIdThread extends EnvGenericThread {

        private String searchText = null;

        private ArrayList<String> toBeDisplayedAyetIds;
        private ArrayList<CharSequence> summary;

        public SearchByIdThread(Handler handler, String searchText) {
            super(handler);
            this.searchText = searchText;
        }

        @Override
        public void run() {
            // format of input: Araf.1-3 etc..
            toBeDisplayedAyetIds = new ArrayList<>();
            EnvDataBaseHelper DBH;

            // Each space-separated token is one reference such as 7.1-3 or a name part with a dot
            // and numbers; a token that cannot be resolved is skipped.
            String[] split1 = searchText.split("[ ]");
            for (String s : split1) {
                s = s.trim();
                if (!s.equals("")) {
                    // A token with no dot gives a one-element array; its sure is still resolved,
                    // but the length check below adds no ids for it.
                    String[] split2 = s.split("[.]");
                    // split2 should be of length 2
                    String sureNoText = split2[0].trim();
                    int surah = -1;
                    try {
                        surah = Integer.parseInt(sureNoText);
                    } catch (NumberFormatException nfe) {
                        // check for sure names containing that string
                        sureNoText = sureNoText.toLowerCase(new Locale("tr", "TR")).trim();
                        // Holds the first sure whose lowercased name contains the text; an exact
                        // match on the text plus the lowercased word Suresi wins over it. E.g. if
                        // the text occurs in names 3 and 7 and name 7 is exactly the text plus "
                        // suresi", 7 is chosen; otherwise 3.
                        int proposedSuraHybrid = 0;
                        // Scans 114 names, the same upper bound as the range check below.
                        for (int i = 0; i < 114; i++) {
                            String currentSureNameLC = SureHelper.SURE_NAMES[i].toLowerCase(new Locale("tr", "TR"));
                            if (currentSureNameLC.equals(sureNoText + " " + "Suresi".toLowerCase(new Locale("tr", "TR")))) { // exact match
                                surah = i + 1;
                                break;
                            } else if (proposedSuraHybrid == 0) {
                                if (currentSureNameLC.contains(sureNoText)) {
                                    proposedSuraHybrid = i + 1;
                                }
                            }
                        }
                        if (surah < 1 && proposedSuraHybrid > 0) {
                            surah = proposedSuraHybrid;
                        }
                    }
                    // An out-of-range number or a name with no match skips the token.
                    if (surah <= 0 || surah > 114) {
                        continue;
                    }
                    if (split2.length == 2) {
                        String sureAyInfoText = split2[1].trim();
                        String[] split3 = sureAyInfoText.split("[-]");
                        int afterDashInt = -1;
                        int beforeDashInt = -1;
                        // With a dash, both ends must parse; if either fails, the loop below adds
                        // nothing, since it needs a positive start no greater than the end.
                        if (split3.length == 2) {
                            try {
                                beforeDashInt = Integer.parseInt(split3[0].trim());
                                afterDashInt = Integer.parseInt(split3[1].trim());
                            } catch (NumberFormatException nfe) {
                                nfe.printStackTrace();
                            }
                        } else {
                            try {
                                beforeDashInt = Integer.parseInt(sureAyInfoText);
                                // A single number is treated as a range of one.
                                afterDashInt = beforeDashInt;
                            } catch (NumberFormatException nfe) {
                                nfe.printStackTrace();
                            }
                        }
                        // Stops at the sure's ayet count; e.g. 5-9 in a sure with 7 ayets gives
                        // .5, .6 and .7, while a reversed range such as 9-5 adds nothing.
                        for (int i = beforeDashInt; i > 0 && i <= afterDashInt && i <= SureHelper.AYET_COUNT_PER_SURE[surah - 1]; i++) {
                            toBeDisplayedAyetIds.add(surah + "." + i);
                        }
                    }
                }
            }

            // Only a search that produced ids is logged, with the raw text, the ID search type and
            // today's date as dd.MM.yyyy, which is the value SearchHistory lists.
            if (toBeDisplayedAyetIds.size() > 0) {
                ContentValues CV = new ContentValues();
                CV.put("text", searchText);
                CV.put("type", MainSearch.ID_SEARCH);
                SimpleDateFormat sdf = new SimpleDateFormat("dd.MM.yyyy", new Locale("tr", "TR"));
                String dateString = sdf.format(new Date());
                CV.put("date", dateString);
                DBH = new EnvDataBaseHelper(0, 2);
                DBH.getDb().insert("search_logs", null, CV);
                DBH.close();
            }

            // remove duplicates if there are any
            Collections.sort(toBeDisplayedAyetIds, new AlphanumComparator());
            String last = "";
            for (int i = 0; i < toBeDisplayedAyetIds.size(); i++) {
                if (last.equals(toBeDisplayedAyetIds.get(i))) {
                    // After a removal, i steps back so the element that moved into this index is
                    // checked against the same last value; e.g. 1.1, 1.1, 1.1 ends as 1.1.
                    toBeDisplayedAyetIds.remove(i);
                    i--;
                } else {
                    last = toBeDisplayedAyetIds.get(i);
                }
            }

            summary = new ArrayList<>();

            // The table to read previews from comes from a string resource, the translator shown
            // by default.
            String tabloAdi = getResources().getString(R.string.default_to_display_translator);
            DBH = new EnvDataBaseHelper();
            Cursor tableReturned;
            String sureAyetNo;

            String[] projectionArr = new String[1];
            // Only ana_metin is requested, so it is read as column 0.
            projectionArr[0] = "ana_metin";

            SpannableStringBuilder SB;

            // A copy is walked, since an id with no row is removed from the list itself.
            for (String ayetId : new ArrayList<>(toBeDisplayedAyetIds)) { // make summary
                SB = new SpannableStringBuilder();
                try {
                    String[] idParts = ayetId.split("[.]");
                    // The sure part of the id indexes SURE_NAMES; the header is the name, a space,
                    // the ayet number and a newline.
                    sureAyetNo = SureHelper.SURE_NAMES[Integer.valueOf(idParts[0]) - 1] + " " + idParts[1] + "\n";
                    SB.append(sureAyetNo);
                    // The bold span covers the header but not its trailing newline, hence the
                    // length minus one.
                    SB.setSpan(new StyleSpan(Typeface.BOLD), 0, sureAyetNo.length() - 1, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                    // Matches tr_no against the whole id string, e.g. 2.5.
                    tableReturned = DBH.query(tabloAdi, projectionArr, "tr_no = ?", new String[]{ayetId}, null, null, null, null);
                    // With no matching row, getString throws and the catch drops the id, so only
                    // ids that have text reach the results.
                    tableReturned.moveToFirst();
                    String toPut = tableReturned.getString(0);
                    if (toPut.length() > TEXT_LIMIT) {
                        toPut = toPut.substring(0, TEXT_LIMIT - 3) + "...";
                    }
                    SB.append(toPut);
                    summary.add(SB);
                } catch (Exception e) {
                    e.printStackTrace();
                    // Repeats were already removed, so indexOf finds the one copy of this id.
                    toBeDisplayedAyetIds.remove(toBeDisplayedAyetIds.indexOf(ayetId));
                }
            }

            DBH.close();

            // Both lists must be complete before this call, since progressDone reads them when the
            // message arrives.
            sendMessage(DEFAULT_COMPLETION_ARG1);
        }
    }

    /**
     * Copies a trimmed toBeSearched argument into the field; clearing and then appending leaves
     * the cursor at the end, and the append fires the text watcher, so a value ending in two
     * letters can open the suggestion list. Clearing the bundle means the same arguments fill the
     * field only once, even though activityOnScreen calls this again.
     */
    public void processBundle(Bundle bundle) {

        if (bundle != null) {
            String toBeSearchedText = bundle.getString("toBeSearched");
            if (toBeSearchedText != null) {
                toBeSearchedText = toBeSearchedText.trim();
                searchEditText.setText("");
                searchEditText.append(toBeSearchedText);
            }
            bundle.clear();
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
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
    public void activityOnScreen() {
        // Each time the tab is shown, the field is cleared and focus moves to the button before
        // any new arguments are applied.
        searchEditText.setText("");
        searchButton.requestFocus();
        searchButton.requestFocusFromTouch();
        processBundle(getArguments());
    }

    @Override
    public void fontChange() {
    }
}
