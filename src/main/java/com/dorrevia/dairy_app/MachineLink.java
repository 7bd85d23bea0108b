/*
 * Links the app to serial machines over Bluetooth RFCOMM or USB serial, keeping at most one stored
 * connection per role in each of two concurrent maps. handle answers method calls; slow work such
 * as connecting and writing runs on the cached pool, and every reply or event from there is posted
 * back through the main-looper handler. Each successful connect first closes whatever the role
 * held, stores the new link and starts a reader task that emits byte events and, on its own end, a
 * closed-state event to the current sink. closeAll also shuts down the pool, so it must be the
 * last call.
 */
package com.dorrevia.dairy_app;

import android.app.PendingIntent;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothSocket;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbManager;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;

import com.hoho.android.usbserial.driver.UsbSerialDriver;
import com.hoho.android.usbserial.driver.UsbSerialPort;
import com.hoho.android.usbserial.driver.UsbSerialProber;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import unnamed.ArrayUtils;
import unnamed.EventDispatch;
import unnamed.EventSink;
import unnamed.ListJoiner;
import unnamed.MapBuilders;
import unnamed.MethodCall;
import unnamed.NotificationBuilders;
import unnamed.Pair;
import unnamed.PermissionCallback;
import unnamed.Formats;
import unnamed.Sizes;
import unnamed.ResultCallback;
import unnamed.SinkHandle;
import unnamed.SinkRegistry;
import unnamed.StreamHandler;
import unnamed.Streams;
import unnamed.Strings;
import unnamed.TextChecks;
import unnamed.DeviceField;
import unnamed.Unit;
import unnamed.UsbConnectTask;

public final class MachineLink implements StreamHandler {

    /**
     * Invoked in connectBt to obtain the BluetoothAdapter; a null result is answered as "no
     * Bluetooth".
     */
    private final PermissionCallback adapter;
    private final Handler main;
    private final ExecutorService io;
    /**
     * Keyed by role. The reader loops compare identity with the stored entry to tell whether their
     * link was replaced or closed.
     */
    private final ConcurrentHashMap<String, BluetoothSocket> sockets;
    private final ConcurrentHashMap<String, UsbSerialPort> ports;
    private final UUID spp;
    private final Context ctx;
    /**
     * Set and cleared through onListen/onCancel and read at delivery time in deliverEvent, so a
     * cleared sink drops events that are already queued.
     */
    private volatile EventSink sink;

    private UsbManager getUsb() {
        Object systemService = this.ctx.getSystemService(Context.USB_SERVICE);
        // getClass throws NullPointerException when the service is unavailable, rather than
        // returning null.
        systemService.getClass();
        return (UsbManager) systemService;
    }

    /**
     * Builds one map per probed driver: "id" is the device name that connectUsb later matches, and
     * "name" is a label plus the driver class name. The label joins the two guarded device fields
     * with a space, skipping nulls. When both are null or blank, it falls back to vendor and
     * product IDs via Formats.joinPair.
     */
    private final List<Map<String, String>> listUsb() {
        Iterable<UsbSerialDriver> drivers = UsbSerialProber.getDefaultProber().findAllDrivers(getUsb());
        drivers.getClass();
        ArrayList<Map<String, String>> devices = new ArrayList<>(Sizes.estimate(drivers));
        for (UsbSerialDriver usbSerialDriver : drivers) {
            UsbDevice device = usbSerialDriver.getDevice();
            // Each field goes through safe, so a field read without USB permission becomes null
            // and is dropped by filterNotNull.
            String[] parts = {safe(new DeviceField(device, 2)), safe(new DeviceField(device, 3))};
            String label = ListJoiner.joinToString(ArrayUtils.filterNotNull(parts), " ", null, null, null, 62);
            String deviceName = device.getDeviceName();
            Pair idPair = new Pair("id", deviceName);
            if (TextChecks.isBlank(label)) {
                label = Formats.joinPair(device.getVendorId(), device.getProductId(), "USB ", ":");
            }
            String simpleName = usbSerialDriver.getClass().getSimpleName();
            if (simpleName.endsWith("SerialDriver")) {
                // Drops the 12-character "SerialDriver" suffix, so a class named XyzSerialDriver
                // shows as "(Xyz)".
                simpleName = simpleName.substring(0, simpleName.length() - 12);
            }
            Pair[] pairs = {idPair, new Pair("name", label + " (" + simpleName + ")")};
            devices.add(MapBuilders.mapOf(pairs));
        }
        return devices;
    }

