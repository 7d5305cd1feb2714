/*
 * Base screen for the Bluetooth Wi-Fi setup flow. Its static fields carry state across every
 * screen that extends it, so a value set on one screen is read by the next: the encrypt flag, the
 * shared SearchDevice, the Wi-Fi name, password and MAC, the device serial, the place id and the
 * file name. On creation each screen registers with Util.addActivity and, if a SearchDevice
 * exists, becomes its callback target, so BLE events go to the screen created last. It also
 * handles permission results and launches the code scanner.
 */
package health720.blelib.activity;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.util.Log;
import android.widget.Toast;

import health720.blelib.R;
import health720.blelib.SearchDevice;
import health720.blelib.callback.BleCallback;
import health720.blelib.callback.BleResultCode;
import health720.blelib.util.Util;

import org.json.JSONObject;

import zxing.activity.CaptureActivity;

public class BaseActivity extends Activity implements BleCallback {

    /**
     * When true, ConfigurationInfoActivity checks the password length on retry; when false it
     * stores an empty password instead.
     */
    public static boolean mEncrypt = true;
    /**
     * ConfigurationInfoActivity sets this before it opens the file-selection screen.
     */
    public static boolean mFormInfo = false;
    /**
     * Shared by all screens; ConfigureWiFiActivity replaces it with a new instance when Bluetooth
     * comes back on.
     */
    public static SearchDevice mSearchDevice;
    public static String mWifiPwd, mWiFiName, mWiFiMac;
    public static String mDeviceSN;
    public static String mPlaceID, mFileName;
    /**
     * Built per instance from the runtime class, so each subclass logs under its own name.
     */
    public String TAG=getClass().getSimpleName();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Registering here lets Util.finishAll and Util.finishActivity close this screen later.
        Util.addActivity(this);
        if (mSearchDevice != null)
            mSearchDevice.setmBleCallback(this, this);
    }


    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            // REQUEST_CODE_ASK_PERMISSIONS re-runs initBle once the first permission is granted.
            // If mSearchDevice is still null at that point, this throws.
            case SearchDevice.REQUEST_CODE_ASK_PERMISSIONS:
                if (grantResults != null && grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    String logPermissions = "";
                    // Permission names are joined with no separator, only for the log line.
                    for (int i = 0; i < permissions.length; i++)
                        logPermissions += permissions[i];
                    Log.i(TAG, "获取权限 重新初始化ble " + logPermissions);
                    mSearchDevice.initBle();
                } else {
                    String logPermissions = "";
                    for (int i = 0; i < permissions.length; i++)
                        logPermissions += permissions[i];
                    Log.e(TAG, " erro" + logPermissions);
                }
                break;
            case SearchDevice.REQUEST_CAMERA_CODE_PERMISSION:
                // The camera request does nothing on a grant and shows a toast on a denial. Unlike
                // the case above, a null grantResults would throw here.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {

                } else {
                    Toast.makeText(this, R.string.str_camera_erro, Toast.LENGTH_LONG).show();
                }
                break;
        }

    }

    /**
     * Opens CaptureActivity with its settings in a nested bundle; the result comes back to
     * onActivityResult under request code 0x0000F0F0.
     */
    public void startCaptureActivityForResult() {
        Intent intent = new Intent(this, CaptureActivity.class);
        Bundle bundle = new Bundle();

        bundle.putBoolean("NEED_BEEP", true);
        bundle.putBoolean("NEED_VIBRATION", true);
        bundle.putBoolean("NEED_EXPOSURE", false);
        bundle.putByte("FLASHLIGHT_MODE", (byte) 0x00);
        bundle.putByte("ORIENTATION_MODE", (byte) 0x02);
        bundle.putBoolean("SCAN_AREA_FULL_SCREEN", false);
        bundle.putBoolean("KEY_NEED_SCAN_HINT_TEXT", true);

        intent.putExtra("SETTING_BUNDLE", bundle);
        startActivityForResult(intent, 0x0000F0F0);
    }

    /**
     * Empty by default, so a screen that does not override it ignores every BLE event routed to
     * it.
     */
    @Override
    public void bleState(BleResultCode bleResultCode, JSONObject resultJson) {
    }
}
