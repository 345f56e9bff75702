package brio.server;

import java.lang.reflect.Method;
import java.net.InetAddress;
import java.net.Socket;

// This is a specific socket handler for Dispatcher. It gets notified when there is a service locator connection establish.
// It will use object serialization to get the communication done.
class DispatcherSocketHandler implements SocketHandler{

	// The dispatcher instance.
	private Dispatcher m_dispatcher = null;

	public DispatcherSocketHandler(Dispatcher kDispatcher){
		super();
		m_dispatcher = kDispatcher;
	}

	private void processSimpleMessage(SimpleMessage aMsg, ObjectSerialization aClient, InetAddress aSerIP){
		boolean end = false;
		try{
			Object result = null;
			if (aMsg != null){
				String clientSvcName = Util.getHostName(aSerIP);

				switch(aMsg.m_opCode){
				  case SimpleMessage.GET_SERVICE_PORT:{
					  	Util.logActionTraceMessage("Get Node Address", clientSvcName, null);
						ServiceNetInfo netInfo = m_dispatcher.getNextAvailableService();
						if (netInfo == null)
							Util.logActionTraceMessage("Get Node Address", clientSvcName, "Failed to find a slave listening port for CGI");
						SimpleResult status = new SimpleResult();
						result = status;
						if (netInfo != null){
							status.m_intValue = netInfo.m_portNum;
							Util.logActionTraceMessage("Get Node Address", clientSvcName, "Return port number " + netInfo.m_portNum + " Host name " + netInfo.m_hostName);
							status.m_intValue1 = netInfo.m_messageID;
							status.m_strValue = netInfo.m_hostName;
						}
					  }
					  break;

				  case SimpleMessage.REGISTER_JAVA_SERVICE:{
					  	Util.logActionTraceMessage("Register ODS Node", clientSvcName, null);
						int portNum = aMsg.m_intArg;
						m_dispatcher.registerJavaService(clientSvcName, aSerIP, portNum);
						result = new SimpleResult();
					  }
					  break;

				  case SimpleMessage.REGISTER_PROCESS_FACTORY:{
					  	Util.logActionTraceMessage("Register ODS Process Factory", clientSvcName, null);
						int portNum = aMsg.m_intArg;
						m_dispatcher.registerProcessFactory(clientSvcName, aSerIP, portNum);
						}
						break;

				  case SimpleMessage.JAVA_SERVICE_SHUTDOWN:{
					  	Util.logActionTraceMessage("Shut down ODS Node", clientSvcName, null);
						int portNum = aMsg.m_intArg;
						m_dispatcher.javaServiceShutdown(clientSvcName, portNum);
					  }
					  break;

				  case SimpleMessage.REGET_SERVICE_PORT:
				  case SimpleMessage.REGET_SPECIFIC_MESSAGE_RESULT:{
					  	Util.logActionTraceMessage("Reconnect to ODS Node", clientSvcName, null);
					  	int messageID = aMsg.m_intArg;
					  	m_dispatcher.removeUnreachableJRE(messageID);
						// Choose the next available one
						ServiceNetInfo netInfo = m_dispatcher.getNextAvailableService();
						if (netInfo == null)
							Log.logDebugMessage("DispatcherSocketHandler - Can't find a service port");
						SimpleResult status = new SimpleResult();
						result = status;
						if (netInfo != null){
							status.m_intValue = netInfo.m_portNum;
							Util.logActionTraceMessage("Reconnect to ODS Node", clientSvcName, "Return port number " + netInfo.m_portNum + " Host name " + netInfo.m_hostName);
							status.m_intValue1 = netInfo.m_messageID;
							status.m_strValue = netInfo.m_hostName;
						}
					  }
					  break;
					  
				  case SimpleMessage.IS_ALIVE:{
					  	Util.logActionTraceMessage("ODS Node alive signal", clientSvcName, null);
					  	boolean isRegistered = false;
					  	int portNum = aMsg.m_intArg;
					  	isRegistered = m_dispatcher.updateJavaServiceIsAlive(clientSvcName, portNum);
					  	SimpleResult myresult = new SimpleResult();
					  	myresult.m_intValue = (isRegistered?1:0);
					  	result = myresult;
					  	break;
					  	}			  

				  case SimpleMessage.GET_SPECIFIC_MESSAGE_RESULT:{
				  		Util.logActionTraceMessage("Retrieve pending request result", clientSvcName, null);
				  		int messageID = aMsg.m_intArg;
				  		ServiceNetInfo netInfo = m_dispatcher.getServiceWithMsgID(messageID);
				  		SimpleResult aRet = new SimpleResult();
				  		result = aRet;
				  		if (netInfo != null){
				  			aRet.m_intValue = netInfo.m_portNum;
				  			aRet.m_strValue = netInfo.m_hostName;
				  			aRet.m_intValue1 = messageID;
				  		}
					  }
					  break;

				  case SimpleMessage.START_SYSTEM:{
				  		Util.logActionTraceMessage("Start up ODS System", clientSvcName, null);
				  		result = new SimpleResult();
					  }
					  break;

				  case SimpleMessage.CTRL_SYSTEM_SHUT_DOWN:{
					  	Util.logActionTraceMessage("Shut down ODS System", clientSvcName, null);
						m_dispatcher.shutdownService();
				  		result = new SimpleResult();
				  		end = true;
				  	  }
					  break;

				}

				// Write reponse back to client.
				if (result != null)
					aClient.serialize(result);
			}
		}catch(Exception e){
			Log.logException(null, e);
		}finally{
			if (end == true){
				System.exit(0);
			}
		}
	}

