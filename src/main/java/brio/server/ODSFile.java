package brio.server;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * ODSFile is a wrapper object around a BQFile.
 */
public final class ODSFile implements MemberAccessor {

    /**
     * BLOB buffer size when building the file.
     */
    private static final int BUFFER_SIZE = 4096;

    /**
     * ODS file prefix.
     */
    private static final String FILE_PREFIX = "ODS_";

    /**
     * ODS file extension.
     */
    private static final String FILE_EXTENSION = ".tmp";

    /**
     * Next index used to build unique file names.
     */
    private static long s_index = 0;

    /**
     * File name.
     */
    private String m_fileName = null;
    
    /**
     * Original file name.
     */
    private String m_originalFileName = null;

    /**
     * File version number.
     */
    private int m_versionNumber = 0;

    /**
     * Constructor.
     */
    public ODSFile() {

    }

    /**
     * Constructor.
     */
    public ODSFile(String fileName) {

        m_fileName = fileName;
    }

    /**
     * copy the ODS file to the specified file.
     */
    public boolean copyTo(File file) {
        
        File source = new File(m_fileName);
        FileInputStream fis = null;
        FileOutputStream fos = null;
        int toRead = 0;
        boolean result = true;
        // The length is read before the streams open; the copy stops once that many bytes are
        // written or the read reports end of stream. A missing source fails in the FileInputStream
        // constructor and the method returns false.
        long fileSize = source.length();
        byte[] buffer = new byte[BUFFER_SIZE];
        
        try {
            
            fis = new FileInputStream(source);
            fos = new FileOutputStream(file);
            
            while (fileSize > 0) {
                
                toRead = fis.read(buffer);
                
                if (toRead > 0) {
                    
                    fos.write(buffer, 0, toRead);
                    fileSize -= toRead;
                }
                else break;
            }
        }
        catch (IOException e) {
            
            // Any open, read or write error gives false; the target may be left partly written.
            result = false;
        }
        finally {
            
            try {
                
                if (fis != null) {
                    
                    fis.close();
                }
                
                if (fos != null) {
                    
                    fos.close();
                }
            }
            catch (IOException e) {
                
                // Just eat the exception.
            }
        }

        return result;            
    }
    
    /**
     * delete the ODS file from the local file system.
     */
    public void delete() {

        File localFile = new File(m_fileName);
        
        // File.delete reports failure only through its return value, which is discarded, so a
        // missing file is not an error.
        localFile.delete();
    }
    
    /**
     * Describe the MemberAccessor layout.<br>
     */
    public ObjectDescription describeObject() {

        // One type per field, in the order getMembers adds and setMembers reads them: original
        // name, version, file content.
        ObjectDescription oDesc = new ObjectDescription();

        oDesc.setFieldType(ObjectDescription.STRING_TYPE);
        oDesc.setFieldType(ObjectDescription.INTEGER_TYPE);
        oDesc.setFieldType(ObjectDescription.BYTEBLOB_TYPE);

        return oDesc;
    }

    /**
     * Test whether the ODS file exists in the local file system.
     */
    public boolean exists() {

        File localFile = new File(m_fileName);
        
        return localFile.exists();
    }

    /**
     * Return the ODS local file name
     */
    public String getFileName() {
        
        return m_fileName;
    }
    
    /**
     * Get the object's data for the translator.<br>
     */
    public ObjectDescription getMembers() {

        ObjectDescription oDesc = new ObjectDescription();

        oDesc.setField(m_originalFileName);
        oDesc.setField(m_versionNumber);

        // The content is sent from the local file m_fileName, not from the original file name.
        BQFile bqFile = new BQFile(false);
        bqFile.newInputFile(m_fileName);

        oDesc.setField(bqFile);

        return oDesc;
    }
 
    /**
     * Return to the original file name
     */
    public String getOriginalFileName() {
        
        return m_originalFileName;
    }
 
    /**
     * Return to the version number
     */
    public int getVersionNumber() {
        
        return m_versionNumber;
    }
 
    /**
     * get the latest modification time of the ODS file.
     */
    public long lastModified() {
        
        File localFile = new File(m_fileName);
        
        return localFile.lastModified();
    }
        
    /**
     * Rename the ODS file to the new file.
     */
    public boolean renameTo(File newFile) {
        
        File localFile = new File(m_fileName);
        
        boolean result = localFile.renameTo(newFile);
        
        if (result) {
            
            // The name changes only when the rename succeeds, and then holds the absolute path.
            m_fileName = newFile.getAbsolutePath();
        }
        
        return result;
    }
        
    /**
     * Set the object's data from the translator.<br>
     */
    public void setMembers(ObjectDescription oDesc) {

        m_originalFileName = oDesc.getString(0);
        m_versionNumber = oDesc.getInt(1);

        // A null blob or one of size 0 leaves m_fileName as before and creates no temporary file.
        ByteBlob blob = oDesc.getByteBlob(2);

        if (blob != null) {

            int totalSize = blob.getSize();

            if (totalSize == 0)
                return;

            // record the content to a new temporary ODS file.
            String fileName = uniqueFileName();

            FileOutputStream fos = null;

            try {

                fos = new FileOutputStream(fileName);

                byte[] buffer = new byte[BUFFER_SIZE];

                while (totalSize > 0) {

                    if (totalSize > BUFFER_SIZE) {

                        blob.readBytes(buffer, BUFFER_SIZE);
                        fos.write(buffer, 0, BUFFER_SIZE);
                    } else {

                        blob.readBytes(buffer, totalSize);
                        fos.write(buffer, 0, totalSize);
                    }

                    // Each round copies at most BUFFER_SIZE bytes. Example: 10000 bytes are
                    // written as 4096, 4096 and 1808; totalSize goes 10000, 5904, 1808, then -2288
                    // and the loop ends.
                    totalSize -= BUFFER_SIZE;
                }

                // Assigned only after all bytes are written; on an IOException the object keeps
                // its earlier name and the partly written file stays on disk.
                m_fileName = fileName;
            } catch (IOException e) {

                Log.logException("Can't create file ", e);
            } finally {

                try {

                    if (fos != null) {

                        fos.close();
                    }
                } catch (IOException ioException) {
                    // Just eat the exception.
                }
            }
        }
    }

    /**
     * set the original file name.
     */
    public void setOriginalFileName(String fileName) {
        
        m_originalFileName = fileName;
    }

    /**
     * set the ODS version nubmer
     */
    public void setVersionNumber(int versionNumber) {
        
        m_versionNumber = versionNumber;
    }

    /**
     * Generate a unique name, tempfileDirectory/ODS_count.tmp
     */
    public synchronized static String uniqueFileName() {

        // Static and synchronized, so all threads in this process share one index and check names
        // one at a time.
        File dirFile = new File(SystemEnvironment.getTempFileDirectory());

        if (!dirFile.exists()) {

            dirFile.mkdir();
        }

        boolean bFound = false;
        String fn = null;
        File odsFile = null;

        while (!bFound) {

            fn = dirFile.getAbsolutePath() + File.separator + FILE_PREFIX
                    + s_index + FILE_EXTENSION;

            odsFile = new File(fn);

            // Existing files are skipped. Example: with ODS_0.tmp present and the index at 0, this
            // returns ODS_1.tmp and the next call starts at 2. The name is only checked here; the
            // file is created later by the caller.
            bFound = !odsFile.exists();

            // Advance the index always, to reduce the chance of a
            // name collision.
            s_index++;
        }

        return fn;
    }

}
