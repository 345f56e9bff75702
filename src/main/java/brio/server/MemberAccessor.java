package brio.server;

/*
 * This interface is used for complex object marshaling. The member/attribute of an object
 * is stored in ObjectDescription and transmitted across the network. On the receiving end,
 * the object and all its member variables are recreated.
 * Any object that is to be transmitted across process boundary must implement this
 * interface.
 *
 * @see ObjectDescription
 */
public interface MemberAccessor {	

	/*
	 * Describe the object
	 *
	 * @return ObjectDescription	The object's descriptor
	 */ 
	 ObjectDescription describeObject();

     /*
	 * Get the object's members
     *
	 * @return ObjectDescription	The object's member values
	 */ 
	 ObjectDescription getMembers();

	/*
	 * Set the object members
	 *
	 * @param ObjectDescription	The object's member values to set
	 */ 
	 void setMembers(ObjectDescription objectDescription) throws Exception;
}
