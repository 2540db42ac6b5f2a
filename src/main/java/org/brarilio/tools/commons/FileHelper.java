/*
 * Static utilities for file names and file content: string helpers derive, strip, replace and
 * compare extensions, while stream helpers save, copy, compare and read files as text or raw
 * bytes. A second group works on whole byte arrays, optionally under a shared or exclusive channel
 * lock. Updates write a temporary file in the target's directory and move it atomically over the
 * original. Each "WithRetry" variant wraps its plain counterpart in an anonymous FileOpWithRetry
 * and passes it to doFileOpWithRetry, which repeats the operation after transient IOExceptions. No
 * state is shared between calls.
 */
package org.brarilio.tools.commons;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.Reader;
import java.nio.channels.FileChannel;
import java.nio.channels.FileLock;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.nio.file.attribute.PosixFilePermission;
import java.util.HashSet;

public class FileHelper {

    /**
     * A single operation that doFileOpWithRetry may run several times, so each implementation must
     * tolerate being started again after an attempt that failed partway.
     */
    private interface FileOpWithRetry<R> {
        R doOp() throws IOException;
    }

    // =========================================================================
    //	static
    // =========================================================================

    public static String getExtension(String file) {
        // Returns the extension without the dot, e.g. "Photo.JPG" gives "jpg".
        return getExtension(file,false);
    }

    /**
     * Get the extension of the file.
     * The extension is returned in lower-case.
     */
    public static String getExtension(String file, boolean withDot) {
        // Lower-casing first makes the result case-insensitive, so "Report.PDF" yields "pdf", or
        // ".pdf" with withDot set.
        file = file.toLowerCase();
        int dotPos = file.lastIndexOf('.');
        // No dot at all, or a dot as the last character as in "archive.", yields an empty string
        // rather than null.
        if (dotPos == -1 || dotPos >= file.length()-1) return "";
        return withDot ? file.substring(dotPos) : file.substring(dotPos+1);
    }

    /**
     * The comparison is against the dot-less extension, so "x.TXT" matches "txt" or "Txt" but not
     * ".txt".
     */
    public static boolean hasExtension(String file, String extension) {
        String ext = getExtension(file);
        return ext.equalsIgnoreCase(extension);
    }

    public static String removeExtension(String file) {
        // Only the text after the last dot is removed, so "a.tar.gz" becomes "a.tar"; a name
        // without a dot is returned unchanged.
        int dot = file.lastIndexOf('.');
        if (dot != -1) file = file.substring(0, dot);
        return file;
    }

    public static String setExtension(String file, String extension) {
        file = removeExtension(file);
        // A null or empty extension leaves the name stripped with nothing appended; a leading dot
        // is accepted, so both "pdf" and ".pdf" give "name.pdf".
        if (extension != null && !extension.isEmpty()) {
            if (extension.charAt(0) == '.') {
                return file + extension;
            } else {
                return file + "." + extension;
            }
        }
        return file;
    }

    /**
     * Ensure that the fileName has the same file extension as the file. If fileName 
     * has another extension, then this extension is added to fileName.
     * The file passed in is not used to get any file content
     */
    public static String ensureExtension(String file, String fileName) {
        String extFile = getExtension(file);
        String extName = getExtension(fileName);
        // Both extensions are lower-cased before comparing, e.g. file "in.pdf" with fileName "out"
        // gives "out.pdf", "out.PDF" is kept, and "out.txt" becomes "out.txt.pdf".
        if (extName==null || extName.isEmpty() || !extName.equalsIgnoreCase(extFile)) {
            fileName = fileName + "." + extFile;
        }
        return fileName;
    }

    public static boolean hasSuffix (File file, String suffix) {

        if( file == null)
            return false;

        // Case-insensitive match against the whole path string, so the suffix may be an extension
        // or any trailing part of the path; a null file never matches.
        return file.getPath().toLowerCase().endsWith(suffix.toLowerCase());
    }

    /**
     * Copies the stream into the file and returns true on success; the input stream is left open
     * for the caller. On an exception the stack trace is printed, the partly written file is
     * closed and deleted, and false is returned.
     */
    public static boolean saveStream (String file, InputStream is) {
        boolean ret = false;
        byte[] buffer = new byte [4096];
        FileOutputStream out = null;
        InputStream partStream = null;

        try {
            out = new FileOutputStream(file);
            partStream = is;

            int read = 0;
            while ( (read = partStream.read(buffer)) != -1 )
                out.write(buffer,0,read);
            ret = true;
            out.close ();

        } catch (Exception e) {
            e.printStackTrace();
            if (out!=null)
                try { out.close(); new File (file).delete(); } catch (Exception ee) {}
        }
        return ret;
    }

