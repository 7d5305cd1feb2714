/*
 * Drives a device through a fixed BLE configuration handshake. It checks USB power, enables kept
 * power, then sends the Wi-Fi SSID, password, MAC, URL and place ID, ends configuration, and polls
 * connection status until success, an error or a timeout. Each step is sent through GattOperate,
 * and the device's reply comes back in resultValue, where a success reply triggers the next
 * command and a failure reply resends the last one. mCommandBytes is shared by the reply handler,
 * the retry logic and the handler that schedules polls and the overall timeout, and progress is
 * reported through BleCallback.bleState.
 */
package health720.blelib;

import android.os.Handler;
import android.os.Message;

import health720.blelib.callback.BleCallback;
import health720.blelib.callback.BleResultCode;
import health720.blelib.util.BleMessage;
import health720.blelib.util.CLog;
import health720.blelib.util.Util;

import java.util.Map;

public class ConfigureDeviceWifi implements GattOperateCallback {
    private BleCallback mBleCallBack;
    private String TAG = "ConfigureDeviceWifi";
    /**
     * Last command handed to GattOperate; the failure branches resend this same array, which
     * sendCommand recognises as a retry.
     */
    private byte[] mCommandBytes;
    private String mWifiPwd;
    private String mWifiSSID;
    private String mWifiMac;
    /**
     * Default place ID, replaced only when startConfigure receives a non-null placeId.
     */
    private String mPlaceId = "hhhhhhhhhhhhhhhhhhhhhhhh";
    private String mUrl = "device.example/up";
    private GattOperate mGattOperate;
    /**
     * Counts resends of the same command array, from 0 again for each new command; once it passes
     * 3, sendCommand reports failure instead of sending.
     */
    private int mRetryNumber = 0;

    public ConfigureDeviceWifi(BleCallback bleCallBack, GattOperate gattOperate) {
        mBleCallBack = bleCallBack;
        mGattOperate = gattOperate;
        // Registering here routes every device reply to resultValue; a later
        // setmGattOperateCallback call, such as the one in GattOperate.reSearchWifi, takes replies
        // away from this object.
        mGattOperate.setmGattOperateCallback(this);
    }

    /**
     * Only the USB check is sent here; every later step is started by a device reply in
     * resultValue.
     */
    public void startConfigure(String wifi_ssid, String wifi_pwd, String wifi_mac, String placeId) {

        mWifiMac = wifi_mac;
        mWifiPwd = wifi_pwd;
        mWifiSSID = wifi_ssid;
        // A null placeId keeps whatever value mPlaceId already holds, initially the default.
        if (placeId != null) {
            mPlaceId = placeId;
        }

        // Drops a poll or timeout left from an earlier run so it cannot fire into this one.
        if (mHandler != null) {
            mHandler.removeMessages(MSG_SEND_COMMAND_APACE_WHAT);
            mHandler.removeMessages(MSG_WAIT_CONNECT_TIME_WHAT);
        }

        checkUsb();
    }


    /**
     * Only cancels the pending poll and timeout; a command already handed to GattOperate is still
     * written and its reply is still handled.
     */
    public void stopConfigure() {
        mHandler.removeMessages(MSG_SEND_COMMAND_APACE_WHAT);
        mHandler.removeMessages(MSG_WAIT_CONNECT_TIME_WHAT);

    }

    /**
     * Overall wait in milliseconds, counted from the end-configuration reply, for a status reply
     * that reports success or an error.
     */
    private  final int WAIT_CONNECT_TIME = 65000;
    private final int MSG_WAIT_CONNECT_TIME_WHAT = 1;
    /**
     * Delay in milliseconds between status polls while the device reports neither success nor an
     * error.
     */
    private final int SEND_COMMAND_SPACE_TIME = 1000;
    private final int MSG_SEND_COMMAND_APACE_WHAT = 2;

