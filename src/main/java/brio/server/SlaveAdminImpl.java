/*
 * Runs the node (non-dispatcher) side of the server administration. SlaveAdminImpl loads its
 * settings and asks the dispatcher for the configuration mode. It pulls changed files from the
 * dispatcher, then wires the remote interfaces, process repository and socket handler onto a port
 * one above the base listening port. After initialize, startSystem opens that port, registers it
 * with the dispatcher and starts two timer callbacks: a heart beat that shuts the process down
 * when the dispatcher stops acknowledging it, and an optional heap watcher that clears the users'
 * document cache. Every dispatcher call opens a fresh connection through the shared
 * m_dispatcherConnection, whose host and port must be set beforehand through the setters.
 */
package brio.server;

import java.io.File;
import java.io.IOException;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.Properties;

class SlaveAdminImpl extends AdminImpl {

    /**
     * Host and port of the dispatcher, filled by the setters; a new connection is opened from it
     * for each request.
     */
    private ConnectionInfo       m_dispatcherConnection;
    /**
     * Kept apart from the connection so updateModifiedFiles can resolve it and compare it with the
     * local address.
     */
    private String               m_dispatcherHostName;
    private String               m_serviceName;
    /**
     * Zero until initialize picks it; afterwards sent to the dispatcher on registration and with
     * each heart beat.
     */
    private int                  m_listeningPort;
    private SlaveSocketHandler   m_slaveSocketHandler;
    /**
     * Stays null if the audit log file could not be opened in initialize.
     */
    private AuditLog             m_auditLog;

    /**
     * Timer callback, not a thread itself: each timeout polls the dispatcher with IS_ALIVE and
     * exits the process on rejection or after repeated failures.
     */
    class HeartBeatThread implements TimeOutHandler {

        private Timer m_timer;
        /**
         * Counts consecutive timeouts whose poll threw; any successful, registered reply resets it
         * to zero.
         */
        private int   m_totatRetryFailures;


        public HeartBeatThread() {
            m_timer              = null;
            m_totatRetryFailures = 0;

            // The period given to the timer is the configured heart beat rate times 60; nothing
            // runs until start is called.
            m_timer = new Timer((m_heartBeatRate * 60), this);
        }

        public void onTimeOut() {
            boolean         problem         = false;
            boolean         isRegistered    = true;
            SimpleMessage   msg             = new SimpleMessage();
            RemoteCommunication cnct              = null;

            // ask the dispatcher whether this node is still registered
            msg.m_opCode   = SimpleMessage.IS_ALIVE;
            // The port identifies this node to the dispatcher and matches the one sent in
            // registerLocalListeningPort.
            msg.m_intArg   = m_listeningPort;

            try {
                SimpleResult result;

                cnct = new RemoteCommunication(m_dispatcherConnection.connect());
                result = (SimpleResult) cnct.sendRecv(msg, 0, true);

                // A missing reply and any value other than 1 both count as a rejection, which
                // shuts down at once below, whereas a thrown exception is retried.
                if(result == null || result.m_intValue != 1) {
                    isRegistered    = false;
                }

            } catch (Exception e) {

                problem = true;
                Log.logException("onTimeOut", e);
            }

            // Closed outside the try so the connection is released whether or not the poll failed.
            if(cnct != null)
                cnct.close();

            if(problem == true || isRegistered == false) {
                // Trace of failures: the counter goes from 0 to 1 on the first failed poll and
                // from 1 to 2 on the second, and the third sees 2 > 1 and shuts down. Three failed
                // polls in a row therefore end the process, while a rejection ends it on the
                // first.
                if(m_totatRetryFailures > 1 || isRegistered == false) {
                    //We've done too many retries to get this working or the Disptacher says that,
                    // we're not registered, so quit.
                    sendRegisterToDispatcherMessage();
                    closeDownSystem();
                    // The counter increment below is never reached on this path because the
                    // process exits here.
                    System.exit(0);
                }
                m_totatRetryFailures++;
            }
            else
                m_totatRetryFailures = 0;
        }

