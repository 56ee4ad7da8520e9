/*
 * Holds the signed-in user's session values in memory as a lazily created singleton: login token,
 * user and customer identity, device and Bluetooth identifiers, feature flags and notice numbers.
 * Callers fill it through setters and read it elsewhere; WebViewFragment, for one, reads the login
 * token to pass it into the page. clear resets every field and then drops the singleton, so the
 * next getInstance starts a fresh object.
 */
package unnamed;

public class LoginSession {

    private static LoginSession instance;

    /**
     * Most fields start null, meaning not yet known; globalNotifyNo and allowAllTimeAttending
     * start as empty strings instead, and clear restores exactly these same defaults.
     */
    private String loginToken = null;
    private String bluetoothMac = null;
    private String role = null;
    private String homeUrl = null;
    private String deviceId = null;
    private String userName = null;
    private String userNo = null;
    private String userId = null;
    private String customerCode = null;
    private String customerName = null;
    private String customerEName = null;
    private String customerUrl = null;
    private String authcodeUse = null;
    private String disableBeacon = null;
    private String sessionKey = null;
    private String lastNotice = null;
    /**
     * Read and written through getNotifyNo and setNotifyNo rather than accessors named after the
     * field.
     */
    private String globalNotifyNo = "";

    private String allowAllTimeAttending = "";

    private LoginSession(){

    }

    /**
     * Created on the first call; after clear sets instance to null, the next call builds a new
     * object, while a reference taken earlier still points at the old one whose fields clear has
     * already reset.
     */
    public static LoginSession getInstance(){
        if(instance == null)
            instance = new LoginSession();
        return instance;
    }

    public String getUserName() {
        return userName;
    }

    public void setUserName(String userName) {
        this.userName = userName;
    }

    public String getUserNo() {
        return userNo;
    }

    public void setUserNo(String userNo) {
        this.userNo = userNo;
    }

    public String getUserId() {
        return userId;
    }

    public void setUserId(String userId) {
        this.userId = userId;
    }

    public String getCustomerCode() {
        return customerCode;
    }

    public void setCustomerCode(String customerCode) {
        this.customerCode = customerCode;
    }

    public String getCustomerName() {
        return customerName;
    }

    public void setCustomerName(String customerName) {
        this.customerName = customerName;
    }

    public String getCustomerEName() {
        return customerEName;
    }

    public void setCustomerEName(String customerEName) {
        this.customerEName = customerEName;
    }

    public String getCustomerUrl() {
        return customerUrl;
    }

    public void setCustomerUrl(String customerUrl) {
        this.customerUrl = customerUrl;
    }

    public String getLoginToken() {
        return loginToken;
    }

    public void setLoginToken(String loginToken) {
        this.loginToken = loginToken;
    }

    public String getRole() {
        return role;
    }

    public void setRole(String role) {
        this.role = role;
    }

    public String getHomeUrl() {
        return homeUrl;
    }

    public void setHomeUrl(String homeUrl) {
        this.homeUrl = homeUrl;
    }

    public String getDeviceId() {
        return deviceId;
    }

    public void setDeviceId(String deviceId) {
        this.deviceId = deviceId;
    }

    public String getBluetoothMac() {
        return bluetoothMac;
    }

    public void setBluetoothMac(String bluetoothMac) {
        this.bluetoothMac = bluetoothMac;
    }

    public String getNotifyNo(){
        return globalNotifyNo;
    }

    public void setNotifyNo(String notifyNo){
        globalNotifyNo = notifyNo;
    }

    public String getAuthcodeUse(){
        return this.authcodeUse;
    }

    public void setAuthcodeUse(String authcodeUse){
        this.authcodeUse = authcodeUse;
    }

    public String getDisableBeacon() {
        return disableBeacon;
    }

    /**
     * The parameter name differs, but it fills disableBeacon, which getDisableBeacon returns.
     */
    public void setDisableBeacon(String beaconModeDisable) {
        this.disableBeacon = beaconModeDisable;
    }

    public String getSessionKey() {
        return sessionKey;
    }

    public void setSessionKey(String sessionKey) {
        this.sessionKey = sessionKey;
    }

    public void setLastNotice(String lastNotice) {
        this.lastNotice = lastNotice;
    }

    public String getAllowAllTimeAttending() {
        return allowAllTimeAttending;
    }

    public void setAllowAllTimeAttending(String allowAllTimeAttending) {
        this.allowAllTimeAttending = allowAllTimeAttending;
    }

    public String getLastNotice() {
        return lastNotice;
    }

    /**
     * Resets every field to its starting value, including the two empty-string defaults, so values
     * from the previous login are not visible through either an old reference or a new instance.
     */
    public void clear(){
        loginToken = null;
        customerUrl = null;
        customerEName = null;
        customerName = null;
        userName = null;
        userNo = null;
        userId = null;
        customerCode = null;
        deviceId = null;
        homeUrl = null;
        role = null;
        bluetoothMac = null;
        authcodeUse = null;
        disableBeacon = null;
        sessionKey = null;
        lastNotice = null;
        globalNotifyNo = "";
        allowAllTimeAttending = "";
        // Done after the resets so that code still holding the old object also sees empty values;
        // the next getInstance then allocates a fresh session.
        instance = null;
    }
}
