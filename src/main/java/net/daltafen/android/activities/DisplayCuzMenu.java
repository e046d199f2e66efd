/*
 * Lists the 30 cuz of a hatim and, when one is picked, builds the ordered "sura.ayet" ids it spans
 * and opens them in PlayAndDisplay with Arabic shown, besmele playback and cuz bookmarks enabled.
 * The start and end of each cuz come from SureHelper.CUZ_KEYS, and suras crossed on the way are
 * read up to their last ayet using SureHelper.AYET_COUNT_PER_SURE. The showSeperator argument,
 * true when absent, is passed on both to the player and to the bookmark list opened by the
 * bookmarks button.
 */
package net.daltafen.android.activities;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ListView;

import java.util.ArrayList;

import me.zenvolix.and.AnaTabEkrani;
import me.zenvolix.and.EnvGenericTabGroupChild;

import net.daltafen.android.DaltafenKuranUygulamasi;
import net.daltafen.android.R;
import net.daltafen.android.utils.EnvArrayAdapter;
import net.daltafen.android.utils.SureHelper;

public class DisplayCuzMenu extends EnvGenericFragment implements EnvGenericTabGroupChild {
    private ListView listView;
    private ArrayList<String> listArrays;

    //helper and util methods
    @Override
    public void activityOnScreen() {
        // Guarded because the list exists only after onActivityCreated has run.
        if (listView != null)
            listView.invalidateViews();
    }

    @Override
    public void actionSearch(String val, boolean fromVoice) {
        // do nothing..
    }

    @Override
    public void inputToActivity(String inputType, boolean fromVoice) {
    }

    @Override
    public void fontChange() {
        listView.invalidateViews();//change the size of the font in the listview
    }

    @Override
    public boolean onBackPressedKid() {
        return false;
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

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.hatim_listview, container, false);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        Bundle b = getArguments();
        final boolean showSeperator = b.getBoolean("showSeperator", true);
        final DisplayCuzMenu me = this;

        //handle bookmark bar;
        ((Button) findViewById(R.id.showBookmarksButton)).setOnClickListener((view) -> {
            Bundle b1 = new Bundle();
            b1.putInt("bookMarkType", BookMarks.TYPE_HATIM_CUZ);
            b1.putBoolean("showSeperator", showSeperator);
            me.getTabGroupContainer().replaceContentView(BookMarks.class, b1);
        });
        listView = (ListView) findViewById(R.id.oplist);

        //fill the list array;
        listArrays = new ArrayList<>();
        String st = getString(R.string.cuz_suffix_for_list);
        // Labels are the numbers 1 to 30 with a suffix, so each is unique and indexOf below finds
        // exactly one row.
        for (int i = 1; i <= 30; i++) listArrays.add(i + st);

        //get an array adapter and fill the list with cuz names
        EnvArrayAdapter aa = new EnvArrayAdapter(ctx, R.layout.list_item, listArrays);
        listView.setAdapter(aa);

        //spice up our list with some filters and keyboard search :D
        listView.setTextFilterEnabled(true);

        listView.setOnItemClickListener((adapterView, view, i, l) -> {
            //go to the tab.. a new one
            Bundle b1 = new Bundle();
            // A filtered row is turned back into its place in the full list.
            i = listArrays.indexOf(adapterView.getItemAtPosition(i));


            // Each CUZ_KEYS entry holds the first and last "sura.ayet" of a cuz, indexed by cuz
            // number minus one.
            String[] t1 = SureHelper.CUZ_KEYS[i][0].split("[.]");
            int suraStart = Integer.parseInt(t1[0]);
            int ayetStart = Integer.parseInt(t1[1]);

            String[] t2 = SureHelper.CUZ_KEYS[i][1].split("[.]");
            int suraEnd = Integer.parseInt(t2[0]);
            int ayetEnd = Integer.parseInt(t2[1]);

            ArrayList<String> toBeDisplayedIds = new ArrayList<>();
            for (int l1 = suraStart; l1 <= suraEnd; l1++) {
                // The first sura starts at ayetStart and the last stops at ayetEnd, while suras
                // between run from 1 to their full count, so start "3.93" and end "4.23" give 3.93
                // through the last ayet of sura 3, then 4.1 to 4.23.
                for (int l2 = (l1 == suraStart) ? ayetStart : 1; l2 <= ((l1 == suraEnd) ? ayetEnd : SureHelper.AYET_COUNT_PER_SURE[l1 - 1]); l2++) {
                    toBeDisplayedIds.add("" + l1 + "." + l2);
                }
            }


            b1.putBoolean("isArabicSelected", true);
            // Page size follows the user setting at the moment of the click.
            b1.putInt("ayetNumPerPage", DaltafenKuranUygulamasi.Prefs.ayetPerPage);
            b1.putStringArrayList("toBeDisplayedIds", toBeDisplayedIds);
            // i is zero-based, so the header shows the cuz number as i + 1.
            b1.putString("resultsHeader", i + 1 + getResources().getString(R.string.cuz_suffix));
            b1.putBoolean("showSeperator", showSeperator);
            b1.putBoolean("isHatim", true);
            b1.putBoolean("showAddToBookMark", true);
            b1.putInt("bookMarkType", BookMarks.TYPE_HATIM_CUZ);
            b1.putBoolean("playBesmele", true);
            getTabGroupContainer().replaceContentView(PlayAndDisplay.class, b1);
        });
    }
}
