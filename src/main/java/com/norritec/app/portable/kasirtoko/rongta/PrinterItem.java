package com.norritec.app.portable.kasirtoko.rongta;

/**
 * A Bluetooth printer in the printer list: its name and MAC address.
 */
public class PrinterItem {

    private String name = "";
    private String address = "";

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getAddress() {
        return address;
    }

    public void setAddress(String address) {
        this.address = address;
    }
}