    public static String manufacturerName(UsbDevice device) {
        return device.getManufacturerName();
    }

    public static String productName(UsbDevice device) {
        return device.getProductName();
    }

    // Device getters may throw SecurityException without USB permission
    private final String safe(PermissionCallback getter) {
        try {
            return (String) getter.invoke();
        } catch (SecurityException e) {
            return null;
        }
    }

    /**
     * Each open connection keeps one pool thread busy in its read loop, which is why the pool is
     * cached and can grow.
     */
    public MachineLink(Context ctx, PermissionCallback adapter) {
        ctx.getClass();
        adapter.getClass();
        
        this.ctx = ctx;
        this.adapter = adapter;
        
        // A fixed service UUID passed to createRfcommSocketToServiceRecord for every Bluetooth
        // connection.
        this.spp = UUID.fromString("00001101-0000-1000-8000-00805F9B34FB");
        
        this.main = new Handler(Looper.getMainLooper());
        this.io = Executors.newCachedThreadPool();
        
        this.sockets = new ConcurrentHashMap();
        this.ports = new ConcurrentHashMap();
    }

    public static Unit scheduleUsbOpen(MachineLink link, String role, UsbDevice usbDevice, UsbSerialDriver usbSerialDriver, int baud, int dataBits, ResultCallback result) {
        // Runs openUsbPort on the pool, off the caller's thread.
        link.io.execute(() -> link.openUsbPort(role, usbDevice, usbSerialDriver, baud, dataBits, result));
        return Unit.INSTANCE;
    }

    @Override
    public void onListen(Object arguments, EventSink eventSink) {
        this.sink = eventSink;
    }

    @Override
    public void onCancel(Object arguments) {
        this.sink = null;
    }

    /**
     * "listUsb" needs no role and answers at once. Every other method needs a role from the
     * three-letter set; otherwise it fails with code ARGS, and the message names the bad argument.
     * write and connectBt move to the pool. connectUsb stays on the calling thread because it may
     * register a receiver and request permission. disconnect and isConnected answer synchronously.
     */
    public final void handle(MethodCall methodCall, ResultCallback result) {
        methodCall.getClass();
        result.getClass();
        String method = methodCall.method;
        if (method.equals("listUsb")) {
            result.success(listUsb());
            return;
        }
        String role = methodCall.argument("role");
        if (role == null || !ArrayUtils.toSet(new String[]{"M", "W", "D"}).contains(role)) {
            result.error("ARGS", "role", null);
            return;
        }
        switch (method) {
            case "write": {
                byte[] bytes = methodCall.argument("bytes");
                if (bytes == null) {
                    result.error("ARGS", "bytes", null);
                    return;
                } else {
                    this.io.execute(() -> {
                        this.write(role, bytes, result);
                    });
                    return;
                }
            }
            case "connectUsb": {
                String id = methodCall.argument("id");
                Integer baudArg = methodCall.argument("baud");
                // Missing numeric arguments default to 9600 baud and 8 data bits.
                int baud = baudArg != null ? baudArg.intValue() : 9600;
                Integer dataBitsArg = methodCall.argument("dataBits");
                int dataBits = dataBitsArg != null ? dataBitsArg.intValue() : 8;
                if (id == null) {
                    result.error("ARGS", "id", null);
                    return;
                } else {
                    this.connectUsb(role, id, baud, dataBits, result);
                    return;
                }
            }
            case "connectBt": {
                String id = methodCall.argument("id");
                if (id == null) {
                    result.error("ARGS", "id", null);
                    return;
                } else {
                    this.io.execute(() -> {
                        this.connectBt(role, id, result);
                    });
                    return;
                }
            }
            case "disconnect":
                this.close(role);
                result.success(null);
                return;
            case "isConnected": {
                BluetoothSocket socket = this.sockets.get(role);
                // A Bluetooth link counts only while its socket reports connected. A USB port
                // counts as long as it is stored, since there is no live check.
                result.success(socket != null && socket.isConnected() || this.ports.containsKey(role));
                return;
            }
            default:
                result.notImplemented();
        }
    }

