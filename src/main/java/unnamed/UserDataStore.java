/*
 * Persists the user's profile and app options in the private SharedPreferences file named
 * UserData, so they survive restarts, unlike the in-memory LoginSession. Each getter reads one
 * string key and returns null when it was never set, except the notice list, which defaults to
 * empty. Each setter writes with apply, which updates the in-memory preferences at once and writes
 * to disk in the background. getInstance reuses one object but reloads the preferences from the
 * passed Context on every call.
 */
package unnamed;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;

import java.util.Arrays;

public class UserDataStore {

    private static UserDataStore instance;

    private SharedPreferences preferences;

    private UserDataStore() {
    }

    public static UserDataStore getInstance(Context context) {
        if (instance == null) instance = new UserDataStore();
        instance.preferences = context.getSharedPreferences("UserData", Context.MODE_PRIVATE);
        return instance;
    }

    public String getToken() {
        return preferences.getString("Token", null);
    }

    public void setToken(String token) {
        preferences.edit().putString("Token", token).apply();
    }

    public String getHomeUrl(){
        return preferences.getString("HomeUrl", null);
    }

    public void setHomeUrl(String homeUrl){
        preferences.edit().putString("HomeUrl", homeUrl).apply();
    }

    public String getRole() {
        return preferences.getString("Role", null);
    }

    public void setRole(String role) {
        preferences.edit().putString("Role", role).apply();
    }

    public String getUserId(){
        return preferences.getString("UserID", null);
    }

    public void setUserId(String id) {
        preferences.edit().putString("UserID", id).apply();
    }

    public String getUserNo() {
        return preferences.getString("UserNo", null);
    }

    public void setUserNo(String no) {
        preferences.edit().putString("UserNo", no).apply();
    }

    public String getUserName() {
        return preferences.getString("UserName", null);
    }

    public void setUserName(String name) {
        preferences.edit().putString("UserName", name).apply();
    }

    /**
     * Lookups match this key string exactly, so changing it would make tokens already saved under
     * the current key unreadable.
     */
    public String getServerSavedGcmToken() {
        return preferences.getString("ServerSavedGCDRegistrationToken", null);
    }

    public void setServerSavedGcmToken(String gcmToken) {
        preferences.edit().putString("ServerSavedGCDRegistrationToken", gcmToken).apply();
    }


    public void setCustomerCode(String customerCode){
        preferences.edit().putString("CustomerCode", customerCode).apply();
    }

    public String getCustomerCode(){
        return preferences.getString("CustomerCode", null);
    }

    public void setCustomerName(String customerName){
        preferences.edit().putString("CustomerName", customerName).apply();
    }

    public String getCustomerName(){
        return preferences.getString("CustomerName", null);
    }

    public void setCustomerEName(String customerEName){
        preferences.edit().putString("CustomerEName", customerEName).apply();
    }

    public String getCustomerEName(){
        return preferences.getString("CustomerEName", null);
    }

    public void setCustomerUrl(String customerUrl){
        preferences.edit().putString("CustomerUrl", customerUrl).apply();
    }

    public String getCustomerUrl(){
        return preferences.getString("CustomerUrl",null);
    }

    public void setReserved1(String val){
        preferences.edit().putString("", val).apply();
    }

    public String getReserved1(){
        return preferences.getString("",null);
    }

    public void setReserved2(String val){
        preferences.edit().putString("", val).apply();
    }

    public String getReserved2(){
        return preferences.getString("",null);
    }

    /**
     * Stored as a plain string rather than a boolean; this class does not check which value is
     * passed.
     */
    public void setFingerprintUse(String fingerprintYN){
        preferences.edit().putString("FingerprintUseYN", fingerprintYN).apply();
    }

    public String getFingerprintUse(){
        return preferences.getString("FingerprintUseYN", null);
    }

    public void setAuthcodeUse(String authcodeYN){
        preferences.edit().putString("AuthcodeUseYN", authcodeYN).apply();
    }

    public String getAuthcodeUse(){
        return preferences.getString("AuthcodeUseYN", null);
    }

    public void setDisableVirtualBeaconMode(String disableVirtualBeaconModeYN){
        preferences.edit().putString("DisableVirtualBeaconModeYN", disableVirtualBeaconModeYN).apply();
    }

    public String getDisableVirtualBeaconMode(){
        return preferences.getString("DisableVirtualBeaconModeYN", null);
    }

    /**
     * Keeps a semicolon-separated list of notice numbers and appends notifyNo only when it is not
     * already present. Example: with 12;15 stored, adding 15 leaves 12;15 and adding 20 gives
     * 12;15;20; with nothing stored, 20 is saved alone.
     */
    public void addNoMoreGlobalNotifyNo(String notifyNo){
        String scanned = getNoMoreGlobalNotifyNo();
        if(!TextUtils.isEmpty(scanned)){
            // Splitting on ; and comparing whole entries keeps 5 from matching inside 15, which a
            // plain substring test would do.
            if(!Arrays.asList(scanned.split(";")).contains(notifyNo)) notifyNo = scanned + ";" + notifyNo;
            else notifyNo = scanned;
        }
        // If nothing was stored and notifyNo is null, putString writes null, which
        // SharedPreferences treats as removing the key, so the getter then returns its empty
        // default.
        preferences.edit().putString("NoMoreGlobalNotifyNo", notifyNo).apply();
    }

    public String getNoMoreGlobalNotifyNo(){
        // Defaults to empty rather than null, so callers can split the result without a null
        // check.
        return preferences.getString("NoMoreGlobalNotifyNo", "");
    }

    /**
     * Removes every key in the UserData file, including the saved push token and the notice list;
     * LoginSession and the Setting file are not touched.
     */
    public void clearAll() {
        AppLog.error("데이터 초기화됨");
        SharedPreferences.Editor editor = preferences.edit();
        editor.clear();
        editor.apply();
    }
}
