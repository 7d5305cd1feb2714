/*
 * Owns one BLE GATT connection and carries commands and replies between the device and whichever
 * GattOperateCallback is currently set. connectDevice opens the link, and the connection callback
 * then discovers services, finds the notify characteristic and enables notifications through its
 * configuration descriptor. Once that descriptor write succeeds, it looks up the write
 * characteristic and reports DEVICE_CONNECTED. Commands go in through startSendCommand, are
 * written on mHandler and are guarded by a timeout that resends up to twice before reporting
 * COMMAND_SEND_TIMEOUT. Every notification cancels that timeout, and its bytes go straight to the
 * current callback, which can be swapped between a configuration run and SearchWIFI.
 */
package health720.blelib;

import android.app.Activity;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothProfile;
import android.os.Handler;
import android.os.Message;

import health720.blelib.callback.BleCallback;
import health720.blelib.callback.BleResultCode;
import health720.blelib.util.CLog;
import health720.blelib.util.Util;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

public class GattOperate {

    /**
     * Receives every notification payload; it must be set before the device sends any, since
     * onCharacteristicChanged calls it without a null check.
     */
    private GattOperateCallback mGattOperateCallback;
    public static final UUID UUID_WRITE = UUID.fromString("0000fff1-0000-1000-8000-00805f9b34fb");
    public static final UUID UUID_NOTIFY = UUID.fromString("0000fff4-0000-1000-8000-00805f9b34fb");
    private String TAG = getClass().getSimpleName();
    private BluetoothGatt mBluetoothGatt;
    private List<BluetoothGattService> mGattServicesList = new ArrayList<>();
    /**
     * Holds one list of characteristics per discovered service, in discovery order; both
     * characteristic lookups scan it.
     */
    private List<List<BluetoothGattCharacteristic>> mGattCharacteristics = new ArrayList<>();
    private BluetoothGattCharacteristic mWriteChar, mNotifyChar;
    /**
     * Number of consecutive timeouts counted by the SEND_TIMEOUT handler; it is reset to 0 when it
     * reaches 3 and on every notification.
     */
    private int mRetryNum = 0;
    /**
     * Command currently being sent; both the queued write and every timeout resend write this
     * value.
     */
    private byte[] mCommand;
    /**
     * Message codes for mHandler, one for a write timeout and one for a queued write.
     */
    private final int SEND_TIMEOUT = 1, WRITE_COMMAND = 2;
    /**
     * When this is null, reSearchWifi only logs and stopSearchWifi does nothing.
     */
    public SearchWIFI searchWifi;
    private BleCallback mBleCallback;
    private Activity mActivity;
    protected BluetoothDevice mDevice;

    public GattOperate(BleCallback callback, Activity activity, BluetoothDevice device) {
        mBleCallback = callback;
        mActivity = activity;
        mDevice = device;
    }

    /**
     * Also hands the new callback to searchWifi so that both report to the same listener.
     */
    public void setmBleCallback(BleCallback mBleCallback) {
        this.mBleCallback = mBleCallback;
        if (searchWifi != null) {
            searchWifi.setmBleCallBack(mBleCallback);
        }
    }

    public BluetoothGatt getmBluetoothGatt() {
        return mBluetoothGatt;
    }

    /**
     * 连接设备
     */
    public void connectDevice() {
        // Does nothing without a device. With autoConnect false, Android makes a direct connection
        // attempt, and the returned mBluetoothGatt is what the connection callback uses to start
        // discovery.
        if (mDevice != null) {
            CLog.e(TAG, "开始链接设备: " + mDevice.getName());
            mBluetoothGatt = mDevice.connectGatt(mActivity, false, mGattCallback);
        }
    }

    /**
     * 开始发送命令
     */
    public void startSendCommand(byte[] _message) {
        // Replacing any queued write means that, of several calls made within the 10 ms delay,
        // only the last command is written.
        mHandler.removeMessages(WRITE_COMMAND);
        mCommand = _message;
        mHandler.sendEmptyMessageDelayed(WRITE_COMMAND, 10);
    }