        /**
         * Sends a one-way REREGISTER to the process factory on the local host; no reply is read,
         * and a failure is only logged so the shutdown that follows still runs.
         */
        private void sendRegisterToDispatcherMessage() {
            RemoteCommunication     cnct;

            cnct = null;
            try {
                Log.logDebugMessage("Sending ProcFact to reregister");

                cnct = new RemoteCommunication(SystemEnvironment.getLocalHost(), getProcessFactoryPortNum());

                SimpleMessage simpleMsg = new SimpleMessage();
                simpleMsg.m_opCode = SimpleMessage.REREGISTER;
                cnct.sendObject(simpleMsg);

            } catch (Exception e) {
                Log.logException("sendRegisterToDispatcherMessage ", e);
            }
            if (cnct != null)
                cnct.close();

        }

        public void start() {
            m_timer.start();
        }
    }

    /**
     * Timer callback that requests a garbage collection and clears the query service's user
     * document cache when used heap reaches 80% of the configured limit.
     */
    class UserCacheCleanerThread implements TimeOutHandler {

        private Timer                   m_timer;
        private QueryServiceImpl        m_queryService;
        private long                   m_cacheMaxSize;


        public UserCacheCleanerThread(QueryServiceImpl queryService) {
            m_timer         = null;
            m_queryService  = null;

            //Multiply with ((1024 * 1024)) to convert into a Bytes
            m_cacheMaxSize  = (long) ((m_userCacheMaxSize << 20) * 0.8);

            // Polling period is the configured rate times 60; startSystem only builds this object
            // when both rate and size are positive.
            m_timer = new Timer((m_userCachePollingRate * 60), this);
            m_queryService = queryService;
        }

        public void onTimeOut() {

            Runtime runtime = Runtime.getRuntime();

            // A collection is requested first so that uncollected garbage is less likely to count
            // toward the used figure.
            runtime.gc();

            long cacheSize = runtime.totalMemory() - runtime.freeMemory();

            if(cacheSize >= m_cacheMaxSize) {
                // Shifting right by 20 reports whole megabytes, e.g. 90000000 bytes logs as 85MB.
                Log.logStandardMessage("***** Cleaning user cache; Total Memory Used=" + (cacheSize >> 20) + "MB");

                 // With a null query service the clear is skipped, though the collection and the
                 // log line still happen.
                 if(m_queryService != null)
                    m_queryService.clearUsersDocCache();
            }
        }


        public void start() {
            m_timer.start();
        }
    }

    /**
     * Dispatcher host and port stay unset until setDispatcherHostName and setDispatcherPortNum
     * run, and the listening port stays 0 until initialize.
     */
    public SlaveAdminImpl() {
        m_dispatcherConnection  = new ConnectionInfo();
        m_dispatcherHostName    = null;
        m_serviceName           = null;
        m_listeningPort         = 0;
        m_slaveSocketHandler    = new SlaveSocketHandler();
        m_auditLog              = null;
    }


    /**
     * Builds each subsystem by class name through the object repository and casts it to the type
     * of a field inherited from AdminImpl; an object of another type fails with ClassCastException
     * here.
     */
    protected void createSubSystems() {
        m_systemEnvironment  = (SystemEnvironment)
                m_objectRepository.newInstance("brio.server.SystemEnvironment", null);

        m_serverFileDirectory =(ServerFileDirectory)
                m_objectRepository.newInstance("brio.server.ServerFileDirectory", null);

        m_processRep = (ServerProcessRep)
                m_objectRepository.newInstance("brio.server.ServerProcessRep", null);

        m_htmlQueryService = (HTMLQueryService)
                m_objectRepository.newInstance("brio.server.HTMLQueryService", null);

        m_messageQueue = (MessageQueue)
                m_objectRepository.newInstance("brio.server.MessageQueue", null);

        m_remoteInterfaceMgr = (RemoteInterfaceManager)
                m_objectRepository.newInstance("brio.server.RemoteInterfaceManagerImpl", null);

        m_queryService = (QueryServiceImpl)
                m_objectRepository.newInstance("brio.server.QueryServiceImpl", null);

        m_MDDQueryService = (MDDQueryService)
                m_objectRepository.newInstance("brio.server.MDDQueryService", null);

        m_connectionMgr = (ConnectionManager)
                m_objectRepository.newInstance("brio.server.ConnectionManager", null);

    }


    public ConnectionInfo getDispatcherConnection() {
        return m_dispatcherConnection;
    }

    /**
     * A node keeps no node list, so callers get null rather than an array and must handle it.
     */
    public String[] getNodeNames() {
        return null;
    }

    /**
     * A node reports no process status for other nodes; callers get null.
     */
    public Result[] getNodeProcessStatus(String username, String password, String nodeName) {
        return null;
    }

