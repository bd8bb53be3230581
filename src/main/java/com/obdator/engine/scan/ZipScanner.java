package com.obdator.engine.scan;

import java.io.BufferedInputStream;
import java.io.EOFException;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.RandomAccessFile;
import java.util.HashSet;
import java.util.zip.ZipException;

/**
 * Scans the central directory of a ZIP archive and detects duplicate top-level entry names. Note that this class is not related to the
 * {@link java.util.zip.ZipFile} class.
 */
class ZipScanner {

    /*
     * ZIP file format (PKWARE specification):
	 *
	 * 4.3.7 Local file header:
	 * 
	 * local file header signature 4 bytes (0x04034b50) version needed to extract 2 bytes general purpose bit flag 2 bytes compression method 2
	 * bytes last mod file time 2 bytes last mod file date 2 bytes crc-32 4 bytes compressed size 4 bytes uncompressed size 4 bytes file name
	 * length 2 bytes extra field length 2 bytes
	 * 
	 * file name (variable size) extra field (variable size)
	 * 
	 * 4.3.12 Central directory structure:
	 * 
	 * [central directory header 1] . . [central directory header n] [digital signature]
	 * 
	 * File header:
	 * 
	 * central file header signature 4 bytes (0x02014b50) version made by 2 bytes version needed to extract 2 bytes general purpose bit flag 2
	 * bytes compression method 2 bytes last mod file time 2 bytes last mod file date 2 bytes crc-32 4 bytes compressed size 4 bytes
	 * uncompressed size 4 bytes file name length 2 bytes extra field length 2 bytes file comment length 2 bytes disk number start 2 bytes
	 * internal file attributes 2 bytes external file attributes 4 bytes relative offset of local header 4 bytes
	 * 
	 * file name (variable size) extra field (variable size) file comment (variable size)
	 * 
	 * 4.3.16 End of central directory record:
	 * 
	 * end of central dir signature 4 bytes (0x06054b50) number of this disk 2 bytes number of the disk with the start of the central directory
	 * 2 bytes total number of entries in the central dir on this disk 2 bytes total number of entries in the central dir 2 bytes size of the
	 * central directory 4 bytes offset of start of central directory with respect to the starting disk number 4 bytes
	 * 
	 * zipfile comment length 2 bytes zipfile comment (variable size)
	 */

    private static final long CENSIG = 0x2014b50;
    /**
     * Fixed record sizes from the layout above. The end record is 22 bytes without its comment.
     * Each central header is 46 bytes without its name, extra and comment fields.
     */
    private static final long ENDSIG = 0x6054b50;
    private static final int ENDHDR = 22;
    private static final int CENHDR = 46;

    /**
     * Static, so closes on all instances serialize on one lock.
     */
    private static final Object mRafLock = new Object();
    private final LittleEndianReader ler = new LittleEndianReader();
    private RandomAccessFile mRaf;
    private boolean m_duplicate = false;

    /**
     * Scans the given ZIP archive for duplicate entries. Errors while reading the archive are ignored.
     * 
     * @param file the ZIP archive as a file.
     */
    public ZipScanner(File file) {
        // The whole scan runs here. Exceptions are swallowed, so a malformed archive reports only
        // duplicates found before the failure, or false if none.
        m_duplicate = false;
        try {
            String filePath = file.getPath();
            SecurityManager sm = System.getSecurityManager();
            if (sm != null) {
                sm.checkRead(filePath);
            }
            mRaf = new RandomAccessFile(filePath, "r");
            readCentralDir();
            // If scanning throws, this close is skipped and the file stays open until finalize
            // runs.
            close();
        } catch (Exception e) {
        }
    }
    
    public ZipScanner(String path) {
    	this(new File(path));
    }
    
    // accessor to duplicate entry detection result
    public boolean dupDetected() {
    	return m_duplicate;
    }

    /**
     * Closes this ZIP file.
     */
    @Override
	protected void finalize() throws IOException {
        try {
            close();
            super.finalize();
        } catch (Throwable ex) {
        }
    }

    private void close() throws IOException {
        // A second call finds mRaf null and does nothing.
        if (mRaf != null) { // Only close initialized instances
            synchronized (mRafLock) {
                mRaf.close();
                mRaf = null;
            }
        }
    }
    
