package brio.server;

/**
 * This exception is thrown when a connection to the created process can't be established.
 */
class CantCommunicateToProcessException extends Exception
{
	public CantCommunicateToProcessException() 
	{
		super();
	}
}
