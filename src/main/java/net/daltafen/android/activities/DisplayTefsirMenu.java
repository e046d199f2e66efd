/*
 * Lists the tefsir entries found in TefsirHelper.tefsirFiles as "sure name, rest of file name"
 * rows. A tapped row, or a sure and ayet number the user enters, opens TefsirDisplay with an ayet
 * id. Arguments carrying "ayetId" open that page automatically after a short delay. The arguments
 * are then cleared so this happens once. The search bar is hidden while this screen is shown.
 */
package net.daltafen.android.activities;

import android.content.Context;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.Toast;

import java.util.ArrayList;

import me.zenvolix.and.AnaTabEkrani;
import me.zenvolix.and.EnvGenericTabGroupChild;

import net.daltafen.android.R;
import net.daltafen.android.utils.EnvArrayAdapter;
import net.daltafen.android.utils.SureHelper;
import net.daltafen.android.utils.TefsirHelper;

public class DisplayTefsirMenu extends EnvGenericFragment implements EnvGenericTabGroupChild {

    private ListView listView;
    private Spinner selectedSure;
    private EditText ayetNumber;

    private ArrayList<String> listArrays;

    /**
     * Written by processBundle and read later by the delayed task, which fires after processBundle
     * returns.
     */
    private String initialAyetId;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        return inflater.inflate(R.layout.tefsir_menu, container, false);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        ((Button) findViewById(R.id.showBookmarksButton)).setOnClickListener(arg0 -> goToTefsirBookmarkPage());

        ((Button) findViewById(R.id.searchButton)).setOnClickListener(arg0 -> goToAyetClicked());

        listView = (ListView) findViewById(R.id.oplist);
        listArrays = new ArrayList<>();
        for (int i = 0; i < TefsirHelper.tefsirFiles.length; i++) {
            // The name is split on dots: the first piece is the one-based sure number, the second
            // becomes the label suffix. E.g. "3.10-x" gives "<name of sure 3>, 10-x".
            String[] file = TefsirHelper.tefsirFiles[i].split("[.]");
            int sureNo = Integer.parseInt(file[0]);
            String sure = SureHelper.SURE_NAMES[sureNo - 1];
            listArrays.add(sure + ", " + file[1]);
        }

        listView.setAdapter(new EnvArrayAdapter(ctx, R.layout.list_item, listArrays));
        // The click handler uses the tapped label's index in listArrays as the tefsirFiles index.
        // It sends the file name up to the first "-" as the ayet id, e.g. "3.10-x" gives "3.10".
        listView.setTextFilterEnabled(true);
        // The tapped row's place in the unfiltered list is its index into tefsirFiles.
        listView.setOnItemClickListener((parent, view, position, id) -> goToTefsirPage(TefsirHelper.tefsirFiles[listArrays.indexOf(parent.getItemAtPosition(position))].split("-")[0]));

        ayetNumber = (EditText) findViewById(R.id.ayetNo);
        selectedSure = (Spinner) findViewById(R.id.selected_sure);

        // Runs here and again from activityOnScreen; a non-empty "ayetId" triggers navigation only
        // once.
        processBundle(getArguments());
    }

    private void processBundle(Bundle extras) {
        // Clearing the arguments after scheduling means later calls find no "ayetId" and do
        // nothing.
        if (extras != null && extras.getString("ayetId") != null) {
            initialAyetId = extras.getString("ayetId");
            // The wait runs on a background thread; onPostExecute opens the page on the main
            // thread.
            new SleepForAWhileAndGoToTefsirPage().execute(350);
            extras.clear();
        }
    }

    private class SleepForAWhileAndGoToTefsirPage extends AsyncTask<Integer, Void, Void> {

        @Override
        protected Void doInBackground(Integer... params) {
            try {
                Thread.sleep(params[0]);
            } catch (InterruptedException exception) {
                exception.printStackTrace();
            } catch (Exception exception) {
                exception.printStackTrace();
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            goToTefsirPage(initialAyetId);
        }
    }

    private void goToTefsirPage(String ayetId) {
        Bundle extras = new Bundle();
        extras.putString("ayetId", ayetId);
        getTabGroupContainer().replaceContentView(TefsirDisplay.class, extras);
    }

    @Override
    public void onResume() {
        super.onResume();
        // Hidden while this screen is showing; onPause shows it again.
        AnaTabEkrani.hideSearchBar();
    }

    @Override
    public void onPause() {
        AnaTabEkrani.showSearchBar();
        super.onPause();
    }

    @Override
    public void activityOnScreen() {
        if (listView != null) {
            listView.invalidateViews();
        }
        processBundle(getArguments());
    }

    @Override
    public void actionSearch(String query, boolean submitted) {
    }

    private void goToAyetClicked() {
        InputMethodManager imm = (InputMethodManager) ctx.getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(getView().getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);

        // The spinner position is used as a zero-based sure index into
        // SureHelper.AYET_COUNT_PER_SURE.
        int selectedSureInt = selectedSure.getSelectedItemPosition();
        String ayetNumberStr = ayetNumber.getText().toString();

        try {
            int ayetNumberInt = Integer.parseInt(ayetNumberStr);

            // Out-of-range numbers show a toast and reset the field to the nearest bound without
            // navigating. A valid one becomes a one-based id, e.g. position 1 and ayet 5 give
            // "2.5". Empty or non-numeric text ends in the NumberFormatException toast.
            if (ayetNumberInt < 1) {
                Toast.makeText(ctx, R.string.ayet_number_cant_be_smaller_than_one, Toast.LENGTH_LONG).show();
                ayetNumber.setText(String.valueOf(1));
                return;
            } else if (ayetNumberInt > SureHelper.AYET_COUNT_PER_SURE[selectedSureInt]) {
                String message = getString(R.string.ayet_number_cant_be_greater_than_x, SureHelper.AYET_COUNT_PER_SURE[selectedSureInt]);
                Toast.makeText(ctx, message, Toast.LENGTH_LONG).show();

                ayetNumber.setText(String.valueOf(SureHelper.AYET_COUNT_PER_SURE[selectedSureInt]));
                return;
            } else {
                String ayetid = (selectedSureInt + 1) + "." + ayetNumberInt;
                goToTefsirPage(ayetid);
            }

        } catch (NumberFormatException exception) {
            Toast.makeText(ctx, R.string.please_enter_valid_number, Toast.LENGTH_LONG).show();
            exception.printStackTrace();
        }
    }

    @Override
    public void fontChange() {
        listView.invalidateViews();
    }

    @Override
    public boolean onBackPressedKid() {
        return false;
    }

    private void goToTefsirBookmarkPage() {
        // The bookmarks screen is opened with no arguments.
        getTabGroupContainer().replaceContentView(TefsirBookMarks.class, null);
    }

    @Override
    public void inputToActivity(String text, boolean isBackKeyPressed) {

    }
}
