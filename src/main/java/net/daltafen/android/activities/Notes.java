/*
 * Lists the HTML note files and folders under the app's notes directory on external storage, and
 * opens a picked or newly created note in a rich text editor tab. A long press on an entry opens a
 * themed action dialog offering rename, two save-as views, sharing through a send intent, delete
 * and backup. Folders get a shorter menu whose positions are shifted onto the same switch cases.
 * The inherited chosenFile field is set by the long-press listener, read by the dialog actions,
 * and cleared after most actions. The list reloads when the screen appears, when the font changes,
 * and after a rename or delete finishes.
 */
package net.daltafen.android.activities;

import android.app.AlertDialog;
import android.content.Intent;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.os.Bundle;
import android.os.Environment;
import android.support.v4.content.FileProvider;
import android.text.Editable;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Toast;

import java.io.File;

import net.daltafen.android.DaltafenKuranUygulamasi;
import net.daltafen.android.R;
import net.daltafen.android.utils.DialogAndListHelper;

public class Notes extends NotesAndFavouritesParent {

	@Override
	protected void initParams(Bundle bundle) {

		acceptedExtension = ".html";
		drawableId = R.drawable.not_dosyasi;
		// The root is external storage plus the app's home path resource plus "notes"; path starts
		// here, and every file location in the dialog actions is built from path, chosenFile and
		// acceptedExtension.
		initialPath = Environment.getExternalStorageDirectory().getAbsolutePath() + getString(R.string.daltafen_home_path_with_slashes)
				+ "notes";
		path = new File(initialPath);

		displayPreview = false;

		Resources res = getResources();
		title = res.getString(R.string.notes_header);
		Button newItem = (Button) findViewById(R.id.new_item);
		newItem.setText(res.getString(R.string.new_note));

		final Notes notes = Notes.this;
		newItem.setOnClickListener(view -> notes.newItem(false));

		// The listener stores the entry's aux name in chosenFile before onLongClicked reads it,
		// skips the entry named "Yukarı ", and returns true so the long click is consumed.
		onLongClickListener = (av, v, index, arg3) -> {
			chosenFile = fileList.get(index).aux;
			if (!chosenFile.equals("Yukar\u0131 ")) {
				notes.onLongClicked(index);
			}
			return true;
		};
	}

	@Override
	protected void pickedUp(String path) {
		// Removes the root and every ".html" occurrence, so "/root/sub/a.html" with root "/root"
		// yields "/sub/a", which is appended to the header title.
		String title = path.replace(initialPath, "").replace(acceptedExtension, "");
		Bundle bundle = new Bundle();
		bundle.putString("filePath", path);
		bundle.putString("title", this.title + title);
		this.getTabGroupContainer().replaceContentView(NotesRichTextEditorTab.class, bundle);
	}

	@Override
	protected void fileCreated(String filePath) {
		// A newly created note opens straight in the editor, the same way as a picked one.
		pickedUp(filePath);
	}

