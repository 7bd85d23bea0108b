package com.dorrevia.dairy_app;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import org.json.JSONArray;
import org.json.JSONObject;
import org.json.JSONTokener;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import unnamed.ResultCallback;

/**
 * The start: launches MainActivity under Robolectric (the phone) and, playing the Dart side
 * through the engine stand-in, sends each call of the file named by -Dcalls, one a line:
 * {@code channel method {JSON arguments}}. Prints each reply and each machine event.
 * Run it as the README says; the plain test run leaves it out.
 */
@RunWith(RobolectricTestRunner.class)
public class AppStart {

    static final String CHANNEL = "com.dorrevia.dairy_app/";

    /** The reply to one call, as the Dart side gets it. */
    public static final class Reply implements ResultCallback {
        public String kind;
        public Object value;
        public String code;
        public String message;

        @Override
        public void success(Object result) {
            answer("success", result, null, null);
        }

        @Override
        public void error(String code, String message, Object details) {
            answer("error", null, code, message);
        }

        @Override
        public void notImplemented() {
            answer("notImplemented", null, null, null);
        }

        private void answer(String kind, Object value, String code, String message) {
            if (this.kind != null) throw new IllegalStateException("second reply: " + kind + " after " + this);
            this.kind = kind;
            this.value = value;
            this.code = code;
            this.message = message;
        }

        @Override
        public String toString() {
            if ("success".equals(kind)) return "success " + show(value);
            return "error".equals(kind) ? "error " + code + " " + message : String.valueOf(kind);
        }
    }

    /** Sends one call as Dart does; a short channel name stands for the app's own channel. */
    public static Reply call(MainActivity activity, String channel, String method, Object arguments) {
        Reply reply = new Reply();
        activity.getFlutterEngine().messenger.invokeMethod(
                channel.contains("/") ? channel : CHANNEL + channel, method, arguments, reply);
        return reply;
    }

    /** Lets the main looper and the app's background work run until the reply is in (10 s at most). */
    public static Reply await(Reply reply) throws InterruptedException {
        for (int i = 0; i < 1000 && reply.kind == null; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            if (reply.kind == null) Thread.sleep(10);
        }
        return reply;
    }

    @Test
    public void run() throws Exception {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        activity.getFlutterEngine().messenger.listen(CHANNEL + "machine_events", null,
                event -> System.out.println("event " + show(event)));
        for (String line : Files.readAllLines(Paths.get(System.getProperty("calls")))) {
            String[] parts = line.trim().split("\\s+", 3);
            if (parts.length < 2 || parts[0].startsWith("#")) continue;
            Object arguments = parts.length > 2 ? fromJson(new JSONTokener(parts[2]).nextValue()) : null;
            Reply reply = await(call(activity, parts[0], parts[1], arguments));
            System.out.println(line.trim() + " -> " + (reply.kind != null ? reply : "no reply"));
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** JSON as Dart sends it: objects as maps, an array of numbers as byte[] (a Uint8List). */
    static Object fromJson(Object json) throws Exception {
        if (json instanceof JSONObject) {
            Map<String, Object> map = new LinkedHashMap<>();
            for (Iterator<String> keys = ((JSONObject) json).keys(); keys.hasNext(); ) {
                String key = keys.next();
                map.put(key, fromJson(((JSONObject) json).get(key)));
            }
            return map;
        }
        if (json instanceof JSONArray) {
            JSONArray array = (JSONArray) json;
            List<Object> list = new ArrayList<>();
            boolean numbers = true;
            for (int i = 0; i < array.length(); i++) {
                list.add(fromJson(array.get(i)));
                numbers &= array.get(i) instanceof Integer;
            }
            if (!numbers || list.isEmpty()) return list;
            byte[] bytes = new byte[list.size()];
            for (int i = 0; i < bytes.length; i++) bytes[i] = (byte) (int) (Integer) list.get(i);
            return bytes;
        }
        return json == JSONObject.NULL ? null : json;
    }

    static String show(Object value) {
        return value instanceof byte[] ? Arrays.toString((byte[]) value)
                : value instanceof Map ? showMap((Map<?, ?>) value) : String.valueOf(value);
    }

    private static String showMap(Map<?, ?> map) {
        StringBuilder out = new StringBuilder("{");
        for (Map.Entry<?, ?> entry : map.entrySet()) {
            if (out.length() > 1) out.append(", ");
            out.append(entry.getKey()).append('=').append(show(entry.getValue()));
        }
        return out.append('}').toString();
    }
}
