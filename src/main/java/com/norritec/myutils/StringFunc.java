/*
 * Static helpers that parse loosely formatted number text, format numbers in US style (','
 * grouping, '.' decimal) or in Indonesian style with those two separators swapped, do arithmetic
 * through BigDecimal, and build IDs and URL-encoded text. Most parsing funnels into strToDbl,
 * which splits on '.' and strips everything but digits and '-'. Formatting chains strSetDecimal,
 * which truncates the fraction, into decimalBulat, which pads the fraction or drops a zero one.
 * The toStrUSD family first rounds half-down to a whole number and then groups thousands. No state
 * is shared, and formatters and Random are created per call.
 */
package com.norritec.myutils;

import android.text.format.Time;

import java.io.UnsupportedEncodingException;
import java.math.BigDecimal;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.text.NumberFormat;
import java.util.Locale;
import java.util.Random;

public class StringFunc {

    /**
     * The result is str, then a number from three random digits with leading zeros dropped (so
     * "007" contributes "7"), then the Unix time in seconds.
     */
    public static String generateId(String str) {
        Time now = new Time();
        now.setToNow();
        String timestamp = Long.toString(System.currentTimeMillis() / 1000);
        return str + String.valueOf(getRandomNumber(3)) + timestamp;
    }

    public static String getTimestampStr() {
        return Long.toString(System.currentTimeMillis() / 1000);
    }

    /**
     * Uses the en-US default pattern, so at most three fraction digits are kept (rounded
     * half-even) and only the grouping character changes; 1234567.891 with ',' gives
     * "1,234,567.891".
     */
    public static String formatNumber(double number, char pemisahRibuan) {
        DecimalFormat formatter = (DecimalFormat) NumberFormat.getInstance(new Locale("en", "US"));
        DecimalFormatSymbols symbols = formatter.getDecimalFormatSymbols();
        symbols.setGroupingSeparator(pemisahRibuan);
        formatter.setDecimalFormatSymbols(symbols);
        return formatter.format(number);
    }

    public static String formatNumber(int number, char pemisahRibuan) {
        DecimalFormat formatter = (DecimalFormat) NumberFormat.getInstance(new Locale("en", "US"));
        DecimalFormatSymbols symbols = formatter.getDecimalFormatSymbols();
        symbols.setGroupingSeparator(pemisahRibuan);
        formatter.setDecimalFormatSymbols(symbols);
        return formatter.format(number);
    }

    /**
     * Keeps digits and '-' before the first '.', keeps only digits after it, and ignores any
     * further '.' pieces: "1,234.56" gives 1234.56 and "1.234.567" gives 1.234. Text that still
     * fails to parse, such as "" or "-", yields 0.
     */
    private static double strToDbl(String str) {
        String[] digits = str.split("\\.");
        double temp = 0;
        String value = "";

        if (digits.length > 1) {
            String s1 = digits[0];
            String s2 = digits[1];

            // Pisahkan nilai desimal dan ribuan
            s1 = s1.replaceAll("[^0-9-]+", "");
            // Bersihkan desimal formatted
            s2 = s2.replaceAll("[^0-9]+", "");
            // Format kembali angka ke double
            value = s1.trim() + "." + s2.trim();
        } else {
            value = str.replaceAll("[^0-9-]+", "").trim();
        }

        try {
            temp = Double.parseDouble(value);
        } catch (NumberFormatException ignored) {}
        return temp;
    }

    /**
     * Strips currency symbols and ',' grouping before strToDbl runs, so "$1,234.50" becomes
     * "1234.50" and then 1234.5.
     */
    public static double strUSDToDbl(String str) {
        String[] p1 = str.split("\\.");
        String strVal = "";
        int IndexOfDecimalPoint = str.lastIndexOf('.');
        if (IndexOfDecimalPoint > -1) {
            if (p1.length > 1) {
                String s1 = p1[0];
                String s2 = p1[1];
                strVal = s1.replaceAll("[^0-9-]+", "") + "." + s2.replaceAll("[^0-9]+", "");
            } else {
                strVal = str.replaceAll("[^0-9-]+", "");
            }
        } else {
            strVal = str.replaceAll("[^0-9-]+", "");
        }
        return strToDbl(strVal);
    }

    public static int strUSDToInt(String str) {
        // The cast truncates toward zero, so "1,234.99" gives 1234.
        return (int) strUSDToDbl(str);
    }

    private static BigDecimal strToBd(String str) {
        double temp = strToDbl(str);
        // new BigDecimal(double) holds the exact binary value of temp, not its decimal text.
        return new BigDecimal(temp);
    }

