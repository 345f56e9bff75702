package brio.server;

/**
 * One call argument with its direction, sent as three fields: direction, object, string.
 */
public final class Argument implements MemberAccessor
	{
	/**
	 * This static integer indicates argument direction
	 * when input (it is set on the client)
	 */
	public static int IN_DIRECTION = 1;

	/**
	 * This static integer indicates argument direction
	 * when input and output (it is set on the server after
	 * passed to a Java method)
	 */
	public static int INOUT_DIRECTION = 2;

	/**
	 * This static integer indicates argument direction
	 * when output (only used on the client after output
	 * from Java method)
	 */
	public static int OUT_DIRECTION   = 3;

	/**
	 * Integer to store Argument direction
	 */
	private int    m_argDirection     	= 0;

	/**
	 * Object to store argument
	 */
	private Object m_objectArgument  	= null;

	/**
	 * Holds a String argument while it is sent. A String never travels in the object field.
	 */
	private String m_strArgument  	= null;

	/**
	 * Class constructor
	 * 
	 */
	public Argument()
		{
		}

	/**
	 * Class constructor
	 * 
	 * @param object Argument
	 * 
	 * @param direction Argument direction
	 */
	public Argument(Object object, int direction)
		{
		m_objectArgument = object;
		m_argDirection = direction;
		}

	/**
	 * <p>Synopsis: public abstract ObjectDescription describeObject();</p>
	 *
	 * <p>describeObject() is implemented by the developer
	 * to build the ObjectDescription that describes the
	 * members of the class</p>
	 *
	 * <p> If we are an instance of a simple type then we can return
	 * null, since there are no members. If we are an instance of a
	 * container we must return the ObjectDescription that
	 * describes the interface. Note that it is necessary to do the
	 * describeObject() at the time of the first containment
	 * since it is desired for the client side to be smart about
	 * the members that can be returned and to not concern itself
	 * with working with ObjectDescriptions on the client.</p>
	 *
	 *
	 * @return ObjectDescription for the members of the object
	 *
	 */
	public ObjectDescription describeObject()
		{
		// The field order here must match the setField order in getMembers and the indexes 0, 1, 2
		// read in setMembers.
		ObjectDescription objd = new ObjectDescription();
		
		objd.setFieldType(ObjectDescription.INTEGER_TYPE);  // argument direction
		objd.setFieldType(ObjectDescription.OBJECT_TYPE);  // Object field
		objd.setFieldType(ObjectDescription.STRING_TYPE);  // String field
		
		return( objd );
		}

	/**
	 * Return the argument direction
	 * 
	 * @return int Argument direction
	 */
	public int getDirection()
		{
		return( m_argDirection );
		}

	/**
	 * <p>Synopsis: public ObjectDescription getMembers();</p>
	 *
	 * <p>getMembers() is implemented by the developer
	 * to copy class attributes into the ObjectDescription
	 * for return to the client.</p>
	 *
	 *
	 * @return ObjectDescription of the members
	 *
	 */
	public ObjectDescription getMembers()
		{
		ObjectDescription objd = new ObjectDescription();
		
		objd.setField(m_argDirection);
		// A String argument moves to the string field and the object field is cleared. After this
		// call getObject() returns null for it until setMembers runs.
		if (m_objectArgument instanceof String) 
			{
			this.m_strArgument = (String)m_objectArgument;
			m_objectArgument = null;
			}
		
		objd.setField(m_objectArgument);
		objd.setField(this.m_strArgument);
		
		return( objd );
		}

	/**
	 * Return the argument Object
	 * 
	 * @return Object The argumentObject
	 */
	public Object getObject()
		{
		return( m_objectArgument );
		}

	/**
	 * Method to set the member variable values for the specified object
	 * 
	 * @param argumentMembers Object describing the argument member variables
	 */
	public void setMembers(ObjectDescription argumentMembers)
		{
		// Indexes follow the field order set in describeObject.
		m_argDirection     = argumentMembers.getInt(0);
		m_objectArgument   = argumentMembers.getObject(1);
		this.m_strArgument = argumentMembers.getString(2);
		
		// A non-null string field puts the String back as the argument object, undoing the move in
		// getMembers.
		if (this.m_strArgument != null)
			this.m_objectArgument = this.m_strArgument;
		
		}
	}
