// Stand-in for the usb-serial driver library (not served by any registry here): a small working
// replacement, written from MachineLink's calls, that drives CDC-ACM devices through Android's USB API.
package com.hoho.android.usbserial.driver;

import android.hardware.usb.UsbDeviceConnection;

import java.io.IOException;

/** One serial port of a USB device. */
public interface UsbSerialPort {

    /** Takes the opened device connection and claims the port's interface. */
    void open(UsbDeviceConnection connection) throws IOException;

    /** stopBits: 1, 2, or 3 for 1.5; parity: 0 none, 1 odd, 2 even, 3 mark, 4 space. */
    void setParameters(int baudRate, int dataBits, int stopBits, int parity) throws IOException;

    void setDTR(boolean value) throws IOException;

    void setRTS(boolean value) throws IOException;

    /** Waits up to timeout ms for one transfer; returns the bytes received, 0 on timeout. */
    int read(byte[] dest, int timeout) throws IOException;

    void write(byte[] src, int timeout) throws IOException;

    /** Releases the interface and closes the connection. */
    void close() throws IOException;
}
