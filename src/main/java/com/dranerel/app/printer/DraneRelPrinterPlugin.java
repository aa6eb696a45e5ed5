/*
 * Gives the web layer Bluetooth label printing as a Capacitor plugin. JavaScript asks for
 * Bluetooth permission, lists paired devices, connects to one by the id that listing produced,
 * then sends TSPL text as raw bytes. One RFCOMM socket and its output stream are shared state:
 * connectPrinter sets both, disconnectInternal clears both, and printTSPL and getPrinterStatus
 * only read them. Printing therefore needs a successful connectPrinter first, and connecting drops
 * any previous connection.
 */
package com.dranerel.app.printer;

import android.Manifest;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.content.pm.PackageManager;
import android.os.Build;
import android.util.Log;

import androidx.core.content.ContextCompat;

import com.getcapacitor.JSArray;
import com.getcapacitor.JSObject;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;
import com.getcapacitor.annotation.Permission;
import com.getcapacitor.annotation.PermissionCallback;

import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.Set;
import java.util.UUID;

@CapacitorPlugin(
        name = "DraneRelPrinter",
        permissions = {
                @Permission(
                        alias = "bluetooth",
                        strings = {
                                Manifest.permission.BLUETOOTH_CONNECT,
                                Manifest.permission.BLUETOOTH_SCAN
                        }
                )
        }
)
public class DraneRelPrinterPlugin extends Plugin {

    // Service record UUID handed to createRfcommSocketToServiceRecord; the printer must offer it
    // for connect() to succeed.
    private static final UUID SPP_UUID =
            UUID.fromString("00001101-0000-1000-8000-00805F9B34FB");

    // Looked up once in load and null on hardware without Bluetooth, which discoverPrinters and
    // connectPrinter check before use.
    private BluetoothAdapter bluetoothAdapter;
    // Assigned by connectPrinter and cleared together with outputStream by disconnectInternal,
    // including after a failed connect.
    private BluetoothSocket bluetoothSocket;
    private OutputStream outputStream;

    @Override
    public void load() {
        super.load();
        bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();

        Log.d("DraneRelPrinter", "Plugin loaded");
    }

