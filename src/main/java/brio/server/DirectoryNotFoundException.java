/*
 * Message-less checked exception, caught around version-system file registration in the dispatcher
 * admin.
 */
package brio.server;

class DirectoryNotFoundException extends Exception
{
	public DirectoryNotFoundException()
	{
		super();	}
}
