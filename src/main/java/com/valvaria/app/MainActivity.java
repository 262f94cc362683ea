package com.valvaria.app;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.webkit.WebView;

import com.getcapacitor.BridgeActivity;
import com.getcapacitor.WebViewListener;

import org.json.JSONObject;

public class MainActivity extends BridgeActivity {

    // Intent extra carrying an in-app hash route.
    static final String EXTRA_ROUTE = "dsa_route";

    // Deep links. A dsamitra://lead/<file> URL is converted to the same
    // "#/lead/<file>" route the route extra uses. Held until the WebView
    // loads, then applied exactly like the extra route.
    private String pendingRoute;
    private boolean routeListenerAttached;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Must come before super.onCreate so the bridge includes the plugin when it is built.
        registerPlugin(CallLogPlugin.class);
        super.onCreate(savedInstanceState);
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        if (intent == null) return;
        String route = null;
        // A malformed extras bundle can throw here; that is treated as no route.
        try { route = intent.getStringExtra(EXTRA_ROUTE); } catch (RuntimeException ignored) {}
        // The route extra takes precedence over a deep link.
        if (route == null || route.isEmpty()) route = routeFromDeepLink(intent);
        if (route == null || route.isEmpty()) return;
        // A newer intent replaces any route not yet delivered; only the latest is kept.
        pendingRoute = route;
        attachRouteListenerOnce();
        deliverPendingRoute();
    }

    /** Convert dsamitra://lead/<file> to the in-app hash route, or null. */
    private String routeFromDeepLink(Intent intent) {
        Uri uri;
        try { uri = intent.getData(); } catch (RuntimeException e) { return null; }
        if (uri == null) return null;
        if (!"dsamitra".equals(uri.getScheme()) || !"lead".equals(uri.getHost())) return null;
        String file = uri.getLastPathSegment();
        if (file == null || file.isEmpty()) return null;
        return "#/lead/" + file;
    }

    /**
     * onNewIntent can run before the WebView has loaded the app page, so the
     * route is re-applied on every page load until it has been consumed.
     */
    private void attachRouteListenerOnce() {
        if (routeListenerAttached || bridge == null) return;
        // This flag keeps it to one listener, however many intents arrive.
        routeListenerAttached = true;
        bridge.addWebViewListener(new WebViewListener() {
            @Override public void onPageLoaded(WebView webView) {
                deliverPendingRoute();
            }
        });
    }

    private void deliverPendingRoute() {
        final String route = pendingRoute;
        if (route == null || bridge == null || bridge.getWebView() == null) return;
        final WebView wv = bridge.getWebView();
        wv.post(() -> {
            try {
                // Only set the hash on an http(s) origin; otherwise report 'skip'
                // so the route stays pending for the next page load.
                String js = "(function(){try{"
                        + "if(location.protocol.lastIndexOf('http',0)!==0){return 'skip';}"
                        + "location.hash=" + JSONObject.quote(route) + ";"
                        + "return 'ok';"
                        + "}catch(e){return 'err';}})()";
                // JSONObject.quote turns the route into a JS string literal, so quotes in the file
                // segment can't break the script. The result arrives JSON-encoded, so 'ok' is
                // compared as "\"ok\"".
                wv.evaluateJavascript(js, value -> {
                    // Clear only once it actually applied on the app origin.
                    if ("\"ok\"".equals(value)) pendingRoute = null;
                });
            } catch (RuntimeException ignored) {
                // WebView unavailable right now — retry on next page load.
            }
        });
    }
}