    /**
     * Runs on the pool. A null adapter gives NOT_FOUND and a disabled one gives IO; in both cases
     * the role's existing link is left alone.
     */
    private final void connectBt(String role, String address, ResultCallback result) {
        BluetoothAdapter bluetoothAdapter = (BluetoothAdapter) this.adapter.invoke();
        if (bluetoothAdapter == null) {
            this.main.post(() -> replyBtNoBluetooth(result));
        } else if (!bluetoothAdapter.isEnabled()) {
            this.main.post(() -> replyBtDisabled(result));
        } else {
            // Closes both the Bluetooth and the USB link of this role before dialling, so a failed
            // attempt leaves the role with nothing.
            this.close(role);
            try {
                // Discovery is cancelled first because an ongoing scan slows RFCOMM connects.
                bluetoothAdapter.cancelDiscovery();
                // getRemoteDevice rejects a malformed address with IllegalArgumentException, which
                // is answered below as NOT_FOUND.
                BluetoothSocket socket = bluetoothAdapter.getRemoteDevice(address).createRfcommSocketToServiceRecord(this.spp);
                try {
                    socket.connect();
                } catch (IOException | SecurityException e) {
                    // Closes the unconnected socket and rethrows, so the outer handlers pick the
                    // reply: IO for IOException, NO_PERMISSION for SecurityException.
                    Streams.closeFinally(socket, e);
                    throw e;
                }
                // Registered only after connect() succeeds. A failed attempt closes its socket and
                // leaves the role empty, since the old entry is already gone.
                this.sockets.put(role, socket);
                this.io.execute(() -> startBtReader(this, role, socket));
                // The success reply is posted only after the reader task is queued, so bytes can
                // start arriving as soon as the caller sees success.
                this.main.post(() -> ackBtConnected(result));
            } catch (IOException e) {
                this.main.post(() -> replyBtUnreachable(result));
            } catch (IllegalArgumentException e) {
                this.main.post(() -> replyBtInvalidDevice(result));
            } catch (SecurityException e) {
                this.main.post(() -> replyBtNoPermission(result));
            }
        }
    }

    /**
     * Every reply helper below runs through main.post, so result is always answered on the main
     * looper thread.
     */
    private static void replyBtNoBluetooth(ResultCallback result) {
        result.error("NOT_FOUND",
                "\u0907\u0938 \u092b\u093c\u094b\u0928 \u092e\u0947\u0902 Bluetooth \u0928\u0939\u0940\u0902", null);
    }

    private static void replyBtDisabled(ResultCallback result) {
        result.error("IO",
                "Bluetooth \u092c\u0902\u0926 \u0939\u0948 \u2014 \u091a\u093e\u0932\u0942 \u0915\u0930\u0947\u0902",
                null);
    }

    private static void startBtReader(MachineLink link, String role, BluetoothSocket socket) {
        socket.getClass();
        link.btReadLoop(role, socket);
    }

    private static void ackBtConnected(ResultCallback result) {
        result.success(null);
    }

    private static void replyBtUnreachable(ResultCallback result) {
        result.error("IO",
                "\u092e\u0936\u0940\u0928 \u0938\u0947 \u0928\u0939\u0940\u0902 \u091c\u0941\u0921\u093c\u093e \u2014 \u091a\u093e\u0932\u0942/\u092a\u093e\u0938 \u0939\u0948? pair \u0915\u093f\u092f\u093e?",
                null);
    }

    private static void replyBtInvalidDevice(ResultCallback result) {
        result.error("NOT_FOUND", "Bluetooth \u092a\u0924\u093e \u0905\u092e\u093e\u0928\u094d\u092f", null);
    }

