/*
 * Replacement for the iblazr Bluetooth library (its maker's, not served here): written from this
 * app's callers only.
 *
 * WIRE FORMAT: this replacement's own, not the maker's.
 *  - Light service LIGHT_SERVICE with one writable characteristic COMMAND. Each command is one write:
 *      CMD_LIGHT mode            a short flash (for a photo)
 *      CMD_STOP                  light off
 *      CMD_BRIGHTNESS value mode value 0..16 (0 is sent as CMD_STOP); mode 1 while video records
 *      CMD_TEMPERATURE value mode value 0..125; mode as above
 *      CMD_LONG_START / CMD_LONG_STOP  continuous light (for a video)
 *      CMD_FLASH                 a blink that shows which light this is
 *  - Battery level: the standard Battery Service 0x180F, Battery Level 0x2A19 (one byte, percent).
 *  - Versions: the standard Device Information Service 0x180A, Firmware Revision 0x2A26 and
 *    Hardware Revision 0x2A27 (UTF-8 strings).
 * GATT allows one request at a time, so reads and writes wait in a queue; all of it runs on the main thread.
 */
package com.allelix.ibllazrbluetoothlib;

import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattService;

import java.nio.charset.StandardCharsets;
import java.util.ArrayDeque;
import java.util.UUID;

public class BLEIblazrDevice extends AbstractIBlazrDevice {
    public static final UUID LIGHT_SERVICE = UUID.fromString("1b1a2e00-5f3c-4c8e-a0b1-6d1e0f2a3b00");
    public static final UUID COMMAND = UUID.fromString("1b1a2e01-5f3c-4c8e-a0b1-6d1e0f2a3b00");
    public static final UUID BATTERY_SERVICE = UUID.fromString("0000180f-0000-1000-8000-00805f9b34fb");
    public static final UUID BATTERY_LEVEL = UUID.fromString("00002a19-0000-1000-8000-00805f9b34fb");
    public static final UUID INFO_SERVICE = UUID.fromString("0000180a-0000-1000-8000-00805f9b34fb");
    public static final UUID FIRMWARE = UUID.fromString("00002a26-0000-1000-8000-00805f9b34fb");
    public static final UUID HARDWARE = UUID.fromString("00002a27-0000-1000-8000-00805f9b34fb");

    public static final byte CMD_LIGHT = 1, CMD_STOP = 2, CMD_BRIGHTNESS = 3, CMD_TEMPERATURE = 4,
            CMD_LONG_START = 5, CMD_LONG_STOP = 6, CMD_FLASH = 7;

    private final BluetoothGatt gatt;
    private final ArrayDeque<Object[]> queue = new ArrayDeque<>(); // {service, characteristic, value or null for a read}
    private boolean busy;
    private Runnable onInfoRead;
    private int batteryLevel;
    private String firmwareVersion = "";
    private String hardwareVersion = "";
    private int brightness;
    private int temperature;

    BLEIblazrDevice(BluetoothGatt gatt) {
        this.gatt = gatt;
    }

    public int getBatteryLevel() { return batteryLevel; }
    public String getFirmwareVersion() { return firmwareVersion; }
    public String getHardwareVersion() { return hardwareVersion; }
    public BluetoothGatt getGatt() { return gatt; }
    public int getBrightness() { return brightness; }
    public int getTemperature() { return temperature; }

    @Override
    protected String getAddress() {
        return gatt.getDevice().getAddress();
    }

    public void showFlash() { command(CMD_FLASH); }
    @Override public void light(int mode) { command(CMD_LIGHT, mode); }
    @Override public void stop() { command(CMD_STOP); }
    @Override public void startLongLight() { command(CMD_LONG_START); }
    @Override public void stopLongLight() { command(CMD_LONG_STOP); }

    @Override
    public void setBrightness(int value, int mode) {
        brightness = value;
        if (value == 0) stop();
        else command(CMD_BRIGHTNESS, value, mode);
    }

    @Override
    public void setTemperature(int value, int mode) {
        temperature = value;
        command(CMD_TEMPERATURE, value, mode);
    }

    /** Reads battery, firmware and hardware; runs done once all three answers are in. */
    synchronized void readInfo(Runnable done) {
        onInfoRead = done;
        enqueue(BATTERY_SERVICE, BATTERY_LEVEL, null);
        enqueue(INFO_SERVICE, FIRMWARE, null);
        enqueue(INFO_SERVICE, HARDWARE, null);
    }

    /** A read finished (value null when it failed). */
    synchronized void onRead(UUID characteristic, byte[] value) {
        store(characteristic, value);
        next();
    }

    /** A write finished, or a request failed: the next one may go. */
    synchronized void next() {
        busy = false;
        while (!busy && !queue.isEmpty()) {
            Object[] op = queue.poll();
            BluetoothGattService service = gatt.getService((UUID) op[0]);
            BluetoothGattCharacteristic c = service == null ? null : service.getCharacteristic((UUID) op[1]);
            if (op[2] == null) {
                busy = c != null && gatt.readCharacteristic(c);
                if (!busy) store((UUID) op[1], null);
            } else if (c != null) {
                c.setValue((byte[]) op[2]);
                busy = gatt.writeCharacteristic(c);
            }
        }
    }

    private void store(UUID characteristic, byte[] value) {
        if (value != null && value.length > 0) {
            if (BATTERY_LEVEL.equals(characteristic)) batteryLevel = value[0] & 0xFF;
            else if (FIRMWARE.equals(characteristic)) firmwareVersion = new String(value, StandardCharsets.UTF_8);
            else if (HARDWARE.equals(characteristic)) hardwareVersion = new String(value, StandardCharsets.UTF_8);
        }
        if (HARDWARE.equals(characteristic) && onInfoRead != null) {
            Runnable done = onInfoRead;
            onInfoRead = null;
            done.run();
        }
    }

    private void command(int... bytes) {
        byte[] value = new byte[bytes.length];
        for (int i = 0; i < bytes.length; i++) value[i] = (byte) bytes[i];
        enqueue(LIGHT_SERVICE, COMMAND, value);
    }

    private synchronized void enqueue(UUID service, UUID characteristic, byte[] value) {
        queue.add(new Object[]{service, characteristic, value});
        if (!busy) next();
    }
}
