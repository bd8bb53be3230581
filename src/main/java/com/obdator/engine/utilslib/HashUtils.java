package com.obdator.engine.utilslib;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.regex.Pattern;

/** Utility class for get a hash out of a string or a file using different hash functions.
 */
public final class HashUtils {

    /**
     * Anchored at both ends and needs at least one character. Upper and lower case both match.
     */
    private static final Pattern HEX_REGEX_PATTERN = Pattern.compile("^[0-9a-fA-F]+$");

    private HashUtils() {
        
    }

    /** Checks if the hash string is valid MD5.
     * @see HashUtils#MD5_STRING_LENGTH */
    public static boolean isValidMD5String(String md5String) {
        // Needs exactly 32 characters, all hex. Mixed case passes.
        return !Utils.strNullOrEmpty(md5String) && md5String.length() == MD5_STRING_LENGTH && isValidHexString(md5String);
    }
    /** Checks if the hash string is valid SHA1.
     * @see HashUtils#SHA1_STRING_LENGTH */
    public static boolean isValidSHA1String(String sha1String) {
        return !Utils.strNullOrEmpty(sha1String) && sha1String.length() == SHA1_STRING_LENGTH && isValidHexString(sha1String);
    }
    /** Checks if the hash string is valid SHA2.
     * @see HashUtils#SHA2_STRING_LENGTH */
    public static boolean isValidSHA2String(String sha2String) {
        return !Utils.strNullOrEmpty(sha2String) && sha2String.length() == SHA2_STRING_LENGTH && isValidHexString(sha2String);
    }
    /** Checks if the hash string is valid SHA5.
     * @see HashUtils#SHA5_STRING_LENGTH */
    public static boolean isValidSHA5String(String sha5String) {
        return !Utils.strNullOrEmpty(sha5String) && sha5String.length() == SHA5_STRING_LENGTH && isValidHexString(sha5String);
    }
    /** Checks if the hash string is valid Hex string.
     * This only validates [0-9A-Fa-f] characters, and doesn't take into account length. */
    public static boolean isValidHexString(String hexString) {
        return !Utils.strNullOrEmpty(hexString) && HEX_REGEX_PATTERN.matcher(hexString).matches();
    }

    /** Converts a byte array to a hex string. */
    public static String bytesToHexString(byte[] data) {

        // Null or empty input returns null, not "".
        if (Utils.isByteArrayNullOrEmpty(data)) {
            return null;
        }

        StringBuilder hex = new StringBuilder();

        for (byte b : data) {
            hex.append(HEX_CHARS.charAt((b & 0xF0) >> 4));
            hex.append(HEX_CHARS.charAt((b & 0x0F)));
        }

        return hex.toString();
    }

    /** Returns the MD5 hash of the string as a hex string. */
    public static String hashString2MD5(String s) {
        if (Utils.strNullOrEmpty(s)) {
            return null;
        }

        return hashString(s, HashUtils.MD5).toLowerCase();
    }

    /** Returns the SHA1 hash of the string as a hex string. */
    public static String hashString2SHA1(String s) {
        if (Utils.strNullOrEmpty(s)) {
            return null;
        }

        return hashString(s, HashUtils.SHA1).toLowerCase();
    }

    /** Returns the SHA2 hash of the string as a hex string. */
    public static String hashString2SHA2(String s) {
        if (Utils.strNullOrEmpty(s)) {
            return null;
        }

        return hashString(s, HashUtils.SHA2).toLowerCase();
    }

    /** Returns the SHA5 hash of the string as a hex string. */
    public static String hashString2SHA5(String s) {
        if (Utils.strNullOrEmpty(s)) {
            return null;
        }

        return hashString(s, HashUtils.SHA5).toLowerCase();
    }

    /**
     * method must be a MessageDigest algorithm name such as the constants below. The string is
     * encoded with the platform default charset, so digests of non-ASCII text depend on that
     * charset.
     */
    private static String hashString(String s, String method) {
        try {
            MessageDigest md = MessageDigest.getInstance(method);
            md.update(s.getBytes());

            byte[] byteData = md.digest();
            return HashUtils.bytesToHexString(byteData);
        }
        catch(NoSuchAlgorithmException ex) {
            // An unknown algorithm name is treated as a programming error and rethrown unchecked.
            throw new RuntimeException("This should never happen: " + ex.getMessage());
        }
        catch(NullPointerException ex) {
            return null;
        }
    }

    /** Returns the MD5 hash of the FILE as a hex string. */
    public static String hashFile2MD5(String filePath) {
        if (!Utils.isValidFilepath(filePath)) {
            return null;
        }

        return hashFile(filePath, HashUtils.MD5);
    }

    /** Returns the SHA1 hash of the FILE as a hex string. */
    public static String hashFile2SHA1(String filePath) {
        if (!Utils.isValidFilepath(filePath)) {
            return null;
        }

        return hashFile(filePath, HashUtils.SHA1);
    }

