/*
 * Holds a user name, a user type and an array of group names, exchanged with MemberAccessor in a
 * fixed three-field order.
 */
package brio.server;

import java.io.Serializable;

public final class BlenderUserInfo implements MemberAccessor, Serializable
{
	private String m_userName = null;              /* name of user */
	private int    m_type =  0;                     /* User-type */
	private String[ ]  m_group = null;             /* Group names */

	/**
	 * Fixes the array length; setGroup with an index outside 0 to aGroupNum minus 1 throws
	 * ArrayIndexOutOfBoundsException.
	 */
	public BlenderUserInfo(int    aGroupNum)
	{ m_group = new String[aGroupNum];}

	public ObjectDescription describeObject()
	{
		ObjectDescription description = new ObjectDescription();
		
		description.setFieldType(ObjectDescription.STRING_TYPE);	// m_userName
		description.setFieldType(ObjectDescription.INTEGER_TYPE);	// m_type
		description.setFieldType(ObjectDescription.STRINGARRAY_TYPE);	// m_group
		
		return description;
	}

	public String[] getGroup() { return m_group; }

	public ObjectDescription getMembers()
	{
		ObjectDescription description = new ObjectDescription();
		
		description.setField(m_userName);
		description.setField(m_type);
		description.setField(m_group);
		
		return description;
	}

   public int    getType() { return m_type; }

   public String getUserName() { return m_userName; }

   public void setGroup(String aGroup, int aIndex) { m_group[aIndex] = aGroup; }

   /**
    * Replaces the array with the one in the description, so its length can differ from the one the
    * constructor set.
    */
   public void setMembers(ObjectDescription description)
   {
       m_userName = description.getString(0);
       m_type = description.getInt(1);
       m_group = description.getStringArray(2);
   }

   public void setType(int aType) { m_type = aType; }

   public void setUserName(String aName) {m_userName = aName; }
}
