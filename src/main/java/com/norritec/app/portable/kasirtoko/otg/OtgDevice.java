package com.norritec.app.portable.kasirtoko.otg;

/**
 * A USB printer found attached by USBPort.getOtgDevices(): its vendor id and product id.
 * USBPort.searchDevice looks the UsbDevice up again by the two ids.
 */
public class OtgDevice {

    private int vendorId = 0;
    private int productId = 0;

    public OtgDevice(int vendorId, int productId) {
        this.vendorId = vendorId;
        this.productId = productId;
    }

    public int getVendorId() {
        return vendorId;
    }

    public int getProductId() {
        return productId;
    }
}
