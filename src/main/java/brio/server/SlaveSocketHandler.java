package brio.server;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.net.Socket;

/**
 *	This class contains the handlers for a slave
 */
class SlaveSocketHandler implements SocketHandler
{
	/**
	 * Holds the remote interface manager
	 */
	private RemoteInterfaceManager m_remoteInterfaceMgr = null;

	/**
	 * Holds the port number at which this server is listening
	 */
	private int m_listeningPort = 0;

	/**
	 * Holds the portal host name.
	 */
	private String m_portalHostname = null;

	/**
	 * Holds the portal port number.
	 */
	private int m_portalPortNum = 0;

	/**
	 * Process the incoming request. Deserialize the data
	 * stream, find the method to handle the request, and
	 * create the response
	 * 
	 * @param socketConnection The socket connection through which the request is
	 * arriving
	 */
	public void run( Socket socketConnection )
	{
		// Variables
		SimpleMessage simpleMsgRequest;
		Object deserializedObject;
		Message sMessage, rMessage, message = null;
		ObjectSerialization objSerializer;
		Method method;
		Class cls;
		Object interfaceObject;
		int i, totalArguments;
		Class[] arguments = null;
		Object[] argValues = null;
		Object returnValue = null;
		UlongObject ulongObject = null;
		boolean bPortal = false;			// whether portal name is passed 
		int arraySize;

		objSerializer = new ObjectSerialization();
		message = null;				// return message - may be a error

		try
		{
			deserializedObject = null;
			ulongObject = null;

			objSerializer.setInputStream( socketConnection.getInputStream() );
			objSerializer.setOutputStream( socketConnection.getOutputStream() );

			sMessage = null;
			try
			{
				deserializedObject = objSerializer.deserialize();
			}
			catch( VersionMisMatchException vme )
			{
				Log.logException( "ODS Server version mismatch with Client:", vme );

				Result rs =  new Result();
				rs.setErrorCode( ErrorCode.SERVER_VERSION_MISMATCH );
				rs.setErrorMsg( vme.getMessage() );
				rMessage = new Message();
				rMessage.setReturnValue( rs );
				objSerializer.serialize( rMessage );

				// return return message immediately.
				return;
			}
			catch( Exception e )
			{
				Log.logException( null, e );
				Log.logException( "Exception during serialization, could be version mismatch, please check your client's version", e );

				Result rs =  new Result();
				rs.setErrorCode( ErrorCode.SERVER_VERSION_MISMATCH );
				rs.setErrorMsg( ErrorCode.getErrorString( ErrorCode.SERVER_VERSION_MISMATCH ) + " Please check your installation." );
				rMessage = new Message();
				rMessage.setReturnValue( rs );
				objSerializer.serialize( rMessage );

				// return return message immediately.
				return;
			}

			if( deserializedObject instanceof SimpleMessage )
			{
				// If this is a Simple Message
				simpleMsgRequest = (SimpleMessage) deserializedObject;
				if( simpleMsgRequest.m_opCode == SimpleMessage.REQUEST_ID )
				{
					// If this is a ulong arguement
					ulongObject = new UlongObject( simpleMsgRequest.m_intArg );

					// Read a message object
					try
					{
						deserializedObject = objSerializer.deserialize();
						// and then fall through below
					}
					catch( VersionMisMatchException vme )
					{
						Log.logException( "ODS Server version mismatch with Client:", vme );

						Result rs =  new Result();
						rs.setErrorCode( ErrorCode.SERVER_VERSION_MISMATCH );
						rs.setErrorMsg( vme.getMessage() );
						rMessage = new Message();
						rMessage.setReturnValue( rs );
						objSerializer.serialize( rMessage );

						// return return message immediately.
						return;
					}
					catch( Exception e )
					{
						Log.logException( null, e );
						Log.logException( "Exception during serialization, could be version mismatch, please check your client's version", e );

						Result rs =  new Result();
						rs.setErrorCode( ErrorCode.SERVER_VERSION_MISMATCH );
						rs.setErrorMsg( ErrorCode.getErrorString( ErrorCode.SERVER_VERSION_MISMATCH ) + " Please check your installation." );
						rMessage = new Message();
						rMessage.setReturnValue( rs );
						objSerializer.serialize( rMessage );

						// return return message immediately.
						return;
					}
				}
				else
				{
					// Otherwise, it is an administrative request
					// (SimpleMessage) Use the Admin interface to determine the
					// request, and process it
					SlaveAdminImpl slaveAdminImpl;

					slaveAdminImpl = (SlaveAdminImpl) ObjectRepositoryImpl.getObjectRepository().getAnInstance( "brio.server.SlaveAdminImpl", null );

					if( simpleMsgRequest.m_opCode == SimpleMessage.SHUT_DOWN_SYSTEM )
						slaveAdminImpl.shutdownSystem();
					else if( simpleMsgRequest.m_opCode == SimpleMessage.REINITIALIZE_SERVICE )
						slaveAdminImpl.reinitialize();
					else if( simpleMsgRequest.m_opCode == SimpleMessage.IS_ALIVE )
					{
						SimpleResult simpleResult = new SimpleResult();
						simpleResult.m_strValue = slaveAdminImpl.getServiceName();
						ObjectSerialization resultSerializer = new ObjectSerialization();
						resultSerializer.setOutputStream( socketConnection.getOutputStream() );
						resultSerializer.serialize( simpleResult );
					}
					else if( simpleMsgRequest.m_opCode == SimpleMessage.SHUT_DOWN_SERVICE )
					{
						int nRet = slaveAdminImpl.getLastMessageID();
						SimpleResult simpleResult = new SimpleResult();
						simpleResult.m_intValue = nRet;
						ObjectSerialization resultSerializer = new ObjectSerialization();
						resultSerializer.setOutputStream( socketConnection.getOutputStream() );
						resultSerializer.serialize( simpleResult );

						// if there are messages in the queue, wait for the last one to be flushed and
						// then unregister it w/ the dispatcher
						slaveAdminImpl.closeDownSystem();

						ObjectSerialization objSerialDispatch = new ObjectSerialization();
						Socket socket = slaveAdminImpl.getDispatcherConnection().connect();

						objSerialDispatch.setInputStream( socket.getInputStream() );
						objSerialDispatch.setOutputStream( socket.getOutputStream() );

						System.out.println( "Going to shutdown the service" );
						SimpleMessage sm = new SimpleMessage();
						sm.m_opCode = SimpleMessage.JAVA_SERVICE_SHUTDOWN;
						sm.m_intArg = m_listeningPort;

						objSerialDispatch.serialize( sm );
						socket.close();

						slaveAdminImpl.shutdownSystem();
					}
					// Return the result value
					return;
				}
			} // If this is not a (Simple) Message, send back an error

			if( !( deserializedObject instanceof Message ) )
			{

				Result result = new Result();
				result.setErrorCode( ErrorCode.SERVER_UNKNOWN_MESSAGES );
				rMessage = new Message();
				rMessage.setReturnValue( result );
				objSerializer.serialize( rMessage );

				return;
			}

			sMessage = ( Message ) deserializedObject;
			// Do the Get method on the MessageHandlers collection to get the
			// handler with the interface name as key
			interfaceObject = m_remoteInterfaceMgr.getInterfaceObject( sMessage.getInterfaceName() );
			if( interfaceObject != null )
			{
				arraySize = sMessage.getTotalArguments();

				if( ulongObject != null )
					arraySize++;

				cls = interfaceObject.getClass();

				// Hook in Portal
				if( ( m_portalPortNum > 0 ) &&
						( ( sMessage.getMethodName().compareTo("getDocument") == 0 ) ||
						  ( sMessage.getMethodName().compareTo("executeQuery") == 0 ) ||
						  ( sMessage.getMethodName().compareTo("executeSPQuery") == 0 ) ||
						  ( sMessage.getMethodName().compareTo("GetIdentifierQuoteStr") == 0 ) ) )
				{
					bPortal = true;
					arraySize += 2;
				}

				if( arraySize > 0 )
				{
					arguments = new Class[arraySize];
					argValues = new Object[arraySize];
				}

				totalArguments = sMessage.getTotalArguments();
				for( i = 0; i < totalArguments; i++ )
				{
					if( sMessage.getArgument( i ) instanceof NullObject )
					{
						arguments[i] = ( ( NullObject ) ( sMessage.getArgument( i ) ) ).getNullObjectClass();
						argValues[i] = null;
					}
					else
					{
						arguments[i] = sMessage.getArgument( i ).getClass();
						argValues[i] = sMessage.getArgument( i );
					}
				}

				if( bPortal )
				{
					i = totalArguments;

					arguments[i] = m_portalHostname.getClass();
					argValues[i] = m_portalHostname;
					i++;

					Integer portNumber = new Integer( m_portalPortNum );
					arguments[i] = portNumber.getClass();
					argValues[i] = portNumber;
					i++;
					totalArguments += 2;
				}

				// Locally saved authentication is checked per request rather than at startup.
				if( !SystemEnvironment.isLocalAuthAccepted() ) {
					// reject request if arg no.0 is ODS Request and request LocalAuth is true
					if( argValues != null && argValues[0] instanceof Request && ( (Request)argValues[0] ).getislocalAuth() ) {
						Result result = new Result();
						result.setErrorCode( ErrorCode.SERVER_CANT_ACCEPT_LOCAL_AUTH );
						rMessage = new Message();
						rMessage.setReturnValue( result );
						objSerializer.serialize( rMessage );
						Log.logStandardMessage( "ODS Reject request with reason: ODS does not allow locally saved authentication" );
						return;
					}
				}

				if( ulongObject != null )
				{
					arguments[totalArguments] = ulongObject.getClass();
					argValues[totalArguments] = ulongObject;
				}

				Log.logDebugMessage( "Method name is " + sMessage.getMethodName() + " Interface Name is " + sMessage.getInterfaceName() );
				method = cls.getDeclaredMethod( sMessage.getMethodName(), arguments );
				try {
					returnValue = method.invoke( interfaceObject, argValues );
				}
				catch ( InvocationTargetException exp ) {
					Log.logException( null, exp );
					if( exp.getTargetException() instanceof OutOfMemoryError ) {
						Log.logStandardMessage( "Encounters OutOfMemoryError, attempt to clear usercache." );
						// try to clear users' document cache to free memory
						QueryServiceImpl serviceImpl = (QueryServiceImpl)m_remoteInterfaceMgr.getInterfaceObject("QueryService");
						if( serviceImpl != null ) {
							serviceImpl.clearUsersDocCache();
							Log.logStandardMessage( "SlaveSocketHandler, usercache cleared." );
						}
					}
					// Error in the method, send back an error message
					Result result = new Result();
					result.setErrorCode( ErrorCode.SERVER_EXCEPTION_IS_THROWN );
					returnValue = result;
				}

				if( returnValue != null )
				{
					message = new Message();
					message.setReturnValue( returnValue );

					String strErrorCode = null;
					if( returnValue instanceof Result )
						strErrorCode = ErrorCode.getErrorString( ( ( Result ) returnValue ).getErrorCode() );

					Util.logActionTraceMessage( "ODS Node Action", Util.getHostName( socketConnection.getInetAddress() ), "Method Name: " + sMessage.getMethodName() + " Status: " + strErrorCode );

					if( returnValue instanceof Result && ( ( Result ) returnValue ).getErrorCode() != 0 )
					{
						String errorMessage = ErrorCode.getErrorString( ( ( Result ) returnValue ).getErrorCode() );
						Log.logStandardMessage( errorMessage );
					}
				}
			}
			else
			{
				// Did not find a handler, return an error message
				Result result = new Result();
				result.setErrorCode( ErrorCode.SERVER_INTERFACE_NOT_FOUND );
				message = new Message();
				message.setReturnValue( result );
			}
			// Return the result value
			if( message != null )
				objSerializer.serialize( message );
		}
		catch( Exception e )
		{
			Log.logException( null, e );
			// Error in processing, send back an error message
			Result result = new Result();
			result.setErrorCode( ErrorCode.SERVER_EXCEPTION_IS_THROWN );
			rMessage = new Message();
			rMessage.setReturnValue( result );
			try {
				objSerializer.serialize( rMessage );
			}
			catch( Exception ex ) {
			}
		}

		return;
	}

	public void setListeningPort( int listeningport )
	{
		m_listeningPort = listeningport;
	}

	public void setPortalHostname( String portalHostname )
	{
		m_portalHostname = portalHostname;
	}

	public void setPortalPortNum( int portalPortNum )
	{
		m_portalPortNum = portalPortNum;
	}

	public void setRemoteInterfaceManager( RemoteInterfaceManager remoteInterfaceMgr )
	{
		m_remoteInterfaceMgr = remoteInterfaceMgr;
	}
}
