/*
 * Carries one of today's lectures between screens as a Parcelable. The parcel constructor and
 * writeToParcel list the same fields in the same order: viewType first, then the three ints, then
 * the strings. The expand state and height kept by LectureItem are not written, so a copy rebuilt
 * from a parcel comes back collapsed with height -1.
 */
package com.elvinex.attendance.ucheckplussisulmanager.VO_LectureList;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * A lecture of today, as proLectureList sends it.
 */
public class AttendanceLectureItem extends LectureItem implements Parcelable {
    /**
     * ObjectionFragment sends lectureNo as "lno". classNo here is an int, while the attendance
     * record's class_no is a string.
     */
    public int lectureNo;               // lecture_no
    public int classNo;                 // class_no
    public int lectureWeek;             // lecture_week
    public String apType;               // ap_type: terminal mode D, B, S or P
    public String dayWeek;              // day_week
    public String lectureName;          // curriculum_nm
    public String lectureDate;          // lecture_date, yyyyMMdd
    public String startTime;            // start_time, HH:mm
    public String endTime;              // end_time, HH:mm
    public String roomCode;             // room_cd
    public String location;             // room_nm
    public String leaveUseFlag;         // out_check_yn
    public String useFlag;              // attend_use_yn
    public String autoAttendYn;         // auto_attend_yn
    public String macAddr01;            // mac_addr01: BLE beacons
    public String macAddr02;            // mac_addr02: classic beacons
    public String macAddr03;            // mac_addr03: classic beacons for B, S and P
    /**
     * The offsets stay as the server's text and are not checked here; they must be parsed as
     * numbers before any arithmetic.
     */
    public String attendOffsetMinus;    // attend_smin
    public String attendOffsetPlus;     // attend_emin
    public String leaveOffsetMinus;     // out_smin
    public String leaveOffsetPlus;      // out_emin
    public String lateOffset;           // later_min
    public String attendState;          // state_cd_attend
    public String middleState;          // state_cd_middle
    public String leaveState;           // state_cd_leave
    public String certState;            // state_cd_cert

    /**
     * Ints start at zero and strings at null; writeString keeps nulls, so a half-filled item still
     * parcels without loss.
     */
    public AttendanceLectureItem() {
    }

    /**
     * Reads in writeToParcel's order. Moving or adding a field on one side only shifts every later
     * value, so both lists must change together.
     */
    protected AttendanceLectureItem(Parcel in) {
        viewType = in.readInt();
        lectureNo = in.readInt();
        classNo = in.readInt();
        lectureWeek = in.readInt();
        apType = in.readString();
        dayWeek = in.readString();
        lectureName = in.readString();
        lectureDate = in.readString();
        startTime = in.readString();
        endTime = in.readString();
        roomCode = in.readString();
        location = in.readString();
        leaveUseFlag = in.readString();
        useFlag = in.readString();
        autoAttendYn = in.readString();
        macAddr01 = in.readString();
        macAddr02 = in.readString();
        macAddr03 = in.readString();
        attendOffsetMinus = in.readString();
        attendOffsetPlus = in.readString();
        leaveOffsetMinus = in.readString();
        leaveOffsetPlus = in.readString();
        lateOffset = in.readString();
        attendState = in.readString();
        middleState = in.readString();
        leaveState = in.readString();
        certState = in.readString();
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // viewType is written first so the parcel constructor can restore it before the lecture's
        // own fields.
        dest.writeInt(viewType);
        dest.writeInt(lectureNo);
        dest.writeInt(classNo);
        dest.writeInt(lectureWeek);
        dest.writeString(apType);
        dest.writeString(dayWeek);
        dest.writeString(lectureName);
        dest.writeString(lectureDate);
        dest.writeString(startTime);
        dest.writeString(endTime);
        dest.writeString(roomCode);
        dest.writeString(location);
        dest.writeString(leaveUseFlag);
        dest.writeString(useFlag);
        dest.writeString(autoAttendYn);
        dest.writeString(macAddr01);
        dest.writeString(macAddr02);
        dest.writeString(macAddr03);
        dest.writeString(attendOffsetMinus);
        dest.writeString(attendOffsetPlus);
        dest.writeString(leaveOffsetMinus);
        dest.writeString(leaveOffsetPlus);
        dest.writeString(lateOffset);
        dest.writeString(attendState);
        dest.writeString(middleState);
        dest.writeString(leaveState);
        dest.writeString(certState);
    }

    /**
     * Returns 0 because the parcel holds no file descriptors.
     */
    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * Android finds CREATOR by this exact name when it reads items, or arrays of them, back from a
     * parcel.
     */
    public static final Creator<AttendanceLectureItem> CREATOR = new Creator<AttendanceLectureItem>() {
        @Override
        public AttendanceLectureItem createFromParcel(Parcel in) {
            return new AttendanceLectureItem(in);
        }

        @Override
        public AttendanceLectureItem[] newArray(int size) {
            return new AttendanceLectureItem[size];
        }
    };
}
