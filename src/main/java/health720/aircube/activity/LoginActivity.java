/*
 * Signs a user in by email and password, then picks the next screen from the user's cloud places.
 * A successful sign-in reply saves the user id and email in mSharepre and, through the same
 * handler, requests the place list. The loading dialog shown at the login tap stays up until that
 * listing answers. The first listed place's id, name and device serial are saved and
 * AirCubeActivity opens; an empty list opens SearchBleActivity. The saved email is put back in the
 * email field on creation and on every resume.
 */
package health720.aircube.activity;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.EditText;

import health720.aircube.R;
import health720.aircube.internet.InternetMethods;
import health720.aircube.internet.RequestCode;
import health720.aircube.util.CLog;
import health720.aircube.util.Util;
import health720.blelib.activity.SearchBleActivity;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Map;

public class LoginActivity extends BaseActivity implements View.OnClickListener{
    private EditText mEmailEt,mPwdEt;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_login);
        initView();
    }



    /**
     * Because a saved email replaces the field here, text typed before leaving for another screen
     * is overwritten on return whenever an email has been saved.
     */
    @Override
    protected void onResume() {
        super.onResume();
        setData();
    }

    private void initView(){
        mEmailEt=(EditText)findViewById(R.id.et_login_email);
        mPwdEt=(EditText)findViewById(R.id.et_login_passwd);

        findViewById(R.id.btn_login).setOnClickListener(this);
        findViewById(R.id.tv_login_forgotpwd).setOnClickListener(this);
        findViewById(R.id.tv_login_sign_up).setOnClickListener(this);

        // With onResume also calling setData, the field is filled twice on first start; the result
        // is the same.
        setData();
    }
    private void setData(){
        String s_email=mSharepre.getString(Util.KEY_SIGN_IN_EMAIL);
        if(s_email!=null){
            mEmailStr=s_email;
            mEmailEt.setText(mEmailStr);
        }
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()){
            case R.id.btn_login://登录
                // Kept in mEmailStr so the success handler can save the email that was actually
                // used to sign in.
                mEmailStr=mEmailEt.getText().toString().trim();
                String pwd=mPwdEt.getText().toString().trim();
                if(!Util.isEmail(mEmailStr)){
                    showToast(getString(R.string.erro_email));
                }else  if(pwd==null||pwd.equals("")||pwd.length()<6||pwd.length()>25){
                    showToast(getString(R.string.erro_no_passwd));
                }else {
                    showLoadingDialog(getString(R.string.loading));
                    //开始登录
                    InternetMethods methods=new InternetMethods(mHandler);
                    methods.signInUserWithEmail(mEmailStr,pwd);
                }
                break;
            case R.id.tv_login_forgotpwd://忘记密码
                // Passed untrimmed; the reset screen trims the email before using it.
                mEmailStr=mEmailEt.getText().toString();
                Intent _intent=new Intent(getApplicationContext(),ForgetPwdActivity.class);
                _intent.putExtra("email", mEmailStr);
                startActivity(_intent);
                break;
            case R.id.tv_login_sign_up://注册
                Intent _intent1=new Intent(getApplicationContext(),SignUpActivity.class);
                startActivity(_intent1);
                // Sign-up replaces this screen, while forgot password keeps it underneath.
                finish();
                break;
        }
    }




    private Handler mHandler=new Handler(){
        @Override
        public void dispatchMessage(Message msg) {
            super.dispatchMessage(msg);
            switch (msg.what){
                // The loading dialog stays up because the place listing request follows
                // immediately; it is closed under the listing's reply, or here when a success
                // code comes with a null obj.
                case RequestCode.MSG_SIGN_IN_SUCCESS:
                    CLog.e(TAG,"登录结果"+msg.obj);
                    if(msg.obj!=null) {
                        // msg.obj is the user id; it is saved before the listing so other screens
                        // can read it under KEY_USER_ID.
                        mSharepre.saveColume(Util.KEY_USER_ID, msg.obj.toString());
                        // The email is saved only after a successful sign-in, so a failed attempt
                        // keeps the one saved before.
                        if(mEmailStr!=null){
                            mSharepre.saveColume(Util.KEY_SIGN_IN_EMAIL,mEmailStr);
                        }
                        InternetMethods _methods=new InternetMethods(mHandler);

                        _methods.listCloudStorage(msg.obj.toString());
                    }else {
                        dissmissLoadingDialog();
                        showToast(getString(R.string.str_sign_in_failed));
                    }
                    break;
                case RequestCode.MSG_SIGN_IN_FAILED:
                    dissmissLoadingDialog();
                    if(msg.obj!=null){
                        showToast(msg.obj.toString());
                    }else{
                        showToast(getString(R.string.str_sign_in_failed));
                    }
                    break;
                case RequestCode.MSG_GET_FILE_LIST_SUCCESS:
                    dissmissLoadingDialog();
                    // Expects msg.obj to be a Collection whose elements are maps from place field
                    // names to values.
                    ArrayList<Object> mArraylist=new ArrayList<>();
                    mArraylist.addAll((Collection<?>) msg.obj);

                    if(mArraylist.size()>0){
                        // Only the first place is used, in the order the server returned them.
                        Map<Object,Object> _map=(Map<Object,Object>)mArraylist.get(0);

                        // A missing key leaves the value saved earlier under that preference key
                        // unchanged.
                        if(_map.containsKey("id")){
                            String placeid=(String)_map.get("id");
                            mSharepre.saveColume(Util.KEY_PLACE_ID,placeid);
                        }
                        if(_map.containsKey("name")){
                            String filename=(String)_map.get("name");
                            mSharepre.saveColume(Util.KEY_FILE_NAME,filename);
                        }
                        if(_map.containsKey("dataSourceSN")){
                            String dataSourceSN=(String)_map.get("dataSourceSN");
                            mSharepre.saveColume(Util.KEY_DEVICE_SN,dataSourceSN);
                        }

                        startActivity(new Intent(getBaseContext(),AirCubeActivity.class));
                        finish();
                    }else {
                        // With no places, the user goes to the BLE device search instead of the
                        // main screen.
                        startActivity(new Intent(getApplicationContext(),SearchBleActivity.class));
                        finish();
                    }
                    break;
                // KEY_USER_ID was written before the listing request, so it stays saved even when
                // the listing fails.
                case RequestCode.MSG_GET_FILE_LIST_FAILED:
                    dissmissLoadingDialog();
                    if(msg.obj!=null){
                        showToast(msg.obj.toString());
                    }else{
                        showToast(getString(R.string.str_sign_in_failed));
                    }
                    break;
            }
        }
    };
}
