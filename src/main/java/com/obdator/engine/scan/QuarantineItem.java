/*
 * Moves a detected file or an installed app's APK into a quarantine directory, and reads such
 * entries back. Quarantining writes a .wqf.temp file with three parts: a two-byte big-endian
 * header length, a JSON header (version, type, original path, optional definition ID, package
 * names and definition metadata), and then the original bytes. Apps also get a PNG icon written
 * beside that file. postQuarantine then renames the temp file to .wqf. The path-based constructor
 * parses the header back into the fields, and restoreFile copies the bytes after the header to a
 * chosen path.
 */
package com.obdator.engine.scan;

import android.content.Context;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;

import com.obdator.engine.common.Logging;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;

import org.json.JSONException;
import org.json.JSONObject;

public final class QuarantineItem {

	/**
	 * The three names derived from one unique base: the icon, the finished entry, and the
	 * in-progress entry (base + .wqf + .temp).
	 */
	private static final String SUFFIX_PNG = ".png";
	private static final String SUFFIX_WQF = ".wqf";
	private static final String SUFFIX_TEMP = ".temp";

	/**
	 * Decides which header fields are written and read; InstalledApp adds the two package name
	 * fields.
	 */
	private MalwareFoundType m_malwareFoundType;

    /**
     * Holds the .wqf.temp path after quarantining, the .wqf path after a successful
     * postQuarantine, or the path the loading constructor was given.
     */
    private String m_quarantineFilePath = "";
    private String m_packageName = "";
    private String m_packageDisplayName = "";
    private String m_originalFilePath = "";
    /**
     * Used as a plain prefix when building unique names, so it must end with a separator for
     * entries to land inside the directory.
     */
    private String m_quarantinePath = "";
    private String m_iconPath = "";

    /**
     * Set only by the path-based constructor; it stays false for items built from a found item.
     */
    private boolean m_metadataLoaded;
    private BitmapDrawable m_icon = null;

    /**
     * Empty unless read from a header; only a non-empty value is written into a new header.
     */
    private String m_definitionID = "";
	private DefinitionMetadata m_definitionMetadata = null;
	
	protected QuarantineItem(Context context, String quarantinePath,
			MalwareFoundItem mfi) throws JSONException, IOException {
		
		m_malwareFoundType = mfi.getMalwareFoundType();
		m_quarantinePath = quarantinePath;
		m_definitionMetadata = mfi.getDefMetadata(context);
		
		// Installed apps are quarantined with removeOriginal false, so the APK stays in place. The
		// icon is fetched before quarantineFile because the PNG is written only when m_icon is
		// set. If the package is no longer installed, the stack trace is printed and nothing is
		// written, which leaves m_quarantineFilePath empty.
		if (mfi.getMalwareFoundType() == MalwareFoundType.InstalledApp) {
            // This is an APK
            MalwareFoundItemApp mfia = (MalwareFoundItemApp)mfi;
            m_packageName = mfia.getPackageName();
            m_packageDisplayName = mfia.getDisplayName();

            try {
                String sourceDir = context.getPackageManager().getPackageInfo(m_packageName, 0).applicationInfo.sourceDir;
                m_originalFilePath = sourceDir;
                m_icon = toBitmapDrawable(context, context.getPackageManager().getApplicationIcon(m_packageName));
                quarantineFile(context, sourceDir, false);
            } catch (PackageManager.NameNotFoundException e) {
                e.printStackTrace();
            }
        } else {
            // This is a normal file
            MalwareFoundItemFile mfif = (MalwareFoundItemFile)mfi;
            m_originalFilePath = mfif.getFilePath();
            // Plain files are deleted once copied, and their item carries no icon.
            quarantineFile(context, m_originalFilePath, true);
        }

    }

    /**
     * Rebuilds an item from an existing entry. The icon path replaces everything after the last
     * dot with .png, so /q/APK000000000000001A.wqf gives /q/APK000000000000001A.png. The path must
     * contain a dot, or substring throws.
     */
    protected QuarantineItem(Context context, String quarantinePath, String quarantineFilePath) {
        m_quarantineFilePath = quarantineFilePath;
        m_iconPath = m_quarantineFilePath.substring(0,
        		m_quarantineFilePath.lastIndexOf(".")) + SUFFIX_PNG;
        m_quarantinePath = quarantinePath;
        m_metadataLoaded = loadMetadataFromFile(context);
    }

