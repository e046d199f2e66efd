/*
 * Static helpers that parse text to a nullable integer, choose and load the Arabic typeface from
 * the app's font preferences, and wrap a nested integer list in a Serializable holder.
 */
package me.zenvolix.and;

import android.content.Context;
import android.graphics.Typeface;

import java.io.Serializable;
import java.util.ArrayList;

import net.daltafen.android.DaltafenKuranUygulamasi;

public class Utils {

	/**
	 * Returns null instead of throwing when the text is not a whole number: "12" gives 12, while
	 * "x" or null gives null.
	 */
	public static Integer safeInt(String val) {
		try {
			return Integer.valueOf(val);
		} catch (NumberFormatException e) {
			return null;
		}
	}

	/**
	 * Picks the classic font, then the new one, then the classic one only if defaultToDaltafen;
	 * returns null when none applies or the asset fails to load.
	 */
	public static Typeface getArabicTypeFace(Context context, boolean defaultToDaltafen) {
		Typeface result = null;

		try {
			String fontLocation = null;
			if (DaltafenKuranUygulamasi.Prefs.useDaltafenArabicTypeface) {
				fontLocation = DaltafenKuranUygulamasi.Prefs.OLD_DALTAFEN_FONT_PATH;
			} else if (DaltafenKuranUygulamasi.Prefs.useNewDaltafenArabicTypeface) {
				fontLocation = DaltafenKuranUygulamasi.Prefs.NEW_DALTAFEN_FONT_PATH;
			} else if (defaultToDaltafen) {
				fontLocation = DaltafenKuranUygulamasi.Prefs.DEFAULT_DALTAFEN_FONT_PATH;
			}
			if (fontLocation != null) {
				result = Typeface.createFromAsset(context.getAssets(), fontLocation);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}

		return result;
	}

	/**
	 * The holder stores the list reference it is given, and getList returns that same list.
	 */
	public static class DataHelper implements Serializable {
		private ArrayList<ArrayList<Integer>> floors;

		public DataHelper(ArrayList<ArrayList<Integer>> floors) {
			this.floors = floors;
		}

		public ArrayList<ArrayList<Integer>> getList() {
			return floors;
		}
	}
}
