package brio.server;

/**
 * This exception is thrown when a file can't be added to the system.
 */
class CantRegisterFileToSystemException extends Exception
{
	public CantRegisterFileToSystemException() 
	{
		super();
	}
}