    /**
     * 处理连接超时与轮询连接状态的消息
     */
    private Handler mHandler = new Handler() {
        @Override
        public void dispatchMessage(Message msg) {
            super.dispatchMessage(msg);
            switch (msg.what) {
                // Reached only if no success or error status cancelled it within
                // WAIT_CONNECT_TIME.
                case MSG_WAIT_CONNECT_TIME_WHAT:
                    mBleCallBack.bleState(BleResultCode.WIFI_CONNECT_TIME_OUT, Util.processJsonMsg("msg", "wifi connect time out"));
                    break;
                case MSG_SEND_COMMAND_APACE_WHAT:
                    // Clearing the last command makes sendCommand treat each poll as a new
                    // command, so polls never add to mRetryNumber.
                    mCommandBytes = null;
                    byte[] commandbytes = BleMessage.Command_Ck3_One(BleMessage.COMMAND_CK3BAO_READ_WIFI_CURRENT_STATE);
                    sendCommand(commandbytes);
                    break;
                default:
                    break;
            }
        }

    };


    @Override
    public void resultValue(byte[] value) {
        // Byte 1 of a reply is the code of the command being answered, and byte 2 is its result,
        // where 0 is success and 1 is failure. Unlisted codes are ignored, and in the SSID,
        // password, URL, place ID and end-configuration cases any other result value is ignored.
        int command = value[1];
        switch (command) {
            case BleMessage.COMMAND_WIFI_SSID_SET:
                if (value[2] == 0) {
                    // A null password is sent as an empty value with length 0.
                    if (mWifiPwd == null) {
                        mWifiPwd = "";
                    }
                    byte[] commandbytes = BleMessage
                            .Command_Ck3_Wifi_Set(BleMessage.COMMAND_WIFI_PWD_SET,
                                    mWifiPwd.getBytes().length, mWifiPwd.getBytes());
                    CLog.i(TAG, "设置wifi 名称成功，开始设置wifi密码：");
                    sendCommand(commandbytes);
                } else if (value[2] == 1) {
                    CLog.i(TAG, "设置wifi 名称失败。" + mWifiSSID);
                    // Resending the very array stored in mCommandBytes is what sendCommand counts
                    // as a retry.
                    sendCommand(mCommandBytes);
                }
                break;
            case BleMessage.COMMAND_WIFI_PWD_SET:
                if (value[2] == 0) {
                    // Colons are stripped so that a MAC such as AA:BB:CC:DD:EE:FF reaches the hex
                    // conversion as AABBCCDDEEFF.
                    mWifiMac = mWifiMac.replace(":", "");
                    byte[] commandbytes = BleMessage
                            .Command_Ck3_Set_Wifi_Mac(Util.HexString2Bytes2(mWifiMac));
                    CLog.i(TAG, "设置wifi 密码成功，开始设置mac：" + mWifiMac);
                    sendCommand(commandbytes);
                } else if (value[2] == 1) {
                    CLog.i(TAG, "设置wifi 密码失败");
                    sendCommand(mCommandBytes);
                }
                break;
            // Unlike the other steps, any non-zero result to the MAC command is handled as
            // failure.
            case BleMessage.COMMAND_CK3BAO_SET_WIFI_MAC:
                if (value[2] == 0) {
                    byte[] commandbytes = BleMessage
                            .Command_Ck3_Wifi_Set(BleMessage.COMMAND_CK3BAO_SET_URL,
                                    mUrl.length(), mUrl.getBytes());
                    CLog.i(TAG, "设置wifi Mac 成功，开始设置Url。" + mUrl);
                    sendCommand(commandbytes);

                } else {
                    CLog.i(TAG, "设置wifi Mac失败。" + mWifiMac);
                    sendCommand(mCommandBytes);
                }
                break;
            case BleMessage.COMMAND_CK3BAO_SET_URL:
                if (value[2] == 0) {
                    byte[] commandbytes = BleMessage
                            .Command_Ck3_Wifi_Set(BleMessage.COMMAND_CK3BAO_SET_PLACEID,
                                    mPlaceId.length(), mPlaceId.getBytes());
                    CLog.i(TAG, "设置Url成功，开始设置PlaceID" + mPlaceId);
                    sendCommand(commandbytes);
                } else if (value[2] == 1) {
                    CLog.i(TAG, "设置PlaceID  失败");
                    sendCommand(mCommandBytes);
                }
                break;
            case BleMessage.COMMAND_CK3BAO_SET_PLACEID:
                if (value[2] == 0) {
                    CLog.i(TAG, "设置PlaceID 成功 发送结束配置命令");
                    // The end command's reply is handled in the case below.
                    byte[] commandbytes = BleMessage.Command_Ck3_One(BleMessage.COMMAND_CK3BAO_OVER_SET_WIFI);
                    sendCommand(commandbytes);
                    // ENABLE_DEVICE_WIFI is reported as soon as the end command is queued, before
                    // its reply arrives.
                    mBleCallBack.bleState(BleResultCode.ENABLE_DEVICE_WIFI, Util.processJsonMsg("msg", "enable device wifi"));
                } else if (value[2] == 1) {
                    CLog.i(TAG, "设置placeId失败");
                    sendCommand(mCommandBytes);
                }
                break;
            case BleMessage.COMMAND_CK3BAO_OVER_SET_WIFI:
                if (value[2] == 0) {
                    CLog.i(TAG, "发送结束配置命令成功  请求当前连接状态");
                    // The first status poll goes out 5 seconds after this reply, and the 65-second
                    // overall timeout starts at the same moment.
                    mHandler.sendEmptyMessageDelayed(MSG_SEND_COMMAND_APACE_WHAT, 5000);
                    mHandler.sendEmptyMessageDelayed(MSG_WAIT_CONNECT_TIME_WHAT, WAIT_CONNECT_TIME);

                } else if (value[2] == 1) {
                    CLog.i(TAG, "发送结束配置命令失败");
                    sendCommand(mCommandBytes);
                }
                break;
            // First reply of the chain, answering checkUsb; a result of 1 continues, and any other
            // value reports DEVICE_USB_DISCONNECT and sends nothing more.
            case BleMessage.COMMAND_CK3BAO_READ_USB_STATE:
                //                判断当前usb是否处于供电状态
                if (value[2] == 1) {
                    CLog.e(TAG, "usb处于供电状态  发送开启保持供电状态命令 ");
                    // Supply power with argument 1 is sent here, and a success reply to it starts
                    // the Wi-Fi steps.
                    byte[] commandbytes = BleMessage.Command_Ck3_Two(BleMessage.COMMAND_CK3BAO_SUPPLY_POWER, 1);
                    sendCommand(commandbytes);
                } else {
                    mBleCallBack.bleState(BleResultCode.DEVICE_USB_DISCONNECT, Util.processJsonMsg("msg", "device usb is not connected"));
                    CLog.i(TAG, "usb没连接 ");
                }
                break;
            case BleMessage.COMMAND_CK3BAO_SUPPLY_POWER://开启保持供电状态
                if (value[2] == 0) {
                    CLog.i(TAG, "开启供电成功 开始配置WiFi " + mWifiSSID);
                    //设置 WLAN 名称
                    byte[] commandbytes = BleMessage.Command_Ck3_Wifi_Set(BleMessage.COMMAND_WIFI_SSID_SET, mWifiSSID.getBytes().length, mWifiSSID.getBytes());
                    sendCommand(commandbytes);
                    mBleCallBack.bleState(BleResultCode.START_CONFIGURE_WIFI, Util.processJsonMsg("msg", "start configure wifi"));

                } else {
                    CLog.e(TAG, "开启供电失败.....由于usb没插 ");
                    mBleCallBack.bleState(BleResultCode.DEVICE_USB_DISCONNECT, Util.processJsonMsg("msg", "device usb is not connected"));
                }
                break;
            // Reply to each 0x19 status poll. A value[4] of 1 reports DEVICE_CONNECTING_WIFI on
            // every poll while it lasts, and the outcome checks below still run.
            case BleMessage.COMMAND_CK3BAO_READ_WIFI_CURRENT_STATE:
                // value[4]: wifi 状态，value[5]: wlan 状态，value[6]: 设备是否配置成功

                Map<String, Object> _wlan_statusMap = Util.getCloudStatusMap(value[5]);
                String mCloudFileStateStr = (String) _wlan_statusMap.get(Util.KEY_WLAN_STATUS);
                boolean _wlan_dialog = (boolean) _wlan_statusMap.get(Util.KEY_SHOW_DIALOG);

                Map<String, Object> _wifi_statusMap = Util.getWifiStatusMap(value[4]);
                String mWifiStateStr = (String) _wifi_statusMap.get(Util.KEY_WIFI_STATUS);
                boolean _wifi_dialog = (boolean) _wifi_statusMap.get(Util.KEY_SHOW_DIALOG);

                CLog.i(TAG, " 请求当前连接状态:" + mWifiStateStr + "   " + mCloudFileStateStr);
                if (value[4] == 1) {
                    mBleCallBack.bleState(BleResultCode.DEVICE_CONNECTING_WIFI, Util.processJsonMsg("msg", "device connecting wifi"));
                }

                // Success needs all three: a Wi-Fi status of 5, a WLAN status of 1 and a non-zero
                // configured flag. For example, bytes 4 to 6 equal to 5, 1, 1 succeed, while 5, 0,
                // 1 fall through to the error-flag checks.
                if (value[4] == 5 && value[5] == 1 && value[6] != 0) {
                    mHandler.removeMessages(MSG_WAIT_CONNECT_TIME_WHAT);
                    mHandler.removeMessages(MSG_SEND_COMMAND_APACE_WHAT);
                    CLog.i(TAG, " 配置成功....");
                    mBleCallBack.bleState(BleResultCode.DEVICE_CONFIGURE_SUCCESS, Util.processJsonMsg("msg", "device configure success"));
                } else if (_wlan_dialog || _wifi_dialog) {//判断是否有错误，弹出对话框，提示用户错误不再重发请求连接状态
                    mHandler.removeMessages(MSG_WAIT_CONNECT_TIME_WHAT);
                    mHandler.removeMessages(MSG_SEND_COMMAND_APACE_WHAT);
                    if (_wlan_dialog) {
                        mBleCallBack.bleState(BleResultCode.DEVICE_CONFIGURE_FAILED, Util.processJsonMsg("msg", mCloudFileStateStr));
                    } else if (_wifi_dialog) {
                        mBleCallBack.bleState(BleResultCode.DEVICE_CONFIGURE_FAILED, Util.processJsonMsg("msg", mWifiStateStr));
                    }
                } else if (!_wlan_dialog && !_wifi_dialog) {
                    // Neither success nor an error flag, so the next poll is scheduled in one
                    // second while the overall timeout keeps running.
                    mHandler.sendEmptyMessageDelayed(MSG_SEND_COMMAND_APACE_WHAT, SEND_COMMAND_SPACE_TIME);
                }
                break;
        }
    }


