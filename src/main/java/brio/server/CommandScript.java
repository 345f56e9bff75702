package brio.server;

/**
 * This class holds a JavaBrio Command Script and it is transmittable and it
 *  can report Java members variable or refused to do so.
 */
public class CommandScript implements MemberAccessor 
{
	/**
	 * Get the description of the JavaBrio Command Script
	 * @return a reference to the description object
	 */
	public ObjectDescription describeObject()
	{
	    ObjectDescription _desc = new ObjectDescription();

	    _desc.setFieldType(ObjectDescription.STRING_TYPE);
		      
	    return _desc;
	}  
	
	/**
	 * To generate a command script based on the input parameters
	 */
	public String generateScript(String hostUser, String hostPassword, 
								 String bfdName, String qualifier, String tableOwner,
								 String tableName, String columnName, String lowerLimit, 
								 String outputFileName)
	{
		// Open the query file first
		String openQueryString = "Open BrioQuery, \"" + bfdName + "\"\n";
		
		String loginString = "Set Logon Root, HostUser, \"" + hostUser + "\"\n" +
							 "Set Logon Root, HostPassword, \"" + hostPassword + "\"\n" +
							 "Connect Logon Root, Silent\n";
							 
		String processLimitString = "";
		
		if(lowerLimit != null)
		{
			StringBuffer changeLimitString = new StringBuffer("set limit root.");
			
			// Apply qualifier
			changeLimitString.append("'");
			changeLimitString.append(qualifier);
			changeLimitString.append("'");
			
			// Apply table owner name
			changeLimitString.append(".");
			changeLimitString.append("'");
			changeLimitString.append(tableOwner);
			changeLimitString.append("'");
			
			// Apply table name
			changeLimitString.append(".");
			changeLimitString.append("'");
			changeLimitString.append(tableName);
			changeLimitString.append("'");
			
			// Apply column name
			changeLimitString.append(",");
			changeLimitString.append("'");
			changeLimitString.append(columnName);
			changeLimitString.append("'");

			// Apply column value
			changeLimitString.append(",");
			changeLimitString.append("'");
			changeLimitString.append(lowerLimit);
			changeLimitString.append("'");	
	
			changeLimitString.append("\n");
			
			changeLimitString.append("Process Doc Root");
			
			changeLimitString.append("\n");		

			processLimitString = changeLimitString.toString();
		}
		else
		{
			processLimitString = "Process Doc Root\n";
		}
		
		String postProcessString = "Retain Results Root, On\n" + 
								   "Save Doc Root, \"" + outputFileName + "\"\n" +
								   "Close Doc Root\n";
		
		m_contents = openQueryString + loginString + processLimitString + postProcessString;
		
		return m_contents;
	}
	
	/**
	 * Get all member information
	 * @return the description object
	 */
	public ObjectDescription getMembers()
	{
		ObjectDescription desc = new ObjectDescription();
		
		desc.setField(m_contents);
		
		return desc;
	}
	
	/**
	 * Get the contents of the script
	 * @return the string holding the script.
	 */
	public String getScript() 
	{
		return m_contents;	
	}
	
	/**
	 * Set all members to the corresponding attributes.
	 * @param desc the description object describing the members. 
	 */
	public void setMembers(ObjectDescription desc)
	{
		m_contents = desc.getString(0);
	}

	private String m_contents = null;
}
