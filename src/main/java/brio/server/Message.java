package brio.server;

import java.util.Vector;

/*
 * This class is responsible for the following:
 *	- Define a Message object that encompasses
 * all information to call an arbitrary method implementation
 *
 */
public final class Message implements MemberAccessor {

	private String m_interfaceName 	= null;
	private String m_methodName 	= null;	
	private Vector m_argArray		= null;	
	private Object m_returnValue	= null;

	/*************************
	 *
	 * Public Constructors  
	 *
	 *************************/


	/*
	 * Creates a Message object
	 */ 
	public Message() {

		m_argArray = new Vector();
	}

	/*************************
	 *
	 * Public Methods  
	 *
	 *************************/

	/*
	 * Describe the object
	 *
	 * @return ObjectDescription	The object's descriptor
	 */ 
	 public ObjectDescription describeObject() {

		ObjectDescription objectDescription = new ObjectDescription();

		objectDescription.setFieldType(ObjectDescription.STRING_TYPE);					// m_interfaceName
		objectDescription.setFieldType(ObjectDescription.STRING_TYPE);					// m_methodName
		objectDescription.setFieldType(ObjectDescription.OBJECTARRAY_TYPE);			// m_argArray
		objectDescription.setFieldType(ObjectDescription.OBJECT_TYPE);					// m_returnValue

		return objectDescription;
	 }

	/*
	 * Get current argument
	 *
	 * @param index of desired argument
	 * @return Object 
	 */
	public Object getArgument(int index) {

		return( ((Argument)m_argArray.elementAt(index)).getObject() );
	}

	/*
	 * Get interface name
	 *
     * @return String
	 */
	public String getInterfaceName() {

		return m_interfaceName;
	}

    /*
	 * Get the object's members
     *
	 * @return ObjectDescription	The object's member values
	 */ 
	 public ObjectDescription getMembers() {

		ObjectDescription objectDescription = new ObjectDescription();
		
		objectDescription.setField(m_interfaceName);
		objectDescription.setField(m_methodName);

		Object argArray[];
		int size = 0;		

		if((size = m_argArray.size()) > 0) {

			argArray = new Object[size];

			for(int index = 0; index < size; index++) {

				argArray[index] = m_argArray.elementAt(index);
			}

			objectDescription.setField(argArray);
		}
		else {

			objectDescription.setField((Object[])null);
		}

		objectDescription.setField(m_returnValue);

		return objectDescription;
	 }


	/*
	 * Get method name
	 *
	 * @return String
	 */ 
	 public String getMethodName() {

	 	return(m_methodName);
	 }

	/*
	 * Get return value
	 *
	 * @return Object				The return value of the method invocation
	 */
	 public Object getReturnValue() {

		return m_returnValue; 
	 }

	/*
	 * Get total number of arguments
	 *
	 * @return int		the total number of arguments
	 */
	public int getTotalArguments() {

		return m_argArray.size();
	}
		
	/*
	 * Push new argument onto the arg. stack 
	 *
	 * @param argument
	 */ 

	public void setArgument(Object argument) {
		
		m_argArray.addElement( new Argument(argument, Argument.IN_DIRECTION) );
	}

	/*
	 * Set interface name
	 *
	 * @param interfaceName	
	 */
	public void setInterfaceName(String interfaceName) {

		m_interfaceName = interfaceName;
	}

	/*
	 * Set the object members
	 *
	 * @param ObjectDescription	The object's member values to set
	 */ 
	 public void setMembers(ObjectDescription objectDescription) {

		m_interfaceName = objectDescription.getString(0);
		m_methodName  	= objectDescription.getString(1);

		Object argArray[];

		if((argArray = objectDescription.getObjectArray(2)) != null) {

			int totalArgs = argArray.length;

			for(int index = 0; index < totalArgs; index++) {

				m_argArray.addElement(argArray[index]);
			}
		}

		// Optional return value field
		m_returnValue = objectDescription.getObject(3);			
	}

	/*
	 * Set method name
	 *
	 * @param methodName
	 */		
	 public void setMethodName(String methodName) {
  
		m_methodName = methodName;
	 }
	
	/*
     * Set the return value 
	 *
     * @param returnValue
	 */ 
	 public void setReturnValue(Object returnValue) {

		m_returnValue = returnValue;
	 }

}
