package brio.server;

import java.util.Vector;

/**
 * ODSFileList is a class to hold ODSFile in an ODSFile array.
 * 
 */
public class ODSFileList implements MemberAccessor {

    /**
     * Array of ODSFile objects.
     */
    private ODSFile[] m_fileArray = null;
    
    /**
     * Vector to hold ODSFile objects before the array is
     * allocated.
     */
    private Vector m_tempFileList = new Vector();

    /**
     * Constructor.
     */
    public ODSFileList() {
        
    }

    /**
     * Add an ODSFile object into the file list.
     */
    public void addODSFile(ODSFile file) {
        
        m_tempFileList.addElement(file);
    }
    
    /**
     * Describe the MemberAccessor layout.
     */
    public ObjectDescription describeObject() {

        ObjectDescription oDesc = new ObjectDescription();

        oDesc.setFieldType(ObjectDescription.OBJECTARRAY_TYPE);

        return oDesc;
    }

    /**
     * Get the object array.
     */
    public ODSFile[] getFileArray() {
        
        int fileCount = m_tempFileList.size();
        
        // The array is rebuilt from the vector on every call and is null, not empty, when the list
        // has no files; getMembers relies on this call to refresh m_fileArray.
        m_fileArray = null;
        
        if (fileCount > 0) {
            
            m_fileArray = new ODSFile[fileCount];
            
            for (int i = 0; i < fileCount; i++) {

                m_fileArray[i] = (ODSFile) m_tempFileList.elementAt(i);
            }
        }
        
        return m_fileArray;
    }

    /**
     * Get the file list size.
     */
    int getFileListSize() {
        
        return m_tempFileList.size();
    }
    
    /**
     * Get the object's data for the translator.
     */
    public ObjectDescription getMembers() {

        ObjectDescription oDesc = new ObjectDescription();

        getFileArray();
        
        oDesc.setField(m_fileArray);

        return oDesc;
    }

    /**
     * Merge another ODSFileList object into this one.
     */
    public void mergeFileList(ODSFileList fileList) {
        
        // The same ODSFile objects are added, not copies. The array is taken first, so merging a
        // list into itself doubles its entries.
        ODSFile[] fileArray = fileList.getFileArray();
        
        if (fileArray != null) {
            
            for (int i = 0; i < fileArray.length; i++) {
                
                addODSFile(fileArray[i]);
            }
        }
    }
    
    /**
     * Remove every file with the same original file name as the specified
     * ODSFile.
     *  
     */
    public void removeFile(ODSFile file) {
        
        int fileCount = m_tempFileList.size();
        // Matches are collected first and removed afterwards, so removing does not shift the
        // indexes of the scan. Every entry must have an original file name, since equals is called
        // on it.
        Vector fileToRemoveList = new Vector();
        ODSFile tempFile;
        
        // get a list of files to remove.
        for (int i = 0; i < fileCount; i++) {
            
            tempFile = (ODSFile) m_tempFileList.elementAt(i);
            
            if (tempFile.getOriginalFileName().equals(file.getOriginalFileName())) {
                
                fileToRemoveList.addElement(tempFile);
            }
        }
        
        // remove from the main file list.
        fileCount = fileToRemoveList.size();
        
        for (int i = 0; i < fileCount; i++) {
            
            m_tempFileList.removeElement(fileToRemoveList.elementAt(i));
        }        
    }
    
    /**
     * Get the object's data from the translator.
     */
    public void setMembers(ObjectDescription oDesc) {

        // Entries are appended to the current list rather than replacing it; a null array leaves
        // it unchanged.
        Object[] fileArray = oDesc.getObjectArray(0);

        if (fileArray != null) {

            for (int i = 0; i < fileArray.length; i++) {

                m_tempFileList.addElement(fileArray[i]);
            }
        }

    }

}
