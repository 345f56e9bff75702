package brio.server;

/**
 * This exception is thrown when a process can't be created.
 */
class CantCreateProcessException extends Exception
{
	public CantCreateProcessException() 
	{
		super();
	}
}