    public String getServiceName() {
        return m_serviceName;
    }

    /**
     * Order matters: settings are read and verified before initializeSystem, and the file version
     * system is opened before it is used. The manager's configuration mode must be known before
     * deciding whether to synchronise files. Returns false on an unreadable ini file, failed
     * verification or no answer about the shared mode; otherwise it returns the result of
     * initializeSystem.
     */
    public boolean initialize() {
        boolean status;

        m_isRoleMaster = false;

        setODSLogFileName("ODSNode.log");

        String msg = readIniFile();

        // readIniFile reports failure by returning a reason string; null means the file was read.
        if(msg != null) {
            Log.logStandardMessage("ODS can't read ODS.ini file. Reason: " + msg);
            return false;
        }

        status = verifyAdminSetting();

        if (status == false)
            return (status);


        // The result is kept but not acted on until the wiring step below; the audit log, version
        // system and file synchronisation still run when it is false.
        status = initializeSystem(true);

        try {
            m_auditLog = new AuditLog("ODSNodeAuditLog.txt", getLogDirectory(),
                    getAuditLogMode());
        } catch ( IOException ioe) {
            // Failure to open the audit log is only logged, leaving m_auditLog null while
            // initialization goes on.
            Log.logStandardMessage("ODS can't initialize ODSNodeAudig.log : "+ioe.toString());
        }

        //m_fileVersionSystem should be initialized
        m_fileVersionControlSystem.open();

        initializeFileVersionSystem(null);

        try {
            // Called for its side effects: it sets m_ODSConfigurationMode and m_noSyncAttributes,
            // which the lines below depend on.
            isFileSharedModeOn();
        } catch(Exception e) {
            Log.logException("Node has problem to retrieve the file shared mode from the Manager", e);
            return false;
        }
        // The ini file is read-only in mode 1; in any other mode the files
        // are synchronised with the manager.
        setODSIniFileReadOnlyFlag(m_ODSConfigurationMode == ADMIN_SINGLE_CONFIGURATION_MODE);
        if(m_ODSConfigurationMode != ADMIN_SINGLE_CONFIGURATION_MODE)
        {
            // Files from the master are fetched first and then merged locally; a null result makes
            // the local step return at once.
            ODSFile []  originalFromMaster = synchronizeMasterFiles();
            synchronizeLocalFiles(originalFromMaster);
        }


        if (status == true) {

            // The same port is handed below to the process repository, the socket handler and the
            // connection manager, and later reported to the dispatcher.
            m_listeningPort         = selectAListeningPort();

            RMAdmin rmAdmin = (RMAdmin)
                    m_objectRepository.newInstance("brio.server.RMAdmin", null);

            rmAdmin.setAdmin(this);        // set AdminImpl reference in RMAdmin

            //add the interfaces defined by ODS into remote interface manager
            m_remoteInterfaceMgr.registerInterface("QueryService", "brio.server.QueryServiceImpl");
            m_remoteInterfaceMgr.registerInterface("HTMLQueryService", "brio.server.HTMLQueryService");
            m_remoteInterfaceMgr.registerInterface("ProcessRegistry", "brio.server.ServerProcessRep");
            m_remoteInterfaceMgr.registerInterface("RMAdmin", "brio.server.RMAdmin");
            m_remoteInterfaceMgr.registerInterface("LocalMachineServiceController", "brio.server.LocalMachineServiceController");
            m_remoteInterfaceMgr.registerInterface("ServerFileDirectory", "brio.server.ServerFileDirectory");
            m_remoteInterfaceMgr.registerInterface("SlaveAdmin", "brio.server.SlaveAdminImpl");
            m_remoteInterfaceMgr.registerInterface("MDDQueryService", "brio.server.MDDQueryService");
            m_remoteInterfaceMgr.registerInterface("JobSchedulerService", "brio.server.JobSchedulerService");
            // Portal mode registers one more interface and publishes the configured URL through
            // SystemEnvironment.
            if(m_PortalMode)
            {
                m_remoteInterfaceMgr.registerInterface("Blender", "brio.server.Blender");
                SystemEnvironment.setODSURL(m_ODSURL);
            }

            m_processRep.setServiceName(m_serviceName);
            m_processRep.setProcessFactoryPortNum(getProcessFactoryPortNum());
            m_processRep.setListeningPort(m_listeningPort);

            m_slaveSocketHandler.setListeningPort(m_listeningPort);
            m_slaveSocketHandler.setRemoteInterfaceManager(m_remoteInterfaceMgr);
            m_slaveSocketHandler.setPortalHostname(m_portalHostname);
            m_slaveSocketHandler.setPortalPortNum(m_portalPortNum);

            m_connectionMgr.setSocketHandler(m_slaveSocketHandler);
            m_connectionMgr.setListeningPort(m_listeningPort);

            m_documentContents = new DocumentContents();
        }

        return status;
    }

