/*
 * Lists every sure as a numbered row and opens the tapped sure's ayets in PlayAndDisplay, or opens
 * the bookmarks screen. Text passed to inputToActivity narrows the list, and filteredayetler maps
 * the rows that remain back to sure indexes. Outside hatim mode it loads the translator names and
 * tables from the "mealler" table once. Shortly after a resume it can also open
 * EnvDisplayTranslatorsWindow, and the mealSelectionCalled and bookmarksVisited flags decide when
 * that happens. Every screen change goes through the parent tab group container with a Bundle of
 * settings.
 */
package net.daltafen.android.activities;

import android.annotation.SuppressLint;
import android.database.Cursor;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ListView;

import java.util.ArrayList;
import java.util.Locale;
import java.util.regex.Pattern;

import me.zenvolix.and.AnaTabEkrani;
import me.zenvolix.and.EnvGenericTabGroupChild;

import net.daltafen.android.DaltafenKuranUygulamasi;
import net.daltafen.android.DaltafenKuranUygulamasi.Prefs.TranslatorKey;
import net.daltafen.android.R;
import net.daltafen.android.utils.EnvArrayAdapter;
import net.daltafen.android.utils.EnvDataBaseHelper;
import net.daltafen.android.utils.EnvDisplayTranslatorsWindow;
import net.daltafen.android.utils.SureHelper;

public class DisplaySureList extends EnvGenericFragment implements EnvGenericTabGroupChild {

    /**
     * Kept across view recreation, so the inflated layout, its list and adapter are reused instead
     * of rebuilt.
     */
    private View mainView;

    private String[] translators = null;
    private String[] translatorsTables = null;

    /**
     * Labels of the rows currently shown, as "n. name". After filtering it holds only matches, so
     * its indexes are list positions, not sure indexes.
     */
    private ArrayList<String> ayetler = null;
    /**
     * For each filtered row, the zero-based sure index it came from; null when no filter is
     * applied. E.g. if only row "2. X" matched, ayetler is ["2. X"] and this is [1].
     */
    private ArrayList<Integer> filteredayetler = null;
    private ListView listView = null;

    private boolean isHatim = false;
    private boolean showSeperator = true;
    private boolean haveBeenEditedBefore = false;
    private boolean created = false;
    /**
     * Set when onResume schedules the translator window, so the next resume, after coming back
     * from that window, only clears it instead of opening the window again.
     */
    private boolean mealSelectionCalled = false;
    /**
     * Set just before the bookmarks screen opens, so returning from it does not pop the translator
     * window.
     */
    private boolean bookmarksVisited = false;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // A view can have only one parent, so the retained view is detached before it is returned
        // to a new container.
        if (mainView == null) {
            mainView = inflater.inflate(R.layout.hatim_listview, container, false);
        } else {
            ViewGroup parent = (ViewGroup) mainView.getParent();
            if (parent != null) {
                parent.removeView(mainView);
            }
        }
        return mainView;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Detached here too so the next onCreateView can hand it to a new container.
        if (mainView != null) {
            ViewGroup parent = (ViewGroup) mainView.getParent();
            if (parent != null) {
                parent.removeView(mainView);
            }
        }
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // Setup runs once per instance, so listeners, the adapter, the filter state and the loaded
        // translators survive a second call.
        if (created)
            return;

        created = true;

        Bundle extras = getArguments();
        showSeperator = extras.getBoolean("showSeperator", true);
        isHatim = extras.getBoolean("isHatim", false);
        haveBeenEditedBefore = false;

        ((Button) findViewById(R.id.showBookmarksButton)).setOnClickListener(arg0 -> {
            Bundle extras1 = new Bundle();

            boolean isArabicSelected;
            // Hatim mode always shows Arabic and passes no translator arrays. Otherwise the saved
            // sure translators and the Arabic choice go to the bookmarks screen.
            if (isHatim) {
                isArabicSelected = true;
                extras1.putInt("bookMarkType", BookMarks.TYPE_HATIM_SURE);
            } else {
                isArabicSelected = DaltafenKuranUygulamasi.Prefs.isArabicSelectedForSure;
                extras1.putInt("bookMarkType", BookMarks.TYPE_SURE);

                ArrayList<String> translatorsTables1 = DaltafenKuranUygulamasi.Prefs.getTranslator(TranslatorKey.SURE_TRANSLATOR);
                ArrayList<String> translators1 = DaltafenKuranUygulamasi.Prefs.getTranslator(TranslatorKey.SURE_TRANSLATOR_NAME);

                extras1.putStringArray("translatorsArrayByName", translators1.toArray(new String[translators1.size()]));
                extras1.putStringArray("translatorsArrayByTable", translatorsTables1.toArray(new String[translatorsTables1.size()]));
            }
            extras1.putBoolean("showSeperator", showSeperator);
            extras1.putBoolean("isArabicSelected", isArabicSelected);

            bookmarksVisited = true;
            getTabGroupContainer().replaceContentView(BookMarks.class, extras1);
        });

