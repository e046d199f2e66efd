/*
 * Reuses the folder browser as a save-as screen. initParams reads the type, suggested name and
 * source path from the arguments, sets the extension and title, starts at the external storage
 * root and turns the bottom button into a save button. saveToFile writes the source into the
 * current folder under that name: HTML as it is, TXT as the HTML's plain text, and ZIP as a byte
 * copy. It then disables both buttons so only back remains.
 */
package net.daltafen.android.activities;

import android.content.res.Resources;
import android.os.Bundle;
import android.os.Environment;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.MappedByteBuffer;
import java.nio.channels.FileChannel;
import java.nio.charset.Charset;

import net.daltafen.android.DaltafenKuranUygulamasi;
import net.daltafen.android.R;
import net.daltafen.android.notes.Html;

public class SaveAsFile extends NotesAndFavouritesParent {
	
	/**
	 * Order matters, because showSaveAs passes the ordinal and initParams indexes values() with
	 * it.
	 */
	public enum Type{HTML,TXT,ZIP}
	
	private String fileName = "DaltafenNot";
	private Type type;
	private String sourceFilePath = null;
	private boolean deleteSourceFileAfterSave = false;
	private Button button;
	private Button newFolderButton;

	@Override
	protected void initParams(Bundle b) {
		
		// A missing type gives 0, which is HTML.
		int typeNum = b.getInt("type", 0);
		type = Type.values()[typeNum];
		fileName = b.getString("fileName");
		displayPreview = false;
		sourceFilePath = b.getString("sourceFile");
		title= "\""+fileName+"\" ";
		deleteSourceFileAfterSave = b.getBoolean("deleteSourceFileAfterSave", false);
		final Resources r = getResources();
		switch (type) {
			case HTML: 
				acceptedExtension = ".html";
				title += r.getString(R.string.save_as_html);
				break;
			case TXT:
				acceptedExtension = ".txt";
				title += r.getString(R.string.save_as_txt);
				break;
			case ZIP: 
				acceptedExtension = ".zip";
				title += r.getString(R.string.save_as_zip);
				break;
		}
		
		final TextView tvTitle = (TextView)findViewById(R.id.hiearchy_title);
		tvTitle.setText(title);
		tvTitle.setTextSize(DaltafenKuranUygulamasi.Prefs.menuFont);
		tvTitle.setVisibility(View.VISIBLE);
		findViewById(R.id.hierarchy_underline).setVisibility(View.VISIBLE);
		
		// initialPath and path must be set here, since the parent lists path right after
		// initParams returns.
		drawableId = R.drawable.not_dosyasi;
		initialPath = Environment.getExternalStorageDirectory().getAbsolutePath();
	    path = new File(initialPath);

	    button = (Button)findViewById(R.id.new_item);
	    button.setText(r.getString(R.string.save_as));
	    
	    final SaveAsFile p = this;
	    button.setOnClickListener(v -> p.saveToFile());
	    
	    newFolderButton = (Button)findViewById(R.id.new_folder);
	}
	
	private void saveToFile() {
		File source = new File(sourceFilePath);
		// The name is fixed by the arguments; browsing folders only changes path.
		File holder = new File(path+ "/"+fileName + acceptedExtension);
		
		if (!holder.exists()) {
			try {
				holder.createNewFile();
				
				FileInputStream fileInputStream = new FileInputStream(source);	
				FileOutputStream fileOutputStream = new FileOutputStream(holder);
				
				if (type == Type.HTML || type == Type.TXT) {
					FileChannel fileChannel = fileInputStream.getChannel();     
					MappedByteBuffer mappedByteBuffer = fileChannel.map(FileChannel.MapMode.READ_ONLY, 0, fileChannel.size());
					// The whole source is read through a read-only mapping and decoded with the
					// platform default charset, and getBytes writes the output in that same
					// charset.
					String charset =  Charset.defaultCharset().decode(mappedByteBuffer).toString();
					
					String xtml = "";
					
					if (type == Type.HTML) {
						xtml = charset;
					}
					else if (type == Type.TXT){
						xtml = Html.fromHtml(charset).toString();
					} 
					
					fileOutputStream.write(xtml.getBytes());
				}
				else if (type == Type.ZIP){
					
					byte[] buffer = new byte[1024];
					int length;

					// Copies 1024 bytes at a time until read reports the end.
					while ((length = fileInputStream.read(buffer))>0) {
						fileOutputStream.write(buffer, 0, length);
					}
				}
				
		    	fileInputStream.close();
		    	fileOutputStream.close();
				
		    	Toast.makeText(ctx, getResources().getString(R.string.file_saved), Toast.LENGTH_SHORT).show();
		    	
		    	// The source is deleted only after a full write, so a failed save keeps it, for
		    	// example the backup's temp zip.
		    	if (deleteSourceFileAfterSave) {
		    		source.delete();
		    	}
			} catch (IOException e) {
				e.printStackTrace();
				// No partial file is left behind, so the save can be tried again.
				holder.delete();
				Toast.makeText(ctx, getResources().getString(R.string.unexpected_error), Toast.LENGTH_LONG).show();
			}
		}

		else Toast.makeText(ctx, getResources().getString(R.string.already_existing_item), Toast.LENGTH_LONG).show();

		// The buttons are disabled whether or not the save worked, and the list is reloaded so the
		// new file shows.
		button.setEnabled(false);
		newFolderButton.setEnabled(false);
		
		loadFileList();
		
		Toast.makeText(ctx, R.string.press_back_button_to_return, Toast.LENGTH_LONG).show();
	}

	@Override
	protected void pickedUp(String absolutePath) {

	}

	@Override
	public void actionSearch(String query, boolean unicode_checkbox) {

	}

	@Override
	public void fontChange() {

	}

	@Override
	public void inputToActivity(String txt, boolean bold_checkbox) {

	}

	@Override
	public void activityOnScreen() {

	}

}
