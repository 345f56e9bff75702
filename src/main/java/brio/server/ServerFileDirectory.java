/*
 * Manages files in two configured locations, an OCE directory and a document directory, and in
 * caller-given paths: checking existence, listing, fetching as a BQFile, deleting, and moving
 * ODSFile objects in. Each name-based operation joins directory, separator and filename, then
 * checks with isInsideDirectory that the canonical result lies under that directory before
 * reading, deleting or writing. Listings pass through accept as a FilenameFilter, so only files
 * whose first 12 bytes match one of two stamps are returned, sorted by Util. Outcomes come back
 * wrapped in Result objects.
 */
package brio.server;

import java.io.File;
import java.io.FileInputStream;
import java.io.FilenameFilter;
import java.io.IOException;

class ServerFileDirectory implements FilenameFilter {
    /**
     * Both stamps are 12 characters long, so accept reads BQYFileStamp.length() bytes and compares
     * the result with either one.
     */
    private static final String BQYFileStamp = "#BRIF BIN001";
    private static final String BQYCompressedFileStamp = "#BRIF zLib00";
    private Util m_util = null;
    private String m_OCEDirectory = null;
    private String m_documentDirectory = null;

    public ServerFileDirectory() {
        m_util = new Util();
    }

    /**
     * A name such as ../x that escapes the OCE directory gives false even when the target exists.
     */
    public Result OCEExists(String filename) {
        String fullName = new StringBuffer(String.valueOf(m_OCEDirectory)).append(File.separator)
                .append(filename).toString();
        Result result = new Result();
        File oceFile = new File(fullName);
        // determine if file exist in the OCE directory
        result.setBooleanValue(isInsideDirectory(directoryOf(m_OCEDirectory), oceFile) && oceFile.exists());
        return result;
    }

    /**
     * Adds a trailing separator, so "docs" becomes "docs/" on a Unix-style system; the canonical
     * form drops it again and isInsideDirectory restores it.
     */
    private static File directoryOf(String path) {
        return new File(new StringBuffer(String.valueOf(path)).append(File.separator).toString());
    }

    /**
     * Compares canonical paths, which resolves ".." and symbolic links. The separator kept on the
     * base stops /data/docs from matching /data/docs2/a, and the directory itself does not count
     * as inside itself. Any IOException while resolving gives false.
     */
    private static boolean isInsideDirectory(File directory, File file) {
        try {
            String base = directory.getCanonicalPath();
            if (!base.endsWith(File.separator)) {
                base = base + File.separator;
            }
            return file.getCanonicalPath().startsWith(base);
        } catch (IOException e) {
            return false;
        }
    }

    /**
     * Accepts a file only when its first 12 bytes, decoded with the platform charset, equal one of
     * the two stamps; a shorter file, a directory, or any error opening or reading it is rejected.
     */
    public boolean accept(File dir, String name) {
        boolean result = true;
        String tmpString = null;
        try {
            File file = new File(dir, name);
            FileInputStream in = new FileInputStream(file);
            int headerLen = BQYFileStamp.length();
            byte[] b = new byte[BQYFileStamp.length()];
            if (in.read(b) != headerLen) {
                result = false;
                in.close();
            } else {
                tmpString = new String(b);
                in.close();
                if (tmpString.equals(BQYFileStamp)
                        || tmpString
                                .equals(BQYCompressedFileStamp)) {
                    result = true;
                } else {
                    result = false;
                }
            }
        } catch (Exception e) {
            result = false;
        }
        return result;
    }

    /**
     * With a null docDirectory the file name is resolved against the working directory and checked
     * against ".". The result is true when the name stays inside the base and the file is absent
     * or deleted, and false when it escapes the base or the delete fails.
     */
    public Result deleteFileFromDocDirectory(String docDirectory, String filename) {
        File delFile = new File(docDirectory, filename);
        Result result = new Result();
        File baseDirectory = docDirectory == null ? new File(".") : new File(docDirectory, "");
        if (!isInsideDirectory(baseDirectory, delFile)) {
            result.setBooleanValue(false);
            return result;
        }
        result.setBooleanValue(true);
        // determine if file exist in the document directory
        if (delFile.exists()) {
            result.setBooleanValue(delFile.delete());
        }
        return result;
    }

