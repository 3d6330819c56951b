package com.selvalor.boxit;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothManager;

import app.device.PrinterHelper;

import java.io.ByteArrayOutputStream;
import java.io.PipedOutputStream;
import java.util.Arrays;
import java.util.HashSet;

import org.robolectric.RuntimeEnvironment;

/**
 * A bonded Bluetooth receipt printer under Robolectric's Bluetooth shadows: the adapter is on, the
 * device is bonded under a printer's name, and what the app writes to its RFCOMM socket lands here.
 */
final class BluetoothPrinterStandIn extends PipedOutputStream {
    private final ByteArrayOutputStream received = new ByteArrayOutputStream();

    /** Pairs a printer named name; BLUETOOTH_CONNECT stays as given (granted when keepPermission). */
    static BluetoothPrinterStandIn pair(String name, boolean keepPermission) throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.BLUETOOTH_CONNECT);
        BluetoothAdapter adapter = app.getSystemService(BluetoothManager.class).getAdapter();
        shadowOf(adapter).setEnabled(true);
        BluetoothDevice printer = adapter.getRemoteDevice("00:11:22:33:44:55");
        shadowOf(printer).setName(name);
        shadowOf(adapter).setBondedDevices(new HashSet<>(Arrays.asList(printer)));
        BluetoothPrinterStandIn out = new BluetoothPrinterStandIn();
        shadowOf(printer.createRfcommSocketToServiceRecord(PrinterHelper.SPP_UUID)).setOutputStream(out);
        if (!keepPermission) shadowOf(app).denyPermissions(Manifest.permission.BLUETOOTH_CONNECT);
        return out;
    }

    @Override public synchronized void write(int b) { received.write(b); }

    @Override public synchronized void write(byte[] b, int off, int len) { received.write(b, off, len); }

    @Override public void flush() { }

    @Override public void close() { }

    synchronized byte[] bytes() { return received.toByteArray(); }

    /** A whole slip arrived: ESC @, a GS v 0 raster 48 bytes (384 px) wide, and ESC d 4 at the end. */
    boolean gotSlip() {
        byte[] b = bytes();
        int n = b.length;
        return n > 12 && b[0] == 0x1b && b[1] == 0x40 && b[2] == 0x1d && b[3] == 0x76 && b[4] == 0x30 && b[5] == 0
                && b[6] == 48 && b[7] == 0 && b[n - 3] == 0x1b && b[n - 2] == 0x64 && b[n - 1] == 4;
    }
}
