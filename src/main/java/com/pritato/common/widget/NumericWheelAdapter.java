/*
 * Supplies a wheel's items as the numbers from min to max in fixed steps, each formatted with a
 * format string.
 */
package com.pritato.common.widget;

public class NumericWheelAdapter {
    private final int mMin;
    private final int mMax;
    private final String mFormat;
    private final int mStep;

    public NumericWheelAdapter(int min, int max) {
        this(min, max, "%d", 1);
    }

    public NumericWheelAdapter(int min, int max, String format, int step) {
        mMin = min;
        mMax = max;
        mFormat = format;
        mStep = step;
    }

    public int getItemsCount() {
        // Integer division drops a partial last step: min 0, max 59, step 5 gives 59/5+1 = 12
        // items, 0 to 55.
        return (mMax - mMin) / mStep + 1;
    }

    public String getItem(int index) {
        return String.format(mFormat, mMin + index * mStep);
    }
}
