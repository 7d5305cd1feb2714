/*
 * Main screen that shows a chart page from the app's assets in a WebView for the place saved in
 * preferences. onResume builds the chart URL from the saved place id, or without one asks
 * InternetMethods for the user's cloud file list. The handler stores the first entry's id, name
 * and device serial, then loads the chart; when the list is empty it opens device search instead.
 * The title bar icons open settings and file selection, help links inside the page open
 * HelpActivity, and a second back press within two seconds closes the app.
 */
package health720.aircube.activity;

import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ProgressBar;
import android.widget.TextView;

import health720.aircube.R;
import health720.aircube.internet.InternetMethods;
import health720.aircube.internet.RequestCode;
import health720.aircube.util.Util;
import health720.blelib.activity.SearchBleActivity;
import health720.blelib.util.CLog;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Map;

public class AirCubeActivity extends BaseActivity implements View.OnClickListener {

    private TextView mTitleTv;
    private WebView mWebView;
    private ProgressBar mProgressBar;

    private String mPlaceId;
    private String mFilename;
    private static final String LOCAL_URL_BASE = "file:///android_asset/WebPage/data-chart.html?placeid=";
    private String mLocalUrl = LOCAL_URL_BASE;
    /**
     * Receives results from InternetMethods: MSG_GET_FILE_LIST_SUCCESS carries the cloud file
     * list, MSG_GET_FILE_LIST_FAILED carries a failure message or null.
     */
    private Handler mHandler = new Handler() {

        @Override
        public void dispatchMessage(Message message) {
            super.dispatchMessage(message);

            switch (message.what) {
                case RequestCode.MSG_GET_FILE_LIST_SUCCESS:
                    dissmissLoadingDialog();

                    // Only the first entry of the list is used, and it is read as a map of string
                    // values.
                    ArrayList<Object> mArraylist = new ArrayList<>();
                    mArraylist.addAll((Collection<?>) message.obj);
                    if (mArraylist.size() > 0) {
                        Map<Object,Object>  _map = (Map) mArraylist.get(0);
                        if(_map.containsKey("id"))
                        {
                            String placeid = (String) _map.get("id");
                            mSharepre.saveColume(Util.KEY_PLACE_ID,placeid);
                        }
                        if(_map.containsKey("name"))
                        {
                            String filename = (String)_map.get("name");
                            mSharepre.saveColume(Util.KEY_FILE_NAME,filename);
                        }
                        if(_map.containsKey("dataSourceSN"))
                        {
                            String dataSourceSN = (String) _map.get("dataSourceSN");
                            mSharepre.saveColume(Util.KEY_DEVICE_SN,dataSourceSN);
                        }

                        // Values are read back from preferences, so any key missing from the map
                        // keeps whatever was saved there earlier.
                        mPlaceId = mSharepre.getString(Util.KEY_PLACE_ID);
                        mFilename = mSharepre.getString(Util.KEY_FILE_NAME,"Select a place →");
                        CLog.e(TAG," *******mPlaceId:"+ mPlaceId+" filename:"+ mFilename);
                        mTitleTv.setText(mFilename);
                        if (mPlaceId != null) {
                            mLocalUrl = LOCAL_URL_BASE + mPlaceId;
                            mWebView.loadUrl(mLocalUrl);
                            // The reload after loadUrl runs the chart page again when the WebView
                            // already shows that URL.
                            mWebView.reload();
                        }
                    }else {
                        // An empty file list sends the user to device search, and this screen
                        // closes.
                        startActivity(new Intent(getApplicationContext(),SearchBleActivity.class));
                        finish();
                    }
                    break;

                case RequestCode.MSG_GET_FILE_LIST_FAILED:
                    dissmissLoadingDialog();
                    if (message.obj != null) {
                        showToast(message.obj.toString());
                    } else {
                        showToast("get file list failed");
                    }
                    break;
            }
        }
    };
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_aircube);
        initView();
        initWebview();
    }

    @Override
    protected void onResume() {
        super.onResume();

        // A saved place id loads the chart directly; without one the cloud file list is fetched,
        // and its reply arrives as MSG_GET_FILE_LIST_SUCCESS or MSG_GET_FILE_LIST_FAILED.
        mPlaceId = mSharepre.getString(Util.KEY_PLACE_ID);
        // The title falls back to the select-place string when no file name has been saved.
        mFilename = mSharepre.getString(Util.KEY_FILE_NAME,getString(R.string.str_select_place));
        CLog.e(TAG," *******mPlaceId:"+ mPlaceId+" filename:"+ mFilename);
        mTitleTv.setText(mFilename);
        if (mPlaceId != null) {
            mLocalUrl = LOCAL_URL_BASE + mPlaceId;
            mWebView.loadUrl(mLocalUrl);
            mWebView.reload();
        }else {
            new InternetMethods(mHandler).listCloudStorage(mSharepre.getString(Util.KEY_USER_ID));
        }
    }

    private void initView() {
        mTitleTv = (TextView) findViewById(R.id.tv_main_title);
        findViewById(R.id.iv_set).setOnClickListener(this);
        findViewById(R.id.iv_select_file).setOnClickListener(this);
        mWebView = (WebView) findViewById(R.id.h5_webview);
        mProgressBar = (ProgressBar) findViewById(R.id.show_progress);
        mWebView.setBackgroundColor(0);
        // Loads the signed-in email from preferences into the shared field declared in
        // BaseActivity.
        mEmailStr = mSharepre.getString(Util.KEY_SIGN_IN_EMAIL);
    }

    public void initWebview() {

        // Without a network, JavaScript stays off and neither client is attached, so the page gets
        // no progress bar updates and link handling stays with the WebView's defaults.
        boolean _netStatusPhone = Util.checkNet();

        if (!_netStatusPhone) {
            showToast(getString(R.string.erro_network));
        } else {

            //Phone has network
            mWebView.getSettings().setJavaScriptEnabled(true);

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
                mWebView.setLayerType(View.LAYER_TYPE_HARDWARE, null);
            }

            mWebView.invalidate();

            mWebView.setWebViewClient(new MyWebViewClient());
            mWebView.setWebChromeClient(new WebChromeClient());
        }
    }

    private class MyWebViewClient extends WebViewClient {
        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {

            if (url.contains("info://help")) {
                startActivity(new Intent(getBaseContext(), HelpActivity.class));
            } else {
                mWebView.loadUrl(url);
            }
            return true;
        }
    }

    private long mExitTime = 0;
    @Override
    public void onBackPressed() {
        // Because mExitTime starts at 0, the first press always shows the toast and records its
        // time. A second press within 2000 ms, for example 1500 ms later, closes any BLE GATT
        // connection and finishes every tracked activity.
        if (System.currentTimeMillis() - mExitTime > 2 * 1000) {
            showToast(getString(R.string.str_exit_pro));
            mExitTime = System.currentTimeMillis();
        } else {
            if (health720.blelib.activity.BaseActivity.mSearchDevice != null) {
                health720.blelib.activity.BaseActivity.mSearchDevice.closeGatt();
            }
            mApp.finishAll();
        }
    }


    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.iv_set:
                startActivity(new Intent(this, SetActivity.class));
                break;

            case R.id.iv_select_file:
                startActivity(new Intent(this, SelectFileForMainActivity.class));
                break;
        }
    }

    /**
     * Mirrors page loading on mProgressBar: it is hidden and set back to 0 at 100 percent and is
     * shown again as soon as a load reports less.
     */
    public class WebChromeClient extends android.webkit.WebChromeClient {
        @Override
        public void onProgressChanged(WebView view, int newProgress) {
            super.onProgressChanged(view, newProgress);

            if(newProgress == 100){
                mProgressBar.setVisibility(View.GONE);
                mProgressBar.setProgress(0);
            }else{
                if(mProgressBar.getVisibility()== View.GONE){
                    mProgressBar.setVisibility(View.VISIBLE);
                }

                mProgressBar.setProgress(newProgress);
            }
        }
    }
}
