/*
 * Horizontal sliding panel whose header child is dragged with a ViewDragHelper between the left
 * padding and horizontalDragRange, with the description child laid out just right of it. The drag
 * callback writes viewLeft and dragOffset and requests layout, and onLayout then places both
 * children from viewLeft and recomputes the range. Taps on the header, and the maximize, minimize,
 * show and hide calls, all go through smoothSlideTo. computeScroll steps the animation on each
 * frame. show and hide add delays through AsyncTasks whose completion work runs on the UI thread.
 */
package me.zenvolix.and;

import android.content.Context;
import android.os.AsyncTask;
import android.support.v4.view.MotionEventCompat;
import android.support.v4.view.ViewCompat;
import android.support.v4.widget.ViewDragHelper;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.LinearLayout;

import net.daltafen.android.DaltafenKuranUygulamasi;
import net.daltafen.android.R;

public class EnvDragLayout2 extends LinearLayout {
	private View headerView; // The view to be dragged.
	private View descView;
	private View dictionaryView;
	private View dictionaryAnchor;
	private int horizontalDragRange; // The horizontal range the header can be dragged over
	private int viewLeft; // The horizontal pixels offset of the dragged view from the layout left.
	/**
	 * Set on every drag position change as viewLeft divided by horizontalDragRange.
	 */
	private float dragOffset; // [0, 1], the position of dragged relative to the parent layout
	private final ViewDragHelper dragHelper;


	private float initialMotionX;
	private float initialMotionY;
	/**
	 * Set by show when the panel was not visible and consumed by the next onLayout.
	 */
	boolean minimizeOnce = false;

	public EnvDragLayout2(Context context) {
		this(context, null);
	}

	public EnvDragLayout2(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}

	public EnvDragLayout2(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		dragHelper = ViewDragHelper.create(this, 1.0f, new DragHelperCallback());
	}

	@Override
	protected void onFinishInflate() {
		super.onFinishInflate();
		// The layout must contain children with these ids, since layout and touch handling use
		// them without null checks.
		headerView = findViewById(R.id.view_header);
		descView = findViewById(R.id.view_desc);
		dictionaryAnchor = findViewById(R.id.dictionary_drag_anchor);
		dictionaryView = findViewById(R.id.dictionary_view);
		descView.getBackground().setLevel(DaltafenKuranUygulamasi.Prefs.getBackground());
	}

	private class DragHelperCallback extends ViewDragHelper.Callback {

		@Override
		public boolean tryCaptureView(View child, int pointerId) {
			return child == headerView;
		}

		@Override
		public void onViewPositionChanged(View changedView, int left, int top, int dx, int dy) {
			viewLeft = left;
			// With a range of 400 and left at 100, dragOffset becomes 0.25.
			dragOffset = (float) left / horizontalDragRange;

			requestLayout();
		}

		@Override
		public void onViewReleased(View releasedChild, float xvel, float yvel) {
			int left = getPaddingLeft();
			// A rightward fling, or a release with no horizontal speed past the middle, settles at
			// the right end; with a range of 400 and left at 250, the offset 0.625 sends it to the
			// left padding plus 400.
			if (xvel > 0 || xvel == 0 && dragOffset > 0.5f) {
				left += horizontalDragRange;
			}
			dragHelper.settleCapturedViewAt(left, releasedChild.getTop());
		}

		@Override
		public int getViewHorizontalDragRange(View child) {
			return horizontalDragRange;
		}

		@Override
		public int clampViewPositionHorizontal(View child, int left, int dx) {
			final int leftBound = getPaddingLeft();
			// The upper bound stops the header where its right edge, less its own right padding,
			// meets this layout's width.
			final int rightBound = getWidth() - headerView.getWidth() - headerView.getPaddingRight();
			return Math.min(Math.max(left, leftBound), rightBound);
		}
	}

	public boolean isMaximized() {
		return viewLeft == 0;
	}

	public boolean isViewOnDisplay() {
		// With a range of 600, the panel counts as on display while viewLeft is under 580.
		return viewLeft < (horizontalDragRange - 20);
	}

	public void maximize() {
		smoothSlideTo(0f);
	}

	public void minimize() {
		smoothSlideTo(1f);
	}

	public void hide() {
		minimize();
		SleepForAWhileAndHide asyncTask = new SleepForAWhileAndHide();
		// The panel slides to its minimized place first and is set GONE 250 ms later.
		asyncTask.execute(250);
	}

	public void show() {
		if (getVisibility() == VISIBLE) {
			SleepForAWhileAndMaximize asyncTaskMaximize = new SleepForAWhileAndMaximize();
			asyncTaskMaximize.execute(150);
		} else {
			// A hidden panel has no layout yet, so the slide-in is left to the next onLayout.
			minimizeOnce = true;
			setVisibility(VISIBLE);
		}
	}

	boolean smoothSlideTo(float slideOffset) {
		final int leftBound = getPaddingLeft();
		// The offset runs from 0 at the left padding to 1 at the full range; with zero padding and
		// a range of 400, 0.5 gives x 200.
		int x = (int) (leftBound + slideOffset * (horizontalDragRange));
		if (dragHelper.smoothSlideViewTo(headerView, x, headerView.getTop())) {
			// The frame invalidation that starts the animation loop happens only when the helper
			// reports that movement began.
			ViewCompat.postInvalidateOnAnimation(this);
			return true;
		}
		return false;
	}

	@Override
	public void computeScroll() {
		// Each frame advances the settle animation and asks for another frame until it finishes.
		if (dragHelper.continueSettling(true))
			ViewCompat.postInvalidateOnAnimation(this);
	}

