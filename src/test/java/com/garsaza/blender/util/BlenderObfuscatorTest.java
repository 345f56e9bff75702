package com.garsaza.blender.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class BlenderObfuscatorTest {

    @Test
    public void usernameWithSpacesRoundTripsThroughDes() {
        String name = "Anna Maria Lopez";
        String cipher = BlenderObfuscator.encryptUsername(name);
        assertTrue(cipher, cipher.matches("([0-9A-F]{16})+"));
        assertNotEquals(name, cipher);
        assertEquals(name, BlenderObfuscator.decryptUsername(cipher));
        // a name of a whole block gets no padding block, and trailing padding never eats a name
        assertEquals(16, BlenderObfuscator.encryptUsername("eightchr").length());
        assertEquals("a", BlenderObfuscator.decryptUsername(BlenderObfuscator.encryptUsername("a")));
    }
}