    /**
     * Drawables that are not bitmaps are drawn onto a bitmap at their intrinsic size. Each side is
     * clamped to at least 1, because a drawable without an intrinsic size reports -1 and
     * createBitmap needs positive dimensions.
     */
    private static BitmapDrawable toBitmapDrawable(Context context, Drawable d) {
        if (d instanceof BitmapDrawable) {
            return (BitmapDrawable) d;
        }
        int w = Math.max(1, d.getIntrinsicWidth());
        int h = Math.max(1, d.getIntrinsicHeight());
        Bitmap b = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
        Canvas c = new Canvas(b);
        d.setBounds(0, 0, w, h);
        d.draw(c);
        return new BitmapDrawable(context.getResources(), b);
    }
    
    /**
     * The base is the prefix, the literal APK, and System.nanoTime as 16 uppercase hex digits; for
     * example, nanoTime 0x1A gives prefix + APK000000000000001A. While any variant of the
     * candidate exists, _1, _2 and so on are appended to the base.
     */
    private String getUniqueWqfName(String quarantinePath) {
    	
    	int dupIndex = 0;
    	String uniqueBaseName = String.format("%sAPK%016X", quarantinePath, System.nanoTime());
    	String uniqueWqfName = uniqueBaseName;
    	while (variantsExist(uniqueWqfName)) {
    		uniqueWqfName = uniqueBaseName + "_" + ++dupIndex;
    	}
    	
		return uniqueWqfName;
	}

	/**
	 * A base counts as taken if its .png, .wqf or .wqf.temp variant exists, so a new entry reuses
	 * none of the three names.
	 */
	private boolean variantsExist(String uniqueWqfName) {
		boolean rv = false;
		
		String uniquePngName = uniqueWqfName + SUFFIX_PNG;		
		String uniqueTempName = uniqueWqfName + SUFFIX_WQF + SUFFIX_TEMP;
		
		if ((new File(uniquePngName)).exists() ||
				(new File(uniqueWqfName + SUFFIX_WQF)).exists() ||
				(new File(uniqueTempName)).exists()) {
			rv = true;
		}
		
		return rv;
	}

	/**
	 * Returns true once the copy is written and, when removeOriginal is set, the original is gone.
	 * Returns false if the header is too large or the original cannot be deleted. I/O and JSON
	 * errors are logged and rethrown.
	 */
	private boolean quarantineFile(Context context, String originalFilePath, boolean removeOriginal) throws JSONException, IOException {
    	boolean bRet = false;

		try {
            String uniqueWqfName = getUniqueWqfName(m_quarantinePath);
            File file = new File(originalFilePath);
            File quarantinePngFile = new File(uniqueWqfName + SUFFIX_PNG);
            File quarantineWqfTempFile = new File(uniqueWqfName + SUFFIX_WQF + SUFFIX_TEMP);
            
            // The temp path is recorded before writing, so postQuarantine and delete act on the
            // file being built.
            m_quarantineFilePath = quarantineWqfTempFile.getAbsolutePath();
            Logging.d(String.format("Quarantining %s to %s", originalFilePath, m_quarantineFilePath));

            FileInputStream fis = null;
            FileOutputStream fos2 = null;
            try {
                // Creates the quarantine directory on first use and leaves an existing one as it
                // is.
                new File(m_quarantinePath).mkdirs();

                if (m_icon != null) {
                    m_iconPath = quarantinePngFile.getAbsolutePath();
                    FileOutputStream fos = new FileOutputStream(quarantinePngFile);
                    try {
                        // PNG is lossless, so the quality argument of 0 does not change the
                        // output.
                        m_icon.getBitmap().compress(Bitmap.CompressFormat.PNG, 0, fos);
                    } finally {
                        try {
							fos.close();
						} catch (Exception e) {
						}
                    }
                }

                fis = new FileInputStream(file);
                fos2 = new FileOutputStream(quarantineWqfTempFile);

                JSONObject jo = new JSONObject();
                jo.put("version", 2);
                jo.put("type", m_malwareFoundType.toString());
                jo.put("originalFile", originalFilePath);

                if ((m_definitionID != null) && (m_definitionID.length() > 0)) {
                	jo.put("definitionID", m_definitionID);
                }

                if (m_malwareFoundType == MalwareFoundType.InstalledApp) {
                    jo.put("packageName", m_packageName);
                    jo.put("packageDisplayName", m_packageDisplayName);
                }

                if (m_definitionMetadata != null) {
        	        jo.put("definitionMetadata", m_definitionMetadata.toJSON());
                }

                // The header length is stored in only two bytes, and headers above 64 KiB are
                // refused here. Both streams are closed before returning false.
                byte[] joBytes = jo.toString().getBytes();
                if(joBytes.length > 64 * 1024) {
                	Logging.e("Quarantine file with header greater than 65536 in length found");
                	fis.close();
                	fos2.close();
                	return false;
                }
                
                // High byte first, then low byte; for example, a 300-byte header is written as
                // 0x01 0x2C.
                fos2.write((joBytes.length & 0xff00) >> 8);
                fos2.write((joBytes.length & 0x00ff));
                fos2.write(joBytes);
                byte[] copyBuf = new byte[1024];
                int nread;
                while ((nread = fis.read(copyBuf)) > 0) {
                    fos2.write(copyBuf, 0, nread);
                }
            } finally {
            	// The nested finally closes the input even if closing the output throws.
            	try {
            		if (fos2 != null) {
            			fos2.close();
            		}
            	} finally {
            		if (fis != null) {
            			fis.close();
            		}
            	}
            }

            // Now remove the original file
            if (removeOriginal) {
				// A missing original counts as removed. A failed delete is logged and leaves bRet
				// false, with the quarantined copy still present.
				if (file.exists() && !file.delete()) {
					Logging.d(String.format("Quarantining %s to %s failed",
							originalFilePath, quarantineWqfTempFile.getAbsolutePath()));
				} else {
					// If this is part of a FileList, remove it
					MalwareFoundFileList.removeFile(context, originalFilePath);
					bRet = true;
				}
			} else {
                bRet = true;
            }
        } catch (FileNotFoundException fnfe) {
			Logging.e("FileNotFoundException writing quarantine file: " + fnfe.getMessage());
			throw fnfe;
        } catch (IOException ioe) {
            Logging.e("IOException writing quarantine file", ioe);
            throw ioe;
        } catch (JSONException je) {
            Logging.e("JSONException writing quarantine file", je);
            throw je;
        }

		return bRet;
	}

