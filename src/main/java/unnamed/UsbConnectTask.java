/*
 * Captures the link, the role, the device, its serial driver, the line settings and the reply so
 * that MachineLink.scheduleUsbOpen can run later through the no-argument callback interface.
 */
package unnamed;

import android.hardware.usb.UsbDevice;

import com.dorrevia.dairy_app.MachineLink;
import com.hoho.android.usbserial.driver.UsbSerialDriver;

/** Schedules the opening of a USB serial port once permission is there. */
public final class UsbConnectTask implements PermissionCallback {

    private final MachineLink link;
    private final String role;
    private final UsbDevice device;
    private final UsbSerialDriver driver;
    private final int baud;
    private final int dataBits;
    private final ResultCallback result;

    public UsbConnectTask(MachineLink link, String role, UsbDevice device, UsbSerialDriver driver,
                          int baud, int dataBits, ResultCallback result) {
        this.link = link;
        this.role = role;
        this.device = device;
        this.driver = driver;
        this.baud = baud;
        this.dataBits = dataBits;
        this.result = result;
    }

    @Override
    public Object invoke() {
        // Passes the seven captured values in constructor order; because the fields are final,
        // each run uses the values fixed at construction.
        return MachineLink.scheduleUsbOpen(link, role, device, driver, baud, dataBits, result);
    }
}
