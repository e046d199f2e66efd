/*
 * Robolectric tests for the notes tab. writeNote creates a note through the shared naming dialog
 * and styles one word of TEXT with each editor tool: bold, italic, underline, colour, size and
 * link. It then saves, closes and returns to the notes list. The first test reopens the note and
 * checks that every span lies exactly on its word, and that bold typed at the end stays on the new
 * text. The second test goes through the note's long-press menu rows by index: save as HTML and
 * text, mail, rename, a backup that fails and one that works, and delete.
 */
package net.daltafen.android;

import static net.daltafen.android.AppHost.answer;
import static net.daltafen.android.AppHost.click;
import static net.daltafen.android.AppHost.idle;
import static net.daltafen.android.AppHost.top;
import static net.daltafen.android.AppHost.waitFor;
import static net.daltafen.android.AppHost.longPressRow;
import static net.daltafen.android.FavouritesTest.row;
import static net.daltafen.android.FavouritesTest.typeName;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Environment;
import android.os.SystemClock;
import android.text.Spanned;
import android.text.style.AbsoluteSizeSpan;
import android.text.style.ForegroundColorSpan;
import android.text.style.StyleSpan;
import android.text.style.URLSpan;
import android.text.style.UnderlineSpan;
import android.view.MotionEvent;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;

import me.zenvolix.and.AnaTabEkrani;
import net.daltafen.android.activities.Notes;
import net.daltafen.android.activities.SaveAsFile;
import net.daltafen.android.activities.NotesRichTextEditorTab;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;

@RunWith(RobolectricTestRunner.class)
public class NotesTest {

	/**
	 * Each tool styles one of these space-separated words. select and span locate words with
	 * indexOf, so each word must occur only once in the text.
	 */
	private static final String TEXT = "kalın eğik altı renk boyut bağ";

	private static File home() {
		return new File(Environment.getExternalStorageDirectory(), "Daltafen");
	}

	private static AnaTabEkrani openNotes() {
		// The note list sits in tab 8, and this waits for Notes to be on top.
		return AppHost.openTab(8, Notes.class);
	}

	private static void select(EditText content, String word) {
		// Offsets come from TEXT and not from the editor, so they are right only while the
		// editor's text begins with TEXT.
		int start = TEXT.indexOf(word);
		content.setSelection(start, start + word.length());
	}

