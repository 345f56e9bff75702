/*
 * Serves query, metadata, document and login calls by putting the named operation through
 * processRequest, inherited from ProcessorQueue, under the caller's message id. The per-user
 * checks come first. Portal mode is on for the current thread when its stored port is above zero:
 * the user's groups are then fetched over a Blender session and placed in the request's second
 * string array. When m_userAuthentication is set, the password is URL-decoded and decrypted and
 * checked locally, and only then is the request flagged authenticated. Document retrieval runs
 * getDocument, then getDocumentHeader, then getUserAccessibleDocuments and fetchUserDocs. These
 * fill a per-user cache of DocumentIdentifier objects that turns requested names into unique ids.
 * Calls that produce data files pass their Result through returnDataFile, which also removes the
 * request's temp document file.
 */
package brio.server;

import com.garsaza.blender.util.BlenderObfuscator;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.net.URLEncoder;
import java.util.Date;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

final class QueryServiceImpl extends ProcessorQueue implements QueryService
{
	private static final int TOTAL_REQUEST_TRIALS = 3;
	private static final int MESSAGE_WAIT_TIME = 90;
	/**
	 * Passed to the ProcessorQueue constructor as this queue's message type.
	 */
	private static final int MESSAGE_TYPE = 1;
	
	/**
	 * Looked up once in the constructor; later supplies the ServerFileDirectory and Blender
	 * instances by class name.
	 */
	private ObjectRepository m_objectRepository = null;
	
	// Hashtable of the user's available documents. Indexed By username
	private Hashtable m_userAccessibleDocList = new Hashtable();
	
	/**
	 * Held as "1" or "0" and appended as the last element of the string array that a successful
	 * getDocumentHeader returns.
	 */
	private String m_128SSLEncryption = (SystemEnvironment.get128SSLEncryption() ? "1" : "0");
	// The portal host, port and document display name are those of the request that the current
	// thread serves: the service is shared, and each connection is served in a thread of its own.
	private ThreadLocal<String> m_portalHostname = new ThreadLocal<String>();
	/**
	 * Starts at 0, so portal mode stays off on a thread that never called a Secure Server API
	 * overload. A ThreadLocal keeps its value for the thread until it is set again, so a later
	 * plain call on the same thread still sees the last portal port.
	 */
	private ThreadLocal<Integer> m_portalPortNum = ThreadLocal.withInitial(() -> 0);
	/**
	 * Set by getDocument to the requested name and overwritten by getDocumentHeader with the
	 * resolved display name; the audit line written by getDocument reads it back.
	 */
	private ThreadLocal<String> m_uniqueDocDisplayName = new ThreadLocal<String>();
	
	public QueryServiceImpl()
	{
		super( MESSAGE_TYPE );
		// Done in the constructor, so every method below can use the repository without a null
		// check.
		m_objectRepository = ObjectRepositoryImpl.getObjectRepository();
	}
	
	/**
	 * Same as the three-argument form with no input arguments; most request methods below have an
	 * overload like this.
	 */
	public Result GetCountFuncRowCount(Request request, UlongObject messageId)
	{
		return GetCountFuncRowCount(request, null, messageId);
	}
	
	/**
	 * Shows the sequence most request methods repeat: fetch portal groups if a portal port is set,
	 * clear the authentication flag, check the user locally if an authenticator exists, then queue
	 * the named operation. Any failing step returns its error Result at once, before
	 * processRequest runs.
	 */
	public Result GetCountFuncRowCount(Request request, String inputArgs, UlongObject messageId)
	{
		String username = request.getUsername();
		String pword = request.getPassword();
		
		if (m_portalPortNum.get() > 0)
		{
			String userGroups[] = null;

			// The portal receives the password only URL-decoded, still encrypted, while the local
			// check below also decrypts it. The groups are stored in the request before the null
			// test, so a failed lookup leaves null in the request as well.
			userGroups = getUserGroups(username, BrioStringEncryption.URLDecode(pword));
			request.setStringArray2(userGroups);
			
			if (userGroups == null)
			{
				Result errRet = new Result();
				errRet.setErrorCode(ErrorCode.SERVER_INVALID_USER);
				Log.logStandardMessage(ErrorCode.getErrorString(ErrorCode.SERVER_INVALID_USER));
				return errRet;
			}
		}
		
		// Cleared first, so the flag ends up true only when authenticateUser below returned null.
		request.setAuthenticationStatus( false );
		
		if( m_userAuthentication != null )
		{
			Result errRet = null;
			
			// authenticateUser returns null on success and an error Result otherwise. The password
			// arrives in the form login hands out, URL-encoded after encryption, so it is decoded
			// and then decrypted in that order.
			if ((errRet = authenticateUser(username, BrioStringEncryption.decrypt(BrioStringEncryption.URLDecode(pword)))) != null)
				return( errRet );
			
			request.setAuthenticationStatus( true );
		}
		
		// The operation name picks the backend action; inputArgs goes in the third slot, and the
		// username is passed again beside the message id value.
		return( processRequest( "GetCountFuncRowCount", request, inputArgs, null, null, messageId.getValue(), request.getUsername(), false ) );
		
	}
	
	public Result GetDBNameList(Request request, UlongObject messageId)
	{
		return GetDBNameList(request, null, messageId);
	}
	
	/**
	 * Same steps as GetCountFuncRowCount, queued as "GetDBNameList".
	 */
	public Result GetDBNameList(Request request, String inputArgs, UlongObject messageId)
	{
		String username = request.getUsername();
		String pword = request.getPassword();
		
		if (m_portalPortNum.get() > 0)
		{
			String userGroups[] = null;

			userGroups = getUserGroups(username, BrioStringEncryption.URLDecode(pword));
			request.setStringArray2(userGroups);
			
			if (userGroups == null)
			{
				Result errRet = new Result();
				errRet.setErrorCode(ErrorCode.SERVER_INVALID_USER);
				Log.logStandardMessage(ErrorCode.getErrorString(ErrorCode.SERVER_INVALID_USER));
				return errRet;
			}
		}
		
		request.setAuthenticationStatus( false );
		
		if( m_userAuthentication != null )
		{
			Result errRet = null;
			
			if ((errRet = authenticateUser(username, BrioStringEncryption.decrypt(BrioStringEncryption.URLDecode(pword)))) != null)
				return( errRet );
			
			request.setAuthenticationStatus( true );
		}
		

		return( processRequest( "GetDBNameList", request, inputArgs, null, null, messageId.getValue(), request.getUsername(), false ) );
		
	}
	
	public Result GetIdentifierQuoteStr(Request request, UlongObject messageId)
	{
		return GetIdentifierQuoteStr(request, null, messageId);
	}
	
	/**
	 * Same steps as GetCountFuncRowCount, queued as "GetIdentifierQuoteStr".
	 */
	public Result GetIdentifierQuoteStr(Request request, String inputArgs, UlongObject messageId)
	{
		
		String username = request.getUsername();
		String pword = request.getPassword();
		
		if (m_portalPortNum.get() > 0)
		{
			String userGroups[] = null;

			userGroups = getUserGroups(username, BrioStringEncryption.URLDecode(pword));
			request.setStringArray2(userGroups);
			
			if (userGroups == null)
			{
				Result errRet = new Result();
				errRet.setErrorCode(ErrorCode.SERVER_INVALID_USER);
				Log.logStandardMessage(ErrorCode.getErrorString(ErrorCode.SERVER_INVALID_USER));
				return errRet;
			}
		}
		
		request.setAuthenticationStatus( false );
		
		if( m_userAuthentication != null )
		{
			Result errRet = null;
			
			if ((errRet = authenticateUser(username, BrioStringEncryption.decrypt(BrioStringEncryption.URLDecode(pword)))) != null)
				return( errRet );
			
			request.setAuthenticationStatus( true );
		}
		
		return( processRequest( "GetIdentifierQuoteStr", request, inputArgs, null, null, messageId.getValue(), request.getUsername(), false ) );
	}
	
	// Secure Server API
    public Result GetIdentifierQuoteStr( Request request, String inputArgs, Integer portNum, UlongObject messageId )
    {
    	// Portal variant with no portal hostname; portNum is unboxed in the next overload, so a
    	// null Integer throws NullPointerException there.
    	return GetIdentifierQuoteStr(request, null, inputArgs, portNum, messageId);
    }
    
    public Result GetIdentifierQuoteStr( Request request, String inputArgs, String portalHostname, Integer portNum, UlongObject messageId )
    {
    	// Sets this thread's portal host and port before delegating, so the shared path below
    	// takes the portal branch whenever portNum is above zero.
    	m_portalHostname.set(portalHostname);
    	m_portalPortNum.set(portNum.intValue());
    
    	return GetIdentifierQuoteStr(request, inputArgs, messageId);
    }
	
