// Stand-in for the usb-serial driver library (not served by any registry here): a small working
// replacement, written from MachineLink's calls, that drives CDC-ACM devices through Android's USB API.
package com.hoho.android.usbserial.driver;

import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;
import android.hardware.usb.UsbRequest;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.TimeoutException;

/** Drives a USB CDC-ACM serial device (one port) with the class requests of the CDC spec. */
public final class CdcAcmSerialDriver implements UsbSerialDriver {

    private static final int REQUEST_TYPE = 0x21; // host to device, class, interface
    private static final int SET_LINE_CODING = 0x20;
    private static final int SET_CONTROL_LINE_STATE = 0x22;
    private static final int CONTROL_TIMEOUT = 5000;

    private final UsbDevice device;
    private final List<UsbSerialPort> ports;

    private CdcAcmSerialDriver(UsbDevice device, UsbInterface control, UsbInterface data,
                               UsbEndpoint in, UsbEndpoint out) {
        this.device = device;
        // This stub always builds exactly one port per device, while the library's CDC-ACM driver
        // can expose several ports on a composite device.
        this.ports = Collections.singletonList(new Port(control, data, in, out));
    }

    /** A driver when the device has an interface with a bulk IN and a bulk OUT endpoint, else null. */
    static CdcAcmSerialDriver probe(UsbDevice device) {
        // Any device with one interface holding both a bulk IN and a bulk OUT endpoint gets this
        // driver here, while the library's default prober also has drivers for other chip families
        // and matches many devices by vendor and product ID.
        UsbInterface control = null;
        for (int i = 0; i < device.getInterfaceCount(); i++) {
            UsbInterface candidate = device.getInterface(i);
            if (candidate.getInterfaceClass() == UsbConstants.USB_CLASS_COMM) {
                control = candidate;
                break;
            }
        }
        for (int i = 0; i < device.getInterfaceCount(); i++) {
            UsbInterface data = device.getInterface(i);
            UsbEndpoint in = null;
            UsbEndpoint out = null;
            for (int e = 0; e < data.getEndpointCount(); e++) {
                UsbEndpoint endpoint = data.getEndpoint(e);
                if (endpoint.getType() != UsbConstants.USB_ENDPOINT_XFER_BULK) continue;
                if (endpoint.getDirection() == UsbConstants.USB_DIR_IN) in = endpoint;
                else out = endpoint;
            }
            if (in != null && out != null) {
                return new CdcAcmSerialDriver(device, control != null ? control : data, data, in, out);
            }
        }
        return null;
    }

    @Override
    public UsbDevice getDevice() {
        return device;
    }

    @Override
    public List<UsbSerialPort> getPorts() {
        return ports;
    }

    private static final class Port implements UsbSerialPort {

        private final UsbInterface control;
        private final UsbInterface data;
        private final UsbEndpoint in;
        private final UsbEndpoint out;
        private UsbDeviceConnection connection;
        private UsbRequest request;
        private ByteBuffer inBuffer;
        /** A read that timed out leaves its transfer queued; the next read waits for that one. */
        private boolean queued;
        private boolean dtr;
        private boolean rts;

        Port(UsbInterface control, UsbInterface data, UsbEndpoint in, UsbEndpoint out) {
            this.control = control;
            this.data = data;
            this.in = in;
            this.out = out;
        }

        @Override
        public void open(UsbDeviceConnection connection) throws IOException {
            if (this.connection != null) throw new IOException("Already open");
            if (control != data && !connection.claimInterface(control, true)) {
                throw new IOException("Could not claim the control interface");
            }
            if (!connection.claimInterface(data, true)) {
                throw new IOException("Could not claim the data interface");
            }
            UsbRequest request = new UsbRequest();
            if (!request.initialize(connection, in)) throw new IOException("Could not set up reading");
            this.connection = connection;
            this.request = request;
            this.inBuffer = ByteBuffer.allocate(in.getMaxPacketSize());
        }

        private UsbDeviceConnection connection() throws IOException {
            if (connection == null) throw new IOException("Port not open");
            return connection;
        }

        private void controlOut(int request, int value, byte[] payload) throws IOException {
            int length = payload != null ? payload.length : 0;
            int sent = connection().controlTransfer(REQUEST_TYPE, request, value, control.getId(),
                    payload, length, CONTROL_TIMEOUT);
            if (sent < 0) throw new IOException("Control request 0x" + Integer.toHexString(request) + " failed");
        }

        @Override
        public void setParameters(int baudRate, int dataBits, int stopBits, int parity) throws IOException {
            if (baudRate <= 0) throw new IllegalArgumentException("Invalid baud rate: " + baudRate);
            int stopCode;
            switch (stopBits) {
                case 1: stopCode = 0; break;
                case 3: stopCode = 1; break;
                case 2: stopCode = 2; break;
                default: throw new IllegalArgumentException("Invalid stop bits: " + stopBits);
            }
            if (parity < 0 || parity > 4) throw new IllegalArgumentException("Invalid parity: " + parity);
            // dataBits goes into the line coding as given with no range check, whereas the library
            // throws IllegalArgumentException for data bits outside 5 to 8.
            byte[] lineCoding = {
                    (byte) baudRate, (byte) (baudRate >> 8), (byte) (baudRate >> 16), (byte) (baudRate >> 24),
                    (byte) stopCode, (byte) parity, (byte) dataBits};
            controlOut(SET_LINE_CODING, 0, lineCoding);
        }

        @Override
        public void setDTR(boolean value) throws IOException {
            dtr = value;
            controlOut(SET_CONTROL_LINE_STATE, (dtr ? 1 : 0) | (rts ? 2 : 0), null);
        }

        @Override
        public void setRTS(boolean value) throws IOException {
            rts = value;
            controlOut(SET_CONTROL_LINE_STATE, (dtr ? 1 : 0) | (rts ? 2 : 0), null);
        }

        @Override
        public int read(byte[] dest, int timeout) throws IOException {
            UsbDeviceConnection connection = connection();
            if (!queued) {
                inBuffer.clear();
                if (!request.queue(inBuffer)) throw new IOException("USB read failed");
                queued = true;
            }
            UsbRequest done;
            try {
                done = connection.requestWait(timeout);
            } catch (TimeoutException e) {
                return 0;
            }
            if (done != request) throw new IOException("USB connection lost");
            queued = false;
            int received = Math.min(inBuffer.position(), dest.length);
            inBuffer.flip();
            inBuffer.get(dest, 0, received);
            return received;
        }

        @Override
        public void write(byte[] src, int timeout) throws IOException {
            UsbDeviceConnection connection = connection();
            int offset = 0;
            while (offset < src.length) {
                int sent = connection.bulkTransfer(out, src, offset, src.length - offset, timeout);
                if (sent <= 0) throw new IOException("USB write failed after " + offset + " bytes");
                offset += sent;
            }
        }

        @Override
        public void close() throws IOException {
            UsbDeviceConnection connection = connection();
            this.connection = null;
            request.close();
            connection.releaseInterface(data);
            if (control != data) connection.releaseInterface(control);
            connection.close();
        }
    }
}
