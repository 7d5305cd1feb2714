/*
 * Screen for moving the account to a new email address, guarded by an emailed verification code
 * and the password. A verify tap checks the address format and asks InternetMethods whether it is
 * free. Only the free reply requests the code, and a successful request starts a 60-second
 * countdown driven by delayed timer messages, which blocks new requests until it ends. Submitting
 * checks the address, the code and the password length, then sends them with the stored user id;
 * on success the new email is saved to preferences and the screen closes.
 */
package health720.aircube.activity;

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

public class ChangeEmailActivity extends BaseActivity implements View.OnClickListener{

    private EditText mEtEmail,mEtVerifyCode,mEtPwd;
    private TextView mVerifyTv;
    private ImageView mEyeIv;
    private InternetMethods mInterNetMethods;

    /**
     * Seconds left in the verify countdown; it is set back to 60 when the countdown ends.
     */
    private int mTimeNumer = 60;
    private boolean mShowPwd = false;

    private final int msg_timer = 1;

    private Handler mHander = new Handler() {

        @Override
        public void dispatchMessage(Message message) {
            super.dispatchMessage(message);

            switch (message.what) {
                case msg_timer:
                    // Example: after a successful request the label shows 60s, then 59s a second
                    // later, and so on. The message that takes the value to 0 shows Verify and
                    // posts nothing more, so hasMessages turns false and taps work again.
                    mTimeNumer--;
                    if (mTimeNumer <= 0) {
                        mVerifyTv.setText("Verify");
                        mTimeNumer = 60;
                    } else {
                        mVerifyTv.setText(mTimeNumer+"s");
                        mHander.sendEmptyMessageDelayed(msg_timer,1000);
                    }
                    break;

                case RequestCode.MSG_REQUEST_VERIFY_CODE_SUCCESS:
                    dissmissLoadingDialog();
                    mVerifyTv.setText(mTimeNumer+"s");
                    mHander.sendEmptyMessageDelayed(msg_timer,1000);
                    break;

                case RequestCode.MSG_REQUEST_VERIFY_CODE_FAILED:
                    dissmissLoadingDialog();
                    if (message.obj != null) {
                        showToast(message.obj.toString());
                    } else {
                        showToast(getString(R.string.request_verify_code_failed));
                    }
                    break;

                case RequestCode.MSG_CHANGE_EMAIL_SUCCESS:
                    dissmissLoadingDialog();
                    showToast(getString(R.string.change_email_success));
                    // mEmailStr holds the address trimmed on the latest submit or verify tap.
                    if (mEmailStr != null ) {
                        mSharepre.saveColume(Util.KEY_SIGN_IN_EMAIL,mEmailStr);
                    }
                    finish();
                    break;

                case RequestCode.MSG_CHANGE_EMAIL_FAILED:
                    dissmissLoadingDialog();
                    if (message.obj != null) {
                        showToast(message.obj.toString());
                    } else {
                        showToast(getString(R.string.change_email_failed));
                    }
                    break;

                case RequestCode.MSG_EMAIL_UNEABLE:
                    dissmissLoadingDialog();
                    if (message.obj != null) {
                        showToast(message.obj.toString());
                    } else {
                        showToast(getString(R.string.email_signed_up));
                    }
                    break;

                // MSG_EMAIL_EABLE comes back from the getUserByEmail lookup, and the code is
                // requested only then.
                case RequestCode.MSG_EMAIL_EABLE:
                    // The loading dialog from the verify tap is not dismissed here; it stays up
                    // until the code request reports success or failure.
                    mInterNetMethods.requestVerifyCodeWithEmail(mEmailStr);
                    break;
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_change_mail);

        initView();

        // An email passed in the intent pre-fills the address field.
        if (getIntent() != null) {
            String _email = getIntent().getStringExtra("email");
            if (_email != null) {
                mEtEmail.setText(_email);
            }
        }
    }

    private void initView() {
        ((TextView)findViewById(R.id.tv_title)).setText(R.string.change_mail);
        findViewById(R.id.iv_back).setOnClickListener(this);
        mVerifyTv = (TextView) findViewById(R.id.tv_verify);
        mVerifyTv.setOnClickListener(this);
        findViewById(R.id.btn_sign_up).setOnClickListener(this);
        mEyeIv = (ImageView) findViewById(R.id.iv_show_psw);
        mEtEmail = (EditText) findViewById(R.id.et_sign_up_email);
        mEtVerifyCode = (EditText) findViewById(R.id.et_sign_up_verify);
        mEtPwd = (EditText) findViewById(R.id.et_sign_up_pwd);
        mEyeIv.setOnClickListener(this);
        // InternetMethods reports its results as messages on mHander.
        mInterNetMethods = new InternetMethods(mHander);
    }

    @Override
    public void onClick(View view) {

        switch (view.getId()) {
            case R.id.tv_verify:
                // While the countdown runs, a tap asks for no new code.
                if (mHander.hasMessages(msg_timer))
                    break;
                mEmailStr = mEtEmail.getText().toString().trim();
                if (!Util.isEmail(mEmailStr)) {
                    showToast(getString(R.string.erro_email));
                    return;
                }

                showLoadingDialog(getString(R.string.loading));
                mInterNetMethods.getUserByEmail(mEmailStr);
                break;

            case R.id.iv_show_psw:
                if (!mShowPwd) {
                    mShowPwd = true;
                    mEyeIv.setImageResource(R.mipmap.img_eye_select);
                    // The visible-password variation shows the characters, and switching back to
                    // the password variation masks them again.
                    mEtPwd.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD);
                } else {
                    mShowPwd = false;
                    mEyeIv.setImageResource(R.mipmap.img_eye_unselect);
                    mEtPwd.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
                }
                break;

            case R.id.btn_sign_up:
                mEmailStr = mEtEmail.getText().toString().trim();
                String _verifyCodeStr = mEtVerifyCode.getText().toString().trim();
                String _pwdStr = mEtPwd.getText().toString().trim();

                if (!Util.isEmail(mEmailStr)) {
                    showToast(getString(R.string.erro_email));
                    return;
                }

                // The code only has to be non-empty; its content is checked by the server call.
                if (_verifyCodeStr == null || _verifyCodeStr.length() < 1) {
                    showToast(getString(R.string.erro_verify_code));
                    return;
                }

                // After trimming, the password must be 6 to 25 characters; for example, abc12 has
                // 5 and is rejected before any request is made.
                if (_pwdStr == null || _pwdStr.equals("") || _pwdStr.length() < 6 || _pwdStr.length() > 25) {
                    showToast(getString(R.string.erro_passwd));
                    return;
                }

                showLoadingDialog(getString(R.string.loading));
                // The user id saved in preferences identifies the account to change.
                String _userid = mSharepre.getString(Util.KEY_USER_ID);
                mInterNetMethods.changeEmail(mEmailStr,_pwdStr,_verifyCodeStr,_userid);
                break;

            case R.id.iv_back :
                finish();
                break;
        }
    }
}
