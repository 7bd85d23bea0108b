/*
 * Drives the sms channel: asking for SEND_SMS and READ_PHONE_STATE, listing active SIMs, and
 * sending text as one multipart message from a chosen subscription. A send reply waits for each
 * part's sent result. answer replays the last permission request with results read from what the
 * test has already granted, so granting before answering plays a user who says yes.
 */
package com.dorrevia.dairy_app;

import static android.Manifest.permission.READ_PHONE_STATE;
import static android.Manifest.permission.SEND_SMS;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.telephony.SmsManager;
import android.telephony.SubscriptionManager;
import java.time.Duration;
import java.util.*;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity.PermissionsRequest;
import org.robolectric.shadows.ShadowSubscriptionManager.SubscriptionInfoBuilder;

@RunWith(RobolectricTestRunner.class)
public class SmsTest {
    private MainActivity act;

    @Before
    public void launch() {
        act = Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    private AppStart.Reply call(String method, Object args) {
        return AppStart.call(act, "sms", method, args);
    }

    private void grant(String... perms) {
        shadowOf(act.getApplication()).grantPermissions(perms);
    }

    /**
     * The request must use SmsLink.REQ and ask for exactly these permissions, in this order. Each
     * result comes from checkSelfPermission.
     */
    private void answer(String... perms) {
        PermissionsRequest req = shadowOf(act).getLastRequestedPermission();
        assertEquals(SmsLink.REQ, req.requestCode);
        assertArrayEquals(perms, req.requestedPermissions);
        int[] grants = new int[perms.length];
        for (int i = 0; i < perms.length; i++) grants[i] = act.checkSelfPermission(perms[i]);
        act.onRequestPermissionsResult(SmsLink.REQ, perms, grants);
    }

    /**
     * Subscription 3 is the subId that send passes, so this manager's shadow records what the app
     * sent.
     */
    private SmsManager sim3() {
        return act.getSystemService(SmsManager.class).createForSubscriptionId(3);
    }

    /** Sends from SIM 3 and fires each part's sent result with codes. */
    private AppStart.Reply send(String text, int... codes) throws Exception {
        var r = call("send", Map.of("phone", "+919800000000", "text", text, "subId", 3));
        // There must be one sent intent per expected code. The reply stays pending (kind null)
        // until every part has reported.
        var sent = shadowOf(sim3()).getLastSentMultipartTextMessageParams().getSentIntents();
        assertEquals(codes.length, sent.size());
        for (int i = 0; i < codes.length; i++) {
            assertNull(r.kind);
            // Delivers the code to the app's pending intent, and idling lets its receiver run.
            sent.get(i).send(codes[i]);
            shadowOf(Looper.getMainLooper()).idle();
        }
        return r;
    }

    @Test
    public void permissionAsksForWhatIsMissingAndRepliesTheAnswer() {
        var denied = call("permission", null);
        // Nothing is held yet, so both permissions are asked for, and the denial gives false.
        answer(SEND_SMS, READ_PHONE_STATE);
        assertEquals(false, denied.value);
        grant(READ_PHONE_STATE);
        launch(); // an Activity takes one permission request at a time
        var given = call("permission", null);
        // READ_PHONE_STATE is already held, so only SEND_SMS is requested.
        grant(SEND_SMS);
        answer(SEND_SMS);
        assertEquals(true, given.value);
        var last = shadowOf(act).getLastRequestedPermission();
        assertEquals(true, call("permission", null).value);
        // With both permissions held, the call answers true without making a new request.
        assertSame(last, shadowOf(act).getLastRequestedPermission());
    }

    @Test
    public void simsListActiveSubscriptionsOnlyWithPhoneState() {
        shadowOf(act.getSystemService(SubscriptionManager.class)).setActiveSubscriptionInfos(
                SubscriptionInfoBuilder.newBuilder().setId(3).setSimSlotIndex(1).setCarrierName("Jio").buildSubscriptionInfo());
        // Without READ_PHONE_STATE the SIM list is empty rather than an error.
        assertEquals(List.of(), call("sims", null).value);
        grant(READ_PHONE_STATE);
        // The slot is one-based: slot index 1 is reported as slot 2, while the id and carrier name
        // pass through unchanged.
        assertEquals(List.of(Map.of("id", 3, "slot", 2, "name", "Jio")), call("sims", null).value);
    }

    @Test
    public void sendIsOneMultipartCallFromTheSimAndOkOnceAllPartsAreSent() throws Exception {
        grant(SEND_SMS, READ_PHONE_STATE);
        // The sentence is 34 characters repeated 12 times, 408 in all, which the manager splits
        // into three parts.
        String text = "Milk 12.5 L, fat 4.1, rate 38.20. ".repeat(12);
        int ok = Activity.RESULT_OK;
        assertEquals("success OK", send(text, ok, ok, ok).toString());
        var p = shadowOf(sim3()).getLastSentMultipartTextMessageParams();
        assertEquals("+919800000000", p.getDestinationAddress());
        assertEquals(text, String.join("", p.getParts()));
    }

    @Test
    public void sendRules() throws Exception {
        // A blank phone or an empty text is rejected with ARGS before any permission is requested.
        assertEquals("ARGS", call("send", Map.of("phone", " ", "text", "hi")).code);
        assertEquals("ARGS", call("send", Map.of("phone", "1", "text", "")).code);
        assertNull(shadowOf(act).getLastRequestedPermission());
        var denied = call("send", Map.of("phone", "1", "text", "hi"));
        answer(SEND_SMS, READ_PHONE_STATE);
        assertEquals("NO_PERMISSION", denied.code);

        grant(SEND_SMS, READ_PHONE_STATE);
        // These are SmsManager result codes: 2, 3 and 4 map to their names, and 1 maps to
        // FAILED_1. Each 200-character text makes two parts. The reply waits until both parts
        // report, then carries the first part's failure.
        int[] codes = {2, 3, 4, 1};
        String[] names = {"RADIO_OFF", "NULL_PDU", "NO_SERVICE", "FAILED_1"};
        for (int i = 0; i < codes.length; i++) assertEquals(names[i], send("x".repeat(200), codes[i], 5).code);
        // The 30 s timeout must not reply again (Reply would throw).
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(31));
    }
}