    /**
     * The method writes a file as UTF-8 file, i.e. with characters encoded 
     * as UTF-8 and with the UTF-8 BOM at the beginning of the file.
     */
    public static boolean saveStringUTF8 (String file, String str) {
        //  === UTF-8 BOM
        byte[] bom = { (byte)0xEF, (byte)0xBB, (byte)0xBF };
        boolean ret = false;
        OutputStreamWriter ow = null;
        try {
            FileOutputStream fo = new FileOutputStream(file);
            // The writer wraps the same FileOutputStream, so the raw BOM bytes written directly to
            // fo land ahead of the encoded text.
            ow = new OutputStreamWriter(fo, "UTF-8"); // write in UTF-8 format
            fo.write(bom);                  // create UTF-8 BOM
            ow.write(str);                  // write string in UTF-8 with BOM
            ret = true;
        } catch (Exception e) {
        } finally {
            // Closing the writer flushes its buffered encoded characters to the file and also
            // closes fo.
            try { if (ow!=null) ow.close(); } catch (IOException e) {}
        }
        return ret;
    }

    public static boolean contentEquals (File f1, File f2) throws IOException {
        // Different lengths settle the answer without opening either file.
        if( f1.length() != f2.length())
            return false;

        byte [] fi1Buf = new byte[4096];
        byte [] fi2Buf = new byte[4096];
        FileInputStream fi1 = null;
        FileInputStream fi2 = null;
        try {
            fi1 = new FileInputStream (f1);
            fi2 = new FileInputStream (f2);

            while(true) {
                int read1 = fi1.read(fi1Buf);
                int read2 = fi2.read(fi2Buf);

                // The two files are compared block by block; differing read counts are treated as
                // a difference.
                if( read1 != read2 )
                    return false;

                // Both streams reached end of file together, so every byte matched.
                if( read1 < 0 )
                    return true;

                for( int i = 0; i < read1; ++i) {
                    if( fi1Buf[i] != fi2Buf[i])
                        return false;
                }
            }
        } finally {
            if( fi1 != null)
                fi1.close();
            if( fi2 != null)
                fi2.close();
        }
    }

    /**
     * Both files are closed on an error, and the error is passed on to the caller.
     */
    public static void copyFile (File in, File out) throws IOException {
        FileInputStream fis  = null;
        FileOutputStream fos = null;
        try {
            // The output file is created or truncated only after the input has opened, so a
            // missing source leaves the target untouched.
            fis = new FileInputStream (in);
            fos = new FileOutputStream (out);
            byte[] buf = new byte[4096];
            int i = 0;
            while ((i=fis.read(buf))!=-1) {
                fos.write(buf, 0, i);
            }
            fis.close();
            fos.close();
        }catch (Exception e){
            if (fis!=null) try {   fis.close();} catch (IOException ee) {}
            if (fos!=null) try {   fos.close();} catch (IOException ee) {}
            // Rethrowing the caught Exception compiles because only IOException can leave the try
            // block.
            throw e;
        }
    }

    public static void copyFile (String in, String out) throws IOException {
        copyFile(new File(in), new File(out));
    }

    public static String getContent (File file) throws IOException {
        // A null charset makes the reader use the platform default encoding.
        return getContent(file, null);
    }

    public static String getContent (File file, String charset) throws IOException {
        int read = 0;
        char [] buffer = new char[4096];
        StringBuffer content = new StringBuffer ();

        FileInputStream in = new FileInputStream (file);
        Reader isr = charset == null ? new InputStreamReader(in) : new InputStreamReader(in, charset);
        try{
            while ( (read = isr.read(buffer)) !=-1 )
                content.append(buffer, 0,read);
            // On success both this close and the one in finally run; the second has no effect on
            // an already closed reader.
            isr.close ();
        }finally{
            try{
                isr.close();
            }catch (IOException ee) {}
        }
        return content.toString ();
    }

    /**
     * Maps each byte to the char with the same value 0 to 255, one char per byte, so no charset
     * decoding takes place; saveContentBytes reverses this.
     */
    public static String getContentBytes (File file) throws IOException {
        StringBuffer content = new StringBuffer ();
        BufferedInputStream ir = null;
        try{
            ir = new BufferedInputStream( new FileInputStream (file));
            int read = 0;

            while ( (read = ir.read()) !=-1 )
                content.append((char)read);
            ir.close ();
        }catch (IOException e) {
            if (ir!=null)
                try{
                    ir.close();
                }catch (IOException ee) {}
            throw e;
        }

        return content.toString ();
    }

    public static void saveContentBytes (String file, String content) throws IOException {
        BufferedOutputStream f = null;
        try{
            f = new BufferedOutputStream (new FileOutputStream(file));
            char [] c = content.toCharArray ();
            // Casting to byte keeps only the low 8 bits of each char, so strings produced by
            // getContentBytes round-trip exactly while chars above 255 lose their high bits.
            for (int i = 0 ; i < c.length; i++) f.write((byte)c[i]);
            f.close ();
        }catch (IOException e) {
            if (f!=null)
                try{
                    f.close();
                }catch (IOException ee) {}
            throw e;
        }
    }

