// Stand-in for com.epson.epos2.Log of the Epson ePOS2 printer SDK (not served here).
// The stand-in keeps no SDK log, so the settings are accepted and not used.
package com.epson.epos2;

import android.content.Context;

public class Log {

    public static void setLogSettings(Context context, int period, int output, String ipAddress, int port, int logSize, int logLevel) throws Epos2Exception {
    }
}
