package net.daltafen.android.utils;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.res.TypedArray;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.SpannedString;
import android.text.style.ForegroundColorSpan;
import android.text.style.RelativeSizeSpan;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import java.util.Arrays;
import java.util.List;

import net.daltafen.android.DaltafenKuranUygulamasi;
import net.daltafen.android.R;

public class DialogAndListHelper  {

    /**
     * One list row: the main text, an optional smaller second line, an icon resource and where the
     * icon sits. For icon and auxColor, -1 means "none".
     */
    public static class Item {
        /**
         * Position (top, bottom etc.) at which {@code EnvArrayAdapter} places the icon
         * if the item has an {@code icon}.
         *
         */
        public enum IconPosition {
            LEFT, TOP, RIGHT, BOTTOM;
        }
        public String aux = null;
        public CharSequence display = null;
        public int icon = -1;
        /**
         * Opaque white as an ARGB int is 0xFFFFFFFF, which equals -1, so it cannot be chosen as an
         * aux color.
         */
        public int auxColor = -1;
        public IconPosition iconPosition = IconPosition.LEFT;

        public Item(CharSequence display) {
            this.display = display;
        }
        /**
         * icon is unboxed when assigned, so passing null throws NullPointerException.
         */
        public Item(String aux, Integer icon, CharSequence display) {
            this(aux, icon, display, -1, IconPosition.LEFT);
        }
        public Item(String aux, Integer icon, CharSequence display, IconPosition pos) {
            this(aux, icon, display, -1, pos);
        }
        public Item(String aux, Integer icon, CharSequence display, int auxColor) {
            this(aux, icon, display, auxColor, IconPosition.LEFT);
        }

        /**
         * Creates new Item record.
         *
         * @param aux Auxiliary text, shown in a new line right after the display text.
         * @param icon Resource ID of icon image that will be displayed near the display text.
         * @param display Primary text that will be displayed. The RELEVANT of item.
         */
        public Item(String aux, Integer icon, CharSequence display, int auxColor, IconPosition pos) {
            this.aux = aux;
            this.icon = icon;
            this.display = display;
            this.auxColor = auxColor;
            this.iconPosition = pos;
        }

        /**
         * If {@code aux} is not null, returns a new SpannableString which subtitle part which displays
         * at a new line with a smaller font-size and, if {@code auxColor} is set, a different color.
         *
         * @return Spanned text
         */
        public CharSequence displayWithAux() {
            SpannableString ss = null;
            if (aux != null) {
                // The spans start at display.length() and cover "\n" + aux. For display "Fatiha"
                // (6) and aux "7 ayet", the text is 13 long and 6..13 is shown at 70% size.
                ss = new SpannableString(display + "\n" + aux);
                ss.setSpan(new RelativeSizeSpan(0.70f), display.length(), ss.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                if (auxColor != -1) {
                    ss.setSpan(new ForegroundColorSpan(auxColor), display.length(), ss.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                }
            } else {
                ss = new SpannableString(display);
            }
            return ss;
        }

        /**
         * {@inheritDoc}
         */
        @Override
        public String toString() {
            // Throws NullPointerException if display is null.
            return display.toString();
        }
    }

    /**
     * The superclass is built without objects. getCount, getItem and add are overridden to use
     * this adapter's own list. Any ArrayAdapter method not overridden here works on the
     * superclass's empty internal list.
     */
    public static class EnvArrayAdapter extends ArrayAdapter<Item> {

        private float density = 0.0f;
        private Context context = null;
        private int rowLayoutId = -1,
                textViewResId = -1,
                textSize = -1;
        private List<Item> elements = null;

        /**
         * Herhangi bir adaptörden farklı olacak özel adaptör.
         *
         * @param context
         * @param rowLayoutId
         * @param textViewResId
         * @param elements
         */
        public EnvArrayAdapter(Context context, int rowLayoutId, int textViewResId,
                               List<Item> elements) {
            // The menu font size is read once, at construction. Later preference changes take
            // effect only through setTextSize.
            this(context, rowLayoutId, textViewResId, DaltafenKuranUygulamasi.Prefs.menuFont, elements);
        }

        public EnvArrayAdapter(Context context, int rowLayoutId, int textViewResId, Item[] elements) {
            // Arrays.asList gives a fixed-size list, so add() on an adapter built from an array
            // throws UnsupportedOperationException.
            this(context, rowLayoutId, textViewResId, Arrays.asList(elements));
        }

        public EnvArrayAdapter(Context context, int rowLayoutId, int textViewResId, int textSize,
                               Item[] elements) {
            this(context, rowLayoutId, textViewResId, textSize, Arrays.asList(elements));
        }

        public EnvArrayAdapter(Context context, int rowLayoutId, int textViewResId,
                               int textSize, List<Item> elements) {

            super(context, rowLayoutId, textViewResId);

            this.elements = elements;
            DisplayMetrics metrics = context.getResources().getDisplayMetrics();
            this.density = metrics.density;
            this.context = context;
            this.rowLayoutId = rowLayoutId;
            this.textViewResId = textViewResId;
            this.textSize = textSize;

        }

        public void setTextSize(int size) {
            setTextSize(size, false);
        }

        /**
         * With refresh false, only the value is stored. Rows already on screen keep the old size
         * until they are drawn again.
         */
        public void setTextSize(int size, boolean refresh) {
            textSize = size;
            if (refresh) {
                notifyDataSetChanged();
            }
        }

        /**
         * {@inheritDoc}
         */
        @Override
        public View getView(int index, View convertView, ViewGroup parent) {
            View row = convertView;
            TextView t;

            if (row == null) {
                LayoutInflater inflater = (LayoutInflater)
                        context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                // attachToRoot is false because the list attaches the returned row itself.
                row = inflater.inflate(rowLayoutId, parent, false);
            }

            int icon = elements.get(index).icon;
            t = ((TextView) row.findViewById(textViewResId));

            if (icon != -1) {
               switch (elements.get(index).iconPosition) {
                   case LEFT:
                       t.setCompoundDrawablesWithIntrinsicBounds(icon, 0, 0, 0);
                       break;

                   case TOP:
                       t.setCompoundDrawablesWithIntrinsicBounds(0, icon, 0, 0);
                       break;

                   case RIGHT:
                       t.setCompoundDrawablesWithIntrinsicBounds(0, 0, icon, 0);
                       break;

                   case BOTTOM:
                       t.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, icon);
                       break;
               }
            } else {
               // A recycled row may still carry another item's icon.
               t.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);
            }

            // TextView.setTextSize(float) takes scaled pixels (sp).
            t.setTextSize(textSize);
            // SpannedString.valueOf keeps the size and color spans of the aux line.
            t.setText(SpannedString.valueOf(elements.get(index).displayWithAux()));

            return row;
        }