    private static void replyBtNoPermission(ResultCallback result) {
        result.error("NO_PERMISSION", "Bluetooth \u0905\u0928\u0941\u092e\u0924\u093f \u0928\u0939\u0940\u0902", null);
    }

    /**
     * Re-probes the drivers and picks the first one whose device name equals the id from listUsb.
     * A miss is answered at once with NOT_FOUND on the calling thread.
     */
    private final void connectUsb(String role, String deviceName, int baud, int dataBits, ResultCallback result) {
        final Iterable<UsbSerialDriver> drivers = UsbSerialProber.getDefaultProber().findAllDrivers(getUsb());
        UsbSerialDriver driver = null;
        for (UsbSerialDriver entry : drivers) {
            if (Strings.areEqual(entry.getDevice().getDeviceName(), deviceName)) {
                driver = entry;
                break;
            }
        }
        if (driver == null) {
            result.error("NOT_FOUND", "USB \u092e\u0936\u0940\u0928 \u0928\u0939\u0940\u0902 \u092e\u093f\u0932\u0940 \u2014 \u0915\u0947\u092c\u0932 \u091c\u093e\u0901\u091a\u0947\u0902", null);
        } else {
            UsbDevice device = driver.getDevice();
            // The task is built up front so the same opener runs either right away or from the
            // permission receiver.
            PermissionCallback open = new UsbConnectTask(this, role, device, driver, baud, dataBits, result);
            if (getUsb().hasPermission(device)) {
                open.invoke();
            } else {
                // Ask for USB permission and open the port once the user answers
                String permissionAction = this.ctx.getPackageName() + ".USB_MACHINE_PERMISSION";
                BroadcastReceiver broadcastReceiver = new BroadcastReceiver() {
                    @Override
                    public void onReceive(Context context, Intent intent) {
                        context.getClass();
                        intent.getClass();
                        // Unregisters itself before acting, so each receiver handles exactly one
                        // permission answer; a later request registers a new one.
                        MachineLink.this.ctx.unregisterReceiver(this);
                        // Reads the grant flag that UsbManager puts into the permission broadcast;
                        // a missing flag counts as denied.
                        if (intent.getBooleanExtra("permission", false)) {
                            open.invoke();
                        } else {
                            result.error("NO_PERMISSION", "USB \u0905\u0928\u0941\u092e\u0924\u093f \u0928\u0939\u0940\u0902 \u0926\u0940", null);
                        }
                    }
                };
                IntentFilter intentFilter = new IntentFilter(permissionAction);
                int sdkInt = Build.VERSION.SDK_INT;
                // From API 33 registration goes through the helper; older versions use the plain
                // registerReceiver overload.
                if (sdkInt >= Build.VERSION_CODES.TIRAMISU) {
                    NotificationBuilders.registerReceiver(this.ctx, broadcastReceiver, intentFilter);
                } else {
                    this.ctx.registerReceiver(broadcastReceiver, intentFilter);
                }
                // From API 31 a PendingIntent must state its mutability. It is mutable because the
                // system fills the grant extra into this intent.
                int flags = sdkInt >= Build.VERSION_CODES.S ? PendingIntent.FLAG_MUTABLE : 0;
                // The explicit package keeps the broadcast inside this app. The fixed request code
                // 1 with the same action means repeated requests reuse one PendingIntent.
                PendingIntent broadcast = PendingIntent.getBroadcast(this.ctx, 1, new Intent(permissionAction).setPackage(this.ctx.getPackageName()), flags);
                this.getUsb().requestPermission(device, broadcast);
            }
        }
    }