    /** Returns the SHA2 hash of the FILE as a hex string. */
    public static String hashFile2SHA2(String filePath) {
        if (!Utils.isValidFilepath(filePath)) {
            return null;
        }

        return hashFile(filePath, HashUtils.SHA2);
    }

    /** Returns the SHA5 hash of the FILE as a hex string. */
    public static String hashFile2SHA5(String filePath) {
        if (!Utils.isValidFilepath(filePath)) {
            return null;
        }

        return hashFile(filePath, HashUtils.SHA5);
    }

    /**
     * Returns the lower-case hex digest, or null when the file cannot be opened or read. The
     * stream is closed on every path.
     */
    private static String hashFile(String filePath, String method) {
        FileInputStream fis = null;
        try {
            MessageDigest md = MessageDigest.getInstance(method);
            String result = null;
            try {
                fis = new FileInputStream(filePath);
                result = digestInputStream(fis, md).toLowerCase();
            }
            catch(IOException e) {
                result = null;
            }

            return result;
        }
        catch(NoSuchAlgorithmException ex) {
            throw new RuntimeException("This should never happen: " + ex.getMessage());
        }
        finally {
            if (fis != null) {
                try {
                    fis.close();
                }
                catch(Exception ex) {
                    // Can't do anything, ignore.
                }
            }
        }
    }

    /**
     * A read may return 0 bytes, so only -1 ends the loop. Reading in 32 KB chunks keeps memory
     * use fixed regardless of file size.
     */
    private static String digestInputStream(InputStream is, MessageDigest md) throws IOException {
        byte[] buffer = new byte[32768];
        int bytesRead;

        do {
            bytesRead = is.read(buffer);

            if (bytesRead > 0)
                md.update(buffer, 0, bytesRead);
        } while(bytesRead != -1);

        return HashUtils.bytesToHexString(md.digest());
    }

    /** Applies {@link #enckey(String, String)} twice with the same salt. */
    public static String doubleenckey(String key, String salt) {
        // The second pass hashes the 64-character lower-case hex of the first pass plus the same
        // salt. Any exception gives null.
        try {
            return enckey(enckey(key, salt), salt);
        } 
        catch(Exception ex) {
            return null;
        }
    }

    /** Returns the SHA2 hash of the lower-cased key followed by the salt. */
    public static String enckey(String key, String salt) {
        if (key == null || salt == null) {
            return null;
        }

        // Only the key is lower-cased; the salt is used as given. The result is 64 lower-case hex
        // characters, or null when key and salt are both empty.
        return HashUtils.hashString2SHA2(key.toLowerCase() + salt);
    }

    /** Converts a hex string to bytes, or null if it holds non-hex characters. */
    public static byte[] hex2bytes(String hex) {
        try {
            int len = hex.length();
            byte[] data = new byte[len / 2];
            for (int i = 0; i < len; i += 2) {
                // Each pair of characters becomes one byte, so "0aFF" gives {0x0A, (byte)0xFF}. A
                // non-hex pair returns null.
                data[i / 2] = (byte) Integer.parseInt(hex.substring(i, i + 2), 16);
            }

            return data;
        }
        catch(NumberFormatException ex) {
            return null;
        }
    }
    
    // Decodes a string XOR-encoded with a repeating four-character key.
    public static String xor2string(String hex)
    {
        char key[] = {'K', 'E', 'Y', 'X'};

        StringBuilder sb = new StringBuilder();
        for(int j = 0; j < hex.length(); j++) {
            // Character j is XORed with key[j % 4], so the key repeats every four characters.
            // Input is taken as plain characters, not hex digits, and applying the method twice
            // returns the original string.
            int xored = (int)hex.charAt(j) ^ key[j % 4];
            sb.append((char)(xored));
        }

        return sb.toString();
    }

    /** Length of an MD5 hash as an hex string. */
    public static final int MD5_STRING_LENGTH = 32;
    /** Length of an SHA1 hash as an hex string. */
    public static final int SHA1_STRING_LENGTH = 40;
    /** Length of an SHA2 hash as an hex string. */
    public static final int SHA2_STRING_LENGTH = 64;
    /** Length of an SHA5 hash as an hex string. */
    public static final int SHA5_STRING_LENGTH = 128;

    /** MD5 algorithm name. */
    public static final String MD5 = "MD5";
    /**
     * These are standard MessageDigest names. SHA2 here means SHA-256 and SHA5 means SHA-512,
     * matching the 64 and 128 lengths above.
     */
    public static final String SHA1 = "SHA-1";
    public static final String SHA2 = "SHA-256";
    public static final String SHA5 = "SHA-512";
    
    private static final String HEX_CHARS = "0123456789ABCDEF";
}
