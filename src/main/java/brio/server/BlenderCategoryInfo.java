/*
 * A serializable node of a category tree, linked through a first child and a next sibling. Its
 * MemberAccessor methods describe eight fields in one fixed order: describeObject gives the types,
 * getMembers the values, and setMembers reads them back by the same index, so the three lists must
 * change together.
 */
package brio.server;

import java.io.Serializable;

public final class BlenderCategoryInfo implements MemberAccessor, Serializable
{	
	  public String m_Name = null;
	  public String m_id = null;
	  public int m_type = 0;
	  public int m_writeable = 1;
	  public String m_description = null;
	  public String m_permission = null;
	  /**
	   * Tree links: children form a chain that starts here and continues through each child's
	   * m_nextSibling.
	   */
	  public BlenderCategoryInfo m_firstChild = null;
	  public BlenderCategoryInfo m_nextSibling = null;

	
	public ObjectDescription describeObject()
	{
		ObjectDescription description = new ObjectDescription();
		
		description.setFieldType(ObjectDescription.STRING_TYPE);	// m_Name
		description.setFieldType(ObjectDescription.STRING_TYPE);	// m_id
		description.setFieldType(ObjectDescription.INTEGER_TYPE);	// m_type
		description.setFieldType(ObjectDescription.INTEGER_TYPE);	// m_writeable
		description.setFieldType(ObjectDescription.STRING_TYPE);	// m_description
		description.setFieldType(ObjectDescription.STRING_TYPE);	// m_permission
		description.setFieldType(ObjectDescription.OBJECT_TYPE);	// m_firstChild
		description.setFieldType(ObjectDescription.OBJECT_TYPE);	// m_nextSibling

		return description;
	}

	public ObjectDescription getMembers()
	{
		ObjectDescription description = new ObjectDescription();
		
		description.setField(m_Name);
		description.setField(m_id);
		description.setField(m_type);
		description.setField(m_writeable);
		description.setField(m_description);
		description.setField(m_permission);
		description.setField(m_firstChild);
		description.setField(m_nextSibling);

		return description;
	}

	/**
	 * Expects positions 0 to 7 exactly as getMembers writes them; objects at 6 and 7 are cast to
	 * BlenderCategoryInfo, so any other type throws ClassCastException.
	 */
	public void setMembers(ObjectDescription description)
	{
		// A shallow copy of the members is implemented here.
		m_Name = description.getString(0);
		m_id = description.getString(1);
		m_type = description.getInt(2);
		m_writeable = description.getInt(3);
		m_description = description.getString(4);
		m_permission = description.getString(5);
		m_firstChild = (BlenderCategoryInfo)description.getObject(6);
		m_nextSibling = (BlenderCategoryInfo)description.getObject(7);
	}
}
