/*
 * Encrypts and decrypts byte arrays, Base64 strings and streams with one AES/CBC/PKCS7 cipher. The
 * key is the MD5 digest of a passphrase and the IV is a fixed 16-byte array. Every operation
 * re-initialises the one shared Cipher in the mode it needs, so no mode carries over between
 * calls, but that shared object means calls should not overlap across threads. Decrypt paths log
 * failures and return null. Stream paths log and return nothing. encryptAsBase64 throws
 * RuntimeException and encrypt returns null.
 */
package com.obdator.security.browser;

import android.util.Base64;

import com.obdator.security.browser.util.Log;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.lang.reflect.Method;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.HashMap;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.CipherInputStream;
import javax.crypto.CipherOutputStream;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.SecretKey;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

public class Crypto {

    private final static String CIPHER_ALGORITHM = "AES";
    private final static String MESSAGEDIGEST_ALGORITHM = "MD5";
    private final static String CIPHER_TRANSFORMATION = CIPHER_ALGORITHM+"/CBC/PKCS7Padding";

    /**
     * Reused by every method, and each call re-inits it first. It stays null if getInstance failed
     * in the constructor, and every later operation then throws NullPointerException.
     */
    private Cipher aesCipher = null;
    private IvParameterSpec ivParameterSpec = null;
    private SecretKey secretKey = null;

    /**
     * The passphrase of any length is hashed to a 16-byte MD5 digest, which gives an AES-128 key.
     * For example, a 3-character and a 40-character passphrase both yield 16 key bytes. A null key
     * throws from getBytes inside encodeDigest.
     */
    public Crypto(String key) {
        byte[] keyA = encodeDigest(key);

        try {
            aesCipher = Cipher.getInstance(CIPHER_TRANSFORMATION);
        } catch (NoSuchAlgorithmException e) {
            Log.e("No such algorithm " + CIPHER_ALGORITHM, e);
        } catch (NoSuchPaddingException e) {
            Log.e("No such padding PKCS7", e);
        }
        // If encodeDigest returned null, SecretKeySpec throws IllegalArgumentException here, so a
        // missing MD5 provider makes the constructor fail.
        secretKey = new SecretKeySpec(keyA, CIPHER_ALGORITHM);

        // Create IV
        byte[] iv = new byte[] { 0x20, 0x32, 0x18, 0x72, 0x7f, 0x2d, 0x51, 0x1c, 0x54, 0x44, 0x30,
                0x19, 0x42, 0x01, 0x31, 0x12 };
        // Both directions use this same IV, so data written earlier can only be read back while
        // these bytes and the key stay unchanged.
        ivParameterSpec = new IvParameterSpec(iv);
    }

    /**
     * Copies the input through a CipherOutputStream in 1 KB chunks. Failures are only logged, so
     * the caller cannot tell a partial result from a complete one. The input stream is left open.
     */
    public void encryptStream(InputStream is, OutputStream os) {
        OutputStream out = null;
        try {
            aesCipher.init(Cipher.ENCRYPT_MODE, secretKey, ivParameterSpec);
            out = new CipherOutputStream(os, aesCipher);
            int numRead = 0;
            byte[] buf = new byte[1024];
            // read returns -1 at end of stream. A zero-length read just writes nothing and the
            // loop continues.
            while ((numRead = is.read(buf)) >= 0) {
                out.write(buf, 0, numRead);
            }
            // Closing runs the cipher's final step, which writes the last padded block; without it
            // the output would be short by up to one block. This also closes os.
            out.close();
        } catch (java.io.IOException e) {
            Log.e("IOException encrypting stream", e);
        } catch (java.security.InvalidKeyException e) {
            Log.e("InvalidKeyException encrypting stream", e);
        } catch (java.security.InvalidAlgorithmParameterException e) {
            Log.e("InvalidAlgorithmParameterException encrypting stream", e);
        }
    }

    /**
     * Mirrors encryptStream: the CipherInputStream decrypts and strips the padding as it is read,
     * and the plaintext goes to os in 1 KB chunks. os is closed on success only.
     */
    public void decryptStream(InputStream is, OutputStream os) {
        CipherInputStream in = null;
        try {
            aesCipher.init(Cipher.DECRYPT_MODE, secretKey, ivParameterSpec);
            in = new CipherInputStream(is, aesCipher);
            int numRead = 0;
            byte[] buf = new byte[1024];
            while ((numRead = in.read(buf)) >= 0) {
                os.write(buf, 0, numRead);
            }
            os.close();
        } catch (java.io.IOException e) {
            Log.e("IOException decrypting stream", e);
        } catch (java.security.InvalidKeyException e) {
            Log.e("InvalidKeyException decrypting stream", e);
        } catch (java.security.InvalidAlgorithmParameterException e) {
            Log.e("InvalidAlgorithmParameterException decrypting stream", e);
        }
    }

