/*
 * Holds one-byte command codes for a Bluetooth device and builds the byte arrays sent for them.
 * Every frame starts with 0x00 and then the command byte. The builders differ only in what
 * follows: a zero, an index, an index plus a selector byte, a length plus a payload, or a raw MAC
 * payload.
 */
package health720.blelib.util;

public class BleMessage {
	
    public static final byte COMMAND_WIFI_SSID_SET = 0x17;
	
	public static final byte COMMAND_WIFI_PWD_SET = 0x18;
	
	public static final byte COMMAND_CK3BAO_READ_WIFI_CURRENT_STATE = 0x19;
	
	public static final byte COMMAND_CK3BAO_SET_URL = 0x21;
	
	public static final byte COMMAND_CK3BAO_SET_PLACEID = 0x22;
	
	public static final byte COMMAND_CK3BAO_READ_USB_STATE = 0x26;
	
	public static final byte COMMAND_CK3BAO_SET_WIFI_MAC = 0x27;
	
	public static final byte COMMAND_CK3BAO_START_SCAN_WIFI = 0x28;
	
	public static final byte COMMAND_CK3BAO_READ_SCAN_WIFI = 0x29;
	
	public static final byte COMMAND_CK3BAO_READ_SCAN_WIFI_SSID = 0x2A;
	
	public static final byte COMMAND_CK3BAO_OVER_SET_WIFI = 0x2D;
	
	public static final byte COMMAND_CK3BAO_SUPPLY_POWER = 0x2F;
	
	public static byte[] Command_Ck3_One(byte pCommand){
		byte[] _command = { 0x00 , pCommand , 0x00 };
		return _command;
	}
	
	public static byte[] Command_Ck3_Two(byte pCommand , int pIndex){
		// The index is cast to byte, which keeps its low 8 bits, so 300 is sent as 44.
		byte[] _command = { 0x00 , pCommand , (byte)pIndex };
		return _command;
	}
	
	public static byte[] Command_Ck3_Get_SSID_OR_PLACEID(byte pCommand , int pWifiIndex , byte pMsbOrLsb){
		byte[] _command = { 0x00 , pCommand , (byte) pWifiIndex , pMsbOrLsb };
		return _command;
	}
	
	/**
	 * The length byte is written exactly as passed and is not checked against pSetByte; a 4-byte
	 * payload gives a 7-byte frame.
	 */
	public static byte[] Command_Ck3_Wifi_Set(byte pCommand , int length , byte[] pSetByte){
		int _commandLength = pSetByte.length + 3;
		byte[] _command = new byte[_commandLength];
		_command[0] = 0x00;
		_command[1] = pCommand;
		_command[2] = (byte) length;
		
		for(int i = 0 ; i < pSetByte.length ; i++){
			_command[i + 3] = pSetByte[i];
		}
		return _command;
	}

	public static byte[] Command_Ck3_Set_Wifi_Mac(byte[] pMacContent){
		// Two header bytes come before the MAC, so 6 MAC bytes give an 8-byte frame with no length
		// field.
		int _commandLength = pMacContent.length + 2;
		byte[] _command = new byte[_commandLength];
		_command[0] = 0x00;
		_command[1] = BleMessage.COMMAND_CK3BAO_SET_WIFI_MAC;
		
		for(int i = 2 ; i < _command.length ; i++){
			_command[i] = pMacContent[i - 2];
		}
		
		return _command;
	}
}
