package com.garsaza.blender.util;

import com.garsaza.util.Obfuscator;

/**
 * Blender util.
 */
public class BlenderObfuscator {

    private static Obfuscator myObfuscator = new Obfuscator();

    /**
     * Decrypt the String.
     */
    public static String decryptUsername(String strin) {
        return myObfuscator.decrypt(strin);
    }

    /**
     * Encrypt the String.
     */
    public static String encryptUsername(String strin) {
        return myObfuscator.encrypt(strin);
    }
}
