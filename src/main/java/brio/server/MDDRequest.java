/*
 * Carries the credentials, generic string and integer arguments, file names and flags of one MDD
 * query call, and marshals them through ObjectDescription as 18 positional fields. describeObject
 * gives the field types, getMembers the values and setMembers reads them back by index, so all
 * three must keep the same order. setMembers also copies an incoming byte blob into a temporary
 * file and keeps that file's name. MDDQueryService clears and sets the authentication flag and may
 * set the output file name on each request before dispatching it.
 */
package brio.server;

/*
 * Request object carrying the arguments of an MDD query service call.
 */
public final class MDDRequest implements MemberAccessor {

    private String m_username    		= null;
	private String m_password  			= null;
	private String m_databaseUsername 	= null;
	private String m_databasePassword	= null;
	private String m_strArg1 			= null;
	private String m_strArg2 			= null;
	private String m_strArg3 			= null;
    private String m_outputFileName 	= null;
    private String m_OCEFileName 		= null;
	/**
	 * Travels as an int at index 9, 1 for true and 0 for false.
	 */
	private boolean m_isAuthenticated   = false;
	private boolean m_passThroughState  = false;
	private int m_ID					= 0;
	private int m_intArg1				= 0;
	private int m_intArg2				= 0;
	private int m_privilege				= 0;
	/**
	 * Filled by setMembers with the temporary file name holding the copied blob bytes, not read
	 * from index 15.
	 */
	private String m_streamFileName		= null;
	private String m_domainName			= null;
	private ByteBlob m_byteBlob     	= null;
	/**
	 * Chunk size, in bytes, used when copying an incoming blob to the temporary file.
	 */
	private static int BUFFER_SIZE = 4096;

     /*
	 * Describe the object
	 *
	 * @return ObjectDescription	The object's descriptor
	 */ 
	 public ObjectDescription describeObject() {

		// Types follow the same index order as getMembers: 0 to 8 strings, 9 to 14 integers (9 and
		// 10 carry the booleans), 15 and 16 strings, 17 the byte blob.
		ObjectDescription objectDescription = new ObjectDescription();
		
		objectDescription.setFieldType(ObjectDescription.STRING_TYPE);
		objectDescription.setFieldType(ObjectDescription.STRING_TYPE);
		objectDescription.setFieldType(ObjectDescription.STRING_TYPE);
		objectDescription.setFieldType(ObjectDescription.STRING_TYPE);
		objectDescription.setFieldType(ObjectDescription.STRING_TYPE);
		objectDescription.setFieldType(ObjectDescription.STRING_TYPE);
		objectDescription.setFieldType(ObjectDescription.STRING_TYPE);
		objectDescription.setFieldType(ObjectDescription.STRING_TYPE);
		objectDescription.setFieldType(ObjectDescription.STRING_TYPE);
		objectDescription.setFieldType(ObjectDescription.INTEGER_TYPE);
		objectDescription.setFieldType(ObjectDescription.INTEGER_TYPE);
		objectDescription.setFieldType(ObjectDescription.INTEGER_TYPE);
		objectDescription.setFieldType(ObjectDescription.INTEGER_TYPE);
		objectDescription.setFieldType(ObjectDescription.INTEGER_TYPE);
		objectDescription.setFieldType(ObjectDescription.INTEGER_TYPE);
		objectDescription.setFieldType(ObjectDescription.STRING_TYPE);
		objectDescription.setFieldType(ObjectDescription.STRING_TYPE);
		objectDescription.setFieldType(ObjectDescription.BYTEBLOB_TYPE);

		return objectDescription;
	 }

     /*
	  * Get authentication status
	  *
	  * @return boolean
	  */
	public boolean getAuthenticationStatus() {

		return(m_isAuthenticated);
	}
	
	/*
	 * Get database password
 	 *
	 * @return String
	 */ 
	 public String getDatabasePassword() {

		return(m_databasePassword);
	 }
	
     /*
      * Get the database username
	  *
	  * @return String
	  */
	public String getDatabaseUsername() {

		return(m_databaseUsername);
	}

	/*
	 * Get the object's ID
	 *
	 * @return int
	 */
	 public int getID() {

		return(m_ID);
	  }

	/*
	 * Get the object's members
     *
	 * @return ObjectDescription	The object's member values
	 */ 
	 public ObjectDescription getMembers() {

		ObjectDescription objectDescription = new ObjectDescription();
		
		objectDescription.setField(m_username);
		objectDescription.setField(m_password);
		objectDescription.setField(m_databaseUsername);
		objectDescription.setField(m_databasePassword);
		objectDescription.setField(m_strArg1);
		objectDescription.setField(m_strArg2);
		objectDescription.setField(m_strArg3);
		objectDescription.setField(m_outputFileName);
		objectDescription.setField(m_OCEFileName);
		// Booleans go out as 1 or 0 because the descriptor types these slots as integers;
		// setMembers maps any nonzero value back to true.
		objectDescription.setField(m_isAuthenticated ? 1 : 0);
		objectDescription.setField(m_passThroughState ? 1 : 0);
		objectDescription.setField(m_ID);
		objectDescription.setField(m_intArg1);
		objectDescription.setField(m_intArg2);
		objectDescription.setField(m_privilege);
		objectDescription.setField(m_streamFileName);
		objectDescription.setField(m_domainName);
		objectDescription.setField(m_byteBlob);

		return objectDescription;
	 }

