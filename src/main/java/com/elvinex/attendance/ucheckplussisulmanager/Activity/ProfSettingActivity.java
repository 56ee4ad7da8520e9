/*
 * Drives the professor settings screen: it loads a settings fragment, then half a second later
 * posts a token to the customer server and reads back the version, attendance key and global
 * notices. A successful response runs one chain: `handleVersionInfo` stores the decrypt key in
 * `ByteStore` and checks versions, then `handleGlobalNotices` shows current notices, then
 * `checkFailedLogs` offers to resend or delete stored attendance records, then `loadUserSession`
 * copies stored user data into `LoginSession` and may call `autoLogin`. The resend and delete
 * paths depend on the key stored earlier in this chain, so they must run after
 * `handleVersionInfo`. `progressDialog`, `proAttendEnabled` and `backPressedOnce` are shared
 * across these callbacks.
 */
package com.elvinex.attendance.ucheckplussisulmanager.Activity;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.util.SparseArray;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.Toast;

import com.google.common.io.BaseEncoding;
import com.elvinex.attendance.ucheckplussisulmanager.R;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectInputStream;
import java.nio.charset.Charset;
import java.security.Key;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

import unnamed.AesCipher;
import com.android.volley.toolbox.StringRequest;
import unnamed.AttendRecord;
import unnamed.BluetoothScanner;
import unnamed.ByteStore;
import unnamed.GlobalNotice;
import unnamed.LogDatabaseHelper;
import unnamed.AppLog;
import unnamed.ProfSettingFragment;
import com.android.volley.Request;
import com.android.volley.Response;
import unnamed.SettingStore;
import unnamed.AppUtil;
import unnamed.UserDataStore;
import unnamed.UserDbHelper;
import unnamed.LoginSession;
import com.android.volley.VolleyError;

public class ProfSettingActivity extends BaseFragmentActivity {
	/**
	 * Window in milliseconds during which a second back press closes the screen; `startExitTimer`
	 * passes it as the delay for the reset message.
	 */
	private final long exitDelayMs = 2000L;
	/**
	 * Set by the first back press and cleared either by the second press or by the delayed message
	 * from `startExitTimer`.
	 */
	private boolean backPressedOnce;
	/**
	 * Written only in `handleVersionInfo` and read in `autoLogin`. When it is false, a successful
	 * auto login leaves for the web view.
	 */
	private boolean proAttendEnabled;
	private ProfSettingFragment profFragment;
	private AlertDialog versionDialog;
	/**
	 * A single reference shared by `requestProfInfo` and `sendAttend`. Each new `show` replaces
	 * the reference, so `dismissProgress` can only close the most recently shown dialog.
	 */
	private ProgressDialog progressDialog;
	/**
	 * Assigned in `onCreate`; the delayed first request and all dialogs rely on it being set by
	 * then.
	 */
	private Context context;
	/**
	 * Delivers the delayed start-up message from `onCreate` that triggers the first info request.
	 */
	private Handler handler;

