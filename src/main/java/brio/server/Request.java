/*
 * Carries one client request to the server as a positional record: getMembers writes 26 values
 * into an ObjectDescription in the order describeObject declares their types, and setMembers reads
 * them back by the same indices, so the three methods must change together. setMembers also checks
 * the four-part client version, copies any incoming document bytes into a new BQFile and records
 * that file's name. When the version check fails, read errors are swallowed and the call ends in a
 * VersionMisMatchException instead. The document group name, request object name and tiswitch flag
 * stay local and are never serialized.
 */
package brio.server;

public final class Request implements MemberAccessor, VersionCheck {

   public static final int PIVOT_REQUEST_TYPE = 1;
   public static final int CHART_REQUEST_TYPE  = 2;
   public static final int RESULT_REQUEST_TYPE = 3;
   public static final int DETAIL_REQUEST_TYPE = 4;

   /**
    * Chunk size setMembers uses to copy document bytes into the output file; one buffer of this
    * size is allocated per copy.
    */
   private static final int BUFFER_SIZE = 4096;

   /**
    * Client version as four parts, filled from indices 0 to 3 in setMembers and compared part by
    * part in checkVersion.
    */
   private int[] m_versionNum = {0, 0, 0, 0};
   private String m_username = null;
   private String m_password = null;
   /**
    * Set from index 11 only when that value is non-null, then replaced by the output file name
    * whenever document contents arrive.
    */
   private String m_docFileName = null;
   private String m_documentName = null;  
    private String m_documentGroupName = null;
   /**
    * Only setDocContents fills this; setMembers copies the incoming blob to a file instead of
    * storing it here, while getMembers still sends this field at index 18.
    */
   private ByteBlob m_docContents = null;
   private String m_databaseUsername = null;
   private String m_databasePassword = null;
   private String m_outputFileName = null;
   private String m_URL = null;
   private String m_requestObjectName = null;
   private boolean m_isAuthenticated = false;
   private boolean m_passThroughState = false;
   private boolean m_isRepDoc = false;
   private int m_repDocType = 0;
   private int m_requestID = 0;
   private int m_morphState = 0;
   private boolean m_isDebugOn = false;
   private String[] m_stringArray = null;
   private String[] m_stringArray1 = null;
   private String[] m_stringArray2 = null;
   private String m_stringVal = null;
   private String m_repDocGroupName = null;
   private boolean m_islocalAuth = false;
   private boolean m_tiswitch = false;
   private String m_databaseName = null;

    private boolean checkVersion()
   {

    if (m_versionNum[0] > ACCEPTED_VERSION_NUM[0])  return true;
    if (m_versionNum[0] < ACCEPTED_VERSION_NUM[0])  return false;

    if (m_versionNum[1] > ACCEPTED_VERSION_NUM[1])  return true;
    if (m_versionNum[1] < ACCEPTED_VERSION_NUM[1])  return false;

    if (m_versionNum[2] > ACCEPTED_VERSION_NUM[2])  return true;
    if (m_versionNum[2] < ACCEPTED_VERSION_NUM[2])  return false;

    if (m_versionNum[3] < ACCEPTED_VERSION_NUM[3])  return false;
    else    return true;
 
   }


