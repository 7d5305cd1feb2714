/*
 * Receives each raw notification payload GattOperate gets from the device.
 */
package health720.blelib;

public interface GattOperateCallback {
    void  resultValue(byte[] value);

}