        listView = (ListView) findViewById(R.id.oplist);
        ayetler = new ArrayList<>();
        // Row labels are one-based: index 0 becomes "1. " followed by the first name.
        for (int i = 0; i < SureHelper.SURE_NAMES.length; i++) {
            ayetler.add((i + 1) + ". " + SureHelper.SURE_NAMES[i]);
        }

        listView.setAdapter(new EnvArrayAdapter(ctx, R.layout.list_item, ayetler));
        listView.setTextFilterEnabled(true);
        listView.setOnItemClickListener((parent, view, position, id) -> {
            int sureIndex;
            // A row filtered by the list's own text filter is turned back into its place in ayetler.
            position = ayetler.indexOf(parent.getItemAtPosition(position));

            // while a filter is active the list position maps to the original sure index
            if (haveBeenEditedBefore && filteredayetler != null && filteredayetler.get(position) != null) {
                sureIndex = filteredayetler.get(position);
            } else {
                // With no filter, a row's place in ayetler equals the sure index.
                sureIndex = position;
            }
            ArrayList<String> ayets = new ArrayList<>();
            // Ids are "sure.ayet", both one-based. E.g. sureIndex 0 with a count of 7 gives "1.1"
            // to "1.7".
            for (int i = 1; i <= SureHelper.AYET_COUNT_PER_SURE[sureIndex]; i++) {
                ayets.add((sureIndex + 1) + "." + i);
            }
            // Header is the name, three spaces, then the sure number and its ayet count joined by
            // a dot. E.g. sureIndex 1 with 286 ayets gives "<name>   2.286".
            nextScreen(ayets, SureHelper.SURE_NAMES[sureIndex] + "   " + (sureIndex + 1) + "." + SureHelper.AYET_COUNT_PER_SURE[sureIndex], sureIndex + 1);
        });

        // Column 0 is read as the display name and column 1 as the table name. They go into two
        // arrays that share an index.
        if (!isHatim) {
            EnvDataBaseHelper helper = null;
            try {
                helper = new EnvDataBaseHelper();
                Cursor cursor = helper.query("mealler", new String[]{"aciklamasi", "tablo_adi"});
                translators = new String[cursor.getCount()];
                translatorsTables = new String[cursor.getCount()];
                // Any exception from the query or the reads is swallowed, and the helper is still
                // closed in finally.
                cursor.moveToFirst();
                int i = 0;
                do {
                    translators[i] = cursor.getString(0);
                    translatorsTables[i] = cursor.getString(1);
                    i++;
                } while (cursor.moveToNext());
            } catch (Exception exception) {
                //hata
            } finally {
                if (helper != null) {
                    helper.close();
                }
            }
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // The hint applies only while this screen is showing; onPause restores the default.
        AnaTabEkrani.updateSearchBarHint(R.string.play_and_display_hint_for_search_bar);

        if (!isHatim) {
            // On a resume with neither flag set, the translator window is scheduled 400 ms later;
            // this also happens when returning from a sure screen.
            if (mealSelectionCalled) {
                mealSelectionCalled = false;
            } else if (!bookmarksVisited) {
                mealSelectionCalled = true;
                new SleepForAWhileAndShowMealSelect().execute(400);
            }
            // Cleared on every resume, so only the one right after the bookmarks screen is
            // skipped.
            bookmarksVisited = false;
        }
    }

    @Override
    public void onPause() {
        AnaTabEkrani.restoreDefaultSearchBarHint();
        super.onPause();
    }

    @SuppressLint("StaticFieldLeak")
    private class SleepForAWhileAndShowMealSelect extends AsyncTask<Integer, Void, Void> {

        @Override
        protected Void doInBackground(Integer... params) {
            try {
                Thread.sleep(params[0]);
            } catch (Exception exception) {
                exception.printStackTrace();
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            try {
                // Exceptions are printed and dropped, for example when translators never loaded
                // and is still null. A sure or the bookmarks opened meanwhile stay on top.
                if (isResumed())
                    showMealSelect();
            } catch (Exception exception) {
                exception.printStackTrace();
            }
        }
    }

