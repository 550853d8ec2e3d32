// Stand-in for RT.BluetoothPrint.Bluetooth of the Rongta Bluetooth printer SDK (not served here).
// OpenPrinter checks the device's Bluetooth adapter (android.bluetooth: present, switched on, valid
// address) but opens no socket; the bytes are kept in memory instead (a socket under Robolectric
// is a 1 KB pipe that blocks a longer receipt until a test reads it). Each OpenPrinter..close
// session is one printed job in printedJobs(), in order.
package RT.BluetoothPrint;

import android.bluetooth.BluetoothAdapter;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class Bluetooth {

    public static String ErrorMessage = null;

    private static final List<byte[]> sPrintedJobs = Collections.synchronizedList(new ArrayList<byte[]>());
    private static ByteArrayOutputStream sOpenJob;

    /**
     * The bytes of every closed session so far, oldest first.
     */
    public static List<byte[]> printedJobs() {
        return sPrintedJobs;
    }

    public static synchronized boolean OpenPrinter(String address) {
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        if (adapter == null) {
            ErrorMessage = "Bluetooth is not available";
            return false;
        }
        if (!adapter.isEnabled()) {
            ErrorMessage = "Bluetooth is turned off";
            return false;
        }
        if (!BluetoothAdapter.checkBluetoothAddress(address)) {
            ErrorMessage = "Invalid printer address: " + address;
            return false;
        }
        ErrorMessage = null;
        sOpenJob = new ByteArrayOutputStream();
        return true;
    }

    public static synchronized void printByteData(byte[] data) {
        if (sOpenJob != null) {
            sOpenJob.write(data, 0, data.length);
        }
    }

    public static synchronized void close() {
        if (sOpenJob != null) {
            sPrintedJobs.add(sOpenJob.toByteArray());
            sOpenJob = null;
        }
    }
}
