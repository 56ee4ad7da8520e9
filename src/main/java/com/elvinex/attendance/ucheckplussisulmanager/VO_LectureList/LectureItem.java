/*
 * Base of the lecture list rows. It also receives its ExpandingLayout's size reports, so the last
 * measured height stays with the item rather than with the recycled view.
 */
package com.elvinex.attendance.ucheckplussisulmanager.VO_LectureList;

import android.view.ViewGroup;

import com.elvinex.attendance.ucheckplussisulmanager.View.ExpandingListView.ExpandingLayout;

/**
 * A row of the lecture list; viewType 0 is a lecture. It keeps whether its row is expanded and
 * the height its expanding part last had.
 */
public class LectureItem implements ExpandingLayout.OnSizeChangedListener {
    public int viewType;
    private boolean expanded;
    /**
     * -1 means not yet measured; ExpandingLayout.setExpandedHeight treats it as 0.
     */
    private int expandedHeight = -1;

    public boolean isExpanded() {
        return expanded;
    }

    public void setExpanded(boolean expanded) {
        this.expanded = expanded;
    }

    public int getExpandedHeight() {
        return expandedHeight;
    }

    /**
     * Always WRAP_CONTENT in this class.
     */
    public int getCheckLayoutHeight() {
        return ViewGroup.LayoutParams.WRAP_CONTENT;
    }

    @Override
    public void onSizeChanged(int newHeight) {
        expandedHeight = newHeight;
    }
}