    /**
     * Builds the Bundle for PlayAndDisplay. The sure list and bookmark type are fixed here, and
     * the translator preferences are read at the moment of the tap.
     */
    private void nextScreen(ArrayList<String> ayetIds, String resultsHeader, int sureNumber) {
        Bundle extras = new Bundle();
        boolean isArabicSelected;

        // Read in both modes but used only outside hatim mode.
        ArrayList<String> translatorsTables = DaltafenKuranUygulamasi.Prefs.getTranslator(TranslatorKey.SURE_TRANSLATOR);
        ArrayList<String> translators = DaltafenKuranUygulamasi.Prefs.getTranslator(TranslatorKey.SURE_TRANSLATOR_NAME);

        extras.putStringArrayList("toBeDisplayedIds", ayetIds);
        extras.putString("resultsHeader", resultsHeader);
        extras.putInt("ayetNumPerPage", DaltafenKuranUygulamasi.Prefs.ayetPerPage);
        extras.putBoolean("showSeperator", showSeperator);
        extras.putBoolean("isHatim", isHatim);
        extras.putBoolean("showAddToBookMark", true);

        // For sure 9 the besmele keys are left out entirely rather than set to false.
        if (sureNumber != 9) {
            extras.putBoolean("displayBesmele", true);
            extras.putBoolean("playBesmele", true);
        }

        if (isHatim) {
            isArabicSelected = true;
            extras.putInt("bookMarkType", BookMarks.TYPE_HATIM_SURE);
        } else {
            isArabicSelected = DaltafenKuranUygulamasi.Prefs.isArabicSelectedForSure;
            extras.putStringArray("translatorsArrayByName", translators.toArray(new String[translators.size()]));
            extras.putStringArray("translatorsArrayByTable", translatorsTables.toArray(new String[translatorsTables.size()]));
            extras.putInt("bookMarkType", BookMarks.TYPE_SURE);
        }
        extras.putBoolean("isArabicSelected", isArabicSelected);

        getTabGroupContainer().replaceContentView(PlayAndDisplay.class, extras);
    }

    /**
     * toCheck[i] becomes true when translatorsTables[i] is among the saved sure translator tables,
     * so the match is by table name. E.g. tables [a, b, c] with saved [c] gives [false, false,
     * true].
     */
    private void showMealSelect() {
        ArrayList<String> translatorsTables1 = DaltafenKuranUygulamasi.Prefs.getTranslator(TranslatorKey.SURE_TRANSLATOR);

        boolean[] toCheck = new boolean[translators.length];
        for (int i = 0; i < toCheck.length; i++) {
            toCheck[i] = false;
            for (String toBeChecked : translatorsTables1) {
                if (toBeChecked.equals(translatorsTables[i])) {
                    toCheck[i] = true;
                    break;
                }
            }
        }

        Bundle extras = new Bundle();
        extras.putBoolean("isArabic", true);
        extras.putBoolean("isArabicChecked", DaltafenKuranUygulamasi.Prefs.isArabicSelectedForSure);
        // Names, tables and check flags are passed in the same order, so index i in each refers to
        // the same translator.
        extras.putStringArray("translators", translators);
        extras.putStringArray("translatorsTables", translatorsTables);
        extras.putBooleanArray("toBeCheckedTranslators", toCheck);
        extras.putBoolean("isCheckedAll", false);
        extras.putInt("mode", 1);

        getTabGroupContainer().replaceContentView(EnvDisplayTranslatorsWindow.class, extras);
    }

    @Override
    public void activityOnScreen() {
        if (listView != null) {
            // Redraws the visible rows when the tab comes back on screen.
            listView.invalidateViews();
        }
    }

    @Override
    public void actionSearch(String query, boolean submitted) {
    }

    @Override
    public void inputToActivity(String text, boolean isBackKeyPressed) {
        // Filtering runs only when the second argument is true; any other call does nothing.
        if (!isBackKeyPressed) {
            return;
        }

        if (text.length() > 0) {
            haveBeenEditedBefore = true;
            ayetler = new ArrayList<>();
            filteredayetler = new ArrayList<>();

            int sizeOfSurahNames = SureHelper.SURE_NAMES.length;
            Pattern searchKeyword = Pattern.compile(Pattern.quote(text.toLowerCase(new Locale("tr", "TR"))));
            for (int i = 0; i < sizeOfSurahNames; i++) {
                if (searchKeyword.matcher(((i + 1) + ". " + SureHelper.SURE_NAMES[i]).toLowerCase(new Locale("tr", "TR"))).find()) {
                    ayetler.add((i + 1) + ". " + SureHelper.SURE_NAMES[i]);
                    filteredayetler.add(i);
                }
            }
            // A fresh adapter replaces the old one and any text filter state it held.
            listView.setAdapter(new EnvArrayAdapter(ctx, R.layout.list_item, ayetler));

        } else if (haveBeenEditedBefore) {

            // Empty text after a filter restores all rows and drops the mapping; empty text with
            // no filter applied changes nothing.
            filteredayetler = null;
            ayetler = new ArrayList<>();
            for (int i = 0; i < SureHelper.SURE_NAMES.length; i++) {
                ayetler.add((i + 1) + ". " + SureHelper.SURE_NAMES[i]);
            }
            listView.setAdapter(new EnvArrayAdapter(ctx, R.layout.list_item, ayetler));
            haveBeenEditedBefore = false;
        }
    }

    @Override
    public boolean onBackPressedKid() {
        return false;
    }

    @Override
    public void fontChange() {
        // listView is set only in onActivityCreated, so this must not run before it.
        listView.invalidateViews();
    }
}
