/*
 * Runs one Bluetooth LE session with a device. It checks permissions, makes sure Bluetooth is on,
 * and scans for a device whose advertised name contains a given serial string. It then hands the
 * found device to GattOperate, which carries out the Wi-Fi search and Wi-Fi configuration. A
 * Handler orders two events: the scan timeout, which stops scanning, and the connect request,
 * which opens the GATT connection. mBluetoothAdapter must be set by initBle or startSearchDevice
 * before checkBlueTooth runs, and mGattOperate exists only after startConnectDevice has been
 * handled, so startSearchWifi depends on that order.
 */
package health720.blelib;

import android.Manifest;
import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothManager;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;

import health720.blelib.callback.BleCallback;
import health720.blelib.callback.BleResultCode;
import health720.blelib.util.CLog;
import health720.blelib.util.Util;

import org.json.JSONObject;

public class SearchDevice {

    private BluetoothAdapter mBluetoothAdapter;
    private BluetoothManager mBluetoothManager;
    private BluetoothDevice mBlueToothDevice;
    ConfigureDeviceWifi configureWifi;
    private String mDeviceSn;
    public Activity mActivity;
    public BleCallback mBleCallback;
    private BluetoothStateReceiver mReceiver;
    private GattOperate mGattOperate;

    private String TAG = getClass().getSimpleName();

    /**
     * Scan timeout in milliseconds (10 000). When it fires, the pending MSG_PRIOD calls
     * stopScanning.
     */
    private final int SCAN_PERIOD = 10 * 1000;// time scan
    private final int MSG_PRIOD = 0x01;
    private final int MSG_SEARCHED_DEVICE = 0x02;

    public static final int REQUEST_CODE_ASK_PERMISSIONS = 720;
    public static final int REQUEST_CAMERA_CODE_PERMISSION = 721;

    /**
     * stopLeScan only stops a scan when given the same instance that was passed to startLeScan,
     * so startSearchDevice stops the running scan before it rebuilds this.
     */
    private BluetoothAdapter.LeScanCallback mLeScanCallback;

    /**
     * Holds the last JSON payload sent with a state callback.
     */
    private JSONObject mResultJson = new JSONObject();


    /**
     * Permissions are requested before anything else. The callback is then bound, and the state
     * receiver is created and registered through setmBleCallback.
     */
    public SearchDevice(Activity context, BleCallback bleCallback) {
        mActivity = context;
        mBleCallback = bleCallback;
        checkPermission();
        initLeScanCallBack();
        setmBleCallback(context, bleCallback);
    }

    /**
     * Creates and registers the receiver only the first time. Every call pushes the new callback
     * into the receiver and into any existing GattOperate, so later events reach the new listener.
     */
    public void setmBleCallback(Activity pActivity, BleCallback bleCallback) {
        mBleCallback = bleCallback;
        mActivity = pActivity;
        if (mReceiver == null) {
            mReceiver = new BluetoothStateReceiver(pActivity, bleCallback);
            mReceiver.registerReceiver();
        }
        mReceiver.setmBleCallback(bleCallback);
        if (mGattOperate != null) {
            mGattOperate.setmBleCallback(bleCallback);
        }
    }

    /**
     * Built with the no-argument Handler constructor, so it runs on the Looper of the thread that
     * constructed this object. Scan timeouts and connect requests are therefore serialized on that
     * thread.
     */
    private Handler mHandler = new Handler() {
        @Override
        public void dispatchMessage(Message msg) {
            switch (msg.what) {
                case MSG_PRIOD:
                    stopScanning();
                    break;
                case MSG_SEARCHED_DEVICE:
                    // A connect request sent before the scan callback has recorded a device is
                    // ignored without any report.
                    if (mBlueToothDevice != null) {
                        mBleCallback.bleState(BleResultCode.START_CONNECT_DEVICE, null);
                        mGattOperate = new GattOperate(mBleCallback, mActivity, mBlueToothDevice);
                        mGattOperate.connectDevice();
                    }

                    break;
            }
        }
    };