        /**
         * {@inheritDoc}
         */
        @Override
        public int getCount() {
            return elements.size();
        }

        /**
         * {@inheritDoc}
         */
        @Override
        public void add(Item item) {
            // notifyDataSetChanged is not called here, so callers must call it to show the new
            // item.
            elements.add(item);
        }

        /**
         * {@inheritDoc}
         */
        @Override
        public Item getItem(int index) {
            return elements.get(index);
        }



    }

    public static void showInfo(Context env, String buttonMsg, String message) {
        showInfo(env, buttonMsg, message, null);
    }

    public static void showInfo(Context env, String buttonMsg, String message, String title) {
        AlertDialog.Builder builder = new AlertDialog.Builder(env, R.style.DaltafenDialogSlideAnim);
        // The dialog is not cancelable, so only the button closes it.
        builder.setMessage(message)
                .setCancelable(false)
                .setPositiveButton(buttonMsg, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        dialogInterface.dismiss();
                    }
                });

        // A null or empty title gives a dialog with no title bar.
        if (title != null && title.length() > 0) {
            builder.setTitle(title);
        }

        builder.create().show();
    }

    /**
     * Öğeler bir dizi olarak döndürülür.
     * Her öğe (metin, aux, (icon)) durumundadır.
     *
     * @param array Öğeler.
     * @param aux Öğelerin altında ek bilgi içeren, öğelerin küçük, 2. satır metinleri.
     * @param icons Öğelerin ikon resimleri.
     * @return Item[]
     */
    public static Item[] getItems(String[] aux, CharSequence[] array, int[] icons) {
         // Returns null when array is null. If aux or icons are given, they must be at least as
         // long as array, or ArrayIndexOutOfBoundsException is thrown. Extra entries are ignored.
         Item[] output = null;
        if (array != null) {
            output = new Item[array.length];
            for (int i = 0; i < output.length; i++) {
                output[i] = new Item(array[i]);
                if (aux != null)
                    output[i].aux = aux[i];
                if (icons != null)
                    output[i].icon = icons[i];
            }
        }

        return output;
    }

    /**
     * Öğeler bir dizi olarak döndürülür.
     * Her öğe (metin, aux, (icon)) durumundadır.
     *
     * @param array Öğeler.
     * @param aux Öğelerin altında ek bilgi içeren, öğelerin küçük, 2. satır metinleri.
     * @param icons Öğelerin ikon resimleri.
     * @return Item[]
     */
    public static Item[] getItems(String[] aux, CharSequence[] array, int[] icons,
                                  Item.IconPosition iconPosition) {
        Item[] output = null;
        if (array != null) {
            output = new Item[array.length];
            for (int i = 0; i < output.length; i++) {
                output[i] = new Item(array[i]);
                if (aux != null)
                    output[i].aux = aux[i];
                if (icons != null)
                    output[i].icon = icons[i];
                // Every item gets the same position, even items without an icon.
                output[i].iconPosition = iconPosition;
            }
        }

        return output;
    }

    public static Item[] getItems(String[] aux, CharSequence[] array, TypedArray values) {
        int[] icons = null;

        if (values != null) {
            icons = new int[values.length()];
            for (int i = 0; i < icons.length; i++) {
                // A missing resource yields -1, the same "no icon" value that Item uses. The
                // TypedArray is not recycled here, so the caller still owns it.
                icons[i] = values.getResourceId(i, -1);
            }
        }

        return getItems(aux, array, icons);
    }
}
