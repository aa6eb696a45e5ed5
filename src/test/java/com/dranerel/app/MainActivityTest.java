/*
 * Checks that starting MainActivity under Robolectric brings up Capacitor's bridge with the
 * printer plugin registered and its page loaded from localhost.
 */
package com.dranerel.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import com.getcapacitor.PluginHandle;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    @Test
    public void startsBridgeWithPrinterPluginLoaded() throws Exception {
        WebLayer web = new WebLayer();
        PluginHandle handle = web.activity.getBridge().getPlugin("DraneRelPrinter");
        assertNotNull(handle.getInstance());
        assertEquals("http://localhost", shadowOf(web.activity.getBridge().getWebView()).getLastLoadedUrl());
        // No connectPrinter call has been made, so the status answers connected false.
        assertEquals(false, web.call("getPrinterStatus", "{}").getJSONObject("data").getBoolean("connected"));
    }
}
