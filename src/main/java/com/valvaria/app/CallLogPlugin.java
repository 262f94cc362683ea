package com.valvaria.app;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.net.Uri;
import android.provider.CallLog;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;

import androidx.core.content.ContextCompat;

import com.getcapacitor.JSObject;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;
import com.getcapacitor.annotation.Permission;
import com.getcapacitor.annotation.PermissionCallback;

/**
 * CallLog plugin.
 *
 * Exposes the device Call Log (READ_CALL_LOG) to the web layer so it can look up
 * the outcome of a call, and optionally places calls directly and reports when a
 * call ends.
 *
 * READ_CALL_LOG, CALL_PHONE and READ_PHONE_STATE are runtime permissions; the log
 * is never read without an explicit grant.
 */
@CapacitorPlugin(
    name = "CallLog",
    permissions = {
        @Permission(alias = "calllog", strings = { Manifest.permission.READ_CALL_LOG }),
        @Permission(alias = "phonecall", strings = {
                Manifest.permission.CALL_PHONE,        // place a direct call
                Manifest.permission.READ_PHONE_STATE   // detect when the call ended
        })
    }
)
public class CallLogPlugin extends Plugin {

    // Call-state watching: notifies the web layer when a call ends. Only active
    // once READ_PHONE_STATE is granted and startCallWatch has been called.
    private PhoneStateListener phoneListener;
    // Starts at IDLE, so an IDLE report before any other state never counts as a call ending.
    private int lastCallState = TelephonyManager.CALL_STATE_IDLE;
    private boolean watching = false;

    @PluginMethod
    public void checkPermission(PluginCall call) {
        JSObject ret = new JSObject();
        ret.put("granted", hasPerm());
        call.resolve(ret);
    }

    @PluginMethod
    public void requestPermission(PluginCall call) {
        if (hasPerm()) {
            JSObject ret = new JSObject();
            ret.put("granted", true);
            call.resolve(ret);
            return;
        }
        requestPermissionForAlias("calllog", call, "permCallback");
    }

    @PermissionCallback
    private void permCallback(PluginCall call) {
        JSObject ret = new JSObject();
        ret.put("granted", hasPerm());
        call.resolve(ret);
    }

    /**
     * Find the most recent call logged for `number` since `sinceMs`.
     *   call: number (digits/any format), sinceMs (epoch ms)
     *   resolve: { found, number, durationSec, date (epoch ms), type (1=in 2=out 3=missed) }
     */
    @PluginMethod
    public void getLastCall(PluginCall call) {
        if (!hasPerm()) {
            call.reject("NO_PERMISSION");
            return;
        }
        String number = call.getString("number", "");
        // When sinceMs is missing it becomes 0, and the query below then covers the whole log.
        long sinceMs = call.getData().optLong("sinceMs");

        String want = normalize(number);
        Cursor cur = null;
        try {
            // Look back one minute before `sinceMs`.
            long from = Math.max(0L, sinceMs - 60 * 1000L);
            // Rows come back newest first, so the first row that matches in the loop is the most
            // recent call.
            cur = getContext().getContentResolver().query(
                    CallLog.Calls.CONTENT_URI,
                    new String[]{ CallLog.Calls.NUMBER, CallLog.Calls.DURATION, CallLog.Calls.DATE, CallLog.Calls.TYPE },
                    CallLog.Calls.DATE + " >= ?",
                    new String[]{ String.valueOf(from) },
                    CallLog.Calls.DATE + " DESC"
            );
            JSObject ret = new JSObject();
            ret.put("found", false);
            // A null cursor still resolves, with found false.
            if (cur != null) {
                // getColumnIndex returns -1 for an absent column, so each read below is guarded
                // and falls back to "" or 0.
                int iNum = cur.getColumnIndex(CallLog.Calls.NUMBER);
                int iDur = cur.getColumnIndex(CallLog.Calls.DURATION);
                int iDate = cur.getColumnIndex(CallLog.Calls.DATE);
                int iType = cur.getColumnIndex(CallLog.Calls.TYPE);
                while (cur.moveToNext()) {
                    String num = iNum >= 0 ? cur.getString(iNum) : null;
                    // An empty wanted number matches every row, so the newest entry in the window
                    // is returned.
                    if (numbersMatch(want, normalize(num))) {
                        ret.put("found", true);
                        ret.put("number", num == null ? "" : num);
                        ret.put("durationSec", iDur >= 0 ? cur.getInt(iDur) : 0);
                        ret.put("date", iDate >= 0 ? cur.getLong(iDate) : 0L);
                        ret.put("type", iType >= 0 ? cur.getInt(iType) : 0);
                        break;
                    }
                }
            }
            call.resolve(ret);
        } catch (Exception e) {
            // Any exception from the query or the cursor rejects the call. The finally block
            // closes the cursor on every path.
            call.reject("QUERY_FAILED", e);
        } finally {
            if (cur != null) cur.close();
        }
    }