    /**
     * Declares the wire type of each of the 26 positions; booleans travel as integers, so
     * positions 12, 15, 16 and 24 are INTEGER_TYPE.
     */
    public ObjectDescription describeObject() {

		ObjectDescription ods = new ObjectDescription();


		ods.setFieldType(ObjectDescription.INTEGER_TYPE);
		ods.setFieldType(ObjectDescription.INTEGER_TYPE);
		ods.setFieldType(ObjectDescription.INTEGER_TYPE);
		ods.setFieldType(ObjectDescription.INTEGER_TYPE);
		ods.setFieldType(ObjectDescription.STRING_TYPE);
		ods.setFieldType(ObjectDescription.STRING_TYPE);
		ods.setFieldType(ObjectDescription.STRING_TYPE);
		ods.setFieldType(ObjectDescription.STRING_TYPE);
		ods.setFieldType(ObjectDescription.STRING_TYPE);
		ods.setFieldType(ObjectDescription.STRING_TYPE);
		ods.setFieldType(ObjectDescription.STRING_TYPE);
		ods.setFieldType(ObjectDescription.STRING_TYPE);
		ods.setFieldType(ObjectDescription.INTEGER_TYPE);
		ods.setFieldType(ObjectDescription.INTEGER_TYPE);
		ods.setFieldType(ObjectDescription.INTEGER_TYPE);
		ods.setFieldType(ObjectDescription.INTEGER_TYPE);
		ods.setFieldType(ObjectDescription.INTEGER_TYPE);
		ods.setFieldType(ObjectDescription.INTEGER_TYPE);
		ods.setFieldType(ObjectDescription.BYTEBLOB_TYPE);
                ods.setFieldType(ObjectDescription.STRINGARRAY_TYPE);
                ods.setFieldType(ObjectDescription.STRINGARRAY_TYPE);
                ods.setFieldType(ObjectDescription.STRINGARRAY_TYPE);
		ods.setFieldType(ObjectDescription.STRING_TYPE);
                ods.setFieldType(ObjectDescription.STRING_TYPE);
                ods.setFieldType(ObjectDescription.INTEGER_TYPE);
                ods.setFieldType(ObjectDescription.STRING_TYPE);

		return ods;
    }

   public boolean getAuthenticationStatus() {

		return m_isAuthenticated;

   }

   public String getDatabaseName() {

		return m_databaseName;

   }

   public String getDatabasePassword() {

		return m_databasePassword;

   }

   public String getDatabaseUsername() {

		return m_databaseUsername;

   }
   
   public ByteBlob getDocContents() {

		return m_docContents;

   }

   public String getDocFileName() {

		return m_docFileName;

   }
 
   public String getDocumentGroupName() {

		return m_documentGroupName;

   }

   public String getDocumentName() {

		return m_documentName;

   }

   /**
    * Writes fields in describeObject order; each boolean becomes 1 or 0, and setMembers decodes
    * any non-zero value as true.
    */
   public ObjectDescription getMembers() {

		ObjectDescription ods = new ObjectDescription();


		ods.setField ( m_versionNum[0] );
		ods.setField ( m_versionNum[1] );
		ods.setField ( m_versionNum[2] );
		ods.setField ( m_versionNum[3] );
		ods.setField ( m_username );
		ods.setField ( m_password );
		ods.setField ( m_documentName );
		ods.setField ( m_databaseUsername );
		ods.setField ( m_databasePassword );
		ods.setField ( m_outputFileName );
		ods.setField ( m_URL );
		ods.setField ( m_docFileName );
		ods.setField ( m_isAuthenticated ? 1 : 0 );
		ods.setField ( m_requestID );
		ods.setField ( m_morphState );
		ods.setField ( m_passThroughState ? 1 : 0 );
		ods.setField ( m_isRepDoc ? 1 : 0 );
		ods.setField ( m_repDocType );
		ods.setField ( m_docContents );
                ods.setField ( m_stringArray );
                ods.setField ( m_stringArray1 );
                ods.setField ( m_stringArray2 );
                ods.setField ( m_stringVal );
                ods.setField ( m_repDocGroupName);
                ods.setField ( m_islocalAuth? 1:0);
                ods.setField ( m_databaseName);

		return ods;
   }

   public String getOutputFileName() {

		return m_outputFileName;

   }

   public String getPassword() {

		return m_password;

   }

   public String getRepDocGroupName() {

		return m_repDocGroupName;

   }

   public int getRepDocType() {

		return m_repDocType;

   }

   public int getRequestID() {

		return m_requestID;

   }

