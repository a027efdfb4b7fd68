/*
 * Encrypts text to cipher bytes and decrypts hex text back to plain bytes, with the key and iv
 * fixed at construction. encrypt returns raw bytes, so a caller that needs the hex form decrypt
 * expects passes them through bytesToHex. Each call builds its own Cipher and the fields are
 * final, so calls share no cipher state.
 */
package com.brilenia.murlan.util.crypt;

import java.nio.charset.StandardCharsets;
import java.util.Arrays;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * AES/CBC/PKCS5Padding of texts, exchanged as hex. The iv and the key are given as texts of any
 * length: their UTF-8 bytes are cut, or padded with zeros, to the 16 bytes of AES-128.
 */
public class AESCryptingUtil {

    private static final String TRANSFORMATION = "AES/CBC/PKCS5Padding";
    private static final int BLOCK_SIZE = 16;

    private final IvParameterSpec ivSpec;
    private final SecretKeySpec keySpec;

    public AESCryptingUtil(String iv, String key) {
        // Example of toBlock: a text of 20 UTF-8 bytes keeps its first 16; a text of 5 bytes gets
        // 11 zero bytes appended.
        this.ivSpec = new IvParameterSpec(toBlock(iv));
        this.keySpec = new SecretKeySpec(toBlock(key), "AES");
    }

    /**
     * @param text the text to encrypt
     * @return the cipher bytes of the UTF-8 text
     */
    public byte[] encrypt(String text) throws Exception {
        Cipher cipher = Cipher.getInstance(TRANSFORMATION);
        cipher.init(Cipher.ENCRYPT_MODE, keySpec, ivSpec);
        return cipher.doFinal(text.getBytes(StandardCharsets.UTF_8));
    }

    /**
     * @param hex the hex of the cipher bytes; surrounding blanks (a trailing new line) are ignored
     * @return the plain bytes
     */
    public byte[] decrypt(String hex) throws Exception {
        Cipher cipher = Cipher.getInstance(TRANSFORMATION);
        cipher.init(Cipher.DECRYPT_MODE, keySpec, ivSpec);
        // An odd length or a non-hex digit throws IllegalArgumentException from hexToBytes before
        // the cipher runs.
        return cipher.doFinal(hexToBytes(hex.trim()));
    }

    /**
     * @return the bytes as lower case hex, two digits a byte
     */
    public static String bytesToHex(byte[] bytes) {
        StringBuilder sb = new StringBuilder(bytes.length * 2);
        for (byte b : bytes) {
            // The mask is needed because >> keeps the sign: byte -1 shifted right by 4 is still
            // -1, and & 0x0F turns it into 15, the digit f.
            sb.append(Character.forDigit((b >> 4) & 0x0F, 16)).append(Character.forDigit(b & 0x0F, 16));
        }
        return sb.toString();
    }

    private static byte[] hexToBytes(String hex) {
        if (hex.length() % 2 != 0) {
            throw new IllegalArgumentException("Odd length hex text: " + hex.length());
        }
        byte[] bytes = new byte[hex.length() / 2];
        for (int i = 0; i < bytes.length; i++) {
            int high = Character.digit(hex.charAt(2 * i), 16);
            int low = Character.digit(hex.charAt(2 * i + 1), 16);
            if (high < 0 || low < 0) {
                throw new IllegalArgumentException("Not a hex text at " + (2 * i));
            }
            // Example: "a7" gives high 10 and low 7, (10 << 4) | 7 = 167, stored as byte -89.
            bytes[i] = (byte) ((high << 4) | low);
        }
        return bytes;
    }

    private static byte[] toBlock(String text) {
        return Arrays.copyOf(text.getBytes(StandardCharsets.UTF_8), BLOCK_SIZE);
    }
}
