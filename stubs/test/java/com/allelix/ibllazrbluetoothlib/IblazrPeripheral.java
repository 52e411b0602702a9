/*
 * Test stand-in: an iblazr 2 light, on Robolectric's Bluetooth shadows. It speaks the replacement
 * library's own wire format (see BLEIblazrDevice, not the maker's): it advertises LIGHT_SERVICE,
 * answers the battery, firmware and hardware reads, and takes the light's command writes.
 */
package com.allelix.ibllazrbluetoothlib;

import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.bluetooth.le.ScanRecord;
import android.bluetooth.le.ScanResult;
import android.content.Context;

import org.robolectric.RuntimeEnvironment;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.util.UUID;

public class IblazrPeripheral {
    public final BluetoothDevice device;
    private BluetoothGatt gatt;

    public IblazrPeripheral(String address, int batteryPercent, String firmware, String hardware) {
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        device = adapter.getRemoteDevice(address);
        final BluetoothGattService light = service(BLEIblazrDevice.LIGHT_SERVICE);
        BluetoothGattCharacteristic command = new BluetoothGattCharacteristic(BLEIblazrDevice.COMMAND,
                BluetoothGattCharacteristic.PROPERTY_WRITE, BluetoothGattCharacteristic.PERMISSION_WRITE);
        light.addCharacteristic(command);
        final BluetoothGattService battery = service(BLEIblazrDevice.BATTERY_SERVICE);
        battery.addCharacteristic(readable(BLEIblazrDevice.BATTERY_LEVEL, new byte[]{(byte) batteryPercent}));
        final BluetoothGattService info = service(BLEIblazrDevice.INFO_SERVICE);
        info.addCharacteristic(readable(BLEIblazrDevice.FIRMWARE, firmware.getBytes(StandardCharsets.UTF_8)));
        info.addCharacteristic(readable(BLEIblazrDevice.HARDWARE, hardware.getBytes(StandardCharsets.UTF_8)));
        // The light accepts every connection: its services become discoverable and the link comes up.
        shadowOf(device).setGattConnectionInterceptor(newGatt -> {
            gatt = newGatt;
            shadowOf(newGatt).addDiscoverableService(light);
            shadowOf(newGatt).addDiscoverableService(battery);
            shadowOf(newGatt).addDiscoverableService(info);
            shadowOf(newGatt).notifyConnection(address);
        });
    }

    /** Advertising: the next scan of an enabled adapter finds the light. */
    public void advertise() {
        UUID uuid = BLEIblazrDevice.LIGHT_SERVICE;
        ByteBuffer adv = ByteBuffer.allocate(18).order(ByteOrder.LITTLE_ENDIAN);
        adv.put((byte) 17).put((byte) 0x07) // complete list of 128-bit service UUIDs
                .putLong(uuid.getLeastSignificantBits()).putLong(uuid.getMostSignificantBits());
        ScanResult result = new ScanResult(device, ScanRecord.parseFromBytes(adv.array()), -50, 0L);
        shadowOf(BluetoothAdapter.getDefaultAdapter().getBluetoothLeScanner()).addScanResult(result);
    }

    /** The system already holds a GATT connection to the light. */
    public void connectToSystem() {
        BluetoothManager manager = (BluetoothManager) RuntimeEnvironment.getApplication().getSystemService(Context.BLUETOOTH_SERVICE);
        shadowOf(manager).addDevice(BluetoothProfile.GATT, BluetoothProfile.STATE_CONNECTED, device);
    }

    /** The last command the light took, or null. */
    public byte[] lastCommand() {
        return gatt == null ? null : shadowOf(gatt).getLatestWrittenBytes();
    }

    /** The link drops (out of range, switched off). */
    public void dropLink() {
        shadowOf(gatt).notifyDisconnection(device.getAddress());
    }

    private static BluetoothGattService service(UUID uuid) {
        return new BluetoothGattService(uuid, BluetoothGattService.SERVICE_TYPE_PRIMARY);
    }

    private static BluetoothGattCharacteristic readable(UUID uuid, byte[] value) {
        BluetoothGattCharacteristic c = new BluetoothGattCharacteristic(uuid,
                BluetoothGattCharacteristic.PROPERTY_READ, BluetoothGattCharacteristic.PERMISSION_READ);
        c.setValue(value);
        return c;
    }
}
