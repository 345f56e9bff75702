package brio.server;

import java.io.File;

class DocumentContents
{
	public static final int LOCAL_FILE		= 0x01;
	public static final int ODS_FILE		= 0x02;
	public static final int REPOSITORY_FILE	= 0x03;

	private ObjectRepository m_objectRepository	= null;
	private ServerProcessRep m_processRepository	= null;
	private ServerFileDirectory m_serverFileDirectory = null;

	public DocumentContents()
	{
		// get the object repositoy
		m_objectRepository = ObjectRepositoryImpl.getObjectRepository();
		// get the server process repository instance

		m_processRepository = (ServerProcessRep)m_objectRepository.getAnInstance
			("brio.server.ServerProcessRep", null);
	    m_serverFileDirectory = (ServerFileDirectory)m_objectRepository.getAnInstance("brio.server.ServerFileDirectory", null);
	}

	// Pass the isRepDoc flag to the local method for repository query.
	/**
	* Get the query name associated with a document.
	*/
	public Object[] getQueryList(String fileName, int docLocation, String repDocType, int repDocPriv, Result result)
	{
		Object[] retObjs = null;

		if (docLocation == ODS_FILE)
		{
	    	// append the path to document
	    	StringBuffer sb = new StringBuffer();
	    	sb.append(m_serverFileDirectory.getDocumentDirectory());
	    	sb.append(File.separator);
	    	sb.append(fileName);

	    	retObjs = sendRequest(sb.toString(), (docLocation == REPOSITORY_FILE), repDocType, repDocPriv, result);

		}
		else
		{
			// scenario when repository file and test local file
			retObjs = sendRequest(fileName, (docLocation == REPOSITORY_FILE), repDocType, repDocPriv, result);
		}

		return retObjs;
	}

	// Sends the query list request, retrying up to three times.
	private Object[] sendRequest(String fileName, boolean isRepDoc, String repDocType, int repDocPriv, Result replyResult)
	{
		ServerProcess spObj = null;
		Result result = null;

		int cnt = 0;
		int errorCode = 0;
		int tryCnt = 3;
		boolean cgi = false;

		Request initRequest = new Request();

		// If the document name is local file, need to check it exists.
		// If the document name is a repository file name id, skip the checking.
		if (!isRepDoc){
			File testFile = new File(fileName);

			if (!testFile.exists()){
				Log.logTraceMessage(ErrorCode.getErrorString(ErrorCode.SERVER_CANT_FIND_DOCUMENT));
				replyResult.setErrorCode(2005);
				return null;
			}
		}

		// always put friend's doc into java
		initRequest.setAuthenticationStatus(true);
		initRequest.setDocumentName(fileName);
		
		// Add repository doc info to the Request for repository docs.
		initRequest.setRepDocGroupName(repDocType);
		initRequest.setRepDocType(repDocPriv);
		initRequest.setIsRepDoc(isRepDoc);

		do{
			errorCode = 0;
			// the process of an earlier try has been returned already
			spObj = null;

			try{
				// get an available process
				spObj = m_processRepository.getAvailableProcess(cgi);

				if (spObj != null)
				{
					result = spObj.execute("getQueryList", initRequest, null, null, null);
				}
				else
				{
					// no process is available, as when one cannot be created
					errorCode = ErrorCode.SERVER_CANT_COMMUNICATE_TO_PROCESS;
				}
			}catch(CantCreateProcessException pe){
				errorCode = ErrorCode.SERVER_CANT_COMMUNICATE_TO_PROCESS;
			}catch(CantCommunicateToProcessException ece){
			   errorCode = ErrorCode.SERVER_CANT_COMMUNICATE_TO_PROCESS;
			}catch(Exception excp){
				errorCode = ErrorCode.SERVER_EXCEPTION_IS_THROWN;
				Log.logException(null, excp);
			}

			if (result == null && errorCode != 0){
					result = new Result();
					result.setErrorCode(errorCode);
			}else{
				errorCode = result.getErrorCode();
			}

			if (spObj != null){
					m_processRepository.returnProcess(spObj, true);
			}
		}while(--tryCnt > 0 && errorCode != 0);

		Object[] qList = null;
		if (result.getErrorCode() != 0){
			Log.logTraceMessage(ErrorCode.getErrorString(result.getErrorCode()));
			replyResult.setErrorCode(result.getErrorCode());
		}else{
			qList = result.getObjectArray();
		}

		return qList;
	}
}
