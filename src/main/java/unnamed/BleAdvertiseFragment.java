/*
 * Turns the device into a non-connectable Bluetooth LE advertiser whose local name is supplied by
 * a server. When the view is built, the fragment reads the login token and POSTs it with the
 * locale through the inherited request queue and retry policy. A result of 1 stores the returned
 * local_name and posts message 0 to the handler. The handler sets up the adapter and advertise
 * callback once, then wires the icon to start or stop advertising, reading the progress bar's
 * visibility as the on/off state. All status changes go through updateStatus, and onDestroy stops
 * any advertisement using the shared callback.
 */
package unnamed;

import android.annotation.TargetApi;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.le.AdvertiseCallback;
import android.bluetooth.le.AdvertiseData;
import android.bluetooth.le.AdvertiseSettings;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.AuthFailureError;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.elvinex.attendance.ucheckplussisulmanager.Activity.ProfSettingActivity;
import com.elvinex.attendance.ucheckplussisulmanager.R;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

public class BleAdvertiseFragment extends BaseBleFragment {

    /**
     * Null until message 0 first reaches the handler. The advertising methods dereference it
     * without a check, and the icon listener that calls them is installed only after setup.
     */
    private BluetoothAdapter bluetoothAdapter;
    /**
     * Kept as a field because the same instance must be passed to both startAdvertising and
     * stopAdvertising for the stop to match the running advertisement.
     */
    private AdvertiseCallback advertiseCallback;
    /**
     * Emptied in initViews and filled from the server's local_name. The click listener refuses to
     * start advertising while it is empty.
     */
    private String deviceName;
    private String macAddress;
    private ImageView iconView;
    private TextView stateText;
    private TextView messageText;
    private ProgressBar progressBar;
    /**
     * Shown by requestBeaconInfo and dismissed through dismissProgress on each response path,
     * including openProfileSettings.
     */
    private ProgressDialog progressDialog;
    /**
     * Acts only on message 0, which is sent after the beacon info arrives. The icon therefore does
     * nothing until a device name is known.
     */
    private Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            if (msg.what == 0) {
                // Below API 21 the LE advertising API does not exist, so the screen shows a
                // failure and no click listener is installed.
                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
                    updateStatus(R.drawable.device_error_200px
                            , getString(R.string.ptp_state_failed)
                            , getString(R.string.ptp_error_not_supported_with_low_sdk)
                            , false);
                } else {
                    updateStatus(R.drawable.device_off_200px
                            , getString(R.string.ptp_state_idle)
                            , getString(R.string.ptp_msg_idle)
                            , false);
                    // The adapter and callback are created once and reused, so later stops pass
                    // the same callback that started the advertisement. A failed setup replaces
                    // the idle status above with its error.
                    if (bluetoothAdapter == null) {
                        initBluetooth();
                    }
                    // 아이콘을 누르면 광고 시작/중지 전환
                    iconView.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            // updateStatus makes the bar visible only for isRunning true, which
                            // happens in onStartSuccess. GONE therefore means not advertising, so
                            // a tap starts; any other state makes the tap stop.
                            if (progressBar.getVisibility() == View.GONE) {
                                if (!TextUtils.isEmpty(deviceName)) {
                                    startAdvertising(deviceName);
                                } else {
                                    updateStatus(R.drawable.device_error_200px
                                            , getString(R.string.ptp_state_failed)
                                            , getString(R.string.ptp_error_not_registered)
                                            , false);
                                }
                            } else {
                                stopAdvertising();
                            }
                        }
                    });
                }
            }
        }
    };

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View view = inflater.inflate(R.layout.ble_advertise_mode_fragment, null);

        initViews(view);

        return view;
    }

    private void initViews(View view) {

        // Reset before the request so that a recreated view cannot start advertising with a name
        // left over from an earlier response.
        deviceName = "";

        iconView = view.findViewById(R.id.ble_adv_icon_iv);
        stateText = view.findViewById(R.id.ble_adv_state_tv);
        messageText = view.findViewById(R.id.ble_adv_msg_tv);
        progressBar = view.findViewById(R.id.ble_adv_progress);

        // With no login token the session is cleared and the user is sent to profile settings.
        String token = LoginSession.getInstance().getLoginToken();
        if (!TextUtils.isEmpty(token)) {
            requestBeaconInfo(token);
        } else {
            openProfileSettings();
        }
    }

    /**
     * Dismisses the loading dialog first so it does not outlive the finishing activity. Clearing
     * the session means the settings screen starts without a token. CLEAR_TOP with SINGLE_TOP
     * reuses a settings activity already in the back stack instead of stacking a new one.
     */
    private void openProfileSettings() {
        dismissProgress();
        LoginSession.getInstance().clear();
        Intent loginIntent = new Intent(getContext(), ProfSettingActivity.class);
        loginIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        startActivity(loginIntent);
        getActivity().finish();
    }

    private void dismissProgress() {
        if (progressDialog != null && progressDialog.isShowing()) {
            progressDialog.dismiss();
        }
    }

    /**
     * Any exception here, such as on a device where getDefaultAdapter returns null because it has
     * no Bluetooth, is shown as a start failure with the exception message as the format argument.
     */
    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    private void initBluetooth() {

        try {
            bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();

            // enable() only asks the radio to turn on and returns before it is on;
            // startAdvertising repeats this check.
            if (!bluetoothAdapter.isEnabled()) {
                bluetoothAdapter.enable();
            }

            advertiseCallback = new AdvertiseCallback() {
                @Override
                public void onStartSuccess(AdvertiseSettings settingsInEffect) {
                    super.onStartSuccess(settingsInEffect);
                    // Passing isRunning true makes the progress bar visible, which switches the
                    // icon's next tap to stop.
                    updateStatus(R.drawable.device_on_200px
                            , getString(R.string.ptp_state_running)
                            , getString(R.string.ptp_msg_running)
                            , true);
                }

                @Override
                public void onStartFailure(int errorCode) {
                    super.onStartFailure(errorCode);
                    String errorMsg = "";
                    switch (errorCode) {
                        case AdvertiseCallback.ADVERTISE_FAILED_ALREADY_STARTED:
                            errorMsg = "Already started.";
                            break;

                        case AdvertiseCallback.ADVERTISE_FAILED_DATA_TOO_LARGE:
                            errorMsg = "Data too large.";
                            break;

                        case AdvertiseCallback.ADVERTISE_FAILED_FEATURE_UNSUPPORTED:
                            errorMsg = "Feature unsupported.";
                            break;

                        case AdvertiseCallback.ADVERTISE_FAILED_INTERNAL_ERROR:
                            errorMsg = "Internal error.";
                            break;

                        case AdvertiseCallback.ADVERTISE_FAILED_TOO_MANY_ADVERTISERS:
                            errorMsg = "Too many advertisers.";
                            break;

                        default:
                            errorMsg = "Unknown Error, Code : " + errorCode;
                            break;
                    }

                    // The localized template receives the numeric code, and the English reason
                    // goes on a second line. For example, an unlisted code 7 gives the template
                    // filled with "7", followed by "Unknown Error, Code : 7".
                    errorMsg = String.format(getString(R.string.ptp_error_start_failure), String.valueOf(errorCode)) + "\n" + errorMsg;
                    updateStatus(R.drawable.device_error_200px
                            , getString(R.string.ptp_state_failed)
                            , errorMsg
                            , false);
                }
            };
        } catch (Exception e) {
            String errorMsg = String.format(getString(R.string.ptp_error_start_failure), e.getMessage());
            updateStatus(R.drawable.device_error_200px
                    , getString(R.string.ptp_state_failed)
                    , errorMsg
                    , false);
        }

    }

    /**
     * A resId of 0 keeps the current icon. The progress bar's visibility doubles as the
     * advertising flag that the icon listener reads, so callers pass isRunning true only when an
     * advertisement is live.
     */
    private void updateStatus(int resId, String status, String message, boolean isRunning) {
        if (resId != 0) {
            iconView.setImageResource(resId);
        }
        stateText.setText(status);
        messageText.setText(message);

        if (isRunning) {
            progressBar.setVisibility(View.VISIBLE);
        } else {
            progressBar.setVisibility(View.GONE);
        }
    }

    /**
     * Only result values 0 and 1 are handled. A missing result reads as 0 through optInt. Any
     * other value does nothing except dismiss the loading dialog in the finally block.
     */
    private void requestBeaconInfo(final String token) {

        progressDialog = ProgressDialog.show(getContext()
                , getString(R.string.system_in_progress),
                getString(R.string.system_in_loading) + "\n" + getString(R.string.waiting));

        final String customerUrl = LoginSession.getInstance().getCustomerUrl();
        // The endpoint path is prefixed by the customer's server address from the login session.
        StringRequest request = new StringRequest(Request.Method.POST, customerUrl + "/sacApp2/proPtpBeaconInfo.do", new Response.Listener<String>() {

            @Override
            public void onResponse(String response) {

                try {
                    JSONObject decodeObj = new JSONObject(response);
                    int result = decodeObj.optInt("result");
                    switch (result) {
                        case 0: {
                            String message = decodeObj.optString("value");
                            if (!TextUtils.isEmpty(message)) {
                                // These two server codes clear the session and send the user to
                                // profile settings. Any other non-empty code is turned into text
                                // by AppUtil and shown as a toast.
                                if ("error.api.tokeninvalid".equalsIgnoreCase(message) || "error.api.incorrect_phone".equalsIgnoreCase(message)) {
                                    openProfileSettings();
                                } else {
                                    String errorString = AppUtil.getErrorMessage(message, getContext());
                                    Toast.makeText(getContext(), errorString, Toast.LENGTH_SHORT).show();
                                }
                            } else {
                                Toast.makeText(getContext(), BleAdvertiseFragment.this.getString(R.string.network_error), Toast.LENGTH_SHORT).show();
                                AppLog.info("이의신청 상태 획득 통신 실패 , result : " + result + " msg : " + message.toString());
                            }
                            // Each result-0 path ends the host activity, including the path where
                            // openProfileSettings has already finished it.
                            getActivity().finish();
                        }
                        break;

                        case 1: {
                            JSONObject value = decodeObj.optJSONObject("value");
                            if (value != null) {
                                // optString gives an empty string when local_name is absent. A tap
                                // then reports the device as not registered instead of
                                // advertising.
                                deviceName = value.optString("local_name");
                                handler.sendEmptyMessage(0);
                            } else {
                                AlertDialog.Builder adBuilder = new AlertDialog.Builder(getActivity());
                                adBuilder.setTitle(BleAdvertiseFragment.this.getString(R.string.failed)).setMessage(BleAdvertiseFragment.this.getString(R.string.network_error))
                                        .setPositiveButton(BleAdvertiseFragment.this.getString(R.string.ok), new DialogInterface.OnClickListener() {
                                            @Override
                                            public void onClick(DialogInterface dialog, int which) {
                                                getActivity().finish();
                                            }
                                        });
                                // The dialog is shown only while the activity is not finishing,
                                // because the response may arrive after the user has left.
                                if (!getActivity().isFinishing()) adBuilder.show();
                            }
                        }
                        break;
                    }
                } catch (Exception e) {
                    // A body that is not JSON, or any exception thrown while handling it, ends in
                    // the same failure dialog. The finally block dismisses the loading dialog in
                    // every case.
                    AlertDialog.Builder adBuilder = new AlertDialog.Builder(getActivity());
                    adBuilder.setTitle(BleAdvertiseFragment.this.getString(R.string.failed)).setMessage(BleAdvertiseFragment.this.getString(R.string.network_error))
                            .setPositiveButton(BleAdvertiseFragment.this.getString(R.string.ok), new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    getActivity().finish();
                                }
                            });
                    if (!getActivity().isFinishing()) adBuilder.show();
                } finally {
                    dismissProgress();
                }
            }

        }, new Response.ErrorListener() {

            @Override
            public void onErrorResponse(VolleyError error) {
                // Reached once the retry policy gives up or the server returns an error status. It
                // shows the same failure dialog as a malformed body, and tapping OK finishes the
                // activity.
                AppLog.info("오류, requestProfBeaconInfo onErrorResponse : " + error.getMessage());
                dismissProgress();

                AlertDialog.Builder adBuilder = new AlertDialog.Builder(getActivity());
                adBuilder.setTitle(BleAdvertiseFragment.this.getString(R.string.failed)).setMessage(BleAdvertiseFragment.this.getString(R.string.network_error))
                        .setPositiveButton(BleAdvertiseFragment.this.getString(R.string.ok), new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                getActivity().finish();
                            }
                        });
                if (!getActivity().isFinishing()) adBuilder.show();
            }
        }) {
            @Override
            protected Map<String, String> getParams() {
                // Sent as form fields in the POST body. The token is the non-empty value that
                // initViews read from the session.
                Map<String, String> params = new HashMap<>();

                params.put("token", token);
                params.put("locale", AppUtil.getLocale(BleAdvertiseFragment.this.getContext()));
                return params;
            }

            @Override
            public Map<String, String> getHeaders() throws AuthFailureError {
                return super.getHeaders();
            }
        };

        // The inherited policy allows one retry, so a request gets at most two attempts. With
        // backoff 1.0, the 10000 ms timeout grows to 20000 ms for the retry.
        request.setRetryPolicy(retryPolicy);
        requestQueue.add(request);
    }

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    private void startAdvertising(String localName) {

        try {

            // Stopping first with the same callback clears any earlier advertisement, because
            // starting again with a callback already in use fails with
            // ADVERTISE_FAILED_ALREADY_STARTED. It also resets the status to idle until
            // onStartSuccess reports running.
            stopAdvertising();
            AppLog.debug("startBLEAdvertising");

            if (!bluetoothAdapter.isEnabled()) {
                bluetoothAdapter.enable();
            }

            AdvertiseSettings advertiseSettings;
            AdvertiseData advertiseData;
            AdvertiseData scanResponse;
            // BLE 광고 기본 설정
            advertiseSettings = new AdvertiseSettings.Builder().
                    setAdvertiseMode(AdvertiseSettings.ADVERTISE_MODE_LOW_LATENCY).
                    setConnectable(false).
                    setTimeout(0).
                    setTxPowerLevel(AdvertiseSettings.ADVERTISE_TX_POWER_HIGH).
                    build();

            byte[] bytes = new byte[6];
            if (!TextUtils.isEmpty(macAddress) && macAddress.split(":").length == bytes.length) {
                AppLog.info("mac addr exist, length = " + AppUtil.hexStringToBytes(macAddress.replace(":", "").toUpperCase()).length);
            }

            // Both the advertisement and the scan response carry only the adapter name, so the
            // name set below is what scanners read.
            advertiseData = new AdvertiseData.Builder()
                    .setIncludeDeviceName(true).build();

            scanResponse = new AdvertiseData.Builder()
                    .setIncludeDeviceName(true).build();

            AppLog.info("ptp localName = " + localName);
            // Renames the local Bluetooth adapter itself to the server's local_name. This happens
            // before startAdvertising so the included device name matches.
            bluetoothAdapter.setName(localName);

            // Null when the device cannot advertise or Bluetooth is not on. That case is reported
            // as a hardware-not-supported error instead of throwing.
            if (bluetoothAdapter.getBluetoothLeAdvertiser() != null) {
                bluetoothAdapter.getBluetoothLeAdvertiser().startAdvertising(advertiseSettings, advertiseData, scanResponse, advertiseCallback);
            } else {
                updateStatus(R.drawable.device_error_200px
                        , getString(R.string.ptp_state_failed)
                        , getString(R.string.ptp_error_not_supported_with_hardware)
                        , false);
            }


        } catch (Exception e) {
            // Failures thrown while setting up are shown with the exception message. Failures
            // reported later by the stack arrive in onStartFailure instead.
            AppLog.info("start advertise exception e : " + e.getMessage());
            updateStatus(R.drawable.device_error_200px
                    , getString(R.string.ptp_state_failed)
                    , String.format(getString(R.string.ptp_error_start_failure), e.getMessage())
                    , false);
        }
    }

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    private void stopAdvertising() {

        try {
            AppLog.debug("stopBLEAdvertising");
            // With Bluetooth off, nothing is stopped and the status is left unchanged. Exceptions,
            // including those from an adapter that was never set up, are only logged.
            if (bluetoothAdapter.isEnabled()) {
                if (bluetoothAdapter.getBluetoothLeAdvertiser() != null) {
                    bluetoothAdapter.getBluetoothLeAdvertiser().stopAdvertising(advertiseCallback);
                    updateStatus(R.drawable.device_off_200px
                            , getString(R.string.ptp_state_idle)
                            , getString(R.string.ptp_msg_idle)
                            , false);
                } else {
                    updateStatus(R.drawable.device_error_200px
                            , getString(R.string.ptp_state_failed)
                            , getString(R.string.ptp_error_not_supported_with_hardware)
                            , false);
                }
            }
        } catch (Exception e) {
            AppLog.info("stop advertise exception e : " + e.getMessage());
        }

    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Stops advertising when the fragment is destroyed, because with a timeout of 0 the
        // advertisement would otherwise continue after the screen is gone.
        stopAdvertising();
    }
}
