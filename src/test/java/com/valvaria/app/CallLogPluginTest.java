/*
 * Checks the CallLog plugin end to end by playing Phone steps. Each test launches the app and
 * loads its page, then grants permissions, adds call-log rows or call states, and calls plugin
 * methods the way the page would. reply turns the one script the app sends back into that call's
 * data or error. lastCall builds a getLastCall request from a number and an optional sinceMs. A
 * permission prompt is answered in its own answer step, so the reply to a request arrives with
 * that step and not with the request.
 */
package com.valvaria.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class CallLogPluginTest {

    /**
     * Base time in milliseconds; rows are dated as offsets from it, so only the differences matter
     * to the tests.
     */
    private static final long SINCE = 1765870000000L;
    private final Phone phone = new Phone();

    @Before
    public void launch() throws Exception {
        // Every test starts with the app launched and its page finished loading, so plugin
        // messages have a bridge and a web view to pass through.
        phone.step("launch");
        phone.step("loaded");
    }

    /** The data of the page's one reply to the step, or its error when the call was rejected. */
    private JSONObject reply(String step) throws Exception {
        List<String> out = phone.step(step);
        // Exactly one output line is required, so a stray prompt, intent or second script fails
        // the test here.
        assertEquals(out.toString(), 1, out.size());
        String js = out.get(0);
        assertTrue(js, js.startsWith("js window.Capacitor.fromNative("));
        // The text between the first opening parenthesis and the last character, which is the
        // closing one, is the JSON result object.
        JSONObject reply = new JSONObject(js.substring(js.indexOf('(') + 1, js.length() - 1));
        return reply.getBoolean("success") ? reply.optJSONObject("data") : reply.getJSONObject("error");
    }

    private JSONObject lastCall(String number, Long sinceMs) throws Exception {
        // putOpt leaves sinceMs out when it is null, so the request then carries only the number.
        return reply("call getLastCall " + new JSONObject().put("number", number).putOpt("sinceMs", sinceMs));
    }

    @Test
    public void callLogPermissionIsAskedAndAnswered() throws Exception {
        assertFalse(reply("call checkPermission").getBoolean("granted"));
        // The prompt alone yields no reply script, only the ask line; the granted answer comes
        // with the next step.
        assertEquals(List.of("ask android.permission.READ_CALL_LOG"), phone.step("call requestPermission"));
        assertTrue(reply("answer grant").getBoolean("granted"));
        // reply demands a single output line, so this also proves that a second request answers at
        // once without asking again.
        assertTrue(reply("call requestPermission").getBoolean("granted"));
    }

    @Test
    public void deniedPromptAnswersNotGranted() throws Exception {
        phone.step("call requestPermission");
        assertFalse(reply("answer deny").getBoolean("granted"));
    }

    @Test
    public void lastCallIsNewestMatchingRow() throws Exception {
        phone.step("grant READ_CALL_LOG");
        // Two rows share the number: the one at +9000 is newer than the one at +5000 and wins,
        // though it is shorter. The +9500 row is newer still but belongs to another number.
        phone.step("calllog 09876543210 42 " + (SINCE + 5000) + " 2");
        phone.step("calllog 09876543210 7 " + (SINCE + 9000) + " 3");
        phone.step("calllog 01234567890 60 " + (SINCE + 9500) + " 1");
        assertEquals("{\"found\":true,\"number\":\"09876543210\",\"durationSec\":7,\"date\":" + (SINCE + 9000) + ",\"type\":3}",
                lastCall("09876543210", SINCE).toString());
    }

    @Test
    public void numbersMatchOnTheirLastTenDigits() throws Exception {
        phone.step("grant READ_CALL_LOG");
        // Both sides reduce to their last ten digits: +91-98765-43210 has the digits 919876543210,
        // giving 9876543210, the same as 09876543210.
        phone.step("calllog +91-98765-43210 42 " + SINCE + " 2");
        phone.step("calllog 012345 5 " + SINCE + " 2");
        assertEquals("+91-98765-43210", lastCall("09876543210", null).getString("number"));
        // 012345 is shorter than ten digits and is kept whole, so 12345 does not match it, while
        // 012345 does.
        assertFalse(lastCall("12345", null).getBoolean("found"));
        assertEquals("012345", lastCall("012345", null).getString("number"));
    }

    @Test
    public void searchStartsOneMinuteBeforeSinceMs() throws Exception {
        phone.step("grant READ_CALL_LOG");
        // The window opens at SINCE - 60000. A row at -61000 falls outside it, and a row at -59000
        // falls inside. A null sinceMs searches every row.
        phone.step("calllog 09876543210 42 " + (SINCE - 61000) + " 2");
        assertFalse(lastCall("09876543210", SINCE).getBoolean("found"));
        assertTrue(lastCall("09876543210", null).getBoolean("found"));
        phone.step("calllog 09876543210 42 " + (SINCE - 59000) + " 2");
        assertEquals(SINCE - 59000, lastCall("09876543210", SINCE).getLong("date"));
    }

    @Test
    public void callsWithoutPermissionOrNumberAreRejected() throws Exception {
        assertEquals("NO_PERMISSION", lastCall("09876543210", null).getString("message"));
        // No dial permission is granted yet either, so the blank number is checked first and
        // yields NO_NUMBER rather than NO_CALL_PERMISSION.
        assertEquals("NO_NUMBER", reply("call placeCall {\"number\":\" \"}").getString("message"));
        assertEquals("NO_CALL_PERMISSION", reply("call placeCall {\"number\":\"09876543210\"}").getString("message"));
    }

    @Test
    public void dialPermissionIsAskedAndAnswered() throws Exception {
        assertFalse(reply("call checkDialPermission").getBoolean("granted"));
        // Both dial permissions are asked in one prompt, and one grant answer covers both.
        assertEquals(List.of("ask android.permission.CALL_PHONE android.permission.READ_PHONE_STATE"),
                phone.step("call requestDialPermission"));
        assertTrue(reply("answer grant").getBoolean("granted"));
    }

    @Test
    public void dialPermissionNeedsBothPermissions() throws Exception {
        phone.step("grant CALL_PHONE");
        assertFalse(reply("call checkDialPermission").getBoolean("granted"));
        phone.step("grant READ_PHONE_STATE");
        assertTrue(reply("call checkDialPermission").getBoolean("granted"));
    }

    @Test
    public void placeCallStartsTheCall() throws Exception {
        phone.step("grant CALL_PHONE");
        // The reply comes first, then the started activity. The tel URI carries the number
        // percent-encoded: + becomes %2B and spaces become %20.
        List<String> out = phone.step("call placeCall {\"number\":\"+91 98765 43210\"}");
        assertTrue(out.get(0), out.get(0).contains("\"data\":{\"placed\":true}"));
        assertEquals("start android.intent.action.CALL tel:%2B91%2098765%2043210", out.get(1));
    }

    @Test
    public void callEndIsSentWhileWatching() throws Exception {
        phone.step("grant READ_PHONE_STATE");
        phone.step("listen callEnded");
        assertTrue(reply("call startCallWatch").getBoolean("watching"));
        // Going off hook from idle sends nothing; only the later return to IDLE fires callEnded,
        // with empty data.
        assertEquals(List.of(), phone.step("callstate OFFHOOK"));
        assertEquals("{}", reply("callstate IDLE").toString());
        phone.step("call stopCallWatch");
        // After stopCallWatch, the same off-hook-to-idle sequence produces no output.
        phone.step("callstate OFFHOOK");
        assertEquals(List.of(), phone.step("callstate IDLE"));
    }

    @Test
    public void onlyNonIdleToIdleEndsACall() throws Exception {
        phone.step("listen callEnded");
        // Without READ_PHONE_STATE, the watch does not start and answers watching false.
        assertFalse(reply("call startCallWatch").getBoolean("watching"));
        phone.step("grant READ_PHONE_STATE");
        phone.step("call startCallWatch");
        // The call state is already idle here, so IDLE again is not an end. RINGING followed by
        // IDLE is one, and it yields a single event.
        assertEquals(List.of(), phone.step("callstate IDLE"));
        phone.step("callstate RINGING");
        assertEquals(1, phone.step("callstate IDLE").size());
    }
}
