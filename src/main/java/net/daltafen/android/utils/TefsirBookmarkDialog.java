/*
 * Shows a themed dialog that asks for a note on a tafsir bookmark; the caller reads isSaved and
 * note after it closes, and both are set only when the save button is pressed.
 */
package net.daltafen.android.utils;

import android.app.Dialog;
import android.content.Context;
import android.graphics.drawable.ColorDrawable;
import android.widget.Button;
import android.widget.EditText;

import net.daltafen.android.DaltafenKuranUygulamasi;
import net.daltafen.android.R;

public class TefsirBookmarkDialog extends Dialog{

    /**
     * Stays false on cancel or any other dismissal, and note then stays null.
     */
    public boolean isSaved = false;
    public String note = null;
    
    public TefsirBookmarkDialog(Context context) {
        super(context, R.style.DaltafenDialogSlideAnim);

        getWindow().setBackgroundDrawable(new ColorDrawable(DaltafenKuranUygulamasi.Prefs.getThemeColor()));

        setTitle(R.string.tefsir_bookmark_dialog_title);

        setContentView(R.layout.tefsir_bookmark_input);

        isSaved = false;
        note = null;

        ((Button)findViewById(R.id.saveTefsirBookmarkButton)).setOnClickListener(v -> saveButtonClicked());

        ((Button)findViewById(R.id.cancelTefsirBookmarkButton)).setOnClickListener(v -> dismissss());
    }
 
    private void saveButtonClicked(){
        // Both fields are set before dismissing, so code that runs on dismissal sees the saved
        // note.
        isSaved = true;
        note = ((EditText)findViewById(R.id.tefsir_bookmark_user_note)).getText().toString();
        dismissss();               // dialogu kapat
    }
    
    private void dismissss(){
        dismiss();
    }
}
