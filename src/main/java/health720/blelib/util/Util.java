/*
 * Static helpers: one-key JSON messages, comma-separated hex dumps, text-and-flag maps for numeric
 * cloud and Wi-Fi status codes, hex-string parsing, and the signal icon and encryption check used
 * by the Wi-Fi list rows. It also keeps a static activity stack, created by the first addActivity
 * and shared by every caller.
 */
package health720.blelib.util;

import android.app.Activity;
import android.content.Context;
import android.graphics.drawable.Drawable;

import health720.blelib.R;

import java.util.HashMap;
import java.util.Map;
import java.util.Stack;

import org.json.JSONObject;

public class Util {
	
	public static final String KEY_WLAN_STATUS = "wlan_status";
	public static final String KEY_WIFI_STATUS = "wifi_status";
	public static final String KEY_FORM_INFO = "form_info";
	public static final String KEY_SHOW_DIALOG = "show_dialog";
	
	/**
	 * Returns a new object holding msg under key, or null if put throws, for example on a null
	 * key.
	 */
	public static JSONObject processJsonMsg(String key , String msg){
		JSONObject _object = null;
		try {
			_object = new JSONObject();
			_object.put(key, msg);
		} catch (Exception e) {
			e.printStackTrace();
			_object = null;
		}
		return _object;
	}
	
	public static Stack<Activity> mActivityList;
	
	public static final String mSplit = ",";
	
	/**
	 * Each byte becomes two uppercase hex digits, with commas between them: {0x01, (byte)0xAB}
	 * gives "01,AB".
	 */
	public static String value(byte[] pValue){
		String _valueString = "no value";
		
		if(pValue != null && pValue.length > 0){
			StringBuilder stringBuilder = new StringBuilder(pValue.length);
			for(byte byteChar : pValue) {
				if(stringBuilder.length() > 0)
					stringBuilder.append(mSplit);
					
				stringBuilder.append(String.format("%02X", byteChar));
			}
			_valueString = stringBuilder.toString();
		}
		
		return _valueString;
	}
	
	/**
	 * Codes not listed keep "unknown" and false; the map always holds both keys.
	 */
	public static Map<String, Object> getCloudStatusMap(int pStatus){
		String _wlanStatus = "unknown";
		boolean _showDialog = false;
		Map<String, Object> _map = new HashMap<String, Object>();
		switch(pStatus){
			case -1:
				_wlanStatus = "The network is unknown";
				_showDialog = false;
				break;
			case 0:
				_wlanStatus = "The network is not up to the cloud";
				_showDialog = true;
				break;
			case 1:
				_wlanStatus = "Internet connection success";
				_showDialog = false;
				break;
			case 101:
				_wlanStatus = "The data source file does not exist";
				_showDialog = true;
				break;
			case 102:
				_wlanStatus = "The data source file error";
				_showDialog = true;
				break;
			default:
				break;
		}
		
		_map.put(KEY_WLAN_STATUS, _wlanStatus);
		_map.put(KEY_SHOW_DIALOG, _showDialog);
		
		return _map;
	}
	
	/**
	 * Codes 2, 3, 4 and 6 set the dialog flag to true; any value outside 0 to 6 maps to "unknown".
	 */
	public static Map<String, Object> getWifiStatusMap(int pStatus){
		String _wifiStatus = "unknown";
		boolean _showDialog = false;
		Map<String, Object> _map = new HashMap<String, Object>();
		switch(pStatus){
			case 0:
				_wifiStatus = "idle";
				_showDialog = false;
				break;
			case 1:
				_wifiStatus = "AirCube is connecting to Wi-Fi";
				_showDialog = false;
				break;
			case 2:
				_wifiStatus = "wrong Wi-Fi password,please modify it";
				_showDialog = true;
				break;
			case 3:
				_wifiStatus = "The name wifi was not found";
				_showDialog = true;
				break;
			case 4:
				_wifiStatus = "WiFi connection failed";
				_showDialog = true;
				break;
			case 5:
				_wifiStatus = "WiFi connection success";
				_showDialog = false;
				break;
			case 6:
				_wifiStatus = "timeout while connecting to this Wi-Fi,please reaffirm Wi-Fi ssid and password and retry";
				_showDialog = true;
				break;
			default:
				break;
		}
		
		_map.put(KEY_WIFI_STATUS, _wifiStatus);
		_map.put(KEY_SHOW_DIALOG, _showDialog);
		
		return _map;
	}
	