	public void run(Socket client){
		// Create the ObjectSerialization for deserialize.
		ObjectSerialization objSerialize = new ObjectSerialization();

		// Get RemoteInterfaceManager from the object repository
		ObjectRepository objRep = ObjectRepositoryImpl.getObjectRepository();
		RemoteInterfaceManager serverIntf = (RemoteInterfaceManager)objRep.getAnInstance("brio.server.RemoteInterfaceManagerImpl", null);

		Message retMsg = null;
		Object result = null;

		try{
			// We need to variable to hold results.
			Object[] arguments = null;
			Object reflectArgs = null;

			//Set socket object stream to serialization object.
			objSerialize.setInputStream(client.getInputStream());
			objSerialize.setOutputStream(client.getOutputStream());

			try{
				// Initialize the result object to null.
				result = null;
				// Get input and deserialize the input stream.
				result = objSerialize.deserialize();
			} catch(VersionMisMatchException ej){
				Log.logException("ODS Server version mismatch with Client:", ej);
				Result rslt = new Result();
				rslt.setErrorCode(ErrorCode.SERVER_VERSION_MISMATCH);
				rslt.setErrorMsg(ej.getMessage());
				retMsg = new Message();
				retMsg.setReturnValue(rslt);
				objSerialize.serialize(retMsg);
				// Return now
				return;
			} catch(Exception ef){
				Log.logException("Exception during serialization, could be version mismatch, please check your client's version", ef);
				Result rslt = new Result();
				rslt.setErrorCode(ErrorCode.SERVER_VERSION_MISMATCH);
				retMsg = new Message();
				retMsg.setReturnValue(rslt);
				objSerialize.serialize(retMsg);
				// Return now
				return;
			}

			// Internal message sent by the ODS, cannot go beyond this.
			if (result instanceof SimpleMessage){
				SimpleMessage aMsg = (SimpleMessage)result;

				processSimpleMessage(aMsg, objSerialize, client.getInetAddress());

			} else if (result instanceof Message){
				// Now, cast to Message allocated.
				Message msg = (Message)result;

				// Initialize retMsg to null.
				retMsg = null;

				// Get Object need to invoke
				Object obj = serverIntf.getInterfaceObject(msg.getInterfaceName());

				// Check for valid interface object name.
				if (obj != null){
					// All the new to deal with reflection

					int size = (reflectArgs != null) ? msg.getTotalArguments()+1 : msg.getTotalArguments();

					Class objClass = obj.getClass();
					Class[] cls = null;
					if (size > 0){
						cls = new Class[size];
						arguments = new Object [size];
					}

					int i;
					for (i = 0; i < msg.getTotalArguments(); i++){
						if (msg.getArgument(i) instanceof NullObject){
							// Get NullObject from Message.
							NullObject nulObj = (NullObject)msg.getArgument(i);
							// Get the Class of this object.
							cls[i] = nulObj.getNullObjectClass();
							// Assign null to arguments[i]
							arguments[i] = null;
						}else{
							cls[i] = msg.getArgument(i).getClass();
							arguments[i] = msg.getArgument(i);
						}
					}

					if (reflectArgs != null){
						cls[i] = reflectArgs.getClass();
						arguments[i] = reflectArgs;
					}

					// Get Method using class and method name.
					Method meth = objClass.getDeclaredMethod(msg.getMethodName(), cls);

					// Invoke this method with arguments retrieved from Message. Need Check for return value from Invoke()
					StringBuffer sb_debug_mesg = new StringBuffer();
					sb_debug_mesg.append("Method Name: ");
					sb_debug_mesg.append(msg.getMethodName());
					Util.logActionTraceMessage("Administration Method", Util.getHostName(client.getInetAddress()), sb_debug_mesg.toString());
					Object retObj = meth.invoke(obj, arguments);

					if (retObj != null){
						retMsg = new Message();
						retMsg.setReturnValue(retObj);
					}
				}else{
					// The command is invalid, need to indicate that to client.
					Result serverErr = new Result();
					serverErr.setErrorCode(ErrorCode.SERVER_INTERFACE_NOT_FOUND);
					retMsg = new Message();
					retMsg.setReturnValue(serverErr);
				}

				// Write reponse back to client.
				if (retMsg != null)
					objSerialize.serialize(retMsg);
			}else{
				// Unknown command received by the server, invalid request.
				Result serverErr = new Result();
				serverErr.setErrorCode(ErrorCode.SERVER_UNKNOWN_MESSAGES);
				retMsg = new Message();
				retMsg.setReturnValue(serverErr);
				objSerialize.serialize(retMsg);
			}
		}catch(Exception e){
			Log.logException(null, e);
			Result serverErr = new Result();
			serverErr.setErrorCode(ErrorCode.SERVER_EXCEPTION_IS_THROWN);
			retMsg = new Message();
			retMsg.setReturnValue(serverErr);
			try{
				// Write reponse back to client.
				objSerialize.serialize(retMsg);
			}catch(Exception ee){
			}
		}
	}
}
