/*
 * Start example: runs the app as its web page would, on the script named by -Dscript=FILE, one
 * step a line: "printer ADDRESS NAME" (a paired printer), "bluetooth on|off", "permission
 * grant|deny" (the user's answer to the dialog), or a plugin method and its JSON options. Prints
 * each answer of the bridge and the bytes that each printer received.
 */
package com.dranerel.app;

import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowBluetoothAdapter;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.LinkedHashSet;
import java.util.Set;

@RunWith(RobolectricTestRunner.class)
public class StartExample {
    @Test
    public void run() throws Exception {
        WebLayer web = new WebLayer();
        ShadowBluetoothAdapter adapter = shadowOf(BluetoothAdapter.getDefaultAdapter());
        Set<BluetoothDevice> paired = new LinkedHashSet<>();
        boolean grant = false;
        for (String line : Files.readAllLines(Paths.get(System.getProperty("script")))) {
            String[] words = line.trim().split("\\s+", 3);
            if (words[0].equals("printer")) {
                BluetoothDevice printer = ShadowPrinter.newInstance(words[1]);
                shadowOf(printer).setName(words.length > 2 ? words[2] : null);
                paired.add(printer);
                adapter.setBondedDevices(paired);
            } else if (words[0].equals("bluetooth")) {
                adapter.setEnabled(words[1].equals("on"));
            } else if (words[0].equals("permission")) {
                grant = words[1].equals("grant");
            } else if (!words[0].isEmpty()) {
                String options = line.trim().substring(words[0].length()).trim();
                JSONObject answer = web.call(words[0], options.isEmpty() ? "{}" : options);
                if (answer == null) {
                    System.out.println(words[0] + ": permission dialog, the user answers " + (grant ? "grant" : "deny"));
                    answer = web.answerPermission(grant, grant);
                }
                System.out.println(words[0] + " -> " + (answer.has("data") ? answer.get("data") : answer.get("error")));
                for (String address : ShadowPrinter.SOCKETS.keySet()) {
                    byte[] bytes = ShadowPrinter.received(address);
                    if (bytes.length > 0) {
                        System.out.println("printer " + address + " received " + bytes.length + " bytes:\n"
                                + new String(bytes, StandardCharsets.UTF_8));
                    }
                }
            }
        }
    }
}
