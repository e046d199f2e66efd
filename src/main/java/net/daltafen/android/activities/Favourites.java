/*
 * Keeps a folder of favourite verse files ending in ".fav" on external storage and lets the user
 * add, browse, rename, delete, back up and open them. A verse id in the form "surah.ayah" arrives
 * in the arguments under "toBeAddedFavorites". The add button writes it to a file as the id, a
 * colon and up to TEXT_LIMIT characters of its text from the database. Opening a file, or scanning
 * a whole folder, reads the id back from the first line and hands a list of ids to PlayAndDisplay.
 * The fields toAddFav, chosenFile and path carry state between the button, the long-click menu and
 * its dialogs.
 */
package net.daltafen.android.activities;

import android.app.AlertDialog;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.database.Cursor;
import android.os.Bundle;
import android.os.Environment;
import android.text.Editable;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.FilenameFilter;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;

import me.zenvolix.and.EnvGenericTabGroupChild;

import net.daltafen.android.DaltafenKuranUygulamasi.Prefs;
import net.daltafen.android.DaltafenKuranUygulamasi.Prefs.TranslatorKey;
import net.daltafen.android.R;
import net.daltafen.android.utils.AlphanumComparator;
import net.daltafen.android.utils.DialogAndListHelper;
import net.daltafen.android.utils.DialogAndListHelper.EnvArrayAdapter;
import net.daltafen.android.utils.DialogAndListHelper.Item;
import net.daltafen.android.utils.EnvDataBaseHelper;
import net.daltafen.android.utils.SureHelper;

