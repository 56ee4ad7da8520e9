/*
 * Plain holder for one scanned beacon. rssi is text and must be parsed to an int before
 * AppUtil.getRssiIconRes can take it.
 */
package com.elvinex.attendance.ucheckplussisulmanager.VO_BeaconScan;

/**
 * A scanned beacon: its local name and signal strength in dBm.
 */
public class BeaconScanListItem extends BeaconScanItem {
    public String localName;
    public String rssi;
}