	 /*
	  * Get the output filename
	  *
	  * @return String
	  */
	 public String getOutputFileName() {
			
		// Holds the unique name MDDQueryService assigns from ODSFile.uniqueFileName before
		// processing, later opened as the result blob.
		return(m_outputFileName);
	 }

    /*
	  * Get password
	  *
	  * @return String
	  */
	public String getPassword() {

		return(m_password);
	} 
	
	/*
	 * Get username
	 *
	 * @return String
	 */ 
    public String	getUsername() {
			
		return(m_username);
	}
	
	/*
	 * Set authentication status
	 *
	 * @param	isAuthenticated
	 */ 
	public void setAuthenticationStatus(boolean isAuthenticated) {
	
		// MDDQueryService sets false before authenticating and true only when authenticateUser
		// returns null.
		m_isAuthenticated = isAuthenticated;
		return;
	}

	/*
	 * Set database password
     *
     * @param	password	
	 */
	public void setDatabasePassword(String password) {

		m_databasePassword = password;		
	}

    /*
	 * Set database username
	 *
	 * @param  username
     */
    public void setDatbaseUsername(String username) {

		m_databaseUsername = username;
    }

	/*
	 * Set the object ID
	 *
	 * @param	objectID
	 */
	 public void setID(int objectID) {

		m_ID = objectID;
	 }

	/*
	 * Set the object members
	 *
	 * @param ObjectDescription	The object's member values to set
	 */ 
	 public void setMembers(ObjectDescription objectDescription) {

		// Indexes mirror getMembers; index 15 is skipped because the stream file name is derived
		// from the temporary file below.
		m_username 			= objectDescription.getString(0);
		m_password  		= objectDescription.getString(1);
		m_databaseUsername 	= objectDescription.getString(2);
		m_databasePassword	= objectDescription.getString(3);
		m_strArg1 			= objectDescription.getString(4);
		m_strArg2 			= objectDescription.getString(5);
		m_strArg3 			= objectDescription.getString(6);
		m_outputFileName 	= objectDescription.getString(7);
		m_OCEFileName 		= objectDescription.getString(8);
		m_isAuthenticated   = objectDescription.getInt(9) == 0 ? false : true;
		m_passThroughState  = objectDescription.getInt(10) == 0 ? false: true;
		m_ID				= objectDescription.getInt(11);
		m_intArg1			= objectDescription.getInt(12);
		m_intArg2			= objectDescription.getInt(13);
		m_privilege			= objectDescription.getInt(14);
		m_domainName		= objectDescription.getString(16);
		// The blob is only copied to a file here; m_byteBlob is not assigned from it.
		ByteBlob byteBlob  	= objectDescription.getByteBlob(17);

		// Copy the incoming stream into a temporary file
		if(byteBlob != null) {
			int iNumBytesTotal = byteBlob.getSize();
		
			// An empty blob returns before any temporary file is made, so m_streamFileName keeps
			// its earlier value.
			if(iNumBytesTotal == 0) {
				return;
			}
			else {	
				BQFile tempFile = new BQFile();
				tempFile.newOutputFile();
					
				m_streamFileName = tempFile.getFileName(); 
				byte tempBytes[] = new byte[BUFFER_SIZE];
				
				// For 10000 bytes the loop writes 4096, 4096, then the remaining 1808 bytes, after
				// which the count drops to -2288 and the loop ends.
				while(iNumBytesTotal > 0) {
	
					if(iNumBytesTotal > BUFFER_SIZE) {
		
						byteBlob.readBytes(tempBytes, BUFFER_SIZE);
						tempFile.writeBytes(tempBytes, BUFFER_SIZE);
					}
					else {
						byteBlob.readBytes(tempBytes, iNumBytesTotal);
						tempFile.writeBytes(tempBytes, iNumBytesTotal);
					}
	
					// Subtracting a full buffer even after a shorter last chunk drives the count
					// to zero or below, which ends the loop.
					iNumBytesTotal -= BUFFER_SIZE;
				}
	
				// Closed only after every chunk is written, so the named file holds the whole
				// blob.
				tempFile.close();
			}				
		}
	}

	/*
	 * Set password to be changed
     *
     */
    public void setNewUserPassword(String password) {

		m_databasePassword = password;
    }    

	/*
	 * Set the output file name
	 
	 * @param	outputFileName
	 */ 
	 public void setOutputFileName(String outputFileName) {

		m_outputFileName = outputFileName;
	 }

	/*
	 * Set password
	 *
	 * @param	password
	 */ 
	public void setPassword(String password) {

		m_password = password;
		return;
	}
	
	/*
	 * Set username
	 *
	 * @param	username
	 */ 
	public void setUsername(String username) {
	
		m_username = username;
		return;
	}
}