    // check system bluetooth state
    public void initBle() {
        // Clears the device from an earlier session. Without this, stopScanning would not report
        // DEVICE_NOT_FOUND after a failed rescan.
        mBlueToothDevice = null;
        mBluetoothManager = (BluetoothManager) this.mActivity.getSystemService(Context.BLUETOOTH_SERVICE);
        mBluetoothAdapter = mBluetoothManager.getAdapter();
        registerReceiver(mActivity);
        // enable() does not wait for the adapter. START_SCANNING is reported here only when
        // Bluetooth was already on; otherwise the receiver's mBluetoothOpen flag is left false.
        if (!mBluetoothAdapter.isEnabled()) {
            mReceiver.mBluetoothOpen = false;
            mBluetoothAdapter.enable();
        } else {
            mReceiver.mBluetoothOpen = true;
            mResultJson = Util.processJsonMsg("msg", "BLuetooth is open go next");
            mBleCallback.bleState(BleResultCode.START_SCANNING, mResultJson);
        }

    }

    public void unRegisterReceiver() {
        mReceiver.unRegisterReceiver();
    }

    /**
     * Creates the receiver lazily, then calls registerReceiver on every invocation.
     */
    public void registerReceiver(Activity pActivity) {
        if (mReceiver == null) {
            mReceiver = new BluetoothStateReceiver(pActivity, mBleCallback);
        }
        mReceiver.registerReceiver();
    }

    /**
     * check whether bluetooth is open; if not, enable it.
     * returns true only when it was already open
     */
    public boolean checkBlueTooth(Activity pActivity, BleCallback pCallback) {
        // The callback is rebound first so the receiver reports to the caller passed in here.
        setmBleCallback(pActivity, pCallback);
        boolean enable = false;
        if (!mBluetoothAdapter.isEnabled()) {
            mReceiver.mBluetoothOpen = false;
            mBluetoothAdapter.enable();
        } else {
            enable = true;
            mReceiver.mBluetoothOpen = true;
        }
        return enable;
    }


    // start scanning device
    public void startSearchDevice(String deviceSn) {

        mDeviceSn = deviceSn;
        // As in initBle, the device from an earlier scan is cleared, so a rescan that finds nothing
        // reports DEVICE_NOT_FOUND.
        mBlueToothDevice = null;
        mBluetoothManager = (BluetoothManager) this.mActivity.getSystemService(Context.BLUETOOTH_SERVICE);
        mBluetoothAdapter = mBluetoothManager.getAdapter();
        // A scan still running from an earlier call is stopped first, so one device found makes
        // one connection. A fresh scan callback is then built just before startLeScan. That is the
        // instance stopScanning later passes to stopLeScan.
        if (mBluetoothAdapter != null)
            mBluetoothAdapter.stopLeScan(mLeScanCallback);
        initLeScanCallBack();
        if (mBluetoothAdapter != null) {
            // Drops any timeout left from an earlier scan so it cannot end this scan early.
            mHandler.removeMessages(MSG_PRIOD);
            mBleCallback.bleState(BleResultCode.DEVICE_SCANNING, null);
            boolean mStartScan = mBluetoothAdapter.startLeScan(mLeScanCallback);
            if (mStartScan) {
                // The timeout is scheduled in both branches. After a failed start, stopScanning
                // still runs 10 s later and reports DEVICE_NOT_FOUND if no device was ever
                // recorded.
                mHandler.sendEmptyMessageDelayed(MSG_PRIOD, SCAN_PERIOD);
            } else {
                mBleCallback.bleState(BleResultCode.DEVICE_SCAN_FAILED, null);
                mHandler.sendEmptyMessageDelayed(MSG_PRIOD, SCAN_PERIOD);
            }
        } else {
            // With no adapter, no timeout is scheduled, so only DEVICE_SCAN_FAILED is reported.
            mResultJson = Util.processJsonMsg("msg", "mBluetoothAdapter is null");
            mBleCallback.bleState(BleResultCode.DEVICE_SCAN_FAILED, mResultJson);
        }
        CLog.e(TAG, "Start Search device");
    }

    /**
     * A zero delay still goes through the Handler queue, so the connection is opened on the
     * Handler's thread rather than inside the caller.
     */
    public void startConnectDevice() {
        mHandler.sendEmptyMessageDelayed(MSG_SEARCHED_DEVICE, 0);
    }

    //stop scanning device
    public void stopScanning() {
        // Removing the pending timeout keeps a direct call from running stopScanning a second
        // time. When the scan callback has already found a device, the timeout still fires later,
        // but mBlueToothDevice is set, so nothing is reported.
        mHandler.removeMessages(MSG_PRIOD);
        if (mBluetoothAdapter != null)
            mBluetoothAdapter.stopLeScan(mLeScanCallback);
        if (mBlueToothDevice == null) {
            mBleCallback.bleState(BleResultCode.DEVICE_NOT_FOUND, null);
        }
    }

