/*
 * Drives the device's default Bluetooth adapter through one shared instance: it turns the adapter
 * on or off and runs classic discovery, the older LE scan or the Lollipop LE scanner. getScanType
 * chooses the kind from the LE feature and SDK level, and ScanListener builds the matching
 * receiver or callback, which records each found device in a map it is given. scanWithCallback
 * waits for the adapter to be on, clears foundDevices, starts the chosen scan and polls that map
 * every 100 ms until a target key shows up or time runs out. A target is only detected there if
 * the listener writes into the map from getFoundDevices.
 */
package unnamed;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanFilter;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;
import android.text.TextUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class BluetoothScanner {
    private final int adapterWaitMs = 2000; // 어댑터 로딩 대기 시간 (ms)
    private final int scanTimeoutMs = 7000; // 스캔 타임아웃 대기 시간 (ms)
    private final int pollIntervalMs = 100; // 디바이스 찾음 결과 확인 간격 (ms)

    private BluetoothAdapter adapter = null;
    /**
     * Written by the receiver or callbacks that ScanListener builds and read by the polling loop
     * in scanWithCallback; the synchronized wrapper makes each single get, put, containsKey or
     * clear call atomic.
     */
    private Map<String, BluetoothDevice> foundDevices = null;
    private static BluetoothScanner instance;

    /**
     * Creates the scanner on the first call and returns that same object afterwards;
     * scanWithCallback reaches the shared map through this static field.
     */
    public static BluetoothScanner getInstance() {
        if (instance == null) {
            instance = new BluetoothScanner();
        }
        return instance;
    }

    private BluetoothScanner() {
        // getDefaultAdapter gives null on hardware without Bluetooth; isEnabled then reports
        // false, so the start, stop, enable and disable methods return false.
        adapter = BluetoothAdapter.getDefaultAdapter();
        foundDevices = Collections.synchronizedMap(new HashMap<String, BluetoothDevice>());
    }

    /**
     * A device with the LE feature on SDK 21 or later gets NEW_BLE, one with LE below 21 gets BLE,
     * and a null context or no LE feature gets NORMAL.
     */
    public ScanType getScanType(Context context) {
        if (context != null && context.getPackageManager()
                .hasSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE)) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                return ScanType.NEW_BLE;
            } else {
                return ScanType.BLE;
            }
        } else {
            return ScanType.NORMAL;
        }
    }

    /**
     * 블루투스 어댑터 가져오기
     * @return BluetoothAdapter
     */
    public BluetoothAdapter getAdapter() {
        return this.adapter;
    }

    /**
     * 블루투스 사용 가능 상태 가져오기
     * @return boolean
     */
    public boolean isEnabled() {
        return this.adapter != null && this.adapter.isEnabled();
    }

    /**
     * 블루투스 어댑터 활성화
     * @return boolean
     */
    public boolean enable() {
        // Returns true at once when the adapter is already on; otherwise it returns what
        // adapter.enable() returns, which only reports that turning on has started, so isEnabled
        // can still be false right afterwards.
        return this.adapter != null && (isEnabled() || this.adapter.enable());
    }

    /**
     * 블루투스 어댑터 비활성화
     * @return boolean
     */
    public boolean disable() {
        boolean result = false;
        // When the adapter is null or already off, no attempt is made and false is returned.
        if (isEnabled()) {
            int retry = 0;
            // A false result or an exception allows one more attempt, and a second failure ends
            // the loop with false.
            while (!result && retry < 2) {
                try {
                    result = this.adapter.disable();
                } catch (Exception e) {
                    // Counted as a failed attempt below.
                }
                retry++;
            }
        }
        return result;
    }

    /**
     * Requires a non-null adapter, as does getBondedDeviceNames below.
     */
    public String getAddress() {
        return this.adapter.getAddress();
    }

    public ArrayList<String> getBondedDeviceNames() {
        Set<BluetoothDevice> devices = adapter.getBondedDevices();
        // One entry per bonded device, so an adapter with no bonds yields an empty list.
        ArrayList<String> deviceNames = new ArrayList<>();
        for (BluetoothDevice device : devices) {
            deviceNames.add(device.getName());
        }
        return deviceNames;
    }

    /*
     * Classic discovery ===============================================================================
     */

    /**
     * 주변 장치 조회 시작
     * @return boolean
     */
    public boolean startDiscovery() {
        boolean result = false;
        AppLog.debug("startDiscovery started at normal ");
        if (isEnabled()) {
            result = adapter.startDiscovery();
        }
        return result;
    }

    /*
     * For BluetoothAdapter 4.3+ ======================================================================
     */

    /**
     * 주변 BLE 장치 조회 시작
     * @param callback
     * @return boolean 정상 실행 여부
     */
    @TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR2)
    public boolean startLeScan(BluetoothAdapter.LeScanCallback callback) {
        boolean result = false;
        if (isEnabled()) {
            AppLog.debug("startDiscovery started at 4.3+ ");
            adapter.startLeScan(callback);
            result = true;
        }
        return result;
    }

    /*
     * For BluetoothAdapter 5.0+ =======================================================================
     */

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    public boolean startBleScan(ScanCallback scanCallback) {
        boolean result = false;
        if (isEnabled()) {
            BluetoothLeScanner scanner = adapter.getBluetoothLeScanner();
            if (scanner != null) {
                AppLog.debug("startDiscovery started at 5.0+ ");
                // An empty filter list reports every advertising device, and low-latency mode
                // trades battery for the quickest results.
                scanner.startScan(
                    new ArrayList<ScanFilter>(),
                    new ScanSettings.Builder().setScanMode(ScanSettings.SCAN_MODE_LOW_LATENCY).build(),
                    scanCallback
                );
                result = true;
            }
        }
        return result;
    }

    /*
     * Common scan methods =============================================================================
     */

    /**
     * 주변 장치 조회 취소
     * @return boolean
     */
    public boolean cancelDiscovery() {
        boolean result = false;
        if (isEnabled()) {
            result = this.adapter.cancelDiscovery();
        }
        return result;
    }

    /**
     * BLE 주변 장치 조회 중지
     * @return boolean
     */
    @TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR2)
    public boolean stopLeScan(BluetoothAdapter.LeScanCallback callback) {
        boolean result = false;
        if (isEnabled()) {
            adapter.stopLeScan(callback);
            result = true;
        }
        return result;
    }

    /**
     * BLE 5.0용 장치 조회 중지
     * @return boolean
     */
    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    public boolean stopBleScan(ScanCallback callback) {
        if (isEnabled()) {
            BluetoothLeScanner scanner = adapter.getBluetoothLeScanner();
            if (scanner != null) {
                scanner.stopScan(callback);
                return true;
            }
        }
        return false;
    }

    /**
     * Returns the live map, not a copy, so its contents change as scans run and when
     * scanWithCallback clears it.
     */
    public Map<String, BluetoothDevice> getFoundDevices() {
        return foundDevices;
    }

    public enum ScanType {
        NORMAL, BLE, BluetoothType, NEW_BLE
    }

    /**
     * Builds just the one callback its scan type needs and leaves the other two null; any type
     * other than NORMAL, BLE or NEW_BLE leaves all three null.
     */
    public static class ScanListener {
        private BroadcastReceiver receiver;
        private BluetoothAdapter.LeScanCallback leCallback;
        private ScanType scanType;
        private ScanCallback scanCallback = null;

        @SuppressLint("NewApi")
        public ScanListener(ScanType scanType, final Map<String, BluetoothDevice> devices) {
            this.scanType = scanType;
            switch (scanType) {
                case NORMAL:
                    AppLog.info("클래식 스캔 개시");
                    receiver = new BroadcastReceiver() {

                        @Override
                        public void onReceive(Context context, Intent intent) {

                            if (BluetoothDevice.ACTION_FOUND.equals(intent.getAction())) {
                                BluetoothDevice deviceExtra = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);

                                if (deviceExtra != null) {
                                    String address = deviceExtra.getAddress();

                                    // Keyed by hardware address, so a device reported twice
                                    // replaces its earlier entry; devices without an address are
                                    // skipped.
                                    if (!TextUtils.isEmpty(address)) {
                                        devices.put(address, deviceExtra); // 디바이스 추가
                                    }
                                }
                            }
                        }
                    };
                    break;
                case BLE:
                    AppLog.info("4.3+ 스캔 개시");
                    leCallback = new BluetoothAdapter.LeScanCallback() {

                        @Override
                        public void onLeScan(BluetoothDevice device, int rssi, byte[] scanRecord) {
                            if (device != null) {
                                String name = device.getName();

                                // Devices that advertise no name are dropped, because the key is
                                // whatever AppUtil.parseBluetoothMac returns for the name, not the
                                // device address.
                                if (!TextUtils.isEmpty(name)) {
                                    String bluetoothMac = AppUtil.parseBluetoothMac(name);
                                    devices.put(bluetoothMac, device); // 디바이스 추가
                                }
                            }

                        }
                    };
                    break;
                case NEW_BLE:
                    AppLog.info("5.0+ 스캔 개시");
                    scanCallback = new ScanCallback() {
                        @Override
                        public void onScanResult(int callbackType, ScanResult result) {
                            BluetoothDevice device = result.getDevice();

                            if (device != null) {
                                String name = device.getName();
                                result.getRssi();

                                // Same keying as the 4.3+ callback, so targets must be in the form
                                // parseBluetoothMac returns.
                                if (!TextUtils.isEmpty(name)) {
                                    String bluetoothMac = AppUtil.parseBluetoothMac(name);
                                    devices.put(bluetoothMac, device); // 디바이스 추가
                                }
                            }
                            super.onScanResult(callbackType, result);
                        }
                    };
                    break;
                default:
                    break;
            }
        }

        public ScanType getScanType() {
            return scanType;
        }

        public BluetoothAdapter.LeScanCallback getLeCallback() {
            return leCallback;
        }

        public ScanCallback getScanCallback() {
            return scanCallback;
        }

        public BroadcastReceiver getReceiver() {
            return this.receiver;
        }
    }

    /**
     * 장치 스캔 리스너 등록
     * @param targets
     * @return 스캔결과 반환값 result
     *  result = 0 : 원격장치가 발견된 경우 정상종료
     *  result = 1 : error, 블루투스 장치가 사용되지 않는 경우
     *  result = 2 : error, 장치 스캔 리스너 실패 또는 scanCallback 객체가 중복된 경우
     *  result = 3 : error, 스캔 타임아웃이 지난 경우
     */
    public int scanForDevices(List<String> targets) {
        // With no callback, classic discovery runs, so targets are matched against hardware
        // addresses when the NORMAL receiver fills the map.
        return scanWithCallback(targets, null, null);
    }

    public int scanForDevices(List<String> targets, BluetoothAdapter.LeScanCallback leScanCallback) {
        return scanWithCallback(targets, leScanCallback, null);
    }

    public int scanForDevices(List<String> targets, ScanCallback scanCallback) {
        return scanWithCallback(targets, null, scanCallback);
    }

    /**
     * Blocks the calling thread for up to about 9 s: up to about 2 s waiting for the adapter, then
     * up to 7 s polling. Returns 0 as soon as any target is a key in foundDevices; an empty
     * targets list can only end in 3.
     */
    private int scanWithCallback(
        final List<String> targets,
        final BluetoothAdapter.LeScanCallback leCallback,
        final ScanCallback scanCallback
    ) {
        // 블루투스 어댑터 탐색
        int adapterWaiting = pollIntervalMs;
        boolean enabled;
        // adapterWaiting starts at 100 and grows by 100 per pass, so with the adapter off it gives
        // up on the 21st check, at 2100, after 20 sleeps. Even with the adapter on at the first
        // check, one 100 ms sleep runs before the loop exits.
        do {
            enabled = isEnabled();
            if (!enabled && adapterWaiting > adapterWaitMs) {
                return 1;
            }
            try {
                Thread.sleep(pollIntervalMs);
            } catch (InterruptedException e) {
                // Restoring the flag lets the caller see the interrupt; while it stays set each
                // later sleep throws at once, so the remaining polls run without pausing.
                Thread.currentThread().interrupt();
            }
            adapterWaiting += pollIntervalMs;
        } while (!enabled);
        // 장치 스캔 개시
        instance.foundDevices.clear();
        // Exactly one non-null callback picks the LE method to start; none picks classic
        // discovery, and both at once returns 2 without starting anything.
        if (leCallback == null && scanCallback == null) {
            if (!instance.startDiscovery()) {
                return 2;
            }
        } else if (leCallback != null && scanCallback == null) {
            if (!instance.startLeScan(leCallback)) {
                return 2;
            }
        } else if (leCallback == null) { // == scanCallback != null
            if (!instance.startBleScan(scanCallback)) {
                return 2;
            }
        } else {
            return 2;
        }
        // 스캔 결과 탐색
        int timeoutWaiting = pollIntervalMs;
        // timeoutWaiting runs 100, 200, up to 7000, so the targets are checked 70 times with a 100
        // ms sleep after each, about 7 s in all.
        while (timeoutWaiting <= scanTimeoutMs) {
            for (String target : targets) {
                if (instance.foundDevices.containsKey(target)) {
                    // The map is also cleared before each scan starts. Scanning is not stopped
                    // here, so the caller must stop it.
                    instance.foundDevices.clear();
                    return 0;
                }
            }
            try {
                Thread.sleep(pollIntervalMs);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
            timeoutWaiting += pollIntervalMs;
        }

        // On timeout the scan is left running and the map keeps whatever was found.
        return 3;
    }

}