    /**
     * Only the part before the first '.' is parsed; an empty or out-of-range digit string gives 0.
     */
    private static int strToInt(String str) {
        String[] digits = str.split("\\.");
        String value = "";
        int result = 0;
        if (digits.length > 1) {
            String s1 = digits[0];
            String s2 = digits[1];

            // Pisahkan nilai desimal dan ribuan
            s1 = s1.replaceAll("[^0-9-]+", "");
            // Bersihkan desimal formatted
            s2 = s2.replaceAll("[^0-9]+", "");
            // Format kembali angka ke int
            value = s1.trim();
        } else {
            value = str.replaceAll("[^0-9-]+", "").trim();
        }
        try {
            result = Integer.parseInt(value.replaceAll("[^0-9-]+", ""));
        } catch (NumberFormatException ignored) {}
        return result;
    }

    public static String toStrUSD(int number) {
        return decimalBulat(formatNumber(number, ','));
    }

    public static String toStrUSD(String str) {
        // The text is parsed, rounded half-down to a whole number, then grouped, so "1234.5" gives
        // "1,234".
        return decimalBulat(formatNumber(doubleRemoveDecimal(strToDbl(str)), ','));
    }

    public static String toStrUSD(double number) {
        return decimalBulat(formatNumber(doubleRemoveDecimal(number), ','));
    }

    public static String toStrUSD(BigDecimal number) {
        return decimalBulat(formatNumber(doubleRemoveDecimal(number.doubleValue()), ','));
    }

    public static String toStrIND(double number, int desimal) {
        // toStr adds no grouping, so this truncates and then only swaps separators: 1234.567 with
        // 2 digits gives "1234,56". The "X" placeholder stops the second swap from undoing the
        // first.
        String strTemp = toStr(number, desimal).replace(",", "X");
        return strTemp.replace(".", ",").replace("X", ".");
    }

    public static String toStrIND(String str, int desimal) {
        String strTemp = toStr(str, desimal).replace(",", "X");
        return strTemp.replace(".", ",").replace("X", ".");
    }

    public static String toStrIND(double number) {
        String strTemp = toStr(number).replace(",", "X");
        return strTemp.replace(".", ",").replace("X", ".");
    }

    public static String toRupiah(double number) {
        // The whole-number US text has its separators swapped, so 1234567.6 becomes "1,234,568"
        // and then "1.234.568".
        String strTemp = toStrUSD(number).replace(",", "X");
        return strTemp.replace(".", ",").replace("X", ".");
    }

    /**
     * When a fraction exists, grouping before the '.' is removed, a single fraction digit is
     * padded to two, and a fraction worth zero is dropped: "5.5" gives "5.50" and "5.00" gives
     * "5". Text without '.' comes back unchanged.
     */
    private static String decimalBulat(String str) {
        // Pisahkan nilai desimal dan ribuan
        String[] digits = str.split("\\.");
        String s1;
        String s2;
        if (digits.length>1) {
            s1 = digits[0];
            s2 = digits[1];
            s1 = s1.replaceAll("[^0-9-]+", "");
            s2 = s2.replaceAll("[^0-9]+", "").trim();
            if (s2.length() < 2) s2 = s2 + "0";
            str = s1 + "." + s2;
            if (toInt(s2)!=0) str = s1 + "." + s2;
            else str = s1;
        }
        return str;
    }

    public static String toStr(int number) {
        return decimalBulat(strSetDecimal(String.valueOf(number), 2));
    }

    public static String toStr(String number, int decimal) {
        return decimalBulat(strSetDecimal(number, decimal));
    }

    public static String toStr(double number, int decimal) {
        return decimalBulat(strSetDecimal(plainStr(number), decimal));
    }

    private static String plainStr(double number) {
        // BigDecimal.valueOf throws on NaN or infinity, so those keep their String.valueOf text;
        // otherwise toPlainString avoids exponent notation, turning 1.0E7 into "10000000".
        if (Double.isNaN(number) || Double.isInfinite(number)) return String.valueOf(number);
        return BigDecimal.valueOf(number).toPlainString();
    }

    public static String toStr(double number) {
        return decimalBulat(strSetDecimal(plainStr(number), 2));
    }

    public static String toStr(BigDecimal number, int decimal) {
        return decimalBulat(strSetDecimal(String.valueOf(number), decimal));
    }

    public static double toDbl(int number) {
        return strToDbl(String.valueOf(number));
    }

    public static double toDbl(String str) {
        return strToDbl(str);
    }

    public static double toDbl(double number, int decimal) {
        // The fraction is truncated, not rounded, so 2.789 with 2 gives 2.78.
        return strToDbl(decimalBulat(strSetDecimal(plainStr(number), decimal)));
    }

    public static double toDbl(BigDecimal number, int decimal) {
        return strToDbl(decimalBulat(strSetDecimal(String.valueOf(number), decimal)));
    }

    public static int toInt(String number) {
        BigDecimal bd = strToBd(number);
        // intValue drops the fraction, so "3.99" gives 3.
        return bd.intValue();
    }

