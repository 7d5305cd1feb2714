/*
 * Drives the reply handling of ConfigureDeviceWifi and SearchWIFI by passing reply frames straight
 * to resultValue, with no device behind the link, and checks the callback event each reply
 * produces. Every event is recorded as its code plus message (or SSID) in events, and most
 * assertions look at the newest one. One test instead runs GattOperate against SimulatedDevice
 * over Robolectric's Bluetooth shadows to check that reconnecting picks up the new connection's
 * characteristics.
 */
package health720.blelib;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothManager;
import android.content.Context;
import android.os.Looper;

import device.SimulatedDevice;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The reply rules of the Wi-Fi search and configuration protocols, fed to SearchWIFI and ConfigureDeviceWifi as the device's replies. */
@RunWith(RobolectricTestRunner.class)
public class ProtocolRulesTest {

    private final List<String> events = new ArrayList<>();
    private ConfigureDeviceWifi configure;

    @Before
    public void setUp() {
        // A null JSON records the code alone; the device argument is null, so this link never
        // talks to a device.
        GattOperate link = new GattOperate((code, json) -> events.add(code + (json == null ? "" : " " + json.optString("msg"))), null, null);
        configure = new ConfigureDeviceWifi((code, json) -> events.add(code + " " + json.optString("msg")), link);
        // Each test starts mid-setup with SSID, password, MAC and place id already given, so the
        // replies below are read as answers to that setup.
        configure.startConfigure("Home", "homepass1", "AA:BB:CC:DD:EE:01", "p1");
    }

    private String last() {
        return events.get(events.size() - 1);
    }

    private void status(int wifi, int cloud, int configured) {
        // Builds a status reply: zero, command 0x19, two zero bytes, then the Wi-Fi, cloud and
        // configured bytes, so status(5, 1, 1) gives {0, 0x19, 0, 0, 5, 1, 1}.
        configure.resultValue(new byte[]{0, 0x19, 0, 0, (byte) wifi, (byte) cloud, (byte) configured});
    }

    @Test
    public void aUsbReplyOtherThanPoweredStopsTheSetup() {
        // Status 0 on the USB command means no USB power.
        configure.resultValue(new byte[]{0, 0x26, 0});
        assertEquals("DEVICE_USB_DISCONNECT device usb is not connected", last());
        // The count stays at 2, so a hold-power reply arriving after the stop adds no event.
        configure.resultValue(new byte[]{0, 0x2F, 1});
        assertEquals(2, events.size());
    }

    @Test
    public void aRefusedCommandIsResentThreeTimesThenFails() {
        // USB powered (1) and hold power granted (0) together start the configuration.
        configure.resultValue(new byte[]{0, 0x26, 1});
        configure.resultValue(new byte[]{0, 0x2F, 0});
        assertEquals("START_CONFIGURE_WIFI start configure wifi", last());
        // Status 1 refuses the SSID command; the first three refusals add no event, since the
        // command is sent again.
        for (int i = 0; i < 3; i++) {
            configure.resultValue(new byte[]{0, 0x17, 1});
        }
        assertEquals(1, events.size());
        configure.resultValue(new byte[]{0, 0x17, 1});
        assertEquals("DEVICE_CONFIGURE_FAILED command send failed", last());
    }

    @Test
    public void aNameSplitInsideACharacterIsDecodedWhole() {
        SearchWIFI search = new SearchWIFI((code, json) -> events.add(code + " " + json.optString("ssid")),
                new GattOperate(null, null, null));
        // "ä" takes two UTF-8 bytes, at offsets 15 and 16, so cutting the 22-byte name at 16
        // splits that character across the two parts.
        byte[] name = "Gasthaus (Zum Bär) 5G".getBytes(StandardCharsets.UTF_8);
        search.resultValue(new byte[]{0, 0x26, 1});
        search.resultValue(new byte[]{0, 0x2F, 0});
        search.resultValue(new byte[]{0, 0x28, 0});
        // Entry header: status 1, one network, index 0, signal -50, auth mode 3, SSID length, then
        // a six-byte MAC.
        search.resultValue(new byte[]{0, 0x29, 1, 1, 0, -50, 3, (byte) name.length, 1, 2, 3, 4, 5, 6});
        search.resultValue(part(name, 0, 16));
        search.resultValue(part(name, 16, name.length));
        // The SSID event is the second-to-last one, so a further event follows it once the entry
        // is complete.
        assertEquals("SEARCHING_WIFI Gasthaus (Zum Bär) 5G", events.get(events.size() - 2));
    }

    private static byte[] part(byte[] name, int from, int to) {
        // Arrays.copyOf pads the four-byte header with zeros up to its full size, and the slice is
        // then copied in after it; part(name, 16, 22) gives a ten-byte frame with length byte 6.
        byte[] reply = Arrays.copyOf(new byte[]{0, 0x2A, 0, (byte) (to - from)}, 4 + to - from);
        System.arraycopy(name, from, reply, 4, to - from);
        return reply;
    }

    @Test
    public void aLinkThatConnectsAgainUsesTheNewConnectionsCharacteristics() {
        SimulatedDevice device = new SimulatedDevice(RuntimeEnvironment.getApplication(), "SN0001");
        BluetoothDevice[] found = new BluetoothDevice[1];
        BluetoothAdapter adapter = ((BluetoothManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.BLUETOOTH_SERVICE)).getAdapter();
        adapter.startLeScan((scanned, rssi, record) -> found[0] = scanned);
        device.advertise();
        GattOperate link = new GattOperate((code, json) -> events.add(code.toString()), null, found[0]);
        link.connectDevice();
        // Idling the main looper runs the connection events that SimulatedDevice posts there.
        shadowOf(Looper.getMainLooper()).idle();
        // Only connections that have not been closed hear of the drop.
        device.disconnect();
        link.connectDevice();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("DEVICE_CONNECTED", last());
        // The notify characteristic must be the one from the current connection's first service,
        // not one kept from the first connection.
        assertSame(link.getmBluetoothGatt().getServices().get(0).getCharacteristic(GattOperate.UUID_NOTIFY), link.getmNotifyChar());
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
