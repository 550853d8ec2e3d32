/*
 * Builds fixed-width text rows for a receipt printer from plain strings. Low-level helpers pad a
 * string with spaces to a column width or, when it does not fit, cut it into width-sized chunks
 * joined by newlines. Row builders pad each column with these helpers and give whatever width is
 * left to one flexible column. Column widths are measured on the strings the helpers actually
 * return, so an inserted newline counts as a character. Every method is static and no state is
 * kept between calls.
 */
package com.norritec.app.portable.kasirtoko.rongta;

public class PrintUtils {
    /**
     * Pads text with trailing spaces to exactly length when it is shorter. Otherwise it copies the
     * text in chunks of length characters, adds a newline after every full chunk and pads the last
     * partial chunk with spaces, so "abcdefg" at 3 gives "abc\ndef\ng  ". A text of exactly length
     * characters takes this branch and gains a trailing newline.
     */
    public static String left(String text, int length) {
        int len = text.length();
        String results = "";

        if (len < length) {
            int l = length - len;
            for (int i = 0; i < l; i++) {
                text = text + " ";
            }

            results = text;
        } else {
            int index = 0;
            int sisa = 0;
            for (int i = 0; i < len; i++) {
                sisa++;
                results = results + Character.toString(text.charAt(i));
                if (sisa >= length) {
                    results = results + "\n";
                    sisa = 0;
                    index = 0;
                } else {
                    index = length - sisa;
                }
            }

            // index holds the spaces still needed to fill the current chunk; it is reset to 0
            // after a full chunk, so nothing is padded when the text length is a multiple of
            // length.
            if (index > 0) {
                for (int i = 0; i < index; i++) {
                    results = results + " ";
                }
            }
        }
        return results;
    }

    /**
     * Centers text by putting floor((length - len) / 2) spaces before it and filling the rest on
     * the right, so "ab" at 7 gives two spaces, "ab", then three spaces; an odd gap leaves the
     * extra space on the right. Text at least length long is chunked with newlines as in left, but
     * its last chunk is not padded.
     */
    public static String center(String text, int length) {
        int len = text.length();
        String results = "";

        if (len < length) {
            int l = length - len;
            int l2 = l / 2;

            for (int i = 0; i < l2; i++) {
                results += " ";
            }

            results += text;
            l2 = length - results.length();

            if (l2 > 0) {
                for (int i = 0; i < l2; i++) {
                    results += " ";
                }
            }
        } else {
            int sisa = 0;
            for (int i = 0; i < len; i++) {
                sisa++;
                results += Character.toString(text.charAt(i));
                if (sisa >= length) {
                    results = results + "\n";
                    sisa = 0;
                }
            }
        }
        return results;
    }

    /**
     * Joins s1 and s2 with spaces so the row is exactly length wide when they fit with at least
     * one gap. Otherwise s1 is cut to length - len2 - 2 characters and placed directly against s2,
     * giving length - 2; for "ABCDEFGHIJ", "12345" and 12 that is "ABCDE12345". In this branch
     * len1 >= length - len2, so s1 always has enough characters for the cut; if the cut is 0 or
     * less, only s2 is returned.
     */
    public static String leftRight(String s1, String s2, int length) {
        String results = "";
        int len1 = s1.length();
        int len2 = s2.length();
        if ((len1 + len2) < length) {
            results = results + s1;
            int length_spasi = length - (len1 + len2);
            for (int i = 0; i < length_spasi; i++) {
                results = results + " ";
            }
            results = results + s2;
        } else {
            int jumlah_caracter_bukan_spasi = (length - len2) - 2;
            if (jumlah_caracter_bukan_spasi > 0) {
                for (int i = 0; i < jumlah_caracter_bukan_spasi; i++) {
                    results = results + Character.toString(s1.charAt(i));
                }
            }
            results = results + s2;
        }
        return results;
    }

    /**
     * Left-aligns text by padding with spaces only when it is strictly shorter than length. Text
     * of length characters or more is chunked with a newline after each full chunk and no padding,
     * so a text exactly length long comes back length + 1 characters long.
     */
    public static String pullLeft(String text, int length) {
        String results = "";
        int len = text.length();

        if (length > len) {
            results = results + text;

            int l = length - len;
            for (int i = 0; i < l; i++) {
                results = results + " ";
            }
        } else {
            int sisa = 0;
            for (int i = 0; i < len; i++) {
                sisa++;
                results = results + Character.toString(text.charAt(i));
                if (sisa >= length) {
                    results = results + "\n";
                    sisa = 0;
                }
            }

        }
        return results;
    }

    /**
     * Right-aligns text with leading spaces when it is shorter than length; otherwise it falls
     * back to pullLeft, so a value exactly as wide as its column gains a trailing newline and a
     * longer value wraps.
     */
    public static String pullRight(String text, int length) {
        String results = "";
        int l = length - text.length();
        if (l > 0) {
            for (int i = 0; i < l; i++) {
                results = results + " ";
            }
            results = results + text;
        } else {
            results = pullLeft(text, length);
        }
        return results;
    }

    /**
     * Gives the same result as pullLeft for every input.
     */
    public static String paragraph(String text, int length) {
        String results = "";
        int len = text.length();
        int length_spasi = length;
        if (length > len) {
            results = results + text;
            int l = length_spasi - len;
            for (int i = 0; i < l; i++) {
                results = results + " ";
            }
        } else {
            int sisa = 0;
            for (int i = 0; i < len; i++) {
                sisa++;
                results = results + Character.toString(text.charAt(i));
                if (sisa >= length) {
                    results = results + "\n";
                    sisa = 0;
                }
            }
        }
        return results;
    }