    /**
     * Find the central directory and read the contents.
     * 
     * <p>
     * The central directory can be followed by a variable-length comment field, so we have to scan through it backwards.
     * 
     * @throws IOException if an error occurs reading the Zip directory
     */
    private void readCentralDir() throws IOException {

        /*
         * Scan back, looking for the End Of Central Directory field. If the zip file doesn't have an overall comment (unrelated to any per-entry
         * comments), we'll hit the EOCD on the first try.
         * 
         * We start the search _at_ the last thing in the file.
         */
        long scanOffset = mRaf.length() - ENDHDR;
        if (scanOffset < 0) throw new ZipException("too short to be Zip");

        // The archive comment length is a 2-byte field, so the record starts at most 65535 bytes
        // before its minimal end. For a 100000-byte file, the scan runs from offset 99978 down to
        // 34442.
        long stopOffset = scanOffset - 65536;
        if (stopOffset < 0) stopOffset = 0; // clamp to start of file

        while (true) {
            // readIntLE leaves the file pointer just past the matched signature, and the next
            // stream starts there.
            if (readIntLE(mRaf, scanOffset) == ENDSIG) break;

            scanOffset--;
            if (scanOffset < stopOffset) throw new ZipException("EOCD not found; not a Zip archive?");
        }

     // Read the End Of Central Directory. ENDHDR includes the signature bytes, which we've already read.
        RAFStream rafstream= new RAFStream(mRaf, mRaf.getFilePointer());
        // Starts at "number of this disk". Reads follow record order: this disk, start disk,
        // entries on this disk, total entries, directory size, directory offset, comment length.
        BufferedInputStream bin = new BufferedInputStream(rafstream, ENDHDR);
        int disk = ler.readShortLE(bin);
        int diskStart = ler.readShortLE(bin);
        int diskNumber = ler.readShortLE(bin);
        int diskEntries = ler.readShortLE(bin);
        /* long cdSize = */ler.readIntLE(bin);
        long offset = ler.readIntLE(bin);
        /* int cdCommentLen = */ler.readShortLE(bin);

        // Only single-disk archives pass: both disk numbers must be zero and the two entry counts
        // equal.
        if (diskNumber != diskEntries || disk != 0 || diskStart != 0) {
            throw new ZipException("spanned archives not supported");
        }
        
        // Seek to the first CDE and read all entries.
        rafstream = new RAFStream(mRaf, offset);
        bin = new BufferedInputStream(rafstream, 4096);
        byte[] nameBuffer = new byte[512];
        HashSet<String> set = new HashSet<String>();

        // The loop count comes from the end record, not from the data found.
        for (int i = 0; i < diskEntries; i++) {
            String fileName = getZipEntryName(ler, bin, nameBuffer);
           
            // include this check for the APK (top level only)
            if (!fileName.contains("/")) {
	            // Names containing "/" are never compared, even when repeated. Two top-level
	            // "classes.dex" entries set the flag.
	            if (!set.add(fileName))
	            	m_duplicate = true;
            }
        }
    }

    /**
     * Scratch buffers reused on every call, so one instance must not be shared between threads.
     */
    private static class LittleEndianReader {
    	private final byte[] b = new byte[4];
        final byte[] hdrBuf = new byte[CENHDR];
    	
        int readShortLE(InputStream in) throws IOException {
            // no readFully(byte[]) method available
            int value = in.read(this.b, 0, 2);
            // One read call; any short read is treated as end of data.
            if (value != 2) {
                throw new EOFException("in ZipEntry.readShortLE(InputStream)");
            }
            return ((b[0] & 0xff) | ((b[1] & 0xff) << 8));
        }  
    	
        long readIntLE(InputStream in) throws IOException {
        	int value = in.read(this.b, 0, 4);
            if (value != 4) {
                throw new EOFException("in ZipEntry.readIntLE(InputStream)");
            }

            // Unsigned 32-bit result: bytes 50 4B 05 06 give 0x06054B50.
            return ((((b[0] & 0xffL) | ((b[1] & 0xffL) << 8)
                    | ((b[2] & 0xffL) << 16) | ((b[3] & 0xffL) << 24)) & 0xFFFFFFFF));

        }
    }

    /**
     * Stream over a shared RandomAccessFile with its own position. Each read seeks to mOffset
     * under the file's lock, so several streams can read one file without disturbing each other.
     * The length is taken once, at construction.
     */
    private static class RAFStream extends InputStream {

        final RandomAccessFile mSharedRaf;
        long mOffset;
        long mLength;

        public RAFStream(RandomAccessFile raf, long offset) throws IOException {
            mSharedRaf = raf;
            mOffset = offset;
            mLength = raf.length();
        }

        @Override
        public int available() throws IOException {
            // Only signals whether data remains; it is not a byte count.
            return mOffset < mLength ? 1 : 0;
        }

