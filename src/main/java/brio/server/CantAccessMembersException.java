package brio.server;

/**
 * This exception is thrown if the described object has no accessible members.
 */
public class CantAccessMembersException extends Exception 
{
	public CantAccessMembersException() 
	{
		super();
	}
}