    public boolean isDispatcher() {
        return false;
    }

    class UnableToGetFileSharedModeException extends Exception {

    }
    /**
     * Asks the dispatcher for its file sharing mode, stores the mode and the list of attributes
     * not to synchronise, and returns the mode. A null reply, which sendMasterMessage also returns
     * after any communication error, becomes UnableToGetFileSharedModeException.
     */
    private int isFileSharedModeOn()
			throws UnableToGetFileSharedModeException {
    	Message msg = new Message();
        msg.setInterfaceName("DispatcherAdmin");
        msg.setMethodName("isFileSharedModeOn");

        Object returnObj = sendMasterMessage(msg);

        Message rmMsg;

        if(returnObj != null) {
            rmMsg   = (Message) returnObj;
            Result result = (Result) rmMsg.getReturnValue();
           	m_ODSConfigurationMode = result.getUlongValue();
           	m_noSyncAttributes = result.getStringValue();
            Log.logDebugMessage("No Sync attributes --> "+m_noSyncAttributes);
            return result.getUlongValue();
        } else
           	throw new UnableToGetFileSharedModeException();

	}
    /**
     * A node does not serve killing processes on other nodes; the answer is always false.
     */
    public boolean killProcessAtNode(String username, String password, String processID, String nodeName) {
        return false;
    }

    public boolean registerDocument(Request request)
    {
        return registerFileToVersionSystem(request);
    }

    /**
     * Registers this node's listening port and host name with the dispatcher; success only means
     * some reply arrived, and its content is not checked. The finally block closes the connection
     * on every path.
     */
    private boolean registerLocalListeningPort()  {
        RemoteCommunication     com = null;


            boolean succeeded = false;
            try {
                SimpleResult msgResult = null;

                SimpleMessage regMsg = new SimpleMessage();
                regMsg.m_opCode = SimpleMessage.REGISTER_JAVA_SERVICE;
                regMsg.m_intArg = m_listeningPort;
                regMsg.m_strArg = SystemEnvironment.getLocalHost().getHostName();

                com     = new RemoteCommunication(m_dispatcherConnection.connect());

                msgResult = (SimpleResult)com.sendRecv(regMsg, 0, true);
                succeeded = (msgResult != null);

            } catch (Exception e) {
                Log.logException("registerLocalListeningPort", e);
            } finally {
	        if (com != null)
                    com.close();
            }

            return succeeded;
    }
    
    /**
     * Writes one setting to ODS.ini, or to the password file for any other name, records the file
     * in the version system, and reloads the configuration. A null value is stored as an empty
     * string, and an empty parameter name skips the write but still refreshes the file entry and
     * reloads. Returns this host's name with true.
     */
    public Result registerODSSettings(String iniFileName, String strParamID, String strParamVal)
	{
		File startINIFile;
		Properties startProperties ;
		Result result;
		
		if (strParamVal == null)
			strParamVal = "";
    		
		if(iniFileName.equals("ODS.ini")) {
			startINIFile = m_ODSIniFile;
			startProperties = m_iniProperties;
		} else {
			startINIFile = m_ODSPasswordFile;
			startProperties = m_passwordProperties;
		}
		    		
    		// Locking the File object makes concurrent updates of the same file through this
    		// method take turns between writing it and saving the version entry.
    		synchronized(startINIFile) {
        		if (!strParamID.equals("")) {
        			saveProperty(startProperties, startINIFile, strParamID, strParamVal);
        		}
	
	    		try {
	    			m_fileVersionControlSystem.updateFileEntry(startINIFile.getAbsolutePath(), true);
	    			m_fileVersionControlSystem.save();
			} catch (DirectoryNotFoundException de){
				Log.logException("Can't register the file "+startINIFile.getAbsolutePath() + " to the file version system", de);
			}
    		}
        	Log.logDebugMessage("attributes name "+strParamID);
        	// Changing any of these settings resets the process repository's processes before the
        	// properties are reloaded.
        	if(strParamID.equals("BQ_USER_AUTH_MODE") || 
        			strParamID.equals("BQ_OCE_DIRECTORY") ||
        			strParamID.equals("BQ_EXEC_PATH") ||
        			strParamID.equals("BQ_ADMIN_TABLE_OWNER") ||
        			strParamID.equals("BQ_ADMIN_OCE") ||
        			strParamID.equals("BQ_PUBLIC_FOLDER_READ_PERMISSION") ||
        			strParamID.equals("BQ_DOCUMENT_DIRECTORY")) 
        	{
        		Log.logDebugMessage("Resetting the process");
        		m_processRep.resetProcess();
        	}
    		// Properties are reloaded before reinitialize, and the authentication switch below
    		// reads m_ODSUserAuthMode after that reload.
    		initializeProperties();
    		
    		reinitialize();

    		if(strParamID.equals("BQ_USER_AUTH_MODE")) {
    			Log.logDebugMessage("Changing the authentication");
    			setAuthenticationMode(m_ODSUserAuthMode);
    		}
    		
    		result =  new Result();
    		result.setStringValue(SystemEnvironment.getLocalHost().getHostName());
    		result.setBooleanValue(true);
    		return result;
	}

