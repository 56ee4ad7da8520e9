/*
 * Shows the attendance detail for the lecture passed as LEC_ITEM, hosted in an
 * AttendanceDetailFragment. The fragment's attendance list is reloaded from a toolbar refresh item
 * and on every resume once the fragment reports ready.
 */
package com.elvinex.attendance.ucheckplussisulmanager.Activity;

import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;

import com.elvinex.attendance.ucheckplussisulmanager.R;
import com.elvinex.attendance.ucheckplussisulmanager.VO_LectureList.AttendanceLectureItem;

import unnamed.AppLog;
import unnamed.AttendanceDetailFragment;

public class ProfAttendViewingDetailActivity extends BaseFragmentActivity {
    private AttendanceDetailFragment detailFragment;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        getSupportActionBar().setTitle(getString(R.string.attendant_viewing_detail_title));
        AttendanceLectureItem lecItem = getIntent().getParcelableExtra("LEC_ITEM");
        // A missing LEC_ITEM logs and closes the screen without creating the fragment, leaving
        // detailFragment null.
        if(lecItem != null) {
            detailFragment = new AttendanceDetailFragment(lecItem);
            replaceFragment(detailFragment);
        } else {
            AppLog.info("attendanceLectureItem is null");
            finish();
        }

    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.refresh_menu_item_v2, menu);

        // Returning true makes the inflated refresh menu visible.
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if(item.getItemId() == R.id.refresh_menu_item) {
            if(detailFragment.isReady()) {
                detailFragment.loadAttendList();
            }
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onResume() {
        // The reload runs before super.onResume and is skipped until the fragment is ready, so a
        // resume before it is set up does nothing.
        if(detailFragment != null && detailFragment.isReady()) {
            detailFragment.loadAttendList();
        }
        super.onResume();
    }
}
