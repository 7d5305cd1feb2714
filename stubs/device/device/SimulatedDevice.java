/*
 * Stand-in for the air-quality device on the far side of the Bluetooth LE link (a device cannot
 * be had here). Robolectric's Bluetooth shadows carry the link; this class is the device: it is
 * found under a name that holds its serial, offers the write (0000fff1) and notify (0000fff4)
 * characteristics, and answers the Wi-Fi setup protocol later on the main looper, each connection
 * on its own: events and replies go to the connection they belong to. Its Wi-Fi
 * status is worked out from what it was sent: connecting for joinPolls polls after the end
 * command, then joined and reaching the cloud, a wrong password (2) or an unknown network (3).
 */
package device;

import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.UUID;

import org.robolectric.shadows.ShadowBluetoothDevice;

public class SimulatedDevice {

    private static final UUID SERVICE = UUID.fromString("0000fff0-0000-1000-8000-00805f9b34fb");
    private static final UUID WRITE = UUID.fromString("0000fff1-0000-1000-8000-00805f9b34fb");
    private static final UUID NOTIFY = UUID.fromString("0000fff4-0000-1000-8000-00805f9b34fb");
    private static final UUID CONFIG = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");

    private static class Network {
        String ssid, password;
        byte[] mac;
        int rssi, authMode;
    }

    private final List<Network> networks = new ArrayList<>();
    private final BluetoothAdapter adapter;
    private final BluetoothDevice device;

    /** Whether it advertises at all, and whether its USB power is plugged in. */
    public boolean switchedOn = true, usbPowered = true;
    /** Status polls it spends connecting after the end command before it has joined. */
    public int joinPolls = 2;
    /** Numbers of the writes, counting from 1, that it leaves unanswered. */
    public final Set<Integer> unanswered = new HashSet<>();
    private int writes;
    /** What the app sent it. */
    public String ssid, password, mac, url, placeId;
    private boolean ended;
    private int polls;

    /** Turns the phone's Bluetooth on; the device is then in range. */
    public SimulatedDevice(Context context, String serial) {
        adapter = ((BluetoothManager) context.getSystemService(Context.BLUETOOTH_SERVICE)).getAdapter();
        shadowOf(adapter).setEnabled(true);
        device = ShadowBluetoothDevice.newInstance("00:11:22:33:44:55");
        shadowOf(device).setName("CK3-" + serial);
        shadowOf(device).setGattConnectionInterceptor(this::accept);
    }

    /** A network the device can see; its MAC in the form AA:BB:CC:DD:EE:FF. */
    public SimulatedDevice network(String ssid, String mac, int rssi, int authMode, String password) {
        Network network = new Network();
        network.ssid = ssid;
        network.mac = new byte[6];
        for (int i = 0; i < 6; i++) {
            network.mac[i] = (byte) Integer.parseInt(mac.substring(i * 3, i * 3 + 2), 16);
        }
        network.rssi = rssi;
        network.authMode = authMode;
        network.password = password;
        networks.add(network);
        return this;
    }

    /** Sends one advertisement: a scanning app finds the device, if it is switched on. */
    public void advertise() {
        if (switchedOn) {
            for (BluetoothAdapter.LeScanCallback scan : new ArrayList<>(shadowOf(adapter).getLeScanCallbacks())) {
                scan.onLeScan(device, -60, new byte[0]);
            }
        }
    }

    /** The Bluetooth link drops: each connection the app has not closed hears of it. */
    public void disconnect() {
        for (BluetoothGatt connection : new ArrayList<>(shadowOf(device).getBluetoothGatts())) {
            if (!shadowOf(connection).isClosed()) {
                shadowOf(connection).getGattCallback().onConnectionStateChange(connection,
                        BluetoothGatt.GATT_SUCCESS, BluetoothProfile.STATE_DISCONNECTED);
            }
        }
    }