    /**
     * 重新搜索周围的Wi-Fi
     */
    public void reSearchWifi() {
        if (searchWifi != null) {
            // Reroutes replies to searchWifi, clears its stop flag and restarts its chain via
            // checkUsb, so a configuration run that was receiving replies no longer does.
            searchWifi.mStopSearchWifi = false;
            setmGattOperateCallback(searchWifi);
            searchWifi.checkUsb();
        } else {
            CLog.e(TAG, "search wifi  is null");
        }
    }


    /**
     * 停止扫描周围wiFi
     */
    public void stopSearchWifi() {
        if (searchWifi != null) {
            searchWifi.stopSearchWifi();
            // Also drops a pending timeout so that no resend fires after the search stops.
            mHandler.removeMessages(SEND_TIMEOUT);
        }
    }

    /**
     * 发送命令
     */
    private void writeCommand(byte[] _message) {
        // Each write cancels the previous timeout so that only one is ever pending.
        mHandler.removeMessages(SEND_TIMEOUT);
        // Until the write characteristic has been found, no write happens and the 100 ms timeout
        // makes the handler try again. Each attempt adds to mRetryNum, so with a count starting at
        // 0 the third attempt, about 300 ms in, reports COMMAND_SEND_TIMEOUT.
        if (mBluetoothGatt == null || mWriteChar == null) {
            mHandler.sendEmptyMessageDelayed(SEND_TIMEOUT, 100);
            return;
        }
        mCommand = _message;
        mWriteChar.setValue(_message);
        mBluetoothGatt.writeCharacteristic(mWriteChar);
        // If no notification cancels this within 3 seconds, the handler resends. A silent device
        // therefore gets the first write plus two resends, and the third timeout, about 9 seconds
        // in, reports COMMAND_SEND_TIMEOUT.
        mHandler.sendEmptyMessageDelayed(SEND_TIMEOUT, 3000);
    }

    /**
     * Replaces mGattCharacteristics with each service's characteristic list, so lookups see only
     * the latest discovery.
     */
    public void setmGattServicesList(List<BluetoothGattService> mGattServicesList) {
        this.mGattServicesList = mGattServicesList;
        mGattCharacteristics.clear();
        for (int i = 0; i < mGattServicesList.size(); i++) {
            BluetoothGattService _BluetoothGattService = mGattServicesList.get(i);

            List<BluetoothGattCharacteristic> _gattCharacteristics = _BluetoothGattService.getCharacteristics();
            mGattCharacteristics.add(_gattCharacteristics);
        }
    }

    /**
     * 获取notification特征值
     */
    public BluetoothGattCharacteristic getNotifyCharacteristics() {
        // Returns the first characteristic with UUID_NOTIFY, scanning services in list order, or
        // null when none matches.
        for (int i = 0; i < mGattCharacteristics.size(); i++) {
            List<BluetoothGattCharacteristic> _char_list = mGattCharacteristics.get(i);
            for (int j = 0; j < _char_list.size(); j++) {
                BluetoothGattCharacteristic characteristic = _char_list.get(j);
                if (UUID_NOTIFY.equals(characteristic.getUuid())) {
                    return characteristic;
                }
            }
        }
        return null;
    }


    /**
     * 获取write特征值
     */
    public BluetoothGattCharacteristic getWriteCharacteristics() {
        // Same scan as getNotifyCharacteristics, matching UUID_WRITE instead.
        for (int i = 0; i < mGattCharacteristics.size(); i++) {
            List<BluetoothGattCharacteristic> _char_list = mGattCharacteristics.get(i);
            for (int j = 0; j < _char_list.size(); j++) {
                BluetoothGattCharacteristic characteristic = _char_list.get(j);
                if (UUID_WRITE.equals(characteristic.getUuid())) {
                    return characteristic;
                }
            }
        }
        return null;
    }