	private void onLongClicked(final int index) {

		// The tefsir notes entry gets only a warning toast and no action menu.
		if (chosenFile.equals(getString(R.string.tefsir_notes_identifier))) {
			Toast.makeText(ctx, R.string.special_folder_warning, Toast.LENGTH_LONG).show();
			return;
		}

		final Resources resources = getResources();
		AlertDialog.Builder builder = new AlertDialog.Builder(ctx,R.style.DaltafenDialogSlideAnim);

		boolean isFolder;
		String[] items;
		TypedArray typedArray;
		builder.setTitle(chosenFile);
		// Built without the extension, so isDirectory is true only for folders; note files need
		// acceptedExtension appended before they are opened.
		File chosenPath = new File(path.getAbsolutePath() + "/" + chosenFile);

		if (isFolder = chosenPath.isDirectory()) {
			items = resources.getStringArray(R.array.notes_dialog_folder_items);
			typedArray = resources.obtainTypedArray(R.array.notes_dialog_folder_drawables);
		} else {
			items = resources.getStringArray(R.array.notes_dialog_items);
			typedArray = resources.obtainTypedArray(R.array.notes_dialog_drawables);
		}

		DialogAndListHelper.Item[] realItems = DialogAndListHelper.getItems(null, items, typedArray);
		// Recycled right after getItems has read the drawables, since the typed array is not used
		// again.
		typedArray.recycle();
		DialogAndListHelper.EnvArrayAdapter arrayAdapter = new DialogAndListHelper.EnvArrayAdapter(ctx, R.layout.dialog_list_item_empty,
				R.id.list_item_empty_textview, realItems);

		String tefsirSpecialFolderName = getString(R.string.tefsir_special_folder_name);
		final Notes notes = Notes.this;
		final boolean fIsFolder = isFolder;
		builder.setAdapter(arrayAdapter, (dialog, item) -> {

			// Folder menus only offer rename, delete and backup
			int selectedItem = item;
			// Folder position 0 stays 0 (rename), 1 becomes 4 (delete) and 2 becomes 5 (backup),
			// so folders share the file cases.
			if (fIsFolder && item > 0) {
				selectedItem = item + 3;
			}

			switch (selectedItem) {
				case 1:
					File file = new File(notes.path.getAbsolutePath() + "/" + notes.chosenFile
							+ notes.acceptedExtension);
					// Cases 1 and 2 open SaveAsFile as HTML or TXT only when the note file exists;
					// otherwise a toast is shown and chosenFile is kept.
					if (file.exists()) {
						dialog.dismiss();
						notes.replaceView(true, notes.chosenFile, file.getAbsolutePath());
						notes.chosenFile = null;
					} else {
						Toast.makeText(notes.ctx, resources.getString(R.string.please_select_at_least_one), Toast.LENGTH_LONG).show();
					}
					break;
				case 2:
					file = new File(notes.path.getAbsolutePath() + "/" + notes.chosenFile
							+ notes.acceptedExtension);
					if (file.exists()) {
						dialog.dismiss();
						notes.replaceView(false, notes.chosenFile, file.getAbsolutePath());
						notes.chosenFile = null;
					} else {
						Toast.makeText(notes.ctx, resources.getString(R.string.please_select_at_least_one), Toast.LENGTH_LONG).show();
					}
					break;
				case 3:
					Intent sendIntent = new Intent(Intent.ACTION_SEND);
					sendIntent.setType("text/plain");
					// The recipient list holds one empty address, leaving the choice of recipient
					// to the user.
					sendIntent.putExtra(Intent.EXTRA_EMAIL, new String[] { "" });
					sendIntent.putExtra(android.content.Intent.EXTRA_SUBJECT,
							resources.getString(R.string.email_note_subject));
					sendIntent.putExtra(Intent.EXTRA_TEXT, resources.getString(R.string.email_note_text));
					file = new File(notes.path.getAbsolutePath() + "/" + notes.chosenFile + notes.acceptedExtension);
					// The note is shared as a content URI from the package's ".fileprovider"
					// authority, and the read flag lets the chosen app open it.
					sendIntent.putExtra(Intent.EXTRA_STREAM, FileProvider.getUriForFile(notes.ctx, notes.ctx.getPackageName() + ".fileprovider", file));
					sendIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
					notes.startActivity(Intent.createChooser(sendIntent, resources.getString(R.string.send_mail)));
					notes.chosenFile = null;
					break;
				case 0:
					// Renaming is refused anywhere inside the tefsir special folder.
					if (notes.path.getPath().contains(tefsirSpecialFolderName)) {
						Toast.makeText(notes.ctx, R.string.tefsir_special_folder_name_cannot_be_changed, Toast.LENGTH_LONG).show();
						break;
					}
					AlertDialog.Builder builder2 = new AlertDialog.Builder(notes.ctx,R.style.DaltafenDialogSlideAnim);

					builder2.setCancelable(false);
					builder2.setTitle(resources.getString(R.string.rename_title));
					final EditText editText = new EditText(notes.ctx);
					builder2.setView(editText);
					builder2.setPositiveButton(resources.getString(R.string.ok),
							(dialogInterface, i) -> {
								Editable value = editText.getText();
								// For a file, both names get the extension; for a folder, neither
								// does. The exists check keeps an existing item from being
								// overwritten.
								File renamedFile = new File(notes.path.getAbsolutePath() + "/" + value);
								File oldFile = new File(notes.path.getAbsolutePath() + "/" + notes.chosenFile);

								if (!oldFile.isDirectory()) {
									renamedFile = new File(notes.path.getAbsolutePath() + "/" + value
											+ acceptedExtension);
									oldFile = new File(notes.path.getAbsolutePath() + "/" + notes.chosenFile
											+ acceptedExtension);
								}

								if (!renamedFile.exists()) {
									// A failed rename shows an error toast, but the list still
									// reloads and chosenFile is still cleared.
									if (!oldFile.renameTo(renamedFile)) {
										Toast.makeText(notes.ctx, resources.getString(R.string.unexpected_error), Toast.LENGTH_LONG).show();
									}
									notes.chosenFile = null;
									notes.loadFileList();
								} else {
									Toast.makeText(notes.ctx,resources.getString(R.string.already_existing_item),Toast.LENGTH_LONG).show();
								}
								dialogInterface.dismiss();
							});
					builder2.setNegativeButton(resources.getString(R.string.cancel),
							(dialogInterface, i) -> dialogInterface.dismiss());
					builder2.create().show();
					break;

				case 4:
					if (notes.path.getPath().contains(tefsirSpecialFolderName)) {
						Toast.makeText(notes.ctx, R.string.tefsir_notes_should_be_changed_from,
								Toast.LENGTH_LONG).show();
						break;
					}

					builder2 = new AlertDialog.Builder(notes.ctx,R.style.DaltafenDialogSlideAnim);
					builder2.setTitle(resources.getString(R.string.delete_title));
					builder2.setMessage(fileList.get(index).aux);
					builder2.setPositiveButton(resources.getString(R.string.confirm),
							(dialogInterface, i) -> {
								// A folder is passed to delete as is; a note gets the extension
								// added first.
								File fileToDelete = new File(notes.path + "/" + chosenFile);
								File f;
								if (!fileToDelete.isDirectory())
									f = new File(fileToDelete.getAbsolutePath() + acceptedExtension);
								else
									f = fileToDelete;
								notes.delete(f);
								notes.chosenFile = null;
								dialogInterface.dismiss();
								notes.loadFileList();
							});
					builder2.setNegativeButton(resources.getString(R.string.cancel),
							(dialogInterface, i) -> dialogInterface.dismiss());
					builder2.create().show();
					break;
				case 5:
					// The backup always covers the whole notes root, whatever folder is currently
					// shown.
					notes.backupFilesAndSaveAs(notes.initialPath, notes.getString(R.string.notes_backup_file_name));
					break;
			}
			// The action menu closes after every choice; rename and delete still have chosenFile
			// set for their own confirmation dialogs.
			dialog.dismiss();
		});

		builder.setCancelable(true);
		AlertDialog alert = builder.create();
		final ListView listview = alert.getListView();
		// The list background follows the theme colour and is set before the dialog is shown.
		listview.setBackgroundColor(DaltafenKuranUygulamasi.Prefs.getThemeColor());
		alert.show();
	}

