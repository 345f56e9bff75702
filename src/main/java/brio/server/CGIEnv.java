package brio.server;

/**
 * This class holds CGI environment variable information and it is transmittable
 */
public class CGIEnv implements MemberAccessor 
{
	/**
	 * Get the description of the virtual CGI block
	 * @return a reference to the description object
	 */
	public ObjectDescription describeObject()
	{
	    ObjectDescription _desc = new ObjectDescription();

	    _desc.setFieldType(ObjectDescription.STRINGARRAY_TYPE);
	    _desc.setFieldType(ObjectDescription.STRINGARRAY_TYPE);
		      
	    return _desc;
	}  
	
	/**
	 * Look for a CGI environment variable value
	 * @param attributeName the name of the attribute to be looked for
	 * @return the attribute value
	 */
	public String getEnvironmentValue(String attributeName)
	{
		for(int i = 0; i < m_attributeNameArray.length; i++)
		{
			if(m_attributeNameArray[i].equalsIgnoreCase(attributeName) == true)
			{
				return m_attributeValueArray[i];
			}
		}
		return null;
	}
	
	/**
	 * Get all attribute information
	 * @return the description object
	 */
	public ObjectDescription getMembers()
	{
		ObjectDescription desc = new ObjectDescription();
		
		desc.setField(m_attributeNameArray);
		desc.setField(m_attributeValueArray);
		
		return desc;
	}
	
	/**
	 * Set all attributes to the corresponding attributes.
	 * @param desc the description object describing the attributes. 
	 */
	public void setMembers(ObjectDescription desc)
	{
		m_attributeNameArray = desc.getStringArray(0);
		m_attributeValueArray = desc.getStringArray(1);
	}

	private String m_attributeNameArray[] = null;
	private String m_attributeValueArray[] = null;
}