	/**
	 * Asks ScannerLocal to fill in missing definition metadata using m_definitionID, and stores
	 * what it returns back in the field.
	 */
	public DefinitionMetadata getDefMetadata(Context context) {
		m_definitionMetadata = ScannerLocal.updateDefMetadataIfMissing(context, m_definitionMetadata, m_definitionID);
		return m_definitionMetadata;
	}

	/**
	 * Drops a trailing .temp, so x.wqf.temp becomes x.wqf; other strings and null pass through
	 * unchanged.
	 */
	private String removeTempSuffix(String s) {
		String rv = s;
		
		if ((rv != null) && rv.endsWith(SUFFIX_TEMP)) {
			// Remove the SUFFIX_TEMP
			int cutoff = rv.length() - SUFFIX_TEMP.length();
			rv = rv.substring(0, cutoff);
		}

		return rv;
	}

	/**
	 * If the rename fails, the field keeps the temp path, so delete and restoreFile still find the
	 * file.
	 */
	protected void postQuarantine() {
		String strippedPath = removeTempSuffix(m_quarantineFilePath);
		File srcFile = new File(m_quarantineFilePath);
		File dstFile = new File(strippedPath);
		if (srcFile.renameTo(dstFile)) {
			m_quarantineFilePath = strippedPath;
		}
	}
	
