/*
 * Settings screen shown when a configuration attempt needs changes. It displays the shared Wi-Fi
 * name, file name and password and lets the user toggle password visibility, open the Wi-Fi or
 * file-selection screens, give up, or retry. The fields are filled in onResume, so values changed
 * on the screens opened from here show when the user returns. Retry checks the password when
 * mEncrypt is set, stores it in the shared mWifiPwd, then opens ConfigureWiFiActivity and finishes
 * this screen. Back closes the whole flow only on a second press within two seconds.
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
import health720.blelib.util.CLog;
import health720.blelib.util.Util;

public class ConfigurationInfoActivity extends BaseActivity implements View.OnClickListener {

    private TextView mWifiNameTv, mPlaceTv;
    private EditText mEtWifiPwd;
    private ImageView mSeePwdIv;
    private boolean mSeePwd = false;
    private Button mBtnModifyWifi, mBtnModifyPlace;
    /**
     * Time of the last back press. Starting at 0 makes the first press always show the toast,
     * since the current time minus 0 is far above 2000.
     */
    private long mExitTime = 0L;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_configuration_info);
        initView();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Refreshed on every resume rather than once in onCreate, because ModifyWiFiActivity and
        // the file screen change the shared fields while this screen waits underneath.
        setData();
    }

    private void initView() {
        TextView title = (TextView) findViewById(R.id.tv_title);
        title.setText(R.string.str_setting_up);
        // The back icon is hidden, so the system back key is the only way out other than the
        // buttons.
        findViewById(R.id.iv_back).setVisibility(View.GONE);
        mWifiNameTv = (TextView) findViewById(R.id.tv_wifi_name);
        mPlaceTv = (TextView) findViewById(R.id.tv_cloud_file_name);
        mEtWifiPwd = (EditText) findViewById(R.id.wifi_info_passwd_et);
        mSeePwdIv = (ImageView) findViewById(R.id.see_pwd_iv);

        mBtnModifyWifi = (Button) findViewById(R.id.btn_change_wifi);
        mBtnModifyPlace = (Button) findViewById(R.id.btn_change_cloud_file);
        mBtnModifyPlace.setOnClickListener(this);
        mBtnModifyWifi.setOnClickListener(this);
        mSeePwdIv.setOnClickListener(this);
        findViewById(R.id.btn_give_up).setOnClickListener(this);
        findViewById(R.id.btn_retry).setOnClickListener(this);
    }

    private void setData() {
        mWifiNameTv.setText(mWiFiName);
        mPlaceTv.setText(mFileName);
        mEtWifiPwd.setText(mWifiPwd);
    }


    @Override
    public void onBackPressed() {
        // Example: a press at 10000 ms shows the toast and stores 10000; a press at 11500 ms gives
        // 1500, not over 2000, so the GATT link closes and every screen finishes; a press at 12500
        // ms would give 2500 and only show the toast again.
        if (System.currentTimeMillis() - mExitTime > 2000) {
            Toast.makeText(getApplicationContext(), getString(R.string.str_interrupt), Toast.LENGTH_SHORT).show();
            mExitTime = System.currentTimeMillis();
        } else {
            if (mSearchDevice != null)
                mSearchDevice.closeGatt();

            Util.finishAll();
        }
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        if (id == R.id.btn_change_wifi) {
            Intent intent = new Intent(getBaseContext(), ModifyWiFiActivity.class);
            startActivity(intent);
        } else if (id == R.id.btn_change_cloud_file) {
            // The file screen is opened by action string. mFormInfo marks that it was reached from
            // here.
            Intent intent = new Intent("health720.aircube.activity.SelectFileActivity");
            mFormInfo = true;
            startActivity(intent);
        } else if (id == R.id.see_pwd_iv) {
            if (mSeePwd) {
                mSeePwd = false;
                mSeePwdIv.setImageResource(R.drawable.img_eye_unselect);
                mEtWifiPwd.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
            } else {
                mSeePwd = true;
                mSeePwdIv.setImageResource(R.drawable.img_eye_select);
                // The visible variation shows the text in plain form; like the hidden branch, it
                // keeps TYPE_CLASS_TEXT.
                mEtWifiPwd.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD);
            }
            // Changing the input type is followed by placing the cursor after the last character.
            mEtWifiPwd.setSelection(mEtWifiPwd.length());
        } else if (id == R.id.btn_give_up) {
            Util.finishAll();
        } else if (id == R.id.btn_retry) {
            // Example: a 7-character password shows the too-short toast and stays here; 8 to 63
            // characters are accepted; 64 shows the too-long toast.
            if (mEncrypt) {
                String mInputWifiPwd = mEtWifiPwd.getText().toString();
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
                    // Logs only that the password was set, not its value.
                    CLog.e(TAG, "wifi pwd set");
                }
            } else {
                // With mEncrypt false, any text in the field is dropped and an empty password is
                // sent.
                mWifiPwd = "";
            }
            Intent intent = new Intent(this, ConfigureWiFiActivity.class);
            startActivity(intent);
            // Finishing keeps this screen from sitting under the configuration screen. Choosing
            // change settings there opens a fresh one.
            finish();
        }
    }
}
