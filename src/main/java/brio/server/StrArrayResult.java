package brio.server;

/**
 *	This is used to return Status and an
 *	array of strings
 */
public class StrArrayResult implements MemberAccessor
{
	// Variables
	private String m_name = null;

	private boolean m_status = false;

	private String [] m_stringArray = null;

	/**
	 *	The default constructor
	 */
	public StrArrayResult()
	{
	}

	/**
	 *	 Returns the description of the object
	 *
	 *                @see brio.server.ObjectDescription
	 */
	public ObjectDescription describeObject()
	{
		ObjectDescription objDescriptor = new ObjectDescription();

		objDescriptor.setFieldType( ObjectDescription.STRING_TYPE );
		objDescriptor.setFieldType( ObjectDescription.INTEGER_TYPE );
		objDescriptor.setFieldType( ObjectDescription.STRINGARRAY_TYPE );

		return objDescriptor;
	}

	/**
	 *	Returns the members in an ObjectDescription
	 *	object
	 *
	 *                @see brio.server.ObjectDescription
	 */
	public ObjectDescription getMembers()
	{
		ObjectDescription objDescriptor = new ObjectDescription();

		objDescriptor.setField( m_name );

		objDescriptor.setField( m_status ? 1 : 0 );

		objDescriptor.setField( m_stringArray );

		return objDescriptor;
	}

	/**
	 *	Get a reference to the member variable "name"
	 *
	 *	@return The reference to the member variable
	 */
	public final String getName()
	{
		return m_name;
	}

	/**
	 *	Get a reference to the member variable "status"
	 *
	 *	@return The reference to the member variable
	 */
	public final boolean getStatus()
	{
		return m_status;
	}

	/**
	 *	Get a reference to the member variable "stringArray"
	 *
	 *	@return The reference to the member variable
	 */
	public final String [] getStringArray()
	{
		return m_stringArray;
	}

	/**
	 *	Sets the members using an ObjectDescription
	 *	object
	 *
	 *                @see brio.server.ObjectDescription
	 */
	public void setMembers( ObjectDescription objDescriptor )
	{
		m_name = objDescriptor.getString( 0 );

		m_status = ( objDescriptor.getInt( 1 ) != 0 );

		m_stringArray = objDescriptor.getStringArray( 2 );

	}

	/**
	 *	Sets the reference to the member variable "name"
	 *
	 *	@param name The reference to the member variable
	 */
	public final void setName( String name )
	{
		m_name = name;
	}

	/**
	 *	Sets the reference to the member variable "status"
	 *
	 *	@param status The reference to the member variable
	 */
	public final void setStatus( boolean status )
	{
		m_status = status;
	}

	/**
	 *	Sets the reference to the member variable "stringArray"
	 *
	 *	@param stringArray The reference to the member variable
	 */
	public final void setStringArray( String [] stringArray )
	{
		m_stringArray = stringArray;
	}

}
