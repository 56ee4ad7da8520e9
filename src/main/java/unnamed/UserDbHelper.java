/*
 * Keeps two SQLite tables on the device. user_univ_list caches customer entries, and
 * user_token_list holds saved login tokens keyed by customer code and user number. Any schema
 * version change rebuilds both tables empty. Rows are written from UnivItemRegistUnivListItem
 * objects or from the LoginSession singleton, and read back as lists. Callers pass in the
 * SQLiteDatabase, and the two list readers close it when done, so any later call needs a fresh
 * handle.
 */
package unnamed;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.text.TextUtils;

import com.elvinex.attendance.ucheckplussisulmanager.R;
import com.elvinex.attendance.ucheckplussisulmanager.VO_SwitchingList.ProfSwitchingItem;
import com.elvinex.attendance.ucheckplussisulmanager.VO_SwitchingList.SwitchingItem;
import com.elvinex.attendance.ucheckplussisulmanager.VO_UnivList.UnivItemRegistUnivListItem;

import java.util.ArrayList;

public class UserDbHelper extends SQLiteOpenHelper {

    public UserDbHelper(Context context, String name, SQLiteDatabase.CursorFactory factory, int version) {
        super(context, name, factory, version);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        // Dropping before creating lets onCreate also act as a reset from onUpgrade and
        // onDowngrade, where the tables already exist; without it CREATE TABLE would fail.
        db.execSQL("DROP TABLE IF EXISTS " + "user_univ_list");
        db.execSQL("DROP TABLE IF EXISTS " + "user_token_list");

        // disable_virtual_beacon_mode_yn is declared without a type, which SQLite accepts; it and
        // the other columns not marked NOT NULL may hold null.
        String sql_user_univ_list = String.format(" CREATE TABLE %s ( _id INTEGER NOT NULL PRIMARY KEY AUTOINCREMENT, customer_code TEXT NOT NULL, customer_name TEXT NOT NULL, customer_ename TEXT NOT NULL, customer_url TEXT NOT NULL, mobile_open_yn TEXT, customer_contacts TEXT, home_url TEXT, kakao_pf_yn TEXT, kakao_pf_url TEXT, fingerprint_use_yn TEXT, authcode_use_yn TEXT, disable_virtual_beacon_mode_yn);", "user_univ_list");
        db.execSQL(sql_user_univ_list);

        String sql_user_token_list = String.format(" CREATE TABLE %s ( _id INTEGER NOT NULL PRIMARY KEY AUTOINCREMENT, user_no TEXT NOT NULL, user_name TEXT NOT NULL, role TEXT NOT NULL, token TEXT NOT NULL, customer_code TEXT NOT NULL, customer_name TEXT NOT NULL, customer_ename TEXT NOT NULL, customer_url TEXT NOT NULL, user_id TEXT NOT NULL, home_url TEXT);", "user_token_list");
        db.execSQL(sql_user_token_list);
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // Any version change, up or down, discards all cached customers and saved tokens instead
        // of migrating them.
        onCreate(db);
    }

