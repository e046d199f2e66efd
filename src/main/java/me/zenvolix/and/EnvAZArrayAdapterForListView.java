/*
 * List adapter that builds a letter index for fast scrolling. The constructor walks the list once
 * to map each initial letter to its first position, then sorts those letters with a Turkish
 * collator into the section array. The list index reads that array through getSections and jumps
 * with getPositionForSection. Each row's text size comes from the app's menu font preference.
 */
package me.zenvolix.and;

import android.content.Context;
import android.support.annotation.NonNull;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.SectionIndexer;
import android.widget.TextView;

import java.text.Collator;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Set;

import net.daltafen.android.DaltafenKuranUygulamasi;

public class EnvAZArrayAdapterForListView<T> extends ArrayAdapter<T> implements
		SectionIndexer {

	HashMap<String, Integer> azIndexer;
	String[] sections;
	ArrayList<String> myElements;

	EnvAZArrayAdapterForListView(Context context, int textViewResourceId,
			List<T> objects) {
		super(context, textViewResourceId, objects);
		myElements = (ArrayList<String>) objects;
		azIndexer = new HashMap<String, Integer>();
		int size = myElements.size();
		// Walking backwards means a later put for the same letter overwrites an earlier one, so
		// each letter ends up holding its lowest index; for "Ali", "Ahmet", "Bekir" the key A gets
		// 1 and then 0.
		for (int i = size - 1; i >= 0; i--) {
			String element = myElements.get(i);
			// We store the first letter of the word, and its index.
			if (Character.isLetter(element.charAt(0))) {
				azIndexer.put(element.substring(0, 1), i);
			} else {
				// An entry whose first character is not a letter is indexed by its second
				// character instead.
				azIndexer.put(element.substring(1, 2), i);
			}
		}
		Set<String> keys = azIndexer.keySet(); // set of letters
		Iterator<String> it = keys.iterator();
		ArrayList<String> keyList = new ArrayList<String>();
		while (it.hasNext()) {
			String key = it.next();
			keyList.add(key);
		}
		// The Turkish collator gives section order, so letters such as Ç and Ş sort next to C and
		// S rather than after Z.
		Collections.sort(keyList,
				Collator.getInstance(new Locale("tr", "TR")));
		sections = new String[keyList.size()];
		keyList.toArray(sections);
	}

	@SuppressWarnings("unused")
	public int getSectionForPosition(int position) {
		return 0;
	}

	public int getPositionForSection(int section) {
		// The section number is a position in the sorted array, which is turned back into a letter
		// and then into that letter's first list index.
		return azIndexer.get(sections[section]);
	}

	@Override
	@NonNull
	public View getView(int position, View convertView, @NonNull ViewGroup parent) {
		TextView textView = (TextView) super.getView(position, convertView,
				parent);
		textView.setTextSize(DaltafenKuranUygulamasi.Prefs.menuFont);
		// The row view's id is set to its list position.
		textView.setId(position);
		return textView;
	}

	public Object[] getSections() {
		return sections; // to string will be called to display the letter
	}
}