    /**
     * Array equals compares identity, so only passing the exact array held in mCommandBytes counts
     * as a retry. Any other array, even one with equal bytes, replaces it and is sent fresh with
     * mRetryNumber back at 0. Each retry raises mRetryNumber, and once it reaches 4 failure is
     * reported and nothing is sent.
     */
    private void sendCommand(byte[] commandBytes) {
        if (mCommandBytes != null) {
            if (mCommandBytes.equals(commandBytes)) {
                mRetryNumber++;
                if (mRetryNumber > 3) {
                    mBleCallBack.bleState(BleResultCode.DEVICE_CONFIGURE_FAILED, Util.
                            processJsonMsg("msg", "command send failed"));
                } else {
                    mGattOperate.startSendCommand(mCommandBytes);
                }
            } else {
                mCommandBytes = commandBytes;
                mRetryNumber = 0;
                mGattOperate.startSendCommand(mCommandBytes);
            }
        } else {
            mCommandBytes = commandBytes;
            mGattOperate.startSendCommand(mCommandBytes);
        }
    }

    /**
     * Asks for the USB power state; the reply opens the chain in resultValue.
     */
    private void checkUsb() {
        byte[] command = BleMessage.Command_Ck3_One(BleMessage.COMMAND_CK3BAO_READ_USB_STATE);
        sendCommand(command);
    }

}
