/*
 * Holds a USB device and a selector so that one of MachineLink's name lookups can run later
 * through the no-argument callback interface.
 */
package unnamed;

import android.hardware.usb.UsbDevice;

import com.dorrevia.dairy_app.MachineLink;

/** Reads one name of a USB device: 2 the manufacturer's, 3 the product's. */
public final class DeviceField implements PermissionCallback {

    private final UsbDevice device;
    private final int id;

    public DeviceField(UsbDevice device, int id) {
        this.device = device;
        this.id = id;
    }

    @Override
    public Object invoke() {
        // Any id other than 2 or 3 throws, and the message names the bad id.
        switch (id) {
            case 2:
                return MachineLink.manufacturerName(device);
            case 3:
                return MachineLink.productName(device);
            default:
                throw new IllegalStateException("DeviceField " + id);
        }
    }
}