   public String getRequestObjectName() {

		return m_requestObjectName;

   }

   public String[] getStringArray() {

		return m_stringArray;

   }

   public String[] getStringArray1() {

		return m_stringArray1;

   }

   public String[] getStringArray2() {

		return m_stringArray2;

   }

   public String getStringVal() {

		return m_stringVal;

   }

   public String getURL() {

		return m_URL;

   }

   public String getUsername() {

		return m_username;

   }

   public boolean getislocalAuth() {

		return m_islocalAuth;

   }


   public boolean gettiswitch() {

		return m_tiswitch;

   }


   public boolean isRepDoc() {

		return m_isRepDoc;

   }

   public void setAuthenticationStatus(boolean _value) {

		m_isAuthenticated = _value ;

   }

   public void setDatabaseName(String _value) {

		m_databaseName = _value ;

   }

   public void setDatabasePassword(String _value) {

		m_databasePassword = _value ;

   }

   public void setDatbaseUsername(String _value) {

		m_databaseUsername = _value ;

   }

   public void setDocContents(ByteBlob _value) {

		m_docContents = _value ;

   }

   public void setDocFileName(String _value) {

		m_docFileName = _value ;

   }

   public void setDocumentGroupName(String _value) {

		m_documentGroupName = _value ;

   }

   public void setDocumentName(String _value) {

		m_documentName = _value ;

   }


   public void setIsRepDoc(boolean _value) {

		m_isRepDoc = _value ;

   }




