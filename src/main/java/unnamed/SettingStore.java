/*
 * Wraps the private SharedPreferences file named Setting for device-level values: the last known
 * Bluetooth on/off state and a saved Bluetooth MAC address, plus a lookup of the Android ID.
 * getInstance reuses one object but rebinds it to the latest Context and preferences on every
 * call.
 */
package unnamed;

import android.content.Context;
import android.content.SharedPreferences;
import android.provider.Settings;

public class SettingStore {

    private static SettingStore instance;

    private Context context;
    private SharedPreferences preferences;

    private SettingStore() {
    }

    public static SettingStore getInstance(Context context) {
        if (instance == null) instance = new SettingStore();
        instance.context = context;
        instance.preferences = context.getSharedPreferences("Setting", Context.MODE_PRIVATE);
        return instance;
    }

    /**
     * Returns null when the secure settings lookup throws, so callers must handle a missing ID.
     */
    public String getAndroidId(){
        String deviceId = null;
        try{
            deviceId = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
        }catch(Exception e){

        }
        return deviceId;
    }

    public void setBluetoothMacAddress(String mac){
        preferences.edit().putString("BluetoothMacAddress", mac).apply();
    }

    public boolean getLastBluetoothState(){
        // Reads false when no state has been saved yet.
        return preferences.getBoolean("LastBluetoothState", false);
    }

    public void setLastBluetoothState(boolean isOn){
        preferences.edit().putBoolean("LastBluetoothState", isOn).apply();
    }

    public void clearAll() {
        SharedPreferences.Editor editor = preferences.edit();
        editor.clear();
        editor.apply();
    }
}
