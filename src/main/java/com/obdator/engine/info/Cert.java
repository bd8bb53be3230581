package com.obdator.engine.info;

import android.util.Base64;

import com.obdator.engine.secureweb.Log;
import com.obdator.engine.utilslib.HashUtils;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * One signing certificate of an app, as the cloud scan sends it: the DER encoding in Base64 and
 * its MD5 checksum. AppinfoData caches a package's list as the JSON text made here.
 */
public final class Cert
{
    private static final String JSON_CERT = "cert";
    private static final String JSON_CHECKSUM = "checksum";

    private final String m_certBase64;
    private final String m_checksum;

    private Cert(String certBase64, String checksum)
    {
        m_certBase64 = certBase64;
        m_checksum = checksum;
    }

    /**
     * The checksum is the MD5 of the DER bytes as upper-case hex (HashUtils.bytesToHexString);
     * AppinfoData lower-cases it for the cloud.
     */
    static Cert fromEncoded(byte[] encoded)
    {
        String checksum;
        try
        {
            checksum = HashUtils.bytesToHexString(MessageDigest.getInstance(HashUtils.MD5).digest(encoded));
        }
        catch (NoSuchAlgorithmException e)
        {
            throw new RuntimeException("This should never happen: " + e.getMessage());
        }
        return new Cert(Base64.encodeToString(encoded, Base64.NO_WRAP), checksum);
    }

    public String getCertAsBase64()
    {
        return m_certBase64;
    }

    public String getCertChecksum()
    {
        return m_checksum;
    }

    /**
     * A null list gives null, so the cache keeps no value and the certificates are read again
     * next time.
     */
    public static String convertCertsToJsonString(List<Cert> certs)
    {
        if (certs == null)
            return null;

        JSONArray arr = new JSONArray();
        try
        {
            for (Cert cert : certs)
            {
                arr.put(new JSONObject().put(JSON_CERT, cert.m_certBase64).put(JSON_CHECKSUM, cert.m_checksum));
            }
        }
        catch (JSONException e)
        {
            Log.e("Error thrown: ", e);
            return null;
        }
        return arr.toString();
    }

    /**
     * Reverse of convertCertsToJsonString. Null or unreadable text gives null.
     */
    public static ArrayList<Cert> convertJsonStringToCerts(String json)
    {
        if (json == null)
            return null;

        try
        {
            JSONArray arr = new JSONArray(json);
            ArrayList<Cert> certs = new ArrayList<Cert>(arr.length());
            for (int i = 0; i < arr.length(); i++)
            {
                JSONObject o = arr.getJSONObject(i);
                certs.add(new Cert(o.getString(JSON_CERT), o.getString(JSON_CHECKSUM)));
            }
            return certs;
        }
        catch (JSONException e)
        {
            Log.e("Error thrown: ", e);
            return null;
        }
    }
}
