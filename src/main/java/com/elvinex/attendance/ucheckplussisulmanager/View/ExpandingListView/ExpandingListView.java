/*
 * A tap on a row toggles the expanded flag stored in that row's LectureItem and asks the adapter
 * to redraw. The flag, not the view, therefore decides whether a row is open after scrolling or
 * recycling.
 */
package com.elvinex.attendance.ucheckplussisulmanager.View.ExpandingListView;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListView;

import com.elvinex.attendance.ucheckplussisulmanager.VO_LectureList.LectureItem;

/**
 * A list whose rows expand on tap: a tap flips the tapped item's expand state and the adapter
 * draws the row again, showing or hiding its ExpandingLayout.
 */
public class ExpandingListView extends ListView {

    public ExpandingListView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOnItemClickListener(new OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                Object item = getItemAtPosition(position);
                // Taps on rows whose item is not a LectureItem do nothing.
                if (item instanceof LectureItem) {
                    LectureItem lectureItem = (LectureItem) item;
                    // The flag flips first, then notifyDataSetChanged rebinds the visible rows.
                    // The cast needs getAdapter to return a BaseAdapter.
                    lectureItem.setExpanded(!lectureItem.isExpanded());
                    ((BaseAdapter) getAdapter()).notifyDataSetChanged();
                }
            }
        });
    }
}
