/*
 * Callback that a WheelView runs with the old and new item index after its current item changes.
 */
package com.pritato.common.widget;

public interface OnWheelChangedListener {
    void onChanged(WheelView wheel, int oldValue, int newValue);
}
