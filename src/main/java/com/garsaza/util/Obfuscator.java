package com.garsaza.util;

import com.garsaza.des.DES;

/**
 * This class is a facility that obfuscates String data.
 * 
 */
public class Obfuscator {
    private static final int[] m_indx = {6, 4, 1, 7, 0, 2, 3, 5};
    private static final char[] m_obfs = {};
    private static final char[] m_csst = {};
    private String m_key;
    private static final char SPACE_REPLACE = 0x60;

    /**
     * Default constructor.
     */
    public Obfuscator() {
        byte[] bkey = new byte[8];

        for (int i = 0; i < m_obfs.length; ++i) {
            bkey[i] = (byte) (m_obfs[m_indx[i]] ^ m_csst[m_indx[i]]);
        }
        m_key = new String(bkey);
    }
    
    /**
     * Constructor with a key.
     */
    public Obfuscator(String key) {
    	
    	m_key = new String(key);
    }
    
    /**
     * Decrypt the String.
     */
    public String decrypt(String sourceStr) {
    	return DES.decrypt(sourceStr, m_key).replace(
    		SPACE_REPLACE, ' ');
    }

    /**
     * Encrypt the String.
     */
    public String encrypt(String source) {
    	String replaced = source.replace(' ', SPACE_REPLACE);

    	return DES.encrypt(replaced, m_key);
    }
    
    /**
     * Find the encryptionKey.
     */
    protected final String getEncryptionKey() {
    	return m_key;
    }
}
