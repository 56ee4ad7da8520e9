/*
 * Hosts the BLE advertising screen. After the base activity sets up the toolbar and container, it
 * sets the screen title and places one BleAdvertiseFragment in the main container.
 */
package com.elvinex.attendance.ucheckplussisulmanager.Activity;

import android.os.Bundle;

import com.elvinex.attendance.ucheckplussisulmanager.R;

import unnamed.BleAdvertiseFragment;

public class BLEAdvertiseModeActivity extends BaseFragmentActivity {
    private BleAdvertiseFragment beaconFragment;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        getSupportActionBar().setTitle(getString(R.string.beacon_mode_tag));
        beaconFragment = new BleAdvertiseFragment();
        replaceFragment(beaconFragment);
    }
}