    /**
     * Uses the port one above the base listening port, e.g. a base of 5000 gives 5001.
     */
    private int selectAListeningPort() {
        return (getListeningPort() + 1);
    }

    /**
     * Sends one message over a new dispatcher connection and waits for one reply. Any exception is
     * logged and turned into a null result, so callers cannot tell a failure from an empty reply.
     */
    private Object sendMasterMessage(Message msg) {

        Object          returnObj;
        RemoteCommunication     cnct;

        cnct = null;
        returnObj = null;
        try {
			cnct = new RemoteCommunication(m_dispatcherConnection.connect());
			cnct.sendObject(msg);
			returnObj = cnct.receiveObject();
          
        } catch (Exception e) {
            Log.logException("sendMasterMessage ", e);
        }
        if (cnct != null)
        	cnct.close();

        return returnObj;
    }


    /**
     * The name is kept both in the connection used by every dispatcher call and on its own for the
     * address comparison in updateModifiedFiles.
     */
    public void setDispatcherHostName(String dispatcherHostName)
                            throws UnknownHostException {
        m_dispatcherHostName = dispatcherHostName;
        m_dispatcherConnection.setHostName(dispatcherHostName);
    }


    public void setDispatcherPortNum(int dispatcherPortNum) {
        m_dispatcherConnection.setHostPort(dispatcherPortNum);
    }

    public void setServiceName(String serviceName) {
        m_serviceName = serviceName;
    }

    /**
     * Listening starts before registration, so the dispatcher is only told of a port that is
     * already open; a failure of either step ends the process.
     */
    public void startSystem() {

        try {
            m_connectionMgr.startListening();
        } catch (IOException ioe) {
            Log.logException("Can't listen on the port number " + m_listeningPort, ioe);

            System.exit(0);
        }

        if (!registerLocalListeningPort()) {
        	Log.logStandardMessage("Can't register local listening port");
        	System.exit(0);
        }        

        //  start the HeartBeat Thread..
        HeartBeatThread hbThread = new HeartBeatThread();

        hbThread.start();

        // The cache cleaner runs only when both its polling rate and its size limit are positive.
        if(m_userCachePollingRate > 0 && m_userCacheMaxSize > 0) {
            //  start the user cache cleaner thread
            UserCacheCleanerThread ucctThread = new UserCacheCleanerThread(m_queryService);

            ucctThread.start();
        } else
            Log.logStandardMessage("UserCache thread not configured.");

        try {
            // A failure to pre-spawn processes is only logged, and the node keeps running.
            m_processRep.startSystem();
        } catch (CantCreateProcessException e) {
            Log.logException("Unable to create pre-spawned process", e);
        }

        //only do this if not in mode 1
        if (m_ODSConfigurationMode != ADMIN_SINGLE_CONFIGURATION_MODE) {
            // The configuration, password, log and version files are kept out of the temporary
            // directory cleanup.
            String []excludeArray = new String[]
                {"ODS.ini", "ODS.pwd","ODSManager.log",
                 "ODSNode.log",
                 m_fileVersionControlSystem.getVersionFileName()};
            startAutoDirectoryCleanup((m_tempDirectoryCleanupPeriod * 60),
                                      m_ODSTempDirectory,
                                      (3600 ), excludeArray);
        }
            
    }


