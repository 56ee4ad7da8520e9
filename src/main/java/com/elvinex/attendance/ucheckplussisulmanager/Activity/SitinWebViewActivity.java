/*
 * Checks that the stored login session has a token, user number and home URL, refreshes the API
 * token against the customer server, and then hosts the customer's home page in a web view
 * fragment. On a successful refresh the new token and user fields are written to LoginSession,
 * UserDataStore and the user_token_list database. The customer record is then fetched again and
 * the web session starts. The page drives the app back through WebViewFragment's listener: page
 * loads, app screens named setting, ptp and close, and session control codes. An invalid or
 * expired token ends in logout(), which clears the session, deletes the stored token row and
 * returns to ProfSettingActivity. LoginSession is the shared state that every step reads or
 * writes.
 */
package com.elvinex.attendance.ucheckplussisulmanager.Activity;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Toast;

import com.android.volley.AuthFailureError;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.google.android.gms.common.GoogleApiAvailability;
import com.elvinex.attendance.ucheckplussisulmanager.Gcm.RegistrationIntentService;
import com.elvinex.attendance.ucheckplussisulmanager.R;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

import unnamed.AppLog;
import unnamed.AppUtil;
import unnamed.BluetoothScanner;
import unnamed.LoginSession;
import unnamed.SettingStore;
import unnamed.UserDataStore;
import unnamed.UserDbHelper;
import unnamed.WebViewFragment;

//
// SITIN 기능 전용 액티비티 (웹킷)
//
public class SitinWebViewActivity extends BaseFragmentActivity {

    /**
     * Null until startWebSession() runs, so every use outside that method checks it for null and
     * isReady() first.
     */
    private WebViewFragment webSession;
    /**
     * Created only in onCreate when session info is present; dismissed by refreshToken's
     * callbacks, loadCustomerList's callbacks or logout().
     */
    private ProgressDialog loadingDialog;
    /**
     * Kept so that a second session-expired report does not stack another dialog on one that is
     * still showing.
     */
    private AlertDialog sessionDialog;