    /**
     * Runs on the pool. The role's previous link is closed first; a null connection from
     * openDevice, for example when permission is missing, is answered with IO.
     */
    private final void openUsbPort(String role, UsbDevice usbDevice, UsbSerialDriver usbSerialDriver, int baud, int dataBits, ResultCallback result) {
        this.close(role);
        UsbDeviceConnection connection = this.getUsb().openDevice(usbDevice);
        if (connection == null) {
            this.main.post(() -> replyUsbNotOpened(result));
            return;
        }
        try {
            // Only the driver's first port is used.
            UsbSerialPort usbSerialPort = usbSerialDriver.getPorts().get(0);
            usbSerialPort.open(connection);
            // The last two arguments are the library constants for one stop bit and no parity.
            // Example: baud 9600 and dataBits 8 give 9600 8N1.
            usbSerialPort.setParameters(baud, dataBits, 1, 0);
            try {
                // Control-line failures are ignored, so devices whose driver lacks DTR/RTS still
                // connect.
                usbSerialPort.setDTR(true);
                usbSerialPort.setRTS(true);
            } catch (Exception ignored) {
            }
            this.ports.put(role, usbSerialPort);
            this.io.execute(() -> startUsbReader(this, role, usbSerialPort));
            this.main.post(() -> ackUsbConnected(result));
        } catch (Exception e) {
            try {
                connection.close();
            } catch (Exception ignored) {
            }
            this.main.post(() -> replyUsbOpenError(result, e));
        }
    }

    private static void replyUsbNotOpened(ResultCallback result) {
        result.error("IO", "USB \u0928\u0939\u0940\u0902 \u0916\u0941\u0932\u093e", null);
    }

    private static void startUsbReader(MachineLink link, String role, UsbSerialPort port) {
        port.getClass();
        link.usbReadLoop(role, port);
    }

    private static void ackUsbConnected(ResultCallback result) {
        result.success(null);
    }

    private static void replyUsbOpenError(ResultCallback result, Exception e) {
        String message = e.getMessage();
        result.error("IO",
                "USB \u092e\u0936\u0940\u0928 \u0928\u0939\u0940\u0902 \u0916\u0941\u0932\u0940: "
                .concat(message == null ? "?" : message), null);
    }

    /**
     * Handler.post returns false once the main looper is quitting; callers ignore the result, so
     * such events are simply lost.
     */
    private final boolean emit(Map<String, ? extends Object> map) {
        return this.main.post(() -> deliverEvent(this, map));
    }

    /**
     * Runs on the main thread. Forwards only while the sink's handle is not ended and is still the
     * registry's active sink, so events meant for an older listener go nowhere.
     */
    private static void deliverEvent(MachineLink link, Map map) {
        EventSink eventSink = link.sink;
        if (eventSink != null) {
            SinkHandle handle = (SinkHandle) eventSink;
            SinkRegistry registry = handle.registry;
            // Only forward while this sink is still the active, unfinished listener
            if (!handle.ended.get() && registry.activeSink.get() == handle) {
                EventDispatch dispatch = registry.dispatch;
                dispatch.messenger.send(dispatch.name, dispatch.codec.encode(map));
            }
        }
    }

    /**
     * Blocks on read until end of stream (-1) or an IOException, which is also what close() on the
     * socket causes.
     */
    private final void btReadLoop(String role, BluetoothSocket bluetoothSocket) {
        byte[] buffer = new byte[1024];
        try {
            InputStream inputStream = bluetoothSocket.getInputStream();
            while (true) {
                int read = inputStream.read(buffer);
                if (read < 0) {
                    break;
                }
                if (read > 0) {
                    // The buffer is reused on the next read, so each event gets its own copy
                    // trimmed to the bytes read: 37 bytes read gives a 37-byte array.
                    byte[] copyOf = Arrays.copyOf(buffer, read);
                    this.emit(MapBuilders.mapOf(new Pair[]{new Pair("role", role), new Pair("bytes", copyOf)}));
                }
            }
        } catch (IOException ignored) {
        }
        // Only the reader that still owns the map entry removes it and emits "closed". After
        // close() or a reconnect the entry is gone or different, so no closed event is sent for
        // it.
        if (this.sockets.get(role) == bluetoothSocket) {
            this.sockets.remove(role);
            this.emit(MapBuilders.mapOf(new Pair[]{new Pair("role", role), new Pair("state", "closed")}));
        }
    }

