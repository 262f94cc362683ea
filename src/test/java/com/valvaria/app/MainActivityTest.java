package com.valvaria.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.net.Uri;
import android.webkit.WebResourceRequest;

import com.getcapacitor.Bridge;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.lang.reflect.Proxy;
import java.util.List;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    private final Phone phone = new Phone();

    @Test
    public void launchBuildsBridgeWithCallLogAndLoadsAppPage() throws Exception {
        assertEquals(List.of("load http://localhost"), phone.step("launch"));
        Bridge bridge = phone.controller.get().getBridge();
        assertNotNull(bridge.getPlugin("CallLog"));
        WebResourceRequest request = (WebResourceRequest) Proxy.newProxyInstance(getClass().getClassLoader(),
                new Class<?>[] { WebResourceRequest.class }, (proxy, method, args) ->
                        method.getName().equals("getUrl") ? Uri.parse("http://localhost/")
                                : method.getName().equals("getRequestHeaders") ? Map.of() : null);
        String page = new String(bridge.getLocalServer().shouldInterceptRequest(request).getData().readAllBytes());
        assertTrue(page, page.contains("<title>Leads</title>"));
    }
}
