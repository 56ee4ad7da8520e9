/*
 * Startup gate that runs before the professor settings screen. On every resume it tries to switch
 * Bluetooth on. On API 23 and above it then checks location providers and runtime permissions,
 * showing a permission panel whose button triggers the request. Once everything passes,
 * startProfSetting stores the Bluetooth address (below API 23) and opens ProfSettingActivity.
 * Bluetooth failing to turn on, a denied permission or a malformed address ends in a dialog or
 * toast followed by finish().
 */
package com.elvinex.attendance.ucheckplussisulmanager.Activity;

import android.Manifest;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.LocationManager;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.Toast;

import androidx.core.content.ContextCompat;

import com.elvinex.attendance.ucheckplussisulmanager.R;

import unnamed.AppLog;
import unnamed.AppUtil;
import unnamed.BluetoothScanner;
import unnamed.SettingStore;

public class IntroActivity extends BaseFragmentActivity {
    private Context context;
    /**
     * Set when the first permission result arrives. After that, further results are ignored and no
     * new request is made, so the user gets a single permission prompt.
     */
    private boolean permissionChecked;
    private final int PERMISSION_REQUEST_CODE = 181818;
    private RelativeLayout splashLayout;
    private LinearLayout permissionIntroLayout;
    private Button permissionButton;

    private String[] requiredPermissions = {
            Manifest.permission.ACCESS_FINE_LOCATION,
            Manifest.permission.READ_EXTERNAL_STORAGE,
    };

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        context = this;
        // Replaces the layout the base class set; the request queue, retry policy and ByteStore
        // setup done by super.onCreate still apply.
        setContentView(R.layout.intro);