	public Result GetSProc(Request request, UlongObject messageId)
	{
		return GetSProc(request, null, messageId);
	}
	
	/**
	 * Same steps as GetCountFuncRowCount, plus a unique output file name. The Result also goes
	 * through returnDataFile so that the request's document file is removed.
	 */
	public Result GetSProc(Request request, String inputArgs, UlongObject messageId)
	{
		String username = request.getUsername();
		String pword = request.getPassword();
		
		if (m_portalPortNum.get() > 0)
		{
			String userGroups[] = null;

			userGroups = getUserGroups(username, BrioStringEncryption.URLDecode(pword));
			request.setStringArray2(userGroups);
			
			if (userGroups == null)
			{
				Result errRet = new Result();
				errRet.setErrorCode(ErrorCode.SERVER_INVALID_USER);
				Log.logStandardMessage(ErrorCode.getErrorString(ErrorCode.SERVER_INVALID_USER));
				return errRet;
			}
		}
		
		request.setAuthenticationStatus( false );
		// Each call gets a new output file name from ODSFile.uniqueFileName before the request is
		// queued.
		request.setOutputFileName(ODSFile.uniqueFileName());
		
		if( m_userAuthentication != null )
		{
			Result errRet = null;
			
			if ((errRet = authenticateUser(username, BrioStringEncryption.decrypt(BrioStringEncryption.URLDecode(pword)))) != null)
				return( errRet );
			
			request.setAuthenticationStatus( true );
		}
		
		// returnDataFile finishes the Result and deletes the file named by getDocFileName unless
		// the request is still processing or temp files are kept.
		return( returnDataFile(processRequest( "GetSProc", request, inputArgs, null, null, messageId.getValue(), request.getUsername(), false ), request.getDocFileName()) );
		
	}
	
	public Result GetSProcList( Request request, UlongObject messageId )
	{
		return GetSProcList( request, null, messageId );
	}
	
	/**
	 * Same steps as GetCountFuncRowCount, queued as "GetSProcList".
	 */
	public Result GetSProcList( Request request, String inputArgs, UlongObject messageId )
	{
		String username = request.getUsername();
		String pword = request.getPassword();
		
		if (m_portalPortNum.get() > 0)
		{
			String userGroups[] = null;

			userGroups = getUserGroups(username, BrioStringEncryption.URLDecode(pword));
			request.setStringArray2(userGroups);
			
			if (userGroups == null)
			{
				Result errRet = new Result();
				errRet.setErrorCode(ErrorCode.SERVER_INVALID_USER);
				Log.logStandardMessage(ErrorCode.getErrorString(ErrorCode.SERVER_INVALID_USER));
				return errRet;
			}
		}
		
		request.setAuthenticationStatus( false );
		
		if( m_userAuthentication != null )
		{
			Result errRet = null;
			
			if ((errRet = authenticateUser(username, BrioStringEncryption.decrypt(BrioStringEncryption.URLDecode(pword)))) != null)
				return( errRet );
			
			request.setAuthenticationStatus( true );
		}
		
		return( processRequest( "GetSProcList", request, inputArgs, null, null, messageId.getValue(), request.getUsername(), false ) );
		
	}
	
	/**
	 * Cancels a running query by message id. GetPortNumber maps the id to a backend port. Above
	 * zero, a "NukeQuery" message goes to that port on the local host. Zero only logs that the
	 * message is not queued, and -1 drops the message from the queue. Other values, or a zero or
	 * -1 with no exception, return a fresh Result with no error code set.
	 */
	public Result NukeQuery( UlongObject messageId, UlongObject portNumber)
	{
		Log.logStandardMessage("NukeQuery: Receiving cancel request from the plugin");
		
		Result retVal;
		int bqPortNumber = GetPortNumber(messageId.getValue());
		Log.logStandardMessage(new StringBuffer("nukeQuery: portNumber = ").append(bqPortNumber).toString());
		
		retVal = new Result();
		try {
			if (bqPortNumber > 0){
				RemoteCommunication comm;
				Message aMessage = new Message();
				aMessage.setMethodName("NukeQuery");   			
				comm = new RemoteCommunication( SystemEnvironment.getLocalHost(), bqPortNumber);   		
				// A null reply means the daemon could not be reached; the method then reports
				// SERVER_CANT_CANCEL_QUERY instead of throwing.
				aMessage = (Message) comm.sendRecv(aMessage, 0, true);   		
				if (aMessage != null){
					Result bqResult = (Result) aMessage.getReturnValue();
					if ((bqResult != null) && (bqResult.getErrorCode() != 0))
						Log.logStandardMessage("NukeQuery: Unable to cancel query.");
					else Log.logStandardMessage("NukeQuery: Query successfully canceled.");
					// The queued message is removed whenever a reply arrives, whether or not the
					// cancel succeeded. The daemon's own Result is returned, which is null if the
					// reply carries no return value.
					removeMessage( messageId.getValue() );
					return (Result) aMessage.getReturnValue();
				}
				else {
					Log.logStandardMessage("Failed to send NukeQuery to the BQ daemon.");
					retVal.setErrorCode(ErrorCode.SERVER_CANT_CANCEL_QUERY);
				}
			}
			else if (bqPortNumber == 0) {
				Log.logStandardMessage("NukeQuery: can't find message in message queue.");
			}
			else if (bqPortNumber == -1) {
				// For this value no remote call is made; the message is only removed from the
				// local queue.
				removeMessage(messageId.getValue());
			}
		}  
		catch (Exception e) {
			// Any failure while talking to the daemon is logged and reported as
			// SERVER_CANT_CANCEL_QUERY.
			Log.logException(null, e);
			retVal.setErrorCode(ErrorCode.SERVER_CANT_CANCEL_QUERY);
		}
		return retVal;
	}
	
	
	public Result SQLSend(Request request, UlongObject messageId)
	{
		return SQLSend(request, null, messageId);
	}
	
	/**
	 * Same steps as GetCountFuncRowCount, queued as "SQLSend".
	 */
	public Result SQLSend(Request request, String inputArgs, UlongObject messageId)
	{
		String username = request.getUsername();
		String pword = request.getPassword();
		
		if (m_portalPortNum.get() > 0)
		{
			String userGroups[] = null;

			userGroups = getUserGroups(username, BrioStringEncryption.URLDecode(pword));
			request.setStringArray2(userGroups);
			
			if (userGroups == null)
			{
				Result errRet = new Result();
				errRet.setErrorCode(ErrorCode.SERVER_INVALID_USER);
				Log.logStandardMessage(ErrorCode.getErrorString(ErrorCode.SERVER_INVALID_USER));
				return errRet;
			}
		}
		
		request.setAuthenticationStatus( false );
		
		if( m_userAuthentication != null )
		{
			Result errRet = null;
			
			if ((errRet = authenticateUser(username, BrioStringEncryption.decrypt(BrioStringEncryption.URLDecode(pword)))) != null)
				return( errRet );
			
			request.setAuthenticationStatus( true );
		}
		
		return( processRequest( "SQLSend", request, inputArgs, null, null, messageId.getValue(), request.getUsername(), false ) );
		
	}
	
	/**
	 * Each call adds one count-prefixed group. For example {"a","b"} adds "2","a","b", and a null
	 * array adds just "0", so a reader can always step over a group by its count.
	 */
	private void appendString( Vector data, String args[] )
	{
		// Appends the number of arguments followed by the arguments themselves
		
		int numArgs;
		
		if( args != null )
		{
			numArgs = args.length;
			data.addElement( Integer.toString( numArgs ) );
			
			for( int i = 0; i < numArgs; i++ )
				data.addElement( args[ i ] );
		}
		else
			data.addElement("0");
	}
	
	/**
	 * A null array gives null, which drops paramStr. A null paramStr returns the same array
	 * object. Otherwise a copy one longer is made: {"x"} with "1" becomes {"x","1"}.
	 */
	private String[] appendStringToStringArray(String[] currStringArr, String paramStr)
	{
	
		if (currStringArr == null) return null;
		if (paramStr == null) return currStringArr;
		
		int newLength = currStringArr.length + 1;
		String[] retStringArr = new String[newLength];
		for (int i = 0; i < currStringArr.length; i++)
			retStringArr[i] = currStringArr[i];
		retStringArr[newLength- 1] = paramStr;
		
		return retStringArr;
	}
	
