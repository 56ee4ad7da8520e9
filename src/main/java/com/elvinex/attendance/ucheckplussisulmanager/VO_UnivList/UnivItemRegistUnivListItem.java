/*
 * Plain holder of one customer row. The yn columns stay as the stored text, so callers compare
 * them as strings; serverUrl is the base that request paths are appended to. Nothing is validated
 * here.
 */
package com.elvinex.attendance.ucheckplussisulmanager.VO_UnivList;

/**
 * A customer (university), one field per column of user_univ_list.
 */
public class UnivItemRegistUnivListItem extends RegistUnivListItem {
    public int selectState;
    public String univCode;         // customer_code
    public String name;             // customer_name
    public String engName;          // customer_ename
    public String serverUrl;        // customer_url
    public String mobileOpenYn;     // mobile_open_yn
    public String contacts;         // customer_contacts
    public String homeUrl;          // home_url
    public String kakaoPfYn;        // kakao_pf_yn
    public String kakaoPfUrl;       // kakao_pf_url
    public String fingerprintUse;   // fingerprint_use_yn
    public String authcodeUse;      // authcode_use_yn
    public String disableBeacon;    // disable_virtual_beacon_mode_yn
}