    public Result documentExists(String filename) {
        String fullName = new StringBuffer(String.valueOf(m_documentDirectory)).append(File.separator)
                .append(filename).toString();
        Result result = new Result();
        File documentFile = new File(fullName);
        // determine if file exist in the document directory
        result.setBooleanValue(isInsideDirectory(directoryOf(m_documentDirectory), documentFile) && documentFile.exists());
        return result;
    }

    public String getDocumentDirectory() {
        return m_documentDirectory;
    }

    public String[] getDocumentFileList() {
        return getFileList(m_documentDirectory);
    }

    /**
     * A name outside the directory gets the same SERVER_CANT_FIND_DOCUMENT result as a missing
     * file; on success the Result holds a BQFile opened as input on the absolute path.
     */
    private Result getFileFromDirectory(String path, String filename) {
        String fullName = new StringBuffer(String.valueOf(path)).append(File.separator).append(filename).toString();
        File localFile = new File(fullName);
        Result result = new Result();
        // determine if file exist in the directory
        if (isInsideDirectory(directoryOf(path), localFile) && localFile.exists()) {
            BQFile file = new BQFile(false);
            file.newInputFile(localFile.getAbsolutePath());
            result.setBooleanValue(true);
            result.setByteBlob(file);
        } else {
            result.setErrorCode(ErrorCode.SERVER_CANT_FIND_DOCUMENT);
            result.setBooleanValue(false);
        }
        return result;
    }

    public Result getFileFromDocumentDirectory(String filename) {
        return getFileFromDirectory(m_documentDirectory, filename);
    }

    /**
     * The containment check uses the caller's path here, not the configured document directory.
     */
    public Result getFileFromDocumentDirectory(String path, String filename) {
        return getFileFromDirectory(path, filename);
    }

    public Result getFileFromOCEDirectory(String filename) {
        return getFileFromDirectory(m_OCEDirectory, filename);
    }

    /**
     * File.list calls accept for each entry, so the array holds only stamped files before Util
     * sorts it.
     */
    public String[] getFileList(String pathname) {
        File directory = new File(pathname);
        String[] result = directory.list(this);
        return m_util.sortStringArray(result);
    }

    public String[] getOCEFileList() {
        return getFileList(m_OCEDirectory);
    }

    public Result getRemoteDocumentFileList() {
        Result result = new Result();
        result.setStringArray(getDocumentFileList());
        return result;
    }

    public Result getRemoteOCEFileList() {
        Result result = new Result();
        result.setStringArray(getOCEFileList());
        return result;
    }

    /**
     * The destination name is the source's original file name. Rename is tried first; if it fails,
     * the source is copied and deleted only after a successful copy. The Result reports whether
     * the rename or the copy succeeded, whatever the delete returns.
     */
    private Result moveFileToDirectory(String path, ODSFile sourceFile) {
        boolean success = true;
        String filename = sourceFile.getOriginalFileName();
        String destFileName = new StringBuffer(String.valueOf(path)).append(File.separator).append(filename).toString();
        File destFile = new File(destFileName);
        if (!isInsideDirectory(directoryOf(path), destFile)) {
            Result result = new Result();
            result.setBooleanValue(false);
            return result;
        }
        // try a rename first, otherwise copy and delete the source once it is copied
        if (!sourceFile.renameTo(destFile)) {
            success = sourceFile.copyTo(destFile);
            if (success) {
                sourceFile.delete();
            }
        }
        Result result = new Result();
        result.setBooleanValue(success);
        return result;
    }

    public Result saveFileToDocumentDirectory(ODSFile sourceFile) {
        return moveFileToDirectory(m_documentDirectory, sourceFile);
    }

    public Result saveFileToDocumentDirectory(String path, ODSFile sourceFile) {
        return moveFileToDirectory(path, sourceFile);
    }

    public Result saveFileToOCEDiectory(ODSFile sourceFile) {
        return moveFileToDirectory(m_OCEDirectory, sourceFile);
    }

    public void setDocumentDirectory(String documentDirectory) {
        m_documentDirectory = documentDirectory;
    }

    public void setOCEDirectory(String OCEDirectory) {
        m_OCEDirectory = OCEDirectory;
    }
}
