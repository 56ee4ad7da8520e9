/*
 * Base of the beacon list rows, which are told apart by viewType alone.
 */
package com.elvinex.attendance.ucheckplussisulmanager.VO_BeaconScan;

/**
 * A row of the beacon list; viewType 0 is a beacon.
 */
public class BeaconScanItem {
    public int viewType;
}
