/*
 * Draws a vertical number picker of mVisibleItems rows, with the current item in black in the
 * highlighted middle row, its neighbours in grey above and below, and an optional label beside the
 * current value. Items come from a NumericWheelAdapter by index. setCurrentItem wraps the index
 * when the wheel is cyclic, clamps it otherwise, and tells every listener only when the index
 * changes. Touch drags are turned into whole-row steps that go through setCurrentItem, so
 * listeners see each step.
 */
package com.pritato.common.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import java.util.ArrayList;
import java.util.List;

/*
 * A wheel of numbers: the current item sits in the marked middle row, a vertical
 * drag moves it one item per row height.
 */
public class WheelView extends View {
    private final List<OnWheelChangedListener> mListeners = new ArrayList<OnWheelChangedListener>();
    private final Paint mTextPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint mLabelPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint mMarkPaint = new Paint();
    private NumericWheelAdapter mAdapter;
    private String mLabel;
    private boolean mCyclic;
    /**
     * Row count for both measuring and drawing; an odd value centres the current item, for example
     * 5 gives 2 rows on each side.
     */
    private int mVisibleItems = 5;
    private int mCurrentItem;
    private float mLastY;

    public WheelView(Context context, AttributeSet attrs) {
        super(context, attrs);
        float density = getResources().getDisplayMetrics().density;
        // Text sizes are given in density-independent units and scaled to pixels.
        mTextPaint.setTextSize(24 * density);
        mTextPaint.setTextAlign(Paint.Align.CENTER);
        mLabelPaint.setTextSize(16 * density);
        mMarkPaint.setColor(0x3033B5E5);
    }

    public void setAdapter(NumericWheelAdapter adapter) {
        mAdapter = adapter;
        invalidate();
    }

    public void setLabel(String label) {
        mLabel = label;
        invalidate();
    }

    public void setCyclic(boolean cyclic) {
        mCyclic = cyclic;
        invalidate();
    }

    public void setVisibleItems(int count) {
        mVisibleItems = count;
        requestLayout();
    }

    public int getCurrentItem() {
        return mCurrentItem;
    }

    public void addChangingListener(OnWheelChangedListener listener) {
        mListeners.add(listener);
    }

    public void setCurrentItem(int index) {
        int count = mAdapter == null ? 0 : mAdapter.getItemsCount();
        if (count == 0) {
            return;
        }
        if (mCyclic) {
            // Wraps negatives too: with 12 items, -1 becomes (-1 % 12 + 12) % 12 = 11, and 13
            // becomes 1.
            index = (index % count + count) % count;
        } else {
            // Clamps to 0..count-1, so -3 gives 0 and any index past the end gives the last item.
            index = Math.max(0, Math.min(count - 1, index));
        }
        // An unchanged index neither redraws nor notifies, so setting the current value again
        // fires no listener.
        if (index != mCurrentItem) {
            int old = mCurrentItem;
            mCurrentItem = index;
            invalidate();
            for (OnWheelChangedListener listener : mListeners) {
                listener.onChanged(this, old, index);
            }
        }
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // Asks for twice the text size per row, times the visible rows, as far as the parent's
        // height spec allows.
        int rowHeight = (int) (mTextPaint.getTextSize() * 2);
        setMeasuredDimension(getDefaultSize(getSuggestedMinimumWidth(), widthMeasureSpec),
                resolveSize(rowHeight * mVisibleItems, heightMeasureSpec));
    }

    @Override
    protected void onDraw(Canvas canvas) {
        int count = mAdapter == null ? 0 : mAdapter.getItemsCount();
        if (count == 0) {
            return;
        }
        // Row height comes from the actual height, which may differ from the measured request.
        int rowHeight = getHeight() / mVisibleItems;
        int half = mVisibleItems / 2;
        float x = getWidth() / 2f;
        // Centres the text's ascent-to-descent box in the row; ascent is negative, so the baseline
        // lands below the row's middle.
        float textOffset = rowHeight / 2f - (mTextPaint.ascent() + mTextPaint.descent()) / 2;

        canvas.drawRect(0, half * rowHeight, getWidth(), (half + 1) * rowHeight, mMarkPaint);
        // With 5 visible items, i runs from -2 to 2 and is drawn in row i+half; out-of-range
        // neighbours leave their row blank unless the wheel is cyclic.
        for (int i = -half; i <= half; i++) {
            int index = mCurrentItem + i;
            if (mCyclic) {
                index = (index % count + count) % count;
            } else if (index < 0 || index >= count) {
                continue;
            }
            mTextPaint.setColor(i == 0 ? Color.BLACK : Color.GRAY);
            canvas.drawText(mAdapter.getItem(index), x, (i + half) * rowHeight + textOffset, mTextPaint);
        }
        if (mLabel != null) {
            // Placed 8 pixels to the right of the current value's text, whose width is measured
            // with the text paint.
            float labelX = x + mTextPaint.measureText(mAdapter.getItem(mCurrentItem)) / 2 + 8;
            canvas.drawText(mLabel, labelX, half * rowHeight + textOffset, mLabelPaint);
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Returns true for every event so the view keeps receiving the rest of the gesture.
        int rowHeight = getHeight() / mVisibleItems;
        if (event.getAction() == MotionEvent.ACTION_DOWN) {
            mLastY = event.getY();
        } else if (event.getAction() == MotionEvent.ACTION_MOVE && rowHeight > 0) {
            // Dragging up brings the following items into the middle row.
            int rows = (int) ((mLastY - event.getY()) / rowHeight);
            if (rows != 0) {
                // Keeps the leftover fraction of a row so slow drags still add up: rowHeight 40
                // and a 100 px drag give 2 rows, with 20 px carried over.
                mLastY -= rows * rowHeight;
                setCurrentItem(mCurrentItem + rows);
            }
        }
        return true;
    }
}