	/** Touches the drawn picker of the dialog on top at x. */
	private static void touchPicker(float x) {
		// The picker is the first child of the dialog's content root. It receives only an
		// ACTION_DOWN at (x, 20), passed straight to onTouchEvent, and the 100 ms idle lets the
		// choice apply.
		Dialog dialog = ShadowDialog.getLatestDialog();
		ViewGroup root = dialog.findViewById(android.R.id.content);
		long now = SystemClock.uptimeMillis();
		root.getChildAt(0).onTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, 20, 0));
		idle(100);
	}

	/** Makes the note "Deneme", styles one word with each tool, saves and closes it. */
	private static AnaTabEkrani writeNote() {
		AnaTabEkrani main = openNotes();
		main.findViewById(R.id.new_item).performClick();
		typeName("Deneme");
		waitFor(() -> top(main) instanceof NotesRichTextEditorTab && main.findViewById(R.id.content) != null);
		EditText content = main.findViewById(R.id.content);
		content.setText(TEXT);
		select(content, "kalın");
		main.findViewById(R.id.bold).performClick();
		select(content, "eğik");
		main.findViewById(R.id.italic).performClick();
		select(content, "altı");
		main.findViewById(R.id.underline).performClick();
		select(content, "renk");
		main.findViewById(R.id.color).performClick();
		// x works out to 10 + 220 + 5 = 235. The reopen test expects this touch to give Color.RED.
		touchPicker(10 + 4 * 55 + 5);
		select(content, "boyut");
		main.findViewById(R.id.size).performClick();
		// x works out to 10 + 120 + 5 = 135. The reopen test expects a text size of 34 from this
		// touch.
		touchPicker(10 + 2 * 60 + 5);
		select(content, "bağ");
		main.findViewById(R.id.link).performClick();
		typeName("http://");
		assertEquals(0, content.getText().getSpans(0, TEXT.length(), URLSpan.class).length);
		// The word is selected again before a second link attempt with a full address.
		select(content, "bağ");
		main.findViewById(R.id.link).performClick();
		typeName("http://ornek.org");
		// Saving comes before closing, so the HTML file exists once the list is back.
		main.findViewById(R.id.save).performClick();
		main.findViewById(R.id.close).performClick();
		waitFor(() -> top(main) instanceof Notes);
		return main;
	}

	private static <T> T span(Spanned text, String word, Class<T> type) {
		int start = text.toString().indexOf(word);
		// getSpans returns every span of that type overlapping the word. The assertions need
		// exactly one, starting and ending on the word's bounds, so any style that leaked onto a
		// neighbouring word fails here.
		T[] spans = text.getSpans(start, start + word.length(), type);
		assertEquals(word, 1, spans.length);
		assertEquals(start, text.getSpanStart(spans[0]));
		assertEquals(start + word.length(), text.getSpanEnd(spans[0]));
		return spans[0];
	}

	@Test
	public void noteStyledWithEveryToolKeepsItsStylesWhenReopened() {
		AnaTabEkrani main = writeNote();
		assertTrue(new File(home(), "notes/Deneme.html").isFile());
		ListView notes = main.findViewById(R.id.tree_structure);
		click(notes, row(notes, "Deneme"));
		waitFor(() -> top(main) instanceof NotesRichTextEditorTab && main.findViewById(R.id.content) != null);
		Spanned text = ((EditText) main.findViewById(R.id.content)).getText();
		// Only a prefix is checked, so characters added after TEXT on reload do not fail it.
		assertTrue(text.toString(), text.toString().startsWith(TEXT));
		assertEquals(Typeface.BOLD, span(text, "kalın", StyleSpan.class).getStyle());
		assertEquals(Typeface.ITALIC, span(text, "eğik", StyleSpan.class).getStyle());
		span(text, "altı", UnderlineSpan.class);
		assertEquals(Color.RED, span(text, "renk", ForegroundColorSpan.class).getForegroundColor());
		assertEquals(34, span(text, "boyut", AbsoluteSizeSpan.class).getSize());
		assertEquals("http://ornek.org", span(text, "bağ", URLSpan.class).getURL());

		// A tap after the last word, bold turned on and typing: only the typed text is bold.
		EditText content = main.findViewById(R.id.content);
		// A bare cursor after the last word, with no selection, means bold is switched on for the
		// text typed next.
		content.setSelection(TEXT.length());
		main.findViewById(R.id.bold).performClick();
		for (char c : " son".toCharArray()) {
			// Each insert goes in at the current selection start, which moves past the new
			// character, so " son" is typed one character at a time as a keyboard would.
			content.getText().insert(content.getSelectionStart(), String.valueOf(c));
		}
		// A single bold span must cover exactly " son". The typed characters therefore have to
		// join into one span, while the italic word keeps its own style.
		assertEquals(Typeface.BOLD, span(text, " son", StyleSpan.class).getStyle());
		assertEquals(Typeface.ITALIC, span(text, "eğik", StyleSpan.class).getStyle());
	}

	@Test
	public void noteMenuSavesAsHtmlAndTextMailsRenamesBacksUpAndDeletes() throws Exception {
		AnaTabEkrani main = writeNote();
		File note = new File(home(), "notes/Deneme.html");
		String html = new String(Files.readAllBytes(note.toPath()));
		// Menu rows 1 and 2 each open the save-as screen. saveInHome writes the file into the home
		// folder, and the back press returns to the list before the next row.
		for (int item : new int[] { 1, 2 }) {
			ListView notes = main.findViewById(R.id.tree_structure);
			longPressRow(notes, row(notes, "Deneme"), item);
			FavouritesTest.saveInHome(main);
			main.onBackPressed();
			waitFor(() -> top(main) instanceof Notes);
		}
		// The HTML export is byte for byte the note file. The text export only has to begin with
		// TEXT.
		assertEquals(html, new String(Files.readAllBytes(new File(home(), "Deneme.html").toPath())));
		assertTrue(new String(Files.readAllBytes(new File(home(), "Deneme.txt").toPath())).startsWith(TEXT));

		ListView notes = main.findViewById(R.id.tree_structure);
		longPressRow(notes, row(notes, "Deneme"), 3);
		// Row 3 starts a chooser whose EXTRA_INTENT holds the mail, with the note subject and the
		// note as a stream attachment. Reading that attachment through the content resolver gives
		// back the HTML.
		Intent mail = shadowOf(main).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(main.getString(R.string.email_note_subject), mail.getStringExtra(Intent.EXTRA_SUBJECT));
		Uri attached = mail.getParcelableExtra(Intent.EXTRA_STREAM);
		assertEquals(html, new String(main.getContentResolver().openInputStream(attached).readAllBytes()));

		longPressRow(notes, row(notes, "Deneme"), 0);
		// Row 0 renames the note. The old file must be gone once Yeni.html exists.
		typeName("Yeni");
		waitFor(() -> new File(home(), "notes/Yeni.html").isFile());
		assertFalse(note.exists());

		// A backup whose copy fails leaves no file behind and says so.
		longPressRow(notes, row(notes, "Yeni"), 5);
		waitFor(() -> top(main) instanceof SaveAsFile);
		// temp is emptied after the save screen opens but before saving, so the backup's copy step
		// finds nothing. No zip may appear, and an unexpected_error toast must be shown.
		for (File temp : new File(home(), "temp").listFiles()) {
			assertTrue(temp.delete());
		}
		FavouritesTest.saveInHome(main);
		assertEquals(0, home().list((d, n) -> n.endsWith(".zip")).length);
		assertTrue(ShadowToast.showedToast(main.getString(R.string.unexpected_error)));
		main.onBackPressed();
		waitFor(() -> top(main) instanceof Notes);

		notes = main.findViewById(R.id.tree_structure);
		longPressRow(notes, row(notes, "Yeni"), 5);
		FavouritesTest.saveInHome(main);
		// The retry on row 5, with temp left alone, produces exactly one zip in the home folder.
		assertEquals(1, home().list((d, n) -> n.endsWith(".zip")).length);
		main.onBackPressed();
		waitFor(() -> top(main) instanceof Notes);

		notes = main.findViewById(R.id.tree_structure);
		// Row 4 deletes the note once the confirmation is answered positively.
		longPressRow(notes, row(notes, "Yeni"), 4);
		answer(DialogInterface.BUTTON_POSITIVE);
		assertFalse(new File(home(), "notes/Yeni.html").exists());
	}
}