    public void reScanWifi() {
        if (mGattOperate != null) {
            mGattOperate.reSearchWifi();
        } else {
            CLog.e(TAG, "mGatt is null");
        }
    }

    public void stopSearchWifi() {
        if (mGattOperate != null) {
            mGattOperate.stopSearchWifi();
        }
    }

    public void stopConfigureWifi() {
        if (configureWifi != null) {
            configureWifi.stopConfigure();
        }
    }

    /**
     * Stops scanning, closes GATT, then unregisters the state receiver.
     */
    public void closeGatt() {
        stopScanning();
        CLog.e(TAG, "Close Gatt****************");
        if (mGattOperate != null) {
            mGattOperate.closeGatt();
        }
        if (mReceiver != null) {
            mReceiver.unRegisterReceiver();
        }
    }

    public void startSearchWifi() {
        // Constructing SearchWIFI immediately sends the USB check command over this connection.
        // mGattOperate must already exist.
        mGattOperate.searchWifi = new SearchWIFI(mBleCallback, mGattOperate);
    }

    /**
     * Stops any running configuration and Wi-Fi search first. The new ConfigureDeviceWifi is
     * started one second later through a Handler on the calling thread's Looper.
     */
    public void configureWifi(Activity pActivity, final BleCallback bleCallback, final String wifi_ssid, final String wifi_pwd, final String wifi_mac, final String place_id) {
        if (mGattOperate != null) {
            setmBleCallback(pActivity, bleCallback);
            stopConfigureWifi();
            mGattOperate.stopSearchWifi();
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    configureWifi = new ConfigureDeviceWifi(bleCallback, mGattOperate);
                    configureWifi.startConfigure(wifi_ssid, wifi_pwd, wifi_mac, place_id);
                }
            }, 1000);
        } else {
            // This branch reports to mBleCallback, because the callback passed in is bound only
            // when a GATT connection exists.
            mBleCallback.bleState(BleResultCode.DEVICE_CONFIGURE_FAILED, Util.processJsonMsg("msg", "gatt is null "));
        }
    }

    private void initLeScanCallBack() {
        mLeScanCallback = new BluetoothAdapter.LeScanCallback() {
            @Override
            public void onLeScan(BluetoothDevice device, int rssi, byte[] scanRecord) {
                String deviceName = device.getName();
                CLog.i(TAG, "deviceName:" + deviceName);
                // Matching is by substring. For example, the name "XY-ABC123" matches the serial
                // "ABC123", and devices without a name are skipped.
                if (deviceName != null && deviceName.contains(mDeviceSn)) {
                    mBlueToothDevice = device;
                    if (mBluetoothAdapter != null) {
                        // Scanning stops on the first match, so later matching devices are not
                        // seen. Connecting is not automatic; the caller must call
                        // startConnectDevice after DEVICE_FOUNDED.
                        mBluetoothAdapter.stopLeScan(mLeScanCallback);
                    }
                    mBleCallback.bleState(BleResultCode.DEVICE_FOUNDED, null);
                }
            }
        };
    }

    public void checkPermission() {
        CLog.e(TAG, "Build.VERSION.SDK_INT :" + Build.VERSION.SDK_INT);
        // On API 23 and above, coarse location is checked. A result other than PERMISSION_GRANTED
        // triggers the request.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            int permissionCheck = ContextCompat.checkSelfPermission(mActivity, Manifest.permission.ACCESS_COARSE_LOCATION);
            if (permissionCheck != PackageManager.PERMISSION_GRANTED) {
                String permissions[] = new String[]{Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.BLUETOOTH, Manifest.permission.BLUETOOTH_ADMIN, Manifest.permission.CAMERA};
                ActivityCompat.requestPermissions(mActivity, permissions, REQUEST_CODE_ASK_PERMISSIONS);
            }
        }

        // This check runs on every API level. A single call can therefore issue two permission
        // requests with the same request code.
        int permissionCheck = ContextCompat.checkSelfPermission(mActivity, Manifest.permission.BLUETOOTH);
        if (permissionCheck != PackageManager.PERMISSION_GRANTED) {
            String permissions[] = new String[]{Manifest.permission.BLUETOOTH, Manifest.permission.BLUETOOTH_ADMIN, Manifest.permission.CAMERA};
            ActivityCompat.requestPermissions(mActivity, permissions, REQUEST_CODE_ASK_PERMISSIONS);
        }

    }


}