	private void replaceView(boolean newFile, String title, String sourceFilePath) {
		Bundle bundle = new Bundle();
		// The type travels as an enum ordinal, so SaveAsFile has to map it back with the same
		// SaveAsFile.Type order.
		bundle.putInt("type", (newFile) ? SaveAsFile.Type.HTML.ordinal() : SaveAsFile.Type.TXT.ordinal());
		bundle.putString("fileName", title);
		bundle.putString("sourceFile", sourceFilePath);
		this.getTabGroupContainer().replaceContentView(SaveAsFile.class, bundle);
	}

	/**
	 * Search and text input do nothing on the notes screen.
	 */
	@Override
	public void actionSearch(String pattern, boolean silent) {
	}

	@Override
	public void inputToActivity(String in, boolean silent) {
	}

	@Override
	public void activityOnScreen() {
		// Reloads so that changes made in other tabs show up when this screen returns.
		loadFileList();
	}

	@Override
	public void fontChange() {
		loadFileList();
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
	}

	@Override
	public void onResume() {
		super.onResume();
		// The hint toast appears on every resume while the preference is on.
		if (DaltafenKuranUygulamasi.Prefs.showNotesToasts()) {
			Toast.makeText(ctx, R.string.notes_main_toast, Toast.LENGTH_LONG).show();
		}
	}
}