    @Override
    public void onDowngrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        onCreate(db);
    }

    /**
     * Adds one row per call with no duplicate check, so inserting the same customer code twice
     * yields two rows with different _id values. Returns false on null arguments, on a logged
     * exception, or when insert reports -1, for example when a null code, name, English name or
     * server URL breaks a NOT NULL constraint.
     */
    public boolean insertUnivItem(SQLiteDatabase db, UnivItemRegistUnivListItem item) {
        if (db == null) return false;
        if (item == null) return false;
        long result = 0;

        try {
            ContentValues values = new ContentValues();
            String CUSTOMER_CODE = item.univCode;                              /* 고객사 코드 */
            String CUSTOMER_NAME = item.name;                              /* 고객사명 */
            String CUSTOMER_ENAME = item.engName;                             /* 고객사 영명 */
            String CUSTOMER_URL = item.serverUrl;                               /* 고객사 url */
            String MOBILE_OPEN_YN = item.mobileOpenYn;                             /* 모바일오픈 여부 flag */
            String CUSTOMER_CONTACTS = item.contacts;                          /* 고객사 연락처 정보 */
            String HOME_URL = item.homeUrl;                                   /* 고객사 홈페이지 */
            String KAKAO_PF_YN = item.kakaoPfYn;                                /* 카카오 플러그인 사용 여부 */
            String KAKAO_PF_URL = item.kakaoPfUrl;                               /* 카카오톡 플러그인 주소 */
            String FINGERPRINT_USE_YN = item.fingerprintUse;                         /* 지문인식 사용여부 */
            String AUTHCODE_USE_YN = item.authcodeUse;                            /* 인증코드 사용여부 */
            String DISABLE_VIRTUAL_BEACON_MODE_YN = item.disableBeacon;             /* 가상 비콘 모드 차단여부 */
            values.put("customer_code", CUSTOMER_CODE);
            values.put("customer_name", CUSTOMER_NAME);
            values.put("customer_ename", CUSTOMER_ENAME);
            values.put("customer_url", CUSTOMER_URL);
            values.put("mobile_open_yn", MOBILE_OPEN_YN);
            values.put("customer_contacts", CUSTOMER_CONTACTS);
            values.put("home_url", HOME_URL);
            values.put("kakao_pf_yn", KAKAO_PF_YN);
            values.put("kakao_pf_url", KAKAO_PF_URL);
            values.put("fingerprint_use_yn", FINGERPRINT_USE_YN);
            values.put("authcode_use_yn", AUTHCODE_USE_YN);
            values.put("disable_virtual_beacon_mode_yn", DISABLE_VIRTUAL_BEACON_MODE_YN);
            result = db.insert("user_univ_list", null, values);
        } catch(Exception e) {
            AppLog.error("SQLite 데이터 Insert실패 : " + e.getMessage());
            return false;
        }

        if (result != -1) return true;
        else return false;
    }

    public ArrayList<UnivItemRegistUnivListItem> getUnivItems(SQLiteDatabase db, Context context) {
        ArrayList<UnivItemRegistUnivListItem> items = new ArrayList<>();
        // 첫 항목은 "고객사 선택" 안내 항목
        UnivItemRegistUnivListItem select_customer = new UnivItemRegistUnivListItem();
        // The placeholder can be told apart by its null univCode and has no other fields set; the
        // stored rows follow it.
        select_customer.univCode = null;
        select_customer.name = context.getString(R.string.select_a_customer);
        items.add(select_customer);

        try {
            Cursor cursor = db.rawQuery(String.format("SELECT DISTINCT * FROM %s ", "user_univ_list"), null);
            while (cursor.moveToNext()) {
                UnivItemRegistUnivListItem item = new UnivItemRegistUnivListItem();
                item.univCode = cursor.getString(cursor.getColumnIndex("customer_code"));
                item.name = cursor.getString(cursor.getColumnIndex("customer_name"));
                item.engName = cursor.getString(cursor.getColumnIndex("customer_ename"));
                item.serverUrl = cursor.getString(cursor.getColumnIndex("customer_url"));
                item.mobileOpenYn = cursor.getString(cursor.getColumnIndex("mobile_open_yn"));
                item.contacts = cursor.getString(cursor.getColumnIndex("customer_contacts"));
                item.homeUrl = cursor.getString(cursor.getColumnIndex("home_url"));
                item.kakaoPfYn = cursor.getString(cursor.getColumnIndex("kakao_pf_yn"));
                item.kakaoPfUrl = cursor.getString(cursor.getColumnIndex("kakao_pf_url"));
                item.fingerprintUse = cursor.getString(cursor.getColumnIndex("fingerprint_use_yn"));
                item.authcodeUse = cursor.getString(cursor.getColumnIndex("authcode_use_yn"));
                item.disableBeacon = cursor.getString(cursor.getColumnIndex("disable_virtual_beacon_mode_yn"));
                items.add(item);
            }
            if (cursor != null) {
                cursor.close();
            }
            // Closing db here ends the caller's handle, so passing the same db to another method
            // afterwards would throw. On an exception the returned list holds the placeholder and
            // any rows read before the error.
            db.close();
        } catch (Exception e) {
            AppLog.error("getUnivDataFromSQLite error : "  + e.getMessage());
        }
        return items;
    }
    public ArrayList<SwitchingItem> getSwitchingItems(SQLiteDatabase db, Context context) {
        ArrayList<SwitchingItem> items = new ArrayList<>();

        try {
            Cursor cursor = db.rawQuery(String.format("SELECT DISTINCT * FROM %s ", "user_token_list"), null);
            while (cursor.moveToNext()) {
                // Every stored token row comes back as a ProfSwitchingItem with type 0, and there
                // is no placeholder, so an empty table gives an empty list.
                ProfSwitchingItem item = new ProfSwitchingItem();
                item.type = 0;
                item.loginToken = cursor.getString(cursor.getColumnIndex("token"));
                item.userId = cursor.getString(cursor.getColumnIndex("user_id"));
                item.userName = cursor.getString(cursor.getColumnIndex("user_name"));
                item.role = cursor.getString(cursor.getColumnIndex("role"));
                item.userNo = cursor.getString(cursor.getColumnIndex("user_no"));
                item.customerCode = cursor.getString(cursor.getColumnIndex("customer_code"));
                item.customerName = cursor.getString(cursor.getColumnIndex("customer_name"));
                item.customerEName = cursor.getString(cursor.getColumnIndex("customer_ename"));
                item.customerUrl = cursor.getString(cursor.getColumnIndex("customer_url"));
                item.homeUrl = cursor.getString(cursor.getColumnIndex("home_url"));
                items.add(item);
            }
            if (cursor != null) {
                cursor.close();
            }
            // As in getUnivItems, the db passed in is closed after reading.
            db.close();
        } catch (Exception e) {
            AppLog.error("getUnivDataFromSQLite error : "  + e.getMessage());
        }
        return items;
    }

    /**
     * Matches rows by the session's customer code and user number. With exactly one match it
     * writes the token argument and the session's user fields over that row. With none or several
     * it falls back to insertUserToken, which stores the session's login token instead of the
     * token argument and first removes all matching rows. It returns true in both branches, even
     * when insertUserToken returned false.
     */
    public boolean updateToken(SQLiteDatabase db, String token) {
        if (db == null) return false;
        if (LoginSession.getInstance() == null) return false;

        try {
            LoginSession userSession = LoginSession.getInstance();
            String tableName = "user_token_list";

            String selectSQL = String.format("SELECT * FROM %s WHERE customer_code = ? AND user_no = ?;", tableName);
            // String.valueOf turns a null session value into the text "null", so the query then
            // matches only rows stored with that text.
            Cursor cursor = db.rawQuery(selectSQL, new String[]{String.valueOf(userSession.getCustomerCode()), String.valueOf(userSession.getUserNo())});
            int rowCount = cursor.getCount();
            cursor.close();

            if (rowCount == 1) {
                String sql = String.format("UPDATE %s SET token=?, user_name=?, user_id=?, user_no=?, role=? WHERE customer_code = ? AND user_no = ?;", "user_token_list");
                // String.valueOf(token) likewise stores a null token as "null"; user_no is
                // rewritten with the same value it is matched on.
                db.execSQL(sql, new Object[]{String.valueOf(token), userSession.getUserName(), userSession.getUserId(), userSession.getUserNo(), userSession.getRole(), userSession.getCustomerCode(), userSession.getUserNo()});
                AppLog.debug("SQLite 데이터 update성공");
            } else {
                insertUserToken(db);
            }
            return true;
        } catch (Exception e) {
            AppLog.error("SQLite 데이터 update실패 : " + e.getMessage());
            return false;
        }
    }

    /**
     * Replaces the token row for the current session: it counts rows with the same customer code
     * and user number, deletes them, then inserts one new row from the session's fields. That
     * leaves at most one row per pair only if deleteToken ran, and deleteToken does nothing when
     * either value is empty. Returns false when db or the session is missing or any step throws,
     * for instance when a NOT NULL column receives null.
     */
    public boolean insertUserToken(SQLiteDatabase db) {
        if (db == null) return false;
        if (LoginSession.getInstance() == null) return false;

        try {
            String token = LoginSession.getInstance().getLoginToken();                              /* token */
            String user_name = LoginSession.getInstance().getUserName();                       /* user_name */
            // With String.valueOf a null role is stored as the text "null" instead of failing the
            // NOT NULL constraint.
            String role = String.valueOf(LoginSession.getInstance().getRole());                /* role */
            String user_no = LoginSession.getInstance().getUserNo();                           /* user_no */
            String customer_code = LoginSession.getInstance().getCustomerCode();               /* customer_code */
            String customer_name = LoginSession.getInstance().getCustomerName();               /* customer_name */
            String customer_ename = LoginSession.getInstance().getCustomerEName();             /* customer_ename */
            String customer_url = LoginSession.getInstance().getCustomerUrl();                 /* customer_url */
            String home_url = LoginSession.getInstance().getHomeUrl();                         /* home_url */
            String user_id = LoginSession.getInstance().getUserId();                           /* user_id */

            String tableName = "user_token_list";
            String query = String.format("SELECT * FROM %s WHERE customer_code = ? AND user_no = ?;", tableName);
            Cursor cursor = db.rawQuery(query, new String[]{String.valueOf(customer_code), String.valueOf(user_no)});
            int rowCount = cursor.getCount();
            cursor.close();

            if (rowCount != 0/* 중복되는게 있으면 */) {
                deleteToken(db, customer_code, user_no);
            }
            String sql = String.format("INSERT OR REPLACE INTO %s(token, user_name, role, user_no, customer_code, customer_name, customer_ename, customer_url, home_url, user_id) values(?,?,?,?,?,?,?,?,?,?);", "user_token_list");
            db.execSQL(sql, new Object[]{token, user_name, role, user_no, customer_code, customer_name, customer_ename, customer_url, home_url, user_id});
            AppLog.debug("SQLite 데이터 Insert성공");
            return true;
        } catch (Exception e) {
            AppLog.error("SQLite 데이터 Insert실패 : " + e.getMessage());
            return false;
        }
    }

    /**
     * Deletes every token row for the given customer code and user number; both values pass
     * through AppUtil.toSqlValue before being placed inside single quotes. Returns false without
     * touching the table when db is null or either value is empty, and true otherwise; an SQL
     * error is thrown to the caller, not caught here.
     */
    public boolean deleteToken(SQLiteDatabase db, String customerCode, String userNo) {
        if (db == null || TextUtils.isEmpty(customerCode) || TextUtils.isEmpty(userNo)) return false;

        String tableName = "user_token_list";
        db.execSQL("DELETE FROM " + tableName + " WHERE customer_code='" + AppUtil.toSqlValue(customerCode) + "' AND user_no='" + AppUtil.toSqlValue(userNo) + "';");
        return true;
    }

    /**
     * 대학선택 모두 삭제
     */
    public boolean clearUnivTable(SQLiteDatabase db) {
        // Removes all rows but keeps the table, so later inserts need no onCreate; the statement
        // is logged at error level before it runs.
        if (db == null) return false;
        String tableName = "user_univ_list";
        AppLog.error("USER_UNIV_LIST_TABLE 테이블 삭제됨 : " + "DELETE FROM " + tableName + ";");
        db.execSQL("DELETE FROM " + tableName + ";");
        return true;
    }

    /**
     * 고객사 선택 토큰 모두 삭제
     */
    public boolean clearTokenTable(SQLiteDatabase db) {
        // Same as clearUnivTable but for user_token_list, removing every saved login token for all
        // customers and users.
        if (db == null) return false;
        String tableName = "user_token_list";
        AppLog.error("USER_TOKEN_LIST_TABLE 테이블 삭제됨 : " + "DELETE FROM " + tableName + ";");
        db.execSQL("DELETE FROM " + tableName + ";");
        return true;
    }
}
