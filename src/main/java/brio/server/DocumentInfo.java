/*
 * Carries a document's catalog data between processes through the MemberAccessor methods: names,
 * files, description, group, privilege, flags, folder level, creation date and unique id.
 * describeObject, getMembers and setMembers must agree on the same twelve-slot order and types.
 * Booleans travel as 1 or 0 ints. Apart from setMembers, only the unique id and the URL document
 * id have setters.
 */
package brio.server;

public class DocumentInfo implements MemberAccessor
 {
	private String m_documentName		= null;
	private String m_documentDisplayName= null;
	private String m_documentFile		= null;
	private String m_description		= null;
	private String m_createDate			= null;
	private String m_OCEFile			= null;
	private String m_groupName			= null;
	private int m_priviledge			= 0;
	private boolean m_passThrough		= false;
	private boolean m_isFolder			= false;
	private int m_folderLevel			= 0;

	/**	Writable: The url document name that uniquely identifies this document */
	private String m_URLdocID = null;
	
	private int m_docUniqueId = 0;

	// This method is needed to be implemented.
	public ObjectDescription describeObject()
	{
		// Slot types in order: four strings (names, OCE file, file), two ints (privilege,
		// pass-through), two strings (description, group), two ints (folder flag, level), a string
		// (create date) and an int (unique id).
		ObjectDescription returnDesc = new ObjectDescription();
		returnDesc.setFieldType(ObjectDescription.STRING_TYPE);
		returnDesc.setFieldType(ObjectDescription.STRING_TYPE);
		returnDesc.setFieldType(ObjectDescription.STRING_TYPE);
		returnDesc.setFieldType(ObjectDescription.STRING_TYPE);
		returnDesc.setFieldType(ObjectDescription.INTEGER_TYPE);
		returnDesc.setFieldType(ObjectDescription.INTEGER_TYPE);
		returnDesc.setFieldType(ObjectDescription.STRING_TYPE);
		returnDesc.setFieldType(ObjectDescription.STRING_TYPE);
		returnDesc.setFieldType(ObjectDescription.INTEGER_TYPE);
		returnDesc.setFieldType(ObjectDescription.INTEGER_TYPE);
		returnDesc.setFieldType(ObjectDescription.STRING_TYPE);
		returnDesc.setFieldType(ObjectDescription.INTEGER_TYPE);
		return returnDesc;
	}

	// default constructor
	public DocumentInfo(){
	}

	public String getCreateDate(){
		return m_createDate;
	}

	public String getDescription(){
		return m_description;
	}

	public int getDocUniqueId()
	{
		return m_docUniqueId;
	}

	public String getDocumentDisplayName() 
	{
		return m_documentDisplayName;
	}

	public String getDocumentFile()
	{
		return m_documentFile;
	}

	public String getDocumentName(){
		return m_documentName;
	}

	public int getFolderLevel(){
		return m_folderLevel;
	}

	public String getGroupName(){
		return m_groupName;
	}

	/**Readable: Returns the URL document id */
	public String getURLDocID()
	{
		// The URL document id is not one of the described slots, so an object rebuilt through
		// setMembers keeps it null until setURLDocID is called.
		return m_URLdocID;
	}
	
	// This method is needed to be implemented.
	public ObjectDescription getMembers()
	{
		ObjectDescription returnDesc = new ObjectDescription();
		returnDesc.setField(m_documentName);
		returnDesc.setField(m_documentDisplayName);
		// The OCE file goes before the document file here, matching setMembers slots 2 and 3
		// rather than the order the fields are declared in.
		returnDesc.setField(m_OCEFile);
		returnDesc.setField(m_documentFile);
		returnDesc.setField(m_priviledge);
		returnDesc.setField(m_passThrough ? 1:0 );
		returnDesc.setField(m_description);
		returnDesc.setField(m_groupName);
		returnDesc.setField(m_isFolder ? 1:0);
		returnDesc.setField(m_folderLevel);
		returnDesc.setField(m_createDate);
		returnDesc.setField(m_docUniqueId);

		return returnDesc;
	}

	public String getOCEFile(){
		return m_OCEFile;
	}

	public boolean getPassThrough(){
		return m_passThrough;
	}

	public int getPriviledge(){
		return m_priviledge;
	}

	public boolean isFolder(){
		return m_isFolder;
	}
	
	public void setDocUniqueId(int docUniqueId)
	{
		m_docUniqueId = docUniqueId;
	}

	// This method is needed to be implemented.
	public void setMembers(ObjectDescription aDes)
	{
		m_documentName = aDes.getString(0);
		m_documentDisplayName = aDes.getString(1);
		m_OCEFile = aDes.getString(2);
		m_documentFile = aDes.getString(3);
		m_priviledge = aDes.getInt(4);
		// Any nonzero value reads as true, so both 1 and -1 set the flag.
		m_passThrough = ((aDes.getInt(5) != 0) ? true : false);
		m_description = aDes.getString(6);
		m_groupName = aDes.getString(7);
		m_isFolder = (aDes.getInt(8) != 0 ? true : false);
		m_folderLevel = aDes.getInt(9);
		m_createDate = aDes.getString(10);
		m_docUniqueId = aDes.getInt(11);
	}

	/**Writable: Sets the URL document id */
	public void setURLDocID(String URLDocID)
	{
		m_URLdocID = URLDocID;
	}
}