public class Favourites extends NotesAndFavouritesParent
    implements EnvGenericTabGroupChild {
    /**
     * Holds the pending verse id such as "2.255", or null once it has been saved or when nothing
     * was passed in.
     */
    private String toAddFav = null;
    private Button button = null;
    /**
     * Remembers whether the last filter applied was non-empty, so that a later empty string
     * reloads the list once to clear the filter.
     */
    private boolean haveBeenEditedBefore = false;

    @Override
    protected void initParams(Bundle bundle) {
        final Resources res = getResources();
        acceptedExtension = ".fav";
        drawableId = R.drawable.favori_dosyasi;
        initialPath = Environment.getExternalStorageDirectory().getAbsolutePath()
        + getString(R.string.daltafen_home_path_with_slashes) + "favourites";
        path = new File(initialPath);
        title = res.getString(R.string.fav_title);
        displayPreview = true;
        // The button must be found before processBundle runs at the end of this method, because
        // processBundle enables or disables it.
        button = (Button) findViewById(R.id.new_item);
        final String translatorTable = getResources().getString(R.string.default_to_display_translator);
        button.setOnClickListener(v -> {
            // For "2.255" the parts are "2" and "255", so the file is named SURE_NAMES[1] followed
            // by " 255.fav"; the minus one maps the 1-based surah number onto the array.
            final String[] twoParts = toAddFav.split("[.]");
            final File newF = new File(path.getAbsolutePath() + "/" +
                SureHelper.SURE_NAMES[Integer.parseInt(twoParts[0])-1] + 
                " " + twoParts[1] + ".fav");
            try {
                // If the file already exists, the FileWriter below truncates it, so adding the
                // same verse again rewrites its content rather than creating a second file.
                newF.createNewFile();
                final FileWriter fw = new FileWriter(newF); 
                fw.write(toAddFav); 
                // The first line is read back later and split on DELIM, keeping only the part
                // before the first colon, so a colon inside the verse text does no harm.
                fw.write(DELIM);
                final EnvDataBaseHelper db = new EnvDataBaseHelper();
                // Looks up the verse text in the display translator's table, matching tr_no
                // against the same "surah.ayah" id.
                final Cursor c = db.query(translatorTable
                    , new String[] {"ana_metin"}, "tr_no = ?"
                    , new String[]{toAddFav}, null, null, null, null);
                c.moveToFirst();
                String toWrite = c.getString(0);
                db.close();
                // The stored text is capped at TEXT_LIMIT characters, so a favourite file holds
                // only a preview.
                if(toWrite.length() > TEXT_LIMIT) toWrite = toWrite.substring(0, TEXT_LIMIT);
                fw.write(toWrite); 
                fw.close();
                toAddFav = null;
                // Clearing the arguments means the next activityOnScreen finds no id, so the
                // button stays disabled instead of offering the same verse again.
                getArguments().clear();
                button.setEnabled(false);
                loadFileList();
            } catch (IOException e) {
                // A half-written favourite is not left behind, and the user is told.
                e.printStackTrace();
                newF.delete();
                Toast.makeText(ctx, res.getString(R.string.unexpected_error), Toast.LENGTH_LONG).show();
            }	
        });
        button.setText(res.getString(R.string.fav_add_here));

        onLongClickListener = (adapter, view, position, id) -> {
            // The long-pressed entry's name comes from aux, and the entry named "Yukarı " gets no
            // context menu.
            chosenFile = fileList.get(position).aux;
            if(!chosenFile.equals("Yukarı ")) { 
                onLongClicked(position);
            }
            return true;
        };
        processBundle(bundle);
    }
    
    private void processBundle(final Bundle bundle) {
        // A null bundle leaves toAddFav unchanged, while a bundle without the key sets it to null.
        if(bundle != null) toAddFav = bundle.getString("toBeAddedFavorites");
        // The button is enabled only for a non-blank id, so whitespace alone does not count.
        if(toAddFav != null && !toAddFav.trim().equals("")) {
            button.setEnabled(true);
        } else {
            button.setEnabled(false);
        }
    }
    
    /**
     * Separates the verse id from its text on the first line of each favourite file.
     */
    private static final String DELIM = ":";

    private void onLongClicked(final int position) {
        final Resources res = getResources();
        final AlertDialog.Builder builder = new AlertDialog.Builder(ctx, R.style.DaltafenDialogSlideAnim);
        builder.setTitle(chosenFile);
        final File chosenOne = new File(path.getAbsolutePath() + "/" + chosenFile);
        String [] items;
        TypedArray icons;
        boolean inFolder;
        // A folder gets a longer menu than a file, and inFolder records which one was shown so the
        // click can be mapped to an action.
        if(chosenOne.isDirectory()) {
            items = res.getStringArray(R.array.fav_folder_context_menu_items);
            icons = res.obtainTypedArray(R.array.fav_folder_context_menu_icons);
            inFolder = true;
        } else {
            items = res.getStringArray(R.array.fav_file_context_menu_items);
            icons = res.obtainTypedArray(R.array.fav_file_context_menu_icons);
            inFolder = false;
        }
        final Item[] adapterItems = DialogAndListHelper.getItems(null, items, icons);
        builder.setAdapter(new EnvArrayAdapter(ctx, R.layout.dialog_list_item_empty, R.id.list_item_empty_textview, adapterItems)
            , (dialog, which) -> {
                // File-menu positions are shifted by two, so a file's position 0 runs case 2
                // (delete) and its position 1 runs case 3 (backup); only folders reach cases 0 and
                // 1.
                switch (inFolder ? which : which+2) {
                case 0: //Tümünü tara
                    // Collects the ids of every favourite under the folder, nested folders
                    // included, and opens them together in PlayAndDisplay sorted with
                    // AlphanumComparator.
                    final ArrayList<String> tuScList = displayAll(chosenOne);
                    if(tuScList.size() > 0) {
                        Collections.sort(tuScList, new AlphanumComparator());
                        final Bundle bundle = new Bundle();
                        bundle.putBoolean("isArabicSelected", true);
                        bundle.putStringArrayList("translatorsArrayByNameAL"
                            ,Prefs.getTranslator(TranslatorKey.DISPLAY_TRANSLATOR_NAME));
                        bundle.putStringArrayList("translatorsArrayByTableAL"
                            ,Prefs.getTranslator(TranslatorKey.DISPLAY_TRANSLATOR));
                        // Page size here follows the user preference, unlike a single opened
                        // favourite, which shows one verse per page.
                        bundle.putInt("ayetNumPerPage", Prefs.ayetPerPage);
                        bundle.putStringArrayList("toBeDisplayedIds", tuScList);
                        bundle.putString("resultsHeader", "Favori (" + chosenFile + ")  ");
                        getTabGroupContainer().replaceContentView(PlayAndDisplay.class, bundle);
                    } else {
                        Toast.makeText(ctx, res.getString(R.string.no_item_found), Toast.LENGTH_LONG).show();
                    }
                    break;
                case 1://Dosyayı veya klasörü yeniden adlandırma
                    final AlertDialog.Builder renameBuilder = new AlertDialog.Builder(ctx, R.style.DaltafenDialogSlideAnim);
                    renameBuilder.setCancelable(false);
                    renameBuilder.setTitle(res.getString(R.string.rename_title));
                    final EditText txt = new EditText(ctx);
                    renameBuilder.setView(txt);					
                    renameBuilder.setPositiveButton(res.getString(R.string.ok), (dialog1,which1) -> {
                            final Editable e = txt.getText();
                            final File newFile = new File(path.getAbsolutePath() + "/" + e);
                            final File oldFile = new File(path.getAbsolutePath() + "/" + chosenFile);
                            // Renaming is refused with a toast when the target name already
                            // exists, and the list is reloaded only after a rename.
                            if(!newFile.exists()) {
                                oldFile.renameTo(newFile);
                                chosenFile = null;
                                loadFileList();
                            } else {
                                Toast.makeText(ctx, res.getString(R.string.already_existing_item), Toast.LENGTH_LONG).show();
                            }
                            dialog1.dismiss();
                        });
                    renameBuilder.setNegativeButton(res.getString(R.string.cancel), (dialog1,which1) -> {
                            dialog1.dismiss();
                        });
                    AlertDialog ad = renameBuilder.create();
                    ad.show();
                    break;
                case 2://Dosyayı veya klasörü Sil
                    AlertDialog.Builder deleteBuilder = new AlertDialog.Builder(ctx, R.style.DaltafenDialogSlideAnim);
                    deleteBuilder.setTitle(res.getString(R.string.delete_title));
                    deleteBuilder.setMessage(fileList.get(position).aux);
                    deleteBuilder.setPositiveButton(res.getString(R.string.confirm)
                            , (dialog1, which1) -> {
                                File f = new File(path + "/" + chosenFile);
                                // For a file the extension is appended to chosenFile before
                                // deleting, so chosenFile holds the name without ".fav", while a
                                // folder name is used as it is.
                                delete(f.isDirectory() ? f : new File(f.getAbsolutePath() + acceptedExtension));
                                chosenFile = null;
                                dialog1.dismiss();
                                loadFileList();
                            });
                    deleteBuilder.setNegativeButton(res.getString(R.string.cancel), (dialog1, which1) -> dialog1.dismiss());
                    AlertDialog deleteDialog = deleteBuilder.create();
                    deleteDialog.show();
                    break;
                case 3: //yedek al
                    // The backup covers the whole favourites root, whichever entry was
                    // long-pressed.
                    backupFilesAndSaveAs(initialPath, getString(R.string.favs_backup_file_name));
                break; 
                default:
                    break;
                }
                dialog.dismiss();
            });
        builder.setCancelable(true);
        final AlertDialog ad = builder.create();
        ad.getListView().setBackgroundColor(Prefs.getThemeColor());
        ad.show();
        // The icons are recycled after getItems has turned them into adapter items and the dialog
        // has been shown.
        icons.recycle();
    }
    
    /**
     * Walks the folder depth first, recursing into subfolders, and adds one id per file taken from
     * the text before the first colon of its first line; a file that fails to read is logged and
     * skipped.
     */
    private ArrayList<String> displayAll(final File root) {
        final ArrayList<String> ret = new ArrayList<String>();
        String [] innersArr = root.list(displayAllFilter);
        for(final String inner:innersArr) {
            final File fInner = new File(root, inner);
            if(fInner.isDirectory()) {
                ret.addAll(displayAll(fInner));
            } else {//Dosya ise ilk satırdaki ayet numarasını ekle:
                try {
                    final BufferedReader brd = new BufferedReader(new FileReader(fInner), 8192);
                    final String ayetAsl = brd.readLine().trim().split(DELIM)[0];
                    brd.close();				
                    ret.add(ayetAsl);
                } catch (FileNotFoundException e) {
                    e.printStackTrace();
                } catch(IOException e) {
                    e.printStackTrace();
                }
            }
        }
        return ret;
    }
    
    @Override
    public void onDestroy() {
        super.onDestroy();
    }
    
    /**
     * Keeps visible directories and visible files ending in acceptedExtension, because the &&
     * binds before the ||, and the hidden check applies to both.
     */
    private final FilenameFilter displayAllFilter = (dir, filename) -> {
        final File sel = new File(dir, filename);
        return (sel.isFile() && filename.endsWith(acceptedExtension) || sel.isDirectory()) 
        && !sel.isHidden();
    };
    
    

    /**
     * Takes the id from the first line of the picked file and opens its surah there; any failure
     * is logged and nothing is opened.
     */
    @Override
    protected void pickedUp(final String abspath) {
        final File newFile = new File(abspath);
        try {
            final BufferedReader brd = new BufferedReader(new FileReader(newFile), 8192);
            String ayetAsl = brd.readLine().trim();
            brd.close();
            ayetAsl = ayetAsl.split(DELIM)[0];
            goToPlayAndDisplayByAyetId(ayetAsl);
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }catch (Exception e) {
            e.printStackTrace();
        }
    }
    
    /**
     * For "2.255" the offset is 254 and the list runs "2.1", "2.2" up to "2." plus
     * AYET_COUNT_PER_SURE[1], so the whole surah loads and the display starts at the favourite
     * verse.
     */
    private void goToPlayAndDisplayByAyetId(final String ayetAslIn) {
        final Bundle b = new Bundle();
        final String[] ayetAsl = ayetAslIn.split("[.]");
        b.putInt("ayetPosOffset",Integer.parseInt(ayetAsl[1]) - 1);
        //Append all ayets of the sure:
        final int surah   = Integer.parseInt(ayetAsl[0])-1;
        final ArrayList<String> allAyets = new ArrayList<String>();
        for(int i=0, e=SureHelper.AYET_COUNT_PER_SURE[surah];i<e;i++) {
            allAyets.add((surah+1) + "." + (i+1));
        }
        b.putBoolean("isArabicSelected", true);
        b.putStringArrayList("translatorsArrayByNameAL"
            ,Prefs.getTranslator(TranslatorKey.DISPLAY_TRANSLATOR_NAME));
        b.putStringArrayList("translatorsArrayByTableAL"
            ,Prefs.getTranslator(TranslatorKey.DISPLAY_TRANSLATOR));
        // One verse per page makes the offset land on exactly the favourite verse.
        b.putInt("ayetNumPerPage", 1);
        b.putStringArrayList("toBeDisplayedIds", allAyets);
        b.putString("resultsHeader", "Favori   ");
        getTabGroupContainer().replaceContentView(PlayAndDisplay.class, b);
    }
    
    @Override
    public void onResume() {
        super.onResume();
        // The hint toast appears on every resume while the preference is on.
        if(Prefs.showFavouritesToasts()) {
            Toast.makeText(ctx, R.string.favourites_main_toast, Toast.LENGTH_LONG).show();
        }
    }
    
    @Override
    public void activityOnScreen() {
        // Re-reads the arguments each time the tab is shown, which picks up a newly passed id and
        // enables the button.
        processBundle(getArguments());
    }
    
    @Override
    public void inputToActivity(String str, final boolean firstTime) {
        // Only first-time input is handled. For example "ab" filters the list and sets the flag, a
        // following "" reloads unfiltered and clears it, and a further "" is ignored.
        if(firstTime && str != null && (str.length() > 0 || (haveBeenEditedBefore && str.length() == 0))) {
            if(str.length() == 0) {
                haveBeenEditedBefore = false;
            } else {
                haveBeenEditedBefore = true;
            }
            loadFileList(str);
        }
    }
    
    @Override
    public void fontChange() {
        // Reloads the list so its entries are drawn again after a font change.
        loadFileList();
    }

    @Override
    public void actionSearch(String str, boolean firstTime) {
    }
    
    @Override
    public boolean onBackPressedKid() {
        return false;
    }
    
}