    /**
     * Returns true once a header is parsed, including one with an unrecognized version, which is
     * only logged and leaves the fields unchanged. Returns false if the file is missing, empty or
     * unreadable.
     */
    private boolean loadMetadataFromFile(Context context) {
        Logging.d("Reading metadata for quarantine file " + m_quarantineFilePath);

        FileInputStream fis = null;
        File file = new File(m_quarantineFilePath);
        // Assumes a three-letter extension: the last three characters become png, so x.wqf maps to
        // x.png.
        File iconFile = new File(m_quarantineFilePath.substring(0, m_quarantineFilePath.length() - 3) + "png");

        if (iconFile.exists()) {
            m_icon = new BitmapDrawable(iconFile.getAbsolutePath());
        }

        if (file.exists()) {
            try {
                fis = new FileInputStream(file);

                // On an empty file both reads return -1, giving (-1 << 8) + -1 = -257, so a
                // negative length marks a file with no header.
                int jsonLen = (fis.read() << 8) + (fis.read());
                if (jsonLen < 0) {
                    // Ignore this file - it is 0 length - presumably a result of a failed quarantine
                    file.delete();
                    iconFile.delete();
                    fis.close();
                    return false;
                }
                byte joBytes[] = new byte[jsonLen];
                fis.read(joBytes, 0, jsonLen);
                String joStr = new String(joBytes);

                JSONObject jo = new JSONObject(joStr);

                // Versions 1 and 2 share the basic fields; only version 2 may carry
                // definitionMetadata.
                if ((jo.getInt("version") != 1) && (jo.getInt("version") != 2)) {
                    Logging.d("Unrecognized header version in quarantine file " + m_quarantineFilePath);
                } else {
                    m_malwareFoundType = MalwareFoundType.valueOf(jo.getString("type"));
                    m_originalFilePath = jo.getString("originalFile");

                    if (m_malwareFoundType == MalwareFoundType.InstalledApp) {
                        m_packageName = jo.getString("packageName");
                        m_packageDisplayName = jo.getString("packageDisplayName");
                    }

					// A missing definitionID becomes an empty string, unlike the required fields,
					// where getString throws.
					m_definitionID = jo.optString("definitionID", "");

					// Check if we should get the DefinitionMetadata
					if ((jo.getInt("version") == 2) && jo.has("definitionMetadata")) {
						m_definitionMetadata = new DefinitionMetadata(jo.getJSONObject("definitionMetadata"));
					}

					// Check if we need to update the DefinitionMetadata
					getDefMetadata(context);
				}

                fis.close();
                return true;
            } catch (FileNotFoundException fnfe) {
                Logging.e("FileNotFoundException reading quarantine file", fnfe);
                return false;
            } catch (IOException ie) {
                Logging.e("IOException reading quarantine file", ie);
                return false;
            } catch (JSONException je) {
                Logging.e("JSONException reading quarantine file", je);
                return false;
            }
        } else {
            Logging.d(String.format("Loading metadata failure: quarantine file %s no longer exists", m_quarantineFilePath));
            return false;
        }
    }

    protected boolean getMetadataLoaded() {
        return m_metadataLoaded;
    }

    public String getOriginalFilePath() {
        return m_originalFilePath;
    }

    public String getPackageName() {
        return m_packageName;
    }

    public String getPackageDisplayName() {
        return m_packageDisplayName;
    }

    public Drawable getIcon() {
        return m_icon;
    }

    public MalwareFoundType getMalwareFoundType() {
        return m_malwareFoundType;
    }

    public String getQuarantineFilePath() {
        return m_quarantineFilePath;
    }

    /**
     * The icon is removed only after the entry itself was deleted and only when an icon is held. A
     * failure to delete the icon is ignored.
     */
    protected boolean delete() {
        boolean bRet = false;
        File file = new File(m_quarantineFilePath);
        if (file.delete()) {
            if (m_icon != null) {
                // This is an apk. We will also remove the associated icon
                File iconFile = new File(m_iconPath);
                iconFile.delete();
            }
            bRet = true;
        }

        return bRet;
    }

    /**
     * Reads the two-byte length, skips that many header bytes, and copies the rest to
     * restoredFilePath in 1 KiB chunks. An existing target makes it return without error. Errors
     * are logged and rethrown.
     */
    protected void restoreFile(String restoredFilePath) throws IOException {
        Logging.d("Restoring file " + restoredFilePath);

        File file = new File(m_quarantineFilePath);
        File newFile = new File(restoredFilePath);

		if (newFile.exists()) {
			// File already exists - we should NOT overwrite it.
			return;
		}

		// Have to use the next line of code to restore the full directory structure
		newFile.getParentFile().mkdirs();

        try {
            FileInputStream fis = new FileInputStream(file);
            FileOutputStream fos = new FileOutputStream(newFile);

            int jsonLen = (fis.read() << 8) + (fis.read());
            fis.skip(jsonLen);

            byte buf[] = new byte[1024];
            int nread;
            while ((nread = fis.read(buf)) > 0) {
                fos.write(buf, 0, nread);
            }

            fis.close();
            fos.close();

            Logging.d("Successfully restored file " + restoredFilePath);
        } catch (FileNotFoundException fnfe) {
            Logging.e("FileNotFoundException restoring quarantine file", fnfe);
            throw fnfe;
        } catch (IOException ioe) {
            Logging.e("IOException restoring quarantine file", ioe);
            throw ioe;
        }
    }
}