    private boolean hasPerm() {
        return ContextCompat.checkSelfPermission(getContext(), Manifest.permission.READ_CALL_LOG)
                == PackageManager.PERMISSION_GRANTED;
    }

    private String normalize(String n) {
        if (n == null) return "";
        // Keeps only ASCII digits. For example, "+91 98765-43210" becomes "919876543210".
        return n.replaceAll("[^0-9]", "");
    }

    /** Match on the last 10 digits so +91xxxxxxxxxx and 0xxxxxxxxxx agree. */
    private boolean numbersMatch(String a, String b) {
        if (a.isEmpty()) return true; // no number given → first in-window entry
        if (b.isEmpty()) return false;
        // "919876543210" and "09876543210" both become "9876543210" and match. Numbers of 10
        // digits or fewer are compared whole, so "12345" matches only "12345".
        String ta = a.length() > 10 ? a.substring(a.length() - 10) : a;
        String tb = b.length() > 10 ? b.substring(b.length() - 10) : b;
        return ta.equals(tb);
    }

    // ── Place call + call-end detection ──

    private boolean hasDialPerm() {
        // Both permissions must be granted; granting only one reports false.
        return ContextCompat.checkSelfPermission(getContext(), Manifest.permission.CALL_PHONE) == PackageManager.PERMISSION_GRANTED
            && ContextCompat.checkSelfPermission(getContext(), Manifest.permission.READ_PHONE_STATE) == PackageManager.PERMISSION_GRANTED;
    }

    @PluginMethod
    public void checkDialPermission(PluginCall call) {
        JSObject ret = new JSObject();
        ret.put("granted", hasDialPerm());
        call.resolve(ret);
    }

    @PluginMethod
    public void requestDialPermission(PluginCall call) {
        if (hasDialPerm()) {
            JSObject ret = new JSObject();
            ret.put("granted", true);
            call.resolve(ret);
            return;
        }
        // The "phonecall" alias asks for CALL_PHONE and READ_PHONE_STATE together.
        requestPermissionForAlias("phonecall", call, "dialPermCallback");
    }

    @PermissionCallback
    private void dialPermCallback(PluginCall call) {
        JSObject ret = new JSObject();
        ret.put("granted", hasDialPerm());
        call.resolve(ret);
    }

    /**
     * Place the call directly via ACTION_CALL — only when the user granted
     * CALL_PHONE; rejects otherwise.
     */
    @PluginMethod
    public void placeCall(PluginCall call) {
        String number = call.getString("number", "");
        if (number == null || number.trim().isEmpty()) {
            call.reject("NO_NUMBER");
            return;
        }
        // Only CALL_PHONE is needed here, so a call can be placed even when call-end watching is
        // unavailable.
        if (ContextCompat.checkSelfPermission(getContext(), Manifest.permission.CALL_PHONE)
                != PackageManager.PERMISSION_GRANTED) {
            call.reject("NO_CALL_PERMISSION");
            return;
        }
        try {
            // Uri.encode escapes characters such as '#' or spaces that would otherwise change how
            // the tel: URI is parsed.
            Intent i = new Intent(Intent.ACTION_CALL, Uri.parse("tel:" + Uri.encode(number.trim())));
            // Needed when the context used to start the activity is not an Activity.
            i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            getContext().startActivity(i);
            JSObject ret = new JSObject();
            ret.put("placed", true);
            // Resolves once the intent is started; this says nothing about whether the call
            // connected.
            call.resolve(ret);
        } catch (Exception e) {
            call.reject("CALL_FAILED", e);
        }
    }

