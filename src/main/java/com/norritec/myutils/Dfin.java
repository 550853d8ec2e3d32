package com.norritec.myutils;

import java.nio.charset.Charset;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * Encrypts a request field for the remote backend. The app sends bytesToHex(encrypt(plain)).
 *
 * Cipher: AES-128 in CBC mode with PKCS#5/PKCS#7 padding ("AES/CBC/PKCS5Padding").
 * Key: the 16 ASCII bytes of KEY ("norritec-dfin-k1"). IV: the 16 ASCII bytes of IV
 * ("norritec-dfin-iv"), the same for every field, so equal inputs give equal outputs.
 * Plain text is encoded as UTF-8 before encryption. The cipher text is sent as lowercase hex,
 * two digits per byte, with no IV or other prefix.
 *
 * A receiving server reads a field by hex-decoding it, decrypting the bytes with AES-128-CBC
 * under the key and IV above, removing the PKCS#7 padding and decoding the result as UTF-8.
 * This class only encrypts.
 */
public class Dfin {

    private static final String KEY = "norritec-dfin-k1";
    private static final String IV = "norritec-dfin-iv";
    private static final String TRANSFORMATION = "AES/CBC/PKCS5Padding";
    private static final Charset UTF_8 = Charset.forName("UTF-8");
    private static final char[] HEX = "0123456789abcdef".toCharArray();

    public Dfin() {
    }

    public byte[] encrypt(String text) throws Exception {
        Cipher cipher = Cipher.getInstance(TRANSFORMATION);
        cipher.init(Cipher.ENCRYPT_MODE,
                new SecretKeySpec(KEY.getBytes(UTF_8), "AES"),
                new IvParameterSpec(IV.getBytes(UTF_8)));
        return cipher.doFinal(text.getBytes(UTF_8));
    }

    public static String bytesToHex(byte[] bytes) {
        char[] out = new char[bytes.length * 2];
        for (int i = 0; i < bytes.length; i++) {
            int v = bytes[i] & 0xff;
            out[i * 2] = HEX[v >>> 4];
            out[i * 2 + 1] = HEX[v & 0x0f];
        }
        return new String(out);
    }
}
