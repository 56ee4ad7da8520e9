/*
 * Carries one attendance record between screens as a Parcelable. The parcel constructor and
 * writeToParcel hold the same fields in the same order, starting with the inherited viewType.
 */
package com.elvinex.attendance.ucheckplussisulmanager.VO_AttendViewingDetailItem;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * One attendance record of a lecture, as proAttendList sends it.
 */
public class AttendLectureViewingDetailItem extends AttendViewingDetailItem implements Parcelable {
    public int weekNumber;          // lecture_week
    public String startTime;        // start_time
    public String endTime;          // end_time
    public String attendState;      // attend_type: 1 attended, 2 late, 3 early leave, 4 absent, 5 rest, 6 half
    public String attendDate;       // attend_date, yyyyMMdd
    public String classNo;          // class_no
    public String objectionState;   // objection_status
    public String attendDateTime;   // attend_time, yyyyMMddHHmmss
    public String leaveDateTime;    // leave_time, yyyyMMddHHmmss

    /**
     * Leaves the ints at zero and the strings null; writeString and readString carry a null across
     * as null.
     */
    public AttendLectureViewingDetailItem() {
    }

    /**
     * Must read in exactly the order writeToParcel writes, ints with readInt and strings with
     * readString. A field added on one side only shifts every later value.
     */
    protected AttendLectureViewingDetailItem(Parcel in) {
        viewType = in.readInt();
        weekNumber = in.readInt();
        startTime = in.readString();
        endTime = in.readString();
        attendState = in.readString();
        attendDate = in.readString();
        classNo = in.readString();
        objectionState = in.readString();
        attendDateTime = in.readString();
        leaveDateTime = in.readString();
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(viewType);
        dest.writeInt(weekNumber);
        dest.writeString(startTime);
        dest.writeString(endTime);
        dest.writeString(attendState);
        dest.writeString(attendDate);
        dest.writeString(classNo);
        dest.writeString(objectionState);
        dest.writeString(attendDateTime);
        dest.writeString(leaveDateTime);
    }

    /**
     * Returns 0 because no file descriptors are written.
     */
    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * Android looks up CREATOR by this exact name when it reads the item, or an array of items,
     * back from a parcel.
     */
    public static final Creator<AttendLectureViewingDetailItem> CREATOR = new Creator<AttendLectureViewingDetailItem>() {
        @Override
        public AttendLectureViewingDetailItem createFromParcel(Parcel in) {
            return new AttendLectureViewingDetailItem(in);
        }

        @Override
        public AttendLectureViewingDetailItem[] newArray(int size) {
            return new AttendLectureViewingDetailItem[size];
        }
    };
}
