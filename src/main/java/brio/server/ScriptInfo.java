/*
 * Carries the data for one script run: its name, output file name, URL arguments, cookie
 * environment and form input, the last three kinds kept both as a raw string and as an array. As a
 * MemberAccessor it flattens to an ObjectDescription and back: describeObject lists the field
 * types, getMembers lists the values, and setMembers reads them by index, so all three must keep
 * the same eight-position order. Setters and getters store and hand out the caller's own
 * references, arrays included, with no copy.
 */
package brio.server;

public class ScriptInfo implements MemberAccessor
{
	private String		m_scriptName;
	private String		m_outputFileName;
	private String		m_URLArgumentStr;
	private String		m_cookieEnvironment;
	private String		m_formInputArgumentStr;
	private String[]	m_formInputArgumentArray;
	private String[]	m_cookieArray;
	private String[]	m_URLArgumentArray;

	/**
	 * Every field starts null, so a fresh instance flattened by getMembers carries eight null
	 * values.
	 */
	public ScriptInfo()
	{
		m_scriptName = null;
		m_outputFileName = null;
		m_URLArgumentStr = null;
		m_cookieEnvironment = null;
		m_formInputArgumentStr = null;
		m_formInputArgumentArray = null;
		m_cookieArray = null;
		m_URLArgumentArray = null;
	}
	/**
	 * Declares one type per position: 0 to 3 strings, 4 to 6 string arrays, 7 a string, matching
	 * the value order of getMembers and the indices read in setMembers.
	 */
	public ObjectDescription describeObject()
	{
		ObjectDescription description = new ObjectDescription();
		description.setFieldType(ObjectDescription.STRING_TYPE);
		description.setFieldType(ObjectDescription.STRING_TYPE);
		description.setFieldType(ObjectDescription.STRING_TYPE);
		description.setFieldType(ObjectDescription.STRING_TYPE);
		description.setFieldType(ObjectDescription.STRINGARRAY_TYPE);
		description.setFieldType(ObjectDescription.STRINGARRAY_TYPE);
		description.setFieldType(ObjectDescription.STRINGARRAY_TYPE);
		description.setFieldType(ObjectDescription.STRING_TYPE);
		return description;
	}
	public final String[] getCookieArray()
	{
		return m_cookieArray;
	}
	public final String getCookieEnvironment()
	{
		return m_cookieEnvironment;
	}
	public final String getFormInputArgumentStr()
	{
		return m_formInputArgumentStr;
	}
	/**
	 * The output file name goes last, at index 7, even though it is the second field declared;
	 * setMembers reads it back from index 7.
	 */
	public ObjectDescription getMembers()
	{
		ObjectDescription description = new ObjectDescription();
		description.setField(m_scriptName);
		description.setField(m_URLArgumentStr);
		description.setField(m_cookieEnvironment);
		description.setField(m_formInputArgumentStr);
		description.setField(m_formInputArgumentArray);
		description.setField(m_cookieArray);
		description.setField(m_URLArgumentArray);
		description.setField(m_outputFileName);
		return description;
	}
	public final String getOutputFileName()
	{
		return m_outputFileName;
	}
	public final String getScriptName()
	{
		return m_scriptName;
	}
	public final String[] getURLArgumentArray()
	{
		return m_URLArgumentArray;
	}
	public final String getURLArgumentStr()
	{
		return m_URLArgumentStr;
	}
	public final void setCookieArray(String[] cookieArray)
	{
		m_cookieArray = cookieArray;
	}
	public final void setCookieEnvironment(String cookieEnvironment)
	{
		m_cookieEnvironment = cookieEnvironment;
	}
	public final void setFormInputArgumentArray(String[] formInputArgumentArray)
	{
		m_formInputArgumentArray = formInputArgumentArray;
	}
	public final void setFormInputArgumentStr(String formInputArgumentStr)
	{
		m_formInputArgumentStr = formInputArgumentStr;
	}
	/**
	 * Replaces all eight fields at once; indices 4 to 6 are read with getStringArray and the rest
	 * with getString, as describeObject declares.
	 */
	public void setMembers(ObjectDescription description)
	{
		m_scriptName = description.getString(0);
		m_URLArgumentStr = description.getString(1);
		m_cookieEnvironment = description.getString(2);
		m_formInputArgumentStr = description.getString(3);
		m_formInputArgumentArray = description.getStringArray(4);
		m_cookieArray = description.getStringArray(5);
		m_URLArgumentArray = description.getStringArray(6);
		m_outputFileName = description.getString(7);
	}
	public final void setOutputFileName(String outputFileName)
	{
		m_outputFileName = outputFileName;
	}
	public final void setScriptName(String scriptName)
	{
		m_scriptName = scriptName;
	}
	public final void setURLArgumentArray(String[] URLArgumentArray)
	{
		m_URLArgumentArray = URLArgumentArray;
	}
	public final void setURLArgumentStr(String URLArgumentStr)
	{
		m_URLArgumentStr = URLArgumentStr;
	}
}