        splashLayout = findViewById(R.id.splash_intro_rl);
        permissionIntroLayout = findViewById(R.id.runtime_permission_introduce_ll);
        permissionButton = findViewById(R.id.runtime_permission_introduce_btn);
        permissionButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // 권한요청
                requestRequiredPermissions();
            }
        });

        // sharedpreference에 블루투스 최근 상태를 기록한다.
        if (BluetoothScanner.getInstance().isEnabled()) {
            SettingStore.getInstance(this).setLastBluetoothState(true);
        } else {
            SettingStore.getInstance(this).setLastBluetoothState(false);
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // Runs on every resume, so the Bluetooth, location and permission checks repeat each time
        // the screen returns to the foreground, for example from the location settings page.
        if (ensureBluetoothEnabled()) {
            AppLog.debug("블루투스가 꺼져 있으면 켠다.");
            // 6.0 이상이면 런타임 퍼미션 확인
            if (Build.VERSION.SDK_INT >= 23) {
                checkLocationAndPermissions();
            } else {
                startProfSetting();
            }
        } else {
            // Bluetooth is off and could not be switched on: a non-cancelable dialog offers only
            // an OK button, which closes the activity.
            AlertDialog.Builder alert = new AlertDialog.Builder(context);
            alert.setCancelable(false);
            alert.setTitle(getString(R.string.dialog_tag));
            alert.setMessage(getString(R.string.bluetooth_init_failed));
            alert.setPositiveButton(getString(R.string.ok), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    finish();
                }
            });
            if (!isFinishing())
                alert.show();
        }
    }

    @Override
    public void onRequestPermissionsResult(final int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if (requestCode == PERMISSION_REQUEST_CODE) {
            if (permissionChecked) {
                return;
            }
            permissionChecked = true;
            boolean success = true;
            // Stops at the first entry not granted, and a single denial finishes the activity
            // after a toast. With an empty grantResults array the loop does not run and success
            // stays true.
            for (int i = 0; i < grantResults.length; i++) {
                if (grantResults[i] != PackageManager.PERMISSION_GRANTED) {
                    success = false;
                    break;
                }
            }
            if (!success) {
                Toast.makeText(context, getString(R.string.reject_permission_error), Toast.LENGTH_LONG).show();
                finish();
            } else {
                AppLog.debug("6.0+ 요청 권한이 허용되어있음");
                startProfSetting();
            }
        }
    }

    /**
     * 권한 모두 획득 여부 체크
     */
    private boolean hasAllPermissions() {
        if (Build.VERSION.SDK_INT < 23) {
            return true;
        }

        // Example: with the two listed permissions and only location granted, grantedCount ends at
        // 1, which is not 2, so the method returns false.
        int grantedCount = 0;
        for (int i = 0; i < requiredPermissions.length; i++) {
            // Every entry in requiredPermissions must be granted here for the check to pass.
            if (ContextCompat.checkSelfPermission(this, requiredPermissions[i]) == PackageManager.PERMISSION_GRANTED) {
                grantedCount++;
            }
        }
        AppLog.info("받은 퍼미션 개수 : " + grantedCount);

        return (grantedCount == requiredPermissions.length ? true : false);
    }


    /**
     * 블루투스 주소를 저장하고 설정 화면으로 이동한다.
     */
    private void startProfSetting() {
        String bluetoothAddress = BluetoothScanner.getInstance().getAddress();

        // On API 23 and above the stored MAC address is cleared to null rather than read from the
        // adapter.
        if (Build.VERSION.SDK_INT >= 23) {
            SettingStore.getInstance(IntroActivity.this).setBluetoothMacAddress(null);
        } else {
            // 12자리 주소는 두 글자마다 콜론을 넣어 17자리 형식으로 만든다.
            if (!TextUtils.isEmpty(bluetoothAddress) && bluetoothAddress.length() == 12) {
                StringBuilder sb = new StringBuilder();
                for (int i = 0; i < bluetoothAddress.length(); i++) {
                    sb.append(bluetoothAddress.charAt(i));
                    if ((i + 1) % 2 == 0 && (i + 1) < bluetoothAddress.length()) sb.append(":");
                }

                bluetoothAddress = sb.toString();
            }

            // Only a 17-character address is saved. An empty address or any other length shows a
            // non-cancelable error dialog and returns without opening the next screen.
            if (TextUtils.isEmpty(bluetoothAddress) || bluetoothAddress.length() != 17) {
                AlertDialog.Builder builder = new AlertDialog.Builder(this);
                builder.setTitle(getString(R.string.error)).setMessage(getString(R.string.bluetooth_init_failed) + "\n\n" + getString(R.string.exit2)).setCancelable(false).setPositiveButton("확인", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        finish();
                    }
                });

                if (!isFinishing())
                    builder.show();
                return;
            } else {
                SettingStore.getInstance(IntroActivity.this).setBluetoothMacAddress(bluetoothAddress);
            }
        }
        // 교수로그인 화면으로 이동시킨다
        Intent intent = new Intent(IntroActivity.this, ProfSettingActivity.class);
        // Passes AUTO_LOGIN as true to ProfSettingActivity, then finish() removes this screen so
        // Back does not return to it.
        intent.putExtra("AUTO_LOGIN", true);
        startActivity(intent);

        finish();
    }

    /**
     * 런타임 권한 요청
     */
    private void requestRequiredPermissions() {
        if (Build.VERSION.SDK_INT >= 23) {
            if (permissionChecked) {
                return;
            }
            requestPermissions(requiredPermissions, PERMISSION_REQUEST_CODE);
        }
    }

    /**
     * gps 와 퍼미션 체크를 위한 메소드
     */
    private void checkLocationAndPermissions() {
        AppLog.debug("문제 단말 여부 : " + AppUtil.isProblemDevice());
        LocationManager manager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
        // The GPS dialog appears only when both the GPS and network providers are off and the
        // device is either a problem device or runs API 26 or higher. Otherwise the permission
        // check decides between starting and showing the permission panel.
        if ((AppUtil.isProblemDevice() || Build.VERSION.SDK_INT >= 26) && !manager.isProviderEnabled(LocationManager.GPS_PROVIDER) && !manager.isProviderEnabled(LocationManager.NETWORK_PROVIDER)) {
            showGpsDialog();
        } else {
            if (hasAllPermissions()) {
                AppLog.info("권한을 모두 승인받았다.");
                startProfSetting();
            } else {
                AppLog.info("승인받지 못한 권한이 있다.");
                // Hides the splash and shows the permission intro panel, whose button calls
                // requestRequiredPermissions.
                splashLayout.setVisibility(View.GONE);
                permissionIntroLayout.setVisibility(View.VISIBLE);
            }
        }
    }

    private void showGpsDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(getString(R.string.dialog_tag));
        builder.setMessage(getString(R.string.turnoff_gps_feature));
        builder.setCancelable(false);
        builder.setPositiveButton(getString(R.string.retry_btn), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                checkLocationAndPermissions();
            }
        });
        // The dialog closes and the system location settings open; when the user comes back,
        // onResume repeats the checks.
        builder.setNeutralButton(getString(R.string.pref_btn), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // 위치설정 환경설정 페이지
                startActivity(new Intent(android.provider.Settings.ACTION_LOCATION_SOURCE_SETTINGS));
            }
        });
        builder.setNegativeButton(getString(R.string.close_btn), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                finish();
            }
        });

        if (!isFinishing())
            builder.show();
    }

    /**
     * Returns true at once when Bluetooth is already on. Otherwise it returns whatever
     * BluetoothScanner.enable() reports, and false leads onResume to the exit dialog.
     */
    private boolean ensureBluetoothEnabled() {
        if (!BluetoothScanner.getInstance().isEnabled()) {
            AppLog.debug("bluetooth not enabled, turn on.");

            return BluetoothScanner.getInstance().enable();
        } else {
            return true;
        }
    }

}