	/**
	 * A null vector returns currArgs itself. A null currArgs counts as empty. For example {"a"}
	 * followed by a vector of "2","b","c" gives {"a","2","b","c"}.
	 */
	private String[] appendVectorString( String currArgs[], Vector paramArgs )
	{
		// Creates one array of the current strings followed by the strings of the vector
		
		if( paramArgs == null )
			return( currArgs );
		
		int i = 0;
		int j = 0;
		String args[];
		int tempLen = 0;
		if (currArgs != null)
			tempLen = currArgs.length;
		
		// Sized for both parts; j runs on across the two loops so the vector's strings land right
		// after the current ones.
		args = new String[ paramArgs.size() + tempLen];

		if (currArgs != null)
			for( ; i < currArgs.length; i++, j++ )
				args[ j ] = currArgs[ i ];
		
		for( i = 0, tempLen = paramArgs.size() ; i < tempLen; j++, i++ )
			args[ j ] = (String ) paramArgs.elementAt( i );
		
		return( args );
	}
	
	/**
	 * Same steps as GetCountFuncRowCount with an output file name. Everything runs inside a try,
	 * so any exception comes back as exceptionResult instead of propagating.
	 */
	public Result buildCatalog(Request request, String inputArgs, UlongObject messageId)
	{
		try
		{
			String username = request.getUsername();
			String pword = request.getPassword();
			
			if (m_portalPortNum.get() > 0)
			{
				String userGroups[] = null;

				userGroups = getUserGroups(username, BrioStringEncryption.URLDecode(pword));
				request.setStringArray2(userGroups);
				
				if (userGroups == null)
				{
					Result errRet = new Result();
					errRet.setErrorCode(ErrorCode.SERVER_INVALID_USER);
					Log.logStandardMessage(ErrorCode.getErrorString(ErrorCode.SERVER_INVALID_USER));
					return errRet;
				}
			}
			
			request.setAuthenticationStatus( false );
			request.setOutputFileName(ODSFile.uniqueFileName());
			
			if( m_userAuthentication != null )
			{
				Result errRet = null;
				
				if ((errRet = authenticateUser(username, BrioStringEncryption.decrypt(BrioStringEncryption.URLDecode(pword)))) != null)
					return( errRet );
				
				request.setAuthenticationStatus( true );
			}
		
			return( returnDataFile(processRequest( "buildCatalog", request, inputArgs, null, null, messageId.getValue(), username, false ), request.getDocFileName()) );
		}
		
		catch( Exception e )
		{
			return( exceptionResult( e ) );
		}
		
	}
	
	/**
	 * Builds its own Request and skips local authentication, so the operation is queued with the
	 * flag false. The database credentials go in the database fields, the XML string in the string
	 * value, and xmlTagsString in the document file name slot.
	 */
	public Result changeDBPassword(String userName, String userPasswd, String vendorName,
			String vendorPasswd, String xmlString, String xmlTagsString, UlongObject messageId)
	{
		try
		{
			Request request = new Request();
			
			request.setUsername( userName );
			request.setPassword( userPasswd );
			request.setAuthenticationStatus( false );
			request.setDatbaseUsername(vendorName);
			request.setDatabasePassword(vendorPasswd);
			request.setStringVal( xmlString );
			request.setDocFileName( xmlTagsString );
			
			return( processRequest( "changeDBPassword", request, null, null, null, messageId.getValue(), userName, false ) );
		}
		
		catch( Exception e )
		{
			// Log the error
			Log.logException( null, e );
			return( exceptionResult( e ) );
		}
	}
	
	/**
	 * Like changeDBPassword: no local check, the new password rides in its own field, and a fresh
	 * output file name is set.
	 */
	public Result changePassword(String uname, String password, String newPassword, UlongObject messageId)
	{
		try
		{
			Request request = new Request();
			
			request.setUsername( uname );
			request.setPassword( password );
			request.setAuthenticationStatus( false );
			request.setNewUserPassword(newPassword);
			request.setOutputFileName(ODSFile.uniqueFileName());
			
			return( processRequest( "changePassword", request, null, null, null, messageId.getValue(), uname, false ) );
		}
		
		catch( Exception e )
		{
			// Log the error
			Log.logException( null, e );
			return( exceptionResult( e ) );
		}
	}
	
	/**
	 * Polls the stored result for a message queued earlier. When it succeeded, the returned
	 * document list is flattened and cached under sessionId, not a username. A null result from
	 * getResult raises an exception here, which the catch turns into exceptionResult.
	 */
	public Result checkStatusOfGetDocuments( String sessionId, UlongObject messageId )
		{
			Result res = null;
		
			try
			{
				res = getResult( messageId, messageId );
				
				// Get the document names
				if (res.getErrorCode() == 0)
				{
					// A missing entry starts a new UserDocumentInfo; the same object is stored
					// back after reinitializing.
					UserDocumentInfo docInfo = (UserDocumentInfo) m_userAccessibleDocList.get( sessionId );
					if( docInfo == null )
						docInfo = new UserDocumentInfo( sessionId );

					// reAssembleDocList returns null when the array does not hold ObjectList
					// elements, and the array is then kept as returned.
					Object objArray[] = reAssembleDocList(res.getObjectArray());
					if (objArray != null)
						res.setObjectArray(objArray);
					
					docInfo.reinitializeDocIDList( res.getObjectArray() );
					
					// Add it to the list
					m_userAccessibleDocList.put( sessionId, docInfo );
				}
			}
			
			catch( Exception e )
			{
				// Log the error
				Log.logException( null, e );
				return( exceptionResult( e ) );
			}
		
			return( res );
		}
	
	/**
	 * After this, document lookups find no cached entry and fetch the user's list again.
	 */
	public void clearUsersDocCache()
	{
		m_userAccessibleDocList.clear();
	}
	
	/**
	 * Same steps as GetCountFuncRowCount with an output file name and returnDataFile, all inside a
	 * try that turns exceptions into exceptionResult.
	 */
	public Result createDMTable( Request request, String inputArgs, UlongObject messageId )
	{
		
		try
		{
			String username = request.getUsername();
			String pword = request.getPassword();
			
			if (m_portalPortNum.get() > 0)
			{
				String userGroups[] = null;

				userGroups = getUserGroups(username, BrioStringEncryption.URLDecode(pword));
				request.setStringArray2(userGroups);
				
				if (userGroups == null)
				{
					Result errRet = new Result();
					errRet.setErrorCode(ErrorCode.SERVER_INVALID_USER);
					Log.logStandardMessage(ErrorCode.getErrorString(ErrorCode.SERVER_INVALID_USER));
					return errRet;
				}
			}
			
			request.setAuthenticationStatus( false );
			request.setOutputFileName(ODSFile.uniqueFileName());
			
			if( m_userAuthentication != null )
			{
				Result errRet = null;
				
				if ((errRet = authenticateUser(username, BrioStringEncryption.decrypt(BrioStringEncryption.URLDecode(pword)))) != null)
					return( errRet );		// If we fail authentication, return this error
			
				request.setAuthenticationStatus( true );
			}
		
			return( returnDataFile(processRequest( "createDMTable", request, inputArgs, null, null, messageId.getValue(), username, false ), request.getDocFileName()) );
		}
		
		catch( Exception e )
		{
			return( exceptionResult( e ) );
		}
		
	}
	
	public  Result executeQuery( Request request, UlongObject messageId )
	{
		return executeQuery( request, null, messageId );
	}
	
	/**
	 * Same steps as GetCountFuncRowCount, queued as "processQuery". t1 is taken before any check
	 * so that the audit line covers authentication time too.
	 */
	public Result executeQuery( Request request, String inputArgs, UlongObject messageId )
	{
		Date t1 = new Date();
		try
		{
			String username = request.getUsername();
			String pword = request.getPassword();
			
			if (m_portalPortNum.get() > 0)
			{
				String userGroups[] = null;

				userGroups = getUserGroups(username, BrioStringEncryption.URLDecode(pword));
				request.setStringArray2(userGroups);
				
				if (userGroups == null)
				{
					Result errRet = new Result();
					errRet.setErrorCode(ErrorCode.SERVER_INVALID_USER);
					Log.logStandardMessage(ErrorCode.getErrorString(ErrorCode.SERVER_INVALID_USER));
					return errRet;
				}
			}
			
			request.setAuthenticationStatus( false );
			request.setOutputFileName(ODSFile.uniqueFileName());
			
			if( m_userAuthentication != null )
			{
				Result errRet = null;
				
				if ((errRet = authenticateUser(username, BrioStringEncryption.decrypt(BrioStringEncryption.URLDecode(pword)))) != null)
					return( errRet );		// If we fail authentication, return this error
			
				request.setAuthenticationStatus( true );
			}
		
			Result retVal = processRequest( "processQuery", request, inputArgs, null, null, messageId.getValue(), username, false);			
			
			// The audit line gets a readable document name. A name starting with "@$@$" is looked
			// up in the user's cache as a unique id display string. Otherwise everything after the
			// first ".bqy" is kept: "a.bqyReport" gives "Report". A ".bqy" at index 0 is left
			// alone because the test is > 0.
			if (AuditLog.getAuditLogMode()) {
				Date t2 = new Date();
				String tempDocName = request.getDocumentName();
				if (tempDocName.startsWith("@$@$")) {
				    UserDocumentInfo docInfo = (UserDocumentInfo) m_userAccessibleDocList.get( username );
					if( docInfo != null )
					{
						DocumentIdentifier docId = docInfo.getID( tempDocName, 1 );
						
						if( docId != null )
							tempDocName = docId.m_documentDisplayName;			
					}
				}
				else {
					if (tempDocName.indexOf(".bqy") > 0)
						tempDocName = tempDocName.substring(tempDocName.indexOf(".bqy")+4);
				}

				AuditLog.writeLine(t1, t2, username, "ProcessQuery", tempDocName, getServerProcess().getProcessName());							
			}

			// Audit logging comes before returnDataFile, but it uses only the request's document
			// name, not the data file.
			return(returnDataFile(retVal, request.getDocFileName()) );
		}
		
		catch( Exception e )
		{
			return( exceptionResult( e ) );
		}
		
	}
	
