/*
 * One entry of the reason spinner. ObjectionFragment sends code as reason_cd and treats an empty
 * code as no reason chosen.
 */
package com.elvinex.attendance.ucheckplussisulmanager.VO_ObjectionCode;

/**
 * An objection reason: the code sent to the server and the name shown.
 */
public class ObjectionReasonSpinnerItem {
    public String code;
    public String name;

    public ObjectionReasonSpinnerItem(String code, String name) {
        this.code = code;
        this.name = name;
    }
}
