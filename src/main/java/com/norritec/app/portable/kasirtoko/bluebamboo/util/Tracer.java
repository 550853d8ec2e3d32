/*
 * Formats a byte array as hex dump text, 16 bytes per row, each row ending in a newline. Both
 * shorter dump overloads delegate to the full one. That one can prefix each row with a four-digit
 * decimal line number and follow the hex with "; " and an ASCII column, where bytes outside
 * 32..126 print as '.'.
 */
package com.norritec.app.portable.kasirtoko.bluebamboo.util;

public class Tracer {
    public static final char[] hexDigit = new char[]{ '0',
            '1', '2', '3', '4', '5', '6', '7', '8', '9', 'A', 'B', 'C', 'D',
            'E', 'F' };

    public Tracer() {
    }

    public static char toHexChar(
            int value) {
        // Masking keeps only the low four bits, so any int maps into the 16-entry table; for
        // (byte)0xA5, b >> 4 is -6, yet the mask still yields 'A'.
        return hexDigit[value & 0x0f];
    }

    public static String dump(
            byte data[]) {
        if (data == null || data.length == 0) {
            return "";
        } else {
            return Tracer.dump(data, 0, data.length, true);
        }
    }

    public static String dump(
            byte data[],
            int offset,
            int end,
            boolean spaced) {
        return Tracer.dump(data, offset, end, spaced, true, true, 0);
    }

    public static String dump(
            byte data[],
            int offset,
            int end,
            boolean spaced,
            boolean showAscii,
            boolean showLineNumber,
            int lineNumber) {
        if (data == null || data.length == 0) {
            return "";
        }
        String s = "";
        StringBuffer hexPart;
        // Rows are written while line <= lines and offset < end, so 20 bytes give lines = 1 and
        // two rows. For 32 bytes the loop stops after two rows, once offset reaches end.
        int lines = (end - offset) / 16;
        int capacity = spaced ? 48 : 32;
        byte prefixLength = 6;
        capacity += prefixLength;
        hexPart = new StringBuffer(capacity);
        StringBuffer asciiPart = new StringBuffer();
        if (lineNumber < 0) {
            lineNumber = 0;
        }
        // Keeps the number within the four prefix digits, so 10003 prints as "0003".
        lineNumber %= 10000;
        for (int line = 0; line <= lines && offset < end; line++) {
            hexPart.delete(0, hexPart.length());
            asciiPart.delete(0, asciiPart.length());
            int column = 0;
            if (showLineNumber) {
                hexPart.append("0000: ");
                byte digitPos = 3;
                int rest = lineNumber;
                // write the decimal line number right-aligned into the "0000" prefix
                while (digitPos >= 0) {
                    // Multiplying by 0xcccd and shifting right by 19 divides by ten for these
                    // small values. The next line subtracts quotient*10 (q<<3 plus q<<1) to get
                    // the last digit. For 42: the quotient is 4, so '2' goes at index 3, then '4'
                    // at index 2, giving "0042: ".
                    int quotient = (0xcccd * rest) >>> 19;
                    hexPart.setCharAt(digitPos, toHexChar(rest - ((quotient << 3) + (quotient << 1))));
                    if (quotient == 0) {
                        break;
                    }
                    digitPos--;
                    rest = quotient;
                }
            }
            for (; column < 16; column++)
                if (offset < end) {
                    byte b = data[offset];
                    hexPart.append(toHexChar(b >> 4));
                    hexPart.append(toHexChar(b));
                    if (spaced)
                        hexPart.append(' ');
                    if (showAscii) {
                        if (b >= 32 && b <= 126)
                            asciiPart.append((char) b);
                        else
                            asciiPart.append('.');
                    }
                    offset++;
                } else {
                    hexPart.append(' ');
                    hexPart.append(' ');
                    if (spaced)
                        hexPart.append(' ');
                    offset++;
                }
            if (showAscii)
                s = s + hexPart.toString() + "; " + asciiPart.toString() + "\n";
            else
                s = s + hexPart.toString() + "\n";
            lineNumber++;
        }
        return s;
    }
}
