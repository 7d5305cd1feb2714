/*
 * Lists the Wi-Fi networks a Bluetooth LE device reports and lets the user pick one, then closes
 * the screen. initView wires the views, points the inherited mSearchDevice's receiver and callback
 * at this activity, and starts the Wi-Fi search. Each SEARCHING_WIFI result in bleState is
 * appended to mScanResults, the list the adapter reads. bleState also walks a reconnect chain,
 * BLUETOOTH_OPEN to START_SCANNING to DEVICE_FOUNDED to DEVICE_CONNECTED, which ends by restarting
 * the Wi-Fi search. Picking a row stores its SSID, MAC and encryption flag in inherited fields and
 * finishes, with a confirm dialog first for an open network.
 */
package health720.blelib.activity;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import health720.blelib.R;
import health720.blelib.SearchDevice;
import health720.blelib.adapter.AdapterWifiModelList;
import health720.blelib.callback.BleResultCode;
import health720.blelib.util.CLog;
import health720.blelib.util.DialogUtil;
import health720.blelib.util.Util;

import java.util.ArrayList;

import org.json.JSONObject;

public class ModifyWiFiActivity extends BaseActivity implements OnClickListener {
	private String TAG = "ModifyWiFiActivity";

	/**
	 * 搜索的列表
	 */
	private ListView mWifiListView;

	/**
	 * 检测到的Wifi列表的adapter
	 */
	private AdapterWifiModelList mAdapterWifi;
	/**
	 * 重新搜索按钮
	 */
	private ImageView mReSecanBtn;
	/**
	 * WiFi为空时的提示文字
	 */
	private TextView mEmptyWifiList;

	/**
	 * 保存搜索到的wifi数据
	 */
	private ArrayList<JSONObject> mScanResults;

	/**
	 * True between onPause and onResume. While it is set, new scan results are still added to
	 * mScanResults but the adapter is not refreshed; onResume refreshes and rebinds the adapter to
	 * catch up.
	 */
	private boolean mOnpause = false;

	/**
	 * 显示当前状态
	 */
	private TextView mStateTv;
	/**
	 * 蓝牙是否断开
	 */
	private boolean mDisConnect = false;

