/*
 * Keyboard view that only passes inflation context and attributes to KeyboardView, adding no
 * behavior.
 */
package me.zenvolix.and;

import android.content.Context;
import android.inputmethodservice.KeyboardView;
import android.util.AttributeSet;

public class ArabicKeyboardView extends KeyboardView {
	public ArabicKeyboardView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
}
