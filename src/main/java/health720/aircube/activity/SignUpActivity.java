/*
 * Registers a new account by email through two user actions, each completed by a chain of server
 * replies on mHander. Tapping the verify label checks the email. On MSG_EMAIL_EABLE this triggers
 * the code request, and a successful send starts a 60-second countdown that blocks repeat
 * requests. Tapping sign-up validates the three fields, verifies the code and, on
 * MSG_VERIFY_CODE_SUCCESS, creates the account. Success stores the user id and email and moves on
 * to BLE device search. mEmailStr and mPwd are set from the inputs at tap time and read later by
 * the handler.
 */
package health720.aircube.activity;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.InputType;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import health720.aircube.R;
import health720.aircube.internet.InternetMethods;
import health720.aircube.internet.RequestCode;
import health720.aircube.util.Util;
import health720.blelib.activity.SearchBleActivity;

/**
 * Sign-up flow driven by handler messages: email check, code request, code verification, then
 * account creation.
 */
public class SignUpActivity extends BaseActivity implements View.OnClickListener {

    private TextView mVerifyTv;
    private EditText mEtEmail;
    private EditText mEtPwd;
    private EditText mEtVerifyCode;
    /**
     * Seconds left in the code-request countdown. It goes back to 60 after reaching zero.
     */
    private int mTimeNumer = 60;
    private ImageView mEyeIv;
    private boolean mShowPwd = false;
    /**
     * Kept as a field because the account is created in the handler after code verification, not
     * in the click itself.
     */
    private String mPwd;

