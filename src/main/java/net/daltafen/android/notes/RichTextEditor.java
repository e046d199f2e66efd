/*
 * Compound view pairing an EditText with a toolbar, styling the note's text with spans and loading
 * and saving it as markup through the package's Html class. Bold, italic and underline toggles
 * restyle a selection at once, or, left checked, have the TextWatcher style text as it is typed,
 * tracked by styleStart and cursorLoc. Link, size and colour dialogs open from the toolbar or the
 * selection menu after the selection is saved in lastSelectionStart/End, and their callbacks apply
 * spans to that saved range. setParent must run before any dialog or the close button, as it alone
 * sets ctx and parent.
 */
package net.daltafen.android.notes;

import android.app.AlertDialog;
import android.content.Context;
import android.content.res.Resources;
import android.graphics.Typeface;
import android.text.Editable;
import android.text.Selection;
import android.text.Spannable;
import android.text.Spanned;
import android.text.TextWatcher;
import android.text.style.AbsoluteSizeSpan;
import android.text.style.ForegroundColorSpan;
import android.text.style.StyleSpan;
import android.text.style.URLSpan;
import android.text.style.UnderlineSpan;
import android.util.AttributeSet;
import android.view.ActionMode;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ToggleButton;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.nio.MappedByteBuffer;
import java.nio.channels.FileChannel;
import java.nio.charset.Charset;

import me.zenvolix.and.EnvGenericTabGroupContainer;

import net.daltafen.android.R;