        @Override
        public int read() throws IOException {
            byte[] buffer = new byte[1];
            if (read(buffer, 0, 1) == 1) {
                return buffer[0] & 0xff;
            } else {
                return -1;
            }
        }

        @Override
        public int read(byte[] buffer, int off, int len) throws IOException {
            synchronized (mSharedRaf) {
                mSharedRaf.seek(mOffset);
                // Never reads past the captured length. At the end len becomes 0 and the call
                // returns -1.
                if (len > mLength - mOffset) {
                    len = (int) (mLength - mOffset);
                }
                int count = mSharedRaf.read(buffer, off, len);
                if (count > 0) {
                    mOffset += count;
                    return count;
                } else {
                    return -1;
                }
            }
        }

        @Override
        public long skip(long count) throws IOException {
            if (count > mLength - mOffset) {
                count = mLength - mOffset;
            }
            // Moves only the logical position; no bytes are read.
            mOffset += count;
            return count;
        }
    }

    /*
     * Read the next entry in the central directory, starting with its CENSIG. Be aware that when we exit we "borrow" nameBuffer.
     * 
     * Returns the file name portion of the central directory entry
     */
    private String getZipEntryName(LittleEndianReader ler, InputStream in, byte[] nameBuffer) throws IOException {

        // Reads the fixed 46-byte header. A wrong signature means the directory offset or entry
        // count does not match the data.
        final byte[] hdrBuf = ler.hdrBuf;
        this.myReadFully(in, hdrBuf, hdrBuf.length);

        long sig = 0 & 0xFFL;
        sig |= ((hdrBuf[0] & 0xFFL));
        sig |= ((hdrBuf[1] & 0xFFL) << 8);
        sig |= ((hdrBuf[2] & 0xFFL) << 16);
        sig |= ((hdrBuf[3] & 0xFFL) << 24);

        if (sig != CENSIG) {
            throw new ZipException("Central Directory Entry not found");
        }

        // Pull out a few values.
        int nameLen = (int) (0xFFL &(hdrBuf[28] & 0xFF) | ((hdrBuf[29] & 0xFF) << 8));
        // Name, extra and comment lengths are the 2-byte fields at offsets 28, 30 and 32 of the
        // header.
        int extraLen = (int) (0xFFL &(hdrBuf[30] & 0xFF) | ((hdrBuf[31] & 0xFF) << 8));
        int commentLen = (int) (0xFFL &(hdrBuf[32] & 0xFF) | ((hdrBuf[33] & 0xFF) << 8));

        // Read the entry name.
        int bytesRead = myReadFully(in, nameBuffer, nameLen);
        mySkipFully(in, nameLen - bytesRead);

        // Skip the rest of the entry comment field.
        if (commentLen > 0) {
            mySkipFully(in, commentLen);
        }

        // Skip the rest of the extra field.
        if (extraLen > 0) {
            mySkipFully(in, extraLen);
        }

        // Decodes only the bytes actually read into nameBuffer.
        return new String(nameBuffer, 0, bytesRead, "UTF-8");
    }

    /**
     * Loops until len bytes arrive, with len capped at the buffer size, and returns the count
     * stored. A read of 0 or -1 throws EOFException.
     */
    private int myReadFully(InputStream in, byte[] b, int len) throws IOException {
        int off = 0;
        if (b.length < len) len = b.length;
        while (len > 0) {
            int n = in.read(b, off, len);
            if (n <= 0) throw new EOFException();
            off += n;
            len -= n;
        }
        return off;
    }

    /**
     * Skips exactly len bytes, reading a byte when skip makes no progress.
     */
    private void mySkipFully(InputStream in, long len) throws IOException {
        while (len > 0) {
            long n = in.skip(len);
            if (n <= 0) {
                if (in.read() < 0) throw new EOFException();
                n = 1;
            }
            len -= n;
        }
    }

    /**
     * Reads at an absolute offset and leaves the file pointer at offset + 4.
     */
    private long readIntLE(RandomAccessFile raf, long offset) throws IOException {
        raf.seek(offset);
        int b0 = raf.read();
        int b1 = raf.read();
        int b2 = raf.read();
        int b3 = raf.read();


        int value = ((b3 << 24) | (b2 << 16) | (b1 << 8) | b0);
        // Checking b3 alone is enough, since once read returns -1 at end of file, every later read
        // does too.
        if (b3 < 0) {   // end of file reached
            throw new EOFException("in ZipEntry.readIntLE(RandomAccessFile)");
        }

        return (value);
    }

}
