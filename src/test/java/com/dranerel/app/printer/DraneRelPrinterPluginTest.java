/*
 * Drives the printer plugin through WebLayer as the web page would, against a Robolectric adapter
 * with two paired printers. It checks the permission flow, the listing, connect, print and
 * disconnect steps, and the error message for each rejected input. ShadowPrinter.received reads
 * back what each printer was sent.
 */
package com.dranerel.app.printer;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;

import com.dranerel.app.ShadowPrinter;
import com.dranerel.app.WebLayer;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowBluetoothAdapter;

import java.nio.charset.StandardCharsets;
import java.util.LinkedHashSet;
import java.util.Set;

@RunWith(RobolectricTestRunner.class)
public class DraneRelPrinterPluginTest {
    private static final String FIRST = "00:11:22:33:44:55";
    private static final String SECOND = "66:77:88:99:AA:BB";

    private WebLayer web;
    private ShadowBluetoothAdapter adapter;

    @Before
    public void start() {
        web = new WebLayer();
        adapter = shadowOf(BluetoothAdapter.getDefaultAdapter());
        adapter.setEnabled(true);
        Set<BluetoothDevice> paired = new LinkedHashSet<>();
        paired.add(ShadowPrinter.newInstance(FIRST));
        paired.add(ShadowPrinter.newInstance(SECOND));
        // The set keeps insertion order, so FIRST is the device named here and SECOND has no name;
        // the discovery test relies on this.
        shadowOf(paired.iterator().next()).setName("TSC");
        adapter.setBondedDevices(paired);
    }

    private void grant(String... permissions) {
        shadowOf(web.activity.getApplication()).grantPermissions(permissions);
    }

    /**
     * Both helpers expect an answer at once: call returns null while a permission dialog is
     * pending, which would throw here.
     */
    private JSONObject data(String method, String options) throws Exception {
        return web.call(method, options).getJSONObject("data");
    }

    private String error(String method, String options) throws Exception {
        return web.call(method, options).getJSONObject("error").getString("message");
    }

    @Test
    public void permissionGrantedWithoutAskingWhenBothHeld() throws Exception {
        // With both permissions already held, no dialog opens, so Robolectric records no request.
        grant(Manifest.permission.BLUETOOTH_CONNECT, Manifest.permission.BLUETOOTH_SCAN);
        assertTrue(data("requestBluetoothPermission", "{}").getBoolean("granted"));
        assertNull(shadowOf(web.activity).getLastRequestedPermission());
    }

    @Test
    public void permissionAskedThenGranted() throws Exception {
        // A null answer means the call waits on the dialog; answerPermission then answers it.
        assertNull(web.call("requestBluetoothPermission", "{}"));
        assertTrue(web.answerPermission(true, true).getJSONObject("data").getBoolean("granted"));
    }

    @Test
    public void permissionRejectedWhenOnlyOneGranted() throws Exception {
        // BLUETOOTH_CONNECT is granted but BLUETOOTH_SCAN is denied, and the plugin still rejects.
        assertNull(web.call("requestBluetoothPermission", "{}"));
        assertEquals("Bluetooth permission belum diberikan.",
                web.answerPermission(true, false).getJSONObject("error").getString("message"));
    }

    @Test
    public void discoversPairedPrintersWithAddressForMissingName() throws Exception {
        grant(Manifest.permission.BLUETOOTH_CONNECT, Manifest.permission.BLUETOOTH_SCAN);
        JSONObject result = data("discoverPrinters", "{}");
        JSONArray printers = result.getJSONArray("printers");
        // The order follows the bonded set, so index 0 is FIRST with the bluetooth: prefix on its
        // id; SECOND has no name, so its address stands as the name.
        assertEquals(2, result.getInt("count"));
        assertEquals("bluetooth:" + FIRST, printers.getJSONObject(0).getString("id"));
        assertEquals("TSC", printers.getJSONObject(0).getString("name"));
        assertEquals(SECOND, printers.getJSONObject(1).getString("name"));
    }