public class RichTextEditor extends LinearLayout implements
		ColorPickerDialog.OnColorChangedListener,
		TextSizeDialog.OnSizeChangedListener {

	EditText content = null;
	LinearLayout toolbar = null;
	/**
	 * When true, saveItToFile writes the editor's plain text as it stands instead of converting
	 * its spans with Html.toHtml.
	 */
	boolean showHtml = false;
	/**
	 * Offset where the text styled by the TextWatcher begins; -1 until a toggle is tapped, and
	 * moved by the watcher when the cursor has jumped.
	 */
	int styleStart = -1;
	/**
	 * Cursor offset after the previous text change, which the watcher uses to tell one typed
	 * character from a paste or a jump.
	 */
	int cursorLoc = 0;
	/**
	 * Selection saved before a dialog opens; the dialog callbacks read these rather than the live
	 * selection, and start may be larger than end.
	 */
	private int lastSelectionStart;
	private int lastSelectionEnd;
	private String notesFile = null;
	private EnvGenericTabGroupContainer parent = null;
	/**
	 * Activity context from setParent, used to build the dialogs; myCtx is the view's own context
	 * and builds only the link dialog's input views.
	 */
	private Context ctx = null;
	private Context myCtx = null;

	public RichTextEditor(Context context) {
		super(context);
		init(context);
	}

	public RichTextEditor(Context context, AttributeSet attrs) {
		super(context, attrs);
		init(context);
	}

	/**
	 * Loading happens at once, so the file's contents replace whatever the editor holds; a null
	 * path leaves the editor unchanged.
	 */
	public void setFile(String notesFile) {
		this.notesFile = notesFile;
		loadFromFile();
	}

	public void setParent(EnvGenericTabGroupContainer parent) {
		this.parent = parent;
		ctx = parent.getActivity();
	}

	/**
	 * The layout is inflated into this view with attachToRoot true, so the findViewById calls that
	 * follow, and addListeners, find content and toolbar here.
	 */
	private void init(Context context) {
		myCtx = context;
		LayoutInflater inflater = (LayoutInflater) getContext()
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		inflater.inflate(R.layout.richtexteditor, this, true);
		content = findViewById(R.id.content);
		// The four standard actions are removed and re-added under the same ids with the app's
		// strings; onActionItemClicked returns false for them, leaving them to the EditText's own
		// handling.
		content.setCustomSelectionActionModeCallback(new ActionMode.Callback() {

			@Override
			public boolean onCreateActionMode(ActionMode mode, Menu menu) {
				mode.getMenuInflater().inflate(
						R.menu.text_editor_contextual_menu, menu);
				menu.removeItem(android.R.id.copy);
				menu.removeItem(android.R.id.paste);
				menu.removeItem(android.R.id.selectAll);
				menu.removeItem(android.R.id.cut);
				menu.add(0, android.R.id.copy, 0, R.string.copy);
				menu.add(0, android.R.id.paste, 0, R.string.paste);
				menu.add(0, android.R.id.selectAll, 0, R.string.select_all);
				menu.add(0, android.R.id.cut, 0, R.string.cut);
				return true;
			}

			@Override
			public void onDestroyActionMode(ActionMode mode) {

			}

			@Override
			public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
				// Returning false tells the framework the menu is unchanged, so the one built in
				// onCreateActionMode stays.
				return false;
			}

			@Override
			public boolean onActionItemClicked(ActionMode mode, MenuItem item) {

				// Saved because the size, colour and link callbacks fire later, after a dialog,
				// and apply to this range.
				lastSelectionStart = content.getSelectionStart();

				lastSelectionEnd = content.getSelectionEnd();
				int itemId = item.getItemId();

				if (itemId == R.id.size) {
					TextSizeDialog tsd = new TextSizeDialog(ctx,
							RichTextEditor.this);
					tsd.show();
					return true;
				} else if (itemId == R.id.color) {
					ColorPickerDialog cpd = new ColorPickerDialog(ctx,
							RichTextEditor.this);
					cpd.show();
					return true;

				} else if (itemId == R.id.link) {
					linkButtonClicked();
					return true;
				}
				return false;
			}

		});
		toolbar = findViewById(R.id.toolbar);
		addListeners();

	}

	private void loadFromFile() {
		if (notesFile != null) {
			File file = new File(notesFile);
			FileInputStream fis = null;
			// A note that can't be read opens empty.
			String text = "";
			try {
				fis = new FileInputStream(file);
				FileChannel fc = fis.getChannel();
				// The whole file is mapped read-only and decoded with the platform default
				// charset, the same one FileWriter uses in saveItToFile.
				MappedByteBuffer bb = fc.map(FileChannel.MapMode.READ_ONLY, 0,
						fc.size());
				text = Charset.defaultCharset().decode(bb).toString();
			} catch (IOException e) {
				e.printStackTrace();
			} finally {
				if (fis != null) {
					try {
						fis.close();
					} catch (IOException e) {
						e.printStackTrace();
					}
				}
			}
			// Runs after a read failure too, so the editor is then set from the empty string.
			content.setText(Html.fromHtml(text), TextView.BufferType.SPANNABLE);
		}
	}

	public EditText getEditor() {
		return content;
	}

	public LinearLayout getToolbar() {
		return toolbar;
	}

	private void rememberSelection() {
		lastSelectionStart = content.getSelectionStart();
		lastSelectionEnd = content.getSelectionEnd();
	}

	private void linkButtonClicked() {
		AlertDialog.Builder builder = new AlertDialog.Builder(ctx,
				R.style.DaltafenDialogSlideAnim);
		Resources res = getResources();
		builder.setTitle(res.getString(R.string.notes_link));
		builder.setMessage(res.getString(R.string.notes_URL_enter));

		LinearLayout linearLayout = new LinearLayout(myCtx);
		linearLayout.setPadding(10, 0, 10, 0);
		final EditText et = new EditText(myCtx);
		et.setLayoutParams(new LayoutParams(LayoutParams.FILL_PARENT,
				LayoutParams.FILL_PARENT));
		et.setText("http://");

		linearLayout.addView(et);
		builder.setView(linearLayout);

		builder.setPositiveButton(res.getString(R.string.ok),
				(dialog, which) -> {
                    String url = et.getText().toString();
                    if (!url.equals("") && !url.equals("http://")) {
                        int start = lastSelectionStart;
                        int end = lastSelectionEnd;
                        if (start != end && start != -1 && end != -1) {
                            // Start exceeds end when the selection was dragged backwards; start 12
                            // and end 4 become the range 4..12 that setSpan needs.
                            if (start > end) {
                                int temp = start;
                                start = end;
                                end = temp;
                            }
                            Spannable s = content.getText();
                            s.setSpan(new URLSpan(url), start, end,
                                    Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                        }
                    }
                });

		builder.setNegativeButton(res.getString(R.string.cancel),
				(dialog, which) -> {

				});

		builder.show();
	}

	private void addListeners() {
		ToggleButton tb = findViewById(R.id.bold);
		// With a selection, any bold StyleSpan overlapping it is removed whole, even the part
		// outside the selection, and only if none was found is a new bold span added; the button
		// is then unchecked. With no selection the button keeps its new checked state and the
		// TextWatcher styles what is typed next from styleStart.
		OnClickListener ocl = view -> {
            int selStart = content.getSelectionStart();
            // Recorded before the swap, as the point from which the TextWatcher styles newly typed
            // text; cursorLoc follows it, since a tap moves the cursor without a text change.
            styleStart = cursorLoc = selStart;
            int selEnd = content.getSelectionEnd();
            if (selStart > selEnd) {
                int temp = selEnd;
                selEnd = selStart;
                selStart = temp;
            }
            if (selEnd > selStart) {
                Spannable str = content.getText();
                StyleSpan[] ss = str.getSpans(selStart, selEnd,
                        StyleSpan.class);

                boolean exists = false;
                for (int i = 0; i < ss.length; i++) {
                    if (ss[i].getStyle() == Typeface.BOLD) {
                        str.removeSpan(ss[i]);
                        exists = true;
                    }
                }
                if (!exists) {
                    str.setSpan(new StyleSpan(Typeface.BOLD), selStart,
                            selEnd, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                }
                ((ToggleButton) view).setChecked(false);
            }
        };
		tb.setOnClickListener(ocl);

		tb = findViewById(R.id.italic);
		// Same toggling as bold for Typeface.ITALIC; a bold-italic StyleSpan matches neither test
		// and is left alone.
		ocl = view -> {
            int selStart = content.getSelectionStart();
            styleStart = cursorLoc = selStart;
            int selEnd = content.getSelectionEnd();
            if (selStart > selEnd) {
                int temp = selEnd;
                selEnd = selStart;
                selStart = temp;
            }
            if (selEnd > selStart) {
                Spannable str = content.getText();
                StyleSpan[] ss = str.getSpans(selStart, selEnd,
                        StyleSpan.class);

                boolean exists = false;
                for (int i = 0; i < ss.length; i++) {
                    if (ss[i].getStyle() == Typeface.ITALIC) {
                        str.removeSpan(ss[i]);
                        exists = true;
                    }
                }
                if (!exists) {
                    str.setSpan(new StyleSpan(Typeface.ITALIC), selStart,
                            selEnd, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                }
                ((ToggleButton) view).setChecked(false);
            }
        };
		tb.setOnClickListener(ocl);

		tb = findViewById(R.id.underline);
		// Same toggling for underline, but every UnderlineSpan counts, so a selection touching one
		// loses all overlapping underlines instead of gaining another.
		ocl = view -> {
            EditText e = findViewById(R.id.content);
            int selStart = e.getSelectionStart();
            styleStart = cursorLoc = selStart;
            int selEnd = e.getSelectionEnd();
            if (selStart > selEnd) {
                int temp = selEnd;
                selEnd = selStart;
                selStart = temp;
            }
            if (selEnd > selStart) {
                Spannable str = e.getText();
                UnderlineSpan[] ss = str.getSpans(selStart, selEnd,
                        UnderlineSpan.class);

                boolean exists = false;
                for (UnderlineSpan s : ss) {
                    str.removeSpan(s);
                    exists = true;
                }
                if (!exists) {
                    str.setSpan(new UnderlineSpan(), selStart, selEnd, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                }
                ((ToggleButton) view).setChecked(false);
            }
        };
		tb.setOnClickListener(ocl);

		EditText et = findViewById(R.id.content);
		// Only afterTextChanged acts: for each checked toggle it restyles styleStart up to the
		// cursor, first removing matching spans there so repeated typing does not stack them.
		// Setting spans changes no text, so this does not trigger the watcher again.
		et.addTextChangedListener(new TextWatcher() {

			@SuppressWarnings("rawtypes")
			public void afterTextChanged(Editable e) {
				ToggleButton bold = findViewById(R.id.bold);
				ToggleButton italic = findViewById(R.id.italic);
				ToggleButton underline = findViewById(R.id.underline);
				int selStart = Selection.getSelectionStart(content.getText());
				// A missing selection (-1) counts as offset 0, and at offset 0 nothing is styled.
				if (selStart < 0) {
					selStart = 0;
				}
				if (selStart > 0) {
					// Apply the checked toggle styles to the freshly typed text
					if (styleStart > selStart || selStart > cursorLoc + 1) {
						if ((selStart - cursorLoc) > 1) {
							styleStart = cursorLoc;
						} else {
							styleStart = selStart - 1;
						}
					}

					if (bold.isChecked()) {
						StyleSpan[] ss = e.getSpans(styleStart, selStart,
								StyleSpan.class);
						for (int i = 0; i < ss.length; i++) {
							if (ss[i].getStyle() == Typeface.BOLD) {
								e.removeSpan(ss[i]);
							}
						}
						e.setSpan(new StyleSpan(Typeface.BOLD), styleStart,
								selStart, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
					}
					if (italic.isChecked()) {
						StyleSpan[] ss = e.getSpans(styleStart, selStart,
								StyleSpan.class);
						for (int i = 0; i < ss.length; i++) {
							if (ss[i].getStyle() == Typeface.ITALIC) {
								e.removeSpan(ss[i]);
							}
						}
						e.setSpan(new StyleSpan(Typeface.ITALIC), styleStart,
								selStart, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
					}
					if (underline.isChecked()) {
						UnderlineSpan[] ss = e.getSpans(styleStart, selStart,
								UnderlineSpan.class);
						for (int i = 0; i < ss.length; i++) {
							e.removeSpan(ss[i]);
						}
						e.setSpan(new UnderlineSpan(), styleStart, selStart, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
					}
				}
				// Updated after every change, including ones at offset 0, so the next call can
				// measure how far the cursor moved.
				cursorLoc = Selection.getSelectionStart(content.getText());
			}

			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {
			}

			public void onTextChanged(CharSequence s, int start, int before,
					int count) {
			}
		});

		// The toolbar's link, size and colour act on the selection of the moment, as the context
		// menu's do.
		Button b = findViewById(R.id.link);
		b.setOnClickListener(view -> {
            rememberSelection();
            linkButtonClicked();
        });

		b = findViewById(R.id.size);
		b.setOnClickListener(view -> {
            rememberSelection();
            TextSizeDialog tsd = new TextSizeDialog(ctx,
                    RichTextEditor.this);
            tsd.show();
        });

		b = findViewById(R.id.color);
		b.setOnClickListener(view -> {
            rememberSelection();
            ColorPickerDialog cpd = new ColorPickerDialog(ctx,
                    RichTextEditor.this);
            cpd.show();
        });
		b = findViewById(R.id.save);
		b.setOnClickListener(view -> saveItToFile());
		b = findViewById(R.id.close);
		// Any failure while hiding the soft keyboard is ignored so that parent.goBack still runs.
		b.setOnClickListener(view -> {
            try {
                InputMethodManager mgr = (InputMethodManager) getContext()
                        .getSystemService(Context.INPUT_METHOD_SERVICE);
                mgr.hideSoftInputFromWindow(content.getWindowToken(), 2);
            } catch (Exception e) {
            }
            parent.goBack();
        });
	}

	/**
	 * Creates the file if needed and overwrites it whole; try-with-resources closes the writer
	 * even when write fails. A toast reports success, and any IOException shows the error toast
	 * instead.
	 */
	private void saveItToFile() {
		String text = showHtml ? content.getText().toString() : Html.toHtml(content.getText());
		try {
			File file = new File(notesFile);
			if (!file.exists()) {
				file.createNewFile();
			}
			try (FileWriter fw = new FileWriter(file)) {
				fw.write(text);
			}
			Toast.makeText(getContext(),
					getContext().getResources().getString(R.string.notes_saved),
					Toast.LENGTH_SHORT).show();
		} catch (IOException e) {
			e.printStackTrace();
			Toast.makeText(
					getContext(),
					getContext().getResources().getString(
							R.string.unexpected_error), Toast.LENGTH_LONG).show();
		}
	}

	/**
	 * Called by ColorPickerDialog; recolours the saved range after swapping a backwards one. Each
	 * colour span overlapping it is removed whole first, so one stretching past the range loses
	 * its colour outside too; an empty or -1 range does nothing.
	 */
	public void colorChanged(int color) {
		int start = lastSelectionStart;
		int end = lastSelectionEnd;
		if (start != end && start != -1 && end != -1) {
			if (start > end) {
				int temp = start;
				start = end;
				end = temp;
			}
			Spannable s = content.getText();
			ForegroundColorSpan[] link = s.getSpans(start, end,
					ForegroundColorSpan.class);
			for (int i = 0; i < link.length; i++) {
				s.removeSpan(link[i]);
			}
			s.setSpan(new ForegroundColorSpan(color), start, end,
					Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
		}
	}

	/**
	 * Called by TextSizeDialog with the chosen size and works like colorChanged on
	 * AbsoluteSizeSpan, whose int constructor takes the size in pixels.
	 */
	public void sizeChanged(int size) {
		int start = lastSelectionStart;
		int end = lastSelectionEnd;
		if (start != end && start != -1 && end != -1) {
			if (start > end) {
				int temp = start;
				start = end;
				end = temp;
			}
			Spannable s = content.getText();
			AbsoluteSizeSpan[] link = s.getSpans(start, end,
					AbsoluteSizeSpan.class);
			for (int i = 0; i < link.length; i++) {
				s.removeSpan(link[i]);
			}
			s.setSpan(new AbsoluteSizeSpan(size), start, end,
					Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
		}
	}
}
