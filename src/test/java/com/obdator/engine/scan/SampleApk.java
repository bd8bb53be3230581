package com.obdator.engine.scan;

import android.content.Context;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.time.LocalDateTime;
import java.util.zip.CRC32;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

/**
 * Writes small APKs for the scan tests and the example: a binary AndroidManifest.xml that names
 * only the package, and a classes.dex with the given content. Entries are stored with a fixed
 * time, so the same arguments always give the same bytes (and hashes, which the stand-in's data
 * can list).
 */
final class SampleApk {

    private SampleApk() {}

    /**
     * @param twoDexes writes classes.dex twice, as a repackaged APK can carry it: the zip check's
     *                 case.
     */
    static File write(File file, String packageName, String dexContent, boolean twoDexes) throws IOException {
        return write(file, packageName, dexContent, twoDexes, null);
    }

    /**
     * @param manifestComment the manifest entry's comment in the central directory, or null.
     */
    static File write(File file, String packageName, String dexContent, boolean twoDexes, String manifestComment)
            throws IOException {
        ByteArrayOutputStream bos = new ByteArrayOutputStream();
        ZipOutputStream zos = new ZipOutputStream(bos);
        ZipEntry manifest = new ZipEntry("AndroidManifest.xml");
        manifest.setComment(manifestComment);
        entry(zos, manifest, manifest(packageName));
        entry(zos, new ZipEntry("classes.dex"), dexContent.getBytes(StandardCharsets.UTF_8));
        if (twoDexes) {
            // ZipOutputStream refuses a repeated name: write another and rename it in the bytes
            entry(zos, new ZipEntry("classes.de_"), dexContent.getBytes(StandardCharsets.UTF_8));
        }
        zos.close();
        byte[] bytes = bos.toByteArray();
        String s = new String(bytes, StandardCharsets.ISO_8859_1).replace("classes.de_", "classes.dex");
        file.getParentFile().mkdirs();
        try (FileOutputStream fos = new FileOutputStream(file)) {
            fos.write(s.getBytes(StandardCharsets.ISO_8859_1));
        }
        return file;
    }

    /**
     * Installs a sample APK as a package, as the device would hold it.
     */
    static File install(Context context, String packageName, String dexContent, boolean twoDexes) throws IOException {
        File apk = write(new File(context.getFilesDir(), "app/" + packageName + ".apk"), packageName, dexContent, twoDexes);
        EmbeddingApp.installPackage(context, packageName, apk.getPath());
        return apk;
    }

    private static void entry(ZipOutputStream zos, ZipEntry e, byte[] data) throws IOException {
        e.setTimeLocal(LocalDateTime.of(2000, 1, 1, 0, 0));
        // stored, not deflated: the bytes don't depend on the zlib at hand
        CRC32 crc = new CRC32();
        crc.update(data);
        e.setMethod(ZipEntry.STORED);
        e.setSize(data.length);
        e.setCrc(crc.getValue());
        zos.putNextEntry(e);
        zos.write(data);
        zos.closeEntry();
    }

    /**
     * Android binary XML for <manifest package="..."/>: a string pool of three UTF-16 strings,
     * then the start and end of the one element.
     */
    private static byte[] manifest(String packageName) {
        String[] strings = { "manifest", "package", packageName };
        ByteArrayOutputStream data = new ByteArrayOutputStream();
        int[] offsets = new int[strings.length];
        for (int i = 0; i < strings.length; i++) {
            offsets[i] = data.size();
            ByteBuffer b = le(2 + strings[i].length() * 2 + 2).putShort((short) strings[i].length());
            for (char c : strings[i].toCharArray()) b.putChar(c);
            data.write(b.putShort((short) 0).array(), 0, b.capacity());
        }
        while (data.size() % 4 != 0) data.write(0);
        int poolSize = 28 + 4 * strings.length + data.size();
        ByteBuffer pool = le(poolSize).putShort((short) 0x0001).putShort((short) 28).putInt(poolSize)
                .putInt(strings.length).putInt(0).putInt(0).putInt(28 + 4 * strings.length).putInt(0);
        for (int o : offsets) pool.putInt(o);
        pool.put(data.toByteArray());
        ByteBuffer start = le(56).putShort((short) 0x0102).putShort((short) 16).putInt(56).putInt(1).putInt(-1)
                .putInt(-1).putInt(0).putShort((short) 20).putShort((short) 20).putShort((short) 1)
                .putShort((short) 0).putShort((short) 0).putShort((short) 0)
                .putInt(-1).putInt(1).putInt(2).putShort((short) 8).put((byte) 0).put((byte) 0x03).putInt(2);
        ByteBuffer end = le(24).putShort((short) 0x0103).putShort((short) 16).putInt(24).putInt(1).putInt(-1)
                .putInt(-1).putInt(0);
        int total = 8 + poolSize + 56 + 24;
        return le(total).putShort((short) 0x0003).putShort((short) 8).putInt(total)
                .put(pool.array()).put(start.array()).put(end.array()).array();
    }

    private static ByteBuffer le(int size) {
        return ByteBuffer.allocate(size).order(ByteOrder.LITTLE_ENDIAN);
    }
}
