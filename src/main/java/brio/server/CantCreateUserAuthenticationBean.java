/*
 * Checked exception that carries a caller-supplied message string.
 */
package brio.server;

class CantCreateUserAuthenticationBean extends Exception
{
	public CantCreateUserAuthenticationBean(String message)
	{
		super(message);
	}
}
