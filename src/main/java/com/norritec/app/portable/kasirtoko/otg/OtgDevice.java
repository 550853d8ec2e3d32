package com.norritec.app.portable.kasirtoko.otg;

/**
 * A USB printer found attached by USBPort.getOtgDevices(): its vendor id, product id and the
 * device name UsbManager gave it. USBPort.searchDevice looks the UsbDevice up again by the two
 * ids, so the entry stays usable when the printer is plugged in again under a new name.
 */
public class OtgDevice {

    private int vendorId = 0;
    private int productId = 0;
    private String name = "";

    public OtgDevice(int vendorId, int productId, String name) {
        this.vendorId = vendorId;
        this.productId = productId;
        this.name = name;
    }

    public int getVendorId() {
        return vendorId;
    }

    public int getProductId() {
        return productId;
    }

    public String getName() {
        return name;
    }
}
