/*
 * The hidden part of an expandable row. It measures itself and reports each new height to one
 * listener, such as a LectureItem; setExpandedHeight hands a remembered height back to it as a
 * minimum.
 */
package com.elvinex.attendance.ucheckplussisulmanager.View.ExpandingListView;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.LinearLayout;

/**
 * The part of a list row that shows only while the row is expanded. It reports its height to
 * the row's item whenever that changes.
 */
public class ExpandingLayout extends LinearLayout {

    public interface OnSizeChangedListener {
        void onSizeChanged(int newHeight);
    }

    private OnSizeChangedListener sizeChangedListener;

    public ExpandingLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * Keeps the height the row's item last measured, so a recycled row opens at it at once.
     */
    public void setExpandedHeight(int expandedHeight) {
        // The -1 that a LectureItem holds before its first measure becomes 0 here, so an
        // unmeasured row gets no minimum height.
        setMinimumHeight(Math.max(expandedHeight, 0));
    }

    public void setSizeChangedListener(OnSizeChangedListener listener) {
        // Only one listener is kept. A recycled row must be given its new item here, or its
        // heights go to the item it showed before.
        sizeChangedListener = listener;
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        if (sizeChangedListener != null) {
            sizeChangedListener.onSizeChanged(h);
        }
    }
}
