/*
 * Static helpers for checking an email's format, turning error text into short messages, and
 * testing network access through the application context, plus shared key strings.
 */
package health720.aircube.util;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.alibaba.fastjson.JSONObject;

import health720.aircube.AirCubeApplication;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class Util {

	public static final String KEY_FILE_NAME = "file_name";
	public static final String KEY_DEVICE_SN = "device_sn";
	public static final String KEY_PLACE_ID = "place_id";
	public static final String KEY_USER_ID = "user_id";
	public static final String KEY_SIGN_IN_EMAIL = "sign_in_email";

	public static boolean isEmail(String strEmail) {
		boolean _res = false;
		// Null or empty input returns false without compiling the pattern.
		if (strEmail != null && !"".equals(strEmail)) {
			String strPattern = "\\w+([-+.]\\w+)*@\\w+([-.]\\w+)*\\.\\w+([-.]\\w+)*";
			Pattern p = Pattern.compile(strPattern);
			Matcher m = p.matcher(strEmail);
			_res = m.matches();
		}
		return _res;
	}

	/**
	 * pMsg must be non-null. Example: a message containing "UnknownHostException" becomes
	 * "internet erro"; '{"error":"bad"}' becomes "bad"; text that is not JSON makes the parse
	 * throw, and it is returned unchanged.
	 */
	public static String processNetException(String pMsg){
		if(pMsg.contains("UnknownHostException")
				||pMsg.contains("SocketException")
				||pMsg.contains("SocketTimeoutException")
				||pMsg.contains("IOException")
				||pMsg.contains("NullPointerException")
				||pMsg.contains("ConnectionException")){
			pMsg = "internet erro";
		}else{
			try {
				JSONObject _object = JSONObject.parseObject(pMsg);
				if(_object.containsKey("error")){
					pMsg = _object.getString("error");
				}
				
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		return pMsg;
	}
	
	/**
	 * Needs the application instance; with no active network it returns false.
	 */
	public static boolean checkNet() {
		ConnectivityManager mConnectivityManager = (ConnectivityManager) AirCubeApplication
				.getInstance().getBaseContext()
				.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo mNetworkInfo = mConnectivityManager.getActiveNetworkInfo();
		if (mNetworkInfo != null) {
			return mNetworkInfo.isAvailable();
		}
		return false;
	}

}