	/**
	 * Set by the back key and in onDestroy so that BLE callbacks arriving after the user leaves are
	 * ignored by bleState.
	 */
	private boolean onDestory = false;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_search_wi_fi);
		initView();
		onDestory = false;
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Rows added while paused were not shown yet, so the adapter is refreshed and set again
		// before mOnpause is cleared.
		mAdapterWifi.notifyDataSetChanged();
		mWifiListView.setAdapter(mAdapterWifi);
		mOnpause = false;
	}

	@Override
	protected void onPause() {
		super.onPause();
		mOnpause = true;
	}

	@Override
	protected void onDestroy() {
		// The whole teardown sits in one try, so an exception, for instance from unregistering the
		// receiver, still lets super.onDestroy run.
		try {
			// Set first so any BLE callback that lands during or after teardown is dropped, since
			// the fields below are nulled.
			onDestory = true;
			mWifiListView = null;
			mAdapterWifi = null;
			mSearchDevice.unRegisterReceiver();
			mScanResults = null;

		} catch (Exception e) {
			e.printStackTrace();
		}
		super.onDestroy();
	}

	/**
	 * mSearchDevice is used here without being assigned in this class, so it must already exist
	 * when onCreate runs. The search is started last, after the list, adapter and click listener
	 * are in place, so the first results have somewhere to go.
	 */
	private void initView() {
		TextView title = (TextView) this.findViewById(R.id.tv_title);
		title.setText(R.string.str_choose_wifi);

		mOnpause = false;

		mReSecanBtn = (ImageView) this.findViewById(R.id.iv_retry_scan);
		mReSecanBtn.setOnClickListener(this);
		this.findViewById(R.id.iv_back).setOnClickListener(this);

		// 显示蓝牙状态
		mStateTv = (TextView) this.findViewById(R.id.device_state_tv);
		// 搜索列表初始化
		mWifiListView = (ListView) this.findViewById(R.id.wifi_list_view);
		// 初始化adapter
		mScanResults = new ArrayList<JSONObject>();
		// mScanResults is the list handed to the adapter; the code below edits that list and then
		// calls notifyDataSetChanged to update the rows.
		mAdapterWifi = new AdapterWifiModelList(this, mScanResults);
		mWifiListView.setAdapter(mAdapterWifi);

		mEmptyWifiList = (TextView) findViewById(R.id.tv_wifi_list_is_empty);

		mWifiListView.setOnItemClickListener(new OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position,
					long id) {
				try {
					// The scan is stopped first so no further SEARCHING_WIFI results change
					// mScanResults while the selection is read. The retry button is shown so a new
					// scan can be started.
					mSearchDevice.stopSearchWifi();
					mReSecanBtn.setVisibility(View.VISIBLE);
					mStateTv.setText(R.string.str_searching_wifi_over);

					// position indexes mScanResults directly, so a tap on the third row (position
					// 2) reads the third JSON result. A missing key throws a JSONException, which
					// the catch below only logs.
					mWiFiName = mScanResults.get(position).getString("ssid");// 获取WiFi
					mWiFiMac = mScanResults.get(position).getString("wifi_mac");// 获取MAC
					mEncrypt = Util.authMode(mScanResults.get(position).getInt(
							"auth_mode"));// 是否加密
					// For an open network the user must confirm first; Cancel leaves the screen
					// open with the scan stopped.
					if (!mEncrypt) {
						new AlertDialog.Builder(ModifyWiFiActivity.this)
								.setTitle(R.string.str_no_pwd_config)
								.setIcon(null)
								.setIcon(android.R.drawable.ic_dialog_info)
								.setPositiveButton(R.string.str_sure,
										new DialogInterface.OnClickListener() {
											@Override
											public void onClick(
													DialogInterface dialog,
													int which) {
												startInputpwd();
											}
										})
								.setNegativeButton(R.string.str_cancle, null)
								.show();
					} else {
						startInputpwd();
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		});

		mSearchDevice.registerReceiver(this);
		mSearchDevice.setmBleCallback(this, this);
		mSearchDevice.startSearchWifi();
	}

	/**
	 * 没有加密时清空密码，然后关闭页面。
	 */
	private void startInputpwd() {
		// The stored password is cleared for an open network so a password typed for an earlier
		// network is not kept with this one; finish then returns to the previous screen.
		if (!mEncrypt) {
			mWifiPwd = "";
		}
		finish();
	}

	/**
	 * 返回键
	 */
	@Override
	public void onBackPressed() {
		// Set before finish so BLE callbacks that arrive before onDestroy runs are ignored too.
		onDestory = true;
		finish();
	}

	@Override
	public void bleState(final BleResultCode resultCode, final JSONObject resultJson) {
		if (!onDestory) {
			CLog.e(TAG, resultCode + " resultJson" + resultJson + "\n");
			if (resultCode.equals(BleResultCode.BLUETOOTH_OPEN)) {
				// When Bluetooth comes back on, the SearchDevice is rebuilt and initialised again,
				// but only when a device serial number is known to search for.
				if (mDeviceSN != null) {
					mSearchDevice = new SearchDevice(this, this);
					mSearchDevice.initBle();
				}
			} else if (resultCode.equals(BleResultCode.START_SCANNING)) {
				if (mDeviceSN != null) {
					mSearchDevice.startSearchDevice(mDeviceSN);
				}
			} else if (resultCode.equals(BleResultCode.DEVICE_FOUNDED)) {
				// A found device is connected straight away; the DEVICE_CONNECTED branch then
				// restarts the Wi-Fi search.
				mSearchDevice.startConnectDevice();
			} else if (resultCode.equals(BleResultCode.DEVICE_CONNECTED)) {
				mDisConnect = false;
				mSearchDevice.startSearchWifi();
			} else if (resultCode.equals(BleResultCode.SEARCHING_WIFI)) {
				// The list and views are touched only inside runOnUiThread, because this callback
				// is not assumed to run on the main thread.
				runOnUiThread(new Runnable() {
					@Override
					public void run() {
						// A result that arrives after onDestroy has no list to go to.
						if (onDestory)
							return;
						mScanResults.add(resultJson);
						if (!mOnpause) {
							mAdapterWifi.notifyDataSetChanged();
						}
						mStateTv.setText(R.string.str_searching_wifi);
					}
				});
			} else if (resultCode.equals(BleResultCode.SEARCH_WIFI_OVER)) {
				runOnUiThread(new Runnable() {
					@Override
					public void run() {
						mReSecanBtn.setVisibility(View.VISIBLE);
						mStateTv.setText(R.string.str_searching_wifi_over);
					}
				});
			} else if (resultCode.equals(BleResultCode.DEVICE_NOT_FOUND)) {
				runOnUiThread(new Runnable() {
					@Override
					public void run() {
						String erroStr = getString(R.string.str_device_not_found)
								+ " " + mDeviceSN;
						// For a device that was not found, retry searches for the device again
						// through mReConnect.
						DialogUtil.showDialog(ModifyWiFiActivity.this, null,
								erroStr, getString(R.string.str_cancle),
								getString(R.string.str_retry), mGiveup, mReConnect);
						mDisConnect = false;
						mStateTv.setText(erroStr);
					}
				});

			} else if (resultCode.equals(BleResultCode.DEVICE_USB_DISCONNECT)) {
				runOnUiThread(new Runnable() {
					@Override
					public void run() {
						String erroStr = getString(R.string.str_usb_dis);
						// Retry here uses mReTry, which rescans Wi-Fi without searching for the
						// device. The device-not-found and Bluetooth-disconnect dialogs use
						// mReConnect instead.
						DialogUtil.showDialog(ModifyWiFiActivity.this, null,
								erroStr, getString(R.string.str_cancle),
								getString(R.string.str_retry), mGiveup, mReTry);
						mStateTv.setText(erroStr);
					}
				});
			} else if (resultCode.equals(BleResultCode.DEVICE_DISCONNECT)) {
				// Set on the calling thread before the dialog is queued, so the retry button
				// searches for the device again instead of only rescanning Wi-Fi.
				mDisConnect = true;
				runOnUiThread(new Runnable() {
					@Override
					public void run() {
						String erroStr = getString(R.string.str_bluetooth_dis);
						DialogUtil.showDialog(ModifyWiFiActivity.this, null,
								erroStr, getString(R.string.str_cancle),
								getString(R.string.str_retry), mGiveup,
								mReConnect);
						mStateTv.setText(erroStr);
					}
				});
			} else if (resultCode.equals(BleResultCode.DEVICE_CONNECTED)) {
				mDisConnect = false;
			}
		}

	}

	/**
	 * 放弃的点击事件
	 */
	private OnClickListener mGiveup = new OnClickListener() {
		@Override
		public void onClick(View v) {
			DialogUtil.dismissDialog();
			finish();
		}
	};
	/**
	 * 重新连接的点击事件
	 */
	private OnClickListener mReConnect = new OnClickListener() {
		@Override
		public void onClick(View v) {
			DialogUtil.dismissDialog();
			mEmptyWifiList.setVisibility(View.GONE);
			mReSecanBtn.setVisibility(View.GONE);
			// Results from the previous scan are cleared before the new search so old rows are not
			// shown twice.
			mScanResults.clear();
			mStateTv.setText(R.string.str_searching_wifi);
			mAdapterWifi.notifyDataSetChanged();
			// The device search starts only when checkBlueTooth returns true.
			boolean open = mSearchDevice.checkBlueTooth(ModifyWiFiActivity.this, ModifyWiFiActivity.this);
			if (open) {
				mSearchDevice.startSearchDevice(mDeviceSN);
			}
		}
	};
	/**
	 * 重试的点击事件
	 */
	private OnClickListener mReTry = new OnClickListener() {
		@Override
		public void onClick(View v) {
			DialogUtil.dismissDialog();
			mEmptyWifiList.setVisibility(View.GONE);
			mReSecanBtn.setVisibility(View.GONE);
			mScanResults.clear();
			mStateTv.setText(R.string.str_searching_wifi);
			mAdapterWifi.notifyDataSetChanged();
			mSearchDevice.reScanWifi();
		}
	};

	@Override
	public void onClick(View v) {
		int i = v.getId();
		if (i == R.id.iv_retry_scan) {
			mEmptyWifiList.setVisibility(View.GONE);
			mReSecanBtn.setVisibility(View.GONE);
			mScanResults.clear();
			mStateTv.setText(R.string.str_searching_wifi);
			// After a disconnect, the device must be found and connected again, so the search
			// starts from the device and DEVICE_CONNECTED later restarts the Wi-Fi scan. The flag
			// is cleared so a second tap only rescans Wi-Fi.
			if (mDisConnect) {
				mSearchDevice.startSearchDevice(mDeviceSN);
				mDisConnect = false;
			} else {
				mSearchDevice.reScanWifi();
			}
			mAdapterWifi.notifyDataSetChanged();
		} else if (i == R.id.iv_back) {
			onBackPressed();
		}
	}

}
