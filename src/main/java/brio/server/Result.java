/*
 * Carries a server reply as a positional record of 14 values: describeObject declares the types,
 * getMembers writes the fields in that order and setMembers reads them back by index, so all three
 * must change together. Several named accessors are aliases over the generic slots: the cookie
 * list is the second string array, the document names are the first, and the document file name,
 * encrypted password, response header and string value all share m_stringValue. The last-result
 * flag is never serialized.
 */
package brio.server;

public final class Result implements MemberAccessor {


   private int m_requestID = 0;
   private int m_errorCode = 0;
   private ByteBlob m_byteBlob = null;
   private String[] m_stringArray = null;
   private String[] m_stringArray1 = null;
   private String[] m_stringArray2 = null;
   private String[] m_stringArray3 = null;
   private String[] m_logStrArray = null;
   private int m_priviledgeToken = 0;
   private Object[] m_objectArray = null;
   /**
    * Shared slot behind getDocFileName, getEncryptedPassword, getResponseHeader and
    * getStringValue, so setting it through setResponseHeader or setStringValue changes what all
    * four return.
    */
   private String m_stringValue = null;
   private boolean m_booleanValue = false;
   private int m_ulongValue = 0;
   /**
    * Not carried by getMembers or setMembers, so it is set only locally through setLastResult.
    */
   private boolean m_isLastResult = false;
    private String m_ErrorMsg = null;

    /**
     * The boolean travels as an integer at position 10, and position 13 carries the error message.
     */
    public ObjectDescription describeObject() {

		ObjectDescription ods = new ObjectDescription();


		ods.setFieldType(ObjectDescription.INTEGER_TYPE);
		ods.setFieldType(ObjectDescription.INTEGER_TYPE);
		ods.setFieldType(ObjectDescription.STRINGARRAY_TYPE);
		ods.setFieldType(ObjectDescription.STRINGARRAY_TYPE);
		ods.setFieldType(ObjectDescription.STRINGARRAY_TYPE);
		ods.setFieldType(ObjectDescription.STRINGARRAY_TYPE);
		ods.setFieldType(ObjectDescription.STRINGARRAY_TYPE);
		ods.setFieldType(ObjectDescription.INTEGER_TYPE);
		ods.setFieldType(ObjectDescription.OBJECTARRAY_TYPE);
		ods.setFieldType(ObjectDescription.STRING_TYPE);
		ods.setFieldType(ObjectDescription.INTEGER_TYPE);
		ods.setFieldType(ObjectDescription.INTEGER_TYPE);
		ods.setFieldType(ObjectDescription.BYTEBLOB_TYPE);
                ods.setFieldType(ObjectDescription.STRING_TYPE);

		return ods;
    }

   public boolean getBooleanValue() {

		return m_booleanValue;

   }

   public ByteBlob getByteBlob() {

		return m_byteBlob;

   }

   /**
    * Cookies live in the second generic string array, sent at position 3.
    */
   public String[] getCookies() {

		return m_stringArray1;

   }

   public String getDocFileName() {

		return m_stringValue;

   }
   
    public Object[] getDocumentList() {

		return getObjectArray();

   }   

   public String[] getDocumentNames() {

		return m_stringArray;

   }

   public String getEncryptedPassword() {

		return m_stringValue;

   }

   public int getErrorCode() {

		return m_errorCode;

   }

    public String getErrorMsg() {

		return m_ErrorMsg;

   }

   public String[] getLogStrArray() {

		return m_logStrArray;

   }