	@Override
	public boolean onInterceptTouchEvent(MotionEvent ev) {
		final int action = MotionEventCompat.getActionMasked(ev);
		// Any action other than down cancels the drag.
		if (action != MotionEvent.ACTION_DOWN) {
			dragHelper.cancel();
			return super.onInterceptTouchEvent(ev);
		}

		final float x = ev.getX();
		final float y = ev.getY();
		boolean interceptTap = false;

		switch (action) {
			case MotionEvent.ACTION_DOWN:
				initialMotionX = x;
				initialMotionY = y;
				// A down on the header is intercepted even before the helper sees a drag, so taps
				// reach onTouchEvent.
				interceptTap = dragHelper.isViewUnder(headerView, (int) x, (int) y);
				break;
			case MotionEvent.ACTION_MOVE:
				final float adx = Math.abs(x - initialMotionX);
				final float ady = Math.abs(y - initialMotionY);
				final int slop = dragHelper.getTouchSlop();
				if (ady > slop && adx > ady) {
					dragHelper.cancel();
					return false;
				}
				break;
		}

		return dragHelper.shouldInterceptTouchEvent(ev) || interceptTap;
	}

	@Override
	public boolean onTouchEvent(MotionEvent ev) {
		dragHelper.processTouchEvent(ev);

		final int action = ev.getAction();
		final float x = ev.getX();
		final float y = ev.getY();
		boolean isHeaderViewUnder = dragHelper.isViewUnder(headerView, (int) x, (int) y);

		switch (action & MotionEvent.ACTION_MASK) {
			case MotionEvent.ACTION_DOWN: {
				initialMotionX = x;
				initialMotionY = y;
				break;
			}

			case MotionEvent.ACTION_UP: {
				final float dx = x - initialMotionX;
				final float dy = y - initialMotionY;
				final int slop = dragHelper.getTouchSlop();
				// A gesture that moved less than the touch slop and ended over the header counts
				// as a tap, which toggles between fully open and minimized.
				if (dx * dx + dy * dy < slop * slop && isHeaderViewUnder) {
					// Capture onClick for headerView when drag is released.
					if (dragOffset == 0) {
						smoothSlideTo(1f);
					} else {
						smoothSlideTo(0f);
					}
				}
				break;
			}
		}

		// The touch is consumed only when it lands inside the header or the description view.
		return isHeaderViewUnder && isViewHit(headerView, (int) x, (int) y) || isViewHit(descView, (int) x, (int) y);
	}


	private boolean isViewHit(View view, int x, int y) {
		int[] viewLocation = new int[2];
		view.getLocationOnScreen(viewLocation);
		int[] parentLocation = new int[2];
		this.getLocationOnScreen(parentLocation);
		// Touch coordinates are relative to this layout, so its screen position is added to
		// compare them with the child's screen rectangle.
		int screenX = parentLocation[0] + x;
		int screenY = parentLocation[1] + y;
		return (screenX >= viewLocation[0] &&
				screenX < viewLocation[0] + view.getWidth() &&
				screenY >= viewLocation[1] &&
				screenY < viewLocation[1] + view.getHeight());
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		measureChildren(widthMeasureSpec, heightMeasureSpec);

		// The layout takes the full size offered by its parent whatever its children measured.
		int maxWidth = MeasureSpec.getSize(widthMeasureSpec);
		int maxHeight = MeasureSpec.getSize(heightMeasureSpec);

		setMeasuredDimension(
				resolveSizeAndState(maxWidth, widthMeasureSpec, 0),
				resolveSizeAndState(maxHeight, heightMeasureSpec, 0));
	}

	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b) {
		// The range is recomputed on every layout, so width changes take effect before the next
		// drag or slide.
		horizontalDragRange = getWidth() - headerView.getWidth();
		headerView.layout(
				viewLeft,
				0,
				viewLeft + headerView.getMeasuredWidth(),
				b);

		descView.layout(viewLeft + headerView.getMeasuredWidth(),
				0,
				viewLeft + r,
				b);

		if (minimizeOnce) {
			minimizeOnce = false;
			descView.setAlpha(0);
			headerView.setAlpha(0);
			setAlpha(0);
			// The first layout after show starts a slide toward the minimized side and then
			// schedules a maximize 250 ms later.
			minimize();
			setAlpha(1);
			headerView.setAlpha(1);
			descView.setAlpha(1);

			SleepForAWhileAndMaximize asyncTaskMaximize = new SleepForAWhileAndMaximize();
			asyncTaskMaximize.execute(250);


		}
	}

	/**
	 * Sleeps on a background thread, and onPostExecute then calls maximize on the UI thread after
	 * the given number of milliseconds.
	 */
	private class SleepForAWhileAndMaximize extends AsyncTask<Integer, Void, Void> {
		@Override
		protected Void doInBackground(Integer... params) {
			try {
				Thread.sleep(params[0]);
			} catch (Exception e) {
				e.printStackTrace();
			}
			return null;
		}

		@Override
		protected void onPostExecute(Void aVoid) {
			maximize();
		}
	}

	/**
	 * Sleeps like the maximize task, then sets the panel to GONE on the UI thread.
	 */
	private class SleepForAWhileAndHide extends AsyncTask<Integer, Void, Void> {
		@Override
		protected Void doInBackground(Integer... params) {
			try {
				Thread.sleep(params[0]);
			} catch (Exception e) {
				e.printStackTrace();
			}
			return null;
		}

		@Override
		protected void onPostExecute(Void aVoid) {
			setVisibility(GONE);
		}
	}
}
