// Stand-in for the phone, its launcher, its user and the web page: runs the real MainActivity
// under Robolectric from a steps file, one step a line, and prints what the app does outward:
// "load URL", "js SCRIPT", "ask PERMISSIONS" and "start ACTION DATA".
//   mvn -q test -Dtest=Phone -Dsteps=stubs/example.steps
package com.valvaria.app;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ContentValues;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Looper;
import android.provider.CallLog;
import android.telephony.TelephonyManager;
import android.webkit.ValueCallback;
import android.webkit.WebView;

import com.getcapacitor.MessageHandler;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowActivity.PermissionsRequest;
import org.robolectric.shadows.ShadowApplication;

import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class Phone {

    private final Application app = RuntimeEnvironment.getApplication();
    private final ShadowApplication phone = shadowOf(app);
    ActivityController<MainActivity> controller;
    // The page's answer to each route script once it has loaded (ok, skip); none before.
    private String answer;
    private int shown;
    private int calls;

    public Phone() {
        Robolectric.setupContentProvider(CallLogProvider.class, CallLog.AUTHORITY);
    }

    @Test
    public void run() throws Exception {
        for (String line : Files.readAllLines(Paths.get(System.getProperty("steps")))) {
            if (!line.isBlank()) step(line).forEach(System.out::println);
        }
    }

    /** Plays one step and answers what the app did outward since the last one, a line each. */
    List<String> step(String line) throws Exception {
        String[] w = line.trim().split("\\s+", 2);
        String arg = w.length > 1 ? w[1] : "";
        switch (w[0]) {
            case "launch":
                controller = Robolectric.buildActivity(MainActivity.class, intent(arg)).setup();
                break;
            case "intent":
                controller.newIntent(intent(arg));
                break;
            case "loaded":
                answer = arg.isEmpty() ? "ok" : arg;
                // Calls onPageFinished directly instead of having a real page load finish. The
                // answer word is then given to later route scripts.
                shadowOf(webView()).getWebViewClient().onPageFinished(webView(), webView().getUrl());
                break;
            case "grant":
                phone.grantPermissions(Arrays.stream(arg.split("\\s+"))
                        .map(p -> p.contains(".") ? p : "android.permission." + p).toArray(String[]::new));
                break;
            case "answer":
                PermissionsRequest asking = shadowOf(controller.get()).getLastRequestedPermission();
                // A new int array is all zeros, which is PERMISSION_GRANTED, so only a denial
                // needs the fill.
                int[] results = new int[asking.requestedPermissions.length];
                if (arg.equals("grant")) {
                    phone.grantPermissions(asking.requestedPermissions);
                } else {
                    phone.denyPermissions(asking.requestedPermissions);
                    Arrays.fill(results, PackageManager.PERMISSION_DENIED);
                }
                controller.get().onRequestPermissionsResult(asking.requestCode, asking.requestedPermissions, results);
                break;
            case "call":
                String[] call = arg.split("\\s+", 2);
                post(call[0], new JSONObject(call.length > 1 ? call[1] : "{}"));
                break;
            case "listen":
                post("addListener", new JSONObject().put("eventName", arg));
                break;
            case "calllog":
                String[] row = arg.split("\\s+");
                ContentValues values = new ContentValues();
                values.put(CallLog.Calls.NUMBER, row[0]);
                values.put(CallLog.Calls.DURATION, Long.parseLong(row[1]));
                values.put(CallLog.Calls.DATE, Long.parseLong(row[2]));
                values.put(CallLog.Calls.TYPE, Integer.parseInt(row[3]));
                app.getContentResolver().insert(CallLog.Calls.CONTENT_URI, values);
                break;
            case "callstate":
                // CALL_STATE_IDLE, _RINGING and _OFFHOOK are 0, 1 and 2.
                shadowOf(app.getSystemService(TelephonyManager.class))
                        .setCallState(List.of("IDLE", "RINGING", "OFFHOOK").indexOf(arg));
                break;
            default:
                throw new IllegalArgumentException("unknown step: " + line);
        }
        return settle();
    }

    /** The launcher's intent; a route starting with # goes in dsa_route, another is a link. */
    private Intent intent(String routes) {
        Intent intent = new Intent(Intent.ACTION_MAIN).setClass(app, MainActivity.class);
        for (String route : routes.split("\\s+")) {
            if (route.startsWith("#")) intent.putExtra(MainActivity.EXTRA_ROUTE, route);
            else if (!route.isEmpty()) intent.setAction(Intent.ACTION_VIEW).setData(Uri.parse(route));
        }
        return intent;
    }

    private WebView webView() {
        return controller.get().getBridge().getWebView();
    }

    /** The page calling CallLog.method through Capacitor's androidBridge. */
    private void post(String method, JSONObject options) throws Exception {
        JSONObject message = new JSONObject().put("callbackId", String.valueOf(++calls))
                .put("pluginId", "CallLog").put("methodName", method).put("options", options);
        ((MessageHandler) shadowOf(webView()).getJavascriptInterface("androidBridge")).postMessage(message.toString());
    }

    /** Waits for the plugin thread and the main looper, then reports what reached the outside. */
    private List<String> settle() throws InterruptedException {
        List<String> out = new ArrayList<>();
        if (controller == null) return out;
        CountDownLatch done = new CountDownLatch(1);
        controller.get().getBridge().execute(done::countDown);
        done.await(5, TimeUnit.SECONDS);
        shadowOf(Looper.getMainLooper()).idle();
        ShadowLoadedWebView page = Shadow.extract(webView());
        for (; shown < page.sent.size(); shown++) {
            out.add(page.sent.get(shown));
            ValueCallback<String> callback = page.callbacks.get(shown);
            // Route scripts get the word from the last loaded step rather than the result of
            // running the script, as a real WebView would give. Other scripts' callbacks receive
            // nothing here.
            if (answer != null && callback != null && page.sent.get(shown).contains("location.hash")) {
                callback.onReceiveValue(JSONObject.quote(answer));
            }
        }
        for (Intent started; (started = phone.getNextStartedActivity()) != null; ) {
            String[] asking = started.getStringArrayExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES);
            out.add(asking != null ? "ask " + String.join(" ", asking) : "start " + started.getAction() + " " + started.getData());
        }
        return out;
    }
}
