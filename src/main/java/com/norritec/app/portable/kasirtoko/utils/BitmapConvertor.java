package com.norritec.app.portable.kasirtoko.utils;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Environment;

import java.io.File;
import java.io.IOException;

/**
 * Turns the receipt logo into black and white. A pixel is black when its luminance, over a white
 * background where it is transparent, is below half. The result goes to two places:
 * BMPFile.writeByte gets the ESC/POS raster command GS v 0 (1D 76 30 00 xL xH yL yH, then the
 * rows) that the KT and OTG printers are sent, and KasirToko/&lt;fileName&gt;.bmp on external
 * storage gets the same picture as a 1-bit BMP for the logo preview. The work is done before
 * convertBitmap returns, and OnConvert.onFinish is called last.
 */
public class BitmapConvertor {

    private static final String ROOT_DIR = "KasirToko";

    public BitmapConvertor(Context context) {
    }

    public void convertBitmap(Bitmap inputBitmap, int width, int height, String fileName) {
        convertBitmap(inputBitmap, width, height, fileName, null);
    }

    /**
     * The bitmap is scaled first when its size differs from width x height. writeByte is set even
     * when the BMP file cannot be written.
     */
    public void convertBitmap(Bitmap inputBitmap, int width, int height, String fileName, OnConvert onConvert) {
        Bitmap bitmap = inputBitmap;
        if (bitmap.getWidth() != width || bitmap.getHeight() != height) {
            bitmap = Bitmap.createScaledBitmap(inputBitmap, width, height, true);
        }

        int[] pixels = new int[width * height];
        bitmap.getPixels(pixels, 0, width, 0, 0, width, height);

        int rowBytes = (width + 7) / 8;
        byte[] rows = new byte[rowBytes * height];
        for (int y = 0; y < height; y++) {
            for (int x = 0; x < width; x++) {
                int pixel = pixels[y * width + x];
                int alpha = Color.alpha(pixel);
                int luminance = (299 * Color.red(pixel) + 587 * Color.green(pixel) + 114 * Color.blue(pixel)) / 1000;
                luminance = (luminance * alpha + 255 * (255 - alpha)) / 255;
                if (luminance < 128) {
                    rows[y * rowBytes + x / 8] |= (byte) (0x80 >> (x % 8));
                }
            }
        }

        byte[] command = new byte[8 + rows.length];
        command[0] = 0x1D;
        command[1] = 0x76;
        command[2] = 0x30;
        command[3] = 0x00;
        command[4] = (byte) (rowBytes & 0xFF);
        command[5] = (byte) ((rowBytes >> 8) & 0xFF);
        command[6] = (byte) (height & 0xFF);
        command[7] = (byte) ((height >> 8) & 0xFF);
        System.arraycopy(rows, 0, command, 8, rows.length);
        BMPFile.writeByte = command;

        File root = new File(Environment.getExternalStorageDirectory(), ROOT_DIR);
        if (!root.exists()) {
            root.mkdirs();
        }
        try {
            BMPFile.saveBitmap(new File(root, fileName + ".bmp"), rows, width, height);
        } catch (IOException e) {
            e.printStackTrace();
        }

        if (onConvert != null) {
            onConvert.onFinish();
        }
    }

    public interface OnConvert {
        void onFinish();
    }
}