    /**
     * Streams the file into a caller-owned stream that stays open; only the file input is closed
     * here.
     */
    public static void writeFile ( File file, OutputStream out ) throws IOException {
        FileInputStream in = null;

        try {
            in = new FileInputStream(file);

            byte [] buf = new byte [8192];

            int count;
            while( (count = in.read(buf)) > 0 )
                out.write(buf,0,count);
        } finally {
            if( in != null)
                in.close();
        }
    }

    /**
     * Picks a name not yet in names and records it there, so repeated calls with the same set hand
     * out distinct names.
     */
    public static String makeFileNameUnique( String name, HashSet<String> names ) {
        String temp = name;

        // Each pass rebuilds from the original name, e.g. "a.txt" with "a.txt" and "a (1).txt"
        // already taken yields "a (2).txt".
        for (int i=1; names.contains( temp ); i++)
        {
            String ext = FileHelper.getExtension(name);
            temp = FileHelper.removeExtension(name);
            temp = temp + " (" + i + ")." + ext;
        }
        names.add( temp );
        return temp;
    }

    /**
     * Grants owner read/write and read for group and others; file systems without POSIX attributes
     * throw UnsupportedOperationException, which is ignored so the call then does nothing.
     */
    public static void setFilePersissions( File file ) throws IOException {
        try {
            HashSet<PosixFilePermission> perms = new HashSet<PosixFilePermission>();
            perms.add(PosixFilePermission.OWNER_READ);
            perms.add(PosixFilePermission.OWNER_WRITE);
            perms.add(PosixFilePermission.GROUP_READ);
            perms.add(PosixFilePermission.OTHERS_READ);
            Files.setPosixFilePermissions(file.toPath(), perms);
        } catch (UnsupportedOperationException ox) {
        }
    }

    // ----------------------------------
    // additional File operations
    // ---------------------------------
    
    private static <R> R doFileOpWithRetry( FileOpWithRetry<R> op ) throws IOException {
        // Runs op up to 10 times with a 50 ms pause after each failed attempt, so ten failures end
        // after about 500 ms of waiting by throwing the last IOException.
        IOException lastError = null;

        for( int i = 0; i < 10; ++i) {
            try {
                return op.doOp(); // return if success
            } catch (FileNotFoundException e) {
                throw e;

            } catch (IOException e) {
                lastError = e;

                try {
                    // An interrupted sleep is not rethrown; the loop simply moves on to the next
                    // attempt.
                    Thread.sleep(50);
                } catch (InterruptedException e1) {

                }
            }
        }

        // Reached only after all 10 attempts failed, so lastError holds the most recent failure.
        throw lastError;
    }

    /**
     * Updates content of existing file.
     * The data is written to a temporary file which then replaces the existing
     * file by an atomic move.
     * @param file existing file to update.
     * @param data new file data.
     */
    public static void updateFile(File file, byte[] data) throws IOException {
        // The temporary file is created beside the target so the move stays on one file system,
        // which ATOMIC_MOVE requires; getAbsoluteFile gives relative names a parent directory. The
        // prefix is the target name plus "_" and a null suffix gives the default ".tmp".
        File tmpFile = File.createTempFile(file.getName() + "_", null, file.getAbsoluteFile().getParentFile());

        try (FileOutputStream  tmpOut = new FileOutputStream(tmpFile)) {
            tmpOut.write(data);
        }

        try {
            // REPLACE_EXISTING lets the atomic move overwrite the target, so readers see either
            // the old or the new content.
            Files.move(tmpFile.toPath(), file.toPath(), StandardCopyOption.ATOMIC_MOVE,
                    StandardCopyOption.REPLACE_EXISTING);
        } finally {
            // After a successful move the temporary path no longer exists and delete does nothing;
            // after a failed move it removes the leftover temporary file.
            tmpFile.delete();
        }
    }

    /**
     * Moves newFile over target atomically; newFile is consumed either way, moved on success or
     * deleted on failure.
     */
    public static void replaceFile( File newFile, File target ) throws IOException {
        try {
            Files.move(newFile.toPath(), target.toPath(), StandardCopyOption.ATOMIC_MOVE,
                    StandardCopyOption.REPLACE_EXISTING);
        } catch (IOException e ) {
            // delete new file if failed
            newFile.delete();
            // The message names the target while the original exception stays available as the
            // cause.
            throw new IOException("Cannot replace "+target,e);
        }
    }

    /**
     * Tries to update the file several times if possible.
     */
    public static void updateFileWithRetry(final File file, final byte[] data) throws IOException {
        // Each retry repeats the whole update, so every attempt creates its own temporary file.
        doFileOpWithRetry(new FileOpWithRetry<Void>() {
            @Override
            public Void doOp() throws IOException {
                updateFile(file, data);
                return null;
            }
        });
    }