    /**
     * Either starts the token refresh behind a blocking dialog or, when the session lacks data,
     * clears it and hands off to the profile setting screen. The web view is built later, only
     * from refreshToken's success path.
     */
    @Override public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setToolbarVisibility(View.GONE);
        if (hasSessionInfo()) {
            // 로딩
            loadingDialog = ProgressDialog.show(
                    getContext(),
                    getString(R.string.loading),
                    getString(R.string.waiting)
            );
            // Non-cancelable, so the user cannot dismiss it before the refresh callbacks do.
            loadingDialog.setCancelable(false);
            // 토큰 리프레시
            refreshToken(getContext());
        }
        else {
            // 정보 누락 시 설정페이지 로딩
            LoginSession.getInstance().clear();
            Toast.makeText(getContext(), getString(R.string.no_user_information) + "\n" + getString(R.string.certificate_warning), Toast.LENGTH_SHORT).show();
            // openProfileSetting() finishes this activity, so nothing else runs on this path.
            openProfileSetting();
        }
    }
    /**
     * While a ready web session exists, the back key steps back in the page history instead of
     * leaving the screen.
     */
    @Override public boolean onKeyDown(int keyCode, KeyEvent event) {
        // 웹킷 뒤로가기 핸들러
        if (keyCode == KeyEvent.KEYCODE_BACK && webSession != null && webSession.isReady()) {
            webSession.goBack();
            // super.onKeyDown is not reached here, so the activity's default back handling does
            // not run for this key press.
            return false;
        }
        return super.onKeyDown(keyCode, event);
    }

    // 푸시 등록 및 웹뷰 화면 로딩
    private void startWebSession() {
        // 홈 URL 감지
        String homeUrl = LoginSession.getInstance().getHomeUrl();
        // 홈 URL 누락 시 종료
        if (TextUtils.isEmpty(homeUrl)) {
            Toast.makeText(getContext(), "Home Url이 없습니다! : " + homeUrl, Toast.LENGTH_SHORT).show();
            // Without a home URL there is nothing to load, so the activity closes instead of
            // showing an empty fragment.
            finish();
            return;
        }
        // 플레이스토어 체크
        if (checkPlayServices()) {
            startService(new Intent(SitinWebViewActivity.this, RegistrationIntentService.class));
            AppLog.info("푸시 등록 서비스 시작");
        } else {
            // A false result only skips push registration; the web fragment below is still
            // created. When the error is not user-resolvable, checkPlayServices() has already
            // called finish().
            AppLog.error("플레이스토어 체크 실패");
        }
        // 세션 프래그먼트 설정
        webSession = new WebViewFragment(homeUrl, true);
        replaceFragment(webSession);
        // Each callback handles one kind of scheme sent by the page: openWebPage loads a URL in
        // the fragment, openAppPage goes to handleWebCommand, openSession handles the token codes
        // and showMessage only logs.
        webSession.setListener(new WebViewFragment.WebActionListener() {
            // URL 호출 요청
            @Override public void openWebPage(String url) {
                AppLog.info("웹뷰 url 요청 스킴 수신 : " + url);
                // Load requests that arrive while the fragment is not ready are dropped.
                if (webSession != null && webSession.isReady()) {
                    webSession.loadPage(url);
                }
            }
            // 앱 화면 요청
            @Override public void openAppPage(String command) {
                AppLog.info("앱 화면 요청 스킴 수신 : " + command);
                handleWebCommand(command);
            }
            // 웹세션 컨트롤 요청
            @Override public void openSession(String sessionCommand) {
                AppLog.info("세션 컨트롤 요청 : " + sessionCommand);
                if (!TextUtils.isEmpty(sessionCommand)) {
                    // 토큰 유효성 검사 실패
                    if (sessionCommand.toLowerCase().equalsIgnoreCase("sessionexpired")) {
                        // The re-login choice is offered only when loginInjected is set; otherwise
                        // the user is logged out at once.
                        if (webSession.loginInjected) {
                            if (sessionDialog != null && sessionDialog.isShowing()) return;
                            // 로그인된 상태에서만 다시 로그인 옵션 제공
                            AlertDialog.Builder builder = new AlertDialog.Builder(SitinWebViewActivity.this);
                            builder.setTitle(getString(R.string.dialog_tag));
                            builder.setMessage(getString(R.string.web_session_expired_msg));
                            // 재 로그인 시도
                            builder.setPositiveButton(getString(R.string.confirm_btn), new DialogInterface.OnClickListener() {
                                @Override public void onClick(DialogInterface dialog, int which) {
                                    // Asks the fragment to inject the login token again;
                                    // refreshToken() is not called on this path.
                                    webSession.injectLoginToken();
                                }
                            });
                            // 로그아웃
                            builder.setNegativeButton(getString(R.string.cancel_btn), new DialogInterface.OnClickListener() {
                                @Override public void onClick(DialogInterface dialog, int which) {
                                    logout();
                                }
                            });
                            sessionDialog = builder.create();
                            // show() is skipped while the activity is finishing, because a dialog
                            // cannot attach to a window that is going away.
                            if (!isFinishing()) {
                                sessionDialog.show();
                            }
                        }
                        // 로그인이 뜨기 전인 경우 로그아웃
                        else {
                            logout();
                        }
                    }
                    // API 토큰 요청 시 유효성 검증 위한 요청 실패 케이스
                    else if (sessionCommand.toLowerCase().equalsIgnoreCase("invalidtoken")) {
                        Toast.makeText(getContext(), getString(R.string.invalid_token_msg), Toast.LENGTH_SHORT).show();
                        logout();
                    }
                    // API 토큰 요청 시 유효성 검증 위한 요청 성공 케이스
                    else if (sessionCommand.toLowerCase().equalsIgnoreCase("validtoken")) {
                        Toast.makeText(getContext(), getString(R.string.login_successfully), Toast.LENGTH_SHORT).show();
                    }
                    // 알 수 없는 컨트롤 코드
                    else {
                        // Unknown codes are only logged; the session is left as it is.
                        AppLog.error("알 수 없는 컨트롤 코드 수신 : " + sessionCommand);
                    }
                }
            }
            // 오류 표시
            @Override public void showMessage(String message) {
                // Scheme errors are only logged; nothing is shown to the user.
                AppLog.error("스킴 오류 : " + message);
            }
        });
    }

    // 고객사(대학) 정보 로딩 및 업데이트
    private void loadCustomerList(final String customerCode) {
        // URI 설정
        String url = "https://customer-api.example/api/ucheck/customer/list.do";
        // Result 1 means success, while 0 and 2 carry an error key in value. Any other result code
        // matches no case and changes nothing except closing the dialog in the finally block.
        final StringRequest request = new StringRequest(Request.Method.POST, url, new Response.Listener<String>() {
            @Override public void onResponse(String response) {
                try {
                    JSONObject object = new JSONObject(response);
                    // A missing or non-numeric result reads as 0 and is reported as a failure.
                    int result = object.optInt("result", 0);
                    switch (result) {
                        // 실패
                        case 0:
                            // On failure value is a string key, passed with the context to
                            // AppUtil.getErrorMessage to get the toast text.
                            String message = object.optString("value");
                            Toast.makeText(getContext(), AppUtil.getErrorMessage(message, getContext()), Toast.LENGTH_SHORT).show();
                            break;
                        // 성공
                        case 1:
                            // On success the same value field holds an array of customer records
                            // instead of a string.
                            JSONArray array = object.optJSONArray("value");
                            if (array != null) {
                                // The scan stops at the first record whose customer_code matches
                                // ignoring case, so later duplicates are never read.
                                for (int i = 0; i < array.length(); i++) {
                                    String entryCustomerCode = array.optJSONObject(i).optString("customer_code");
                                    if (!TextUtils.isEmpty(entryCustomerCode)) {
                                        // 특정 대학 정보를 추출한다.
                                        if (entryCustomerCode.equalsIgnoreCase(customerCode)) {
                                            LoginSession loginSession = LoginSession.getInstance();
                                            // Stores the record's own spelling: a request for abc
                                            // that matches a record with ABC leaves ABC in the
                                            // session.
                                            loginSession.setCustomerCode(array.optJSONObject(i).optString("customer_code"));  // 대학 번호
                                            loginSession.setCustomerName(array.optJSONObject(i).optString("customer_name"));  // 대학 이름
                                            loginSession.setCustomerEName(array.optJSONObject(i).optString("customer_ename"));  // 대학 영어이름
                                            loginSession.setCustomerUrl(array.optJSONObject(i).optString("customer_url"));  // 커스터머 URL
                                            loginSession.setHomeUrl(array.optJSONObject(i).optString("home_url"));  // 홈 URL
                                            loginSession.setAuthcodeUse(array.optJSONObject(i).optString("authcode_use_yn"));  // 인증코드 사용여부
                                            // Only these seven fields are copied; the token and
                                            // user fields set by refreshToken() stay untouched.
                                            loginSession.setDisableBeacon(array.optJSONObject(i).optString("disable_virtual_beacon_mode_yn"));  // 가상 비콘 모드 비활성 여부
                                            break;
                                        }
                                    }
                                }
                                // This is logged even when no record matched, in which case the
                                // session keeps its earlier customer fields.
                                AppLog.info("사용자 대학 정보 업데이트 완료, 대학 코드 : " + LoginSession.getInstance().getCustomerCode());
                            } else {
                                // A success response whose value is missing or not an array is
                                // shown as no data.
                                Toast.makeText(getContext(), getString(R.string.no_data), Toast.LENGTH_SHORT).show();
                            }
                            break;
                        // Code 2 is reported the same way as code 0.
                        case 2:
                            message = object.optString("value");
                            Toast.makeText(getContext(), AppUtil.getErrorMessage(message, getContext()), Toast.LENGTH_SHORT).show();
                            break;
                    }
                } catch (Exception e) {
                    // Parse errors are only printed; the finally block still runs.
                    e.printStackTrace();
                } finally {
                    // dismissLoading() checks isShowing(), so calling it after refreshToken has
                    // already closed the dialog does nothing.
                    dismissLoading();
                }
            }
        }, new Response.ErrorListener() {
            @Override public void onErrorResponse(VolleyError error) {
                // Unlike refreshToken's error path, a network failure here keeps the activity
                // open.
                Toast.makeText(getContext(), getString(R.string.network_error), Toast.LENGTH_SHORT).show();
                dismissLoading();
            }
        }) {
            // For a POST StringRequest, Volley sends these entries as form fields in the request
            // body.
            @Override public Map<String, String> getParams() {
                Map<String, String> params = new HashMap<>();
                params.put("customer_code", customerCode);
                params.put("is_dev_yn", "N");
                params.put("locale", AppUtil.getLocale(getContext()));
                return params;
            }
            @Override public Map<String, String> getHeaders() throws AuthFailureError{
                // The base headers are returned unchanged; extra headers would be added to this
                // map.
                Map<String, String> headers = super.getHeaders();
                // 필요한 경우 헤더를 추가한다.
                return headers;
            }
        };
        request.setRetryPolicy(retryPolicy);
        // Queuing returns at once; the listeners above run later, when the response arrives.
        requestQueue.add(request);
    }

    // API 토큰 갱신
    private void refreshToken(final Context context) {
        // URI 설정
        String customerUrl = LoginSession.getInstance().getCustomerUrl();
        // The customer's server address from the session is used as the URL prefix, so this
        // request runs only after a login has stored it. The posted token comes from
        // getLoginToken(), which hasSessionInfo() has already checked to be non-empty.
        final String uri = customerUrl + "/sacApp2/refreshToken.do";
        final StringRequest request = new StringRequest(Request.Method.POST, uri, new Response.Listener<String>() {
            @Override public void onResponse(String response) {
                try {
                    // An empty body skips all handling: only the finally block runs, so the dialog
                    // closes and no web session starts.
                    if (!TextUtils.isEmpty(response)) {
                        JSONObject result = new JSONObject(response);
                        // The result code picks the branch. value is an object on success and a
                        // string error key otherwise, so it is read both with optJSONObject and
                        // with optString.
                        int code = result.optInt("result", 0);
                        JSONObject contents = result.optJSONObject("value");
                        switch (code) {
                            // 토큰 요청 실패
                            case 0:
                                String message = result.optString("value");
                                Toast.makeText(getContext(), AppUtil.getErrorMessage(result.optString("value"), getContext()), Toast.LENGTH_SHORT).show();
                                // 유효하지 않은 토큰 코드 응답 시 로그아웃
                                if (!TextUtils.isEmpty(message) && message.equalsIgnoreCase("error.api.tokeninvalid")) {
                                    logout();
                                }
                                break;
                            // 토큰 요청 성공
                            case 1:
                                // contents is null when value is not an object, and the exception
                                // this causes goes to the catch block below.
                                String token = contents.optString("token");
                                String role = contents.optString("role");
                                String userId = contents.optString("user_id");
                                String userName = contents.optString("user_nm");
                                String userNo = contents.optString("user_no");
                                // 세션 업데이트
                                LoginSession session = LoginSession.getInstance();
                                // The session is written before the database, because updateToken
                                // below is passed session.getLoginToken() rather than the local
                                // token.
                                session.setLoginToken(token);
                                session.setRole(role);
                                session.setUserId(userId);
                                session.setUserNo(userNo);
                                session.setUserName(userName);
                                // 로컬 저장소 업데이트
                                UserDataStore dataStore = UserDataStore.getInstance(getContext());
                                dataStore.setToken(token);
                                dataStore.setRole(role);
                                dataStore.setUserId(userId);
                                dataStore.setUserNo(userNo);
                                dataStore.setUserName(userName);
                                // DB에서 해당 사용자의 토큰 업데이트
                                UserDbHelper userDbHelper = new UserDbHelper(getContext(), "user_token_list", null, Integer.parseInt(getString(R.string.db_version)));
                                SQLiteDatabase database = userDbHelper.getWritableDatabase();
                                // The boolean decides the next step; false is treated the same as
                                // an invalid token.
                                boolean update = userDbHelper.updateToken(database, session.getLoginToken());
                                userDbHelper.close();
                                // 업데이트 성공
                                if (update) {
                                    AppLog.info("사용자 토큰 업데이트 성공했습니다.");
                                    // 사용자 대학 정보 업데이트
                                    if (!TextUtils.isEmpty(session.getCustomerCode())) {
                                        // loadCustomerList() only queues its request, so
                                        // startWebSession() below runs at once with the home URL
                                        // already in the session. The customer fields it fetches
                                        // are written afterwards.
                                        AppLog.info("사용자 대학 정보를 업데이트 합니다.");
                                        // getCustomerCode() is the value loadCustomerList() matches
                                        // against customer_code, and logout() also passes it to
                                        // deleteToken().
                                        loadCustomerList(session.getCustomerCode());
                                    }
                                    else {
                                        AppLog.info("사용자 대학 정보 업데이트 불가, 최종 로그인 대학 코드 없음.");
                                        // Without a customer code the customer record cannot be
                                        // looked up, so the login is dropped. The return keeps
                                        // startWebSession() from running after logout() has
                                        // finished the activity.
                                        logout();
                                        return;
                                    }
                                }
                                // 업데이트 실패
                                else {
                                    AppLog.info("사용자 토큰 업데이트에 실패했습니다.");
                                    Toast.makeText(getContext(), getString(R.string.invalid_token_msg), Toast.LENGTH_SHORT).show();
                                    logout();
                                    // Returning here keeps startWebSession() from running on an
                                    // activity that logout() has already finished.
                                    return;
                                }
                                // 푸시 등록 및 웹뷰 화면 로딩
                                startWebSession();
                                break;
                            case 2:
                                // Code 2 only shows the error text; the activity stays open
                                // without a web session.
                                Toast.makeText(getContext(), AppUtil.getErrorMessage(result.optString("value"), getContext()), Toast.LENGTH_SHORT).show();
                                break;
                            // 그 외.
                            default:
                                // Any other code is treated like code 2.
                                Toast.makeText(getContext(), AppUtil.getErrorMessage(result.optString("value"), getContext()), Toast.LENGTH_SHORT).show();
                                break;
                        }
                    }
                } catch (Exception e) {
                    // A non-JSON body or a missing "value" object closes the screen as a network
                    // failure does.
                    Toast.makeText(context, getString(R.string.network_error), Toast.LENGTH_SHORT).show();
                    finish();
                }
                finally {
                    // Every successful response dismisses the loading dialog here.
                    loadingDialog.dismiss();
                }
            }
        }, new Response.ErrorListener() {
            @Override public void onErrorResponse(VolleyError error) {
                // Transport failures close the activity without calling logout(), so the stored
                // login stays for the next attempt.
                Toast.makeText(context, getString(R.string.network_error), Toast.LENGTH_SHORT).show();
                loadingDialog.dismiss();
                finish();
            }
        }) {
            @Override public Map<String, String> getParams() {
                Map<String, String> params = new HashMap<>();
                // Sends the token and locale as form fields; the server answers with a new token
                // and user fields.
                params.put("token", LoginSession.getInstance().getLoginToken());
                params.put("locale", AppUtil.getLocale(getContext()));
                return params;
            }
        };
        request.setRetryPolicy(getRetryPolicy());
        getRequestQueue().add(request);
    }

    // 기본 설정 검증
    private boolean hasSessionInfo() {
        // All three values must be non-empty. The customer URL and customer code are not part of
        // this check.
        LoginSession loginSession = LoginSession.getInstance();
        return (
                // 토큰 정보 검증
                !TextUtils.isEmpty(loginSession.getLoginToken())
                // 사용자 번호 검증
                && !TextUtils.isEmpty(loginSession.getUserNo())
                && !TextUtils.isEmpty(loginSession.getHomeUrl())
        );
    }

    // 설정 페이지 로딩
    private void openProfileSetting() {
        Intent intent = new Intent(getContext(), ProfSettingActivity.class);
        // CLEAR_TOP together with SINGLE_TOP brings an existing ProfSettingActivity to the front
        // and closes the activities above it, instead of stacking a new copy.
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        startActivity(intent);
        // This activity closes in every case, even when no earlier settings screen existed.
        finish();
    }

    // 웹킷 스킴 핸들러
    private void handleWebCommand(String command) {
        // Matching ignores case. Empty commands and any text other than setting, ptp or close are
        // ignored without a message.
        if (!TextUtils.isEmpty(command)) {
            // 프로파일 설정 (설정페이지 로딩)
            if (command.equalsIgnoreCase("setting")) {
                // Offers three choices: open the settings, close the app screen, or cancel and
                // stay on the page.
                AlertDialog.Builder builder = new AlertDialog.Builder(this);
                builder.setTitle(getString(R.string.dialog_tag));
                builder.setMessage(getString(R.string.pref_btn_warn_tag));
                // 프로파일 설정 버튼
                builder.setPositiveButton(getString(R.string.pref_btn), new DialogInterface.OnClickListener() {
                    @Override public void onClick(DialogInterface dialog, int which) {
                        Intent intent = new Intent(getContext(), ProfSettingActivity.class);
                        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
                        startActivity(intent);
                        finish();
                    }
                });
                // 앱 종료 버튼
                builder.setNeutralButton(getString(R.string.close_btn), new DialogInterface.OnClickListener() {
                    @Override public void onClick(DialogInterface dialogInterface, int i) {
                        // 비콘 종료
                        if (!SettingStore.getInstance(getContext()).getLastBluetoothState()) {
                            BluetoothScanner.getInstance().disable();
                        }
                        finish();
                    }
                });
                // 돌아가기 버튼
                builder.setNegativeButton(getString(R.string.cancel_btn), null);
                // 메시지 표시
                if (!isFinishing()) {
                    // The dialog is skipped if the activity is already finishing.
                    builder.show();
                }
            }
            // PTP(BLE 광고 모드) 화면 로딩 요청
            else if (command.equalsIgnoreCase("ptp")) {
                // Asks for confirmation before switching to the advertise mode screen.
                AlertDialog.Builder builder = new AlertDialog.Builder(this);
                builder.setTitle(getString(R.string.dialog_tag));
                builder.setMessage(getString(R.string.ptp_mode_change_confirm_msg));
                // 확인버튼
                builder.setPositiveButton(getString(R.string.ok), new DialogInterface.OnClickListener() {
                    @Override public void onClick(DialogInterface dialog, int which) {
                        Intent intent = new Intent(getContext(), BLEAdvertiseModeActivity.class);
                        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
                        // This activity is not finished, so it stays below the advertise screen on
                        // the back stack.
                        startActivity(intent);
                    }
                });
                // 취소 버튼
                builder.setNegativeButton(getString(R.string.cancel_btn), null);
                // 메시지 표시
                builder.show();
            }
            // 종료 요청
            else if (command.equalsIgnoreCase("close")) {
                // Closes only this activity; the session and stored token are kept.
                finish();
            }
        }
    }

    // 프래그먼트 콜백 위임
    @Override public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Results that arrive before the fragment exists or is ready reach only the base class.
        if (webSession != null && webSession.isReady()) {
            webSession.onActivityResult(requestCode, resultCode, data);
        }
    }

    // GCM 체크 로직
    private boolean checkPlayServices() {
        GoogleApiAvailability helper = GoogleApiAvailability.getInstance();
        // A result of 0 is ConnectionResult.SUCCESS; any other code means Play services cannot be
        // used right now.
        int resultCode = helper.isGooglePlayServicesAvailable(this);
        if (resultCode != 0) {
            if (helper.isUserResolvableError(resultCode)) {
                // The user can fix the problem through this dialog, but the method still returns
                // false, so push registration is skipped this time.
                helper.getErrorDialog(this, resultCode, 9000).show();
            } else {
                AppLog.error("GCM 비지원");
                // The problem cannot be fixed by the user, so the activity is finished and the
                // method still returns false.
                finish();
            }
            return false;
        }
        else if (resultCode == 0) {
            AppLog.info("GCM 체크 성공");
        }
        return true;
    }

    // 로딩창 감추기
    private void dismissLoading() {
        // The null check and isShowing() check make repeated calls harmless, including when
        // onCreate never created the dialog.
        if (loadingDialog != null && loadingDialog.isShowing()) {
            loadingDialog.dismiss();
        }
    }

    // 로그아웃
    private void logout() {
        // The dialog is closed first because this activity finishes at the end of the method.
        dismissLoading();
        // Both values are read before clear() wipes the session, since deleteToken needs them as
        // the row key.
        String userNo = LoginSession.getInstance().getUserNo();
        String customerCode = LoginSession.getInstance().getCustomerCode();
        // 세션 초기화
        LoginSession.getInstance().clear();
        // 저장된 토큰 & 로그인 정보를 제거한다.
        UserDbHelper userDbHelper = new UserDbHelper(getContext(), "user_token_list", null, Integer.parseInt(getString(R.string.db_version)));
        SQLiteDatabase database = userDbHelper.getWritableDatabase();
        // The result is only logged; the user is sent to the settings screen whether or not a row
        // was deleted.
        boolean delete = userDbHelper.deleteToken(database, customerCode, userNo);
        userDbHelper.close();
        if (delete) {
            AppLog.info("무효인 토큰을 가진 로그인 정보를 삭제하였습니다 : userNo : " + userNo + " customerCode : " + customerCode);
        } else {
            AppLog.error("무효인 토큰을 가진 로그인 정보를 삭제하지 못했습니다. : userNo : " + userNo + " customerCode : " + customerCode);
        }
        // 설정 페이지 표시
        Intent intent = new Intent(getContext(), ProfSettingActivity.class);
        // Same navigation as openProfileSetting(): reuse an existing settings screen, then finish
        // this one.
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        startActivity(intent);
        finish();
    }
}
