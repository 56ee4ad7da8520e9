/*
 * Plain holder of one stored account. Every value is kept as text, and none is checked or parsed
 * here.
 */
package com.elvinex.attendance.ucheckplussisulmanager.VO_SwitchingList;

/**
 * A stored professor account, one field per column of user_token_list.
 */
public class ProfSwitchingItem extends SwitchingItem {
    public String loginToken;
    public String userId;
    public String userName;
    public String role;
    public String userNo;
    public String customerCode;
    public String customerName;
    public String customerEName;
    public String customerUrl;
    public String homeUrl;
}
