/*
 * Collects the password for the network named in the shared mWiFiName. Next accepts 8 to 63
 * characters, stores them in mWifiPwd, and opens the file-selection screen by action string. This
 * screen stays open until ConfigureWiFiActivity closes it by class. The eye icon toggles whether
 * the password is shown, but only when the field has text. Unlike ConfigurationInfoActivity, this
 * screen does not check mEncrypt before asking for a password.
 */
package health720.blelib.activity;

import android.content.Intent;
import android.os.Bundle;
import android.text.InputType;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import health720.blelib.R;

/**
 * 输入wifi密码
 */

public class InputPwdActivity extends BaseActivity implements View.OnClickListener {
    private TextView mWifiNameTv;
    private EditText mWifiPwdEt;
    private ImageView mSeePwdIv;
    /**
     * Starts false to match the field's hidden state; each tap on the eye flips it and swaps the
     * icon.
     */
    private boolean mSeePwdClicked = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_input_pwd);
        initView();
    }

    private void initView() {

        TextView title = (TextView) findViewById(R.id.tv_title);
        title.setText(R.string.str_wifi_passwd);
        findViewById(R.id.iv_back).setOnClickListener(this);

        Button mNextBtn = (Button) findViewById(R.id.btn_next);
        mNextBtn.setOnClickListener(this);
        mNextBtn.setVisibility(View.VISIBLE);
        mWifiNameTv = (TextView) findViewById(R.id.tv_wifi_name);
        mWifiPwdEt = (EditText) findViewById(R.id.et_wifi_pwd);
        mSeePwdIv = (ImageView) findViewById(R.id.iv_show_psw);
        mSeePwdIv.setOnClickListener(this);

        // The name is shown with a leading space after the label.
        mWifiNameTv.setText(" " + mWiFiName);
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        if (id == R.id.btn_next) {
            String mInputWifiPwd = mWifiPwdEt.getText().toString();
            // Example: an empty field shows the enter-password toast; "abcd1234" (8 characters) is
            // accepted; 64 characters shows the too-long toast. None of the rejections leave the
            // screen.
            if (mInputWifiPwd == null || mInputWifiPwd.equals("")) {
                Toast.makeText(getBaseContext(), R.string.str_please_input_pwd, Toast.LENGTH_SHORT).show();
                return;
            } else if (mInputWifiPwd.length() < 8) {
                Toast.makeText(getBaseContext(), R.string.str_pwd_not_long, Toast.LENGTH_SHORT).show();
                return;
            } else if (mInputWifiPwd.length() > 63) {
                Toast.makeText(getBaseContext(), R.string.str_paswd_too_long, Toast.LENGTH_SHORT).show();
                return;
            } else {
                mWifiPwd = mInputWifiPwd;
            }
            // This screen is not finished, so back from the file screen returns here with the text
            // still in the field.
            Intent intent = new Intent("health720.aircube.activity.SelectFileActivity");
            startActivity(intent);
        } else if (id == R.id.iv_back) {
            onBackPressed();
        } else if (id == R.id.iv_show_psw) {
            // With an empty field the tap does nothing, so the icon and the flag keep their state.
            if (mWifiPwdEt.getText().toString().length() > 0) {
                if (!mSeePwdClicked) {   //现在为点击  之前闭眼  现在想睁眼
                    mSeePwdClicked = true;
                    mSeePwdIv.setImageResource(R.drawable.img_eye_select);
                    mWifiPwdEt.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD);
                    // Changing the input type is followed by moving the cursor back to the end of
                    // the text.
                    mWifiPwdEt.setSelection(mWifiPwdEt.length());
                } else {
                    mSeePwdClicked = false;
                    mSeePwdIv.setImageResource(R.drawable.img_eye_unselect);
                    // Hiding the password, like showing it, combines the class bits with the
                    // variation.
                    mWifiPwdEt.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
                    mWifiPwdEt.setSelection(mWifiPwdEt.length());
                }
            }
        }
    }
}