   /**
    * The version parts are read and checked before anything else so that, when checking is on and
    * the client is too old, later read or copy failures are suppressed and the caller receives the
    * version mismatch rather than a parsing error.
    */
   public void setMembers(ObjectDescription _myContainer) throws Exception {
		BQFile _in_file=null;
		
        boolean versionOK = true;

		m_versionNum[0] = _myContainer.getInt(0);
		m_versionNum[1] = _myContainer.getInt(1);
		m_versionNum[2] = _myContainer.getInt(2);
		m_versionNum[3] = _myContainer.getInt(3);

        // With checking off, versionOK stays true, so every failure below propagates unchanged.
        if (SystemEnvironment.isVersionCheckOn())
	       versionOK = checkVersion();

		ByteBlob _docContents=null;

		try {


			try {

				m_username = _myContainer.getString(4);
				m_password = _myContainer.getString(5);
				m_documentName = _myContainer.getString(6);
				m_databaseUsername = _myContainer.getString(7);
				m_databasePassword = _myContainer.getString(8);
				m_outputFileName = _myContainer.getString(9);
				m_URL = _myContainer.getString(10);
				String _temp;
				_temp = _myContainer.getString(11);
				// A null name at index 11 keeps whatever file name was already set.
				if ( _temp != null )
					m_docFileName = _temp;
				m_isAuthenticated = _myContainer.getInt(12) != 0;
				m_requestID = _myContainer.getInt(13);
				m_morphState = _myContainer.getInt(14);
				m_passThroughState = _myContainer.getInt(15) != 0;
				m_isRepDoc = _myContainer.getInt(16) != 0;
				m_repDocType = _myContainer.getInt(17);

				_docContents = _myContainer.getByteBlob(18);
                m_stringArray = _myContainer.getStringArray ( 19 );
                m_stringArray1 = _myContainer.getStringArray ( 20 );
                m_stringArray2 = _myContainer.getStringArray ( 21 );
                m_stringVal = _myContainer.getString ( 22 );
                m_repDocGroupName = _myContainer.getString ( 23 );
				m_islocalAuth = _myContainer.getInt(24) != 0;
                m_databaseName = _myContainer.getString ( 25 );

			} catch (Exception ex) {
              // Only an accepted client gets the read failure; for an outdated one the fields
              // after the failing index keep their earlier values and the mismatch below is thrown
              // instead.
              if (versionOK) throw ex;
			}



			// copy the document contents into a new output file, chunk by chunk
			if (_docContents != null) {

				 // Bytes still to copy; an empty blob from an accepted client returns early,
				 // leaving m_docFileName as read from index 11.
				 int _rem = _docContents.getSize();
				 // an empty document of an outdated client still ends in the version mismatch below
				 if ( _rem == 0 && versionOK)
            		 return;
                                  
		 		 // The new output file's name replaces m_docFileName, so the request now points at
		 		 // this copy of the document.
		 		 _in_file = new BQFile();
				 _in_file.newOutputFile();
                 m_docFileName = _in_file.getFileName();
            
            	byte[] _the_bytes = new byte[BUFFER_SIZE];
            	
            	while ( _rem > 0 ) {
            		
            		// Full chunks are copied while more than BUFFER_SIZE bytes remain, and the
            		// last chunk copies exactly the remainder: 10000 bytes go as 4096, 4096, then
            		// 1808.
            		if ( _rem > BUFFER_SIZE ) {
            			_docContents.readBytes ( _the_bytes, BUFFER_SIZE);
            			_in_file.writeBytes ( _the_bytes, BUFFER_SIZE );	
            			
            		} else {
            			_docContents.readBytes( _the_bytes, _rem );
            			_in_file.writeBytes( _the_bytes, _rem ); 			
            			   
            		}
           			
            		// A full chunk is subtracted even after a partial one, so the counter ends at
            		// zero or below and the loop stops: 10000 goes to 5904, 1808, then -2288,
            		// while exactly 4096 takes the else branch once and ends at 0.
            		_rem -= BUFFER_SIZE;
            		
            		
            	}
            	
				_in_file.close();
			
			}

		} catch (Exception _exception) {
           // Closes a partly written file on any read, write or creation failure before rethrowing
           // or falling through to the mismatch.
           if (_in_file != null)
               _in_file.close();
           if (versionOK) throw _exception;
		}

       // The message lists the client's four version parts, then VersionMisMatchErrorMsg, plus the
       // environment's extra text when one is configured.
       if (!versionOK)
       {
           String errorDesc = "ODS server version mismatch with client: " + m_versionNum[0] +
               "." + m_versionNum[1] + "." + m_versionNum[2] + "." + m_versionNum[3] +
               "." + VersionMisMatchErrorMsg;
	    if (SystemEnvironment.getVersionMismatchErrMsg() != null)
              errorDesc += " " + SystemEnvironment.getVersionMismatchErrMsg();

           throw new VersionMisMatchException(errorDesc);
       }
   }

   /**
    * Writes the same field as setDatabasePassword, so whichever is called last wins and that value
    * travels at index 8.
    */
   public void setNewUserPassword(String _value) {

		m_databasePassword = _value ;

   }

   public void setOutputFileName(String _value) {

		m_outputFileName = _value ;

   }

   public void setPassword(String _value) {

		m_password = _value ;

   }

   public void setRepDocGroupName(String _value) {

		m_repDocGroupName = _value ;

   }

   public void setRepDocType(int _value) {

		m_repDocType = _value ;

   }

   public void setRequestID(int _value) {

		m_requestID = _value ;

   }

   public void setRequestObjectName(String _value) {

		m_requestObjectName = _value ;

   }

   public void setStringArray(String[] _value) {

		m_stringArray = _value ;

   }

   public void setStringArray1(String[] _value) {

		m_stringArray1 = _value ;

   }

   public void setStringArray2(String[] _value) {

		m_stringArray2 = _value ;

   }

   public void setStringVal(String _value) {

		m_stringVal = _value ;

   }

   public void setURL(String _value) {

		m_URL = _value ;

   }

   public void setUsername(String _value) {

		m_username = _value ;

   }

   public void setislocalAuth(boolean _value) {

		m_islocalAuth = _value ;

   }


   public void settiswitch(boolean _value) {

		m_tiswitch = _value ;

   }

}