	// Secure Server API
	public  Result executeQuery( Request request, String inputArgs, Integer portNum, UlongObject messageId )
	{
		return executeQuery( request, null, inputArgs, portNum, messageId );
	}
	
	/**
	 * Stores the portal host and port for this thread and then runs the plain executeQuery path.
	 */
	public  Result executeQuery( Request request, String inputArgs, String portalHostname, Integer portNum, UlongObject messageId )
	{
		m_portalHostname.set(portalHostname);
		m_portalPortNum.set(portNum.intValue());
		
		return executeQuery( request, inputArgs, messageId );
	}
	
	public Result executeSPQuery( Request request, UlongObject messageId )
	{
		return executeSPQuery( request, null, messageId );
	}
	
	/**
	 * Follows GetCountFuncRowCount's steps with one difference: portal groups are appended after
	 * any strings the caller already placed in the second array, instead of replacing them.
	 */
	public Result executeSPQuery( Request request, String inputArgs, UlongObject messageId )
	{
		try
		{
			String username = request.getUsername();
			String pword = request.getPassword();
			
			if (m_portalPortNum.get() > 0)
			{
				String userGroups[] = null;

				userGroups = getUserGroups(username, BrioStringEncryption.URLDecode(pword));
				
				if (userGroups == null)
				{
					Result errRet = new Result();
					errRet.setErrorCode(ErrorCode.SERVER_INVALID_USER);
					Log.logStandardMessage(ErrorCode.getErrorString(ErrorCode.SERVER_INVALID_USER));
					return errRet;
				}
				else if (request.getStringArray2() == null)
				{
					request.setStringArray2(userGroups);
				}
				else
				{
					// For example, an existing {"g1"} and groups {"p1","p2"} become
					// {"g1","p1","p2"}.
					String temp1[] = request.getStringArray2();
					String temp2[] = new String[temp1.length + userGroups.length];
					System.arraycopy(temp1, 0, temp2, 0, temp1.length);
					System.arraycopy(userGroups, 0, temp2, temp1.length, userGroups.length);
					request.setStringArray2(temp2);
				}
			}
			
			request.setAuthenticationStatus( false );
			request.setOutputFileName(ODSFile.uniqueFileName());
			
			if( m_userAuthentication != null )
			{
				Result errRet = null;
				
				if ((errRet = authenticateUser(username, BrioStringEncryption.decrypt(BrioStringEncryption.URLDecode(pword)))) != null)
					return( errRet );		// If we fail authentication, return this error
			
				request.setAuthenticationStatus( true );
			}
		
			return( returnDataFile(processRequest( "processSPQuery",	request, inputArgs, null, null, messageId.getValue(), username, false ), request.getDocFileName()) );
		}
		
		catch( Exception e )
		{
			return( exceptionResult( e ) );
		}
	}
	
	// Secure Server API
	public Result executeSPQuery( Request request, String inputArgs, Integer portNum, UlongObject messageId )
	{
		// Portal variant with no hostname; it delegates to the five-argument form below.
		return executeSPQuery( request, null, inputArgs, portNum, messageId );
	}
	
	public Result executeSPQuery( Request request, String inputArgs, String portalHostname, Integer portNum, UlongObject messageId )
	{
		// Same thread-local setup as the other portal entry points, then the normal executeSPQuery
		// path.
		m_portalHostname.set(portalHostname);
		m_portalPortNum.set(portNum.intValue());
		
		return executeSPQuery( request, inputArgs, messageId );
	}
	
	/**
	 * Shared body of the four getUserAccessible* methods. paramVal takes priority over paramVal2,
	 * and isReposDoc is set only with paramVal2. With isAuthenticated true the local check is
	 * skipped, yet the request is still flagged authenticated whenever an authenticator exists.
	 * Only the omitDocs false path, used by getUserAccessibleDocuments, refreshes the
	 * username-keyed cache.
	 */
	private Result fetchUserDocs(String username, String pword, UlongObject messageId, String partitionName, boolean isAuthenticated, String methodName, String paramVal, String paramVal2, boolean isReposDoc, boolean omitDocs)
	{
		
		
		String[] userGroups = null;
		
		Request request = new Request();
		
		request.setUsername( username );
		request.setPassword( pword );
		request.setAuthenticationStatus( false );
		request.setURL( partitionName );
		request.setOutputFileName(ODSFile.uniqueFileName());
		
		if (paramVal != null)
			request.setStringVal( paramVal );
		else if (paramVal2 != null)
		{
			request.setStringVal( paramVal2 );
			request.setIsRepDoc( isReposDoc );
		}
		
		if( m_userAuthentication != null )
		{
			if (!isAuthenticated)
			{						
				Result errRet = null;
				// In portal mode getDocumentHeader passes the password plain
				String plainPassword = (m_portalPortNum.get() > 0) ? pword : BrioStringEncryption.decrypt(BrioStringEncryption.URLDecode(pword));
				// This four-argument form also receives this thread's portal host and port.
				if ((errRet = authenticateUser(username, plainPassword, m_portalHostname.get(), m_portalPortNum.get())) != null)
					return( errRet );		// If we fail authentication, return this error
				
				if (m_portalPortNum.get() > 0)
				{
					// In portal mode this replaces any string value set from paramVal or paramVal2
					// above.
					request.setStringVal("AUTHENTICATED");
					// The groups come from the password as this method received it, the plain one
					// in portal mode.
					userGroups = getUserGroups(username, pword);
				
					if (userGroups == null)
					{
						Result errRet2 = new Result();
						errRet2.setErrorCode(ErrorCode.SERVER_INVALID_USER);
						Log.logStandardMessage(ErrorCode.getErrorString(ErrorCode.SERVER_INVALID_USER));
						return errRet2;
					}
					else
					{
						request.setStringArray2(userGroups);
					}
				}
			}
			
			request.setAuthenticationStatus( true );
		}
		
		// methodName picks the backend listing: "getAccessibleDocuments", "getFolderDocs",
		// "getAccessibleLiteDocs" or "getAccessibleSearchDocs".
		Result retVal = processRequest( methodName, request, null, null, null, messageId.getValue(), username, false );
		// If there were no errors, add the documents to the list
		if (retVal.getErrorCode() == 0 && !omitDocs)
		{
			// Get the document names
			UserDocumentInfo docInfo = (UserDocumentInfo) m_userAccessibleDocList.get( username );
			// A missing entry gives a new UserDocumentInfo, which is filled and then put back
			// under the username.
			if(  docInfo == null )
				docInfo = new UserDocumentInfo( username );
		
			Object objArray[] = reAssembleDocList(retVal.getObjectArray());
			if (objArray != null)
				retVal.setObjectArray(objArray);
			
			// Add the documents on the server from this retrieval
			docInfo.reinitializeDocIDList( retVal.getObjectArray() );
			
			// Add it to the list
			m_userAccessibleDocList.put( username, docInfo );
		}
		
		// Always overwrites the Result's string array: with the portal groups, or with null when
		// no groups were fetched here. getDocumentHeader reads the groups back from this slot.
		retVal.setStringArray(userGroups);
		
		return( retVal );
		
	}
	
	public Result getDocument(String partitionName, String username,
			String password, String documentName, ScriptInfo scriptInfo, UlongObject messageId)
	{
		// Port 0 keeps portal mode off for this thread during the retrieval.
		return getDocument(partitionName, username, password, documentName, scriptInfo, messageId,
				null, new Integer(0) );
	}
	
