/*
 * Lists nearby Wi-Fi networks by driving the device through a command/response sequence over GATT.
 * The steps are: USB power check (0x26), enable power hold (0x2f), start scan (0x28), fetch each
 * entry's header (0x29), then fetch its SSID in one or two chunks (0x2a). Each reply reaches
 * resultValue, which is switched on value[1]; the handler builds the next command into
 * mCommandBytes and calls sendCommand. A retry is simply sendCommand again, which resends the last
 * command. The object registers itself as GattOperate's callback, starts the sequence when
 * constructed, and sends nothing once mStopSearchWifi is set.
 */
package health720.blelib;

import health720.blelib.callback.BleCallback;
import health720.blelib.callback.BleResultCode;
import health720.blelib.util.BleMessage;
import health720.blelib.util.CLog;
import health720.blelib.util.Util;

import org.json.JSONObject;

import java.util.Arrays;

public class SearchWIFI implements GattOperateCallback {

    private GattOperate mGattOperate;
    private BleCallback mBleCallBack;
    /**
     * The index the search restarts from; every assignment in this class uses 0.
     */
    private int mDefultWifiIndex = 0;
    /**
     * "0" means the first SSID chunk is expected, "1" means the second chunk.
     */
    private String mCurrentContent;
    /**
     * The last command built. sendCommand and every retry resend exactly these bytes.
     */
    private byte[] mCommandBytes;
    private int mWifiIndex;  //index th wifi

    private String mSsidName;
    /**
     * The bytes of an SSID's first chunk, kept so that the name is decoded from both chunks
     * joined and a character split across them stays whole.
     */
    private byte[] mSsidBytes;
    private String mWifiMac;
    private int mTotalWifiNumber;
    private int mAuthMode;

    private int mSsidLen;  //the length of ssidname
    private int mRssi;
    /**
     * Counts consecutive failed replies and is reset to 0 on a good reply.
     */
    private int mRetryNumber;
    private String TAG = this.getClass().getSimpleName();
    /**
     * Nothing in this class sets this back to false, so a stopped instance stays silent.
     */
    public boolean mStopSearchWifi = false;

    public SearchWIFI(BleCallback bleCallback, GattOperate gattOperate) {
        mBleCallBack = bleCallback;
        mGattOperate = gattOperate;
        // Registers as the callback before checkUsb sends anything, so the first reply is routed
        // here.
        mGattOperate.setmGattOperateCallback(this);
        checkUsb();
    }

    public void setmBleCallBack(BleCallback mBleCallBack) {
        this.mBleCallBack = mBleCallBack;
    }

    /**
     * send command
     */
    private void sendCommand() {
        CLog.i(TAG, "startSendCommand:" + mStopSearchWifi);
        if (!mStopSearchWifi) {
            mGattOperate.startSendCommand(mCommandBytes);
        }

    }

    /**
     * Resets all scan progress and sends the USB power query. It also serves as the full restart
     * after repeated 0x29 failures.
     */
    public void checkUsb() {
        mGattOperate.setmGattOperateCallback(this);
        mCurrentContent = null;
        mWifiMac = null;
        mSsidName = null;
        mDefultWifiIndex = 0;
        mWifiIndex = 0;
        mRetryNumber = 0;
        mTotalWifiNumber = 0;
        mSsidLen = 0;
        mRssi = 0;
        mAuthMode = 0;
        mCommandBytes = BleMessage.Command_Ck3_One(BleMessage.COMMAND_CK3BAO_READ_USB_STATE);
        sendCommand();
    }

