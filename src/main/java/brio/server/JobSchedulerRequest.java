/*
 * Holds a job-scheduler request's credentials, file names, two flags, two IDs and two byte blobs,
 * and converts them to and from an ObjectDescription for marshalling. describeObject, getMembers
 * and setMembers must list the thirteen fields in the same order: seven strings, four integers
 * (the two booleans stored as 1 or 0), then two byte blobs. When setMembers receives a document or
 * job blob, it spools the blob into a new output file and replaces the matching file name with
 * that file's name.
 */
package brio.server;

public final class JobSchedulerRequest implements MemberAccessor {
   private String     m_username = null;
   private String     m_password = null;
   private String     m_databaseUsername = null;
   private String     m_databasePassword = null;
   private String     m_outputFileName = null;
   private String     m_documentFileName = null;
   private String     m_jobFileName = null;

   private boolean    m_isAuthenticated = false;
   private boolean    m_passThroughState = false;
   private int        m_ID = 0;
   private int        m_jobID = 0;

   private ByteBlob   m_documentFileByteBlob = null;
   private ByteBlob   m_jobFileByteBlob = null;

   /**
    * Chunk size used by readByteBlob when copying a blob into a file.
    */
   private static final int    BUFFER_SIZE = 4096;

   public ObjectDescription describeObject() {
      ObjectDescription desc = new ObjectDescription();

      desc.setFieldType(ObjectDescription.STRING_TYPE);
      desc.setFieldType(ObjectDescription.STRING_TYPE);
      desc.setFieldType(ObjectDescription.STRING_TYPE);
      desc.setFieldType(ObjectDescription.STRING_TYPE);
      desc.setFieldType(ObjectDescription.STRING_TYPE);
      desc.setFieldType(ObjectDescription.STRING_TYPE);
      desc.setFieldType(ObjectDescription.STRING_TYPE);
      // The four integer slots hold the authentication flag, the pass-through flag, the ID and the
      // job ID, in that order.
      desc.setFieldType(ObjectDescription.INTEGER_TYPE);
      desc.setFieldType(ObjectDescription.INTEGER_TYPE);
      desc.setFieldType(ObjectDescription.INTEGER_TYPE);
      desc.setFieldType(ObjectDescription.INTEGER_TYPE);
      desc.setFieldType(ObjectDescription.BYTEBLOB_TYPE);
      desc.setFieldType(ObjectDescription.BYTEBLOB_TYPE);

      return desc;
   }

   public boolean getAuthenticationStatus() {
      return m_isAuthenticated;
   }

   public String getDatabasePassword() {
      return m_databasePassword;
   }

   public String getDatabaseUsername() {
      return m_databaseUsername;
   }

   public int getID() {
      return m_ID;
   }

   public ObjectDescription getMembers() {
      ObjectDescription  objDesc = new ObjectDescription();

      objDesc.setField(m_username);
      objDesc.setField(m_password);
      objDesc.setField(m_databaseUsername);
      objDesc.setField(m_databasePassword);
      objDesc.setField(m_outputFileName);
      objDesc.setField(m_documentFileName);
      objDesc.setField(m_jobFileName);
      objDesc.setField((m_isAuthenticated) ? 1 : 0);
      objDesc.setField((m_passThroughState) ? 1 : 0);
      objDesc.setField(m_ID);
      objDesc.setField(m_jobID);
      objDesc.setField(m_documentFileByteBlob);
      objDesc.setField(m_jobFileByteBlob);

      return objDesc;
   }

   public String getOutputFileName() {
      return m_outputFileName;
   }

   public String getPassword() {
      return m_password;
   }

   public String getUsername() {
      return m_username;
   }

   /**
    * Copies the blob into a newly created output file in chunks of at most BUFFER_SIZE bytes and
    * returns that file's name; a null or zero-size blob returns null without creating a file. For
    * example, a 10000-byte blob is read as chunks of 4096, 4096 and 1808 bytes.
    */
   private String readByteBlob(ByteBlob byteBlob) {
      if (byteBlob != null) {
         int      fileSize = byteBlob.getSize();

         if (fileSize == 0) {
            return null;
         }

         BQFile   outputFile = new BQFile();
         byte []  blockBuffer;

         outputFile.newOutputFile();

         String   fileName = outputFile.getFileName();

         blockBuffer = new byte[BUFFER_SIZE];

         while (fileSize > 0) {
            int numBytesToRead = (fileSize > BUFFER_SIZE) ? BUFFER_SIZE : fileSize;

            byteBlob.readBytes(blockBuffer, numBytesToRead);
            outputFile.writeBytes(blockBuffer, numBytesToRead);

            // Subtracting the full block size even after the last, shorter chunk drives fileSize
            // to zero or below, which ends the loop.
            fileSize -= BUFFER_SIZE;
         }

         // Close the file
         outputFile.close();

         return fileName;
      }
      else {
         return null;
      }
   }

   public void setAuthenticationStatus(boolean isAuthenticated) {
      m_isAuthenticated = isAuthenticated;
   }

   public void setDatabasePassword(String databasePassword) {
      m_databasePassword = databasePassword;
   }

   public void setDatbaseUsername(String databaseUsername) {
      m_databaseUsername = databaseUsername;
   }

   public void setID(int databaseID) {
      m_ID = databaseID;
   }

   public void setMembers(ObjectDescription objectDescription) {
      m_username = objectDescription.getString(0);
      m_password = objectDescription.getString(1);
      m_databaseUsername = objectDescription.getString(2);
      m_databasePassword = objectDescription.getString(3);
      m_outputFileName = objectDescription.getString(4);
      m_documentFileName = objectDescription.getString(5);
      m_jobFileName = objectDescription.getString(6);
      // Any nonzero integer decodes to true, matching the 1/0 encoding in getMembers.
      m_isAuthenticated = (objectDescription.getInt(7) != 0) ? true : false;
      m_passThroughState = (objectDescription.getInt(8) != 0) ? true : false;
      m_ID = objectDescription.getInt(9);
      m_jobID = objectDescription.getInt(10);

      ByteBlob byteBlob = objectDescription.getByteBlob(11);

      if (byteBlob != null) {
         // A blob overrides the file name read at index 5, and a zero-size blob sets that name to
         // null.
         m_documentFileName = readByteBlob(byteBlob);
      }
      byteBlob = objectDescription.getByteBlob(12);

      if (byteBlob != null) {
         m_jobFileName = readByteBlob(byteBlob);
      }
   }

   public void setOutputFileName(String outputFileName) {
      m_outputFileName = outputFileName;
   }

   public void setPassword(String password) {
      m_password = password;
   }

   public void setUsername(String username) {
      m_username = username;
   }
}
