package brio.server;

/**
 * This exception is thrown if a host name can't be resolved
 */
public class HostNotFoundException extends Exception
{
	public HostNotFoundException() 
	{
		super();
	}
}
