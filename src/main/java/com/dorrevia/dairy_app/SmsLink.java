/*
 * Sends SMS behind a runtime-permission gate and reports the outcome once through the result
 * callback. ensure requests SEND_SMS and READ_PHONE_STATE only if one is missing, parks the
 * continuation in pending, and onPermissionResult runs it when it gets REQ. send splits the text,
 * registers a receiver on an action unique to this send, gives each part a PendingIntent, and
 * sends all parts in one multipart call. The finish path is guarded by the done flag, unregisters
 * the receiver and replies. It runs when every part has reported, when the send call throws, or
 * from a delayed post on the main handler.
 */
package com.dorrevia.dairy_app;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.telephony.SmsManager;
import android.telephony.SubscriptionInfo;
import android.telephony.SubscriptionManager;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import unnamed.BoolHolder;
import unnamed.MethodCall;
import unnamed.DefaultMarker;
import unnamed.EmptyValues;
import unnamed.IntHolder;
import unnamed.ListFactory;
import unnamed.MapBuilders;
import unnamed.NotificationBuilders;
import unnamed.NumberRange;
import unnamed.ObjectHolder;
import unnamed.PermissionCallback;
import unnamed.RangeIterator;
import unnamed.ResultCallback;
import unnamed.SendFinish;
import unnamed.Sizes;
import unnamed.Strings;
import unnamed.SwitchCallback;
import unnamed.SwitchRunnable;
import unnamed.TextChecks;
import unnamed.Texts;
import unnamed.ValueCallback;
import unnamed.Pair;
import unnamed.Unit;

/**
 * Native SMS via {@link SmsManager}: sends from a chosen SIM on multi-SIM phones,
 * reports the sent result of every message part, and long messages go out as one
 * multipart call.
 */
public final class SmsLink {

    /**
     * This request code is passed to requestPermissions. onPermissionResult ignores every other
     * code.
     */
    public static final int REQ = 7002;

    public static final Companion Companion = new Companion(null);
    private final Activity act;

    /**
     * Only one continuation is held. A second ensure that must prompt before the first dialog is
     * answered replaces it.
     */
    private ValueCallback pending;

    /**
     * Bound to the main looper, so the delayed timeout runs on the UI thread.
     */
    private final Handler main = new Handler(Looper.getMainLooper());

    public SmsLink(Activity act) {
        act.getClass();
        this.act = act;
    }

    public void onPermissionResult(int code) {
        if (code != REQ) return;
        ValueCallback cb = pending;
        // The field is cleared before the call, so each stored continuation runs at most once.
        pending = null;
        // The answer depends only on SEND_SMS. If READ_PHONE_STATE alone is denied, the
        // continuation still gets true.
        if (cb != null) cb.invoke(granted("android.permission.SEND_SMS"));
    }

    private boolean granted(String perm) {
        return act.checkSelfPermission(perm) == PackageManager.PERMISSION_GRANTED;
    }

    public void handle(MethodCall call, ResultCallback result) {
        call.getClass(); result.getClass();
        switch (call.method) {
            case "permission":
                ensure(new SwitchCallback(3, result));
                return;
            case "sims":
                result.success(sims());
                return;
            case "send": {
                String phone = call.argument("phone");
                String text = call.argument("text");
                Integer subId = call.argument("subId");
                // -1 means no SIM was chosen, and manager then uses the default subscription.
                int sub = subId != null ? subId.intValue() : -1;
                // A blank phone number or empty text fails with ARGS before any permission prompt.
                if (phone == null || TextChecks.isBlank(phone) || text == null || text.length() == 0) {
                    result.error("ARGS", "phone/text", null);
                    return;
                }
                ensure(given -> {
                    // Sending runs only after permission is confirmed. Otherwise the reply is a
                    // NO_PERMISSION error.
                    if (((Boolean) given).booleanValue()) send(phone, text, sub, result);
                    else result.error("NO_PERMISSION", "SMS भेजने की अनुमति नहीं दी", null);
                    return Unit.INSTANCE;
                });
                return;
            }
            default:
                // Unknown methods reply notImplemented on the channel.
                result.notImplemented();
        }
    }

    // Entry points for the permission, timeout and completion callbacks.
    public static Unit permissionReply(ResultCallback result, boolean given) {
        return replyWith(result, given);
    }

