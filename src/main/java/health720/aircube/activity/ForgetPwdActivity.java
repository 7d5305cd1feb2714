/*
 * Resets an account password by email code in two steps: the verify label asks the server to send
 * a code, and the submit button sends the email, new password and code. mHander receives both
 * server replies. It also drives the resend countdown by posting msg_timer to itself once a
 * second, with mTimeNumer as the shared counter. The email field is prefilled from an "email"
 * intent extra, which LoginActivity supplies from its own email field.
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

/**
 * 功能：忘记密码
 */
public class ForgetPwdActivity extends BaseActivity implements View.OnClickListener{

    private ImageView mEyeIv;
    private TextView mVerifyTv;
    private EditText mEtEmail,mEtVerifyCode,mEtPwd;

    private InternetMethods mInterNetMethods;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_forgot_pwd);
        initView();

        // When the screen is opened without the extra, getStringExtra gives null and the field
        // stays empty.
        if(getIntent()!=null){
            String email=getIntent().getStringExtra("email");
            if(email!=null){
                mEtEmail.setText(email);
            }
        }
    }
    private void initView(){
        ((TextView) findViewById(R.id.tv_title)).setText(R.string.reset_password);
        findViewById(R.id.iv_back).setOnClickListener(this);

        mVerifyTv=(TextView)findViewById(R.id.tv_verify);
        mVerifyTv.setOnClickListener(this);
        findViewById(R.id.btn_sign_up).setOnClickListener(this);

        mEyeIv=(ImageView)findViewById(R.id.iv_show_psw);
        mEtEmail=(EditText)findViewById(R.id.et_sign_up_email);
        mEtVerifyCode=(EditText)findViewById(R.id.et_sign_up_verify);
        mEtPwd=(EditText)findViewById(R.id.et_sign_up_pwd);
        mEyeIv.setOnClickListener(this);

        // mHander is a field initializer, so it already exists here even though it is declared
        // further down.
        mInterNetMethods=new InternetMethods(mHander);
    }
    @Override
    public void onClick(View view) {
        switch (view.getId()){
            case R.id.tv_verify:
                // While the countdown runs, a tap asks for no new code.
                if(mHander.hasMessages(msg_timer))
                    break;
                // Trimmed so spaces around the address do not fail Util.isEmail.
                mEmailStr=mEtEmail.getText().toString().trim();
                if(!Util.isEmail(mEmailStr)){
                    showToast(getString(R.string.erro_email));
                }else {
                    showLoadingDialog(getString(R.string.loading));
                    mInterNetMethods.requestVerifyCodeWithEmail(mEmailStr);
                }
                break;
            case R.id.iv_show_psw:
                // mShowPwd records which state is on screen; each tap flips it along with the eye
                // icon.
                if(!mShowPwd){
                    mShowPwd=true;
                    mEyeIv.setImageResource(R.mipmap.img_eye_select);
                    // Showing, like hiding, sets TYPE_CLASS_TEXT with the password variation.
                    mEtPwd.setInputType(InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD|InputType.TYPE_CLASS_TEXT);
                }else{
                    mShowPwd=false;
                    mEyeIv.setImageResource(R.mipmap.img_eye_unselect);
                    mEtPwd.setInputType(InputType.TYPE_TEXT_VARIATION_PASSWORD|InputType.TYPE_CLASS_TEXT);
                }
                break;
            case R.id.btn_sign_up:
                mEmailStr=mEtEmail.getText().toString().trim();
                String erfcode=mEtVerifyCode.getText().toString().trim();
                String pwd=mEtPwd.getText().toString().trim();

                // Checks run in the order email, code, password, and only the first failure is
                // shown for each tap.
                if(!Util.isEmail(mEmailStr)){
                    showToast(getString(R.string.erro_email));
                }else if(erfcode==null||erfcode.length()<1){
                    showToast(getString(R.string.erro_verify_code));
                }else if(pwd==null||pwd.equals("")||pwd.length()<6||pwd.length()>25){
                    showToast(getString(R.string.erro_passwd));
                }else{
                    showLoadingDialog(getString(R.string.loading));
                    mInterNetMethods.resetPasswordWithEmail(mEmailStr,pwd,erfcode);
                }
                break;
            case R.id.iv_back:
                finish();
                break;
        }
    }

    /**
     * Seconds left on the resend countdown; it rests at 60 and goes back to 60 when a countdown
     * ends.
     */
    private int mTimeNumer=60;
    /**
     * A compile-time constant, so it can be a case label in the same switch as the RequestCode
     * values and must differ from each of them.
     */
    private final int msg_timer=1;
    private boolean mShowPwd=false;
    private Handler mHander=new Handler(){
        @Override
        public void dispatchMessage(Message msg) {
            super.dispatchMessage(msg);
            switch (msg.what){
                case msg_timer:
                    // Trace: the success reply shows "60s", each tick then shows 59s down to 1s,
                    // and the sixtieth tick reaches 0, restores the label and posts no further
                    // message, so the label stays locked for about a minute.
                    mTimeNumer--;
                    if(mTimeNumer<=0){
                        mVerifyTv.setText(getString(R.string.verify));
                        mTimeNumer=60;
                    }else {
                        mVerifyTv.setText(mTimeNumer+"s");
                        mHander.sendEmptyMessageDelayed(msg_timer,1000);
                    }

                    break;
                // The countdown starts only after the server confirms the code was sent. A tap on
                // the label during the countdown does nothing, so one chain of ticks runs.
                case RequestCode.MSG_REQUEST_VERIFY_CODE_SUCCESS:
                    dissmissLoadingDialog();
                    mVerifyTv.setText(mTimeNumer+"s");
                    mHander.sendEmptyMessageDelayed(msg_timer,1000);
                    break;
                case RequestCode.MSG_REQUEST_VERIFY_CODE_FAILED:
                    dissmissLoadingDialog();
                    if(msg.obj!=null){
                        showToast(msg.obj.toString());
                    }else{
                        showToast(getString(R.string.request_verify_code_failed));
                    }
                    break;
                case RequestCode.MSG_RESET_PWD_SUCCESS:
                    showToast(getString(R.string.reset_pwd_success));
                    finish();
                    break;
                // On failure the typed email, code and password stay in place for another try.
                case RequestCode.MSG_RESET_PWD_FAILED:
                    dissmissLoadingDialog();
                    if(msg.obj!=null){
                        showToast(msg.obj.toString());
                    }else{
                        showToast(getString(R.string.reset_pwd_failed));
                    }
                    break;
            }
        }
    };
}