	// Secure Server API
	public Result getDocument(String partitionName, String username,
			String password, String documentName, ScriptInfo scriptInfo, UlongObject messageId,
			String portalHostname, Integer portNum)
	{
		// Starts the audit timer before decoding, authentication and file lookup.
		Date t1 = new Date();  //Mark starting time, needed for audit log
		try
		{
			Result result;
			Result retVal = null;
			String path = null;
			boolean tmpFile = false;
			
			if( password==null )
			{
				username = BlenderObfuscator.decryptUsername( username );
			}
			
			m_portalHostname.set(portalHostname);
			m_portalPortNum.set(portNum.intValue());
			
			// In portal mode both the username and the password go through decryptUsername.
			if (m_portalPortNum.get() > 0)
			{
				username = BlenderObfuscator.decryptUsername( username );
				password = BlenderObfuscator.decryptUsername( password );
			}
			
			// Seeds the audit name with the requested name; getDocumentHeader replaces it when it
			// resolves a cached document.
			m_uniqueDocDisplayName.set(documentName);	
			// A failed header returns its Result unchanged through the final else; only a success
			// goes on to locate the file.
			if( ( result = getDocumentHeader( partitionName, username, password, documentName, messageId ) ).getErrorCode() == 0 )
			{		
			
				path = null;
					
				// If a local file was specified, use that
				if( ( new java.io.File( result.getStringValue() ) ).exists() )
				{
					// An existing path given in the Result is opened as is, and BQFile is built
					// with true for this case.
					path = result.getStringValue();
					tmpFile = true;
				}
					
				else
				{
					// Otherwise the file is looked up in the server's document directory
					ServerFileDirectory fileNameDictionary = (ServerFileDirectory) ( m_objectRepository.getAnInstance( "brio.server.ServerFileDirectory", null ) );
					// A name that is not an existing file is joined to the server's document
					// directory with the platform separator.
					path = fileNameDictionary.getDocumentDirectory();
					path += java.io.File.separator;
					path += result.getStringValue();
				}
			
				if( path != null )
				{
					BQFile byteBlob;
					
					// If the file is missing, no byte blob is attached and the Result is still
					// returned with its error code unchanged.
					if( ( new java.io.File( path ) ).exists() )
					{
						byteBlob = new BQFile( tmpFile );
				
						// Open the BQY
						byteBlob.newInputFile( path );
						result.setByteBlob( byteBlob );
					}
					
					// Script arguments are added after the header's strings as three
					// count-prefixed groups. Form "a=1&b=2", no cookies and URL "c=3" append
					// "2","a=1","b=2","0","1","c=3".
					if( scriptInfo != null )
					{
						String tmpArr[] = result.getStringArray();
						Vector paramVector = new Vector();
						String args[];
						
						// Establish the arguments in the following sequence:
						// 1. formInputStringArray
						// 2. cookieEnvironmentStringArray
						// 3. urlArgumentStringArrray
						args = parseFormInputArguments( scriptInfo.getFormInputArgumentStr() );
						appendString( paramVector, args );
						args = parseCookieArguments( scriptInfo.getCookieEnvironment() );
						appendString( paramVector, args );
						args = parseURLArguments( scriptInfo.getURLArgumentStr() );
						appendString( paramVector, args );
				
						// Add the new criteria and overwrite the old array
						result.setStringArray( appendVectorString( tmpArr, paramVector ) );
					}
					
					if (AuditLog.getAuditLogMode()) {
					Date t2 = new Date();

					// Resolved the same way as in executeQuery, but it starts from the display
					// name that getDocumentHeader may have stored.
					String tempDocName = m_uniqueDocDisplayName.get();
					if (documentName.startsWith("@$@$")) {
						UserDocumentInfo docInfo = (UserDocumentInfo) m_userAccessibleDocList.get( username );
						if( docInfo != null )
						{
							DocumentIdentifier docId = docInfo.getID( documentName, 1 );
							
							if( docId != null )
								tempDocName = docId.m_documentDisplayName;			
						}
					}
					else {
						if (documentName.indexOf(".bqy") > 0)
							tempDocName = documentName.substring(documentName.indexOf(".bqy")+4);
					}
					
					AuditLog.writeLine(t1, t2, username, "Retrieve Document", tempDocName, getServerProcess().getProcessName());
					}
					
					retVal = result;
				}
				else
				{
					result.setErrorCode( ErrorCode.SERVER_CANT_FIND_DOCUMENT );
					retVal = result;
				}
			}
			else
				retVal = result;
		
			return( retVal );
		}
		
		catch( Exception e )
		{
			// Log the error
			Log.logException( null, e );
			return( exceptionResult( e ) );
		}
	}
	
	/**
	 * Resolves the requested name to a document the user may open and queues "getDocument". Names
	 * starting with "@$@$" go through unchanged. Other names are looked up in the user's cached
	 * list, and the list is refreshed once on a miss. A successful Result gets the SSL flag
	 * appended to its string array.
	 */
	public Result getDocumentHeader(String partitionName, String username, String password, String documentName, UlongObject messageId)
	{
		try
		{
			int docTypeID = 0;
			int docIdKey=0;
			
			Request request = new Request();
						
			request.setURL( partitionName );
			request.setUsername( username );
			// A portal caller gives a plain password, so it is encrypted and URL-encoded here,
			// giving the request the same form that other clients send.
			if (m_portalPortNum.get() > 0)
			{
				request.setPassword( URLEncoder.encode(BrioStringEncryption.encrypt(password)) );
			}
			else
			{
				request.setPassword( password );
			}
			request.setAuthenticationStatus( false );
			request.setOutputFileName(ODSFile.uniqueFileName());
			
			if( m_userAuthentication != null )
			{
				Result errRet = null;
				
				// The request holds the password as a client sends it, also when it came plain in portal mode
				if ((errRet = authenticateUser(username, BrioStringEncryption.decrypt(BrioStringEncryption.URLDecode(request.getPassword())))) != null)
					return( errRet );		// If we fail authentication, return this error
				
				request.setAuthenticationStatus( true );
			}
		
			// Look up the user's cached document list
			UserDocumentInfo docInfo = (UserDocumentInfo) m_userAccessibleDocList.get( username );
			
			// The "@$@$" prefix sets type 1, which makes getID compare unique id display strings,
			// and also sets settiswitch on the request.
			if (documentName.startsWith("@$@$")) {
				docTypeID = 1;
				docIdKey=1;
				request.settiswitch(true);
			}
			
			// The cache is filled on a miss in portal mode or for unprefixed names. A prefixed
			// name outside portal mode never reads docInfo, so it can stay null.
			if (docInfo == null && (m_portalPortNum.get() > 0 || docIdKey != 1))
			{
				// The password goes on as received: plain in portal mode, as fetchUserDocs expects
				// there, and in client form otherwise, which fetchUserDocs decodes and decrypts.
				Result result = getUserAccessibleDocuments( username,
													   password,
													   messageId );
				
				// The user doesn't have access to any documents
				docInfo = (UserDocumentInfo) m_userAccessibleDocList.get( username );
				if( docInfo == null )
				{
					Result errRet = new Result();
					errRet.setErrorCode( ErrorCode.SERVER_CANT_FIND_DOCUMENT );
					return( errRet );
				}
				
				// fetchUserDocs left the portal groups in the Result's string array, so they are
				// reused instead of opening a second portal session.
				if (m_portalPortNum.get() > 0)
					request.setStringArray2(result.getStringArray());
			}
			else if (m_portalPortNum.get() > 0)
				request.setStringArray2(getUserGroups(username, password));
			
			// A prefixed name is already a unique id string and goes to the backend as it is.
			if (docIdKey == 1)
				request.setDocumentName( documentName );
			else
			{
				DocumentIdentifier docId = null;
				// On a miss the list is fetched again and looked up once more. A second miss
				// returns SERVER_CANT_FIND_DOCUMENT.
				if( ( docId = docInfo.getID( documentName, docTypeID ) ) == null )
				{
					// Refresh the user's document list and look the document up again
					getUserAccessibleDocuments( username,
											   password,
											   messageId );
					if( ( docId = ( (UserDocumentInfo) m_userAccessibleDocList.get( username ) ).getID( documentName, docTypeID ) ) == null )
					{
						Result errRet = new Result();
						errRet.setErrorCode( ErrorCode.SERVER_CANT_FIND_DOCUMENT );
						return( errRet );
					}
				}
				// The backend gets the unique id display string; the display name is kept for
				// getDocument's audit line.
				request.setDocumentName( docId.getUniqueIDDisplayString() );
				m_uniqueDocDisplayName.set(docId.m_documentDisplayName);
			}
			
			Result returnVal = processRequest( "getDocument", request, null, null, null, messageId.getValue(), username, false );
			if (returnVal.getErrorCode() == 0)
			{
				// appendStringToStringArray leaves a null string array null, so the flag is
				// appended only when the backend returned strings.
				returnVal.setStringArray(appendStringToStringArray(returnVal.getStringArray(), m_128SSLEncryption));
			}
			
			return( returnVal );
			
		}
		
		catch( Exception e )
		{
			// Log the error
			Log.logException( null, e );
			return( exceptionResult( e ) );
		}
	}
	
