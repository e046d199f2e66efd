/*
 * Hosts a rich text editor in a tab. It inflates the editor layout, links the editor to the tab
 * group container and opens the file named by the filePath argument, and it hides the app's search
 * bar only while this tab is on screen.
 */
package net.daltafen.android.activities;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import me.zenvolix.and.AnaTabEkrani;
import me.zenvolix.and.EnvGenericTabGroupChild;

import net.daltafen.android.R;
import net.daltafen.android.notes.RichTextEditor;

public class NotesRichTextEditorTab extends EnvGenericFragment implements EnvGenericTabGroupChild {

	// The title of the page
	private String title;

	@Override
	public boolean onBackPressedKid() {
		return false;
	}

	@Override
	public void fontChange() {

	}

	@Override
	public void inputToActivity(String txt, boolean b) {

	}

	@Override
	public void activityOnScreen() {

	}

	@Override
	public void actionSearch(String query, boolean unicode_checkbox) {

	}
	
	@Override
	public void onResume() {
		super.onResume();
		
		// Hidden on resume and shown again in onPause, so the bar is gone only while this tab is
		// visible.
		AnaTabEkrani.hideSearchBar();
	}
	
	@Override
	public void onPause() {
		AnaTabEkrani.showSearchBar();
		super.onPause();
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		return inflater.inflate(R.layout.main_rte, container, false);
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		
		super.onActivityCreated(savedInstanceState);
		RichTextEditor editor = (RichTextEditor) findViewById(R.id.editor);
		
		editor.setParent(getTabGroupContainer());
		
		Bundle b = getArguments();
		// filePath and title come from the arguments bundle given by whoever opens this tab;
		// filePath is handed to the editor to load.
		String filePath = b.getString("filePath");
		title = b.getString("title");
		
		editor.setFile(filePath);

	}
}