    @Test
    public void discoveryRejectsWithoutPermissionOrWithBluetoothOff() throws Exception {
        // No permission is granted, yet with Bluetooth off the Bluetooth-off message is returned,
        // so that check wins when both fail.
        assertEquals("Bluetooth permission belum diberikan.", error("discoverPrinters", "{}"));
        adapter.setEnabled(false);
        assertEquals("Bluetooth belum aktif.", error("discoverPrinters", "{}"));
    }

    @Test
    public void printsExactUtf8BytesToTheConnectedPrinter() throws Exception {
        grant(Manifest.permission.BLUETOOTH_CONNECT, Manifest.permission.BLUETOOTH_SCAN);
        // The discovered bluetooth:ADDRESS id is passed back as is; the answer gives the bare
        // address.
        String id = data("discoverPrinters", "{}").getJSONArray("printers").getJSONObject(0).getString("id");
        assertEquals(FIRST, data("connectPrinter", "{\"printerId\":\"" + id + "\"}").getString("address"));
        assertTrue(data("getPrinterStatus", "{}").getBoolean("connected"));

        String tspl = "TEXT 10,10,\"3\",0,1,1,\"Kopi é\"\r\nPRINT 1\r\n";
        byte[] sent = tspl.getBytes(StandardCharsets.UTF_8);
        // The é takes two UTF-8 bytes and every other character one, so the byte count is the
        // character count plus one.
        assertEquals(tspl.length() + 1, sent.length);
        JSONObject printed = data("printTSPL", new JSONObject().put("tspl", tspl).toString());
        assertEquals(sent.length, printed.getInt("bytes"));
        assertArrayEquals(sent, ShadowPrinter.received(FIRST));

        assertFalse(data("disconnectPrinter", "{}").getBoolean("connected"));
        assertFalse(data("getPrinterStatus", "{}").getBoolean("connected"));
        assertEquals("Printer belum terhubung.", error("printTSPL", "{\"tspl\":\"PRINT 1\"}"));
    }

    @Test
    public void connectRejectsEmptyIdAndMalformedAddress() throws Exception {
        grant(Manifest.permission.BLUETOOTH_CONNECT);
        // A whitespace-only printerId counts as empty; a prefixed but malformed address fails with
        // the connect-failed prefix plus a cause.
        assertEquals("printerId wajib diisi.", error("connectPrinter", "{\"printerId\":\" \"}"));
        assertTrue(error("connectPrinter", "{\"printerId\":\"bluetooth:printer\"}")
                .startsWith("Koneksi printer gagal: "));
    }

    @Test
    public void printRejectsEmptyText() throws Exception {
        // Whitespace-only TSPL is rejected with no permission granted and no printer connected.
        assertEquals("TSPL kosong.", error("printTSPL", "{\"tspl\":\"  \"}"));
    }

    @Test
    public void secondConnectDropsTheFirstSocket() throws Exception {
        // Only BLUETOOTH_CONNECT is granted and both connects succeed.
        grant(Manifest.permission.BLUETOOTH_CONNECT);
        data("connectPrinter", "{\"printerId\":\"bluetooth:" + FIRST + "\"}");
        // connectPrinter accepts a bare address without the bluetooth: prefix as well.
        data("connectPrinter", "{\"printerId\":\"" + SECOND + "\"}");
        // Each connect gets its own socket, so FIRST's can be checked to be closed by the second
        // connect.
        assertFalse(ShadowPrinter.SOCKETS.get(FIRST).get(0).isConnected());
        data("printTSPL", "{\"tspl\":\"PRINT 1\"}");
        assertEquals(0, ShadowPrinter.received(FIRST).length);
        assertEquals("PRINT 1", new String(ShadowPrinter.received(SECOND), StandardCharsets.UTF_8));
    }
}
