package com.norritec.app.portable.kasirtoko.otg;

import java.nio.charset.Charset;

/**
 * ESC/POS commands for a receipt printer on a USBPort. Each method sends its bytes at once; text
 * goes out GBK-encoded, the same as the Bluetooth KT printer path.
 */
public class ESC_POS_EPSON_ANDROID {

    private static final byte ESC = 0x1B;
    private static final byte GS = 0x1D;
    private static final byte LF = 0x0A;

    private static final Charset CHARSET = Charset.forName("GBK");

    private USBPort mUsbPort;

    public ESC_POS_EPSON_ANDROID(USBPort usbPort) {
        mUsbPort = usbPort;
    }

    /* ESC @: clear the buffer and reset the print modes */
    public void init_printer() {
        mUsbPort.write(new byte[]{ESC, 0x40});
    }

    /* ESC M 0: character font A */
    public void select_fontA() {
        mUsbPort.write(new byte[]{ESC, 0x4D, 0x00});
    }

    /* ESC a 0 */
    public void justification_left() {
        mUsbPort.write(new byte[]{ESC, 0x61, 0x00});
    }

    /* ESC a 1 */
    public void justification_center() {
        mUsbPort.write(new byte[]{ESC, 0x61, 0x01});
    }

    /* The text followed by LF */
    public void print_line(String line) {
        byte[] text = line.getBytes(CHARSET);
        byte[] data = new byte[text.length + 1];
        System.arraycopy(text, 0, data, 0, text.length);
        data[text.length] = LF;
        mUsbPort.write(data);
    }

    /* Raw bytes, such as the logo raster in BMPFile.writeByte */
    public void print_bytes(byte[] bytes) {
        mUsbPort.write(bytes);
    }

    /* LF */
    public void print_linefeed() {
        mUsbPort.write(new byte[]{LF});
    }

    /* ESC p 0 55 121: the cash-drawer pulse the KT and LAN paths send */
    public void drawer_kick() {
        mUsbPort.write(new byte[]{ESC, 0x70, 0x30, 0x37, 0x79});
    }

    /* GS V 65 0: feed to the cutting position and cut */
    public void feedpapercut() {
        mUsbPort.write(new byte[]{GS, 0x56, 0x41, 0x00});
    }
}
