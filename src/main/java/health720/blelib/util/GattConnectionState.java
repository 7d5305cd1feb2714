package health720.blelib.util;

public abstract class GattConnectionState {

	/**
	 * GATT client disconnected from GATT server.
	 * 
	 */
	public static final int STATE_DISCONNECTED = 0;

	/**
	 *
	 * GATT client is connecting to GATT server.
	 * 
	 */
	public static final int STATE_CONNECTING = 1;

	/**
	 *
	 * GATT client connected to GATT server.
	 * 
	 */
	public static final int STATE_CONNECTED = 2;
	
}
