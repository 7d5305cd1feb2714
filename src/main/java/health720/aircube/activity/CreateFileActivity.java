/*
 * Creates a named cloud storage place for the paired device. A tap on the confirm button checks
 * the typed name and sends the create request, and mHandler receives the reply on the main thread.
 * On success the place id from the reply and the submitted name go into static fields of the BLE
 * library's BaseActivity. Wi-Fi configuration then opens unless mFormInfo is set, and both this
 * screen and SelectFileActivity are closed. The name is kept in fileName between the tap and the
 * reply.
 */
package health720.aircube.activity;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import health720.aircube.R;
import health720.aircube.internet.InternetMethods;
import health720.aircube.internet.RequestCode;
import health720.aircube.util.Util;
import health720.blelib.activity.ConfigureWiFiActivity;

/**
 * 功能：创建新的文件
 */
public class CreateFileActivity extends BaseActivity implements View.OnClickListener{

    private Button mNextBtn;
    private EditText mFileNameEt;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_create_file);
        initView();
    }
    private void  initView(){
        ((TextView)findViewById(R.id.tv_title)).setText(R.string.str_create_new_place);
        // The title bar's confirm button is made visible here and serves as the submit button for
        // the name.
        findViewById(R.id.sure_set_space_btn).setVisibility(View.VISIBLE);
        findViewById(R.id.iv_back).setOnClickListener(this);

        mNextBtn=(Button)findViewById(R.id.sure_set_space_btn);
        mNextBtn.setOnClickListener(this);

        mFileNameEt=(EditText)findViewById(R.id.et_input_file_name);
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()){
            case R.id.iv_back:
                onBackPressed();
                break;
            case R.id.sure_set_space_btn:
                // Stored in the field rather than a local because the success handler reads it
                // later, so text edited after the tap does not change what is saved.
                fileName=mFileNameEt.getText().toString();
                // Input made only of spaces counts as no name.
                if(fileName==null|| fileName.trim().equals("")){
                    showToast(getString(R.string.erro_file_name));
                }else {
                    showLoadingDialog(getString(R.string.loading));
                    // The request is tied to the device serial and user id already held in static
                    // and saved state; its result comes back through mHandler as
                    // MSG_CREATE_FILE_SUCCESS or MSG_CREATE_FILE_FAILED.
                    new InternetMethods(mHandler).createCloudStorageOfAirCube(fileName,health720.blelib.activity.BaseActivity.mDeviceSN,mSharepre.getString(Util.KEY_USER_ID));
                }
                break;
        }
    }

    /**
     * Name from the last submit tap, copied into mFileName when MSG_CREATE_FILE_SUCCESS arrives.
     */
    String fileName;

    private Handler mHandler=new Handler(){
        @Override
        public void dispatchMessage(Message msg) {
            super.dispatchMessage(msg);

            switch (msg.what){
                case RequestCode.MSG_CREATE_FILE_SUCCESS:
                    dissmissLoadingDialog();
                    // A success reply without an id is shown as a failure; the loading dialog is
                    // already closed in both cases, and the screen stays open.
                    if(msg.obj!=null) {
                        health720.blelib.activity.BaseActivity.mPlaceID=msg.obj.toString();
                        health720.blelib.activity.BaseActivity.mFileName=fileName;
                        //绑定设备
                        if (!health720.blelib.activity.BaseActivity.mFormInfo){
                            startActivity(new Intent(getApplicationContext(), ConfigureWiFiActivity.class));
                        }
                        // Closes the place list too, so neither selection screen remains after
                        // creation; this runs whether or not Wi-Fi configuration was started.
                        mApp.finishActivity(SelectFileActivity.class);
                        finish();
                    }else {
                        showToast(getString(R.string.str_create_failed));
                    }
                    break;
                // Server text in msg.obj is shown when present, else a generic message; the screen
                // stays open so the user can try again.
                case RequestCode.MSG_CREATE_FILE_FAILED:
                    dissmissLoadingDialog();
                    if(msg.obj!=null){
                        showToast(msg.obj.toString());
                    }else{
                        showToast(getString(R.string.str_create_failed));
                    }
                    break;
            }
        }
    };
}
