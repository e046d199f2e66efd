/*
 * Shows a dialog with one row of colored squares; touching a square reports its color to the
 * caller's listener and closes the dialog. The dialog wraps the caller's listener and hands the
 * wrapper to the inner view. The view draws, measures and hit-tests from the same size, gap and
 * offset constants, so all three stay in step.
 */
package net.daltafen.android.notes;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.os.Bundle;
import android.view.MotionEvent;
import android.view.View;

import net.daltafen.android.R;

/**
 * Helper class for a color picker dialog.
 */
public class ColorPickerDialog extends Dialog {
	/**
	 * A callback used when a color has been chosen.
	 */
	public interface OnColorChangedListener {
		public void colorChanged(int color);
	}

	private OnColorChangedListener colorChangedListener;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
        // Wrapping the caller's listener lets one pick both report the color and close the dialog.
        OnColorChangedListener listener = color -> {
            colorChangedListener.colorChanged(color);
            dismiss();
        };
        setContentView(new ColorPickerView(getContext(), listener));
        setTitle(getContext().getResources().getString(R.string.notes_pick_color));
	}

	/**
	 * Create the dialog.
	 * @param context the context
	 * @param listener the listener for a picked color
	 */
	public ColorPickerDialog(Context context, OnColorChangedListener listener) {
		super(context);
		colorChangedListener = listener;
	}

	private static class ColorPickerView extends View {

		private Paint paint;
		private int[] colors = new int[] {
				0xFFFFFFFF, 0xFF444444, 0xFF000000, 0xFFCCCCCC,
				0xFFFF0000, 0xFF00FF00, 0xFF0000FF, 0xFFFFFF00
		};
		private OnColorChangedListener colorChangedListener;

		ColorPickerView(Context context, OnColorChangedListener listener) {
			super(context);
			colorChangedListener = listener;
			paint = new Paint(Paint.ANTI_ALIAS_FLAG);
			paint.setStyle(Paint.Style.FILL);
		}

		@Override
		protected void onDraw(Canvas canvas) {
			for (int i = 0; i < colors.length; i++) {
				paint.setColor(colors[i]);
				canvas.drawRect(START_X + i * (SIZE + GAP),
						START_Y, START_X + i * (SIZE + GAP) + SIZE,
						START_Y + SIZE, paint);
			}
		}

		@Override
		protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
			// The requested specs are ignored. With eight colors this gives a width of 10 + 8 × 55
			// = 450 and a height of 50, leaving a trailing gap after the last square.
			setMeasuredDimension(START_X + colors.length * (SIZE + GAP), SIZE + START_Y);
		}

		@Override
		public boolean onTouchEvent(MotionEvent event) {
			if (event.getAction() == MotionEvent.ACTION_DOWN) {
				int i;
				// Only x is tested, with inclusive bounds. For x = 70, index 0 spans 10 to 50 and
				// index 1 spans 65 to 105, so i is 1. For x = 60 the loop ends with i equal to the
				// array length.
				for (i = 0; i < colors.length; i++) {
					if (event.getX() >= (START_X + i * (SIZE + GAP)) &&
							event.getX() <= (START_X + i * (SIZE + GAP) + SIZE)) {
						break;
					}
				}
				// a touch outside every swatch picks nothing
				if (i < colors.length) {
					colorChangedListener.colorChanged(colors[i]);
				}
				return true;
			}
			// Every event is consumed, so the view keeps receiving the rest of each gesture.
			return true;
		}
	}

	private static final int SIZE = 40;
	private static final int START_X = 10;
	private static final int GAP = 15;
	private static final int START_Y = 10;
}
