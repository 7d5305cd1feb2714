/*
 * Base for the app's screens. On creation it hides the title bar, fetches the shared preferences
 * wrapper and the application, and registers itself in the application's activity stack, which it
 * leaves again in onDestroy. It also gives subclasses a loading dialog, short toasts, and a prompt
 * dialog with up to two buttons built from layout_ck3_dialog, in which the title, prompt and each
 * button are hidden when their text is null or empty.
 */
package health720.aircube.activity;

import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import health720.aircube.AirCubeApplication;
import health720.aircube.R;
import health720.aircube.util.AirCubeSharepreference;

public class BaseActivity extends Activity{

    /**
     * Holds the concrete subclass's simple name, because getClass runs on the actual object.
     */
    public String TAG = this.getClass().getSimpleName();

    private ProgressDialog mPro;
    public Dialog mDialog;

    public AirCubeSharepreference mSharepre;
    public AirCubeApplication mApp;

    public String mEmailStr;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // requestWindowFeature has to run before any content is set, so it comes first, ahead of
        // the subclass's setContentView.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        super.onCreate(savedInstanceState);
        mSharepre = AirCubeSharepreference.getInstance(getBaseContext());
        mApp = AirCubeApplication.getInstance();
        mApp.addActivity(this);
    }

    /**
     * Creates a new ProgressDialog on each call and keeps only the latest in mPro, which is the
     * only one dissmissLoadingDialog closes.
     */
    public void showLoadingDialog(String proStr) {
        mPro = new ProgressDialog(this,R.style.loading_dialog_style);
        mPro.setMessage(proStr);
        mPro.show();
    }

    public void dissmissLoadingDialog() {
        if (mPro != null && mPro.isShowing()) {
            mPro.dismiss();
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        mApp.removeActivity(this);
    }

    public void showToast(String content) {
        // Concatenating with an empty string turns a null content into the text null instead of
        // passing null to makeText.
        Toast.makeText(getBaseContext(), "" + content, Toast.LENGTH_SHORT).show();
    }

    /**
     * Builds and shows the dialog on the UI thread, so callers on any thread may use it. Inside
     * the runnable the nested dismissDialog runs at once, closing any earlier dialog before
     * mDialog is replaced.
     */
    public void showDialog(final Activity context, final String pTitleStr, final String pPromptStr, final String pLeftBtnStr,
                           final String pRightBtnStr, final View.OnClickListener pLeftListener, final View.OnClickListener pRightListener) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                dismissDialog();
                mDialog = new Dialog(context,R.style.loading_dialog_style);
                mDialog.setCancelable(false);
                mDialog.setCanceledOnTouchOutside(false);
                mDialog.setContentView(R.layout.layout_ck3_dialog);

                TextView _titleTv = (TextView) mDialog.findViewById(R.id.tv_ck3_dialog_title);
                TextView _promptTv = (TextView) mDialog.findViewById(R.id.tv_ck3_dialog_prompt);
                Button _leftBtn = (Button) mDialog.findViewById(R.id.btn_ck3_dialog_left);
                Button _rightBtn = (Button) mDialog.findViewById(R.id.btn_ck3_dialog_right);
                View _btnSpaceLine = mDialog.findViewById(R.id.space_line_view);
                View _wSpaceLine = mDialog.findViewById(R.id.space_line_w);

                // Both labels present shows the divider between the buttons; exactly one hides
                // that divider but keeps the horizontal line; neither hides both. Only null counts
                // as absent here, while the checks below also treat an empty label as absent.
                if (pLeftBtnStr != null && pRightBtnStr != null) {
                    _btnSpaceLine.setVisibility(View.VISIBLE);
                } else {
                    _btnSpaceLine.setVisibility(View.GONE);
                    if (pLeftBtnStr == null && pRightBtnStr == null) {
                        _wSpaceLine.setVisibility(View.GONE);
                    } else {
                        _wSpaceLine.setVisibility(View.VISIBLE);
                    }
                }

                if (pLeftBtnStr != null && !pLeftBtnStr.equals("")) {
                    _leftBtn.setText(pLeftBtnStr);
                    _leftBtn.setVisibility(View.VISIBLE);
                } else {
                    _leftBtn.setVisibility(View.GONE);
                }

                // With a null listener, no click listener is set on the button here.
                if (pLeftListener != null) {
                    _leftBtn.setOnClickListener(pLeftListener);
                }

                if (pRightBtnStr != null && !pRightBtnStr.equals("")) {
                    _rightBtn.setText(pRightBtnStr);
                    _rightBtn.setVisibility(View.VISIBLE);
                } else {
                    _rightBtn.setVisibility(View.GONE);
                }

                if (pRightListener != null) {
                    _rightBtn.setOnClickListener(pRightListener);
                }

                if (pPromptStr != null && !pPromptStr.equals("")) {
                    _promptTv.setText(pPromptStr);
                    _promptTv.setVisibility(View.VISIBLE);
                } else {
                    _promptTv.setVisibility(View.GONE);
                }

                if (pTitleStr != null && !pTitleStr.equals("")) {
                    _titleTv.setVisibility(View.VISIBLE);
                    _titleTv.setText(pTitleStr);
                } else {
                    _titleTv.setVisibility(View.GONE);
                }

                mDialog.show();
            }
        });
    }

    /**
     * Clearing mDialog after dismissing means a later call does nothing until showDialog creates a
     * new dialog.
     */
    public void dismissDialog() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (mDialog != null && mDialog.isShowing()) {
                    mDialog.dismiss();
                    mDialog = null;
                }
            }
        });
    }
}