    /**
     * The label is right-aligned in 15 columns and the value in 20; the text plus two spaces is
     * left-aligned in what remains. For length 48, the text gets 13.
     */
    public static String lineInfo(String text, String label, String value, int length) {
        String labelCol = pullRight(label, 15);
        String valueCol = pullRight(value, 20);
        // Measured on the returned strings: a 15-character label comes back with its trailing
        // newline as 16 characters, which takes one column away from the text.
        int length_left = labelCol.length() + valueCol.length();

        // The two spaces keep the text apart from the label column; text that does not fit is
        // wrapped by pullLeft rather than cut.
        String row = pullLeft(text + "  ", length - length_left);
        row = row + labelCol + valueCol;

        return row;
    }

    /**
     * Lays out a line item: s1 right-aligned in 3 columns, s2 with two spaces on each side
     * left-aligned in the remaining width, then s3 to s6 right-aligned in 8, 10, 12 and 12
     * columns. The fixed columns take 45, so s2 needs at least 10 and length must be 55 or more
     * when no value overflows.
     */
    public static String lineItem(String s1, String s2, String s3, String s4, String s5, String s6, int length) {
        String s1_temp = pullRight(s1, 3);
        String s3_temp = pullRight(s3, 8);
        String s4_temp = pullRight(s4, 10);
        String s5_temp = pullRight(s5, 12);
        String s6_temp = pullRight(s6, 12);
        int length_s = s1_temp.length() + s3_temp.length() + s4_temp.length() + s5_temp.length() + s6_temp.length();
        int s2_length = length - length_s;

        if (s2_length >= 10) {
            String s2_temp = pullLeft("  " + s2 + "  ", s2_length);

            String results = "";
            results = results + s1_temp;
            results = results + s2_temp;
            results = results + s3_temp;
            results = results + s4_temp;
            results = results + s5_temp;
            results = results + s6_temp;
            return results;
        } else {
            // Too narrow: the row is replaced by a message giving the minimum width, length_s +
            // 10; for length 48 with no overflow that is 55.
            return "Minimal panjang baris " + (length_s + 10) + " karakter";
        }
    }

    /**
     * Same layout as lineItem with one column fewer: s3, s4 and s5 are right-aligned in 8, 10 and
     * 24 columns, again 45 fixed columns with the same minimum width of 55.
     */
    public static String lineItemSj(String s1, String s2, String s3, String s4, String s5, int length) {
        String s1_temp = pullRight(s1, 3);
        String s3_temp = pullRight(s3, 8);
        String s4_temp = pullRight(s4, 10);
        String s5_temp = pullRight(s5, 24);
        int length_s = s1_temp.length() + s3_temp.length() + s4_temp.length() + s5_temp.length();
        int s2_length = length - length_s;
        if (s2_length >= 10) {
            String s2_temp = pullLeft("  " + s2 + "  ", s2_length);
            String results = "";
            results = results + s1_temp;
            results = results + s2_temp;
            results = results + s3_temp;
            results = results + s4_temp;
            results = results + s5_temp;
            return results;
        } else {
            return "Minimal panjang baris " + (length_s + 10) + " karakter";
        }
    }

    /**
     * Centers s1 and s3 in 24 columns each and centers s2 in what remains; for length 64 the
     * middle gets 16. A side text of 24 characters or more is chunked by center, and its newlines
     * shrink the middle.
     */
    public static String lineFooter3ColumnCenter(String s1, String s2, String s3,int length) {
        String s1_temp = center(s1, 24);
        String s3_temp = center(s3, 24);

        String s2_temp = center(s2, length - (s1_temp.length() + s3_temp.length()));
        String results = "";
        results = results + s1_temp;
        results = results + s2_temp;
        results = results + s3_temp;

        return results;
    }

    /**
     * Centers s2 in the rightmost 24 columns and left-aligns s1 in the rest; for length 48, s1
     * gets 24.
     */
    public static String lineFooter2Column(String s1, String s2,int length) {
        String s2_temp = center(s2, 24);
        String s1_temp = pullLeft(s1, length - s2_temp.length());
        String results = "";
        results = results + s1_temp;
        results = results + s2_temp;
        return results;
    }

    /**
     * A rule of length '=' characters; it is empty for a length of 0 or less.
     */
    public static String doubleLine(int length) {
        String lines = "";
        for (int i = 0; i < length; i++) {
            lines += "=";
        }
        return lines;
    }

    public static String singleLine(int length) {
        String lines = "";
        for (int i = 0; i < length; i++) {
            lines += "-";
        }
        return lines;
    }

    /**
     * Same layout as leftRight, but the gap is filled with underscores instead of spaces.
     */
    public static String leftRightDash(String s1, String s2, int length) {
        String returnString = "";
        int len1 = s1.length();
        int len2 = s2.length();
        if ((len1 + len2) < length) {
            returnString += s1;

            int x = length - (len1 + len2);

            for (int i = 0; i < x; i++) {
                returnString += "_";
            }
            returnString += s2;
        } else {
            int x = (length - len2) - 2;
            if (x > 0) {
                for (int i = 0; i < x; i++) {
                    returnString += Character.toString(s1.charAt(i));
                }
            }
            returnString += s2;
        }
        return returnString;
    }
}