    /**
     * Polls with a 500 ms read timeout and re-checks the map on each pass. After close() or a
     * replacement, the loop therefore exits within about one timeout.
     */
    private final void usbReadLoop(String role, UsbSerialPort usbSerialPort) {
        byte[] buffer = new byte[1024];
        try {
            while (true) {
                UsbSerialPort current = this.ports.get(role);
                if (current != usbSerialPort) {
                    break;
                }
                int read = current.read(buffer, 500);
                if (read > 0) {
                    byte[] copyOf = Arrays.copyOf(buffer, read);
                    this.emit(MapBuilders.mapOf(new Pair[]{new Pair("role", role), new Pair("bytes", copyOf)}));
                }
            }
        } catch (IOException ignored) {
        }
        // Reached after an IOException while still the owner: it removes the port, closes it and
        // reports "closed". When the loop was stopped by the identity check, the new owner or
        // close() has already handled the port.
        if (this.ports.get(role) == usbSerialPort) {
            this.ports.remove(role);
            try {
                usbSerialPort.close();
            } catch (IOException ignored) {
            }
            this.emit(MapBuilders.mapOf(new Pair[]{new Pair("role", role), new Pair("state", "closed")}));
        }
    }

    /**
     * Runs on the pool. A stored USB port takes priority over a Bluetooth socket for the same
     * role; USB writes time out after 2000 ms.
     */
    private final void write(String role, byte[] bytes, ResultCallback result) {
        try {
            UsbSerialPort usbSerialPort = this.ports.get(role);
            if (usbSerialPort != null) {
                usbSerialPort.write(bytes, 2000);
                this.main.post(() -> ackWriteSent(result));
                return;
            }
            BluetoothSocket bluetoothSocket = this.sockets.get(role);
            // A missing or disconnected socket gives NOT_CONNECTED without touching the role's
            // state.
            if (bluetoothSocket == null || !bluetoothSocket.isConnected()) {
                this.main.post(() -> replyNotConnected(result));
                return;
            }
            bluetoothSocket.getOutputStream().write(bytes);
            bluetoothSocket.getOutputStream().flush();
            this.main.post(() -> ackWriteQueued(result));
        } catch (IOException e) {
            // An I/O failure on either transport drops the role's whole link before the IO reply
            // is posted.
            this.close(role);
            this.main.post(() -> replyWriteFailed(result));
        }
    }

    private static void ackWriteSent(ResultCallback result) {
        result.success(null);
    }

    private static void replyNotConnected(ResultCallback result) {
        result.error("NOT_CONNECTED", "\u092e\u0936\u0940\u0928 \u091c\u0941\u0921\u093c\u0940 \u0928\u0939\u0940\u0902", null);
    }

    private static void ackWriteQueued(ResultCallback result) {
        result.success(null);
    }

    private static void replyWriteFailed(ResultCallback result) {
        result.error("IO",
                "\u092e\u0936\u0940\u0928 \u0915\u094b \u092d\u0947\u091c \u0928\u0939\u0940\u0902 \u0938\u0915\u0947",
                null);
    }

    /**
     * A null role throws. Entries are removed from the maps before closing, so the reader loops
     * see they no longer own the link and emit no closed event.
     */
    public final void close(String role) {
        role.getClass();
        BluetoothSocket bluetoothSocket = this.sockets.remove(role);
        if (bluetoothSocket != null) {
            try {
                bluetoothSocket.close();
            } catch (IOException ignored) {
            }
        }
        UsbSerialPort usbSerialPort = this.ports.remove(role);
        if (usbSerialPort != null) {
            try {
                usbSerialPort.close();
            } catch (IOException ignored) {
            }
        }
    }

    public final void closeAll() {
        // Roles from both maps are merged into one set, so a role present in both is closed once.
        Set socketRoles = this.sockets.keySet();
        Collection portRoles = this.ports.keySet();
        Set roles = new LinkedHashSet(MapBuilders.mapCapacity(socketRoles.size() + portRoles.size()));
        roles.addAll(socketRoles);
        roles.addAll(portRoles);
        // Iterates over a copied list because close removes entries from the maps being read.
        for (Object role : ListJoiner.toList(roles)) {
            this.close((String) role);
        }
        // After shutdown, any further call that schedules work on io is rejected, so nothing
        // should be called on this object afterwards.
        this.io.shutdown();
    }
}
