/*
 * Settings screen that sends each row tap to one action. Back closes it, and sign-out wipes the
 * stored session and restarts at login. The other rows open the change-email screen, the BLE
 * device search, the password reset screen, or a mail chooser for feedback.
 */
package health720.aircube.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import health720.aircube.AirCubeApplication;
import health720.aircube.R;
import health720.aircube.util.Util;
import health720.blelib.activity.SearchBleActivity;

public class SetActivity extends BaseActivity implements View.OnClickListener {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_set);
        initView();
    }

    private void initView() {
        ((TextView) findViewById(R.id.tv_title)).setText(R.string.settings);
        findViewById(R.id.iv_back).setOnClickListener(this);
        findViewById(R.id.ll_sign_out).setOnClickListener(this);
        findViewById(R.id.ll_change_email).setOnClickListener(this);
        findViewById(R.id.ll_set_wifi).setOnClickListener(this);
        findViewById(R.id.ll_reset_pwd).setOnClickListener(this);
        findViewById(R.id.ll_feedback).setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.iv_back:
                finish();
                break;
            case R.id.ll_sign_out:
                // Sign-out clears the user id, place, device serial and file name together. It
                // then finishes the activities the application tracks, and only after that starts
                // login, so the login screen opens on an already cleared store.
                mSharepre.saveColume(Util.KEY_USER_ID, null);
                mSharepre.saveColume(Util.KEY_PLACE_ID, null);
                mSharepre.saveColume(Util.KEY_DEVICE_SN, null);
                mSharepre.saveColume(Util.KEY_FILE_NAME, null);
                AirCubeApplication.getInstance().finishAll();
                startActivity(new Intent(getApplicationContext(), LoginActivity.class));
                break;
            case R.id.ll_change_email:
                startActivity(new Intent(getBaseContext(), ChangeEmailActivity.class));
                break;
            case R.id.ll_set_wifi:
                startActivity(new Intent(getBaseContext(), SearchBleActivity.class));
                break;
            case R.id.ll_reset_pwd:
                // mEmailStr is a field of the base activity. It is filled from the stored sign-in
                // email, which sign-up saves, and passed to the reset screen as the "email" extra.
                // It may be null if no email was ever stored.
                mEmailStr = mSharepre.getString(Util.KEY_SIGN_IN_EMAIL);
                Intent intent = new Intent(getApplicationContext(), ForgetPwdActivity.class);
                intent.putExtra("email", mEmailStr);
                startActivity(intent);
                break;
            case R.id.ll_feedback:
                //启动发送邮件意图
                Intent email = new Intent(Intent.ACTION_SEND);
                //设置邮件地址
                email.setType("message/rfc822");
                // The rfc822 type limits the chooser to apps that handle mail messages, and
                // EXTRA_EMAIL takes an array of recipient addresses.
                email.putExtra(Intent.EXTRA_EMAIL, new String[]{"feedback@support.example"});
                startActivity(Intent.createChooser(email, getString(R.string.str_select_email)));
                break;
        }
    }
}
