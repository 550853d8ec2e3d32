// Stand-in for com.epson.epos2.Epos2Exception of the Epson ePOS2 printer SDK (not served here).
// Thrown by the Printer stand-in; getErrorStatus() gives the ERR_ code.
package com.epson.epos2;

public class Epos2Exception extends Exception {

    public static final int ERR_PARAM = 1;
    public static final int ERR_ILLEGAL = 5;

    private final int mErrorStatus;

    public Epos2Exception(int errorStatus) {
        super("Epos2Exception: " + errorStatus);
        mErrorStatus = errorStatus;
    }

    public int getErrorStatus() {
        return mErrorStatus;
    }
}
