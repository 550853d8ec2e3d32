// Stand-in for com.epson.epos2.printer.ReceiveListener of the Epson ePOS2 printer SDK (not served
// here): the print result callback that the Printer stand-in calls after sendData.
package com.epson.epos2.printer;

public interface ReceiveListener {
    void onPtrReceive(Printer printerObj, int code, PrinterStatusInfo status, String printJobId);
}
