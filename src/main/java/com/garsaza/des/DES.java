/*
 * Pads the UTF-8 bytes of the text to whole 8-byte blocks, runs them through the platform's DES
 * cipher with no padding of its own, and hex-encodes the result; decrypt reverses each step.
 */
package com.garsaza.des;

import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.util.Arrays;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

/**
 * DES in ECB mode with an 8-character key, one byte a character. The last
 * block is padded with spaces, which decrypt strips again; the cipher text
 * is written as upper-case hex.
 */
public class DES {
    private static final int BLOCK_SIZE = 8;

    /**
     * Encrypt the String.
     */
    public static String encrypt(String plain, String key) {
        byte[] data = plain.getBytes(StandardCharsets.UTF_8);
        // Rounds up to a multiple of 8: 10 bytes give 16, 8 stay 8, and an empty string gives 0
        // bytes and so an empty result.
        int padded = (data.length + BLOCK_SIZE - 1) / BLOCK_SIZE * BLOCK_SIZE;
        byte[] block = new byte[padded];
        Arrays.fill(block, (byte) ' ');
        System.arraycopy(data, 0, block, 0, data.length);

        byte[] cipher = run(Cipher.ENCRYPT_MODE, block, key);
        StringBuffer hex = new StringBuffer();
        for (int i = 0; i < cipher.length; ++i) {
            // Each byte gives two digits, high nibble first, so the output is twice the padded
            // length; the & 0xf drops the sign extension of negative bytes.
            hex.append(Character.toUpperCase(Character.forDigit((cipher[i] >> 4) & 0xf, 16)));
            hex.append(Character.toUpperCase(Character.forDigit(cipher[i] & 0xf, 16)));
        }
        return hex.toString();
    }

    /**
     * Decrypt the String.
     */
    public static String decrypt(String cipher, String key) {
        byte[] data = new byte[cipher.length() / 2];
        for (int i = 0; i < data.length; ++i) {
            // Two hex digits per byte; a cipher length that is not a whole number of 8-byte blocks
            // makes doFinal fail, reported as IllegalArgumentException.
            data[i] = (byte) Integer.parseInt(cipher.substring(2 * i, 2 * i + 2), 16);
        }
        byte[] plain = run(Cipher.DECRYPT_MODE, data, key);
        int length = plain.length;
        // Spaces that ended the plain text itself are stripped too, as they can't be told from
        // padding.
        while (length > 0 && plain[length - 1] == ' ') {
            --length;
        }
        return new String(plain, 0, length, StandardCharsets.UTF_8);
    }

    private static byte[] run(int mode, byte[] data, String key) {
        try {
            Cipher cipher = Cipher.getInstance("DES/ECB/NoPadding");
            cipher.init(mode, new SecretKeySpec(key.getBytes(StandardCharsets.ISO_8859_1), "DES"));
            return cipher.doFinal(data);
        }
        catch (GeneralSecurityException e) {
            throw new IllegalArgumentException(e.toString());
        }
    }
}
