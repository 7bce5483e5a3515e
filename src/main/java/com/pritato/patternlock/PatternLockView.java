/*
 * Collects a 3x3 unlock pattern by touch. A down starts a new pattern, each move adds a dot the
 * first time the finger enters its circle, and an up hands the pattern to the listener if it has
 * at least MIN_DOTS dots or reports it as short. Dots are the digits 0 to 8 in row order, so a
 * pattern is a string of distinct digits. markError shows the pattern in red and schedules mClear,
 * and clearPassword or any new touch cancels that pending clear.
 */
package com.pritato.patternlock;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

/* A 3x3 grid of dots; a drag joins them and the pattern is the joined indices in order, e.g. "0125". */
public class PatternLockView extends View {

	public interface PatternLockEventListener {
		public void onComplete(String password);
		public void onShortPattern();
		public void onDrawingPattern();
	}

	private static final int MIN_DOTS = 4;

	private PatternLockEventListener mListener;
	private final StringBuilder mPattern = new StringBuilder();
	private final Paint mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private boolean mDrawing;
	private boolean mError;
	private float mX, mY;
	private final Runnable mClear = new Runnable() {
		@Override
		public void run() {
			clearPassword();
		}
	};

	public PatternLockView(Context context, AttributeSet attrs) {
		super(context, attrs);
		mPaint.setStrokeWidth(8);
	}

	public void setPatternLockEventListener(PatternLockEventListener listener) {
		mListener = listener;
	}

	/* Clears the pattern and takes a new one. */
	public void clearPassword() {
		// Drops a pending delayed clear so it cannot wipe a pattern drawn after this call.
		removeCallbacks(mClear);
		mPattern.setLength(0);
		mDrawing = false;
		mError = false;
		// Re-enables touches, since onTouchEvent ignores events while the view is disabled.
		setEnabled(true);
		invalidate();
	}

	/* Shows the pattern in the error colour, then clears it after ms. */
	public void markError(long ms) {
		mError = true;
		invalidate();
		removeCallbacks(mClear);
		// Removing first keeps only one clear pending, so two quick errors clear once, ms after
		// the second.
		postDelayed(mClear, ms);
	}

	private float centerX(int i) {
		// The column is i % 3 and the row is i / 3, so dot 5 centres at 2.5/3 of the width and
		// 1.5/3 of the height.
		return (i % 3 + 0.5f) * getWidth() / 3;
	}

	private float centerY(int i) {
		return (i / 3 + 0.5f) * getHeight() / 3;
	}

	private void hit(float x, float y) {
		int col = (int) (x * 3 / getWidth());
		int row = (int) (y * 3 / getHeight());
		// Touches outside the view are dropped; the x and y checks are needed because (int)
		// truncates -0.5 to 0.
		if (x < 0 || y < 0 || col > 2 || row > 2) return;
		int i = row * 3 + col;
		float dx = x - centerX(i), dy = y - centerY(i);
		// The hit radius is a ninth of the shorter side: a 300x300 view gives 33.3 px around each
		// centre, a third of its 100 px cell.
		float r = Math.min(getWidth(), getHeight()) / 9f;
		char c = (char) ('0' + i);
		// A dot already in the pattern is never added again, so no digit repeats.
		if (dx * dx + dy * dy <= r * r && mPattern.indexOf(String.valueOf(c)) < 0) {
			mPattern.append(c);
		}
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		if (!isEnabled()) return false;
		mX = event.getX();
		mY = event.getY();
		switch (event.getActionMasked()) {
		case MotionEvent.ACTION_DOWN:
			removeCallbacks(mClear);
			// A new touch drops any error pattern still shown and its pending clear.
			mPattern.setLength(0);
			mError = false;
			mDrawing = true;
			if (mListener != null) mListener.onDrawingPattern();
			hit(mX, mY);
			break;
		case MotionEvent.ACTION_MOVE:
			if (mDrawing) hit(mX, mY);
			break;
		case MotionEvent.ACTION_UP:
			if (!mDrawing) break;
			mDrawing = false;
			String pattern = mPattern.toString();
			// "012" is short and discarded, while "0125" reaches onComplete.
			if (pattern.length() < MIN_DOTS) {
				mPattern.setLength(0);
				if (mListener != null) mListener.onShortPattern();
			} else if (mListener != null) {
				mListener.onComplete(pattern);
			}
			break;
		case MotionEvent.ACTION_CANCEL:
			mDrawing = false;
			mPattern.setLength(0);
			break;
		}
		invalidate();
		return true;
	}

	@Override
	protected void onDraw(Canvas canvas) {
		int color = mError ? Color.RED : Color.rgb(0x33, 0x99, 0xff);
		// Dots are drawn with a radius of a 24th of the shorter side, and 1.5 times that once
		// joined.
		float r = Math.min(getWidth(), getHeight()) / 24f;
		for (int i = 0; i < 9; i++) {
			boolean on = mPattern.indexOf(String.valueOf((char) ('0' + i))) >= 0;
			mPaint.setColor(on ? color : Color.GRAY);
			canvas.drawCircle(centerX(i), centerY(i), on ? r * 1.5f : r, mPaint);
		}
		mPaint.setColor(color);
		int last = -1;
		for (int k = 0; k < mPattern.length(); k++) {
			int i = mPattern.charAt(k) - '0';
			if (last >= 0) canvas.drawLine(centerX(last), centerY(last), centerX(i), centerY(i), mPaint);
			last = i;
		}
		// While drawing, a line follows the finger from the last joined dot.
		if (mDrawing && last >= 0) canvas.drawLine(centerX(last), centerY(last), mX, mY, mPaint);
	}
}
