/*
 * Turns system Bluetooth adapter state broadcasts into BLUETOOTH_OPEN or BLUETOOTH_CLOSE
 * callbacks, for an Activity that registers and unregisters the receiver. A callback fires only
 * when the on or off state differs from the one last recorded in mBluetoothOpen, so repeated
 * broadcasts stay silent. The mRegister flag makes repeated register or unregister calls do
 * nothing.
 */
package health720.blelib;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.util.Log;

import health720.blelib.callback.BleCallback;
import health720.blelib.callback.BleResultCode;
import health720.blelib.util.CLog;

public class BluetoothStateReceiver {
	private Activity mActivity;
	private boolean mRegister = false;
	private BleCallback mBleCallback;
	private String TAG = getClass().getSimpleName();
	/**
	 * Starts false, so an off event is reported only after an on event has been seen, unless a
	 * caller sets this to the adapter's current state.
	 */
	public boolean mBluetoothOpen = false;

	public BluetoothStateReceiver(Activity activity, BleCallback callback) {
		mActivity = activity;
		mBleCallback = callback;
	}

	/**
	 * The receiver reads this field on each event, so a new callback takes effect from the next
	 * broadcast.
	 */
	public void setmBleCallback(BleCallback mBleCallback) {
		this.mBleCallback = mBleCallback;
	}

	private BroadcastReceiver mReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			final String action = intent.getAction();
			CLog.e(TAG, "Action*****" + action + " mBluetoothOpen:"
					+ mBluetoothOpen);
			if (action
					.equals(BluetoothAdapter.ACTION_STATE_CHANGED)) {
				// A broadcast missing the extra yields ERROR, which matches no case and is
				// ignored.
				int state = intent
						.getIntExtra(BluetoothAdapter.EXTRA_STATE,
								BluetoothAdapter.ERROR);
				switch (state) {
				case BluetoothAdapter.STATE_OFF:
					// Example: ON reports open and sets the flag; a second ON is ignored; a later
					// OFF reports close and clears the flag.
					if (mBluetoothOpen) {
						mBleCallback.bleState(
								BleResultCode.BLUETOOTH_CLOSE, null);
						mBluetoothOpen = false;
					}

					break;
				case BluetoothAdapter.STATE_ON:
					if (!mBluetoothOpen) {
						mBleCallback.bleState(
								BleResultCode.BLUETOOTH_OPEN, null);
						mBluetoothOpen = true;
					}
					break;
				// The transitional states are only logged.
				case BluetoothAdapter.STATE_TURNING_OFF:
					Log.d("aaa", "STATE_TURNING_OFF 手机蓝牙正在关闭");
					break;
				case BluetoothAdapter.STATE_TURNING_ON:
					Log.d("aaa", "STATE_TURNING_ON 手机蓝牙正在开启");
					break;
				}
			}
		}
	};

	public void registerReceiver() {
		// The guard keeps the same receiver from being registered twice.
		if (!mRegister) {
			CLog.e(TAG, "mRegister  *******************");
			mActivity.registerReceiver(mReceiver, makeFilter());
			mRegister = true;
		}
	}

	public void unRegisterReceiver() {
		// Any exception from unregistering is ignored, and in that case mRegister stays true.
		try {
			if (mRegister) {
				mActivity.unregisterReceiver(mReceiver);
				mRegister = false;
				CLog.e(TAG, "unRegisterReceiver  *******************");
			}
		} catch (Exception e) {
		}
	}

	/**
	 * The filter listens only for adapter state changes.
	 */
	private IntentFilter makeFilter() {
		final IntentFilter filter = new IntentFilter();
		filter.addAction(BluetoothAdapter.ACTION_STATE_CHANGED);
		return filter;
	}

}
