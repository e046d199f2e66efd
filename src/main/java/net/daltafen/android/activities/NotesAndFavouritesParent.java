/*
 * Backs a folder browser fragment for note-like files below a starting folder. A subclass's
 * initParams sets path, initialPath, acceptedExtension and the file icon, then onActivityCreated
 * builds the adapter and calls loadFileList to fill it from path. Tapping a folder pushes its name
 * on folderStack and reloads, tapping the up entry pops it and trims path, and tapping an existing
 * file hands its absolute path to pickedUp. newItem creates folders or empty files in the current
 * folder, and backupFilesAndSaveAs zips a folder in the background before handing the zip to the
 * SaveAsFile screen through showSaveAs.
 */
package net.daltafen.android.activities;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.res.Resources;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.text.Editable;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.SpannedString;
import android.text.style.RelativeSizeSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import java.io.BufferedReader;
import java.io.Closeable;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.FilenameFilter;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URI;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Deque;
import java.util.Enumeration;
import java.util.LinkedList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import java.util.zip.ZipOutputStream;

import me.zenvolix.and.AnaTabEkrani;
import me.zenvolix.and.EnvGenericTabGroupChild;

import net.daltafen.android.DaltafenKuranUygulamasi;
import net.daltafen.android.R;
import net.daltafen.android.utils.DialogAndListHelper.Item;

public abstract class NotesAndFavouritesParent extends EnvGenericFragment implements EnvGenericTabGroupChild {

	/**
	 * Number of characters read from each file for its preview line when displayPreview is set.
	 */
	protected static final int TEXT_LIMIT = 120;
	/**
	 * Label and aux value of the up entry. A tap on it counts as going up only when no file with
	 * this name plus acceptedExtension exists in the current folder.
	 */
	protected static final String UP = "Yukarı ";

	protected ArrayList<Item> fileList = null;
	protected String chosenFile = null;
	protected String acceptedExtension = null;
	protected File path = null;
	protected int drawableId = -1;
	protected AdapterView.OnItemLongClickListener onLongClickListener=null;
	protected String title = null;
	protected String initialPath = null;
	protected boolean displayPreview = false;

	/**
	 * Names of the folders entered below the starting path, in order. Its size is the depth, and
	 * going up pops the last name to trim path.
	 */
	ArrayList<String> folderStack = null;
	/**
	 * True while at the starting folder; when false, loadFileList puts the up entry first.
	 */
	private Boolean firstLvl = true;

	private ArrayAdapter<Item> adapter = null;
	/**
	 * Keeps onActivityCreated from building the list a second time, because mainView and its
	 * listeners are kept across view rebuilds.
	 */
	private boolean created = false;
	private ProgressDialog progressDialog = null;

	private View mainView;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

		// The inflated view is kept and reused, so the list, adapter and current folder survive a
		// rebuild of the fragment's view.
		if( mainView == null ) {
			mainView = inflater.inflate( R.layout.hierarchy, container, false );
		} else {
			// Detach mainView from parent so no exception is thrown when mainView should be attached to different activity.
			ViewGroup parent = (ViewGroup) mainView.getParent();
			if( parent != null ) {
				parent.removeView( mainView );
			}
		}