	/**
	 * Same checks as GetCountFuncRowCount with an output file name, but no input arguments and no
	 * returnDataFile.
	 */
	public Result getDocumentOceList(Request request, UlongObject messageId)
	{
		try
		{	
			String username = request.getUsername();
			String pword = request.getPassword();
			
			if (m_portalPortNum.get() > 0)
			{
				String userGroups[] = null;

				userGroups = getUserGroups(username, BrioStringEncryption.URLDecode(pword));
				request.setStringArray2(userGroups);
				
				if (userGroups == null)
				{
					Result errRet = new Result();
					errRet.setErrorCode(ErrorCode.SERVER_INVALID_USER);
					Log.logStandardMessage(ErrorCode.getErrorString(ErrorCode.SERVER_INVALID_USER));
					return errRet;
				}
			}

			request.setAuthenticationStatus( false );
			request.setOutputFileName(ODSFile.uniqueFileName());

			if( m_userAuthentication != null )
			{
				Result errRet = null;
				
				if ((errRet = authenticateUser(username, BrioStringEncryption.decrypt(BrioStringEncryption.URLDecode(pword)))) != null)
					return( errRet );		// If we fail authentication, return this error
				
				request.setAuthenticationStatus( true );
			}
		
			Result returnVal = processRequest( "getDocumentOceList", request, null, null, null, messageId.getValue(), username, false );
			
			return( returnVal );
		}
		
		catch( Exception e )
		{
			// Log the error
			Log.logException( null, e );
			return( exceptionResult( e ) );
		}
	}
	
	/**
	 * Same checks as GetCountFuncRowCount; no input arguments and no output file name.
	 */
	public Result getDocumentQueryList(Request request, UlongObject messageId)
	{
		
		try
		{	
			String username = request.getUsername();
			String pword = request.getPassword();
			
			if (m_portalPortNum.get() > 0)
			{
				String userGroups[] = null;

				userGroups = getUserGroups(username, BrioStringEncryption.URLDecode(pword));
				request.setStringArray2(userGroups);
				
				if (userGroups == null)
				{
					Result errRet = new Result();
					errRet.setErrorCode(ErrorCode.SERVER_INVALID_USER);
					Log.logStandardMessage(ErrorCode.getErrorString(ErrorCode.SERVER_INVALID_USER));
					return errRet;
				}
			}

			request.setAuthenticationStatus( false );
			
			if( m_userAuthentication != null )
			{
				Result errRet = null;
				
				if ((errRet = authenticateUser(username, BrioStringEncryption.decrypt(BrioStringEncryption.URLDecode(pword)))) != null)
					return( errRet );		// If we fail authentication, return this error
				
				request.setAuthenticationStatus( true );
			}
		
			Result returnVal = processRequest( "getDocumentQueryList", request, null, null, null, messageId.getValue(), username, false	);
			
			return( returnVal );
		}
		
		catch( Exception e )
		{
			// Log the error
			Log.logException( null, e );
			return( exceptionResult( e ) );
		}
	}
	
	/**
	 * Same steps as GetCountFuncRowCount with an output file name and returnDataFile, inside a
	 * try.
	 */
	public Result getForeignKeys(Request request, String inputArgs, UlongObject messageId)
	{
		try
		{
			String username = request.getUsername();
			String pword = request.getPassword();
			
			if (m_portalPortNum.get() > 0)
			{
				String userGroups[] = null;

				userGroups = getUserGroups(username, BrioStringEncryption.URLDecode(pword));
				request.setStringArray2(userGroups);
				
				if (userGroups == null)
				{
					Result errRet = new Result();
					errRet.setErrorCode(ErrorCode.SERVER_INVALID_USER);
					Log.logStandardMessage(ErrorCode.getErrorString(ErrorCode.SERVER_INVALID_USER));
					return errRet;
				}
			}
			
			request.setAuthenticationStatus( false );
			request.setOutputFileName(ODSFile.uniqueFileName());
			
			if( m_userAuthentication != null )
			{
				Result errRet = null;
				
				if ((errRet = authenticateUser(username, BrioStringEncryption.decrypt(BrioStringEncryption.URLDecode(pword)))) != null)
					return( errRet );		// If we fail authentication, return this error
				
				request.setAuthenticationStatus( true );
			}
		
			return( returnDataFile(processRequest( "getForeignKeys", request, inputArgs, null, null, messageId.getValue(), username, false ), request.getDocFileName()) );
		}
		
		catch( Exception e )
		{
			return( exceptionResult( e ) );
		}
		
	}
	
	/**
	 * Sets an output file name but returns the processRequest Result directly, without
	 * returnDataFile.
	 */
	public Result getJoinFlagsInfo(Request request, String inputArgs, UlongObject messageId)
	{
		try
		{
			String username = request.getUsername();
			String pword = request.getPassword();
			
			if (m_portalPortNum.get() > 0)
			{
				String userGroups[] = null;

				userGroups = getUserGroups(username, BrioStringEncryption.URLDecode(pword));
				request.setStringArray2(userGroups);
				
				if (userGroups == null)
				{
					Result errRet = new Result();
					errRet.setErrorCode(ErrorCode.SERVER_INVALID_USER);
					Log.logStandardMessage(ErrorCode.getErrorString(ErrorCode.SERVER_INVALID_USER));
					return errRet;
				}
			}
			
			request.setAuthenticationStatus( false );
			request.setOutputFileName(ODSFile.uniqueFileName());
			
			if( m_userAuthentication != null )
			{
				Result errRet = null;
				
				if ((errRet = authenticateUser(username, BrioStringEncryption.decrypt(BrioStringEncryption.URLDecode(pword)))) != null)
					return( errRet );		// If we fail authentication, return this error
				
				request.setAuthenticationStatus( true );
			}
		
			return( processRequest( "getJoinFlagsInfo", request, inputArgs, null, null, messageId.getValue(), username, false ) );
		}
		
		catch( Exception e )
		{
			return( exceptionResult( e ) );
		}
		
	}
	
	public Result getResult( UlongObject messageId, UlongObject messageOnly )
	{
		// Fetches the result stored under the message id and finishes it through returnResult;
		// only messageId is read.
		return( returnResult( getMessageResult( messageId.getValue() ) ) );
	}
	
	public String getServerHostname()
	{
		// Gives null when no server process is attached, instead of throwing.
		ServerProcessRep process = getServerProcess();
		if (process != null)
			return process.getProcessName();
		
		return null;
	}
	
	public Result getUserAccessibleDocuments( String username, String pword, UlongObject messageId )
	{
		// No partition, and authentication is not skipped.
		return getUserAccessibleDocuments(username, pword, messageId, null, false);
	}
	
	public Result getUserAccessibleDocuments( String username, String pword, UlongObject messageId, String partitionName )
	{
		return getUserAccessibleDocuments(username, pword, messageId, partitionName, false);
	}
	
	public Result getUserAccessibleDocuments( String username, String pword, UlongObject messageId, String partitionName, boolean isAuthenticated )
	{
		try
		{
			// Only this listing caches documents (omitDocs false) and so feeds getDocumentHeader's
			// lookups.
			return fetchUserDocs(username, pword, messageId, partitionName, isAuthenticated, "getAccessibleDocuments", null, null, false, false);		
		}
		
		catch( Exception e )
		{
			// Log the error
			Log.logException( null, e );
			return( exceptionResult( e ) );
		}
	}
	
	public Result getUserAccessibleFolderDocuments( String username, String pword, UlongObject messageId, String partitionName, boolean isAuthenticated, String path)
	{	
		try
		{
			// The folder path goes in as paramVal; omitDocs true leaves the document cache
			// untouched.
			return fetchUserDocs(username, pword, messageId, partitionName, isAuthenticated, "getFolderDocs", path, null, false, true);		
		}
		
		catch( Exception e )
		{
			// Log the error
			Log.logException( null, e );
			return( exceptionResult( e ) );
		}
	}
	
	public Result getUserAccessibleLiteDocuments( String username, String pword, UlongObject messageId, String partitionName, boolean isAuthenticated )
	{	
		try
		{
			// No extra parameter; omitDocs true leaves the document cache untouched.
			return fetchUserDocs(username, pword, messageId, partitionName, isAuthenticated, "getAccessibleLiteDocs", null, null, false, true);		
		}
		
		catch( Exception e )
		{
			// Log the error
			Log.logException( null, e );
			return( exceptionResult( e ) );
		}
	}
	
