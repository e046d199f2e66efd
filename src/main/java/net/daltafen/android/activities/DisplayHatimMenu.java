package net.daltafen.android.activities;

import android.app.AlertDialog;
import android.content.res.Resources;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import java.util.Arrays;

import me.zenvolix.and.AnaTabEkrani;
import me.zenvolix.and.EnvGenericTabGroupChild;

import net.daltafen.android.DaltafenKuranUygulamasi;
import net.daltafen.android.R;
import net.daltafen.android.utils.EnvArrayAdapter;

/**
 * Hatim menu: cuz list, sure list, or a choice to show the separator.
 */
public class DisplayHatimMenu extends EnvGenericFragment implements EnvGenericTabGroupChild {
    private ListView listView = null;


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
      return inflater.inflate(R.layout.main_listview, container, false);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // This overrides the field's false default, so the separator choice returns to on whenever
        // this screen is built again.
        showSeperator = true;




        listView = (ListView) findViewById(R.id.oplist);


        //now set an adapter that will show the hatim menu items
        String[] s = getResources().getStringArray(R.array.hatim_menu_items);//get hatim menu items from resources and add them to a list adapter
        EnvArrayAdapter aa = new EnvArrayAdapter(ctx, R.layout.list_item, Arrays.asList(s));//set them to listview as an adapter
        listView.setAdapter(aa);
        listView.setTextFilterEnabled(true);//spice up our list with some filters and keyboard search :D
        final DisplayHatimMenu me = this;
        listView.setOnItemClickListener((adapterView, view, i, l) -> {
            Bundle b1 = new Bundle();
            // The cases follow the order of R.array.hatim_menu_items, so reordering that array
            // changes what each row opens. A filtered row is looked up in the full array.
            switch (Arrays.asList(s).indexOf(adapterView.getItemAtPosition(i))) {
                case 0:
                    //get the cuz ui and show
                    b1.putBoolean("showSeperator", showSeperator);
                    me.getTabGroupContainer().replaceContentView(DisplayCuzMenu.class, b1);
                    break;
                case 1:
                    // get sure menu
                    b1.putBoolean("isHatim", true);
                    b1.putBoolean("showSeperator", showSeperator);
                    me.getTabGroupContainer().replaceContentView(DisplaySureList.class, b1);
                    break;
                case 2:
                    showSeperatorDialog();
                    break;
            }
        });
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


    private boolean showSeperator = false;

    @Override
    public void actionSearch(String val, boolean fromVoice) {
        // do nothing..
    }

    @Override
    public void inputToActivity(String inputType, boolean fromVoice) {
    }

    @Override
    public boolean onBackPressedKid() {
        return false;
    }

    private void showSeperatorDialog() {
        Resources r = getResources();
        AlertDialog.Builder adb = new AlertDialog.Builder(ctx, R.style.DaltafenDialogSlideAnim);


        adb.setTitle(r.getString(R.string.seperator_title));
        final  DisplayHatimMenu me = this;
        // Item 0 means show and item 1 means hide. The current setting is preselected, and
        // choosing an item dismisses the dialog at once. The new value reaches only the screens
        // opened after it.
        adb.setSingleChoiceItems(r.getStringArray(R.array.seperator_dialog_items), showSeperator ? 0 : 1, (dialogInterface, i) -> {
            me.showSeperator = (i == 0);
            dialogInterface.dismiss();
        });
        adb.setCancelable(true);
        AlertDialog ad = adb.create();
        // getListView is taken after create and before show so the theme colour is applied before
        // the dialog appears.
        ad.getListView().setBackgroundColor(DaltafenKuranUygulamasi.Prefs.getThemeColor());
        ad.show();
    }


    @Override
    public void activityOnScreen() {
        if (listView != null)
            listView.invalidateViews();
    }

    @Override
    public void fontChange() {
        // Redraws the rows so they pick up the new font size.
        listView.invalidateViews();
    }

}
