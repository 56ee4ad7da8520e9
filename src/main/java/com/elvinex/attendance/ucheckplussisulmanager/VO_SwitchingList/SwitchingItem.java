/*
 * Base of the account list rows, which are told apart by type alone.
 */
package com.elvinex.attendance.ucheckplussisulmanager.VO_SwitchingList;

/**
 * A row of the account list; type 0 is an account.
 */
public class SwitchingItem {
    public int type;
}