    public static int toInt(double number) {
        BigDecimal temp = new BigDecimal(number);
        // Half-down rounding of the exact binary value: 2.5 gives 2, -2.5 gives -2, and 2.6 gives
        // 3.
        temp = temp.setScale(0, BigDecimal.ROUND_HALF_DOWN);
        return temp.intValue();
    }

    public static int toInt(BigDecimal number) {
        BigDecimal temp = number;
        temp = temp.setScale(0, BigDecimal.ROUND_HALF_DOWN);
        return temp.intValue();
    }

    public static BigDecimal diKali(BigDecimal n1, BigDecimal n2) {
        BigDecimal n3 = n1.multiply(n2);
        return n3;
    }

    public static BigDecimal diKurangi(BigDecimal n1, BigDecimal n2) {
        BigDecimal n3 = n1.subtract(n2);
        return n3;
    }

    public static BigDecimal diTambah(BigDecimal n1, BigDecimal n2) {
        BigDecimal n3 = n1.add(n2);
        return n3;
    }

    public static double diBagi(double n1, double n2) {
        BigDecimal bd1 = new BigDecimal(n1);
        BigDecimal bd2 = new BigDecimal(n2);
        // The quotient is kept to eight decimal places, rounded half-down, before it becomes a
        // double again; a zero divisor throws ArithmeticException.
        return bd1.divide(bd2, 8, BigDecimal.ROUND_HALF_DOWN).doubleValue();
    }

    /**
     * Both operands take their exact binary values, so the product is exact until the single
     * rounding in doubleValue.
     */
    public static double diKali(double n1, double n2) {
        BigDecimal bd1 = new BigDecimal(n1);
        BigDecimal bd2 = new BigDecimal(n2);
        bd1 = bd1.multiply(bd2);
        return bd1.doubleValue();
    }

    public static double diKurangi(double n1, double n2) {
        BigDecimal bd1 = new BigDecimal(n1);
        BigDecimal bd2 = new BigDecimal(n2);
        bd1 = bd1.subtract(bd2);
        return bd1.doubleValue();
    }

    public static double diTambah(double n1, double n2) {
        BigDecimal bd1 = new BigDecimal(n1);
        BigDecimal bd2 = new BigDecimal(n2);
        bd1 = bd1.add(bd2);
        return bd1.doubleValue();
    }

    /**
     * Convert String to Int by summing the numeric value of every character
     * (letters count as 10..35, characters without a numeric value as -1)
     */
    public static int textToInt(String str) {
        int result = 0;
        for (char c : str.toCharArray()) {
            // For example, "a1" gives 10 + 1 = 11.
            result += Character.getNumericValue(c);
        }
        return result;
    }

    /**
     * Generate Random Integer From Char Digit
     */
    public static int getRandomNumber(int char_count) {
        // Each character is a uniform digit, so the result lies between 0 and 10^char_count - 1. A
        // char_count of 0 gives 0, and ten or more digits can overflow int, which strToInt turns
        // into 0.
        Random rd = new Random();
        String chrs = "0123456789";
        StringBuilder pass = new StringBuilder();
        for (int i = 0; i < char_count; i++) {
            pass.append(chrs.charAt(rd.nextInt(chrs.length())));
        }
        return strToInt(pass.toString());
    }

    /**
     * Bulatkan double | hilangkan desimal
     */
    public static double doubleRemoveDecimal(double value) {
        // Ties go toward zero: 2.5 gives 2.0, while 2.51 gives 3.0.
        return new BigDecimal(value).setScale(0, BigDecimal.ROUND_HALF_DOWN).doubleValue();
    }

    /**
     * Set jumlah digit desimal
     */
    private static String strSetDecimal(String str, int digitDecimal) {
        // Cuts the fraction to digitDecimal characters without rounding or padding, and keeps only
        // the first two '.' pieces: "3.14159" with 2 gives "3.14", and "1.2.3" gives "1.2".
        String[] digits = str.split("\\.");
        String s1;
        String s2;
        if (digits.length > 1) {
            s1 = digits[0];
            s2 = digits[1];
            if (s2.length() > digitDecimal) s2 = s2.substring(0,digitDecimal);
            str = s1 + "." + s2;
        } else {
            str = str.trim();
        }
        return str;
    }

    public static String encodeString(String str) {
        String result = null;
        try {
            // Uses form-style encoding, so a space becomes '+'.
            result = URLEncoder.encode(str, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            result = null;
        }
        return result;
    }

    public static String decodeString(String str) {
        String result = null;
        // A malformed '%' escape throws IllegalArgumentException, which this catch does not
        // handle.
        try {
            result = URLDecoder.decode(str, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            result = null;
        }
        return result;
    }
}