    @PluginMethod
    public void requestBluetoothPermission(PluginCall call) {
        try {
            // Below Android 12 the BLUETOOTH_CONNECT and BLUETOOTH_SCAN runtime permissions do not
            // exist, so the call resolves as granted without asking.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.S) {
                JSObject result = new JSObject();
                result.put("granted", true);
                call.resolve(result);
                return;
            }

            boolean connectGranted = ContextCompat.checkSelfPermission(
                    getContext(),
                    Manifest.permission.BLUETOOTH_CONNECT
            ) == PackageManager.PERMISSION_GRANTED;

            boolean scanGranted = ContextCompat.checkSelfPermission(
                    getContext(),
                    Manifest.permission.BLUETOOTH_SCAN
            ) == PackageManager.PERMISSION_GRANTED;

            if (connectGranted && scanGranted) {
                JSObject result = new JSObject();
                result.put("granted", true);
                call.resolve(result);
                return;
            }

            // Requests both permissions of the alias at once; the answer arrives later, with this
            // same call.
            requestPermissionForAlias("bluetooth", call, "bluetooth");
        } catch (Exception err) {
            call.reject("Gagal meminta Bluetooth permission: " + err.getMessage(), err);
        }
    }

    /**
     * PermissionCallback dipanggil otomatis setelah permission request selesai.
     * Nama method harus "bluetooth" karena itu nama callback yang diberikan ke requestPermissionForAlias.
     */
    @PermissionCallback
    private void bluetooth(PluginCall call) {
        // Reads the current grant state again rather than trusting the dialog's outcome, so
        // granting only one of the two permissions still rejects.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.S) {
            JSObject result = new JSObject();
            result.put("granted", true);
            call.resolve(result);
            return;
        }

        boolean connectGranted = ContextCompat.checkSelfPermission(
                getContext(),
                Manifest.permission.BLUETOOTH_CONNECT
        ) == PackageManager.PERMISSION_GRANTED;

        boolean scanGranted = ContextCompat.checkSelfPermission(
                getContext(),
                Manifest.permission.BLUETOOTH_SCAN
        ) == PackageManager.PERMISSION_GRANTED;

        if (!connectGranted || !scanGranted) {
            call.reject("Bluetooth permission belum diberikan.");
            return;
        }

        JSObject result = new JSObject();
        result.put("granted", true);
        call.resolve(result);
    }

    @PluginMethod
    public void discoverPrinters(PluginCall call) {
        try {
            if (bluetoothAdapter == null) {
                call.reject("Bluetooth adapter tidak tersedia.");
                return;
            }

            if (!bluetoothAdapter.isEnabled()) {
                call.reject("Bluetooth belum aktif.");
                return;
            }

            // Same two-permission check as requestBluetoothPermission; on Android 12 and later
            // getBondedDevices throws without BLUETOOTH_CONNECT.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                boolean connectGranted = ContextCompat.checkSelfPermission(
                        getContext(),
                        Manifest.permission.BLUETOOTH_CONNECT
                ) == PackageManager.PERMISSION_GRANTED;

                boolean scanGranted = ContextCompat.checkSelfPermission(
                        getContext(),
                        Manifest.permission.BLUETOOTH_SCAN
                ) == PackageManager.PERMISSION_GRANTED;

                if (!connectGranted || !scanGranted) {
                    call.reject("Bluetooth permission belum diberikan.");
                    return;
                }
            }

            JSArray printers = new JSArray();
            // Only already paired devices are listed; no scan runs, so an unpaired printer never
            // appears here.
            Set<BluetoothDevice> bondedDevices = bluetoothAdapter.getBondedDevices();

            for (BluetoothDevice device : bondedDevices) {
                JSObject printer = new JSObject();

                String name = device.getName();
                String address = device.getAddress();

                // The "bluetooth:" prefix is what connectPrinter strips to recover the address,
                // e.g. bluetooth:00:11:22:33:44:55.
                printer.put("id", "bluetooth:" + address);
                printer.put("name", name != null ? name : address);
                printer.put("address", address);
                printer.put("transport", "bluetooth");
                // Every paired device is tagged tspl; the protocol is not detected.
                printer.put("protocol", "tspl");

                printers.put(printer);
            }

            JSObject result = new JSObject();
            result.put("printers", printers);
            result.put("count", printers.length());

            call.resolve(result);
        } catch (Exception err) {
            call.reject("Discovery gagal: " + err.getMessage(), err);
        }
    }

    @PluginMethod
    public void connectPrinter(PluginCall call) {
        String printerId = call.getString("printerId");

        if (printerId == null || printerId.trim().isEmpty()) {
            call.reject("printerId wajib diisi.");
            return;
        }

        // Removes the prefix and trims, so "bluetooth:00:11:22:33:44:55" and a bare
        // "00:11:22:33:44:55" give the same address; a malformed address makes getRemoteDevice
        // throw into the catch below.
        String macAddress = printerId.replace("bluetooth:", "").trim();

        try {
            if (bluetoothAdapter == null) {
                call.reject("Bluetooth adapter tidak tersedia.");
                return;
            }

            // Only BLUETOOTH_CONNECT is checked here, while discovery also checks BLUETOOTH_SCAN.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                boolean connectGranted = ContextCompat.checkSelfPermission(
                        getContext(),
                        Manifest.permission.BLUETOOTH_CONNECT
                ) == PackageManager.PERMISSION_GRANTED;

                if (!connectGranted) {
                    call.reject("BLUETOOTH_CONNECT permission belum diberikan.");
                    return;
                }
            }

            BluetoothDevice device = bluetoothAdapter.getRemoteDevice(macAddress);

            // Closes any current connection before opening the new one, so at most one socket is
            // held; the old printer stays disconnected even if this connect then fails.
            disconnectInternal();

            // An active discovery scan slows RFCOMM connects, so it is stopped first.
            if (bluetoothAdapter.isDiscovering()) {
                bluetoothAdapter.cancelDiscovery();
            }

            bluetoothSocket =
                    device.createRfcommSocketToServiceRecord(SPP_UUID);

            // Blocks until connected or throws an IOException, which the catch turns into a reset
            // and a rejection.
            bluetoothSocket.connect();
            outputStream = bluetoothSocket.getOutputStream();

            JSObject result = new JSObject();
            result.put("connected", true);
            result.put("printerId", printerId);
            result.put("address", macAddress);
            result.put("protocol", "tspl");
            result.put("transport", "bluetooth");

            call.resolve(result);
        } catch (Exception err) {
            // Clears a socket that was created but never connected, so later calls see no
            // connection.
            disconnectInternal();
            call.reject("Koneksi printer gagal: " + err.getMessage(), err);
        }
    }

    @PluginMethod
    public void disconnectPrinter(PluginCall call) {
        disconnectInternal();

        JSObject result = new JSObject();
        result.put("connected", false);

        call.resolve(result);
    }

    @PluginMethod
    public void printTSPL(PluginCall call) {
        String tspl = call.getString("tspl");

        if (tspl == null || tspl.trim().isEmpty()) {
            call.reject("TSPL kosong.");
            return;
        }

        try {
            // Both checks read state left by connectPrinter; after disconnectPrinter both fields
            // are null.
            if (bluetoothSocket == null || !bluetoothSocket.isConnected()) {
                call.reject("Printer belum terhubung.");
                return;
            }

            if (outputStream == null) {
                call.reject("Output stream printer tidak tersedia.");
                return;
            }

            // Sent as UTF-8 without conversion, so the reported bytes can exceed the character
            // count, e.g. "é" counts 2; commands and line endings must already be in the text.
            byte[] bytes = tspl.getBytes(StandardCharsets.UTF_8);
            outputStream.write(bytes);
            // A failed write or flush lands in the catch but leaves the connection fields as they
            // are.
            outputStream.flush();

            JSObject result = new JSObject();
            result.put("success", true);
            result.put("bytes", bytes.length);

            call.resolve(result);
        } catch (Exception err) {
            call.reject("Gagal mengirim TSPL: " + err.getMessage(), err);
        }
    }

    @PluginMethod
    public void getPrinterStatus(PluginCall call) {
        // Reports only the local socket state; nothing is exchanged with the printer.
        boolean connected = bluetoothSocket != null && bluetoothSocket.isConnected();

        JSObject result = new JSObject();
        result.put("connected", connected);

        call.resolve(result);
    }

    // Teardown used before and after connect attempts and by disconnectPrinter; each close has its
    // own try so a failing stream close still lets the socket close, and errors are dropped, so
    // repeated calls do no harm.
    private void disconnectInternal() {
        try {
            if (outputStream != null) {
                outputStream.close();
            }
        } catch (Exception ignored) {
        }

        try {
            if (bluetoothSocket != null) {
                bluetoothSocket.close();
            }
        } catch (Exception ignored) {
        }

        // Nulled even if a close threw, so printTSPL and getPrinterStatus then report no
        // connection.
        outputStream = null;
        bluetoothSocket = null;
    }
}