	public Result getUserAccessibleSearchDocuments( String username, String pword, UlongObject messageId, String partitionName, boolean isAuthenticated, String searchDocs, boolean isReposDoc)
	{	
		try
		{
			// searchDocs goes in as paramVal2, so isReposDoc is set on the request; the cache is
			// left untouched.
			return fetchUserDocs(username, pword, messageId, partitionName, isAuthenticated, "getAccessibleSearchDocs", null, searchDocs, isReposDoc, true);		
		}
		
		catch( Exception e )
		{
			// Log the error
			Log.logException( null, e );
			return( exceptionResult( e ) );
		}
	}
	
	// Returns the user's groups from the portal, or null if the connection fails
	private String[] getUserGroups(String username, String pword)
	{

		// Reuses a Blender instance from the repository under a read lock and creates one only
		// when none is returned.
		Blender blenderInstance = (Blender) m_objectRepository.getAnInstance( "brio.server.Blender", new LockMode( LockMode.READ_LOCK ) );
		
		if (null == blenderInstance)
			blenderInstance = (Blender) m_objectRepository.newInstance( "brio.server.Blender", new LockMode( LockMode.READ_LOCK ) );
		
		BlenderRequest request = new BlenderRequest();

		request.m_username = username;
		request.m_password = pword;
		request.m_rmHostAddress = m_portalHostname.get();
		request.m_port = m_portalPortNum.get();
		
		// Connect uses this thread's portal host and port, so the Secure Server overloads must set
		// them first.
		Result result = blenderInstance.Connect( request );
		int errorCode = result.getErrorCode();
		// The session token is read before the error code is checked, so DisConnect receives it on
		// both paths.
		int sessionId = result.getPriviledgeToken();
		
		if( errorCode == 0 )
		{			
			request.m_sessionid = sessionId;
			
			result = blenderInstance.GetUserGroupList( request );
			String currGroup[] = result.getStringArray();
			
			request.m_sessionid = sessionId;
			
			blenderInstance.DisConnect( request );
			// The group array can be null if GetUserGroupList returned none, and callers treat
			// null as an invalid user.
			return(currGroup);
		}
		else
		{
			// A failed connect still disconnects with whatever token came back, then gives null.
			request.m_sessionid = sessionId;
			
			blenderInstance.DisConnect( request );
			return(null);
		}
	}
	
	/**
	 * Same steps as GetCountFuncRowCount with an output file name, inside a try; the Result is
	 * returned directly.
	 */
	public Result isInClauseAllowed(Request request, String inputArgs, UlongObject messageId)
	{
		try
		{
			String username = request.getUsername();
			String pword = request.getPassword();
			
			if (m_portalPortNum.get() > 0)
			{
				String userGroups[] = null;

				userGroups = getUserGroups(username, BrioStringEncryption.URLDecode(pword));
				request.setStringArray2(userGroups);
				
				if (userGroups == null)
				{
					Result errRet = new Result();
					errRet.setErrorCode(ErrorCode.SERVER_INVALID_USER);
					Log.logStandardMessage(ErrorCode.getErrorString(ErrorCode.SERVER_INVALID_USER));
					return errRet;
				}
			}
		
			request.setAuthenticationStatus( false );
			request.setOutputFileName(ODSFile.uniqueFileName());
			
			if( m_userAuthentication != null )
			{
				Result errRet = null;
				
				if ((errRet = authenticateUser(username, BrioStringEncryption.decrypt(BrioStringEncryption.URLDecode(pword)))) != null)
					return( errRet );		// If we fail authentication, return this error
				
				request.setAuthenticationStatus( true );
			}
		
			return( processRequest( "isInClauseAllowed", request, inputArgs, null, null, messageId.getValue(), username, false ) );
		}
		
		catch( Exception e )
		{
			return( exceptionResult( e ) );
		}
		
	}
	
	public Result localAuthLogin(String username, String password, UlongObject messageId)
	{
		// Local authentication is a server setting; when it is off, the call fails with
		// SERVER_CANT_ACCEPT_LOCAL_AUTH and login is never reached.
		if (SystemEnvironment.isLocalAuthAccepted())
			return login(username, password, messageId);
		
		Result errRet2 = new Result();
		errRet2.setErrorCode(ErrorCode.SERVER_CANT_ACCEPT_LOCAL_AUTH);
		return errRet2;
		
	}
	
	public Result login(String username, String password, UlongObject messageId)
	{
		// Log them in!
		try
		{
			// With a local authenticator, login never reaches the backend; the password here is
			// plain, not in client form.
			if( m_userAuthentication != null )
			{
				Result errRet = null;
				
				if ((errRet = authenticateUser(username, password)) != null)
					return( errRet );		// If we fail authentication, return this error
				Result returnVal;
				
				returnVal = new Result();
				// Returns the password encrypted and URL-encoded, the form the other methods later
				// URL-decode and decrypt.
				returnVal.setStringValue(URLEncoder.encode(BrioStringEncryption.encrypt(password)));
				return returnVal;
			}
			
			// Otherwise let the BQ process authenticate the user
			Request request = new Request();
			// Without a local authenticator, "authenticateUser" is queued so that the backend
			// checks the credentials.
			request.setUsername(username);
			request.setPassword(password);
			request.setAuthenticationStatus( false );
			request.setOutputFileName(ODSFile.uniqueFileName());
			
			return( processRequest( "authenticateUser", request, null, null, null, messageId.getValue(), username, false ) );
		}
		
		catch( Exception e )
		{
			// Log the error
			Log.logException( null, e );
			return( exceptionResult( e ) );
		}
	}
	
	/**
	 * Splits on each delimiter and keeps empty pieces between delimiters: "a=1&&b" gives
	 * "a=1","","b". A trailing delimiter adds no empty piece, and an empty string gives an empty
	 * array. The start moves one character past each match, which fits the single-character
	 * delimiters the callers pass.
	 */
	private String[] parseArguments( 	String argsString,
										String delim,
										boolean trimSpace,
										boolean doURLDecode )
	{
		// Splits the argument string at each delimiter into an array
		//
		// If argsString is null, NULL is returned
		if( argsString == null )
			return( null );
			
		int i = 0;
		int strLen = argsString.length();
		int argStartLoc;
		int argEndLoc;
		Vector argVector = new Vector();
		String args[];
		
		for( argStartLoc = argEndLoc = 0; argStartLoc < strLen; )
		{
			// Find the next location for the wanted argument
			argEndLoc = argsString.indexOf( delim, argStartLoc );
			
			// No further delimiter: the rest of the string is the last piece.
			if( argEndLoc == -1 )
			{
				// This is the last string
				argVector.addElement( argsString.substring( argStartLoc ) );
				break;
			}
			else
			{
				argVector.addElement( argsString.substring( argStartLoc, argEndLoc ) );
				argStartLoc = argEndLoc+1;
			}
		}
		
		args = new String[ argVector.size() ];
		
		for( i = 0; i < args.length; i++ )
		{
			// Trimming happens before URL decoding, so spaces produced by decoding are kept.
			if( doURLDecode )
				args[ i ] = BrioStringEncryption.URLDecode(	(trimSpace ? ( (String) argVector.elementAt( i ) ).trim() : ( (String) argVector.elementAt( i ) ) ) );
			else
				args[ i ] = (trimSpace ? ( (String) argVector.elementAt( i ) ).trim() : ( (String) argVector.elementAt( i ) ) );				
		}
		
		return( args );
	}
	
	/**
	 * Cookies are split on ";", trimmed and URL-decoded. Only the first entry starting with
	 * "BRIOPASSWORD" is blanked; it stays as "" so the count and positions of the other entries do
	 * not change.
	 */
	private String[] parseCookieArguments( String cookieArgString )
	{
		// Replaces password with "" and returns the array
		String cookieArgs[] = parseArguments( cookieArgString, ";", true, true );
		
		if( cookieArgs != null )
		{
			String passwordName = "BRIOPASSWORD";
			
			for( int i = 0; i < cookieArgs.length; i++ )
			{
				if( cookieArgs[ i ].startsWith( passwordName ) )
				{
					cookieArgs[ i ] = "";
					break;
				}
			}
		}
		
		return( cookieArgs );
	}
	
	/**
	 * Form input splits on "&", is URL-decoded and is not trimmed.
	 */
	private String[] parseFormInputArguments( String formInputArgString )
	{
		return( parseArguments( formInputArgString, "&", false, true ) );
	}

	private String[] parseURLArguments( String urlArgString )
	{
		// Same splitting as form input: "&", URL-decoded, untrimmed.
		return( parseArguments( urlArgString, "&", false, true ) );
	}
	
