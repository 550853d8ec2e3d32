package com.norritec.app.portable.kasirtoko.otg;

import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;
import android.hardware.usb.UsbManager;

import java.util.LinkedList;
import java.util.concurrent.LinkedBlockingQueue;

/**
 * USB OTG port of a receipt printer. A printer is an attached device with a USB printer class
 * interface that has a bulk OUT endpoint. After connectDevice, the bytes given to write() are
 * queued and sent in order by one writer thread with UsbDeviceConnection.bulkTransfer, so the UI
 * thread never waits on the USB transfer. While the connection flag is false, write() drops the
 * bytes.
 */
public class USBPort {

    private static final int TIMEOUT = 1000;
    // The largest block one bulkTransfer call accepts.
    private static final int MAX_TRANSFER = 16384;
    // Queued by close() to end the writer thread.
    private static final byte[] STOP = new byte[0];

    private UsbManager mUsbManager;
    private UsbDeviceConnection mConnection = null;
    private UsbInterface mInterface = null;
    private UsbEndpoint mEndpoint = null;
    private Thread mWriter = null;
    private final LinkedBlockingQueue<byte[]> mQueue = new LinkedBlockingQueue<byte[]>();
    private volatile boolean mConnected = false;

    public USBPort(UsbManager usbManager) {
        mUsbManager = usbManager;
    }

    public void SetUSBConnectionFlag(boolean connected) {
        mConnected = connected;
    }

    /**
     * One entry for each attached printer, in the order UsbManager lists the devices.
     */
    public LinkedList<OtgDevice> getOtgDevices() {
        LinkedList<OtgDevice> otgDevices = new LinkedList<OtgDevice>();
        for (UsbDevice device : mUsbManager.getDeviceList().values()) {
            if (findPrinterInterface(device) != null) {
                otgDevices.add(new OtgDevice(device.getVendorId(), device.getProductId()));
            }
        }
        return otgDevices;
    }

    /**
     * The attached device with the vendor and product id of otgDevice, or null when none is
     * attached.
     */
    public UsbDevice searchDevice(OtgDevice otgDevice) {
        for (UsbDevice device : mUsbManager.getDeviceList().values()) {
            if (device.getVendorId() == otgDevice.getVendorId() && device.getProductId() == otgDevice.getProductId()) {
                return device;
            }
        }
        return null;
    }

    /**
     * Closes any earlier connection, then opens the device and claims its printer interface.
     * Returns false when the device has no printer interface or cannot be opened or claimed.
     * UsbManager.openDevice throws SecurityException while the app has no permission for the
     * device.
     */
    public boolean connectDevice(UsbDevice device) {
        try {
            close();
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            return false;
        }

        UsbInterface usbInterface = findPrinterInterface(device);
        if (usbInterface == null) {
            return false;
        }

        UsbDeviceConnection connection = mUsbManager.openDevice(device);
        if (connection == null) {
            return false;
        }
        if (!connection.claimInterface(usbInterface, true)) {
            connection.close();
            return false;
        }

        mConnection = connection;
        mInterface = usbInterface;
        mEndpoint = findBulkOut(usbInterface);
        mQueue.clear();

        final UsbDeviceConnection writerConnection = mConnection;
        final UsbEndpoint writerEndpoint = mEndpoint;
        mWriter = new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    while (true) {
                        byte[] data = mQueue.take();
                        if (data == STOP) {
                            break;
                        }
                        int offset = 0;
                        while (offset < data.length) {
                            int length = Math.min(MAX_TRANSFER, data.length - offset);
                            int sent = writerConnection.bulkTransfer(writerEndpoint, data, offset, length, TIMEOUT);
                            // A failed transfer drops the rest of this block.
                            if (sent <= 0) {
                                break;
                            }
                            offset += sent;
                        }
                    }
                } catch (InterruptedException e) {
                }
            }
        });
        mWriter.start();

        mConnected = true;
        return true;
    }

    /**
     * Queues data for the printer. Nothing is queued before connectDevice succeeds or while the
     * connection flag is false.
     */
    public void write(byte[] data) {
        if (mConnected && mWriter != null && data != null) {
            mQueue.offer(data);
        }
    }

    /**
     * Drops the bytes still queued, waits for the writer thread to end, then releases the
     * interface and closes the connection. The port can be connected again afterwards.
     */
    public void close() throws InterruptedException {
        mConnected = false;
        if (mWriter != null) {
            mQueue.clear();
            mQueue.put(STOP);
            mWriter.join();
            mWriter = null;
        }
        if (mConnection != null) {
            mConnection.releaseInterface(mInterface);
            mConnection.close();
            mConnection = null;
            mInterface = null;
            mEndpoint = null;
        }
    }

    private static UsbInterface findPrinterInterface(UsbDevice device) {
        for (int i = 0; i < device.getInterfaceCount(); i++) {
            UsbInterface usbInterface = device.getInterface(i);
            if (usbInterface.getInterfaceClass() == UsbConstants.USB_CLASS_PRINTER && findBulkOut(usbInterface) != null) {
                return usbInterface;
            }
        }
        return null;
    }

    private static UsbEndpoint findBulkOut(UsbInterface usbInterface) {
        for (int i = 0; i < usbInterface.getEndpointCount(); i++) {
            UsbEndpoint endpoint = usbInterface.getEndpoint(i);
            if (endpoint.getType() == UsbConstants.USB_ENDPOINT_XFER_BULK && endpoint.getDirection() == UsbConstants.USB_DIR_OUT) {
                return endpoint;
            }
        }
        return null;
    }
}
