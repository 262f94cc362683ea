package com.valvaria.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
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

    /** The app running, its page loaded. */
    private Phone running() throws Exception {
        phone.step("launch");
        phone.step("loaded ok");
        return phone;
    }

    /**
     * The route appears JSON-escaped in the script, with slashes written as \/, which is why
     * expected routes carry doubled backslashes.
     */
    private static void assertRoute(String route, List<String> out) {
        assertEquals(out.toString(), 1, out.size());
        assertTrue(out.get(0), out.get(0).contains("location.hash=\"" + route + "\";"));
    }

    @Test
    public void launchBuildsBridgeWithCallLogAndLoadsAppPage() throws Exception {
        assertEquals(List.of("load http://localhost"), phone.step("launch"));
        Bridge bridge = phone.controller.get().getBridge();
        assertNotNull(bridge.getPlugin("CallLog"));
        // A request that answers only getUrl and getRequestHeaders, with every other method
        // returning null, is enough to fetch the root page from the local server.
        WebResourceRequest request = (WebResourceRequest) Proxy.newProxyInstance(getClass().getClassLoader(),
                new Class<?>[] { WebResourceRequest.class }, (proxy, method, args) ->
                        method.getName().equals("getUrl") ? Uri.parse("http://localhost/")
                                : method.getName().equals("getRequestHeaders") ? Map.of() : null);
        String page = new String(bridge.getLocalServer().shouldInterceptRequest(request).getData().readAllBytes());
        assertTrue(page, page.contains("<title>Leads</title>"));
    }

    @Test
    public void shortcutRouteReachesPageWhenItLoads() throws Exception {
        phone.step("launch #/tasks");
        assertRoute("#\\/tasks", phone.step("loaded ok"));
    }

    @Test
    public void leadLinkReachesRunningApp() throws Exception {
        assertRoute("#\\/lead\\/quote.pdf", running().step("intent dsamitra://lead/quote.pdf"));
    }

    @Test
    public void routeExtraWinsOverLink() throws Exception {
        // When an intent carries both an extra and a link, the extra's route is the one delivered.
        assertRoute("#\\/tasks", running().step("intent #/tasks dsamitra://lead/quote.pdf"));
    }

    @Test
    public void otherLinksAndEmptyExtraGiveNoRoute() throws Exception {
        // An https link, another host, and lead with no path all give no route.
        assertEquals(List.of(), running().step("intent https://lead/quote.pdf"));
        assertEquals(List.of(), phone.step("intent dsamitra://other/quote.pdf"));
        assertEquals(List.of(), phone.step("intent dsamitra://lead/"));
        // Phone's intent helper never puts an empty extra, so this one is built directly to check
        // that an empty EXTRA_ROUTE also gives nothing.
        phone.controller.newIntent(new Intent().putExtra(MainActivity.EXTRA_ROUTE, ""));
        assertEquals(List.of(), phone.step("loaded ok"));
    }

    @Test
    public void newerIntentReplacesUndeliveredRoute() throws Exception {
        phone.step("launch #/tasks");
        // The second intent arrives before the page loads. Only the newest route is delivered, and
        // the first is dropped.
        phone.step("intent #/lead/new");
        assertRoute("#\\/lead\\/new", phone.step("loaded ok"));
    }

    @Test
    public void skippedRouteStaysUntilPageAnswersOk() throws Exception {
        phone.step("launch #/tasks");
        // A skip answer leaves the route pending, so the next load sends it again. After an ok
        // answer, nothing is left to send.
        assertRoute("#\\/tasks", phone.step("loaded skip"));
        assertRoute("#\\/tasks", phone.step("loaded ok"));
        assertEquals(List.of(), phone.step("loaded ok"));
    }
}
