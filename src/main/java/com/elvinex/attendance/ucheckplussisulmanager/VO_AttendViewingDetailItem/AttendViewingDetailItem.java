/*
 * Base of the detail rows; subclasses add their fields to this one viewType.
 */
package com.elvinex.attendance.ucheckplussisulmanager.VO_AttendViewingDetailItem;

/**
 * A row of the attendance detail list; viewType 0 is a record.
 */
public class AttendViewingDetailItem {
    public int viewType;
}
