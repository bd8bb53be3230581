/*
 * Encrypts and decrypts strings with AES in CBC mode with PKCS7 padding and exchanges the
 * ciphertext as Base64. Each static entry point builds a new instance from a pass string. The key
 * is the MD5 digest of the pass string's UTF-8 bytes, which is 16 bytes and so gives AES-128. The
 * IV is a fixed array, so the same pass string and plaintext always produce the same ciphertext.
 * Decryption errors are logged and return null, while encryption errors are logged and rethrown as
 * RuntimeException.
 */
package com.obdator.engine.common.cloud;

import android.util.Base64;

import com.obdator.engine.common.EngineLog;

import java.io.UnsupportedEncodingException;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.SecretKey;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

class LicenseScrambler {

    private static final String CIPHER_TRANSFORMATION = "AES/CBC/PKCS7Padding";
    private static final String CIPHER_ALGORITHM = "AES";
    private static final String MESSAGEDIGEST_ALGORITHM = "MD5";

    private final SecretKey secretKey;
    private final IvParameterSpec ivParameterSpec;
    /**
     * Not final because it is assigned inside a try. It stays null when the transformation is
     * unavailable, and the constructor still completes.
     */
    private Cipher aesCipher;

    private LicenseScrambler(String passString) {
        // The MD5 output is exactly 16 bytes, a valid AES key length; it is null if the digest or
        // UTF-8 lookup fails.
        final byte[] encodedDigest = encodeDigest(passString);
        try {
            aesCipher = Cipher.getInstance(CIPHER_TRANSFORMATION);
        } catch (NoSuchAlgorithmException e) {
            EngineLog.e("No such algorithm " + CIPHER_ALGORITHM, e);
        } catch (NoSuchPaddingException e) {
            EngineLog.e("No such padding PKCS7", e);
        }
        secretKey = new SecretKeySpec(encodedDigest, CIPHER_ALGORITHM);
        // One fixed IV serves both directions, so ciphertext decrypts only with this same array
        // and the same pass string.
        ivParameterSpec = new IvParameterSpec(new byte[]{32, 50, 24, 114, 127, 45, 81, 28, 84,
            68, 48, 25, 66, 1, 49, 18
        });
    }

    private byte[] decryptBytes(byte[] encodedBytes) {
        try {
            // The cipher is re-initialised on every call so that a single Cipher can be used for
            // either mode.
            aesCipher.init(Cipher.DECRYPT_MODE, secretKey, ivParameterSpec);
        } catch (InvalidKeyException e) {
            EngineLog.e("Invalid key", e);
            return null;
        } catch (InvalidAlgorithmParameterException e) {
            EngineLog.e("Invalid alrogithm " + CIPHER_ALGORITHM, e);
            return null;
        }
        try {
            // A wrong pass string or a corrupted input usually ends in BadPaddingException here,
            // which becomes a null result.
            return aesCipher.doFinal(encodedBytes);
        } catch (IllegalBlockSizeException e) {
            EngineLog.e("Illegal block size", e);
            return null;
        } catch (BadPaddingException e) {
            EngineLog.e("Bad padding", e);
            return null;
        } catch (IllegalStateException e) {
            EngineLog.e("Illegal State Exception decrypting", e);
            return null;
        }
    }

    private String decrypt(byte[] encodedBytes) {
        final byte[] decodedBytes = decryptBytes(encodedBytes);
        // The bytes are decoded with the platform default charset, which matches the getBytes()
        // call used when encrypting.
        return (decodedBytes != null) ? new String(decodedBytes) : null;
    }

    private String encryptAsBase64(byte[] originalBytes) {
        // NO_WRAP gives one line with no line breaks, and Base64.DEFAULT decoding in
        // decryptFromBase64 accepts it.
        final String s = Base64.encodeToString(encryptUnhandled(originalBytes), Base64.NO_WRAP);
        return s;
    }

    private byte[] encryptUnhandled(byte[] originalBytes) {
        try {
            aesCipher.init(Cipher.ENCRYPT_MODE, secretKey, ivParameterSpec);
            return aesCipher.doFinal(originalBytes);
        } catch (InvalidKeyException e) {
            EngineLog.e("Invalid key", e);
            throw new RuntimeException("Invalid key", e);
        } catch (InvalidAlgorithmParameterException e) {
            EngineLog.e("Invalid algorithm " + CIPHER_ALGORITHM, e);
            throw new RuntimeException("Invalid algorithm " + CIPHER_ALGORITHM, e);
        } catch (IllegalBlockSizeException e) {
            EngineLog.e("Illegal block size", e);
            throw new RuntimeException("Illegal block size", e);
        } catch (BadPaddingException e) {
            EngineLog.e("Bad padding", e);
            throw new RuntimeException("Bad padding", e);
        } catch (IllegalStateException e) {
            EngineLog.e("Illegal State Exception encrypting", e);
            throw new RuntimeException("Illegal State Exception encrypting", e);
        }
    }

    private byte[] encodeDigest(String s) {
        try {
            MessageDigest md = MessageDigest.getInstance(MESSAGEDIGEST_ALGORITHM);
            return md.digest(s.getBytes("UTF-8"));
        } catch (NoSuchAlgorithmException e) {
            EngineLog.e("No such algorithm " + MESSAGEDIGEST_ALGORITHM, e);
        } catch (UnsupportedEncodingException e) {
            EngineLog.e("Unsupported encoding " + MESSAGEDIGEST_ALGORITHM, e);
        }
        return null;
    }

    public static String decryptFromBase64(String passString, String encodedString) {
        return new LicenseScrambler(passString).decrypt(
                Base64.decode(encodedString, Base64.DEFAULT));
    }

    public static String encryptAsBase64(String passString, String originalString) {
        // Plaintext bytes come from the platform default charset, while the key is derived from
        // UTF-8.
        return new LicenseScrambler(passString).encryptAsBase64(originalString.getBytes());
    }
}
