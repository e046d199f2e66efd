package me.zenvolix.and;

import android.inputmethodservice.Keyboard;
import android.inputmethodservice.KeyboardView;
import android.text.Editable;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;

/**
 * Types the keys of the app's own Arabic keyboard into an EditText. Callers keep no reference,
 * so it registers itself on the keyboard view. The EditText may have InputType.TYPE_NULL, so the
 * text is changed through its Editable.
 */
public class EnvArabicOnKeyboardActionListener implements KeyboardView.OnKeyboardActionListener {

	private final EditText editText;

	public EnvArabicOnKeyboardActionListener(EditText editText, ArabicKeyboardView keyboardView) {
		this.editText = editText;
		keyboardView.setOnKeyboardActionListener(this);
	}

	@Override
	public void onKey(int primaryCode, int[] keyCodes) {
		Editable editable = editText.getText();
		int start = Math.max(editText.getSelectionStart(), 0);
		int end = Math.max(editText.getSelectionEnd(), 0);
		if (primaryCode == Keyboard.KEYCODE_DELETE) {
			if (start != end) {
				editable.delete(Math.min(start, end), Math.max(start, end));
			} else if (start > 0) {
				editable.delete(start - 1, start);
			}
		} else if (primaryCode == '\n') {
			editText.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
		} else {
			editable.replace(Math.min(start, end), Math.max(start, end), String.valueOf((char) primaryCode));
		}
	}

	@Override
	public void onPress(int primaryCode) {
	}

	@Override
	public void onRelease(int primaryCode) {
	}

	@Override
	public void onText(CharSequence text) {
		Editable editable = editText.getText();
		editable.insert(Math.max(editText.getSelectionStart(), 0), text);
	}

	@Override
	public void swipeLeft() {
	}

	@Override
	public void swipeRight() {
	}

	@Override
	public void swipeDown() {
	}

	@Override
	public void swipeUp() {
	}
}
