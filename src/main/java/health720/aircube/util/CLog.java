/*
 * Passes messages to android.util.Log at error, debug and info level only while logable is true,
 * which nothing shown changes.
 */
package health720.aircube.util;

import android.util.Log;

public class CLog {
	
	private static boolean logable = true;
	
	public static void e(String tag, String content){
		if( logable){
			Log.e(tag, content);
		}
	}
	
	public static void d(String tag, String content){
		if( logable){
			Log.d(tag, content);
		}
	}
	
	public static void i(String tag, String content){
		if( logable){
			Log.i(tag, content);
		}
	}

}
