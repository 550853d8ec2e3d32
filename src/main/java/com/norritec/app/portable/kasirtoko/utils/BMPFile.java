package com.norritec.app.portable.kasirtoko.utils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * The receipt logo in its two forms. writeByte holds the printer command for the logo that
 * BitmapConvertor made last (null until then); the KT and OTG print paths send it as it is.
 * saveBitmap writes the same picture as a 1-bit BMP file.
 */
public class BMPFile {

    public static byte[] writeByte = null;

    /**
     * Writes a 1-bit BMP. rows holds the picture top-down, (width + 7) / 8 bytes a row, the
     * leftmost pixel in the high bit and 1 for black. Palette entry 0 is white and 1 is black, so
     * the bits go into the file unchanged, with each row padded to 4 bytes and the rows stored
     * bottom-up as BMP wants.
     */
    public static void saveBitmap(File file, byte[] rows, int width, int height) throws IOException {
        int rowBytes = (width + 7) / 8;
        int fileRowBytes = ((width + 31) / 32) * 4;
        int imageSize = fileRowBytes * height;
        int dataOffset = 14 + 40 + 8;

        byte[] data = new byte[dataOffset + imageSize];
        // BITMAPFILEHEADER
        data[0] = 'B';
        data[1] = 'M';
        putInt(data, 2, data.length);
        putInt(data, 10, dataOffset);
        // BITMAPINFOHEADER
        putInt(data, 14, 40);
        putInt(data, 18, width);
        putInt(data, 22, height);
        putShort(data, 26, 1);
        putShort(data, 28, 1);
        putInt(data, 30, 0);
        putInt(data, 34, imageSize);
        // 2835 pixels a metre is 72 dpi.
        putInt(data, 38, 2835);
        putInt(data, 42, 2835);
        putInt(data, 46, 2);
        putInt(data, 50, 2);
        // Palette as blue, green, red, reserved: 0 = white, 1 = black.
        data[54] = (byte) 0xFF;
        data[55] = (byte) 0xFF;
        data[56] = (byte) 0xFF;

        for (int y = 0; y < height; y++) {
            System.arraycopy(rows, y * rowBytes, data, dataOffset + (height - 1 - y) * fileRowBytes, rowBytes);
        }

        FileOutputStream out = new FileOutputStream(file);
        try {
            out.write(data);
        } finally {
            out.close();
        }
    }

    private static void putInt(byte[] data, int offset, int value) {
        data[offset] = (byte) value;
        data[offset + 1] = (byte) (value >> 8);
        data[offset + 2] = (byte) (value >> 16);
        data[offset + 3] = (byte) (value >> 24);
    }

    private static void putShort(byte[] data, int offset, int value) {
        data[offset] = (byte) value;
        data[offset + 1] = (byte) (value >> 8);
    }
}
