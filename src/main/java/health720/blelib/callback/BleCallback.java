package health720.blelib.callback;

import org.json.JSONObject;

/**
 * Callback connection status and receives packets of call it back
 * to connect activities Applicatio
 * 1.connection status
 * 2.Receive the packet Json
 */

public interface BleCallback {
	/**
	 * Called with a result code and an optional JSON payload, which may be null for plain state
	 * changes.
	 */
	public void bleState(BleResultCode pResultCode , JSONObject pJsonObject);
}
