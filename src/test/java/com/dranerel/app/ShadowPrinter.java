/*
 * Stand-in for the Bluetooth printers: Robolectric's device shadow, except that each connect gets
 * a new RFCOMM socket of the printer it is made to (Robolectric's own hands out one socket for
 * all), so what each printer received can be read back.
 */
package com.dranerel.app;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.annotation.Resetter;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowBluetoothDevice;
import org.robolectric.shadows.ShadowBluetoothSocket;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

@Implements(BluetoothDevice.class)
public class ShadowPrinter extends ShadowBluetoothDevice {
    public static final Map<String, List<BluetoothSocket>> SOCKETS = new LinkedHashMap<>();

    @RealObject
    private BluetoothDevice device;

    @Implementation
    @Override
    protected BluetoothSocket createRfcommSocketToServiceRecord(UUID uuid) {
        BluetoothSocket socket = Shadow.newInstanceOf(BluetoothSocket.class);
        SOCKETS.computeIfAbsent(device.getAddress(), address -> new ArrayList<>()).add(socket);
        return socket;
    }

    /** The bytes that the printer at this address has received since the last call. */
    public static byte[] received(String address) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        for (BluetoothSocket socket : SOCKETS.getOrDefault(address, List.of())) {
            InputStream sink = ((ShadowBluetoothSocket) Shadow.extract(socket)).getOutputStreamSink();
            bytes.write(sink.readNBytes(sink.available()));
        }
        return bytes.toByteArray();
    }

    @Resetter
    public static void reset() {
        SOCKETS.clear();
        ShadowBluetoothDevice.reset();
    }
}