    @Override
    public void resultValue(byte[] value) {
        // value[1] is the command the reply answers, and value[2] is its status. Bytes are signed,
        // so a status byte of 0xFF reads as -1.
        int command = value[1];
        switch (command) {
            case BleMessage.COMMAND_CK3BAO_READ_USB_STATE:
                // Status 1 means USB power is present. Power hold is then requested with 0x2f and
                // argument 1.
                if (value[2] == 1) {
                    CLog.e(TAG, "usb处于供电状态  发送开启保持供电状态命令 ");
                    mCommandBytes = BleMessage.Command_Ck3_Two(BleMessage.COMMAND_CK3BAO_SUPPLY_POWER, 1);
                    mWifiIndex = mDefultWifiIndex;
                    sendCommand();
                } else {
                    mBleCallBack.bleState(BleResultCode.DEVICE_USB_DISCONNECT, Util.processJsonMsg("msg", "device usb is not connected"));
                    CLog.i(TAG, "usb没连接 ");
                }
                break;
            case BleMessage.COMMAND_CK3BAO_START_SCAN_WIFI:

                if (value[2] == 0) {
                    // wifi scan started, ask for the first result
                    mRetryNumber = 0;
                    mWifiIndex = 0;
                    mCommandBytes = BleMessage.Command_Ck3_Two(BleMessage.COMMAND_CK3BAO_READ_SCAN_WIFI, mWifiIndex);
                    sendCommand();
                } else {
                    // Four resends are allowed. mRetryNumber climbs from 0 to 4, and the fifth
                    // failure (4 > 3) reports START_SEARCH_WIFI_FAILED.
                    if (mRetryNumber > 3) {
                        mRetryNumber = 0;
                        mBleCallBack.bleState(BleResultCode.START_SEARCH_WIFI_FAILED, Util.processJsonMsg("msg", "start search wifi failed"));
                    } else {
                        mRetryNumber++;
                        CLog.e(TAG, "开始失败 重复发送******");
                        sendCommand();
                    }
                }
                break;
            case BleMessage.COMMAND_CK3BAO_READ_SCAN_WIFI:
                CLog.i(TAG, "状态码：" + value[2]);
                if (value[2] == 1) {
                    mRetryNumber = 0;
                    // value[3] holds the total count, value[4] the index the device answered for,
                    // then RSSI, auth mode and SSID length.
                    mTotalWifiNumber = value[3];
                    int _wifiIndex = value[4];
                    mRssi = value[5];
                    mAuthMode = value[6];
                    mSsidLen = value[7];
                    // Keeps the text of Util.value's output from character 24 onward, with commas
                    // turned into colons.
                    mWifiMac = Util.value(value).replace(",", ":").substring(24);

                    CLog.i(TAG, " 设备返回wifi信息  mac:" + mWifiMac
                            + "  mRssi:" + mRssi
                            + " totalNumber:" + mTotalWifiNumber
                            + " index:" + mWifiIndex
                            + " 返回Index" + _wifiIndex
                            + " ssidlen:" + mSsidLen);

                    if (mTotalWifiNumber > 0) {
                        // The device answered for a different index, so the same 0x29 request is
                        // sent again.
                        if (mWifiIndex != _wifiIndex) {
                            sendCommand();
                        } else {
                            mCurrentContent = "0";
                            // request the first part of the ssid
                            mCommandBytes = BleMessage.Command_Ck3_Get_SSID_OR_PLACEID(BleMessage.COMMAND_CK3BAO_READ_SCAN_WIFI_SSID, mWifiIndex, (byte) 0x00);
                            sendCommand();
                        }
                    } else {
                        // no wifi found, restart search
                        mCommandBytes = BleMessage.Command_Ck3_One(BleMessage.COMMAND_CK3BAO_START_SCAN_WIFI);
                        mCurrentContent = "0";
                        mWifiIndex = mDefultWifiIndex;
                        sendCommand();
                    }
                } else if (value[2] == 0) {

                    // Status 0 is treated as scan still running, and entry 0 is polled again.
                    CLog.i(TAG, "正在扫描 等待中...");
                    mRetryNumber = 0;
                    mWifiIndex = 0;
                    mCommandBytes = BleMessage.Command_Ck3_Two(BleMessage.COMMAND_CK3BAO_READ_SCAN_WIFI, mWifiIndex);
                    sendCommand();
                } else if (value[2] == 3 || value[2] == -1 || value[2] == 2) {
                    // Statuses 2, 3 and -1 share the four-resend limit. After that, the whole
                    // sequence restarts from the USB check.
                    if (mRetryNumber > 3) {
                        mRetryNumber = 0;
                        checkUsb();
                    } else {
                        mRetryNumber++;
                        sendCommand();
                    }
                }

                break;
            case BleMessage.COMMAND_CK3BAO_READ_SCAN_WIFI_SSID:
                // An SSID of 16 or more bytes is fetched in two chunks. For example, with mSsidLen
                // 20, part 0 is read here, part 1 is requested, and the bytes of the two are joined
                // in the "1" branch before decoding. Shorter SSIDs take one chunk and go straight
                // to addWifi.
                if (mSsidLen >= 16 && mCurrentContent.equals("0")) {
                    mSsidBytes = readPayload(value);
                    // Decoded with the platform default charset.
                    mSsidName = new String(mSsidBytes);
                    mCurrentContent = "1";
                    mCommandBytes = BleMessage.Command_Ck3_Get_SSID_OR_PLACEID(BleMessage.COMMAND_CK3BAO_READ_SCAN_WIFI_SSID, mWifiIndex, (byte) 0x01);
                    sendCommand();

                } else if (mCurrentContent.equals("0")) {
                    byte _ssid[] = readPayload(value);

                    mSsidName = new String(_ssid);
                    addWifi();

                } else if (mCurrentContent.equals("1")) {
                    byte _h[] = readPayload(value);
                    // An empty second chunk leaves the name as read from the first chunk.
                    if (_h.length > 0) {
                        byte _ssid[] = Arrays.copyOf(mSsidBytes, mSsidBytes.length + _h.length);
                        System.arraycopy(_h, 0, _ssid, mSsidBytes.length, _h.length);
                        mSsidName = new String(_ssid);
                    }
                    addWifi();

                }
                break;
            case BleMessage.COMMAND_CK3BAO_SUPPLY_POWER:
                //start usb ok
                if (value[2] == 0) {
                    CLog.e(TAG, "开启供电成功 开始读取当前wifi配置状态 ");
                    mBleCallBack.bleState(BleResultCode.START_SEARCH_WIFI, Util.processJsonMsg("msg", "start search wifi"));
                    mCommandBytes = BleMessage.Command_Ck3_One(BleMessage.COMMAND_CK3BAO_START_SCAN_WIFI);
                    mCurrentContent = "0";
                    mWifiIndex = mDefultWifiIndex;
                    sendCommand();
                } else {
                    CLog.e(TAG, "开启供电失败.....由于usb没插 ");
                    mBleCallBack.bleState(BleResultCode.DEVICE_USB_DISCONNECT, Util.processJsonMsg("msg", "device usb is not connected"));
                }
                break;
        }
    }

