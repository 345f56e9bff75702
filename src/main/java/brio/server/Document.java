/*
 * Contract for a document that returns or prints its contents by content type and exposes its
 * name, display name and description.
 */
package brio.server;

public interface Document
{
	/**
	 * Content type codes passed as contentType.
	 */
	public static final int PIVOT_CONTENT_TYPE		= 1;
	public static final int CHART_CONTENT_TYPE		= 2;
	public static final int RESULT_CONTENT_TYPE		= 3;
	public static final int DETAIL_CONTENT_TYPE		= 4;
	public static final int ANY_CONTENT_TYPE		= 5;
	
	public Object[] queryContents(int contentType, boolean refresh)
		throws UnknownContentTypeException, DocumentProcessingException;
	
	public void print(int contentType, String outputFormat, String outputFile)
		throws DocumentProcessingException;
	
	public String getName();
	public String getDisplayName();
	public String getDescription();
}
