package com.obdator.engine.info;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;

import com.obdator.engine.secureweb.Log;

import java.io.IOException;
import java.io.InputStream;
import java.security.cert.Certificate;
import java.security.cert.CertificateEncodingException;
import java.util.ArrayList;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;

/**
 * Reads an app's signing certificates, from the installed package or from the APK file. Each
 * returns null when it finds none, so AppinfoData.getCerts can try the other.
 */
public final class CertExtractor
{
    private static final String MANIFEST_ENTRY = "AndroidManifest.xml";

    private CertExtractor() { }

    /**
     * The signatures the package manager holds for an installed package. Null if the package is
     * not installed or has none.
     */
    public static ArrayList<Cert> getCerts(Context context, String packageName)
    {
        try
        {
            PackageInfo info = context.getPackageManager().getPackageInfo(packageName, PackageManager.GET_SIGNATURES);
            Signature[] signatures = info.signatures;
            if (signatures == null || signatures.length == 0)
                return null;

            ArrayList<Cert> certs = new ArrayList<Cert>(signatures.length);
            for (Signature sig : signatures)
            {
                certs.add(Cert.fromEncoded(sig.toByteArray()));
            }
            return certs;
        }
        catch (PackageManager.NameNotFoundException e)
        {
            return null;
        }
    }

    /**
     * The signers of the APK's JAR signature, taken from its manifest entry: a JarFile hands out
     * an entry's certificates only once the entry has been read to its end, which also verifies
     * it. Null if the file can't be read or is not signed.
     */
    public static ArrayList<Cert> getCerts(String apkPath)
    {
        JarFile jar = null;
        try
        {
            jar = new JarFile(apkPath, true);
            JarEntry entry = jar.getJarEntry(MANIFEST_ENTRY);
            if (entry == null)
                return null;

            InputStream is = jar.getInputStream(entry);
            byte[] buf = new byte[8192];
            while (is.read(buf) != -1) { }
            is.close();

            Certificate[] certificates = entry.getCertificates();
            if (certificates == null || certificates.length == 0)
                return null;

            ArrayList<Cert> certs = new ArrayList<Cert>(certificates.length);
            for (Certificate c : certificates)
            {
                certs.add(Cert.fromEncoded(c.getEncoded()));
            }
            return certs;
        }
        catch (IOException | SecurityException | CertificateEncodingException e)
        {
            Log.e("Error reading certificates of " + apkPath, e);
            return null;
        }
        finally
        {
            if (jar != null)
            {
                try
                {
                    jar.close();
                }
                catch (IOException ignored) { }
            }
        }
    }
}
