package brio.server;

/**
 * This exception is thrown if an object can't be created.
 */
public class CantCreateObjectException extends Exception
{
	public CantCreateObjectException() 
	{
		super();
	}
}
