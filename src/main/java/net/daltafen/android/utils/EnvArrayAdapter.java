package net.daltafen.android.utils;

import android.content.Context;
import android.text.SpannedString;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import java.util.List;

import net.daltafen.android.DaltafenKuranUygulamasi;
import net.daltafen.android.R;

/**
 * Öğeleri menü yazı boyutu ve ön plan rengiyle gösteren adaptör.
 */
public class EnvArrayAdapter<T> extends ArrayAdapter<T> {

    private int textColor;

    public EnvArrayAdapter(Context context, int textViewResourceId, List<T> objects) {
        // The resource is the row layout itself, so its root must be a TextView for the cast in
        // getView to work.
        super(context, textViewResourceId, objects);

        textColor = context.getResources().getColor(R.color.foreground);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        TextView v = (TextView) super.getView(position, convertView, parent);
        v.setTextSize(DaltafenKuranUygulamasi.Prefs.menuFont);
        // T must be a CharSequence, or this cast throws ClassCastException. getItem follows the
        // list's text filter.
        v.setText(SpannedString.valueOf((CharSequence) getItem(position)));
        v.setTextColor(textColor);
        // Recycled views are given the id of their new position.
        v.setId(position);

        return v;
    }
}
