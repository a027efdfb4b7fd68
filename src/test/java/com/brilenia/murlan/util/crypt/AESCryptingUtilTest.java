/*
 * Checks the AESCryptingUtil round trip: the hex of an encrypted text, given with a trailing new
 * line, decrypts to the same UTF-8 text in a second instance built from the same iv and key. It
 * also checks that decrypting text that is not hex throws IllegalArgumentException.
 */
package com.brilenia.murlan.util.crypt;

import static org.junit.Assert.assertEquals;

import java.nio.charset.StandardCharsets;

import org.junit.Test;

public class AESCryptingUtilTest {

    /** Iv and key of TestMurlan's lengths (18 and 19 characters). */
    private final AESCryptingUtil aes = new AESCryptingUtil("AES_IV_PLACEHOLDER", "AES_KEY_PLACEHOLDER");

    @Test
    public void roundTripOfHexReadWithTrailingNewLine() throws Exception {
        String hex = AESCryptingUtil.bytesToHex(aes.encrypt("time_number_120"));

        // ActivityInappBillUtil reads the answer line by line, adding a new line to each.
        byte[] plain = new AESCryptingUtil("AES_IV_PLACEHOLDER", "AES_KEY_PLACEHOLDER").decrypt(hex + "\n");

        assertEquals("time_number_120", new String(plain, StandardCharsets.UTF_8));
    }

    @Test(expected = IllegalArgumentException.class)
    public void decryptOfNonHexTextFails() throws Exception {
        aes.decrypt("not hex");
    }
}