    public static void finishSend(SendFinish finish) {
        runFinish(finish);
    }

    public static Unit sendDone(BoolHolder done, SmsLink link, ObjectHolder rcv, ObjectHolder failure,
                               ResultCallback result) {
        return onSendDone(done, link, rcv, failure, result);
    }

    /**
     * Returns Unit so it fits the callback signatures used above.
     */
    private static final Unit replyWith(ResultCallback result, boolean given) {
        result.success(given);
        return Unit.INSTANCE;
    }

    /**
     * If both permissions are already held, the continuation runs at once with true and no dialog
     * is shown. Otherwise only the missing ones are requested.
     */
    private final void ensure(ValueCallback then) {
        List<String> needed = ListFactory.of(
                new String[]{"android.permission.SEND_SMS", "android.permission.READ_PHONE_STATE"});
        ArrayList<String> missing = new ArrayList<>();
        for (String perm : needed) {
            if (!granted(perm)) missing.add(perm);
        }
        if (missing.isEmpty()) {
            then.invoke(Boolean.TRUE);
            return;
        }
        pending = then;
        act.requestPermissions(missing.toArray(new String[0]), REQ);
    }

    /**
     * From Android 12 (API S) the manager comes from getSystemService and is narrowed with
     * createForSubscriptionId. Older versions use the static factories. If the manager is null,
     * getClass throws, and send turns that into a NO_SIM error.
     */
    private SmsManager manager(int subId) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            SmsManager sm = act.getSystemService(SmsManager.class);
            if (subId >= 0) sm = sm.createForSubscriptionId(subId);
            sm.getClass();
            return sm;
        }
        SmsManager sm;
        if (subId >= 0) sm = SmsManager.getSmsManagerForSubscriptionId(subId);
        else sm = SmsManager.getDefault();
        sm.getClass();
        return sm;
    }

    private void send(String phone, String text, int subId, ResultCallback result) {
        SmsManager sm;
        try {
            sm = manager(subId);
        } catch (Exception e) {
            result.error("NO_SIM", "SIM नहीं मिला", null);
            return;
        }
        // Text longer than one SMS comes back as several parts. They are all sent together and
        // each one reports separately.
        ArrayList<String> parts = sm.divideMessage(text);
        // The random suffix makes the action unique to this send, so sent-broadcasts from another
        // send do not reach this receiver.
        String action = "com.dorrevia.SMS_SENT." + UUID.randomUUID();
        IntHolder left = new IntHolder();
        // The counter starts at the part count. For example, with 3 parts the third broadcast
        // brings it to 0 and triggers finish.
        left.value = parts.size();
        ObjectHolder failure = new ObjectHolder();
        ObjectHolder rcv = new ObjectHolder();
        BoolHolder done = new BoolHolder();
        SendFinish finish = new SendFinish(done, this, rcv, failure, result);
        // Counts down the sent result of every part and keeps the first failure.
        BroadcastReceiver receiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context ctx, Intent intent) {
                // Only the first failure is kept, but failed parts still count down.
                if (getResultCode() != Activity.RESULT_OK && failure.value == null) {
                    int code = getResultCode();
                    // Three radio errors map to fixed names, and any other code becomes "FAILED_"
                    // plus the number. For example, the generic failure code 1 gives "FAILED_1".
                    failure.value = code != SmsManager.RESULT_ERROR_RADIO_OFF
                            ? (code != SmsManager.RESULT_ERROR_NULL_PDU
                                ? (code != SmsManager.RESULT_ERROR_NO_SERVICE ? Texts.concatInt("FAILED_", getResultCode()) : "NO_SERVICE")
                                : "NULL_PDU")
                            : "RADIO_OFF";
                }
                left.value--;
                if (left.value <= 0) finish.invoke();
            }
        };
        // Stored so the finish path can unregister the same receiver.
        rcv.value = receiver;
        // On Android 13 (API Tiramisu) and later, registration goes through the
        // NotificationBuilders helper instead of the plain call.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            NotificationBuilders.registerReceiver(act, receiver, new IntentFilter(action));
        } else {
            act.registerReceiver(receiver, new IntentFilter(action));
        }
        // The range runs from 0 to size-1 in steps of 1, one index per part. For example, 2 parts
        // give indices 0 and 1.
        NumberRange nRange = new NumberRange(0, parts.size() - 1, 1);
        ArrayList<PendingIntent> pis = new ArrayList<>(Sizes.estimate(nRange));
        Iterator<Integer> it = nRange.iterator();
        while (true) {
            RangeIterator cursor = (RangeIterator) it;
            if (cursor.hasMore) {
                int i = cursor.nextInt();
                // Adding the index to the action's hash gives each part a distinct request code,
                // so the PendingIntents are not merged. The intent is limited to this app's
                // package and is immutable.
                pis.add(PendingIntent.getBroadcast(act, action.hashCode() + i,
                        new Intent(action).setPackage(act.getPackageName()),
                        PendingIntent.FLAG_IMMUTABLE));
            } else {
                ArrayList<PendingIntent> intents = new ArrayList<>(pis);
                try {
                    sm.sendMultipartTextMessage(phone, null, parts, intents, null);
                } catch (Exception e) {
                    // The key names the exception class, for example "SEND_SecurityException".
                    // finish replies at once, and no timeout is posted.
                    failure.value = "SEND_" + e.getClass().getSimpleName();
                    finish.invoke();
                    return;
                }
                // Completes the send after 30 s unless every part has already reported.
                main.postDelayed(new SwitchRunnable(15, finish), 30000L);
                return;
            }
        }
    }

    /**
     * The done flag makes finishing idempotent. Whichever of completion, send failure or timeout
     * comes first replies, and later calls do nothing. Errors while unregistering, for example
     * from a receiver that is already gone, are swallowed so the reply still goes out.
     */
    private static final Unit onSendDone(BoolHolder done, SmsLink link, ObjectHolder rcv, ObjectHolder failure,
                                         ResultCallback result) {
        if (!done.value) {
            done.value = true;
            try {
                Context context = link.act;
                Object receiver = rcv.value;
                if (receiver == null) {
                    Strings.throwUninitialized("rcv");
                    throw null;
                }
                context.unregisterReceiver((BroadcastReceiver) receiver);
            } catch (Exception ignored) {
            }
            String failError = (String) failure.value;
            if (failError == null) {
                // "OK" means no part reported a failure. This includes finishing before every part
                // has reported.
                result.success("OK");
            } else {
                // The error code is the failure key, for example "NO_SERVICE", and the same key is
                // also put into the message.
                result.error(failError, Texts.concat("SMS नहीं गया (", failError, ")"), null);
            }
        }
        return Unit.INSTANCE;
    }

    private static final void runFinish(PermissionCallback finish) {
        finish.invoke();
    }

    private final List<Map<String, Object>> sims() {
        // Without READ_PHONE_STATE the list is empty, the same as when the subscription service
        // throws SecurityException.
        if (!granted("android.permission.READ_PHONE_STATE")) return EmptyValues.EMPTY_LIST;
        try {
            SubscriptionManager svc = act.getSystemService(SubscriptionManager.class);
            Iterable<SubscriptionInfo> infos;
            if (svc == null || (infos = svc.getActiveSubscriptionInfoList()) == null) {
                infos = EmptyValues.EMPTY_LIST;
            }
            ArrayList<Map<String, Object>> out = new ArrayList<>(Sizes.estimate(infos));
            // One map per active subscription. slot is 1-based, so hardware slot index 0 is
            // reported as 1, and a missing carrier name becomes an empty string.
            for (SubscriptionInfo s : infos) {
                String name = "";
                CharSequence carrier = s.getCarrierName();
                if (carrier != null) name = carrier.toString();
                Pair[] entries = new Pair[3];
                entries[0] = new Pair("id", s.getSubscriptionId());
                entries[1] = new Pair("slot", s.getSimSlotIndex() + 1);
                entries[2] = new Pair("name", name);
                out.add(MapBuilders.mapOf(entries));
            }
            return out;
        } catch (SecurityException e) {
            return EmptyValues.EMPTY_LIST;
        }
    }

    /** Companion object for {@link SmsLink}. */
    public static final class Companion {
        private Companion() {
        }

        public Companion(DefaultMarker $constructor_marker) {
            this();
        }
    }
}