    /**
     * Decrypts the stream and hands it to XmlUtils.readMapXml, which is looked up and invoked
     * statically by reflection; the result is cast to HashMap. Any failure, including a missing
     * class or method, a parse error or a wrong key, is logged and gives null.
     */
    public final HashMap<?, ?> decryptStreamToHashMap(InputStream is) {
        try {
            aesCipher.init(Cipher.DECRYPT_MODE, secretKey, ivParameterSpec);
            CipherInputStream in = new CipherInputStream(is, aesCipher);
            Method method = Class.forName("com.android.internal.util.XmlUtils")
                    .getMethod("readMapXml", InputStream.class);
            return (HashMap<?, ?>) method.invoke(null, in);
        } catch (Exception e) {
            Log.e("Exception getting the hash map", e);
        }
        return null;
    }

    /**
     * Base64.decode throws IllegalArgumentException on malformed input. Nothing here catches it,
     * so that exception reaches the caller.
     */
    public String decryptFromBase64(String string) {
        return decrypt(Base64.decode(string, Base64.DEFAULT));
    }

    public byte[] decryptBytesFromBase64(String string) {
        return decryptBytes(Base64.decode(string, Base64.DEFAULT));
    }

    /**
     * Returns the plaintext, or null if init or doFinal fails. For example, 32 bytes of ciphertext
     * made from a 20-byte plaintext come back as those 20 bytes. A 30-byte input is not a multiple
     * of the 16-byte block, so it hits IllegalBlockSizeException and returns null.
     */
    public byte[] decryptBytes(byte[] raw) {
        try {
            aesCipher.init(Cipher.DECRYPT_MODE, secretKey, ivParameterSpec);
        } catch (java.security.InvalidKeyException e) {
            Log.e("Invalid key", e);
            return null;
        } catch (java.security.InvalidAlgorithmParameterException e) {
            Log.e("Invalid algorithm " + CIPHER_ALGORITHM, e);
            return null;
        }

        try {
            return aesCipher.doFinal(raw);
        } catch (IllegalBlockSizeException e) {
            Log.e("Illegal block size", e);
        } catch (BadPaddingException e) {
            Log.e("Bad padding", e);
        } catch (IllegalStateException e) {
            Log.e("Illegal State Exception decrypting", e);
        }
        return null;
    }

    public String decrypt(byte[] raw) {
        byte[] output = decryptBytes(raw);
        if (output != null) {
            // Decodes with the platform default charset; on Android this is UTF-8.
            return new String(output);
        }
        return null;
    }

    public String encryptAsBase64(byte[] input) {
        // Base64.DEFAULT wraps the output with line breaks. Any cipher failure propagates as the
        // RuntimeException thrown by encryptUnhandled.
        return Base64.encodeToString(encryptUnhandled(input), Base64.DEFAULT);
    }

    public String encryptAsBase64(String input) {
        return encryptAsBase64(input.getBytes());
    }

    /**
     * Same as encryptUnhandled, except that every failure becomes a null result.
     */
    public byte[] encrypt(byte[] input) {
        try {
            return encryptUnhandled(input);
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * Re-inits for encryption and pads with PKCS7, so the output is the input rounded up to the
     * next whole 16-byte block. For example, 5 bytes become 16, and 16 bytes become 32 because a
     * full padding block is added. Every checked failure is logged and rethrown unchecked.
     */
    private byte[] encryptUnhandled(byte[] input) {
        try {
            aesCipher.init(Cipher.ENCRYPT_MODE, secretKey, ivParameterSpec);
        } catch (java.security.InvalidKeyException e) {
            Log.e("Invalid key", e);
            throw new RuntimeException("Invalid key", e);
        } catch (java.security.InvalidAlgorithmParameterException e) {
            Log.e("Invalid algorithm " + CIPHER_ALGORITHM, e);
            throw new RuntimeException("Invalid algorithm " + CIPHER_ALGORITHM, e);
        }

        byte[] crypted = null;
        try {
            crypted = aesCipher.doFinal(input);
        } catch (IllegalBlockSizeException e) {
            Log.e("Illegal block size", e);
            throw new RuntimeException("Illegal block size", e);
        } catch (BadPaddingException e) {
            Log.e("Bad padding", e);
            throw new RuntimeException("Bad padding", e);
        } catch (IllegalStateException e) {
            Log.e("Illegal State Exception encrypting", e);
            throw new RuntimeException("Illegal State Exception encrypting", e);
        }
        return crypted;
    }

    /**
     * MD5 always yields 16 bytes, whatever the input length. It returns null if the digest or the
     * charset is unavailable.
     */
    private byte[] encodeDigest(String in) {
        byte[] digested = null;
        MessageDigest messageDigest = null;

        try {
            messageDigest = MessageDigest.getInstance(MESSAGEDIGEST_ALGORITHM);
            digested = messageDigest.digest(in.getBytes("UTF-8"));
        } catch (NoSuchAlgorithmException e) {
            Log.e("No such algorithm " + MESSAGEDIGEST_ALGORITHM, e);
        } catch (UnsupportedEncodingException e) {
            Log.e("Unsupported encoding " + MESSAGEDIGEST_ALGORITHM, e);
        }
        return digested;
    }
}
