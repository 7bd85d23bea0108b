// Stand-in for the usb-serial driver library (not served by any registry here): a small working
// replacement, written from MachineLink's calls, that drives CDC-ACM devices through Android's USB API.
package com.hoho.android.usbserial.driver;

import android.hardware.usb.UsbDevice;

import java.util.List;

/** A driver for one USB device and its serial ports. */
public interface UsbSerialDriver {

    UsbDevice getDevice();

    List<UsbSerialPort> getPorts();
}
