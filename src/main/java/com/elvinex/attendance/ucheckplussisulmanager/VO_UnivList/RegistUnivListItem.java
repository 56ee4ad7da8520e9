/*
 * Base of the customer list rows, which are told apart by type alone.
 */
package com.elvinex.attendance.ucheckplussisulmanager.VO_UnivList;

/**
 * A row of the customer list; type 0 is a customer.
 */
public class RegistUnivListItem {
    public int type;
}
