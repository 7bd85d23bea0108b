/*
 * Drives the machine channel, which links a role such as M or W to a serial device over USB or
 * Bluetooth, against Robolectric shadows. The Usb shadow records the connection the app opens and
 * its pending permission intent, so tests can feed bytes in, read bytes out and answer the prompt.
 * The Bt shadow can make connect fail and records close. Each test launches the activity and
 * subscribes to the machine_events channel, and the messages it receives (bytes read, or a closed
 * state per role) collect in events.
 */
package com.dorrevia.dairy_app;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.PendingIntent;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothSocket;
import android.content.Intent;
import android.hardware.usb.IUsbSerialReader;
import android.hardware.usb.UsbConfiguration;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;
import android.hardware.usb.UsbManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowBluetoothSocket;
import org.robolectric.shadows.ShadowUsbManager;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = {MachineTest.Usb.class, MachineTest.Bt.class})
public class MachineTest {

    /** Keeps the app's USB connection and its permission request, as the system would see them. */
    @Implements(UsbManager.class)
    public static class Usb extends ShadowUsbManager {
        /**
         * Static, so it holds the last connection opened in any test; each test reads it only
         * after its own connectUsb has replaced it.
         */
        static UsbDeviceConnection conn;
        /**
         * The app's permission request is captured here instead of prompting. A test fires it by
         * hand with the granted extra to play the user's answer.
         */
        static PendingIntent asked;

        @Implementation
        protected UsbDeviceConnection openDevice(UsbDevice d) {
            return conn = super.openDevice(d);
        }

        @Implementation
        protected void requestPermission(UsbDevice d, PendingIntent pi) {
            asked = pi;
        }
    }

    /** A Bluetooth socket whose connect fails, as to a machine that is off, and that tells whether it was closed. */
    @Implements(BluetoothSocket.class)
    public static class Bt extends ShadowBluetoothSocket {
        /**
         * Set per socket instance through Shadow.extract. When unreachable is set, connect throws;
         * closed records whether the app closed the socket after that failure.
         */
        boolean unreachable, closed;

        @Implementation
        protected void connect() throws IOException {
            if (unreachable) throw new IOException("unreachable");
            super.connect();
        }

        @Implementation
        protected void close() throws IOException {
            closed = true;
            super.close();
        }
    }

    // DEV is the device name, and it is also the id passed to connectUsb. ADDR is a well-formed
    // Bluetooth address.
    static final String DEV = "/dev/bus/usb/001/002", ADDR = "00:11:22:33:44:55";
    // Messages are appended as the main looper delivers them, so events(n) must idle that looper
    // before counting.
    final List<Object> events = new ArrayList<>();
    ActivityController<MainActivity> controller;
    MainActivity activity;
    UsbManager usb;
    BluetoothAdapter bt;

    @Before
    public void start() {
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        activity = controller.get();
        usb = activity.getSystemService(UsbManager.class);
        bt = activity.getSystemService(BluetoothManager.class).getAdapter();
        // Subscribes on AppStart.CHANNEL plus "machine_events", and every message is added to
        // events.
        activity.getFlutterEngine().messenger.listen(AppStart.CHANNEL + "machine_events", null, events::add);
    }

    // kv alternates keys and values; for example send("write", "role", "M", "bytes", b) builds
    // {role=M, bytes=b}. With no pairs the arguments are an empty map, not null.
    private AppStart.Reply send(String method, Object... kv) {
        Map<String, Object> args = new HashMap<>();
        for (int i = 0; i < kv.length; i += 2) args.put((String) kv[i], kv[i + 1]);
        return AppStart.call(activity, "machine", method, args);
    }

    // Collapses a reply so assertions read as strings: an error gives its code (such as "ARGS"),
    // and anything else gives its text (such as "success null").
    private String call(String method, Object... kv) throws Exception {
        AppStart.Reply r = AppStart.await(send(method, kv));
        return "error".equals(r.kind) ? r.code : r.toString();
    }