    /**
     * Only blocks future sends. A reply already in flight still reaches resultValue.
     */
    public void stopSearchWifi() {
        mStopSearchWifi = true;
    }

    /**
     * value[3] gives the payload length, and the payload starts at offset 4. The length is clamped
     * to the range 0 through the bytes actually present. For example, a 10-byte reply claiming 12
     * yields 6 bytes. Null or too-short input yields an empty array.
     */
    private static byte[] readPayload(byte[] value) {
        if (value == null || value.length < 4) {
            return new byte[0];
        }
        int len = Math.min(Math.max(value[3], 0), value.length - 4);
        return Arrays.copyOfRange(value, 4, 4 + len);
    }

    /**
     * Reports the entry just finished and advances to the next index. With mTotalWifiNumber 3,
     * entries 0, 1 and 2 are reported as indices 0, 1 and 2, and SEARCH_WIFI_OVER follows the
     * report of entry 2.
     */
    private void addWifi() {
        mWifiIndex++;
        if (!mStopSearchWifi) {
            if (mWifiIndex < mTotalWifiNumber) {
                mCommandBytes = BleMessage.Command_Ck3_Two(BleMessage.COMMAND_CK3BAO_READ_SCAN_WIFI, mWifiIndex);
                // The next header request goes out before the current network is reported, so the
                // device works while the listener handles the report.
                sendCommand();
            }
            // report the current wifi
            try {
                JSONObject _msg = new JSONObject();
                _msg.put("ssid", mSsidName);
                _msg.put("wifi_mac", mWifiMac);
                _msg.put("rssi", mRssi);
                _msg.put("auth_mode", mAuthMode);
                _msg.put("index", mWifiIndex - 1);
                mBleCallBack.bleState(BleResultCode.SEARCHING_WIFI, _msg);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        if (mWifiIndex >= mTotalWifiNumber) {
            // search wifi end
            mBleCallBack.bleState(BleResultCode.SEARCH_WIFI_OVER, Util.processJsonMsg("msg", "wifi search over"));
        }


    }


}