	/**
	 * Flattens an array of ObjectList into one array of their elements, in order, skipping null
	 * inner arrays: lists of 2 and 3 give 5 elements. Only the first element's type is checked, so
	 * every element must be an ObjectList.
	 */
	Object[] reAssembleDocList(Object[] bklistArg)
	{
		if (bklistArg == null || bklistArg.length <= 0 || !(bklistArg[0] instanceof ObjectList))
			return null;
		
		int i, count = 0;
		
		for (i = 0; i < bklistArg.length; i++)
		{
			Object[] temp = ((ObjectList) bklistArg[i]).getObjectArray();
			if ((temp != null))
				count += temp.length;
		}
		
		// The first pass only counts, so the result is sized exactly; count is reset to 0 and
		// reused as the write index.
		Object[] finalObjList = new Object[count];
		
		count = 0;
		for (i = 0; i < bklistArg.length; i++)
		{
			Object[] temp = ((ObjectList) bklistArg[i]).getObjectArray();
			if (temp == null)
				continue;
			for (int j = 0; j < temp.length; j++, count++)
				finalObjList[count] = temp[j];
		}
		
		return finalObjList;
	}
	
	private Result returnDataFile(Result retVal, String docFileName)
	{
		Result r;
		r = returnResult(retVal);
		// The file is kept while the request is still processing or when the keep-temp setting is
		// on; otherwise an existing file is deleted after returnResult.
		if (!SystemEnvironment.getKeepTempFileSetting() && r.getErrorCode() != ErrorCode.SERVER_REQUEST_IS_PROCESSING && docFileName != null)
		{
			File file = new File(docFileName);
			if (file.exists())
				file.delete();
		}
		
		return r;
		
	}
	
	/**
	 * Authenticates locally like the other calls but never fetches portal groups. The job goes in
	 * processRequest's third slot, where other calls pass inputArgs.
	 */
	public Result scheduleJob( Request request, ODSJob theJob, UlongObject messageId )
	{
		
		try
		{
			String username = request.getUsername();
			String password = request.getPassword();
			
			request.setAuthenticationStatus( false );
			request.setOutputFileName(ODSFile.uniqueFileName());
			
			if( m_userAuthentication != null )
			{
				Result errRet = null;
				
				if ((errRet = authenticateUser(username, BrioStringEncryption.decrypt(BrioStringEncryption.URLDecode(password)))) != null)
					return( errRet );		// If we fail authentication, return this error
			
				request.setAuthenticationStatus( true );
			}
		
			// The temp file is deleted after queuing whatever the Result's error code is, unlike
			// returnDataFile.
			Result returnVal = processRequest( "scheduleJob", request, theJob, null, null, messageId.getValue(), username, false );
			
			// Delete the temp file we have been passed, if one
			if (!SystemEnvironment.getKeepTempFileSetting() && request.getDocFileName() != null)
			{
				File file = new File(request.getDocFileName());
				if (file.exists())
					file.delete();
			}
			
			return( returnVal );
		}
		
		catch( Exception e )
		{
			return( exceptionResult( e ) );
		}
	}
	
	public Result showRemarks(Request request, UlongObject messageId)
	{
		return showRemarks(request, null, messageId);
	}
	
	/**
	 * Same checks as GetCountFuncRowCount, except that the authentication flag is left as it
	 * arrived and set true only after a successful check.
	 */
	public Result showRemarks(Request request, String inputArgs, UlongObject messageId)
	{	
		String username = request.getUsername();
		String pword = request.getPassword();
		
		if (m_portalPortNum.get() > 0)
		{
			String userGroups[] = null;

			userGroups = getUserGroups(username, BrioStringEncryption.URLDecode(pword));
			request.setStringArray2(userGroups);
			
			if (userGroups == null)
			{
				Result errRet = new Result();
				errRet.setErrorCode(ErrorCode.SERVER_INVALID_USER);
				Log.logStandardMessage(ErrorCode.getErrorString(ErrorCode.SERVER_INVALID_USER));
				return errRet;
			}
		}

		if( m_userAuthentication != null )
		{
			Result errRet = null;
			
			if ((errRet = authenticateUser(username, BrioStringEncryption.decrypt(BrioStringEncryption.URLDecode(pword)))) != null)
				return( errRet );
			
			request.setAuthenticationStatus( true );
		}
		
		return( processRequest( "showRemarks", request, inputArgs, null, null, messageId.getValue(), request.getUsername(), false ) );
	}
	
	private void writeODSLogFile(String odsFile)
	{
			int index;
			// odsFile must contain ".tmp", or substring throws before the try is reached. For
			// example "/t/x.tmp" becomes "/t/x.log".
			String fileToSearch = odsFile.substring(0, ((index = odsFile.indexOf(".tmp") )));
			fileToSearch += ".log";
			File file = new File(fileToSearch);
			
			try
			{
				if (file.exists())
				{
				InputStream f1 = new FileInputStream(file);
				long bytePos=file.length();
				int bytesLeft;
				byte [] buffer = new byte[8096];
			
				// Reads at most 8096 bytes per pass and logs each chunk as a trace message, using
				// the platform's default charset. The log file is deleted after it is copied.
				while (bytePos > 0) {
				bytesLeft = f1.read(buffer, 0, (int) (bytePos > buffer.length ? buffer.length : bytePos));
				Log.logTraceMessage(new String(buffer, 0, bytesLeft));
				bytePos -= bytesLeft;
				}
				f1.close();
				file.delete();
				}
			}
			catch (Exception e)
			{
				Log.logException("Problem to copy the log file generated by BQ proccess to the Java log file" ,e);
			}
		}
	
	/**
	 * Inner, not static, so reinitializeDocIDList can read the outer thread's portal port.
	 */
	class UserDocumentInfo
	{
		public String m_username = null;
		
		public Vector m_docIDList = new Vector(); // This is a vector of DocumentIdentifiers
		
		public UserDocumentInfo( String username )
		{
			m_username = username;
		}
		
		/**
		 * Linear scan of the current list; gives the first identifier with that unique id, or
		 * null.
		 */
		private DocumentIdentifier findIDByUniqueID( int uniqueID )
		{
			DocumentIdentifier currDocId = null;
			
			for( Enumeration docList = m_docIDList.elements() ; docList.hasMoreElements() ;  )
			{
				DocumentIdentifier docId = (DocumentIdentifier) docList.nextElement();
				if( docId.m_UniqueID == uniqueID )
				{
					currDocId = docId;
					break;
				}
			}
			
			return( currDocId );
		}
		
		/**
		 * Type 1 compares the unique id display string; any other type matches any of the 60, 55
		 * or 50 id forms. The first match wins, and no match gives null.
		 */
		public DocumentIdentifier getID(String name, int docTypeID)
		{
			DocumentIdentifier currDocId = null;
			boolean docFound = false;
			
			for( Enumeration docList = m_docIDList.elements() ; docList.hasMoreElements() ;  )
			{
				currDocId = (DocumentIdentifier) docList.nextElement();
				
				if (docTypeID == 1)
				{
					if( currDocId.getUniqueIDDisplayString().equals( name ) )
					{
						docFound = true;
						break;
					}
				}	
				else if (currDocId.get60ID().equals( name ) || 
					currDocId.get55ID().equals( name ) ||
					currDocId.get50ID().equals( name ))
					{
						docFound = true;
						break;
					}
			}
			
			if (!docFound)
				currDocId = null;
				
			return( currDocId );
		}
		
		public boolean isEmpty()
		{
			return ( m_docIDList.isEmpty() );
		}
		
		/**
		 * Rebuilds the list from DocumentInfo objects. An identifier already held for the same
		 * unique id is reused. Each DocumentInfo gets its URL doc id written back, which changes
		 * the caller's array. Every element must be a DocumentInfo, or the cast throws.
		 */
		public synchronized void reinitializeDocIDList( Object docIDList[] )
		{
			DocumentIdentifier docId;
			Vector newVectList = new Vector();
			
			// Create a new doc id list
			if( docIDList != null )
			{
				for( int i = 0; i < docIDList.length; i++ )
				{
					// In portal mode, documents with privilege 0 are left out of the new list.
					DocumentInfo docInfo = (DocumentInfo) docIDList[ i ];
					
					//  Add the document name to the list
					if (m_portalPortNum.get() <= 0 || docInfo.getPriviledge() != 0)
					{
						// Looks in the old list, which is why the new vector is built apart and
						// swapped in only after the loop.
						if( ( docId = findIDByUniqueID( docInfo.getDocUniqueId() ) ) == null )
							docId = new DocumentIdentifier( docInfo.getDocumentName(), docInfo.getDocumentDisplayName(), docInfo.getDocUniqueId() );
						
						// Set the document complete unique id
						docInfo.setURLDocID( docId.getUniqueIDDisplayString() );
						newVectList.addElement( docId );
					}
				}
			}
			
			// Reinitialize list
			m_docIDList.removeAllElements();
			// Identifiers missing from the new input are dropped here.
			m_docIDList = newVectList;
		}

	}

}
