/*
 * Identifies a document either by a numeric unique id or by its name and display name. Three
 * string id forms are derived from the name pair: plain concatenation, byte-value digits, and a
 * digest made by Util.
 */
package brio.server;

// The document identifier. It uses the document name and display names, or a unique id.

class DocumentIdentifier
{
	public String m_documentName = null;
	public String m_documentDisplayName = null;
	public int m_UniqueID = 0;
	
	public DocumentIdentifier(int UniqueID)
	{	
		setuniqueid(UniqueID);
	}

	public DocumentIdentifier(String UniqueIDStr)
	{	
		// Non-numeric text makes parseInt throw NumberFormatException.
		setuniqueid(Integer.parseInt(UniqueIDStr));
	}
	
	public DocumentIdentifier(String docName, String docDisplayName, int uniqueid)
	{
		m_documentName = docName;
		m_documentDisplayName = docDisplayName;
		setuniqueid(uniqueid);
	}
		
	public String get50ID()
	{
		return m_documentName + m_documentDisplayName;
	}
	
	public String get55ID()
	{
		String rString = "";
		String tString = get50ID();
		
		// Each byte of the concatenated names is written as its signed decimal value with no
		// separator, e.g. "ab" gives "9798". An empty concatenation gives "".
		byte []ret = tString.getBytes();
		if (ret != null && ret.length > 0)
		{
			rString = Integer.toString(ret[0]);
			
			for (int i = 1; i < ret.length; i++)
				rString = rString + Integer.toString(ret[i]);
		}
		
		return rString;
	}
	
 	public String get60ID()
	{
		return Util.getDigestString(get50ID());
	}
 	
	public String getUniqueIDDisplayString()
	{
		return SystemEnvironment.getUniqueIdPrefix() + m_UniqueID;
	}
	
	private void setuniqueid(int uniqueid)
	{
		m_UniqueID = uniqueid;
	}
}
