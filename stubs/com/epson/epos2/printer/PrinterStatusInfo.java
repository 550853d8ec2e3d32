// Stand-in for com.epson.epos2.printer.PrinterStatusInfo of the Epson ePOS2 printer SDK (not served
// here). The Printer stand-in reports a printer with no errors: online and answering while
// connected, cover closed, paper present, battery level unknown (mains powered).
package com.epson.epos2.printer;

public class PrinterStatusInfo {

    private final int mConnection;
    private final int mOnline;

    PrinterStatusInfo(boolean connected) {
        mConnection = connected ? 1 : Printer.FALSE;
        mOnline = connected ? 1 : Printer.FALSE;
    }

    public int getConnection() {
        return mConnection;
    }

    public int getOnline() {
        return mOnline;
    }

    public int getCoverOpen() {
        return Printer.FALSE;
    }

    public int getPaper() {
        // paper OK
        return 0;
    }

    public int getPaperFeed() {
        return Printer.FALSE;
    }

    public int getPanelSwitch() {
        // switch off
        return 0;
    }

    public int getErrorStatus() {
        // no error
        return 0;
    }

    public int getAutoRecoverError() {
        // only read when getErrorStatus() reports an auto-recover error
        return 0;
    }

    public int getBatteryLevel() {
        // unknown: the printer is not battery powered
        return -3;
    }
}
