/*
 * Hosts the objection screen for one attendance record. It reads the lecture item, the detail item
 * and a cascade flag from the launching intent, hands them to an ObjectionFragment, and forwards
 * attachment results back to that fragment.
 */
package com.elvinex.attendance.ucheckplussisulmanager.Activity;

import android.content.Intent;
import android.os.Bundle;
import android.widget.Toast;

import com.elvinex.attendance.ucheckplussisulmanager.R;
import com.elvinex.attendance.ucheckplussisulmanager.VO_AttendViewingDetailItem.AttendLectureViewingDetailItem;
import com.elvinex.attendance.ucheckplussisulmanager.VO_LectureList.AttendanceLectureItem;

import unnamed.ObjectionFragment;

public class ObjectionActivity extends BaseFragmentActivity {
    private ObjectionFragment objectionFragment;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        getSupportActionBar().setTitle(getString(R.string.menu_objection));

        // LEC_ITEM and LEC_DETAIL_ITEM are both required; OBJECTION_CASCADE_FLAG defaults to false
        // when absent.
        AttendanceLectureItem attendanceLectureItem = getIntent().getParcelableExtra("LEC_ITEM");
        AttendLectureViewingDetailItem attendLectureViewingDetailItem = getIntent().getParcelableExtra("LEC_DETAIL_ITEM");
        boolean cascadeObjection = getIntent().getBooleanExtra("OBJECTION_CASCADE_FLAG", false);

        // Without either item no fragment is created: a short toast is shown, and the return stops
        // onCreate right after finish(), leaving objectionFragment null.
        if (attendanceLectureItem == null || attendLectureViewingDetailItem == null) {
            Toast.makeText(getContext(), getString(R.string.no_data), Toast.LENGTH_SHORT).show();
            finish();
            return;
        }
        objectionFragment = new ObjectionFragment(attendanceLectureItem, attendLectureViewingDetailItem, cascadeObjection);
        replaceFragment(objectionFragment);
    }

    /**
     * Results with other request codes or a non-OK result are dropped after the super call;
     * objectionFragment is null when onCreate exited early.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Only ATTACH_REQUEST_CODE with RESULT_OK reaches the fragment, and only once it reports
        // isReady().
        if(requestCode == ObjectionFragment.ATTACH_REQUEST_CODE && resultCode == RESULT_OK
                && objectionFragment != null && objectionFragment.isReady()) {
            objectionFragment.handleResult(data);
        }
    }

    @Override
    public void onResume() {
        super.onResume();
    }
}
