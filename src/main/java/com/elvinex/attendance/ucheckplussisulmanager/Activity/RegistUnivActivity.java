/*
 * Hosts the institution registration screen in a RegistUnivFragment and offers a toolbar refresh
 * item that asks the fragment to refresh.
 */
package com.elvinex.attendance.ucheckplussisulmanager.Activity;

import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;

import com.elvinex.attendance.ucheckplussisulmanager.R;

import unnamed.RegistUnivFragment;

public class RegistUnivActivity extends BaseFragmentActivity {
    private RegistUnivFragment univFragment;
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        getSupportActionBar().setTitle(getString(R.string.reg_univ_title_tag));
        univFragment = new RegistUnivFragment();
        replaceFragment(univFragment);

    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.refresh_menu_item_v2, menu);

        // Returning true makes the refresh menu visible.
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The refresh only runs once the fragment reports ready; the item is then still passed to
        // the superclass handler.
        if(item.getItemId() == R.id.refresh_menu_item) {
            if(univFragment.isReady()) {
                univFragment.refresh();
            }
        }
        return super.onOptionsItemSelected(item);
    }

}
