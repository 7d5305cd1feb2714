/*
 * Runs one Wi-Fi configuration attempt and watches it. On creation it closes the earlier setup
 * screens, re-registers the SearchDevice receiver and calls startConfigure. startConfigure sends
 * the shared Wi-Fi name, password, MAC and place id through SearchDevice.configureWifi and starts
 * a one-second tick on mHandler. Each tick moves the progress bar; past maxProgress ticks the
 * attempt stops with a timeout dialog. Results arrive through bleState and may come off the UI
 * thread, so screen updates are posted with runOnUiThread. Success closes every screen and opens a
 * success screen by action; failures show dialogs whose buttons retry, reconnect, change settings
 * or give up.
 */
package health720.blelib.activity;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.view.WindowManager;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import health720.blelib.R;
import health720.blelib.SearchDevice;
import health720.blelib.callback.BleResultCode;
import health720.blelib.util.CLog;
import health720.blelib.util.DialogUtil;
import health720.blelib.util.Util;

import org.json.JSONObject;

/**
 * 正在配置WiFi
 * 配置失败
 * 连接WiFi失败
 * 配置成功
 */

public class ConfigureWiFiActivity extends BaseActivity implements View.OnClickListener {

    private ProgressBar mProgressBar;
    /**
     * Ticks counted since the last startConfigure, compared against maxProgress.
     */
    private int mProgress = 0;
    /**
     * While true, each tick schedules the next one. A success or failure result sets it false to
     * end the count.
     */
    private boolean mConfigrueing = true;
    /**
     * Both the tick limit and the progress bar maximum. At one tick per second, this is about 80
     * seconds.
     */
    private int maxProgress = 80;
    private TextView mConfigureStateTv;
    private long mExitTime = 0L;
    /**
     * Once true, bleState ignores every event. It is set in onDestroy, on success and on the
     * second back press.
     */
    private boolean onDestory = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Set before setContentView, so the screen stays on during the whole wait.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_configure_wi_fi);
        initView();
        // The configuration call always gets a string, even when no password step ran.
        if (mWifiPwd == null)
            mWifiPwd = "";
        // Earlier setup screens are closed through Util, so back cannot return into the search and
        // password steps.
        Util.finishActivity(InputPwdActivity.class);
        Util.finishActivity(SearchBleActivity.class);
        Util.finishActivity(SearchWiFiActivity.class);
        // Any earlier receiver registration is dropped before registering with this screen.
        mSearchDevice.unRegisterReceiver();
        mSearchDevice.registerReceiver(this);
        startConfigure();
        onDestory = false;
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Set after super so that bleState calls arriving late are ignored once this screen is
        // gone, and the tick stops so no timeout shows on it.
        onDestory = true;
        mHandler.removeMessages(1);
        mSearchDevice.unRegisterReceiver();
    }


    /**
     * Only message 1 is used. It is the progress tick, handled after the default dispatch.
     */
    private Handler mHandler = new Handler() {
        @Override
        public void dispatchMessage(Message msg) {
            super.dispatchMessage(msg);
            switch (msg.what) {
                case 1: {
                    // Example: on the 80th tick mProgress becomes 80, not over 80, so the bar
                    // fills and the next tick is queued; the 81st tick makes 81 and triggers the
                    // timeout, about 81 seconds after start.
                    mProgress++;
                    // Past maxProgress the configuration stops, the timeout dialog appears and
                    // the tick stops, because it isn't rescheduled.
                    if (mProgress > maxProgress) {
                        mSearchDevice.stopConfigureWifi();
                        mProgressBar.setVisibility(View.GONE);
                        mConfigureStateTv.setText(R.string.str_time_out);
                        String erroStr = getString(R.string.str_connect_time_out);
                        DialogUtil.showDialog(ConfigureWiFiActivity.this, ConfigureWiFiActivity.this.getString(R.string.str_cannot_connect), erroStr, ConfigureWiFiActivity.this.getString(R.string.str_modify), ConfigureWiFiActivity.this.getString(R.string.str_retry), mChangeConfigureationListener, mReTryListenerAll);
                        break;
                    }
                    mProgressBar.setProgress(mProgress);
                    // A result that clears the flag stops the chain even if one tick was already
                    // queued.
                    if (mConfigrueing)
                        mHandler.sendEmptyMessageDelayed(1, 1 * 1000);
                    break;
                }
            }
        }
    };

    /**
     * Give up: closes the dialog and every registered screen.
     */
    private View.OnClickListener mGiveup = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            DialogUtil.dismissDialog();
            Util.finishAll();
            finish();
        }
    };
    /**
     * Reconnect: searches for mDeviceSN again if Bluetooth is on. The rest follows through
     * bleState: DEVICE_FOUNDED connects, and DEVICE_CONNECTED calls startConfigure.
     */
    private View.OnClickListener mReConnect = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            DialogUtil.dismissDialog();
            boolean open = mSearchDevice.checkBlueTooth(ConfigureWiFiActivity.this, ConfigureWiFiActivity.this);
            if (open)
                mSearchDevice.startSearchDevice(mDeviceSN);

        }
    };
    /**
     * Retry with the same settings; startConfigure resets the count to zero.
     */
    private View.OnClickListener mReTry = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            DialogUtil.dismissDialog();
            startConfigure();
        }
    };

    /**
     * Change settings: stops the tick, returns to ConfigurationInfoActivity and finishes this
     * screen.
     */
    private View.OnClickListener mChangeConfigureationListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            DialogUtil.dismissDialog();
            mHandler.removeMessages(1);
            ConfigureWiFiActivity.this.startActivity(new Intent(ConfigureWiFiActivity.this.getBaseContext(), ConfigurationInfoActivity.class));
            ConfigureWiFiActivity.this.finish();
        }
    };

    private View.OnClickListener mReTryListenerAll = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            DialogUtil.dismissDialog();
            startConfigure();
        }
    };

    private void initView() {
        TextView title = (TextView) findViewById(R.id.tv_title);
        title.setText(R.string.str_setting_up);
        findViewById(R.id.iv_back).setOnClickListener(this);
        mConfigureStateTv = (TextView) findViewById(R.id.configure_wifi_tv);
        mProgressBar = (ProgressBar) findViewById(R.id.progressBar);
        // The bar maximum matches the tick limit, so the bar is full just before the timeout.
        mProgressBar.setMax(maxProgress);
    }


    @Override
    public void bleState(BleResultCode resultCode, final JSONObject resultJson) {
        if (onDestory)
            return;

        CLog.e(TAG, resultCode + " resultJson" + resultJson);


        // Bluetooth back on with a known serial: a new shared SearchDevice bound to this screen is
        // created and initialized. START_SCANNING then searches for the serial.
        if (resultCode.equals(BleResultCode.BLUETOOTH_OPEN) && mDeviceSN != null) {
            mSearchDevice = new SearchDevice(ConfigureWiFiActivity.this, ConfigureWiFiActivity.this);
            mSearchDevice.initBle();
        } else if (resultCode.equals(BleResultCode.START_SCANNING) && mDeviceSN != null) {
            mSearchDevice.startSearchDevice(mDeviceSN);
        } else if (resultCode.equals(BleResultCode.DEVICE_FOUNDED)) {
            mSearchDevice.startConnectDevice();
        } else if (resultCode.equals(BleResultCode.DEVICE_CONNECTED)) {
            startConfigure();
        } else if (resultCode.equals(BleResultCode.DEVICE_CONFIGURE_FAILED)) {
            // Clearing the flag first stops any tick already queued from scheduling another.
            mConfigrueing = false;
            mSearchDevice.stopConfigureWifi();
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    mHandler.removeMessages(1);
                    mProgressBar.setVisibility(View.GONE);
                    try {
                        // If the JSON has no msg key, getString throws. The catch then leaves the
                        // bar hidden with no dialog and no state text.
                        String erroStr = "" + resultJson.getString("msg");
                        mConfigureStateTv.setText(erroStr);
                        DialogUtil.showDialog(ConfigureWiFiActivity.this, ConfigureWiFiActivity.this.getString(R.string.str_cannot_connect), erroStr, ConfigureWiFiActivity.this.getString(R.string.str_modify), ConfigureWiFiActivity.this.getString(R.string.str_retry), mChangeConfigureationListener, mReTryListenerAll);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            });
        } else if (resultCode.equals(BleResultCode.DEVICE_CONFIGURE_SUCCESS)) {   //表示已经配置完毕 可以显示成功的状态界面
            mConfigrueing = false;
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    mProgressBar.setVisibility(View.GONE);
                    // finishAll runs first, then the flag silences late events while the GATT link
                    // closes, and the success screen is started last.
                    Util.finishAll();
                    onDestory = true;
                    mSearchDevice.closeGatt();
                    startActivity(new Intent("health720.aircube.activity.ConfigurationSuccessActivity"));
                }
            });

        } else if (resultCode.equals(BleResultCode.DEVICE_USB_DISCONNECT)) {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    String erroStr = getString(R.string.str_usb_dis);
                    DialogUtil.showDialog(ConfigureWiFiActivity.this, null, erroStr, getString(R.string.str_cancle), getString(R.string.str_retry), mGiveup, mReTry);
                }
            });
            // Posted after the dialog's runnable, so the state text changes in the same order on
            // the UI thread.
            updateUiState(getString(R.string.str_usb_dis));
        } else if (resultCode.equals(BleResultCode.ENABLE_DEVICE_WIFI)) {
            updateUiState(getString(R.string.str_applying));
        } else if (resultCode.equals(BleResultCode.DEVICE_CONNECTING_WIFI)) {
            updateUiState(getString(R.string.str_connecting));
        } else if (resultCode.equals(BleResultCode.BLUETOOTH_OPEN)) {
            mSearchDevice.startSearchDevice(mDeviceSN);
        } else if (resultCode.equals(BleResultCode.DEVICE_FOUNDED)) {
            mSearchDevice.startConnectDevice();
        } else if (resultCode.equals(BleResultCode.DEVICE_CONNECTED)) {
            startConfigure();
        } else if (resultCode.equals(BleResultCode.DEVICE_NOT_FOUND)) {

            // The tick is removed directly, because mConfigrueing stays true on this path.
            mHandler.removeMessages(1);
            mSearchDevice.stopConfigureWifi();

            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // Example: the device-not-found text, a space, then the serial, so the user
                    // sees which device was missing.
                    String erroStr = ConfigureWiFiActivity.this.getString(R.string.str_device_not_found) + " " + BaseActivity.mDeviceSN;
                    DialogUtil.showDialog(ConfigureWiFiActivity.this, null, erroStr, ConfigureWiFiActivity.this.getString(R.string.str_cancle), ConfigureWiFiActivity.this.getString(R.string.str_retry), mGiveup, mReTry);
                    mConfigureStateTv.setText(erroStr);
                }
            });
        } else if (resultCode.equals(BleResultCode.DEVICE_DISCONNECT)) {
            mHandler.removeMessages(1);
            mSearchDevice.stopConfigureWifi();
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    String erroStr = getString(R.string.str_bluetooth_dis);
                    // Unlike the USB and not-found cases, retry here uses mReConnect, which
                    // searches for the device again before configuring.
                    DialogUtil.showDialog(ConfigureWiFiActivity.this, null, erroStr, getString(R.string.str_cancle), getString(R.string.str_retry), mGiveup, mReConnect);
                    mConfigureStateTv.setText(erroStr);
                }
            });
        }
    }

    /**
     * Posts the status text to the UI thread because bleState may run on another thread.
     */
    private void updateUiState(final String state) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                mConfigureStateTv.setText(state);
            }
        });
    }

    /**
     * Every step runs on the UI thread, so the queued tick cannot fire before mProgress and the
     * flag are reset below.
     */
    private void startConfigure() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                CLog.i(TAG, "wifiName:" + mWiFiName + " placeId:" + mPlaceID + " wifiMac:" + mWiFiMac);
                mSearchDevice.configureWifi(ConfigureWiFiActivity.this, ConfigureWiFiActivity.this, mWiFiName, mWifiPwd, mWiFiMac, mPlaceID);
                // Any tick still queued from an earlier attempt is removed, so one count runs.
                mHandler.removeMessages(1);
                mHandler.sendEmptyMessageDelayed(1, 1 * 1000);
                mProgress = 0;
                mConfigrueing = true;
                mProgressBar.setProgress(0);
                mProgressBar.setVisibility(View.VISIBLE);
                mConfigureStateTv.setText(R.string.str_send_config);
            }
        });
    }


    @Override
    public void onBackPressed() {
        if (System.currentTimeMillis() - mExitTime > 2000) {
            Toast.makeText(getApplicationContext(), getString(R.string.str_interrupt), Toast.LENGTH_SHORT).show();
            mExitTime = System.currentTimeMillis();
        } else {
            // The flag is set before the GATT link closes, so callbacks raised while closing are
            // ignored.
            onDestory = true;
            if (mSearchDevice != null)
                mSearchDevice.closeGatt();
            Util.finishAll();
        }
    }

    @Override
    public void onClick(View v) {
        // The back icon uses the same two-press rule as the back key.
        if (v.getId() == R.id.iv_back) {
            onBackPressed();
        }
    }
}
