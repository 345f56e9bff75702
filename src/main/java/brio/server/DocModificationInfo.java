/*
 * Holds a document name with URL values, form fields, cookies, a script and an initial-process
 * flag. It turns them into a query-string fragment through createURL, or into and out of an
 * ObjectDescription. describeObject, getMembers and setMembers share one eight-slot order: name,
 * URL values, form names, form values, cookie names, cookie values, script, flag.
 */
package brio.server;

import java.net.URLEncoder;

public class DocModificationInfo implements MemberAccessor
{
	public String m_docName = null;
	public String[] m_URLValues = null;

	public String[] m_formNames = null;
	public String[] m_formValues = null;

	public String[] m_cookieNames = null;
	public String[] m_cookieValues = null;
	
	public String m_javascript = null;
	public boolean m_initialProcess = false;

	public DocModificationInfo()
	{
		// Nothing is done here.
	}
	
	// Create the URL represent this document.
	public String createURL()
	{
		// A null or blank name returns an empty string, which drops the values and the script too.
		if (m_docName == null || m_docName.trim().equals(""))
			return "";
		
		String encodeName = URLEncoder.encode(m_docName.trim());
		String retURL = "&Docname=" + encodeName;
		if (m_URLValues != null && m_URLValues.length > 0){
			retURL += "&Values=";
			for (int i = 0; i < m_URLValues.length; i++){
				// Values are trimmed, URL-encoded and joined by commas; e.g. name " Sales " with
				// values ["1 ", "x y"] gives "&Docname=Sales&Values=1,x+y". Form and cookie arrays
				// never go into the URL.
				retURL += URLEncoder.encode(m_URLValues[i].trim());
				if (i != m_URLValues.length - 1)
					retURL += ",";
			}
		}
		
		if (m_javascript != null && !m_javascript.trim().equals("")){
			retURL += "&Script=" + URLEncoder.encode(m_javascript);
		}
		
		return retURL;
	}

	public ObjectDescription describeObject()
	{
		ObjectDescription objectDes = new ObjectDescription();

		objectDes.setFieldType(ObjectDescription.STRING_TYPE);

		objectDes.setFieldType(ObjectDescription.STRINGARRAY_TYPE);

		objectDes.setFieldType(ObjectDescription.STRINGARRAY_TYPE);
		objectDes.setFieldType(ObjectDescription.STRINGARRAY_TYPE);

		objectDes.setFieldType(ObjectDescription.STRINGARRAY_TYPE);
		objectDes.setFieldType(ObjectDescription.STRINGARRAY_TYPE);
		
		objectDes.setFieldType(ObjectDescription.STRING_TYPE);
		
		// The flag travels as a long: getMembers writes 1 or 0, and setMembers reads any nonzero
		// value as true.
		objectDes.setFieldType(ObjectDescription.LONG_TYPE);

		return objectDes;
	}

	public ObjectDescription getMembers()
	{
		ObjectDescription objectDes = new ObjectDescription();

		objectDes.setField(m_docName);

		objectDes.setField(m_URLValues);

		objectDes.setField(m_formNames);
		objectDes.setField(m_formValues);

		objectDes.setField(m_cookieNames);
		objectDes.setField(m_cookieValues);
		
		objectDes.setField(m_javascript);
		
		objectDes.setField((m_initialProcess == true ? 1 : 0));

		return objectDes;
	}

	public void setMembers(ObjectDescription objDes)
	{
		// The name and the script are trimmed as they are read.
		m_docName = objDes.getString(0).trim();

		m_URLValues = objDes.getStringArray(1);

		m_formNames = objDes.getStringArray(2);
		m_formValues = objDes.getStringArray(3);

		m_cookieNames = objDes.getStringArray(4);
		m_cookieValues = objDes.getStringArray(5);
		
		m_javascript = objDes.getString(6).trim();

		m_initialProcess = (objDes.getLong(7) == 0 ? false : true);
	}

	public String toString()
	{
		String retString = "DocModificationInfo[docname=" + m_docName + " javascript=" + m_javascript + " initial process=" + m_initialProcess + " form values=[";
		
		if (m_formNames != null && m_formValues != null){
			// Names and values are paired by index over the names array and written as name=value
			// joined by ';', e.g. [a,b] with [1,2] gives "a=1;b=2". The section stays empty unless
			// both arrays are non-null.
			for (int i = 0; i < m_formNames.length; i++){
				if (i != 0)
					retString += ";";
				retString += m_formNames[i];
				retString += "=";
				retString += m_formValues[i];
			}
		}
		retString += "] cookies=[";
		if (m_cookieNames != null && m_cookieValues != null){
			for (int i = 0; i < m_cookieNames.length; i++){
				if (i != 0)
					retString += ";";
				retString += m_cookieNames[i];
				retString += "=";
				retString += m_cookieValues[i];
			}
		}
		retString += "] values=[";
		if (m_URLValues != null){
			for (int i=0; i < m_URLValues.length; i++){
				if (i != 0)
					retString += ";";
				retString += i + "=" + m_URLValues[i];
			}
		}
		retString += "]";
		return retString;
	}
}
