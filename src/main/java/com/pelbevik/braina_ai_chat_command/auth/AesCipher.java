/*
 * Wraps javax.crypto for AES under a caller-chosen transformation string. It builds a key straight
 * from a password's bytes and encrypts text to Base64 or decrypts it back with a caller-supplied
 * IV. A round trip only works when encrypt and decrypt get the same mode, key and IV; generateIv
 * fills a buffer with random bytes for that use.
 */
package com.pelbevik.braina_ai_chat_command.auth;

import android.util.Base64;

import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.security.spec.InvalidKeySpecException;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.SecretKey;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

public class AesCipher {

    public static SecretKey createKey(final String pass) throws InvalidKeySpecException {
        // The bytes are used as the key without derivation, so their count sets the key size. AES
        // accepts 16, 24 or 32 bytes; any other length fails later at cipher init with
        // InvalidKeyException. getBytes uses the platform default charset.
        SecretKeySpec key = new SecretKeySpec(pass.getBytes(), "AES");
        return key;
    }

    public static String encrypt(String cipherMode, String plainText, SecretKey key, byte[] IV)
            throws NoSuchPaddingException, NoSuchAlgorithmException,
            InvalidAlgorithmParameterException, InvalidKeyException,
            BadPaddingException, IllegalBlockSizeException {
        // The caller's IV is used as given, so it must be stored to decrypt the result.
        IvParameterSpec ivParams = new IvParameterSpec(IV);
        Cipher cipher = Cipher.getInstance(cipherMode);
        cipher.init(Cipher.ENCRYPT_MODE, key, ivParams);
        // Base64 DEFAULT inserts line breaks into long output; decrypt decodes with the same flag,
        // so it reads that form back.
        return Base64.encodeToString(cipher.doFinal(plainText.getBytes()), Base64.DEFAULT);
    }

    public static String decrypt(String cipherMode, String cipherText, SecretKey key, byte[] IV)
            throws
            InvalidAlgorithmParameterException,
            InvalidKeyException,
            NoSuchAlgorithmException,
            BadPaddingException,
            IllegalBlockSizeException,
            NoSuchPaddingException{
        // The supplied IV must be the one the text was encrypted with.
        IvParameterSpec ivParams = new IvParameterSpec(IV);
        Cipher cipher = Cipher.getInstance(cipherMode);
        cipher.init(Cipher.DECRYPT_MODE, key, ivParams);
        // Base64 decoding and decryption happen in one step, and the plaintext bytes are then
        // turned into a String with the default charset, matching getBytes in encrypt.
        byte[] deciphered = cipher.doFinal(Base64.decode(cipherText, Base64.DEFAULT));
        return new String(deciphered);
    }

    public static IvParameterSpec generateIv(byte[] IV) {

        // Fills the caller's array in place, so after the call that array holds the same bytes as
        // the returned spec; the array's length sets the IV size, and AES needs 16.
        new SecureRandom().nextBytes(IV);
        IvParameterSpec p= new IvParameterSpec(IV);
        return p;
    }

}
