/*
 * Plays the web layer for the tests and the start example: starts the real MainActivity under
 * Robolectric, posts plugin calls to Capacitor's bridge as its JavaScript side does, answers the
 * permission dialog as the user would and reads what the bridge sends back to the page.
 */
package com.dranerel.app;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Looper;

import com.getcapacitor.JSObject;
import com.getcapacitor.MessageHandler;

import org.json.JSONObject;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowActivity.PermissionsRequest;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowWebView;

public class WebLayer {
    public final MainActivity activity;
    private final ShadowWebView webView;
    private PermissionsRequest answered;
    private int callbackId;

    public WebLayer() {
        // Robolectric has no system WebView; the bridge reads its version before loading.
        PackageInfo webViewPackage = new PackageInfo();
        webViewPackage.versionName = "120.0";
        ShadowWebView.setCurrentWebViewPackage(webViewPackage);
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        webView = shadowOf(activity.getBridge().getWebView());
    }

    /**
     * Sends a plugin call with its JSON options and returns the bridge's answer ("data" or
     * "error"), or null while the call waits for the user to answer the permission dialog.
     */
    public JSONObject call(String methodName, String options) throws Exception {
        JSObject message = new JSObject();
        message.put("callbackId", String.valueOf(++callbackId));
        message.put("pluginId", "DraneRelPrinter");
        message.put("methodName", methodName);
        message.put("options", new JSObject(options));
        ((MessageHandler) webView.getJavascriptInterface("androidBridge")).postMessage(message.toString());
        return answer();
    }

    /** Answers the open permission dialog and returns the bridge's answer to the waiting call. */
    public JSONObject answerPermission(boolean connect, boolean scan) throws Exception {
        answered = shadowOf(activity).getLastRequestedPermission();
        ShadowApplication application = shadowOf(activity.getApplication());
        int[] results = new int[answered.requestedPermissions.length];
        for (int i = 0; i < results.length; i++) {
            String permission = answered.requestedPermissions[i];
            boolean granted = permission.equals(Manifest.permission.BLUETOOTH_CONNECT) ? connect : scan;
            if (granted) {
                application.grantPermissions(permission);
            } else {
                application.denyPermissions(permission);
            }
            results[i] = granted ? PackageManager.PERMISSION_GRANTED : PackageManager.PERMISSION_DENIED;
        }
        activity.onRequestPermissionsResult(answered.requestCode, answered.requestedPermissions, results);
        return answer();
    }

    private JSONObject answer() throws Exception {
        String reply = "\"callbackId\":\"" + callbackId + "\"";
        for (int tries = 0; tries < 500; tries++) {
            shadowOf(Looper.getMainLooper()).idle();
            String script = webView.getLastEvaluatedJavascript();
            if (script != null && script.contains(reply)) {
                return new JSONObject(script.substring(script.indexOf('(') + 1, script.lastIndexOf(')')));
            }
            if (shadowOf(activity).getLastRequestedPermission() != answered) {
                return null;
            }
            Thread.sleep(10);
        }
        throw new IllegalStateException("The bridge sent no answer to call " + callbackId);
    }
}