    private InternetMethods mInterNetMethods;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_sign_up);

        initView();
    }

    private void initView() {
        ((TextView) findViewById(R.id.tv_title)).setText(R.string.sign_up);
        findViewById(R.id.iv_back).setOnClickListener(this);
        mVerifyTv = (TextView) findViewById(R.id.tv_verify);
        mVerifyTv.setOnClickListener(this);
        findViewById(R.id.btn_sign_up).setOnClickListener(this);
        mEyeIv = (ImageView) findViewById(R.id.iv_show_psw);
        mEtEmail = (EditText) findViewById(R.id.et_sign_up_email);
        mEtVerifyCode = (EditText) findViewById(R.id.et_sign_up_verify);
        mEtPwd = (EditText) findViewById(R.id.et_sign_up_pwd);
        mEyeIv.setOnClickListener(this);
        mInterNetMethods = new InternetMethods(mHander);
    }

    @Override
    public void onBackPressed() {
        // Back always returns to login and closes this screen. The back icon goes through here
        // too.
        startActivity(new Intent(getBaseContext(), LoginActivity.class));
        finish();
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.iv_back:
                onBackPressed();
                break;
            case R.id.tv_verify:
                // While the countdown runs, a tap asks for no new code.
                if (mHander.hasMessages(msg_timer))
                    break;
                mEmailStr = mEtEmail.getText().toString().trim();
                if (!Util.isEmail(mEmailStr)) {
                    showToast(getString(R.string.erro_email));
                } else {
                    showLoadingDialog(getString(R.string.loading));
                    // This only checks whether the email is free; the code is requested only after
                    // MSG_EMAIL_EABLE.
                    mInterNetMethods.getUserByEmail(mEmailStr);
                }
                break;
            case R.id.iv_show_psw:
                // Each tap flips mShowPwd and swaps both the icon and the input type between a
                // visible-password field and a masked password field.
                if (!mShowPwd) {
                    mShowPwd = true;
                    mEyeIv.setImageResource(R.mipmap.img_eye_select);
                    mEtPwd.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD);
                } else {
                    mShowPwd = false;
                    mEyeIv.setImageResource(R.mipmap.img_eye_unselect);
                    mEtPwd.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
                }
                break;
            case R.id.btn_sign_up:
                mEmailStr = mEtEmail.getText().toString().trim();
                String verifyCode = mEtVerifyCode.getText().toString().trim();
                mPwd = mEtPwd.getText().toString().trim();
                if (!Util.isEmail(mEmailStr)) {
                    showToast(getString(R.string.erro_email));
                } else if (verifyCode == null || verifyCode.length() < 1) {
                    showToast(getString(R.string.erro_verify_code));
                } else if (mPwd == null || mPwd.length() < 6 || mPwd.length() > 25) {
                    showToast(getString(R.string.erro_passwd));
                } else {
                    showLoadingDialog(getString(R.string.loading));
                    // Verifying the code comes first; the account is created only after
                    // MSG_VERIFY_CODE_SUCCESS.
                    mInterNetMethods.verifyCodeWithEmail(mEmailStr, verifyCode);
                }
                break;
        }
    }

    /**
     * As a private final field with a constant initializer, it is a compile-time constant, so it
     * can serve as a case label in the handler.
     */
    private final int msg_timer = 1;

    /**
     * Created while the activity is constructed, so its messages run on the main thread and can
     * update views directly. dispatchMessage calls super before handling each case.
     */
    private Handler mHander = new Handler() {
        public void dispatchMessage(android.os.Message msg) {
            super.dispatchMessage(msg);
            switch (msg.what) {
                case msg_timer:
                    // Each tick decrements first, so the first tick after a send shows "59s". The
                    // sixtieth tick takes the count from 1 to 0, restores the verify label and
                    // resets it to 60 without reposting. hasMessages then reports false, which
                    // lets the label be tapped again.
                    mTimeNumer--;
                    if (mTimeNumer <= 0) {
                        mVerifyTv.setText(getString(R.string.verify));
                        mTimeNumer = 60;
                    } else {
                        mVerifyTv.setText(mTimeNumer + "s");
                        mHander.sendEmptyMessageDelayed(msg_timer, 1000);
                    }
                    break;
                case RequestCode.MSG_VERIFY_CODE_FAILED:
                    dissmissLoadingDialog();
                    if (msg.obj != null) {
                        showToast(msg.obj.toString());
                    } else {
                        showToast(getString(R.string.erro_verify_code));
                    }
                    break;
                case RequestCode.MSG_SIGN_UP_SUCCESS:
                    if (msg.obj != null) {
                        // The new user id comes back as msg.obj and is stored in its string form.
                        // A null obj only shows the sign-up failure toast.
                        mSharepre.saveColume(Util.KEY_USER_ID, msg.obj + "");
                        if (mEmailStr != null) {
                            mSharepre.saveColume(Util.KEY_SIGN_IN_EMAIL, mEmailStr);
                        }
                        startActivity(new Intent(getBaseContext(), SearchBleActivity.class));
                        finish();
                    } else {
                        showToast(getString(R.string.sign_up_failed));
                    }
                    // The dialog is dismissed after both branches, including after finish has been
                    // called.
                    dissmissLoadingDialog();
                    break;
                case RequestCode.MSG_SIGN_UP_FAILED:
                    dissmissLoadingDialog();
                    if (msg.obj != null) {
                        showToast(msg.obj.toString());
                    } else {
                        showToast(getString(R.string.sign_up_failed));
                    }
                    break;
                // MSG_EMAIL_EABLE means the email is not yet registered, so the code request
                // follows at once and the loading dialog stays up.
                case RequestCode.MSG_EMAIL_EABLE:
                    //查看邮箱是邮箱是否已经注册过
                    mInterNetMethods.requestVerifyCodeWithEmail(mEmailStr);
                    break;
                case RequestCode.MSG_EMAIL_UNEABLE:
                    dissmissLoadingDialog();
                    if (msg.obj != null) {
                        showToast(msg.obj.toString());
                    } else {
                        showToast(getString(R.string.email_signed_up));
                    }
                    break;
                case RequestCode.MSG_REQUEST_VERIFY_CODE_SUCCESS:
                    dissmissLoadingDialog();
                    // The countdown starts only after the server confirms the code was sent;
                    // tapping again while counting does nothing.
                    mVerifyTv.setText(mTimeNumer + "s");
                    mHander.sendEmptyMessageDelayed(msg_timer, 1000);
                    break;
                case RequestCode.MSG_REQUEST_VERIFY_CODE_FAILED:
                    dissmissLoadingDialog();
                    if (msg.obj != null) {
                        showToast(msg.obj.toString());
                    } else {
                        showToast(getString(R.string.request_verify_code_failed));
                    }
                    break;
                case RequestCode.MSG_VERIFY_CODE_SUCCESS:
                    // Nothing is dismissed here. The loading dialog from the sign-up tap stays up
                    // until the sign-up reply arrives.
                    mInterNetMethods.signUpUserWithEmail(mEmailStr, mPwd);
                    break;
            }

        }
	};


}
