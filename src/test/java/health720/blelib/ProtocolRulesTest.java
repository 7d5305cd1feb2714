package health720.blelib;

import static org.junit.Assert.assertEquals;

import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The reply rules of the configuration protocol, fed to ConfigureDeviceWifi as the device's replies. */
@RunWith(RobolectricTestRunner.class)
public class ProtocolRulesTest {

    private final List<String> events = new ArrayList<>();
    private ConfigureDeviceWifi configure;

    @Before
    public void setUp() {
        GattOperate link = new GattOperate((code, json) -> events.add(code + (json == null ? "" : " " + json.optString("msg"))), null, null);
        configure = new ConfigureDeviceWifi((code, json) -> events.add(code + " " + json.optString("msg")), link);
        configure.startConfigure("Home", "homepass1", "AA:BB:CC:DD:EE:01", "p1");
    }

    private String last() {
        return events.get(events.size() - 1);
    }

    private void status(int wifi, int cloud, int configured) {
        configure.resultValue(new byte[]{0, 0x19, 0, 0, (byte) wifi, (byte) cloud, (byte) configured});
    }

    @Test
    public void aUsbReplyOtherThanPoweredStopsTheSetup() {
        configure.resultValue(new byte[]{0, 0x26, 0});
        assertEquals("DEVICE_USB_DISCONNECT device usb is not connected", last());
        configure.resultValue(new byte[]{0, 0x2F, 1});
        assertEquals(2, events.size());
    }

    @Test
    public void aRefusedCommandIsResentThreeTimesThenFails() {
        configure.resultValue(new byte[]{0, 0x26, 1});
        configure.resultValue(new byte[]{0, 0x2F, 0});
        assertEquals("START_CONFIGURE_WIFI start configure wifi", last());
        for (int i = 0; i < 3; i++) {
            configure.resultValue(new byte[]{0, 0x17, 1});
        }
        assertEquals(1, events.size());
        configure.resultValue(new byte[]{0, 0x17, 1});
        assertEquals("DEVICE_CONFIGURE_FAILED command send failed", last());
    }

    @Test
    public void statusBytesTellConnectingSuccessAndEachError() {
        status(1, -1, 0);
        assertEquals("DEVICE_CONNECTING_WIFI device connecting wifi", last());
        status(5, 0, 1);
        assertEquals("DEVICE_CONFIGURE_FAILED The network is not up to the cloud", last());
        status(2, -1, 0);
        assertEquals("DEVICE_CONFIGURE_FAILED wrong Wi-Fi password,please modify it", last());
        status(3, -1, 0);
        assertEquals("DEVICE_CONFIGURE_FAILED The name wifi was not found", last());
        int before = events.size();
        status(5, 1, 0);
        assertEquals(before, events.size());
        status(5, 1, 1);
        assertEquals("DEVICE_CONFIGURE_SUCCESS device configure success", last());
    }
}
