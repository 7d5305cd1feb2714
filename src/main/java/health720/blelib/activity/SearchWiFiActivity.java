/*
 * Lists the Wi-Fi networks a Bluetooth LE device reports so the user can pick one, then opens the
 * next screen. initView creates a new SearchDevice and calls initBle. Its callbacks arrive in
 * bleState, which steps through BLUETOOTH_OPEN, START_SCANNING, DEVICE_FOUNDED and
 * DEVICE_CONNECTED and then starts the Wi-Fi search. Each SEARCHING_WIFI result is appended on the
 * UI thread to mScanResults, the list the adapter reads. Picking a row stores its SSID, MAC and
 * encryption flag in inherited fields and opens the password screen for an encrypted network or
 * the next screen for an open one.
 */
package health720.blelib.activity;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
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

public class SearchWiFiActivity extends BaseActivity implements OnClickListener {
	private String TAG = "SearchWiFiActivity";
	private ListView mWifiListView;

	private AdapterWifiModelList mAdapterWifi;
	/**
	 * 重新搜索按钮
	 */
	private ImageView mReSecanBtn;

	private TextView mEmptyWifiList;

	private ArrayList<JSONObject> mScanResults;

	/**
	 * True between onPause and onResume. Scan results that arrive while it is set are stored
	 * without refreshing the adapter; onResume refreshes and rebinds the adapter so they appear.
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
	 * Set by the back key and in onDestroy; bleState ignores every callback once it is true.
	 */
	private boolean onDestory = false;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_search_wi_fi);
		initView();
		CLog.e(TAG, "deviceSn:" + mDeviceSN);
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
		// The teardown runs inside one try, so an exception thrown here still lets super.onDestroy
		// run.
		try {
			onDestory = true;
			if (mSearchDevice != null) {
				// The Wi-Fi search is stopped before the list is nulled, so results stop arriving
				// for a list that is gone.
				mSearchDevice.stopSearchWifi();
			}
			mWifiListView = null;
			mAdapterWifi = null;
			mScanResults = null;
			mSearchDevice.unRegisterReceiver();

		} catch (Exception e) {
			e.printStackTrace();
		}

		super.onDestroy();
	}

	/**
	 * The SearchDevice is created at the end, once the list, adapter and click listener exist, so
	 * the first callbacks find them ready.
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
		// mScanResults is the list handed to the adapter; later code edits that list and calls
		// notifyDataSetChanged to update the rows.
		mAdapterWifi = new AdapterWifiModelList(this, mScanResults);

		mWifiListView.setAdapter(mAdapterWifi);

		mEmptyWifiList = (TextView) findViewById(R.id.tv_wifi_list_is_empty);

		// 搜索列表设置监听
		mWifiListView.setOnItemClickListener(new OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position,
					long id) {
				try {
					// The scan is stopped before the selection is read so no new result changes
					// mScanResults meanwhile. The retry button is shown so the user can scan again
					// after coming back.
					mSearchDevice.stopSearchWifi();
					mReSecanBtn.setVisibility(View.VISIBLE);
				
					mStateTv.setText(R.string.str_searching_wifi_over);

					// position indexes mScanResults directly, so position 0 reads the first JSON
					// result. A missing key throws a JSONException, which the catch only logs.
					mWiFiName = mScanResults.get(position).getString("ssid");// 获取WiFi
					mWiFiMac = mScanResults.get(position).getString("wifi_mac");// 获取MAC
					mEncrypt = Util.authMode(mScanResults.get(position).getInt(
							"auth_mode"));// 是否加密
					// An open network needs a confirm before moving on; Cancel keeps the list with
					// the scan stopped.
					if (!mEncrypt) {
						new AlertDialog.Builder(SearchWiFiActivity.this)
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

		// 初始化
		mSearchDevice = new SearchDevice(this, this);
		mSearchDevice.initBle();
	}

	/**
	 * 加密的WiFi进入密码输入页面，否则直接进入下一页面。
	 */
	private void startInputpwd() {
		// Encrypted networks go to InputPwdActivity for a password. Open ones start the next
		// screen through an intent action string that Android resolves. This screen does not
		// finish, so Back returns to the list.
		if (mEncrypt) {
			startActivity(new Intent(getBaseContext(), InputPwdActivity.class));

		} else {
			// An open network has no password, so any earlier one is cleared.
			mWifiPwd = "";
			startActivity(new Intent(
					"health720.aircube.activity.SelectFileActivity"));
		}
	}

	/**
	 * 返回键
	 */
	@Override
	public void onBackPressed() {
		// Set before finish so callbacks that arrive before onDestroy are dropped as well.
		onDestory = true;
		finish();
	}

	@Override
	public void bleState(final BleResultCode resultCode, final JSONObject resultJson) {
		if (!onDestory) {
			CLog.e(TAG, resultCode + " resultJson" + resultJson + "\n");
			if (resultCode.equals(BleResultCode.BLUETOOTH_OPEN)) {
				// When Bluetooth comes back on, the SearchDevice is rebuilt and initialised again,
				// but only when a device serial number is known.
				if (mDeviceSN != null) {
					mSearchDevice = new SearchDevice(this, this);
					mSearchDevice.initBle();
				}
			} else if (resultCode.equals(BleResultCode.START_SCANNING)) {
				if (mDeviceSN != null) {
					mSearchDevice.startSearchDevice(mDeviceSN);
				}
			} else if (resultCode.equals(BleResultCode.DEVICE_FOUNDED)) {
				// The found device is connected at once; DEVICE_CONNECTED then starts the Wi-Fi
				// search.
				mSearchDevice.startConnectDevice();
			} else if (resultCode.equals(BleResultCode.DEVICE_CONNECTED)) {
				mDisConnect = false;
				mSearchDevice.startSearchWifi();
			} else if (resultCode.equals(BleResultCode.SEARCHING_WIFI)) {
				// UI work is posted with runOnUiThread, because this callback is not assumed to
				// run on the main thread.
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
						DialogUtil.showDialog(SearchWiFiActivity.this, null,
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
						// Retry here uses mReTry, a plain Wi-Fi rescan. The other error dialogs
						// use mReConnect, which searches for the device again.
						DialogUtil.showDialog(SearchWiFiActivity.this, null,
								erroStr, getString(R.string.str_cancle),
								getString(R.string.str_retry), mGiveup, mReTry);
						mStateTv.setText(erroStr);
					}
				});

			} else if (resultCode.equals(BleResultCode.DEVICE_DISCONNECT)) {
				// Set before the dialog is posted, so the retry button searches for the device
				// instead of only rescanning Wi-Fi.
				mDisConnect = true;
				runOnUiThread(new Runnable() {
					@Override
					public void run() {
						String erroStr = getString(R.string.str_bluetooth_dis);
						DialogUtil.showDialog(SearchWiFiActivity.this, null,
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
			// Old rows are cleared before the device is searched again so the new scan starts from
			// an empty list.
			mScanResults.clear();
			mStateTv.setText(R.string.str_searching_wifi);
			mAdapterWifi.notifyDataSetChanged();
			// The device search runs only when checkBlueTooth returns true.
			boolean open = mSearchDevice.checkBlueTooth(SearchWiFiActivity.this, SearchWiFiActivity.this);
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
			// After a disconnect, the device is searched and connected again, and DEVICE_CONNECTED
			// then restarts the Wi-Fi scan. The flag is cleared so a later tap just rescans Wi-Fi.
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