    private void accept(BluetoothGatt gatt) {
        BluetoothGattService service = new BluetoothGattService(SERVICE, BluetoothGattService.SERVICE_TYPE_PRIMARY);
        service.addCharacteristic(new BluetoothGattCharacteristic(WRITE,
                BluetoothGattCharacteristic.PROPERTY_WRITE, BluetoothGattCharacteristic.PERMISSION_WRITE));
        BluetoothGattCharacteristic notify = new BluetoothGattCharacteristic(NOTIFY,
                BluetoothGattCharacteristic.PROPERTY_NOTIFY, BluetoothGattCharacteristic.PERMISSION_READ);
        notify.addDescriptor(new BluetoothGattDescriptor(CONFIG, BluetoothGattDescriptor.PERMISSION_WRITE));
        service.addCharacteristic(notify);
        shadowOf(gatt).addDiscoverableService(service);
        shadowOf(gatt).allowCharacteristicNotification(notify);
        BluetoothGattCallback app = shadowOf(gatt).getGattCallback();
        // Sees every command the app writes on this connection, and passes each event on to the
        // app's callback for it.
        BluetoothGattCallback link = new BluetoothGattCallback() {
            @Override
            public void onConnectionStateChange(BluetoothGatt g, int status, int newState) {
                app.onConnectionStateChange(g, status, newState);
            }

            @Override
            public void onServicesDiscovered(BluetoothGatt g, int status) {
                app.onServicesDiscovered(g, status);
            }

            @Override
            public void onDescriptorWrite(BluetoothGatt g, BluetoothGattDescriptor descriptor, int status) {
                app.onDescriptorWrite(g, descriptor, status);
            }

            @Override
            public void onCharacteristicWrite(BluetoothGatt g, BluetoothGattCharacteristic characteristic, int status) {
                app.onCharacteristicWrite(g, characteristic, status);
                if (unanswered.contains(++writes)) {
                    return;
                }
                byte[] command = characteristic.getValue().clone();
                later(() -> {
                    notify.setValue(answer(command));
                    app.onCharacteristicChanged(g, notify);
                });
            }
        };
        shadowOf(gatt).setGattCallback(link);
        later(() -> link.onConnectionStateChange(gatt, BluetoothGatt.GATT_SUCCESS, BluetoothProfile.STATE_CONNECTED));
    }

    private static void later(Runnable runnable) {
        new Handler(Looper.getMainLooper()).post(runnable);
    }

    /** The reply to one command: a zero, the command, its status, then the command's data. */
    private byte[] answer(byte[] command) {
        byte code = command[1];
        // A setting's value: as many UTF-8 bytes as its length byte says.
        int length = command.length > 3 ? Math.min(command[2] & 0xFF, command.length - 3) : 0;
        String text = new String(command, Math.min(3, command.length), length, StandardCharsets.UTF_8);
        switch (code) {
            case 0x26: // USB power: 1 when plugged in
                return frame(code, usbPowered ? 1 : 0);
            case 0x2F: // hold power: 0 when it can
                return frame(code, usbPowered ? 0 : 1);
            case 0x28: // start a Wi-Fi scan
                return frame(code, 0);
            case 0x29: { // an entry's header: count, index, signal, auth mode, SSID length, MAC
                int index = command[2];
                if (index >= networks.size()) {
                    return frame(code, 3);
                }
                Network network = networks.get(index);
                byte[] header = {0, code, 1, (byte) networks.size(), (byte) index, (byte) network.rssi,
                        (byte) network.authMode, (byte) ssidBytes(network).length};
                return concat(header, network.mac);
            }
            case 0x2A: { // an SSID in 16-byte parts
                byte[] name = ssidBytes(networks.get(command[2]));
                byte[] part = Arrays.copyOfRange(name, Math.min(command[3] * 16, name.length),
                        Math.min(command[3] * 16 + 16, name.length));
                return concat(new byte[]{0, code, 0, (byte) part.length}, part);
            }
            case 0x17:
                ssid = text;
                return frame(code, 0);
            case 0x18:
                password = text;
                return frame(code, 0);
            case 0x27: {
                StringBuilder hex = new StringBuilder();
                for (int i = 2; i < command.length; i++) {
                    hex.append(hex.length() > 0 ? ":" : "").append(String.format("%02X", command[i]));
                }
                mac = hex.toString();
                return frame(code, 0);
            }
            case 0x21:
                url = text;
                return frame(code, 0);
            case 0x22:
                placeId = text;
                return frame(code, 0);
            case 0x2D: // end: the device now joins the network
                ended = true;
                polls = 0;
                return frame(code, 0);
            case 0x19: // status: Wi-Fi, cloud (-1 unknown, 1 reached), configured
                return concat(new byte[]{0, code, 0, 0}, status());
            default:
                return frame(code, 1);
        }
    }

    private byte[] status() {
        if (!ended) {
            return new byte[]{0, -1, 0};
        }
        if (++polls <= joinPolls) {
            return new byte[]{1, -1, 0};
        }
        for (Network network : networks) {
            if (network.ssid.equals(ssid)) {
                if (network.authMode != 0 && !network.password.equals(password)) {
                    return new byte[]{2, -1, 0};
                }
                return new byte[]{5, 1, 1};
            }
        }
        return new byte[]{3, -1, 0};
    }

    private static byte[] ssidBytes(Network network) {
        return network.ssid.getBytes(StandardCharsets.UTF_8);
    }

    private static byte[] frame(byte code, int status) {
        return new byte[]{0, code, (byte) status};
    }

    private static byte[] concat(byte[] head, byte[] tail) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.write(head, 0, head.length);
        out.write(tail, 0, tail.length);
        return out.toByteArray();
    }
}