   /**
    * Writes the 14 fields in describeObject order, with the boolean as 1 or 0.
    */
   public ObjectDescription getMembers() {

		ObjectDescription ods = new ObjectDescription();


		ods.setField ( m_requestID );
		ods.setField ( m_errorCode );
		ods.setField ( m_stringArray );
		ods.setField ( m_stringArray1 );
		ods.setField ( m_stringArray2 );
		ods.setField ( m_stringArray3 );
		ods.setField ( m_logStrArray );
		ods.setField ( m_priviledgeToken );
		ods.setField ( m_objectArray );
		ods.setField ( m_stringValue );
		ods.setField ( m_booleanValue ? 1 : 0 );
		ods.setField ( m_ulongValue );
		ods.setField ( m_byteBlob );
        ods.setField(m_ErrorMsg);

		return ods;
   }

   public Object[] getObjectArray() {

		return m_objectArray;

   }

   public int getPriviledgeToken() {

		return m_priviledgeToken;

   }

   public int getRequestID() {

		return m_requestID;

   }

   public String getResponseHeader() {

		return m_stringValue;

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

   public String[] getStringArray3() {

		return m_stringArray3;

   }

   public String getStringValue() {

		return m_stringValue;

   }

   public int getUlongValue() {

		return m_ulongValue;

   }

   public boolean isLastResult() {

		return m_isLastResult;

   }

   public void setBooleanValue(boolean _value) {

		m_booleanValue = _value ;

   }


   public void setByteBlob(ByteBlob _value) {

		m_byteBlob = _value ;

   }

   public void setCookies(String[] _value) {

		m_stringArray1 = _value ;

   }
   public void setDocumentList(Object[] _value) {

		setObjectArray(_value);
   }
   public void setDocumentNames(String[] _value) {

		m_stringArray = _value ;

   }

   /**
    * Builds a one-entry log array from ErrorCode's text for the code but installs it only when no
    * log array is present yet, so a log set earlier is kept while the code itself is always
    * replaced: setErrorCode(1) then setErrorCode(2) leaves the log text of code 1.
    */
   public void setErrorCode(int _value) {

        String[] logStr = new String[1];
        logStr[0] = ErrorCode.getErrorString(_value);

        if (m_logStrArray == null )

		{
             Log.logDebugMessage ( "Going to set message " + ErrorCode.getErrorString ( _value ) );

				setLogStrArray ( logStr );
		}

		m_errorCode = _value ;

   }

    public void setErrorMsg(String _value) {

		m_ErrorMsg = _value ;

   }


   public void setLastResult(boolean _value) {

		m_isLastResult = _value ;

   }

   public void setLogStrArray(String[] _value) {

		m_logStrArray = _value ;

   }

   /**
    * Reads positions 0 to 13 in the order getMembers wrote them and leaves m_isLastResult
    * untouched.
    */
   public void setMembers(ObjectDescription _myContainer) {

		m_requestID = _myContainer.getInt(0);
		m_errorCode = _myContainer.getInt(1);
		m_stringArray = _myContainer.getStringArray(2);
		m_stringArray1 = _myContainer.getStringArray ( 3 );
		m_stringArray2 = _myContainer.getStringArray(4);
		m_stringArray3 = _myContainer.getStringArray(5);
		m_logStrArray = _myContainer.getStringArray(6);
		m_priviledgeToken = _myContainer.getInt(7);
		m_objectArray = _myContainer.getObjectArray(8);
		m_stringValue = _myContainer.getString(9);
		// Any non-zero integer decodes as true.
		m_booleanValue = _myContainer.getInt(10) != 0;
		m_ulongValue = _myContainer.getInt(11);

		m_byteBlob = _myContainer.getByteBlob(12);
        m_ErrorMsg = _myContainer.getString(13);

   }

   public void setObjectArray(Object[] _value) {

		m_objectArray = _value ;

   }

   public void setPriviledgeToken(int _value) {

		m_priviledgeToken = _value ;

   }

   public void setRequestID(int _value) {

		m_requestID = _value ;

   }

   public void setResponseHeader(String _value) {

		m_stringValue = _value ;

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

   public void setStringValue(String _value) {

		m_stringValue = _value ;

   }

   public void setUlongValue(int _value) {

		m_ulongValue = _value ;

   }

}
