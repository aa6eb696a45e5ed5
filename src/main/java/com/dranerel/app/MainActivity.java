/*
 * Runs the Capacitor bridge activity, registering the printer plugin before super.onCreate so the
 * bridge includes it.
 */
package com.dranerel.app;

import android.os.Bundle;

import com.getcapacitor.BridgeActivity;
import com.dranerel.app.printer.DraneRelPrinterPlugin;

public class MainActivity extends BridgeActivity {
  @Override
  public void onCreate(Bundle savedInstanceState) {
    registerPlugin(DraneRelPrinterPlugin.class);
    super.onCreate(savedInstanceState);
  }
}
