// Stand-in for the phone's WebView under Robolectric: a page that has loaded (progress 100),
// keeping, in order, every URL and script that the app sends it, with each script's callback.
package com.valvaria.app;

import android.webkit.ValueCallback;
import android.webkit.WebView;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowWebView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

@Implements(WebView.class)
public class ShadowLoadedWebView extends ShadowWebView {

    // "load URL" or "js SCRIPT", in the order the app sent them.
    final List<String> sent = new ArrayList<>();
    // The callback of a script, by its index in sent.
    final Map<Integer, ValueCallback<String>> callbacks = new HashMap<>();

    @Implementation
    protected int getProgress() {
        // Always returns 100, unlike Android's WebView, whose getProgress reports the current
        // page's load progress from 0 to 100.
        return 100;
    }

    @Implementation
    @Override
    protected void loadUrl(String url) {
        super.loadUrl(url);
        sent.add("load " + url);
    }

    @Implementation
    @Override
    protected void evaluateJavascript(String script, ValueCallback<String> callback) {
        super.evaluateJavascript(script, callback);
        if (callback != null) callbacks.put(sent.size(), callback);
        sent.add("js " + script);
    }
}
