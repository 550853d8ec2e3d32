package com.norritec.app.portable.kasirtoko.bluebamboo.util;

import java.nio.charset.Charset;

/**
 * Command bytes for the Blue Bamboo P25 Bluetooth printer. The printer's own font command is not
 * known here, so printfont writes the ESC/POS commands the other printer paths use:
 *
 *   1B 4D fontId        ESC M n  character font (0 = font A, 1 = font B)
 *   1B 61 alignment     ESC a n  justification (0 or '0' left, 1 or '1' center, 2 or '2' right)
 *   1B 33 lineSpacing   ESC 3 n  line spacing in dots
 *   1B 45 bold          ESC E n  emphasis off (0) or on (1)
 *   text                         the content GBK-encoded, as the KT printer gets it
 *
 * The settings stay in force for the text that follows until the printer is reset.
 */
public class BlueBambooPrinter {

    private static final Charset CHARSET = Charset.forName("GBK");

    public static byte[] printfont(String content, byte fontId, byte alignment, byte lineSpacing, byte bold) {
        byte[] command = {
                0x1B, 0x4D, fontId,
                0x1B, 0x61, alignment,
                0x1B, 0x33, lineSpacing,
                0x1B, 0x45, bold
        };
        byte[] text = content.getBytes(CHARSET);
        byte[] data = new byte[command.length + text.length];
        System.arraycopy(command, 0, data, 0, command.length);
        System.arraycopy(text, 0, data, command.length, text.length);
        return data;
    }
}
