/*
 * Checked exception with a message, declared by Document's queryContents and print.
 */
package brio.server;

public class DocumentProcessingException extends Exception
{
	public DocumentProcessingException(String excpMsg)
	{
		super(excpMsg);
	}
}
