/*
 * Shows the user's cloud places in a list and saves the tapped one as the current selection. On
 * start it shows a loading dialog and asks InternetMethods for the listing. The reply arrives on
 * mHandler, which appends the entries to the list backing the adapter and refreshes it, or shows
 * an error toast. A tap reads the row's id, name and dataSourceSN, writes them to shared
 * preferences under the place, file-name and device-serial keys, and closes the activity.
 */
package health720.aircube.activity;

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
import health720.blelib.util.CLog;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Map;

public class SelectFileForMainActivity extends BaseActivity implements View.OnClickListener {
    private String mUserid;
    /**
     * Kept as a field, so if a tapped row has no "id" key, the value from the previous tap is
     * saved again.
     */
    private String placeid;
    /**
     * Backs the adapter directly. Each element must be a Map with String values under "id", "name"
     * and "dataSourceSN", because the click handler casts it that way.
     */
    private ArrayList<Object> mArraylist;
    private AdapterCloudFilelList mAdapter;
    InternetMethods mInternetMethods;
    private String dataSourceSN;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_select_file_for_main);
        initView();
    }

    private void initView() {
        ((TextView) findViewById(R.id.tv_title)).setText(R.string.select_place);
        findViewById(R.id.iv_back).setOnClickListener(this);
        mUserid = mSharepre.getString(Util.KEY_USER_ID);
        ListView list = (ListView) findViewById(R.id.list_view_cloud_file);
        mArraylist = new ArrayList<Object>();
        mAdapter = new AdapterCloudFilelList(this, mArraylist);
        mAdapter.setmShowState(true);
        list.setAdapter(mAdapter);
        list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                Map<Object, Object> item = (Map<Object, Object>) mArraylist.get(position);
                // A row without a "name" key saves this empty string as the file name.
                String filename = "";
                if (item.containsKey("id")) {
                    placeid = (String) item.get("id");
                }
                if (item.containsKey("name")) {
                    filename = (String) item.get("name");
                }
                if (item.containsKey("dataSourceSN")) {
                    dataSourceSN = (String) item.get("dataSourceSN");
                    if(dataSourceSN != null){
                        mSharepre.saveColume(Util.KEY_PLACE_ID, placeid);
                        mSharepre.saveColume(Util.KEY_FILE_NAME, filename);
                    }
                }
                // The device serial is stored as the row carries it, so a row without one clears
                // an earlier device_sn.
                mSharepre.saveColume(Util.KEY_DEVICE_SN, (String) item.get("dataSourceSN"));
                CLog.e(TAG, "placeID:" + placeid + " filename:" + filename);
                mSharepre.saveColume(Util.KEY_PLACE_ID, placeid);
                mSharepre.saveColume(Util.KEY_FILE_NAME, filename);
                // All preference writes finish before the activity closes, so the new selection is
                // already stored once it is gone.
                finish();
            }
        });
        // The dialog stays up until the handler gets the listing's reply.
        showLoadingDialog(getString(R.string.loading));
        mInternetMethods = new InternetMethods(mHandler);
        mInternetMethods.listCloudStorage(mUserid);


    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.iv_back:
                finish();
                break;
        }
    }

    private Handler mHandler = new Handler() {
        public void dispatchMessage(android.os.Message msg) {
            super.dispatchMessage(msg);
            switch (msg.what) {
                case RequestCode.MSG_GET_FILE_LIST_SUCCESS:
                    dissmissLoadingDialog();
                    // Entries are appended to what is already there, not swapped in. The dialog is
                    // dismissed first in both outcomes, so a failed request does not leave it
                    // showing.
                    mArraylist.addAll((Collection<? extends Object>) msg.obj);
                    mAdapter.notifyDataSetChanged();
                    break;
                case RequestCode.MSG_GET_FILE_LIST_FAILED:
                    dissmissLoadingDialog();
                    if (msg.obj != null) {
                        // A message supplied with the failure takes precedence over the generic
                        // place-loading error text.
                        showToast(msg.obj.toString());
                    } else {
                        showToast(getString(R.string.str_get_place_failed));
                    }
                    break;
            }

        }
	};
}
