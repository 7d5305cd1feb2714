/*
 * Runs cloud functions and one table query in the background and reports each outcome to a single
 * Handler as a Message. Each public method puts its arguments into a parameter map under the key
 * names the server expects, then passes it to callFunction with a success code and a failure code
 * from RequestCode. The handler receives the code in what and, in obj, either the raw result or
 * the error text, and tells the outcomes apart by what. The only state is the handler, so calls
 * are independent and their replies may arrive in any order.
 */
package health720.aircube.internet;

import android.os.Handler;
import android.os.Message;

import com.avos.avoscloud.AVCloud;
import com.avos.avoscloud.AVException;
import com.avos.avoscloud.AVObject;
import com.avos.avoscloud.AVQuery;
import com.avos.avoscloud.FindCallback;
import com.avos.avoscloud.FunctionCallback;

import health720.aircube.util.CLog;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class InternetMethods {
	
	/**
	 * Receives every result message; it must be non-null before any reply comes back.
	 */
	private Handler mHandler;
	
	public InternetMethods(Handler pHandler){
		mHandler = pHandler;
	}
	
	public void signUpUserWithEmail(String pEmail,String pPwd){
		Map<String, Object> _params = new HashMap<String, Object>();
		_params.put("email", pEmail);
		_params.put("password", pPwd);
		callFunction("signUpUserWithEmail", _params,RequestCode.MSG_SIGN_UP_SUCCESS,RequestCode.MSG_SIGN_UP_FAILED);
	}
	
	/**
	 * The name passed in is the cloud function name. On success obj holds the server's result; on
	 * failure it holds only the error's message string.
	 */
	private void callFunction(String methed,Map<String, Object> params,final int successCode,final int failedCode){
		AVCloud.callFunctionInBackground(methed, params, new FunctionCallback() {
			@Override
			public void done(Object result, AVException error) {
				// A fresh Message is built per reply; sendMessage hands it to the handler's looper
				// thread rather than running the handler code here.
				Message msg = new Message();
				CLog.i("ContentValues","返回结果：" + result+"  erro:" + error);
				if (error == null) {
					msg.what = successCode;
					msg.obj = result;
				}else{
					msg.what = failedCode;
					String _msg = error.getMessage();
					msg.obj = _msg;
				}
				mHandler.sendMessage(msg);
			}
		});
	}
	
	public void requestVerifyCodeWithEmail(String pEmail){
		Map<String, Object> _params = new HashMap<String, Object>();
		_params.put("email", pEmail);
		callFunction("requestVerifyCodeWithEmail", _params, RequestCode.MSG_REQUEST_VERIFY_CODE_SUCCESS, RequestCode.MSG_REQUEST_VERIFY_CODE_FAILED);
	}
	
	/**
	 * Sends the email and the code that requestVerifyCodeWithEmail asked the server to issue.
	 */
	public void verifyCodeWithEmail(String pEmail,String pCode){
		Map<String, Object> _params = new HashMap<String, Object>();
		_params.put("email", pEmail);
		_params.put("code", pCode);
		callFunction("verifyCodeWithEmail", _params, RequestCode.MSG_VERIFY_CODE_SUCCESS, RequestCode.MSG_VERIFY_CODE_FAILED);
	}

	public void signInUserWithEmail(String pEmail,String pPwd){
		Map<String, Object> _params = new HashMap<String, Object>();
		_params.put("email", pEmail);
		_params.put("password", pPwd);
		callFunction("signInUserWithEmail", _params, RequestCode.MSG_SIGN_IN_SUCCESS, RequestCode.MSG_SIGN_IN_FAILED);
	}

	/**
	 * Needs the email, the new password and a verification code together in one call.
	 */
	public void resetPasswordWithEmail(String pEmail,String pPwd,String pCode){
		Map<String, Object> _params = new HashMap<String, Object>();
		_params.put("email", pEmail);
		_params.put("password", pPwd);
		_params.put("code", pCode);
		callFunction("resetPasswordWithEmail", _params, RequestCode.MSG_RESET_PWD_SUCCESS, RequestCode.MSG_RESET_PWD_FAILED);
	}

	/**
	 * Also sends the user id, so the server can tell which account to change.
	 */
	public void changeEmail(String pEmail,String pPwd,String pCode,String pUserid){
		Map<String, Object> _params = new HashMap<String, Object>();
		_params.put("email", pEmail);
		_params.put("password", pPwd);
		_params.put("code", pCode);
		_params.put("userid", pUserid);
		callFunction("changeEmail", _params, RequestCode.MSG_CHANGE_EMAIL_SUCCESS, RequestCode.MSG_CHANGE_EMAIL_FAILED);
	}
	
	/**
	 * Queries the "users" table directly instead of calling a cloud function, and reports whether
	 * any row already has this email.
	 */
	public void getUserByEmail(String pEmail){
		AVQuery<AVObject> query = new AVQuery<AVObject>("users");
		query.whereEqualTo("email", pEmail);
		CLog.d("ContentValues","请求参数：" + query.toString());
		query.findInBackground(new FindCallback<AVObject>() {

			@Override
			public void done(List<AVObject> objects, AVException error) {
				Message msg = new Message();
				// The email counts as free only when the query returns an empty list. Example: an
				// error gives UNEABLE with the error text, one matching row gives UNEABLE with
				// "email address signed up", and a null list with no error also gives UNEABLE.
				if(objects != null && objects.size() == 0){
					msg.what = RequestCode.MSG_EMAIL_EABLE;
				}else{
					msg.what = RequestCode.MSG_EMAIL_UNEABLE;
					if(error != null){
						String _msg = error.getMessage();
						msg.obj = _msg;
					}else{
						msg.obj = "email address signed up";
					}
				}
				mHandler.sendMessage(msg);
			}
		});
	}
	
	public void listCloudStorage(String pUserid){
		Map<String, Object> _params = new HashMap<String, Object>();
		_params.put("userid", pUserid);
		callFunction("listCloudStorage", _params, RequestCode.MSG_GET_FILE_LIST_SUCCESS, RequestCode.MSG_GET_FILE_LIST_FAILED);
	}
	
	/**
	 * The device serial number goes to the server under the key "dataSourceSN".
	 */
	public void createCloudStorageOfAirCube(String pName,String pSn,String pUserid){
		Map<String, Object> _params = new HashMap<String, Object>();
		_params.put("userid", pUserid);
		_params.put("name", pName);
		_params.put("dataSourceSN", pSn);
		callFunction("createCloudStorageOfAirCube", _params, RequestCode.MSG_CREATE_FILE_SUCCESS, RequestCode.MSG_CREATE_FILE_FAILED);
	}
	
	/**
	 * Sends a place id with the same user and serial keys that createCloudStorageOfAirCube uses.
	 */
	public void assignCloudStorageDataSource(String pPlaceid,String pUserid,String pSn){
		Map<String, Object> _params = new HashMap<String, Object>();
		_params.put("placeid", pPlaceid);
		_params.put("userid", pUserid);
		_params.put("dataSourceSN", pSn);
		callFunction("assignCloudStorageDataSource", _params, RequestCode.MSG_ASSIGN_FILE_SUCCESS, RequestCode.MSG_ASSIGN_FILE_FAILED);
	}
}