    /**
     * Start watching call state. Notifies the web layer (event "callEnded") the
     * moment a call ends. No-op without READ_PHONE_STATE.
     */
    @PluginMethod
    public void startCallWatch(PluginCall call) {
        // A missing permission resolves with watching false rather than rejecting.
        if (ContextCompat.checkSelfPermission(getContext(), Manifest.permission.READ_PHONE_STATE)
                != PackageManager.PERMISSION_GRANTED) {
            JSObject ret = new JSObject();
            ret.put("watching", false);
            call.resolve(ret);
            return;
        }
        if (getActivity() == null) {
            JSObject ret = new JSObject();
            ret.put("watching", false);
            call.resolve(ret);
            return;
        }
        // The listener is created on the main thread, whose Looper delivers its callbacks, and the
        // call resolves from there.
        getActivity().runOnUiThread(() -> {
            try {
                TelephonyManager tm = (TelephonyManager) getContext().getSystemService(Context.TELEPHONY_SERVICE);
                if (tm != null) {
                    // One listener instance is kept across start/stop cycles, so repeated starts
                    // re-register the same object instead of adding another.
                    if (phoneListener == null) {
                        phoneListener = new PhoneStateListener() {
                            @Override
                            public void onCallStateChanged(int state, String incomingNumber) {
                                // Any non-idle -> IDLE transition means a call just ended.
                                if (state == TelephonyManager.CALL_STATE_IDLE
                                        && lastCallState != TelephonyManager.CALL_STATE_IDLE
                                        && watching) {
                                    notifyListeners("callEnded", new JSObject());
                                }
                                // The state is recorded even while not watching, so lastCallState
                                // always tracks the last reported state.
                                lastCallState = state;
                            }
                        };
                    }
                    // Reset so a non-idle state left over from an earlier watch can't make the
                    // first IDLE look like a call end.
                    lastCallState = TelephonyManager.CALL_STATE_IDLE;
                    tm.listen(phoneListener, PhoneStateListener.LISTEN_CALL_STATE);
                    watching = true;
                }
            } catch (Exception ignored) { /* watch stays off */ }
            JSObject ret = new JSObject();
            // If tm is null or listen throws, this reports whatever value watching already had.
            ret.put("watching", watching);
            call.resolve(ret);
        });
    }

    @PluginMethod
    public void stopCallWatch(PluginCall call) {
        // Cleared synchronously. Unregistering is posted to the UI thread and runs later; with no
        // Activity the listener stays registered but sends nothing.
        watching = false;
        if (getActivity() != null) {
            getActivity().runOnUiThread(() -> {
                try {
                    TelephonyManager tm = (TelephonyManager) getContext().getSystemService(Context.TELEPHONY_SERVICE);
                    if (tm != null && phoneListener != null) tm.listen(phoneListener, PhoneStateListener.LISTEN_NONE);
                } catch (Exception ignored) {}
            });
        }
        call.resolve();
    }

    @Override
    protected void handleOnDestroy() {
        // The watch ends with the activity, so the telephony service keeps no listener to this plugin.
        watching = false;
        TelephonyManager tm = (TelephonyManager) getContext().getSystemService(Context.TELEPHONY_SERVICE);
        if (tm != null && phoneListener != null) tm.listen(phoneListener, PhoneStateListener.LISTEN_NONE);
    }
}
