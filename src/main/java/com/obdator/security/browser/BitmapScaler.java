package com.obdator.security.browser;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import java.io.File;

/**
 * Loads an image file scaled to a given width, keeping its aspect ratio. The file is first decoded
 * at the largest power-of-two reduction that is still at least that wide, so a large screenshot
 * never has to be held in memory at full size.
 */
public class BitmapScaler {
    private final File m_file;
    private final int m_width;

    /**
     * The Context is not needed to read a file; the width is in pixels.
     */
    public BitmapScaler(Context context, File file, int width) {
        m_file = file;
        m_width = width;
    }

    /**
     * Returns exactly m_width pixels wide (smaller images are scaled up), or null when the file
     * cannot be decoded.
     */
    public Bitmap getScaled() {
        BitmapFactory.Options bounds = new BitmapFactory.Options();
        bounds.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(m_file.getAbsolutePath(), bounds);
        if (bounds.outWidth <= 0 || bounds.outHeight <= 0 || m_width <= 0) {
            return null;
        }

        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inSampleSize = 1;
        while (bounds.outWidth / (options.inSampleSize * 2) >= m_width) {
            options.inSampleSize *= 2;
        }
        Bitmap sampled = BitmapFactory.decodeFile(m_file.getAbsolutePath(), options);
        if (sampled == null) {
            return null;
        }

        int height = Math.max(1, Math.round((float) sampled.getHeight() * m_width / sampled.getWidth()));
        Bitmap scaled = Bitmap.createScaledBitmap(sampled, m_width, height, true);
        if (scaled != sampled) {
            sampled.recycle();
        }
        return scaled;
    }
}
