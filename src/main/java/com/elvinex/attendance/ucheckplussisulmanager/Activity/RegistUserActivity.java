/*
 * Hosts user registration in a RegistUserFragment, first making sure the local institution list
 * database holds at least one entry. When the count comes back as zero, it creates the table and
 * inserts one built-in default institution, skipping the insert if that code is already present.
 * Each database method opens its own UserDbHelper on the user_univ_list database, using the
 * version from the db_version string resource, and closes it in a finally block.
 */
package com.elvinex.attendance.ucheckplussisulmanager.Activity;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;

import com.elvinex.attendance.ucheckplussisulmanager.R;
import com.elvinex.attendance.ucheckplussisulmanager.VO_UnivList.UnivItemRegistUnivListItem;

import unnamed.AppLog;
import unnamed.RegistUserFragment;
import unnamed.UserDbHelper;

public class RegistUserActivity extends BaseFragmentActivity {
    private RegistUserFragment userFragment;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        getSupportActionBar().setTitle(getString(R.string.reg_user_title_tag));
        // countUniv also returns 0 when the query throws, for example when the table does not
        // exist yet, so that case seeds the table too.
        if(countUniv() <= 0) {
            createUnivTable();
            UnivItemRegistUnivListItem univItem = new UnivItemRegistUnivListItem();
            univItem.type = 1;
            univItem.univCode = "KALIS";
            univItem.name = "예시기관";
            univItem.serverUrl = "https://portal.example/sac";
            univItem.engName = "Example Training Center";
            univItem.mobileOpenYn = "Y";
            univItem.contacts = "0000-0000";
            univItem.homeUrl = "https://portal.example";
            insertUniv(univItem);
        }
        userFragment = new RegistUserFragment();
        replaceFragment(userFragment);
    }

    // 대학 목록 테이블을 생성한다.
    private void createUnivTable() {
        // Calls the helper's onCreate directly on the writable database, so the table setup runs
        // even if the database file already existed; any exception is swallowed.
        UserDbHelper helper = new UserDbHelper(this, "user_univ_list", null, Integer.parseInt(getString(R.string.db_version)));
        try {
            SQLiteDatabase db = helper.getWritableDatabase();
            helper.onCreate(db);
            db.close();
        } catch (Exception e) {
        } finally {
            helper.close();
        }

    }

    private boolean insertUniv(UnivItemRegistUnivListItem item) {
        UserDbHelper helper = new UserDbHelper(getContext(), "user_univ_list", null, Integer.parseInt(getString(R.string.db_version)));
        boolean result = false;
        // Skips the insert when a row with customer_code equal to item.univCode exists, so seeding twice
        // adds no duplicate.
        if(countUnivByCode(item.univCode) == 0) {
            try {
                SQLiteDatabase db = helper.getWritableDatabase();
                result = helper.insertUnivItem(db, item);
                db.close();
            } catch (Exception e) {
                AppLog.info("insert univ data error : " + e.getMessage());
            } finally {
                helper.close();
            }
        } else {
            // The count is queried again just for this log message.
            AppLog.info("이미 등록된 대학. : " + countUnivByCode(item.univCode));
        }
        return result;
    }

    private int countUnivByCode(String univCode) {
        int rowCount = 0;
        UserDbHelper helper = new UserDbHelper(getContext(), "user_univ_list", null, Integer.parseInt(getString(R.string.db_version)));
        try {
            SQLiteDatabase db = helper.getReadableDatabase();
            // univCode is bound through the ? placeholder rather than concatenated into the SQL.
            // The matching cursor's row count is the result, and any exception leaves it at 0.
            Cursor c = db.rawQuery("SELECT * FROM " + "user_univ_list" + " WHERE customer_code=?;", new String[]{univCode});
            c.moveToFirst();
            rowCount = c.getCount();
            c.close();
            db.close();
        } catch (Exception e) {
        } finally {
            helper.close();
        }
        return rowCount;
    }
    private int countUniv() {
        UserDbHelper helper = new UserDbHelper(getContext(), "user_univ_list", null, Integer.parseInt(getString(R.string.db_version)));
        int rowCount = 0;
        try {
            SQLiteDatabase db = helper.getReadableDatabase();
            Cursor c = db.rawQuery("SELECT * FROM " + "user_univ_list" + ";", null);
            c.moveToFirst();
            rowCount = c.getCount();
            c.close();
            db.close();
        } catch (Exception e) {
        } finally {
            helper.close();
        }
        return rowCount;
    }

    @Override
    public void onResume() {
        super.onResume();

        // Reloads the institution list on each resume once the fragment reports ready; before
        // that, nothing is loaded here.
        if(userFragment != null && userFragment.isReady()) {
            userFragment.loadUnivList();
        }
    }
}
