/*
 * Lists the signed-in user's cloud places and binds the chosen one to the currently paired device.
 * initView starts the listing request, and its reply fills mArraylist through mHandler. Tapping a
 * row that has a data source serial opens a confirm dialog. The dialog is worded as a change
 * warning when that serial does not contain mDeviceSN. Confirming sends the assign request with
 * the tapped place id. On assign success the place id and name go into the BLE library's static
 * fields, Wi-Fi configuration opens unless mFormInfo is set, and the screen closes.
 */
package health720.aircube.activity;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import health720.aircube.R;
import health720.aircube.adapter.AdapterCloudFilelList;
import health720.aircube.internet.InternetMethods;
import health720.aircube.internet.RequestCode;
import health720.aircube.util.Util;
import health720.blelib.activity.ConfigureWiFiActivity;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Map;

/**
 * 功能：选择文件
 */
public class SelectFileActivity extends BaseActivity implements View.OnClickListener {

    /**
     * The same list instance is handed to the adapter, so results must be added into it rather
     * than replacing it, followed by notifyDataSetChanged.
     */
    private ArrayList<Object> mArraylist;
    private AdapterCloudFilelList mAdapter;
    /**
     * Hold the values from the last tapped row so the confirm listener and the handler for
     * MSG_ASSIGN_FILE_SUCCESS can use them after the server replies.
     */
    private String placeid,filename,dataSourceSN,mUserid;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_select_file);
        initView();
    }

    private void initView() {
        ((TextView) findViewById(R.id.tv_title)).setText(R.string.select_place);
        findViewById(R.id.iv_back).setOnClickListener(this);
        findViewById(R.id.btn_create_new_file).setOnClickListener(this);

        // Read once here; the listing and every assign request use this value.
        mUserid=mSharepre.getString(Util.KEY_USER_ID);
        ListView list = (ListView) findViewById(R.id.list_view_cloud_file);
        mArraylist = new ArrayList<>();
        mAdapter = new AdapterCloudFilelList(this, mArraylist);
        mAdapter.setmShowState(false);
        list.setAdapter(mAdapter);
        list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
                // Rows are the raw maps from the listing reply, indexed by position with no header
                // rows.
                Map<Object, Object> _map = (Map<Object, Object>) mArraylist.get(position);

                // A missing key keeps the value from an earlier tap: a row without "name" would
                // show and store the previously tapped name.
                if (_map.containsKey("id")) {
                    placeid = (String) _map.get("id");
                }
                if (_map.containsKey("name")) {
                    filename = (String) _map.get("name");
                }
                // A row without a "dataSourceSN" key, or with a null value, opens no dialog; the
                // tap only records the id and name.
                if (_map.containsKey("dataSourceSN")) {
                    dataSourceSN = (String) _map.get("dataSourceSN");
                    //判断数据源对不对
                    if (dataSourceSN != null && !dataSourceSN.contains(health720.blelib.activity.BaseActivity.mDeviceSN)) {
                        // The message reads: place name, old serial, current device serial, then
                        // the question.
                        String _promet = filename + getString(R.string.str_original_data) + dataSourceSN
                                + getString(R.string.str_now_pair_device) + health720.blelib.activity.BaseActivity.mDeviceSN + getString(R.string.str_change_it);
                        showDialog(SelectFileActivity.this, getString(R.string.str_data_souce_to_change),
                                _promet, getString(R.string.str_no), getString(R.string.str_change),
                                negateListener, changeListener);
                    }else if(dataSourceSN!=null){
                        //可以直接进行上传
                        showDialog(SelectFileActivity.this,filename,getString(R.string.str_confir_upload_this_file),
                                getString(R.string.str_no),getString(R.string.string_confirm),
                                negateListener,changeListener);
                    }
                }
            }
        });

        // The listing result is appended to mArraylist under MSG_GET_FILE_LIST_SUCCESS, so the
        // list fills only after the server replies.
        showLoadingDialog(getString(R.string.loading));
        // Kept in a field so changeListener can reuse it; initView runs before any dialog can be
        // confirmed, so it is set by then.
        mInternetMethods=new InternetMethods(mHandler);
        mInternetMethods.listCloudStorage(mUserid);
    }
    private View.OnClickListener negateListener=new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            dismissDialog();
        }
    };
    /**
     * Both dialog variants use this listener, so confirming either one sends the same assign
     * request.
     */
    private View.OnClickListener changeListener=new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            dismissDialog();
            showLoadingDialog(getString(R.string.loading));

            // Uses placeid from the most recent tap, which is why the row values are kept in
            // fields.
            mInternetMethods.assignCloudStorageDataSource(placeid,mUserid,health720.blelib.activity.BaseActivity.mDeviceSN);
        }
    };
    InternetMethods mInternetMethods;
    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.iv_back:
                finish();
                break;
            case R.id.btn_create_new_file:
                // This screen stays open; CreateFileActivity closes it after a successful
                // creation.
                startActivity(new Intent(getApplicationContext(), CreateFileActivity.class));
                break;
        }
    }

    private Handler mHandler = new Handler() {
        @Override
        public void dispatchMessage(Message msg) {
            super.dispatchMessage(msg);
            switch (msg.what) {
                case RequestCode.MSG_GET_FILE_LIST_SUCCESS:
                    dissmissLoadingDialog();
                    // Appended without clearing; only the single request from initView fills the
                    // list.
                    mArraylist.addAll((Collection<?>) msg.obj);
                    mAdapter.notifyDataSetChanged();
                    break;
                case RequestCode.MSG_GET_FILE_LIST_FAILED:
                    dissmissLoadingDialog();
                    if(msg.obj!=null){
                        showToast(msg.obj.toString());
                    }else{
                        showToast(getString(R.string.str_get_place_failed));
                    }
                    break;
                // The reply itself is not read; the id and name come from the tapped row.
                case RequestCode.MSG_ASSIGN_FILE_SUCCESS:
                    //绑定设备
                    health720.blelib.activity.BaseActivity.mPlaceID=placeid;
                    health720.blelib.activity.BaseActivity.mFileName=filename;
                    if (!health720.blelib.activity.BaseActivity.mFormInfo){
                        startActivity(new Intent(getApplicationContext(),ConfigureWiFiActivity.class));
                    }
                    dissmissLoadingDialog();
                    finish();
                    break;
                case RequestCode.MSG_ASSIGN_FILE_FAILED:
                    dissmissLoadingDialog();
                    if(msg.obj!=null){
                        showToast(msg.obj.toString());
                    }else{
                        showToast(getString(R.string.str_operate_failed));
                    }
                    break;

            }
        }
    };

}