    /** A CDC-ACM-like device: one interface with bulk IN (max packet 8) and bulk OUT. */
    private UsbDevice attach(String name, String maker, String product, boolean granted) {
        UsbInterface data = new UsbInterface(0, 0, null, 10, 0, 0);
        data.setEndpoints(new UsbEndpoint[]{new UsbEndpoint(0x81, 2, 8, 0), new UsbEndpoint(0x02, 2, 8, 0)});
        UsbConfiguration config = new UsbConfiguration(1, null, 0, 50);
        config.setInterfaces(new UsbInterface[]{data});
        // With maker and product null, listUsb falls back to the vendor and product ids given
        // here, producing "USB 1234:5678".
        UsbDevice device = new UsbDevice.Builder(name, 1234, 5678, 2, 0, 0, maker, product, "1",
                new UsbConfiguration[]{config}, null, false, false, false, false, false)
                .build(new IUsbSerialReader.Default());
        // granted decides whether connectUsb can open the device at once or has to ask for
        // permission first.
        shadowOf(usb).addOrUpdateUsbDevice(device, granted);
        return device;
    }

    private void connectUsb(String role) throws Exception {
        attach(DEV, "Maker", "Product", true);
        assertEquals("success null", call("connectUsb", "role", role, "id", DEV));
    }

    private BluetoothSocket connectBt(String role) throws Exception {
        shadowOf(bt).setEnabled(true);
        assertEquals("success null", call("connectBt", "role", role, "id", ADDR));
        // The tests treat the socket made here for ADDR as the one the app connected. Feeding its
        // input stream reaches the app's reader, and its isConnected reflects disconnect and
        // destroy.
        return bt.getRemoteDevice(ADDR).createRfcommSocketToServiceRecord(UUID.randomUUID());
    }

    /** Idles at least 0.2 s, till n events are in (3 s at most); then exactly n must be in. */
    private void events(int n) throws Exception {
        // Runs at least 20 rounds (about 0.2 s) even once n events are in, so any extra event
        // shows up. It stops after 300 rounds (about 3 s).
        for (int i = 0; i < 300 && (i < 20 || events.size() < n); i++) {
            shadowOf(getMainLooper()).idle();
            Thread.sleep(10);
        }
        assertEquals(n, events.size());
    }

    private void assertEvent(int i, String role, byte[] bytes) {
        Map<?, ?> event = (Map<?, ?>) events.get(i);
        assertEquals(role, event.get("role"));
        assertArrayEquals(bytes, (byte[]) event.get("bytes"));
    }

    @Test
    public void listUsbNamesSerialDevicesByTheirNamesOrIds() throws Exception {
        // Devices are listed whether or not permission was granted. Each is named from its maker
        // and product when present, and the driver name is added in parentheses.
        attach(DEV, "Maker", "Product", false);
        attach("/dev/b", null, null, false);
        Set<?> expected = Set.of(Map.of("id", DEV, "name", "Maker Product (CdcAcm)"),
                Map.of("id", "/dev/b", "name", "USB 1234:5678 (CdcAcm)"));
        assertEquals(expected, new HashSet<>((List<?>) AppStart.await(send("listUsb")).value));
    }

    @Test
    public void connectUsbOpensAtOnceOrOnceTheUserGrantsPermission() throws Exception {
        connectUsb("M");
        assertEquals("success true", call("isConnected", "role", "M"));
        UsbDevice other = attach("/dev/b", null, null, false);
        AppStart.Reply reply = send("connectUsb", "role", "W", "id", "/dev/b");
        // After idling, the reply is still pending because the device lacks permission and the
        // request is waiting on the user.
        shadowOf(getMainLooper()).idle();
        assertNull(reply.kind);
        // The device is marked granted before the intent fires, so the open that follows the
        // user's yes succeeds.
        shadowOf(usb).addOrUpdateUsbDevice(other, true);
        Usb.asked.send(activity, 0, new Intent().putExtra(UsbManager.EXTRA_PERMISSION_GRANTED, true));
        assertEquals("success null", AppStart.await(reply).toString());
        assertEquals("success true", call("isConnected", "role", "W"));
        // An id that matches no attached device gives NOT_FOUND.
        assertEquals("NOT_FOUND", call("connectUsb", "role", "D", "id", "/dev/none"));
    }