	/**
	 * Reads two characters per byte, so an odd trailing character is dropped: "1A2" gives one
	 * byte. A non-hex character throws NumberFormatException from Byte.decode.
	 */
	public static byte[] HexString2Bytes2(String src) {
		
		int len = src.length() / 2;

		byte[] ret = new byte[len];

		byte[] tmp = src.getBytes();

		for (int i = 0; i < len; i++) {

			ret[i] = uniteBytes(tmp[i * 2], tmp[i * 2 + 1]);

		}

		return ret;

	}
	
	public static byte uniteBytes(byte src0, byte src1) {

		// Each character is parsed as one hex digit from 0 to 15, and the first is shifted into
		// the high nibble: '1','A' gives 0x10 ^ 0x0A = 0x1A.
		byte _b0 = Byte.decode("0x" + new String(new byte[] { src0 }));

		_b0 = (byte) (_b0 << 4);

		byte _b1 = Byte.decode("0x" + new String(new byte[] { src1 }));

		byte ret = (byte) (_b0 ^ _b1);

		return ret;

	}
	
	/**
	 * Every int falls into one branch: -45 gives signal_3, -65 signal_2, -75 signal_1 and -90
	 * signal_0.
	 */
	public static Drawable getDrawable(Context pContext , int pSignal){
		Drawable _drawable = null;
		if (pSignal >= -50){
			_drawable = pContext.getResources().getDrawable(R.drawable.img_wifi_signal_3);
		} else if (pSignal < -50 && pSignal >= -70){
			_drawable = pContext.getResources().getDrawable(R.drawable.img_wifi_signal_2);
		} else if (pSignal < -70 && pSignal >= -80){
			_drawable = pContext.getResources().getDrawable(R.drawable.img_wifi_signal_1);
		} else if (pSignal < -80){
			_drawable = pContext.getResources().getDrawable(R.drawable.img_wifi_signal_0);
		}
		
		return _drawable;
	}
	
	// 0 is an open network, 1 to 4 are encrypted ones
	public static boolean authMode(int pAuthMode){
		
		// Any value outside 1 to 4, negatives included, returns false.
		boolean _encrypt = false;
		switch(pAuthMode){
			case 0:
				_encrypt = false;
				break;
			case 1:
			case 2:
			case 3:
			case 4:
				_encrypt = true;
				break;
			default:
				break;
		}
		return _encrypt;
	}
	
	public static void addActivity(Activity activity){
		
		// The stack is created only here, so finishActivity and finishAll need addActivity to have
		// run first.
		if(mActivityList == null){
			mActivityList = new Stack<Activity>();
		}
		mActivityList.add(activity);
	}
	
    public static void finishActivity(Class<?> cls){
    	
		// Finishes each instance of exactly cls, not of its subclasses, but leaves them in the
		// stack.
		for(int i=0; i<mActivityList.size(); i++){
			Activity activity = mActivityList.get(i);
			if(activity != null && activity.getClass().equals(cls)){
				activity.finish();
			}
		}
    	
    }
	
	public static void removeActivity(Activity activity){
		
		try {
			if(activity != null && mActivityList.contains(activity)){
				mActivityList.remove(activity);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	public static void finishAll(){
		
		// Size is read once before the loop, and the stack is cleared afterwards, so it ends
		// empty.
		int size = mActivityList.size();
		for(int i=0; i<size; i++){
			if(mActivityList.get(i) != null){
				mActivityList.get(i).finish();
			}
		}
		mActivityList.clear();
	}
}
