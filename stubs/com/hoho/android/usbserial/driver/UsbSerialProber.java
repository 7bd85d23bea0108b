// Stand-in for the usb-serial driver library (not served by any registry here): a small working
// replacement, written from MachineLink's calls, that drives CDC-ACM devices through Android's USB API.
package com.hoho.android.usbserial.driver;

import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;

import java.util.ArrayList;
import java.util.List;

/** Finds the attached devices that this library can drive. */
public final class UsbSerialProber {

    private static final UsbSerialProber DEFAULT = new UsbSerialProber();

    public static UsbSerialProber getDefaultProber() {
        return DEFAULT;
    }

    /** A driver for each attached device with a serial data interface (bulk IN and bulk OUT). */
    public List<UsbSerialDriver> findAllDrivers(UsbManager usbManager) {
        List<UsbSerialDriver> drivers = new ArrayList<>();
        for (UsbDevice device : usbManager.getDeviceList().values()) {
            UsbSerialDriver driver = CdcAcmSerialDriver.probe(device);
            if (driver != null) drivers.add(driver);
        }
        return drivers;
    }
}
