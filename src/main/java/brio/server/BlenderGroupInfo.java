/*
 * Holds a group name, user name and two integer settings, exposed to MemberAccessor in one fixed
 * order shared by describeObject, getMembers and setMembers.
 */
package brio.server;

import java.io.Serializable;

public final class BlenderGroupInfo implements MemberAccessor, Serializable
{
	  public String m_GroupName = null;
	  public String m_UserName = null;
	  public int m_Passthrough = 0;
	  public int m_admindoc = 0;

	
	public ObjectDescription describeObject()
	{
		ObjectDescription description = new ObjectDescription();
		
		description.setFieldType(ObjectDescription.STRING_TYPE);	// m_GroupName
		description.setFieldType(ObjectDescription.STRING_TYPE);	// m_UserName
		description.setFieldType(ObjectDescription.INTEGER_TYPE);	// m_Passthrough
		description.setFieldType(ObjectDescription.INTEGER_TYPE);	// m_admindoc

		return description;
	}

	public ObjectDescription getMembers()
	{
		ObjectDescription description = new ObjectDescription();
		
		description.setField(m_GroupName);
		description.setField(m_UserName);
		description.setField(m_Passthrough);
		description.setField(m_admindoc);

		return description;
	}

	/**
	 * Indexes 0 to 3 must follow the order getMembers writes, or values land in the wrong fields
	 * or the typed getters receive the wrong types.
	 */
	public void setMembers(ObjectDescription description)
	{
		// A shallow copy of the members is implemented here.
		m_GroupName = description.getString(0);
		m_UserName = description.getString(1);
		m_Passthrough = description.getInt(2);
		m_admindoc = description.getInt(3);
	}
}
