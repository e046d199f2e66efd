/*
 * Dialog offering a row of eight letters "A" drawn at 25 to 60 pixels, 5 apart, and turning a tap
 * into a font size for the listener. onCreate wraps the caller's listener so a choice is forwarded
 * and the dialog dismissed in one step, then hands that wrapper to the private TextSizeView, which
 * draws the row and maps touch positions to sizes. Within the row the reported sizes run 18 to 74
 * in steps of 8, not the drawn sizes.
 */
package net.daltafen.android.notes;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.os.Bundle;
import android.view.MotionEvent;
import android.view.View;

import net.daltafen.android.R;

public class TextSizeDialog extends Dialog {

    private static final int START_SIZE = 25;
    private static final int MAX_SIZE = 60;
    private static final int SIZE_INCREMENT = 5;
    private static final int START_X = 10;
    private static final int START_Y = 60;
    private static final int START_SIZE_FOR_CHANGED = 18;
    private static final int DEFAULT_SIZE_FOR_CHANGED = 34;
    private static final int SIZE_FOR_CHANGED_INCREMENT = 8;

    private OnSizeChangedListener sizeChangedListener;

    public TextSizeDialog(Context context, OnSizeChangedListener sizeChangedListener) {
        super(context);
        this.sizeChangedListener = sizeChangedListener;

    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        final TextSizeDialog dialog = this;
        OnSizeChangedListener l = size -> {
            dialog.sizeChangedListener.sizeChanged(size);
            dialog.dismiss();
        };
        this.setContentView(new TextSizeView(getContext(), l));
        this.setTitle(getContext().getResources().getString(R.string.notes_font_size));
    }

    private static class TextSizeView extends View {

        private Paint paint;
        private OnSizeChangedListener sizeChangedListener;

        TextSizeView(Context context, OnSizeChangedListener sizeChangedListener) {
            super(context);
            this.sizeChangedListener = sizeChangedListener;

            paint = new Paint(Paint.ANTI_ALIAS_FLAG);
            paint.setTypeface(Typeface.DEFAULT_BOLD);
            paint.setTextAlign(Paint.Align.LEFT);
            paint.setColor(Color.BLACK);

        }

        @Override
        protected void onDraw(Canvas canvas) {
            int i = 0;
            // Each letter sits in a slot MAX_SIZE wide at x = START_X + 60i on the baseline y =
            // 60; the 40-pixel letter is i = 3, at x = 190.
            for (int size = START_SIZE; size <= MAX_SIZE; size += SIZE_INCREMENT, i++) {
                paint.setTextSize(size);
                canvas.drawText("A", START_X + i * (MAX_SIZE), START_Y, paint);
            }
        }

        @Override
        protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
            setMeasuredDimension(49 * 10, MAX_SIZE + 10);
        }

        @Override
        public boolean onTouchEvent(MotionEvent event) {
            if (event.getAction() == MotionEvent.ACTION_DOWN) {
                // Counts slots until the one holding x; if none matches, the loop ends with which
                // at 8. A tap at x = 200 lands in slot 3 (190 to 250) and reports 18 + 3 × 8 = 42,
                // while a tap left of START_X reports DEFAULT_SIZE_FOR_CHANGED, 34.
                int which = 0;
                for (int size = START_SIZE; size <= MAX_SIZE; size += SIZE_INCREMENT, which++) {

                    if (event.getX() >= (START_X) + which * MAX_SIZE
                            && event.getX() < (START_X) + (which + 1) * MAX_SIZE) {
                        break;
                    }
                }
                int size;
                if (event.getX() < START_X || event.getX() > START_X + (which + 1) * MAX_SIZE) {
                    size = DEFAULT_SIZE_FOR_CHANGED;
                }
                else {
                    size = START_SIZE_FOR_CHANGED + which * SIZE_FOR_CHANGED_INCREMENT;
                }
                sizeChangedListener.sizeChanged(size);
            }

            // Every event is consumed, so the view keeps receiving the rest of a gesture after
            // ACTION_DOWN.
            return true;
        }
    }

    public interface OnSizeChangedListener {

        void sizeChanged(int size);
    }
}
