/*
 * Shows one custom modal dialog at a time, held in a static field, with an optional title, an
 * optional prompt and up to two buttons; a null or empty text hides its view. showDialog dismisses
 * any earlier dialog before building the new one, and dismissDialog closes and forgets it.
 */
package health720.blelib.util;

import android.app.Activity;
import android.app.Dialog;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import health720.blelib.R;

/**
 * Dialog Dialog box tools
 * */

public class DialogUtil {
	
	/**
	 * Shared by all callers; it holds the dialog from the latest showDialog until dismissDialog
	 * clears it.
	 */
	public static Dialog mDialog;
	public static void showDialog(Activity context, String pTitleStr ,
			String pPromptStr, String pLeftBtnStr, String pRightBtnStr,
			View.OnClickListener pLeftListener, View.OnClickListener pRightListener) {

		dismissDialog();
		
		mDialog = new Dialog(context, R.style.loading_dialog_style);
		// The back key and touches outside the window don't close it, so it closes through
		// dismissDialog or through whatever the button listeners do.
		mDialog.setCancelable(false);
		mDialog.setCanceledOnTouchOutside(false);
		
		mDialog.setContentView(R.layout.layout_ck3_dialog);
		
		TextView _titleTv = (TextView) mDialog.findViewById(R.id.tv_ck3_dialog_title);
		TextView _promptTv = (TextView) mDialog.findViewById(R.id.tv_ck3_dialog_prompt);
		Button _leftBtn = (Button) mDialog.findViewById(R.id.btn_ck3_dialog_left);
		Button _rightBtn = (Button) mDialog.findViewById(R.id.btn_ck3_dialog_right);
		View _btnSpaceLine = mDialog.findViewById(R.id.space_line_view);
		View _wSpaceLine = mDialog.findViewById(R.id.space_line_w);
		
		// The line between the buttons shows only when both labels are non-empty; the outer line
		// hides only when both are empty.
		if(TextUtils.isEmpty(pLeftBtnStr) || TextUtils.isEmpty(pRightBtnStr)){
			_btnSpaceLine.setVisibility(View.GONE);
			if(TextUtils.isEmpty(pLeftBtnStr) && TextUtils.isEmpty(pRightBtnStr))
				_wSpaceLine.setVisibility(View.GONE);
			else
				_wSpaceLine.setVisibility(View.VISIBLE);
		}else{
			_btnSpaceLine.setVisibility(View.VISIBLE);
		}
		
		// A null or empty label hides the button.
		if(pLeftBtnStr == null || pLeftBtnStr.equals("")){
			_leftBtn.setVisibility(View.GONE);
		}else{
			_leftBtn.setText(pLeftBtnStr);
			_leftBtn.setVisibility(View.VISIBLE);
		}
		// With a null listener the button gets no click handler, so tapping it does nothing, not
		// even dismissing the dialog.
		if(pLeftListener != null){
			_leftBtn.setOnClickListener(pLeftListener);
		}
		
		if(pRightBtnStr == null || pRightBtnStr.equals("")){
			_rightBtn.setVisibility(View.GONE);
		}else{
			_rightBtn.setText(pRightBtnStr);
			_rightBtn.setVisibility(View.VISIBLE);
		}
		if(pRightListener != null){
			_rightBtn.setOnClickListener(pRightListener);
		}
		
		if(pPromptStr == null || pPromptStr.equals("")){
			_promptTv.setVisibility(View.GONE);
		}else{
			_promptTv.setText(pPromptStr);
			_promptTv.setVisibility(View.VISIBLE);
		}
		
		if(pTitleStr == null || pTitleStr.equals("")){
			_titleTv.setVisibility(View.GONE);
		}else{
			_titleTv.setVisibility(View.VISIBLE);
			_titleTv.setText(pTitleStr);
		}
		
		// Any exception from show is swallowed; the dialog then stays in mDialog, unshown, until
		// the next dismissDialog.
		try {
			mDialog.show();
		} catch (Exception e) {
		}
	}
	
	public static void dismissDialog(){
		// The field is cleared whether or not the dialog was still showing, so it keeps no closed
		// dialog.
		if (mDialog != null && mDialog.isShowing()){
			mDialog.dismiss();
		}
		mDialog = null;
	}
}