		return mainView;
	}

	@Override
	public void onDestroyView() {
		super.onDestroyView();
		// Detaching here as well lets the kept view be added to a new container later.
		if( mainView != null ) {
			ViewGroup parent = (ViewGroup) mainView.getParent();
			if( parent != null ) {
				parent.removeView( mainView );
			}
		}
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);

		if (created) {
			return;
		}
		created = true;

		// initParams must run first because it sets path, initialPath and acceptedExtension, which
		// the listeners and loadFileList read.
		initParams(getArguments());

		final NotesAndFavouritesParent parent = this;

		Button newFolder = (Button) findViewById(R.id.new_folder);
		newFolder.setOnClickListener(v -> parent.newItem(true));

		folderStack = new ArrayList<>();

		ListView lv = (ListView) findViewById(R.id.tree_structure);

		fileList = new ArrayList<>();

		// getView looks items up by position in the field fileList, not in the adapter's own list.
		// loadFileList therefore keeps both lists in the same order.
		adapter = new ArrayAdapter<Item> (ctx, R.layout.notes_list_item_empty, R.id.list_item_empty_textview, fileList){
			@Override
			public View getView(int position, View convertView, ViewGroup parent) {
				View view = super.getView(position, convertView, parent);

				TextView allNotesEntry = (TextView) view.findViewById(R.id.list_item_empty_textview);

				allNotesEntry.setCompoundDrawablesWithIntrinsicBounds(fileList.get(position).icon, 0, 0, 0);
				allNotesEntry.setTextSize(DaltafenKuranUygulamasi.Prefs.menuFont);
				allNotesEntry.setText(SpannedString.valueOf(fileList.get(position).display));

				return view;
			}
		};

		lv.setAdapter(adapter);

		lv.setOnItemClickListener(
		(AdapterView<?> parentView, View clickedView, int position, long id) -> {
			parent.chosenFile = parent.fileList.get(position).aux;
			// The item's aux holds the name without its extension, so a folder is found by that
			// name as it is.
			File sel = new File(parent.path + "/" + parent.chosenFile);
			if (sel.isDirectory() ) {
				parent.firstLvl = false;

				parent.folderStack.add(parent.chosenFile);

				parent.fileList = null;
				parent.path = new File(sel + "");
				parent.loadFileList();
			}

			else {
				// Not a folder, so the extension is added back to get the real file name.
				parent.chosenFile = parent.fileList.get(position).aux + parent.acceptedExtension;
				sel = new File(parent.path + "/" + parent.chosenFile);

				// Going up drops the last folder name and cuts path at its last occurrence. For
				// example, path /sdcard/notes/a with stack [notes, a] becomes /sdcard/notes/ with
				// stack [notes].
				if( parent.fileList.get(position).aux.equals(UP) && !sel.exists()) {
					String folderToRemove = parent.folderStack.remove(parent.folderStack.size()-1);
					parent.path = new File(parent.path.toString().substring(0,parent.path.toString().lastIndexOf(folderToRemove)));

					parent.fileList = null;

					if (parent.folderStack.isEmpty()) {
						parent.firstLvl = true;
					}
					parent.loadFileList();
				} else if (sel.exists()) {
					parent.pickedUp(sel.getAbsolutePath());
				} else {
					// A name that neither exists nor is the up entry, such as one removed since
					// the list was built, just refreshes the list.
					parent.loadFileList();
				}
			}
		}
	);
		
		// Reads onLongClickListener after initParams, so a subclass must assign it there for it to
		// take effect. Null leaves long presses unhandled.
		lv.setOnItemLongClickListener(onLongClickListener);

		loadFileList();
	}

	/**
	 * Deletes f and everything under it, depth first, since a folder must be empty before its own
	 * delete succeeds. The toast shows whether or not the deletes succeeded.
	 */
	protected void delete(File f) {
        File[] files = f.listFiles();
        if (files != null) {
            for (File aFile: files) {
                if (aFile.isDirectory()) {
                    delete(aFile);
                } else {
                    aFile.delete();
                }
            }
        }
        f.delete();
        Toast.makeText(ctx, getResources().getString(R.string.selected_item_deleted), Toast.LENGTH_SHORT).show();
    }
	
	@Override
	public boolean onBackPressedKid() {
		return false;
	}

	@Override
	public void onResume() {
		super.onResume();
		// Hidden while this screen is shown and restored in onPause.
		AnaTabEkrani.hideSearchBar();
	}
	
	@Override
	public void onPause() {
		AnaTabEkrani.showSearchBar();
		super.onPause();
	}
	
	/**
	 * Creates new item actions
	 * @param becomeFolder indicates if the created item should become a folder or not
	 */
	protected void newItem(boolean becomeFolder) {
		
		// ctx must be an Activity to host the dialog. The typed name is joined to path as it is. A
		// folder is made with mkdirs; a note gets acceptedExtension, is created empty, and its
		// path goes to fileCreated. An existing name only shows a toast.
		Activity activity = (Activity) ctx;	
		final Resources r = getResources();
		AlertDialog.Builder builder = new AlertDialog.Builder(activity,R.style.DaltafenDialogSlideAnim);
		builder.setCancelable(false);
		if (becomeFolder) {
			builder.setTitle(r.getString(R.string.new_folder_title));
		}
		else { 
			builder.setTitle(r.getString(R.string.new_note_title));
		}
		
		final EditText input = new EditText(ctx);
		builder.setView(input);
		final NotesAndFavouritesParent pointer = this;
		
		builder.setPositiveButton(r.getString(R.string.ok), (dialog, whichButton) -> {
			
			Editable url = input.getText();
		
			if (becomeFolder) {
		        File holder = new File(pointer.path.getAbsolutePath()+"/"+ url);
				if (!holder.exists()) {
					// mkdirs also makes missing parents, so a name containing slashes creates
					// nested folders.
					holder.mkdirs();
					pointer.loadFileList();
				}
				else Toast.makeText(pointer.ctx, r.getString(R.string.already_existing_item), Toast.LENGTH_LONG).show();
			
			} else {
				File holder = new File(pointer.path.getAbsolutePath()+"/"+ url + acceptedExtension);

				if (!holder.exists()) {
					try {
						holder.createNewFile();
						
						pointer.loadFileList();
						// The list is reloaded before fileCreated, so the new note already shows
						// when a subclass acts on it.
						pointer.fileCreated(holder.getAbsolutePath());
						
					} catch (IOException e) {
						// A failed create is logged and told, and the dialog is still dismissed.
						e.printStackTrace();
						Toast.makeText(pointer.ctx, r.getString(R.string.unexpected_error), Toast.LENGTH_LONG).show();
					}
					
				} else
					Toast.makeText(pointer.ctx, r.getString(R.string.already_existing_item), Toast.LENGTH_LONG).show();
			}
			dialog.dismiss();
		});

		builder.setNegativeButton(r.getString(R.string.cancel), (dialog, which) -> dialog.dismiss());

		builder.create().show();
	}
	
	protected void loadFileList() {
		loadFileList("");
	}
	
	/**
	 * Rebuilds both lists from path, and does nothing if path is null or no longer exists. filter
	 * is a case-insensitive regex found anywhere in each name, so the empty string from
	 * loadFileList() keeps every entry. Hidden entries and files without acceptedExtension are
	 * left out.
	 */
	protected void loadFileList(final String filter) {
		
		if(path!=null && path.exists()){
			File folder = path;
			String curPath = folder.getAbsolutePath().replace(initialPath, "");
			final NotesAndFavouritesParent pointer = this;
			FilenameFilter fnf = (dir, filename) -> {
                File sel = new File(dir, filename);
				Pattern r = Pattern.compile(filter, Pattern.CASE_INSENSITIVE| Pattern.UNICODE_CASE);
				Matcher m = r.matcher(filename);

                return ((sel.isFile() && filename.endsWith(pointer.acceptedExtension)) || sel.isDirectory()) && !sel.isHidden() && m.find();
            };

			adapter.clear();
			String[] fList = folder.list(fnf);

			fileList = new ArrayList<>();
			int n=0,i=0;
			// The up entry takes index 0 and sets n to 1. Each entry then goes at n+i-1, which
			// appends entries in the order folder.list returned them.
			if (!firstLvl) {
				Item temp = new Item(UP, R.drawable.yukari,UP);
				fileList.add(temp);
				adapter.insert(temp, n++);
			}

			for (String entry : fList) {
				// Strips the extension for the shown name; for example, with .txt, notes.txt shows
				// as notes.
				String file = entry.replace(acceptedExtension, "");
				i++;
				Item temp = null;
				int icon = drawableId;
				CharSequence display = file;
				
				if (!(new File(folder, entry).isDirectory())) {
					if (displayPreview) {
						try {
							// Preview: up to TEXT_LIMIT characters of the file go on a second
							// line. Unfilled slots of b hold zero chars, which trim strips along
							// with whitespace. The 0.8 span starts at file.length(), so only the
							// newline and the preview are shrunk. A read failure leaves just the
							// name.
							BufferedReader r = new BufferedReader(new FileReader(new File(folder, entry)), 8192);
							SpannableStringBuilder s = new SpannableStringBuilder(file);
							s.append("\n");
							char[] b = new char[TEXT_LIMIT];
							r.read(b, 0, TEXT_LIMIT);
							r.close();
							s.append(new String(b).trim());

							s.setSpan(new RelativeSizeSpan(0.8f), file.length(), s.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
							display = s;
						} catch (Exception e) {
							e.printStackTrace();
						}
					}
				} else {icon = R.drawable.klasor;}
				
				temp = new Item(file,icon,display);
				fileList.add(temp);
				adapter.insert(temp,n+i-1);
			}

			adapter.notifyDataSetChanged();
		}
	}
	
	/**
	 * Passes the arguments SaveAsFile.initParams reads, with the type as its ordinal, and swaps
	 * this tab's content for that screen.
	 */
	protected void showSaveAs(SaveAsFile.Type type,String fileName,String sourceFilePath,boolean deleteSourceFileAfterSave){
		Bundle b = new Bundle();
		
		b.putInt("type", type.ordinal());
		b.putString("fileName", fileName);
		b.putString("sourceFile", sourceFilePath);
		b.putBoolean("deleteSourceFileAfterSave", deleteSourceFileAfterSave);
		
		getTabGroupContainer().replaceContentView(SaveAsFile.class, b);
	}
	
	/**
	 * Dismisses any earlier progress dialog so only one shows, then runs the zip off the UI
	 * thread. BackupFilesAndSaveAs dismisses the dialog when it finishes.
	 */
	protected void backupFilesAndSaveAs(String rootFolder, String backupPrefix){
		if (progressDialog != null) {
			progressDialog.dismiss();
		}
		progressDialog = ProgressDialog.show(getActivity(), null, getString(R.string.backing_up), true);
		new BackupFilesAndSaveAs().execute(rootFolder, backupPrefix);
	}
	
	
	/**
	 * Called after a new file has been created; does nothing by default.
	 * @param absolutePath
	 */
	protected void fileCreated(String absolutePath) {
		
	}

	/**
	 * Sets the title of the activity, the acceptedExtension, the icon for files, the initialPath
	 * and sets the path to be equal to the initialPath.
	 * @param extras A Bundle that includes all of the needed extras.
	 */
	protected abstract void initParams(Bundle extras);
	
	protected abstract void pickedUp(String absolutePath);
	
	/**
	 * Zips rootFolder into a timestamped file in the app's temp folder on external storage. Back
	 * on the UI thread, it opens the save-as screen to copy that file out and asks for the temp
	 * zip to be deleted after saving.
	 */
	private class BackupFilesAndSaveAs extends AsyncTask<String,Void,Boolean>{

		private String backupTempFolder;
		private String backupFileName;
		private String rootFolder;
		
		protected Boolean doInBackground(String...params) {
	
			rootFolder = params[0];
			// Name is prefix + "yyyy-MM-dd_HH-mm-ss" + ".zip", with no colon, which external
			// storage refuses in a name.
			backupFileName = params[1]+new SimpleDateFormat("yyyy-MM-dd_HH-mm-ss").format(new Date())+".zip";
			
			// Nothing here creates this folder. If it is missing, opening the target throws, and
			// doInBackground returns false.
			backupTempFolder = Environment.getExternalStorageDirectory().getAbsolutePath()+getString(R.string.daltafen_home_path_with_slashes)+"temp/";
			
			try {
				return zip(new File(rootFolder),new File(backupTempFolder+backupFileName));
			} catch (IOException e) {
				return false;
			}
		}
		
	
	     protected void onPostExecute(Boolean b) {
			if( progressDialog != null ) {
				progressDialog.dismiss();
			}
			// A failed zip opens no save-as screen.
			if (!b) {
				Toast.makeText(getActivity(), R.string.back_up_failed, Toast.LENGTH_LONG).show();
				return;
			}
			// The save-as screen adds the ".zip" itself.
			showSaveAs(SaveAsFile.Type.ZIP, backupFileName.substring(0, backupFileName.length() - ".zip".length()), backupTempFolder+backupFileName, true);
			Toast.makeText(getActivity(), R.string.back_up_completed, Toast.LENGTH_LONG).show();
	     }
	     
	     @Override
		protected void onCancelled() {
			super.onCancelled();
			 if( progressDialog != null ) {
				 progressDialog.dismiss();
 			}
			Toast.makeText(getActivity(), R.string.back_up_failed, Toast.LENGTH_LONG).show();
		}
	
	     /**
	      * Walks the tree with a stack, so folders are visited depth first. Each entry name is the
	      * path relative to f found through URI relativize; for example, a/b.txt under f becomes
	      * entry a/b.txt. Folders get a trailing slash, which marks them as folder entries. Any
	      * failure while writing returns false.
	      */
	     private boolean zip(File f,File target) throws IOException {
	             URI base = f.toURI();
	             Deque<File> queue = new LinkedList<File>();
	             queue.push(f);
	             OutputStream out = new FileOutputStream(target);
	             
	             try {
	                     // res starts as the file stream so the file is still closed if creating
	                     // the ZipOutputStream fails. Once it holds the zip stream, closing it
	                     // also closes the file underneath.
	                     Closeable res = out;
	                     
	                     try {
	                         ZipOutputStream zout = new ZipOutputStream(out);
	                         res = zout;
	                         
	                         while (!queue.isEmpty()) {
	                                 f = queue.pop();
	                                 for (File kid : f.listFiles()) {
	                                         String name = base.relativize(kid.toURI()).getPath();
	                                         if (kid.isDirectory()) {
	                                                 queue.push(kid);
	                                                 name = name.endsWith("/") ? name : name + "/";
	                                                 zout.putNextEntry(new ZipEntry(name));
	                                         } else {
	                                                 zout.putNextEntry(new ZipEntry(name));
	                                                 copy(kid, zout);
	                                                 zout.closeEntry();
	                                        }
	                                 }
	                         }
	                         
	                         return true;
	                         
	                     } finally {
	                         res.close();
	                     }
	
	             } catch (Exception e) {
	                     return false;
	             }
	     }
	     
	 	/**
	 	 * Copies 1024 bytes at a time until read returns -1, and leaves both streams open for the
	 	 * caller.
	 	 */
	 	private void copy(InputStream in, OutputStream out) throws IOException {
			byte[] buffer = new byte[1024];
			while (true) {
				int readCount = in.read(buffer);
				if (readCount < 0) {
					break;
				}
				out.write(buffer, 0, readCount);
			}
		}
	
		/**
		 * Closes only the input it opened; out stays open so further zip entries can follow.
		 */
		private void copy(File file, OutputStream out) throws IOException {
			InputStream in = new FileInputStream(file);
			try {
				copy(in, out);
			} finally {
				in.close();
			}
		}
	
		/**
		 * Closes only the output file it opened; the caller closes in.
		 */
		private void copy(InputStream in, File file) throws IOException {
			OutputStream out = new FileOutputStream(file);
			try {
				copy(in, out);
			} finally {
				out.close();
			}
		}
	
		@SuppressWarnings("unused")
		public void unzip(File zipFile, File targetDirectory) throws IOException {
			ZipFile zfile = new ZipFile(zipFile);
		    Enumeration<? extends ZipEntry> entries = zfile.entries();
		    
		    while (entries.hasMoreElements()) {
		    	
		    	ZipEntry entry = entries.nextElement();
		        File file = new File(targetDirectory, entry.getName());
		        if (entry.isDirectory()) {
		            file.mkdirs();
		        } else {
		            file.getParentFile().mkdirs();
		            InputStream in = zfile.getInputStream(entry);
		            
		            try {
		            	copy(in, file);
		            } finally {
		           		in.close(); 
		            }            
		        }
		    }
		}
	}
}
