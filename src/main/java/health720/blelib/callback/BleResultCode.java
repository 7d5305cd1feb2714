/*
 * Lists the status values passed to BleCallback.bleState: Bluetooth on and off, device scanning
 * and connection, command and notify failures, and the steps of a device's Wi-Fi search and
 * configuration.
 */
package health720.blelib.callback;

public enum BleResultCode {
	BLUETOOTH_CLOSE,
	BLUETOOTH_OPEN,
	BLUETOOTH_NOT_OPEN,
	
	/*****************Ble device****************/
	
	DEVICE_NOT_FOUND,
	DEVICE_FOUNDED,
	START_SCANNING,
	DEVICE_SCANNING,
	DEVICE_SCAN_FAILED,
	
	DEVICE_DISCONNECT,
	START_CONNECT_DEVICE,
	DEVICE_CONNECTED,
	
	COMMAND_SEND_TIMEOUT,
	REGISTER_NOTIFY_CAHR_FAILED,
	

	
	/************CK3****************/
	DEVICE_USB_DISCONNECT,
	
	START_SEARCH_WIFI,
	START_SEARCH_WIFI_FAILED,
	SEARCHING_WIFI,
	SEARCH_WIFI_OVER,
	
	START_CONFIGURE_WIFI,
	ENABLE_DEVICE_WIFI,
	DEVICE_CONNECTING_WIFI,
	WIFI_CONNECT_TIME_OUT,
	DEVICE_CONFIGURE_SUCCESS,
	DEVICE_CONFIGURE_FAILED
	

}