    public BluetoothGattCharacteristic getmNotifyChar() {
        return mNotifyChar;
    }

    public BluetoothGattCharacteristic getmWriteChar() {
        return mWriteChar;
    }

    public void setmNotifyChar(BluetoothGattCharacteristic mNotifyChar) {
        this.mNotifyChar = mNotifyChar;
    }

    /**
     * 注册Notify，接收通知
     */
    private boolean registerNotifyChar(BluetoothGatt gatt, int status, BluetoothGattCharacteristic pBluetoothGattCharacteristic) {
        // Notifications need two steps: enabling them in the local stack and writing
        // ENABLE_NOTIFICATION_VALUE to the Client Characteristic Configuration descriptor 0x2902
        // on the device. The method returns true only when all three calls succeed, and the
        // descriptor write completes later in onDescriptorWrite.
        boolean _setcharnotifcation = gatt.setCharacteristicNotification(pBluetoothGattCharacteristic, true);
        BluetoothGattDescriptor descriptor = pBluetoothGattCharacteristic.getDescriptor(UUID.fromString("00002902-0000-1000-8000-00805f9b34fb"));
        boolean _setdescripter = descriptor.setValue(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
        boolean _witeDescripter = gatt.writeDescriptor(descriptor); //write the description to turn on the notification
        return _witeDescripter && _setdescripter && _setcharnotifcation;
    }

    /**
     * Built with the no-argument Handler constructor, so it is bound to the looper of the thread
     * that constructs this object, and all writes and timeouts run there.
     */
    private Handler mHandler = new Handler() {
        @Override
        public void dispatchMessage(Message msg) {
            super.dispatchMessage(msg);
            switch (msg.what) {
                case SEND_TIMEOUT:
                    CLog.e(TAG, "Time Out  resend  command");
                    mRetryNum += 1;
                    // On the third consecutive timeout the count is reset and this command is
                    // given up without another resend.
                    if (mRetryNum == 3) {
                        mRetryNum = 0;
                        mBleCallback.bleState(BleResultCode.COMMAND_SEND_TIMEOUT, Util.processJsonMsg("msg", "Command send timeout"));
                    } else {
                        writeCommand(mCommand);
                    }
                    break;
                case WRITE_COMMAND:
                    writeCommand(mCommand);
                    break;
                default:
                    break;
            }
        }
    };


    public GattOperateCallback getmGattOperateCallback() {
        return mGattOperateCallback;
    }

    public void setmGattOperateCallback(GattOperateCallback mGattOperateCallback) {
        this.mGattOperateCallback = mGattOperateCallback;
    }

    /**
     * 关闭蓝牙连接
     */
    public void closeGatt() {
        // Pending writes and timeouts are dropped first so that nothing is sent while the link
        // closes. Only disconnect is called here, and close happens when the STATE_DISCONNECTED
        // callback arrives.
        mHandler.removeMessages(SEND_TIMEOUT);
        mHandler.removeMessages(WRITE_COMMAND);
        if (mBluetoothGatt != null) {
            mBluetoothGatt.disconnect();
            CLog.e(TAG, "Gatt-->disconnect");
        }
    }

    public BluetoothGattCallback mGattCallback = new BluetoothGattCallback() {
        @Override
        public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
            super.onConnectionStateChange(gatt, status, newState);
            // Discovery starts on each connect, and setup continues in onServicesDiscovered.
            if (newState == BluetoothProfile.STATE_CONNECTED) {
                CLog.i(TAG, TAG + "-->mGattCallBack-->STATE_CONNECTED");
                // Attempts to discover services after successful connection.
                if (mBluetoothGatt != null) {
                    mBluetoothGatt.discoverServices();
                }
            } else if (newState == BluetoothProfile.STATE_DISCONNECTED) {
                CLog.i(TAG, "STATE_DISCONNECTED");
                // Disconnect followed by close releases the GATT client, so connectDevice must run
                // again to get a new mBluetoothGatt. Writes wait until the next connection has
                // found its write characteristic.
                if (mBluetoothGatt != null) {
                    mBluetoothGatt.disconnect();
                    mBluetoothGatt.close();
                }
                mWriteChar = null;
                stopSearchWifi();
                mHandler.removeMessages(SEND_TIMEOUT);
                // Reported on every disconnect, whether it came from closeGatt or from the device.
                mBleCallback.bleState(BleResultCode.DEVICE_DISCONNECT, Util.processJsonMsg("msg", "device disconnected"));
            }
        }

        @Override
        public void onServicesDiscovered(BluetoothGatt gatt, int status) {
            super.onServicesDiscovered(gatt, status);
            // Only GATT_SUCCESS is handled; any other status, or a missing notify characteristic,
            // ends setup with no report.
            switch (status) {
                case BluetoothGatt.GATT_SUCCESS:
                    List<BluetoothGattService> _list = gatt.getServices();
                    setmGattServicesList(_list);
                    setmNotifyChar(getNotifyCharacteristics());
                    //设置接收通知
                    if (getmNotifyChar() != null) {
                        boolean _return = registerNotifyChar(gatt, status, getmNotifyChar());
                        if (_return) {
                            CLog.i(TAG, "Notify register ok");
                        } else {
                            mBleCallback.bleState(BleResultCode.REGISTER_NOTIFY_CAHR_FAILED, Util.processJsonMsg("msg", "registerNotifychar failed"));
                        }
                    }
                    break;
            }
        }

        @Override
        public void onCharacteristicRead(BluetoothGatt gatt,
                                         BluetoothGattCharacteristic characteristic, int status) {
            super.onCharacteristicRead(gatt, characteristic, status);
        }

        @Override
        public void onCharacteristicWrite(BluetoothGatt gatt,
                                          BluetoothGattCharacteristic characteristic, int status) {
            super.onCharacteristicWrite(gatt, characteristic, status);
        }

        @Override
        public void onCharacteristicChanged(BluetoothGatt gatt,
                                            BluetoothGattCharacteristic characteristic) {
            super.onCharacteristicChanged(gatt, characteristic);
            //接受数据的返回
            mHandler.removeMessages(SEND_TIMEOUT);
            mRetryNum = 0;
            // Any notification is taken as the reply to the pending command, and the timeout above
            // and its count are cancelled whatever its content.
            byte[] _byteValue = characteristic.getValue();
            // Delivered directly from the Bluetooth callback, not through mHandler, to whichever
            // callback is current.
            mGattOperateCallback.resultValue(_byteValue);


        }

        @Override
        public void onDescriptorRead(BluetoothGatt gatt,
                                     BluetoothGattDescriptor descriptor, int status) {
            super.onDescriptorRead(gatt, descriptor, status);
        }

        @Override
        public void onDescriptorWrite(BluetoothGatt gatt,
                                      BluetoothGattDescriptor descriptor, int status) {
            super.onDescriptorWrite(gatt, descriptor, status);
            // The write characteristic is looked up only here, so writeCommand keeps deferring
            // until the notification descriptor write has succeeded. DEVICE_CONNECTED therefore
            // means that replies can be received and commands written.
            if (status == BluetoothGatt.GATT_SUCCESS) {
                CLog.i(TAG, "onDescriptorWrite--------device name:" + mDevice.getName());
                mWriteChar = getWriteCharacteristics();
                mBleCallback.bleState(BleResultCode.DEVICE_CONNECTED, Util.processJsonMsg("msg", "device connected"));
            }
        }

        @Override
        public void onReliableWriteCompleted(BluetoothGatt gatt, int status) {
            super.onReliableWriteCompleted(gatt, status);
        }

        @Override
        public void onReadRemoteRssi(BluetoothGatt gatt, int rssi, int status) {
            super.onReadRemoteRssi(gatt, rssi, status);
        }


    };

}