    public void stopSystem() {
        closeDownSystem();
    }
    
    /**
     * Applies files received from the master. The ODS.ini entry, recognised by its original name,
     * is merged through synchronizeIniFile instead of being copied, and every other file goes
     * through the version system. A failure on one file is logged without stopping the rest, and
     * the password file and version list are handled once after the loop.
     */
    private void synchronizeLocalFiles(ODSFile []aFiles)
    {
        if (aFiles == null)
    	    return;
        String odsInstalledDir = SystemEnvironment.getInstalledDirectory();
        ODSFile odsIniFile = null;
        String odsIniWebName = "ODS_INSTALLED_DIRECTORY||ODS.ini";
        for(int i = 0; i < aFiles.length; i++) {
            // If several entries carry this name, the last one wins.
            if(aFiles[i].getOriginalFileName().equals(odsIniWebName)) {
        		Log.logDebugMessage("File -> "+aFiles[i].getOriginalFileName());
        		odsIniFile = aFiles[i];
    		} else {
    			try {
    				m_fileVersionControlSystem.updateFile(aFiles[i], true);
    			} catch(DirectoryNotFoundException dnfe) {
    				Log.logException("Can't register file "+aFiles[i].getOriginalFileName(), dnfe);
    			} catch(CantRegisterFileToSystemException cre) {
    				Log.logException("Can't register file "+aFiles[i].getOriginalFileName(), cre);
    			}
    		}
        }
        
        if(odsIniFile != null) {
            synchronizeIniFile(odsIniFile, true);
            try {
                m_fileVersionControlSystem.updateFileEntry(odsIniFile.getOriginalFileName(), true);
        	} catch(DirectoryNotFoundException dnf) {
        		Log.logException("ODS.ini file is not found in the directory", dnf);
        	}
        	// The received ini copy is deleted after its values have been merged.
        	odsIniFile.delete();
        }
        
        synchronizePwdFile(m_fileVersionControlSystem.getFile(odsInstalledDir+File.separator+"ODS.pwd"));
        m_fileVersionControlSystem.save();
    }
    
    /**
     * Sends the local version file to the dispatcher and returns the files it sends back, cast to
     * ODSFile. Returns null when there is no reply or no array; an empty array yields a
     * zero-length result, which still leads synchronizeLocalFiles to sync the password file and
     * save.
     */
    private ODSFile [] synchronizeMasterFiles()
    {
    	// request to synchronize the files from the master
        
        Message msg = new Message();
        msg.setInterfaceName("DispatcherAdmin");
        msg.setMethodName("synchronizeFiles");
        msg.setArgument(m_fileVersionControlSystem.getODSVersionFile());

        Object returnObj = sendMasterMessage(msg);

        Message rmMsg;
        Object[] aTempFiles;
        Result result;
        ODSFile [] files = null;

        if(returnObj != null) {
            rmMsg   = (Message) returnObj;
            
            result = (Result) rmMsg.getReturnValue();
           	aTempFiles = result.getObjectArray();
    		if(aTempFiles != null) {
   				files = new ODSFile[aTempFiles.length];
   				for(int i = 0; i < aTempFiles.length; i++) {
                    Log.logDebugMessage("Get file " + aTempFiles[i]);
        			files[i] = (ODSFile)aTempFiles[i];
    			}
    		}
        }
        
        return files;
    }
    
	/**
	 * Applies files the dispatcher reports as changed, unless this host resolves to the same
	 * address as the dispatcher. The returned Result is a fresh object with nothing set.
	 */
	public Result updateModifiedFiles(ODSFileList aFileList) throws UnknownHostException {
		Result result = new Result();
		//don't do any file copying, when we are the Dispatcher
		InetAddress dispatcherAddr = InetAddress.getByName(m_dispatcherHostName);
		// Addresses are compared as text, ignoring case; getByName throws UnknownHostException
		// when the dispatcher name does not resolve.
		if(!SystemEnvironment.getLocalHost().getHostAddress().equalsIgnoreCase(dispatcherAddr.getHostAddress()))
			synchronizeLocalFiles(aFileList.getFileArray());
		return result;
	}

}
