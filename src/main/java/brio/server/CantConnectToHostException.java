package brio.server;

/**
 * This exception is thrown if a connection to a host can't be established
 */
public class CantConnectToHostException extends Exception
{
	public CantConnectToHostException() 
	{
		super();
	}
}