    /**
     * Reads whole content of the file at once into byte array.
     * @return file bytes
     */
    public static byte[] readFile(File file) throws IOException {
        ByteArrayOutputStream bout = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];

        // Opened outside the try, so a FileNotFoundException propagates before anything needs
        // closing.
        FileInputStream fi = new FileInputStream(file);

        try {
            for (;;) {
                int len = fi.read(buffer);

                // read returns -1 only at end of file; a count of 0 just loops again.
                if (len < 0)
                    break;

                bout.write(buffer, 0, len);
            }
        } finally {
            fi.close();
        }

        return bout.toByteArray();
    }

    /**
     * Tries to read the file several times if possible.
     */
    public static byte[] readFileWithRetry(final File file) throws IOException {
        return doFileOpWithRetry(new FileOpWithRetry<byte[]>() {
            @Override
            public byte[] doOp() throws IOException {
                return readFile(file);
            }
        });
    }

    /**
     * Like readFile, but holds a shared lock on the file while reading, so other shared readers
     * can proceed while exclusive lockers such as writeFileLocked wait.
     */
    public static byte[] readFileLocked(File file) throws IOException {
        ByteArrayOutputStream bout = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];

        try( FileInputStream fi = new FileInputStream(file) ) {
            FileChannel fc = fi.getChannel();
            // Position 0 with size Long.MAX_VALUE covers the file even if it grows; true makes the
            // lock shared, which needs a channel opened for reading.
            FileLock fl = fc.lock(0, Long.MAX_VALUE, true);

            try {
                for (;;) {
                    int len = fi.read(buffer);

                    if (len < 0)
                        break;

                    bout.write(buffer, 0, len);
                }
            } finally {
                // The lock is released before the channel closes; try-with-resources then closes
                // the stream as well.
                fl.release();
                fc.close();
            }
        }

        return bout.toByteArray();
    }

    /**
     * Tries to read the locked file several times if possible.
     */
    public static byte[] readFileLockedWithRetry(final File file) throws IOException {
        return doFileOpWithRetry(new FileOpWithRetry<byte[]>() {
            @Override
            public byte[] doOp() throws IOException {
                return readFileLocked(file);
            }
        });
        
    }
    
    /**
     * Writes the data as the whole content of the file.
     */
    public static void writeFile(File file, byte[] data) throws IOException {
        // The file is created or truncated on opening and then holds exactly the bytes of data.
        try(FileOutputStream out = new FileOutputStream(file)){
            out.write(data);
        }
    }

    /**
     * Tries to write the file several times if possible.
     */
    public static void writeFileWithRetry( final File file, final byte[] data) throws IOException {
        doFileOpWithRetry(new FileOpWithRetry<Void>() {
            @Override
            public Void doOp() throws IOException {
                writeFile( file, data);
                return null;
            }
        });
    }

    /**
     * Writes the file data with respect of lock.
     */
    public static void writeFileLocked(File file, byte[] data) throws IOException {
        // Opening the stream truncates the file before the exclusive lock below is acquired.
        try( FileOutputStream fo = new FileOutputStream(file) ) {
            FileChannel fc = fo.getChannel();
            // false requests an exclusive lock, which blocks until no overlapping lock is held
            // elsewhere and needs a channel opened for writing.
            FileLock fl = fc.lock(0, Long.MAX_VALUE, false);

            try {
                fo.write(data);
            } finally {
                fl.release();
                fc.close();
            }
        }
    }

    /**
     * Writes the file data with respect of lock with retry.
     */
    public static void writeFileLockedWithRetry(final File file, final byte[] data) throws IOException {
        doFileOpWithRetry(new FileOpWithRetry<Void>() {
            @Override
            public Void doOp() throws IOException {
                writeFileLocked(file, data);
                return null;
            }
        });
    }


    /**
     * Instance method that only wraps the path in a File and delegates to the static check.
     */
    public void ensureFileExistsExit (String file) {
        ensureFileExistsExitIfNot( new File (file));
    }

    public static void ensureFileExistsExitIfNot (File file) {
        if (file.exists()) return ;
        // Standard output is flushed first so earlier normal output appears before the error text.
        System.out.flush();
        System.err.println("File does not exist: "+file);
        // The JVM's file name encoding and Windows code page properties are printed next to the
        // path to help diagnose names whose characters were converted differently; an unset
        // property prints as null.
        System.err.println("sun.jnu.encoding="+ System.getProperty("sun.jnu.encoding"));
        System.err.println("windows.acp="+ System.getProperty("windows.acp"));
        // Terminates the whole JVM with status -1, so control never returns to the caller for a
        // missing file.
        System.exit(-1);
    }
}