    @Test
    public void connectBtNeedsTheAdapterOnAndAWellFormedAddress() throws Exception {
        // The adapter is off by default here, so the first connect fails with IO before Bluetooth
        // is enabled.
        assertEquals("IO", call("connectBt", "role", "M", "id", ADDR));
        connectBt("M");
        // A malformed address is reported as NOT_FOUND, not IO.
        assertEquals("NOT_FOUND", call("connectBt", "role", "W", "id", "not an address"));
        assertEquals("success true", call("isConnected", "role", "M"));
    }

    @Test
    public void aFailedBluetoothConnectClosesItsSocket() throws Exception {
        shadowOf(bt).setEnabled(true);
        // This is the shadow of the socket the app will get for ADDR, so marking it unreachable
        // makes the app's connect throw.
        Bt socket = Shadow.extract(bt.getRemoteDevice(ADDR).createRfcommSocketToServiceRecord(UUID.randomUUID()));
        socket.unreachable = true;
        assertEquals("IO", call("connectBt", "role", "M", "id", ADDR));
        assertTrue(socket.closed);
    }

    @Test
    public void writeSendsTheBytesOutOfTheRolesPort() throws Exception {
        connectUsb("M");
        byte[] bytes = {1, 2, 3}, out = new byte[3];
        assertEquals("success null", call("write", "role", "M", "bytes", bytes));
        // readOutgoingData returns what the app wrote to the OUT endpoint.
        shadowOf(Usb.conn).readOutgoingData(out);
        assertArrayEquals(bytes, out);
        // Role W has no link, which gives NOT_CONNECTED. A write without bytes gives ARGS even
        // though M is connected.
        assertEquals("NOT_CONNECTED", call("write", "role", "W", "bytes", bytes));
        assertEquals("ARGS", call("write", "role", "M"));
    }

    @Test
    public void everyCallButListUsbNeedsAKnownRole() throws Exception {
        // A missing role and an unknown role X are both rejected with ARGS.
        assertEquals("ARGS", call("isConnected"));
        assertEquals("ARGS", call("disconnect", "role", "X"));
    }

    @Test
    public void disconnectDropsTheLinksWithoutAClosedEvent() throws Exception {
        connectUsb("M");
        BluetoothSocket socket = connectBt("W");
        assertEquals("success null", call("disconnect", "role", "M"));
        assertEquals("success null", call("disconnect", "role", "W"));
        assertEquals("success false", call("isConnected", "role", "M"));
        assertEquals("success false", call("isConnected", "role", "W"));
        assertFalse(socket.isConnected());
        // Ending the socket's input after an explicit disconnect must raise no closed event, which
        // is why events(0) expects none.
        shadowOf(socket).getInputStreamFeeder().close();
        events(0);
    }

    @Test
    public void bytesReadAndTheClosedLinkReachTheListener() throws Exception {
        connectUsb("M");
        BluetoothSocket socket = connectBt("W");
        byte[] packet = {1, 2, 3, 4, 5, 6, 7, 8};
        // Eight bytes, one full packet of the IN endpoint, arrive as a single event for role M.
        shadowOf(Usb.conn).writeIncomingData(packet);
        events(1);
        assertEvent(0, "M", packet);
        shadowOf(socket).getInputStreamFeeder().write(new byte[]{9, 10});
        events(2);
        assertEvent(1, "W", new byte[]{9, 10});
        // The end of the Bluetooth input produces a closed state for W, and W then reads as
        // disconnected.
        shadowOf(socket).getInputStreamFeeder().close();
        events(3);
        assertEquals(Map.of("role", "W", "state", "closed"), events.get(2));
        assertEquals("success false", call("isConnected", "role", "W"));
    }

    @Test
    public void destroyClosesTheMachineLinks() throws Exception {
        connectUsb("M");
        BluetoothSocket socket = connectBt("W");
        // Destroying the activity closes both links. The channel still answers afterwards,
        // reporting M as not connected.
        controller.destroy();
        assertFalse(socket.isConnected());
        assertEquals("success false", call("isConnected", "role", "M"));
    }
}