	public ProfSettingActivity() {
		backPressedOnce = false;
		// A Handler made with the no-argument constructor binds to the looper of the thread that
		// constructs the activity, so `handleMessage` runs there.
		handler = new Handler() {
			@Override
			public void handleMessage(Message message) {
				super.handleMessage(message);
				// The activity may already be finishing when the 500 ms delay ends; skipping the
				// request avoids showing a progress dialog on a closing window.
				if (!isFinishing()) {
					refreshInfo();
				}
			}
		};
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		context = this;
		String titleTag = this.getString(R.string.setting_title_tag);
		this.getSupportActionBar().setTitle(titleTag + " - 1.0.6(7) - ");
		this.updateNavigationIcon(0);
		this.profFragment = new ProfSettingFragment();
		this.replaceFragment(this.profFragment);
		// The first info request is deferred by 500 ms instead of being made inline.
		// `handleVersionInfo` then finds `profFragment` already created when it checks `isReady`.
		handler.sendEmptyMessageDelayed(0, 500L);
		// Taps on the navigation icon do nothing until the fragment reports ready. After that, a
		// confirmation dialog leads to `moveToWebView`.
		this.setNavigationCallback(new BaseFragmentActivity.NavigationCallback() {
			@Override
			public void onNavigationClick() {
				if (profFragment != null && profFragment.isReady()) {
					AlertDialog.Builder builder = new AlertDialog.Builder(context);
					builder.setTitle(getString(R.string.dialog_tag));
					builder.setMessage(getString(R.string.move_to_home));
					builder.setPositiveButton(getString(R.string.ok),
							new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog,
										            int which) {
									moveToWebView();
								}
							});
					builder.setNegativeButton(getString(R.string.cancel_btn),
							null);
					if (!isFinishing()) {
						builder.show();
					}

				}
			}
		});
	}

	/**
	 * Leaves this screen for the web view. This is reached from the navigation confirmation and
	 * from `autoLogin`.
	 */
	private void moveToWebView() {
		Intent intent = new Intent(this.context, SitinWebViewActivity.class);
		// With `CLEAR_TOP` plus `SINGLE_TOP`, an existing web view activity in the task is brought
		// forward instead of being stacked again. The activities above it are removed.
		intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
		this.startActivity(intent);
		this.overridePendingTransition(R.anim.fade, R.anim.hold);
		// Finishing here takes this settings screen off the back stack, so back from the web view
		// does not return to it.
		this.finish();
	}

	/**
	 * Every refresh path goes through here: the start-up message, the network retry button and the
	 * refresh menu item.
	 */
	private void refreshInfo() {
		this.requestProfInfo();
	}

	/**
	 * `finish` is captured by the button listener. When it is true, confirming the dialog closes
	 * the activity; when it is false, confirming only dismisses the dialog.
	 */
	protected void showDialog(String title, String message, boolean cancelable,
			                  final boolean finish) {
		AlertDialog.Builder builder = new AlertDialog.Builder(this.context);
		builder.setTitle(title);
		builder.setMessage(message);
		builder.setCancelable(cancelable);
		builder.setPositiveButton(this.getString(R.string.confirm_btn),
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						if (finish) {
							ProfSettingActivity.this.finish();
						}

					}
				});

		// Showing can throw if the window is gone; the exception is only logged, so callers
		// continue normally.
		try {
			if (!this.isFinishing()) {
				builder.create().show();
			}
		} catch (Exception e) {
			AppLog.error("[오류] 다이얼로그를 표시할 수 없습니다 : " + e.getMessage());
		}

	}

	/**
	 * Empty or null codes only dismiss the progress dialog. Any other code either shows a blocking
	 * error dialog or forces re-registration.
	 */
	private void handleError(String msg) {
		this.dismissProgress();
		if (!TextUtils.isEmpty(msg)) {
			// The three codes `tokeninvalid`, `incorrect_phone` and `mac_dup_check` send the user
			// back to registration through `handleTokenInvalid`. Every other code shows a
			// non-cancelable dialog whose confirm button finishes this activity.
			if (!"error.api.tokeninvalid".equalsIgnoreCase(msg)
					&& !"error.api.incorrect_phone".equalsIgnoreCase(msg)
					&& !"error.api.mac_dup_check".equalsIgnoreCase(msg)) {
				String errorMessage = AppUtil.getErrorMessage(msg, this.context);
				this.showDialog(getString(R.string.error), errorMessage, false, true);
				this.dismissProgress();
				AppLog.error("통신 실패,  msg : " + msg);
			} else {
				Toast.makeText(this.context,
						AppUtil.getErrorMessage(msg, this.context), Toast.LENGTH_SHORT)
						.show();
				this.handleTokenInvalid();
			}
		}

	}

	/**
	 * Handles a result-1 response from `requestProfInfo`. Any exception inside, such as a missing
	 * `extends_data` object or a non-numeric version string, is caught at the end and passed to
	 * `handleError` as its message text.
	 */
	private void handleVersionInfo(JSONObject response) {
		try {
			JSONObject version = response.optJSONObject("version");
			JSONObject extends_data = response.optJSONObject("extends_data");
			// `optJSONObject` returns null when `extends_data` is absent. The following
			// `optJSONArray` call then throws and control goes to the catch block.
			JSONArray gn_value = extends_data.optJSONArray("global_notify_value");
			String decrypt_key = extends_data.optString("attend_decrypt_key");
			String always_attend_yn = extends_data.optString("allow_all_time_attending_yn");
			String pro_attend_yn = extends_data.optString("pro_attend_yn");
			AppLog.error("교수 전자출결 관련 메뉴를 임시 블럭합니다.");
			// the server value is ignored, the attendance menu stays off
			pro_attend_yn = "N";
			if (!TextUtils.isEmpty(pro_attend_yn)
					&& !"N".equalsIgnoreCase(pro_attend_yn)) {
				this.proAttendEnabled = true;
				if (this.profFragment.isReady()) {
					this.profFragment.showMenu();
				}
			} else {
				this.proAttendEnabled = false;
				if (this.profFragment.isReady()) {
					this.profFragment.disableMenu();
				}
			}

			// An empty value leaves the session's existing all-time-attending setting unchanged.
			if (!TextUtils.isEmpty(always_attend_yn)) {
				LoginSession.getInstance().setAllowAllTimeAttending(always_attend_yn);
			}

			// Without the key, stored attendance records could not be decrypted, so the chain
			// stops here with an error dialog.
			if (TextUtils.isEmpty(decrypt_key)) {
				this.handleError("버전체크 암호화 키 다운로드 실패 : " + decrypt_key);
			} else {
				// The key is stored as UTF-8 bytes. `resendFailedLogs` and `sendAttend` later
				// rebuild it as a string from these same bytes.
				ByteStore.getInstance().setSecondBytes(decrypt_key.getBytes(Charset.forName("UTF-8")));
				// `optString` gives an empty string for a missing field, and `Integer.valueOf` of
				// that throws `NumberFormatException`, which lands in the catch.
				int essential = Integer.valueOf(version.optString("essential"));
				int latest = Integer.valueOf(version.optString("latest"));
				int current = AppUtil.getVersionCode(this.context);
				AppLog.debug(("버전체크결과\n필수버전 : " + essential) + " 최신버전 : " + latest + " 현재버전 : " + current);
				// Example: essential 5, latest 7. Current 4 shows the forced-update dialog, and
				// neither of its buttons reaches the notices; current 6 shows the optional-update
				// dialog; current 7 or more continues straight to the notices.
				if (current < essential) {
					AlertDialog.Builder essentialBuilder = new AlertDialog.Builder(this.context);
					essentialBuilder.setCancelable(false);
					essentialBuilder.setTitle(this.getString(R.string.version_upgrade_dialog_essential_title));
					essentialBuilder.setMessage(this.getString(R.string.version_upgrade_dialog_essential_message));
					essentialBuilder.setPositiveButton(this.getString(R.string.version_upgrade_dialog_market_button_title),
							new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog, int which) {
									Intent intent = new Intent(Intent.ACTION_VIEW);
									intent.setData(Uri.parse("market://details?id="
											+ ProfSettingActivity.this.getPackageName()));
									intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
									ProfSettingActivity.this.startActivity(intent);
									ProfSettingActivity.this.finish();
								}
							});
					essentialBuilder.setNegativeButton(this.getString(R.string.version_upgrade_dialog_exit_button_title),
							new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog, int which) {
									ProfSettingActivity.this.finish();
								}
							});
					// `versionDialog` keeps the dialog being shown; nothing in this class reads it
					// back.
					this.versionDialog = essentialBuilder.create();
					if (!this.isFinishing()) {
						this.versionDialog.show();
					}
				} else {
					AlertDialog.Builder latestBuilder;
					// The optional-update dialog continues the chain only from its close button.
					// The market button opens the store listing without running notices, failed
					// logs or session loading.
					if (current < latest) {
						latestBuilder = new AlertDialog.Builder(this.context);
						latestBuilder.setCancelable(false);
						latestBuilder.setTitle(this.getString(R.string.version_upgrade_dialog_title));
						latestBuilder.setMessage(this.getString(R.string.version_upgrade_dialog_message));
						latestBuilder.setPositiveButton(this.getString(R.string.version_upgrade_dialog_market_button_title),
								new DialogInterface.OnClickListener() {
									@Override
									public void onClick(DialogInterface dialog,
											            int which) {
										Intent intent = new Intent(
												"android.intent.action.VIEW");
										intent.setData(Uri.parse("market://details?id="
												+ ProfSettingActivity.this.getPackageName()));
										intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
										ProfSettingActivity.this.startActivity(intent);
									}
								});
						latestBuilder.setNegativeButton(
								this.getString(R.string.version_upgrade_dialog_close_button_title),
								new DialogInterface.OnClickListener() {
									@Override
									public void onClick(DialogInterface dialog,
											            int which) {
										AppLog.debug("responseGetInfo : 버전체크 통과.. 업데이트 있으나 속행");
										// Continuing the chain from inside the click handler keeps
										// the notice dialogs from appearing on top of the version
										// dialog.
										ProfSettingActivity.this.handleGlobalNotices(gn_value);
									}
								});
						this.versionDialog = latestBuilder.create();
						this.versionDialog.show();
					} else if (current >= latest) {
						AppLog.debug("responseGetInfo : 버전체크 통과.. 최신버전");
						this.handleGlobalNotices(gn_value);
					}

				}
			}
		} catch (Exception e) {
			// `e.getMessage()` can be null, in which case `handleError` only dismisses the
			// progress dialog.
			this.handleError(e.getMessage());
		}

	}

	/**
	 * Copies stored fields into LoginSession only when both the login token and the customer URL
	 * are non-empty.
	 */
	private void loadUserSession() {
		// Runs at the end of `checkFailedLogs`, so it executes even while the failed-log dialog is
		// still waiting for a choice.
		AppLog.debug("처리 완료");
		this.dismissProgress();
		UserDataStore store = UserDataStore.getInstance(this.context);
		if (!TextUtils.isEmpty(store.getToken()) && !TextUtils.isEmpty(store.getCustomerUrl())) {
			AppLog.debug("현재 사용자 데이터 주입");
			LoginSession session = LoginSession.getInstance();
			session.setLoginToken(store.getToken());
			session.setRole(store.getRole());
			session.setHomeUrl(store.getHomeUrl());
			session.setUserName(store.getUserName());
			session.setUserNo(store.getUserNo());
			session.setUserId(store.getUserId());
			session.setCustomerCode(store.getCustomerCode());
			session.setCustomerName(store.getCustomerName());
			session.setCustomerEName(store.getCustomerEName());
			session.setCustomerUrl(store.getCustomerUrl());
			session.setAuthcodeUse(store.getAuthcodeUse());
			session.setDisableBeacon(store.getDisableVirtualBeaconMode());
		}

		// The extra stays on the intent, so each refresh that completes the chain calls
		// `autoLogin` again.
		if (this.getIntent().getBooleanExtra("AUTO_LOGIN", false)) {
			this.autoLogin();
		}

	}

	/**
	 * Shows a non-cancelable progress dialog, then posts the token to the customer server. Success
	 * continues in `handleVersionInfo`; failures go to `handleError` or a retry dialog.
	 */
	private void requestProfInfo() {
		this.progressDialog = ProgressDialog.show(this.context,
				this.getString(R.string.system_in_progress),
				this.getString(R.string.system_in_loading) + "\n"
						+ this.getString(R.string.waiting));
		this.progressDialog.setCancelable(false);
		// The customer's server address is used as the URL prefix.
		String url = UserDataStore.getInstance(this.context).getCustomerUrl()
				+ "/sacApp2/getProTotalInfo.do";

		StringRequest gReq = new StringRequest(Request.Method.POST, url,
				new Response.Listener<String>() {
					@Override
					public void onResponse(String response) {
						try {
							AppLog.debug("requestGetInfo : "
									+ response.length());
							if (!TextUtils.isEmpty(response)) {
								try {
									JSONObject object = new JSONObject(response);
									// `optInt` returns 0 when `result` is missing, which is
									// handled as a failure carrying the `value` text.
									int result = object.optInt("result");
									String msg;
									// Only 0, 1 and 2 are handled. Any other result code leaves
									// the progress dialog showing and starts nothing further.
									switch (result) {
									case 0:
										msg = object.optString("value");
										if (!TextUtils.isEmpty(msg)) {
											handleError(msg);
										} else {
											handleError("error.api.system_err");
										}
										break;
									case 2:
										handleError("error.api.data_not_found");
										break;
									// Result 1 hands the whole response object on, so the version,
									// key and notices are read from the same payload.
									case 1:
										AppLog.info("responseGetInfo : 통신 결과 성공");
										handleVersionInfo(object);
									}
								} catch (Exception e) {
									AppLog.error("getInfo 알 수 없는 오류"
											+ e.getMessage());
									handleError("error.api.system_err");
								}
							}

						} catch (Exception e) {
						}
					}
				}, new Response.ErrorListener() {
					@Override
					public void onErrorResponse(VolleyError error) {
						// A transport failure shows both a toast and a dialog. Retry issues a
						// completely new request through `refreshInfo`; close finishes the
						// activity.
						ProfSettingActivity.this.dismissProgress();
						Toast.makeText(ProfSettingActivity.this.context,
								ProfSettingActivity.this.getString(R.string.network_error),
								Toast.LENGTH_SHORT).show();
						AlertDialog.Builder builder = new AlertDialog.Builder(ProfSettingActivity.this.context);
						builder.setTitle(ProfSettingActivity.this.getString(R.string.dialog_tag));
						builder.setMessage(ProfSettingActivity.this
								.getString(R.string.network_error));
						builder.setPositiveButton(ProfSettingActivity.this
								.getString(R.string.retry_btn),
								new DialogInterface.OnClickListener() {
									@Override
									public void onClick(DialogInterface dialog,
											            int which) {
										ProfSettingActivity.this
												.refreshInfo();
									}
								});
						builder.setNeutralButton(ProfSettingActivity.this
								.getString(R.string.close),
								new DialogInterface.OnClickListener() {
									@Override
									public void onClick(DialogInterface dialog,
											            int which) {
										ProfSettingActivity.this.finish();
									}
								});
						if (!ProfSettingActivity.this.isFinishing()) {
							builder.show();
						}

					}
				}) {
			@Override
			public Map<String, String> getParams() {
				// Volley calls this when building the POST body, so the token is read at send time
				// rather than when the request object is created.
				HashMap params = new HashMap();
				params.put("token",
						UserDataStore.getInstance(ProfSettingActivity.this.context)
								.getToken()); // 토큰
				// `ap2` is sent as the OS type with every info request.
				params.put("os_type", "ap2");

				AppLog.error("리프레시됨");
				return params;
			}
		};
		// `retryPolicy` and `requestQueue` are fields inherited from `BaseFragmentActivity`.
		gReq.setRetryPolicy(this.retryPolicy);
		this.requestQueue.add(gReq);
	}

	/**
	 * Returns the stored attendance logs keyed by row id, or null when the database cannot be
	 * opened. `checkFailedLogs` treats null the same as empty.
	 */
	private SparseArray<String> loadFailedLogs() {

		try {
			// The schema version comes from a string resource. A non-numeric value would throw
			// `NumberFormatException`, which is not caught here; only `SQLiteException` is.
			LogDatabaseHelper helper = new LogDatabaseHelper(
					this.context,
					"log.sqlite",
					null,
					Integer.parseInt(this
							.getString(R.string.log_db_version)));
			SQLiteDatabase db = helper.getReadableDatabase();
			SparseArray<String> logs = helper.readLogs(db);
			db.close();
			helper.close();
			return logs;
		} catch (SQLiteException e) {
			// Returning null instead of rethrowing lets the start-up chain go on to
			// `loadUserSession`.
			return null;
		}
	}

	/**
	 * Removes one stored log row by its id, the same key used in the map from `loadFailedLogs`.
	 */
	private void deleteFailedLog(int id) {
		LogDatabaseHelper helper = new LogDatabaseHelper(this.context,
				"log.sqlite", null,
				Integer.parseInt(this.getString(R.string.log_db_version)));
		SQLiteDatabase db = helper.getWritableDatabase();
		boolean deleted = helper.deleteLog(db, id);
		db.close();
		// A false result from `deleteLog` is shown to the user as a toast rather than ignored.
		if (deleted) {
			AppLog.debug("실패강좌 이미 처리된 항목이라 삭제함 ID : " + id);
		} else {
			Toast.makeText(this.context, this.getString(R.string.log_send_task_failed_remove_failed),
					Toast.LENGTH_SHORT).show();
		}

	}

	/**
	 * Decrypts each stored record and either resends it, or deletes it when deleteOnly is true. Keys are
	 * the log row ids and are kept so the right row can be deleted. Records that fail decryption
	 * or deserialization are left out of decryptedLogs, so they are neither sent nor deleted and
	 * stay in the database.
	 */
	private void resendFailedLogs(SparseArray<String> encryptedLogs, boolean deleteOnly) {
		if (encryptedLogs != null) {
			if (encryptedLogs.size() > 0) {
				String encryptedRecord;
				ByteArrayOutputStream out;
				String iv;
				SparseArray<AttendRecord> decryptedLogs;
				int index;
				AttendRecord decryptedRecord;
				Key key;
				byte[] dataToDecrypt;
				ByteArrayInputStream bais;
				ObjectInput stream;
				decryptedLogs = new SparseArray<>();
				// Each entry is decrypted independently, so one bad record does not stop the rest
				// from being processed.
				for (index = 0; index < encryptedLogs.size(); ++index) {
					int keyAt = encryptedLogs.keyAt(index);
					encryptedRecord = encryptedLogs.get(keyAt);
					// The key and IV are rebuilt from `ByteStore` on every iteration. They are
					// only present after `handleVersionInfo` has stored the second bytes.
					key = AesCipher.sha256Key(
							new String(ByteStore.getInstance()
									.getSecondBytes(), Charset.forName("UTF-8")));
					iv = new String(ByteStore.getInstance()
							.getThirdBytes(), Charset.forName("UTF-8"));
					// Stored records are Base64 text, decoded to the raw ciphertext that
					// `AesCipher.decrypt` reads.
					dataToDecrypt = BaseEncoding.base64().decode(encryptedRecord);
					out = new ByteArrayOutputStream();
					// When decrypt returns false, the record is skipped without an attempt to
					// deserialize it.
					if (AesCipher.decrypt(key, iv,
							dataToDecrypt, out)) {

						decryptedRecord = null;
						bais = new ByteArrayInputStream(out.toByteArray());

						try {
							stream = new ObjectInputStream(bais);
							decryptedRecord = (AttendRecord) stream.readObject();
							stream.close();
						} catch (ClassNotFoundException | IOException e) {
							// a record that cannot be read back is skipped
						} finally {
							// The check runs in `finally`, so a record is added only when
							// `readObject` actually produced an object.
							if (decryptedRecord != null) {
								decryptedLogs.put(keyAt, decryptedRecord);
							}
						}
					}
				}

				// If nothing decrypted, no progress dialog is dismissed and nothing is sent or
				// deleted.
				if (decryptedLogs.size() > 0) {
					AppLog.debug("실패된 항목 출석 체크 개시, 사이즈 : "
							+ decryptedLogs.size());

					// Each record becomes its own request or delete. An exception from one record
					// is logged and the loop moves on to the next.
					for (index = 0; index < decryptedLogs.size(); ++index) {
						try {
							int keyAt = decryptedLogs.keyAt(index);
							if (decryptedLogs.get(keyAt) == null) {
								AppLog.debug(index + " 번 실패 항목 항목 데이터 null, continue");
							} else if (deleteOnly) {
								AppLog.debug(index
										+ " 번 실패 항목 항목 데이터 파기됨, continue ");
								// The delete goes by row id, which is why the ids were kept as
								// keys through decryption.
								deleteFailedLog(keyAt);
							} else {
								// The stored `errDate` is passed as text and becomes the
								// `err_date` parameter in `sendAttend`.
								String errDate = decryptedLogs.get(keyAt).errDate;
								sendAttend(decryptedLogs.get(keyAt), decryptedLogs.get(keyAt)
										.lectureNo, "" + errDate, keyAt);
							}
						} catch (Exception e) {
							AppLog.error("출석 기록 오류 : " + index + " msg : "
									+ e.getMessage() + " obj : "
									+ decryptedLogs);
						}
					}

					// Each `sendAttend` call replaced `progressDialog`. This dismisses the last
					// one right after the requests are queued, before any response arrives.
					dismissProgress();
				} else {
					AppLog.debug("암호화된 출석 데이터 없음");
				}
			}

		}
	}

	/**
	 * Always ends by calling `checkFailedLogs`, whether the array is null, empty or fully parsed,
	 * so the start-up chain keeps going.
	 */
	private void handleGlobalNotices(JSONArray notices) {
		if (notices != null) {
			ArrayList list = new ArrayList();

			// A notice whose fields could not be read keeps empty dates. Parsing those dates then
			// fails in the second try block, and the notice is left out.
			for (int i = 0; i < notices.length(); ++i) {
				GlobalNotice globalNotice = new GlobalNotice();

				try {
					JSONObject object = notices.optJSONObject(i);
					if (object != null) {
						globalNotice.title = object.optString("global_notify_title");
						globalNotice.contents = object.optString("global_notify_contents");
						// The number is read as an int and then turned into text, so it can be
						// compared with the semicolon-separated ids saved by `showGlobalNotices`.
						globalNotice.notifyNo = String.valueOf(object.optInt("global_notify_no"));
						globalNotice.startDate = object.optString("global_notify_start_date");
						globalNotice.endDate = object.optString("global_notify_end_date");
					}
				} catch (Exception e) {
					AppLog.error("globalNotifyCheck : " + e.getMessage());
				}

				try {
					Calendar now = Calendar.getInstance();
					Calendar start = Calendar.getInstance();
					Calendar end = Calendar.getInstance();
					// Dates must be 14 digits, year through seconds. For example, `20240101090000`
					// parses to 09:00:00 on that day.
					SimpleDateFormat format = new SimpleDateFormat("yyyyMMddHHmmss");
					// The hidden list is the stored string split on semicolons. For example, `3;7`
					// gives `["3","7"]`, so a notice numbered 7 is skipped.
					List<String> hiddenNotifyNos = Arrays.asList(UserDataStore.getInstance(context).getNoMoreGlobalNotifyNo().split(";"));
					now.setTime(new Date());
					start.setTime(format.parse(globalNotice.startDate));
					end.setTime(format.parse(globalNotice.endDate));
					// Both bounds are exclusive: a notice is shown only while now is strictly
					// after its start and strictly before its end, and it has not been hidden by
					// the user.
					if (start.before(now) && end.after(now) && !hiddenNotifyNos.contains(globalNotice.notifyNo)) {
						list.add(globalNotice);
					}
				} catch (Exception e) {
					AppLog.error("failed to parse date");
				}
			}

			if (list.size() > 0) {
				this.showGlobalNotices(list);
			} else {
				AppLog.debug("전역 공지가 한 건도 없습니다.");
			}
		} else {
			AppLog.debug("전역 공지가 없습니다.");
		}

		// Called here rather than by the caller, so both the direct path and the optional-update
		// close button continue the chain the same way.
		this.checkFailedLogs();
	}

	/**
	 * Creates one dialog per notice in a loop, so several notices stack on screen. Whichever is
	 * shown last appears on top.
	 */
	private void showGlobalNotices(ArrayList<GlobalNotice> notices) {
		for (int i = 0; i < notices.size(); ++i) {
			AlertDialog.Builder builder = new AlertDialog.Builder(this.context);
			builder.setTitle(notices.get(i).title);
			builder.setMessage(notices.get(i).contents);
			// Copied into a final local so each button remembers its own notice number rather than
			// the loop's last one.
			final String notifyNo = notices.get(i).notifyNo;
			builder.setPositiveButton(this.getString(R.string.nomore_show),
					new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							// Adds this number to the stored hidden list, which
							// `handleGlobalNotices` filters against on later refreshes.
							UserDataStore.getInstance(context).addNoMoreGlobalNotifyNo(notifyNo);
						}
					});
			builder.setNegativeButton(this.getString(R.string.close),
					null);
			builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
				@Override
				public void onCancel(DialogInterface dialog) {

				}
			});
			if (!this.isFinishing()) {
				builder.create().show();
			}
		}

	}

	private void checkFailedLogs() {
		final SparseArray failedLogs = this.loadFailedLogs();
		// When there is nothing to resend, no dialog is shown and the chain goes straight on to
		// `loadUserSession`.
		if (failedLogs != null && failedLogs.size() > 0) {
			AppLog.debug("저장된 실패 출결 정보 발견, 처리 필요");
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setTitle(this.getString(R.string.notification));
			builder.setMessage(this
					.getString(R.string.log_send_dialog_default_message));
			builder.setCancelable(false);
			// OK resends every stored record through `sendAttend`. Remove asks for confirmation,
			// then deletes every record that decrypts.
			builder.setPositiveButton(this.getString(R.string.ok),
					new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							resendFailedLogs(failedLogs, false);
						}
					});
			// Deleting also goes through `resendFailedLogs`, so records that fail to decrypt stay
			// in the database in both cases.
			builder.setNegativeButton(this.getString(R.string.remove),
					new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							AlertDialog.Builder confirmBuilder = new AlertDialog.Builder(context);
							confirmBuilder.setTitle(getString(R.string.dialog_tag));
							confirmBuilder.setMessage(getString(R.string.log_send_task_failed_remove_confirm));
							confirmBuilder.setCancelable(true);
							confirmBuilder.setPositiveButton(getString(R.string.confirm_btn),
									new DialogInterface.OnClickListener() {
										@Override
										public void onClick(DialogInterface confirmDialog, int confirmWhich) {
											resendFailedLogs(failedLogs, true);
											Toast.makeText(context,
													getString(R.string.log_send_task_failed_removed), Toast.LENGTH_SHORT).show();
										}
									});
							confirmBuilder.setNegativeButton(getString(R.string.cancel_btn),
									null);
							if (!isFinishing()) {
								confirmBuilder.create().show();
							}

						}
					});
			builder.show();
		} else {
			AppLog.debug("저장된 실패 출결 정보가 없다.");
		}

		// This is not tied to the dialog buttons; the user session is loaded right after the
		// dialog is shown.
		this.loadUserSession();
	}

	/**
	 * Resends one stored attendance record and removes its row according to the server's answer.
	 * `logOrder` is the row id to delete.
	 */
	private synchronized void sendAttend(AttendRecord record, int lectureNo,
			                             String errDate, final int logOrder) {
		// Incomplete input only logs an error, and no request is made. A `lectureNo` of 0 or less
		// counts as incomplete.
		if (record != null && lectureNo >= 1
				&& !TextUtils.isEmpty(errDate)) {
			this.dismissProgress();
			this.progressDialog = ProgressDialog.show(this.context,
					this.getString(R.string.system_in_progress),
					this.getString(R.string.system_in_loading) + "\n"
							+ this.getString(R.string.waiting));
			this.progressDialog.setCancelable(false);
			// The URL comes from `LoginSession`, while `requestProfInfo` reads it from
			// `UserDataStore`.
			String customerUrl = LoginSession.getInstance().getCustomerUrl();

			AppLog.error("실패 출석 개시 : " + customerUrl
					+ "/sacApp2/proAttendCheck.do");
			StringRequest gReq = new StringRequest(
					Request.Method.POST,
					customerUrl + "/sacApp2/proAttendCheck.do",
					new Response.Listener<String>() {
						@Override
						public void onResponse(String response) {
							String msg;
							try {
								SQLiteDatabase writableDatabase;
								LogDatabaseHelper helper = new LogDatabaseHelper(
										context, "log.sqlite", null,
										Integer.parseInt(context.getString(R.string.log_db_version)));
								JSONObject resObj = new JSONObject(response);
								int result = resObj.optInt("result");
								msg = resObj.optString("value");
								// Result 1 deletes the row as sent. Result 2 deletes it only when
								// a message came with it. Result 0 deletes it only for the four
								// codes listed below.
								switch (result) {
								case 0:
									if (!TextUtils.isEmpty(msg)) {
										Toast.makeText(context,
												AppUtil.getErrorMessage(msg, context), Toast.LENGTH_SHORT).show();
										// Token or phone errors end the session and open
										// registration; the row is kept for a later attempt.
										if ("error.api.tokeninvalid".equalsIgnoreCase(msg)
												|| "error.api.incorrect_phone".equalsIgnoreCase(msg)) {
											handleTokenInvalid();
										} else if ("error.api.already_processed".equalsIgnoreCase(msg)
												|| "error.api.attendance_not_time".equalsIgnoreCase(msg)
												|| "error.api.middle_check_no_start".equalsIgnoreCase(msg)
												|| "error.api.attend_info_is_null".equalsIgnoreCase(msg)) {
											// The row is deleted for these four codes, so later
											// start-ups will not offer it again.
											deleteFailedLog(logOrder);
										} else {
											msg = AppUtil.getErrorMessage(msg, context);
											Toast.makeText(context, msg, Toast.LENGTH_SHORT).show();
										}
										dismissProgress();
									} else {
										// Result 0 without a message only logs, and the progress
										// dialog stays open.
										AppLog.error("[오류] 실패출석체크 실패 : " +
											     resObj.toString() + " url : " + customerUrl + "/sacApp2/proAttendCheck.do");
									}

									break;
								case 1:
									deleteFailedLog(logOrder);
									Toast.makeText(context, getString(R.string.log_send_task_success), Toast.LENGTH_SHORT).show();
									dismissProgress();
									break;
								// Deletes directly through the helper created above instead of
								// `deleteFailedLog`, so no failure toast is shown if the delete
								// returns false.
								case 2:
									if (!TextUtils.isEmpty(msg)) {
										Toast.makeText(context, AppUtil.getErrorMessage(msg, context), Toast.LENGTH_SHORT).show();
										writableDatabase = helper.getWritableDatabase();
										helper.deleteLog(writableDatabase, logOrder);
										writableDatabase.close();
									}

									dismissProgress();
									break;
								}
							} catch (Exception e) {
								// A JSON parse failure still closes the progress dialog, but the
								// row stays stored.
								dismissProgress();
								AppLog.error("[오류] 재시도 출결 통신 실패 : " + e.getMessage());
							}

						}
					}, new Response.ErrorListener() {
						@Override
						public void onErrorResponse(VolleyError error) {
							// Transport errors are only logged; the stored row is kept and will be
							// offered again on the next start-up.
							AppLog.error("[오류] 출석실패한 강좌 재출석 에러 응답 : " + error.toString());
						}
					}) {
				@Override
				public Map<String, String> getParams() {
					// The memo is encrypted at send time from the stored user number, the device's
					// Android id and the record's lecture and class numbers.
					HashMap result = new HashMap();
					String memo = UserDataStore.getInstance(context)
							.getUserNo();
					String androidId = SettingStore.getInstance(context).getAndroidId();
					// The plaintext is the professor's number, then the Android id, then lectureNo
					// and classNo, with no separators, as in the attendance dialog. For example,
					// lectureNo 12 and classNo 3 append "123".
					memo = memo + androidId + record.lectureNo
							+ record.classNo;

					// the memo carries the encrypted device and lecture data
					try {
						// This uses rawKey over the second bytes, as the attendance dialog's memo
						// does; stored records are decrypted with the sha256 key over them.
						Key key = AesCipher.rawKey(new String(
								ByteStore.getInstance().getSecondBytes(),
								Charset.forName("UTF-8")));
						// The IV is the third `ByteStore` bytes read as UTF-8, the same IV that
						// `resendFailedLogs` uses for decryption.
						ByteArrayOutputStream out = new ByteArrayOutputStream();
						AesCipher.encrypt(key, new String(ByteStore.getInstance().getThirdBytes(),
								Charset.forName("UTF-8")),
								memo.getBytes(Charset.forName("UTF-8")), out);
						// Base16 turns each ciphertext byte into two hex characters; for example,
						// 32 bytes become 64 characters.
						memo = BaseEncoding.base16().encode(out.toByteArray());
						out.close();
					} catch (Exception e) {
						// If building the encrypted memo throws, the memo falls back to this fixed
						// literal.
						memo = "1234567890abcdefghij";
					}


					// The token is read from `UserDataStore` at send time, like the token in
					// `requestProfInfo`.
					result.put("token", UserDataStore.getInstance(context)
							.getToken());
					result.put("cno", String.valueOf(record.classNo));
					result.put("lecture_week",
							String.valueOf(record.lectureWeek));
					result.put("check_type",
							String.valueOf(record.checkType));
					result.put("memo", memo);
					result.put("room_cd", record.roomCode);
					result.put("lno", String.valueOf(record.lectureNo));
					// `errDate` comes from the stored record, as passed in by `resendFailedLogs`.
					result.put("err_date", errDate);
					return result;
				}
			};
			gReq.setRetryPolicy(this.retryPolicy);
			this.requestQueue.add(gReq);
		} else {
			// Reached when the record is null, `lectureNo` is below 1, or `errDate` is empty.
			AppLog.error("[오류] 추가 출석에 필요한 데이터를 수신받지 못했다.");
		}

	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflates the menu that holds the refresh item handled below.
		this.getMenuInflater().inflate(R.menu.refresh_menu_item_v2, menu);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Refresh reruns the whole chain: info request, version check, notices, failed logs and
		// session loading. It does so only once the fragment reports ready.
		if (item.getItemId() == R.id.refresh_menu_item) {
			if (this.profFragment.isReady()) {
				this.refreshInfo();
				this.profFragment.refreshView();
			}

		}

		return super.onOptionsItemSelected(item);

	}

	/**
	 * Clears the in-memory session and replaces this screen with registration. `CLEAR_TOP` removes
	 * the activities above an existing registration screen.
	 */
	private void handleTokenInvalid() {
		AppLog.error("토큰 무효화 처리");
		this.dismissProgress();
		LoginSession.getInstance().clear();
		Intent intent = new Intent(this.context, RegistUserActivity.class);
		intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
		this.startActivity(intent);
		this.finish();
	}

	/**
	 * Needs both a stored token and a customer URL. Missing either one, or a failed token insert,
	 * sends the user to registration.
	 */
	private void autoLogin() {
		AppLog.error("오토 로그인 시도");
		UserDataStore store = UserDataStore.getInstance(this.context);
		if (!TextUtils.isEmpty(store.getToken())
				&& !TextUtils.isEmpty(store.getCustomerUrl())) {
			AppLog.debug("최종 로그인 데이터가 있다.");
			UserDbHelper helper = new UserDbHelper(this.context,
					"user_token_list", null,
					Integer.parseInt(this.getString(R.string.db_version)));
			SQLiteDatabase db = helper.getWritableDatabase();
			// The helper is closed right after the insert; only its boolean result decides the
			// next step.
			boolean inserted = helper.insertUserToken(db);
			helper.close();
			if (inserted) {
				if (this.profFragment.isReady()) {
					this.profFragment.refreshView();
				}

				// Example: with the flag false, a successful insert moves to the web view and
				// finishes this screen. With it true, the user stays here.
				if (!this.proAttendEnabled) {
					AppLog.debug("전자출강체크를 사용하지 않는 교수님입니다. 웹 화면으로 이동합니다.");
					moveToWebView();
				} else {
					AppLog.debug("전자출강체크를 사용하는 교수님입니다. 웹 화면으로 이동하지 않습니다.");
				}
			} else {
				this.handleTokenInvalid();
			}
		} else {
			AppLog.debug("최종 로그인 데이터가 없다.");
			this.handleTokenInvalid();
		}

	}

	/**
	 * The first press of this key only sets backPressedOnce and shows a toast. A second press within
	 * exitDelayMs (2000 ms) finishes the activity.
	 */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// `super.onKeyDown` is not called for back or menu, so the base handling for those keys is
		// skipped here.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			if (!this.backPressedOnce) {
				this.backPressedOnce = true;
				Toast.makeText(this.context, this.getString(R.string.exit),
						Toast.LENGTH_SHORT).show();
				this.startExitTimer();
			} else {
				this.backPressedOnce = false;
				// Bluetooth stays on when it was already on at launch.
				if (!SettingStore.getInstance(this.context).getLastBluetoothState()) {
					BluetoothScanner.getInstance().disable();
				}

				this.finish();
			}

			// Both presses return here; closing happens only through `finish` on the second press.
			return false;
		} else if (keyCode == KeyEvent.KEYCODE_MENU) {
			return false;
		} else {
			// All other keys keep the default behaviour.
			return super.onKeyDown(keyCode, event);
		}
	}

	/**
	 * A new Handler is made on each first press. Message 1818 clears backPressedOnce after the delay.
	 */
	private void startExitTimer() {
		final int exitMessageId = 1818;
		(new Handler() {
			@Override
			public void handleMessage(Message message) {
				// Only this message id clears the flag. Any other message sent to this handler is
				// ignored.
				if (message.what == exitMessageId) {
					backPressedOnce = false;
				}

			}
		}).sendEmptyMessageDelayed(exitMessageId, exitDelayMs);
	}

	/**
	 * Safe to call repeatedly and before any request: it does nothing when no dialog exists or it
	 * is already hidden.
	 */
	private void dismissProgress() {
		if (progressDialog != null && progressDialog.isShowing()) {
			progressDialog.dismiss();
		}

	}
}
