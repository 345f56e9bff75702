/*
 * Carries the user, password, host, port and session id that Blender checks on each call, with the
 * same fixed field order in describeObject, getMembers and setMembers.
 */
package brio.server;

import java.io.Serializable;

public final class BlenderRequest implements MemberAccessor, Serializable
{
	public String m_username = null;
	/**
	 * May hold plain or encrypted text; Blender tries decrypt and keeps this value as given when
	 * decrypt returns null.
	 */
	public String m_password = null;
	public String m_rmHostAddress = null;
	public int m_port = 0;
	/**
	 * Left at 0, a request names slot 0 and is checked against that slot's stored credentials.
	 */
	public int m_sessionid = 0;
	
public ObjectDescription describeObject()
	{
		ObjectDescription description = new ObjectDescription();
		
		description.setFieldType(ObjectDescription.STRING_TYPE);	// m_username
		description.setFieldType(ObjectDescription.STRING_TYPE);	// m_password
		description.setFieldType(ObjectDescription.STRING_TYPE);	// m_rmHostAddress
		description.setFieldType(ObjectDescription.INTEGER_TYPE);	// m_port
		description.setFieldType(ObjectDescription.INTEGER_TYPE);	// m_sessionid

		return description;
	}

	public ObjectDescription getMembers()
	{
		ObjectDescription description = new ObjectDescription();
		
		description.setField(m_username);
		description.setField(m_password);
		description.setField(m_rmHostAddress);
		description.setField(m_port);
		description.setField(m_sessionid);

		return description;
	}

	public void setMembers(ObjectDescription description)
	{
		m_username = description.getString(0);
		m_password = description.getString(1);
		m_rmHostAddress = description.getString(2);
		m_port = description.getInt(3);
		m_sessionid = description.getInt(4);
	}
}
