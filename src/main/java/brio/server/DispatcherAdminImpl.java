/*
 * Runs the administrator side of a set of nodes. It reads the ini settings, builds its subsystems
 * from the object repository, registers remote interfaces and listens for connections through a
 * Dispatcher-backed socket handler. Outbound work is built as Message objects that name an
 * interface and a method, carry the stored admin credentials, and are sent through the Dispatcher.
 * Boolean values from the Result replies are folded into success flags. Behaviour branches on the
 * configuration mode: single mode skips synchronization, files-shared mode sends only the ini and
 * password files, and the other modes broadcast documents and changed files. initialize prepares
 * the connection manager and process repository that startSystem then starts.
 */
package brio.server;

import java.io.File;
import java.io.IOException;
import java.util.Properties;
import java.util.Vector;

final class DispatcherAdminImpl extends AdminImpl 
{
	/**
	 * The socket handler wraps the same Dispatcher that outbound messages use; the file updater is
	 * created later in initialize, and only outside single configuration mode.
	 */
	public DispatcherAdminImpl()
	{
		m_dispatcher = new Dispatcher();
		m_dispatcherSocketHandler = new DispatcherSocketHandler(m_dispatcher);
		m_filesUpdater = null;
	}
 
 	/**
 	 * Sends the ini file and then the password file to every node in two separate broadcasts. Both
 	 * broadcasts run even if the first fails, and the method returns false if any reply from
 	 * either one carries a false Result.
 	 */
 	public boolean commit()
 	{
 		// I need to update ODS.ini and ODS.pwd files on ODS nodes
 		Message message = new Message();
 		message.setInterfaceName("RMAdmin");
 		message.setMethodName("synchronizeIniFile");
 		
 		message.setArgument(m_ODSAdminUsername);
 		message.setArgument(m_ODSAdminPassword);
 		
 		ODSFile file = new ODSFile(m_ODSIniFile.getAbsolutePath());  
 		message.setArgument(file);
 		
 		boolean flag = sendMessageToAllNodes(message, null, null);
 		 		 		
 		message = new Message();
 		message.setInterfaceName("RMAdmin");
 		message.setMethodName("synchronizePwdFile");
 		
 		message.setArgument(m_ODSAdminUsername);
 		message.setArgument(m_ODSAdminPassword);
 		
 		file = new ODSFile(m_ODSPasswordFile.getAbsolutePath());  
 		message.setArgument(file);
 		
 		boolean flag2 = sendMessageToAllNodes(message, null, null);
 			
 		if(flag == false)
 		{
 			return false;
 		}
 		 		
 		if(flag2 == false)
 		{
 			return false;
 		}

 		return flag;
 	}
 	
	/**
	 * Each subsystem except DocumentContents is obtained from the object repository by class name
	 * and cast to its interface type.
	 */
	protected void createSubSystems()
	{			 
		m_systemEnvironment =
			(SystemEnvironment) m_objectRepository.newInstance("brio.server.SystemEnvironment", null);

		m_serverFileDirectory =
			(ServerFileDirectory) m_objectRepository.newInstance("brio.server.ServerFileDirectory", null);
			
		m_remoteInterfaceMgr =
			(RemoteInterfaceManager) m_objectRepository.newInstance("brio.server.RemoteInterfaceManagerImpl", null);
			
		m_messageQueue = (MessageQueue) m_objectRepository.newInstance("brio.server.MessageQueue", null);

		m_connectionMgr =
			(ConnectionManager) m_objectRepository.newInstance("brio.server.ConnectionManager", null);
		
		m_processRep = (ServerProcessRep)m_objectRepository.newInstance("brio.server.ServerProcessRep", null);
		
		m_documentContents = new DocumentContents();			
	}


	/**
	 * Queries one node, or all nodes when nodeName is null or empty, using the stored admin
	 * credentials. Each Message reply puts its return value at the matching index, so other
	 * replies leave null slots. Returns null when the reply vector is empty.
	 */
	public Result[] getNodeProcessStatus(String username, String password, String nodeName)
	{
		Message message = new Message();
		message.setInterfaceName("RMAdmin");
		message.setMethodName("getProcessStatus");
		
		message.setArgument(m_ODSAdminUsername);
		message.setArgument(m_ODSAdminPassword);
		
		boolean isAllNodes = true;
		
		if(nodeName != null && !nodeName.equals(""))
		{
			isAllNodes = false;
		}		
		
		Vector resultVector = m_dispatcher.sendMessageToNode(nodeName, isAllNodes, message, null, null);
		
		if(!resultVector.isEmpty())
		{
			Result[] result = new Result[resultVector.size()];
			
			for(int i = 0; i < result.length; i++)
			{
				Object instance = resultVector.elementAt(i);				
				
				if(instance != null && instance instanceof Message)
				{
					result[i] = (Result)((Message)instance).getReturnValue();
				}
			}
			
			return result;
		}

		return null;
	}

	public String[] getNodeNames()
	{
		return m_dispatcher.getServiceHostNames();
	}

	public ProcessInfo[] getProcessStatus()
	{
		return null;
	}

	/**
	 * The ini file is read first because the configuration mode and admin settings it loads drive
	 * every later step. A read error is logged and gives false, and a failed admin check returns
	 * before any subsystem is set up.
	 */
	public boolean initialize()
	{			
		final String metaMessage = "ODS can't read ODS.ini file. Reason: ";  
		
		setODSLogFileName("ODSManager.log");
		
		// Load initialization file
		String error = readIniFile();
		
		// This is set before the read error is checked, so it runs even when the ini file could
		// not be read.
		m_dispatcher.setIsSingleConfigurationFlag(m_ODSConfigurationMode == ADMIN_SINGLE_CONFIGURATION_MODE);
		
		if(error == null)
		{
			boolean flag = verifyAdminSetting();
			
			if(flag == false)
			{
				return flag;	// cannot start the system exit immediately
			}
			
			// Interfaces, the listener and the process repository are configured only when this
			// succeeds, but the file version steps below run either way.
			flag = initializeSystem(true);
			
			if(flag == true)
			{
				// Register the per process objects to the object repository
				RMAdmin admInterface =
					(RMAdmin) m_objectRepository.newInstance("brio.server.RMAdmin", null);
				admInterface.setAdmin(this);
				
				m_remoteInterfaceMgr.registerInterface("RMAdmin", "brio.server.RMAdmin");	
				m_remoteInterfaceMgr.registerInterface("LocalMachineServiceController", "brio.server.LocalMachineServiceController");		
				m_remoteInterfaceMgr.registerInterface("ServerFileDirectory", "brio.server.ServerFileDirectory");
				m_remoteInterfaceMgr.registerInterface("DispatcherAdmin", "brio.server.DispatcherAdminImpl");
				m_remoteInterfaceMgr.registerInterface("ProcessRegistry", "brio.server.ServerProcessRep");
						
				// For XML Portal to use...
				if(m_PortalMode)
				{
					m_remoteInterfaceMgr.registerInterface("Blender", "brio.server.Blender");
					SystemEnvironment.setODSURL(m_ODSURL);
				}
						
				// Register the socket listener
				m_connectionMgr.setSocketHandler(m_dispatcherSocketHandler);
				m_connectionMgr.setListeningPort(getListeningPort());
				
				m_processRep.setServiceName("AdminODSService");
				m_processRep.setLocalProcessSpawning(true);
				m_processRep.setTotalPreSpawnedProcess(0);	// Not need any pre spawned process on the administrator
				m_processRep.setListeningPort(m_listeningPort);
			}
			
			// Register all local settings files. First do a quick open and save to
			//    pick up any newly added files. 
			m_fileVersionControlSystem.open();	// Adjust the init file list...
			initializeFileVersionSystem(null, false);
			m_fileVersionControlSystem.save();
											
			// The synchronization period is multiplied by 60 before it reaches the timer; for
			// example, 5 becomes 300.
			if(m_ODSConfigurationMode != ADMIN_SINGLE_CONFIGURATION_MODE)
			{
				m_filesUpdater = new LocalFilesUpdater(m_fileSyncrhonizationPeriod * 60);
			}

			// Returns the initializeSystem outcome, so false here can still leave the version file
			// saved and the updater running.
			return flag;
		}
		else
		{
			Log.logStandardMessage(metaMessage + error); 
		}
  		  		
		return false;
	}
	
	public boolean isDispatcher() 
	{
		return true;
	}
	
	/**
	 * Packs the configuration mode and the no-sync attribute string into one Result, so the caller
	 * gets both in a single reply.
	 */
	public Result isFileSharedModeOn()
	{
		Result result = new Result();
		
		result.setUlongValue(m_ODSConfigurationMode);
		result.setStringValue(m_noSyncAttributes);

		return result;
	}
	
	/**
	 * Only a null nodeName broadcasts; an empty string is passed through as a node name. Only the
	 * first reply is inspected, and any reply that is not a Message wrapping a Result yields
	 * false.
	 */
	public boolean killProcessAtNode(String username, String password, String processID, String nodeName)
	{		
		Message message = new Message();
		
		message.setInterfaceName("RMAdmin");
		message.setMethodName("killProcess");
	
		message.setArgument(m_ODSAdminUsername);
		message.setArgument(m_ODSAdminPassword);
		message.setArgument(processID);
		
		boolean isAllNodes = false;  
		
		if(nodeName == null)
		{
			isAllNodes = true;
		}		
		
		Vector resultVector = m_dispatcher.sendMessageToNode(nodeName, isAllNodes, message, null, null);
		
		if(!resultVector.isEmpty())
		{
			Object instance = resultVector.firstElement();
					
			if(instance != null && instance instanceof Message)
			{
				instance = ((Message)instance).getReturnValue();
					
				if(instance != null && instance instanceof Result)
				{
					return ((Result)instance).getBooleanValue(); 
				}
			}
		}

		return false;  		
	}

	/**
	 * Takes the source path from the request's string value when it is present, otherwise from its
	 * document file name. The file is copied to a temporary file and recorded in version control
	 * under a system-independent name in the document directory. Any exception deletes both files
	 * and returns false.
	 */
	public boolean registerDocument(Request request)
	{
		// Need to first copy the document to document directory and version control system
		ODSFile file = null;
		File tempFile = null;

		try
		{
			String tempFileName;
			
			if(request.getStringVal() != null)
			{
				tempFileName = request.getStringVal();
			}
			else
			{
				tempFileName = request.getDocFileName();
			}
					
			file = new ODSFile(tempFileName);
		
			tempFile = new File(ODSFile.uniqueFileName());
			
			// Copy the temporary input file to the temporary file
			file.copyTo(tempFile);
			
			file.setOriginalFileName(FileVersionController.makeSystemIndepFileName(
											"BQ_DOCUMENT_DIRECTORY", request.getDocumentName()));
			m_fileVersionControlSystem.updateFile(file, true);
		}
		catch(Exception ex)
		{
			Log.logException(ex.getMessage(), ex);
			if(file != null)
			{
				file.delete();
			}
			if(tempFile != null)
			{
				tempFile.delete();
			}
			return false;
		}
				
		// Single mode and files-shared mode both skip the broadcast, and the method then returns
		// true after the local files are deleted.
		boolean sharedMode = false;
		
		if(m_ODSConfigurationMode == ADMIN_SINGLE_CONFIGURATION_MODE)
		{
			sharedMode = true;
		}
		else if(m_ODSConfigurationMode == ADMIN_CLUSTER_FILES_SHARED_CONFIGURATION_MODE)
		{
			sharedMode = true;
		}
	
		// Send the document to all nodes unless a shared mode is on
		boolean flag = sharedMode;
		
		if(flag == false)
		{
	 		Message message = new Message();
	 		message.setInterfaceName("RMAdmin");
	 		message.setMethodName("registerDocument");
	 		
	 		message.setArgument(m_ODSAdminUsername);
	 		message.setArgument(m_ODSAdminPassword);
	 		
	 		// The local source path is cleared from the request before it is sent; the file
	 		// content reaches the dispatcher through the temporary file path.
	 		if(request.getStringVal() != null)
	 		{
	 			request.setStringVal(null);
	 		}
	 		message.setArgument(request);
	 		 		 		
	 		// True unless some node replies with a false Result; both local files are deleted
	 		// afterwards whatever the outcome.
	 		flag = sendMessageToAllNodes(message, request, tempFile.getAbsolutePath());

			if(file != null)
			{
				file.delete();
			}
					 		 		 		 		
	 		if(tempFile != null)
	 		{		
		 		tempFile.delete();
	 		}
		}
		else
		{
			// The nodes share the document directory: neither file is sent
			file.delete();
			tempFile.delete();
		}
		
		return flag;	
	}
	
	/**
	 * Wraps registerDocument for remote callers: a false outcome sets
	 * SERVER_CANT_REGISTER_DOCUMENT on an otherwise empty Result.
	 */
	public Result registerServerDocument(Request request)
	{
		Result result = new Result();
		
		if(registerDocument(request) == false)
		{
			result.setErrorCode(ErrorCode.SERVER_CANT_REGISTER_DOCUMENT);
		}

		return result;
	}
	
	/**
	 * Writes one key to the ini or password file, records that file in version control,
	 * reinitializes, and then broadcasts the change to every node. Any file other than the ini
	 * file is named ODS.pwd in the message. Password-file changes and single-mode ini changes are
	 * always propagated; otherwise ini keys in the no-sync list stay local.
	 */
	protected void saveProperty(Properties properties, File file, String key, String value)
	{
		boolean flag = true;
		String fileName = null;

		if(file.equals(m_ODSIniFile))
		{
			fileName = "ODS.ini";
						
			if(m_ODSConfigurationMode == ADMIN_SINGLE_CONFIGURATION_MODE)
			{
				flag = true;
			}
			else
			{
				// Verify if the user specified no sync list
				if(isPropertyInNoSyncList(key) == true)
				{
					flag = false;
				}					
			}	
		}
		else
		{
			fileName = "ODS.pwd";
		}

		String absoluteFileName = file.getAbsolutePath();
		
		// If the value is null, insert a dummy value
		properties.put(key, value != null ? value : "");
		saveProperties(properties, file);
		
		// Save it to the file version control system
		try
		{
			m_fileVersionControlSystem.updateFileEntry(absoluteFileName, true);
			m_fileVersionControlSystem.save();
		}
		catch(DirectoryNotFoundException ex)
		{
			Log.logException("Can't register the file " + absoluteFileName + " to the file version system", ex);
		}

		// Force a reinitialize to pick up the changed information
		reinitialize();

		// Propagate the setting to the nodes unless it is excluded from synchronization
		if(flag == true)
		{
			// Sent in place of a null or empty key or value, so the message still carries three
			// arguments.
			Object nullObject = new NullObject("java.lang.String");
			
			Message message = new Message();
			message.setInterfaceName("SlaveAdmin");
			message.setMethodName("registerODSSettings");
			
			message.setArgument(fileName);
		
			if(key == null || key.equals(""))
			{
				message.setArgument(nullObject);
			}
			else
			{
				message.setArgument(key);
			}
			
			if(value == null || value.equals(""))
			{
				message.setArgument(nullObject);
			}
			else
			{
				message.setArgument(value);
			}
					
			Vector resultVector = m_dispatcher.sendMessageToNode(null, true, message, null, null);
			
			if(!resultVector.isEmpty())
			{				
				for(int i = 0; i < resultVector.size(); i++)
				{
					Object instance = resultVector.elementAt(i);
					
					if(instance instanceof Message)
					{
						instance = ((Message)instance).getReturnValue();
						
						// The string value of each reply names the node. A false boolean is only
						// logged at debug level and is never reported to the caller.
						Result result = (Result)instance;
						
						String nodeName = result.getStringValue();
					
						if(result.getBooleanValue() == false)
						{
							Log.logDebugMessage(nodeName + " failed to register ODS setting " + key + " and its value " + value);
						}
					}
				}
			}
		}
	}
	
	/**
	 * Send a message to all named nodes. 
	 */
	private boolean sendMessageToAllNodes(Message message, Request request, String tempFileName)
	{	
		// The outcome starts true, and only a Message reply whose return value is a Result holding
		// false turns it false. An empty reply vector, or replies of other types, leave it true.
		boolean isAllNodes = true;
		Vector resultVector = m_dispatcher.sendMessageToNode(null, isAllNodes, message, request, tempFileName);

		boolean finalResult = true;

		if(!resultVector.isEmpty())
		{				
			int i = 0;
			int size = resultVector.size();
					
			for(i = 0; i < size; i++)
			{
				Object instance = resultVector.elementAt(i);
						
				if(instance != null && instance instanceof Message)
				{
					instance = ((Message)instance).getReturnValue();
							
					if(instance != null && instance instanceof Result)
					{
						if(((Result)instance).getBooleanValue() == false)
						{
							finalResult = false;
						}
					}
				}
			}
		}
		
		return finalResult;	
	}

	/**
	 * Failing to listen ends the process with exit status 0, while failing to create processes is
	 * only logged and startup continues.
	 */
	public void startSystem()
	{
		try
		{
			m_connectionMgr.startListening();
		} 
		catch(IOException ex) 
		{
			Log.logException("Can't listen on the port number " + getListeningPort(), ex);
			System.exit(0);
		}
		
		try
		{
			m_processRep.startSystem();
		}
		catch(CantCreateProcessException ex)
		{
			Log.logException("Unable to create pre-spawned process", ex);
		}

		// Start the temporary directory cleanup, excluding these files
		String[] excludedFiles = new String[5];
		
		excludedFiles[0] = "ODS.ini";
		excludedFiles[1] = "ODS.pwd";
		excludedFiles[2] = "ODSManager.log";
		excludedFiles[3] = "ODSNode.log";
		excludedFiles[4] = m_fileVersionControlSystem.getVersionFileName();
		
		// The cleanup period is multiplied by 60 like the sync period; for example, 10 becomes
		// 600. The five excluded names are the two settings files, both logs and the version file.
		startAutoDirectoryCleanup(m_tempDirectoryCleanupPeriod * 60, m_ODSTempDirectory, 3600, excludedFiles);
	}

	public void stopSystem()
	{

	}
	
	/**
	 * Compares the node's version file, received as an ODSFile, with local version state and
	 * returns the files the node should take. Outside single mode the array starts with ODS.ini
	 * and ODS.pwd from the install directory. In files-shared mode, or when diff returns null,
	 * only those two are returned; otherwise the changed files follow in diff order, so three
	 * changed files give five entries. The incoming file is deleted before returning.
	 */
	public Result synchronizeFiles(ODSFile file)
	{
		if(m_ODSConfigurationMode == ADMIN_SINGLE_CONFIGURATION_MODE)
		{
			return new Result();	// No need to sync. at all in this mode
		}
		
		FileVersionController fileVersionController = new FileVersionController();
		fileVersionController.open(file.getFileName(), false);
		
		ODSFile[] modifiedFiles = m_fileVersionControlSystem.diff(fileVersionController, true);

		ODSFile odsINIFile = m_fileVersionControlSystem.getFile(
									SystemEnvironment.getInstalledDirectory() + File.separator + "ODS.ini");
		ODSFile odsPWDFile = m_fileVersionControlSystem.getFile(
									SystemEnvironment.getInstalledDirectory() + File.separator + "ODS.pwd");

		ODSFile[] outputFiles = null;
		
		if(modifiedFiles == null || (m_ODSConfigurationMode == ADMIN_CLUSTER_FILES_SHARED_CONFIGURATION_MODE))
		{
			outputFiles = new ODSFile[2];
			
			// ODS.ini and ODS.pwd
			outputFiles[0] = odsINIFile;
			outputFiles[1] = odsPWDFile;
		}
		else
		{
			outputFiles = new ODSFile[modifiedFiles.length + 2];
			
			// ODS.ini and ODS.pwd
			outputFiles[0] = odsINIFile;
			outputFiles[1] = odsPWDFile;
			
			int count = 0;
			
			for(int i = 2; i < outputFiles.length; i++)
			{
				outputFiles[i] = modifiedFiles[count++];
			}
		}

		file.delete();

		Result result = new Result();
			
		result.setObjectArray(outputFiles);
		
		return result;
	}

	/**
	 * Timer callback that gathers locally modified files on each tick, pushes them to every node
	 * as updateModifiedFiles, and then saves the version state. Outside files-shared mode,
	 * initializeFileVersionSystem fills the list and a null name list is passed on. In
	 * files-shared mode only the two settings files are checked.
	 */
	class LocalFilesUpdater implements TimeOutHandler
	{
		public LocalFilesUpdater(int interval)
		{
			// The timer starts in the constructor, so creating the updater is enough to schedule
			// the callback.
			m_timer = new Timer(interval, this);
			m_timer.start();
		}
		
		public void onTimeOut()
		{		
			ODSFileList localModifiedFileList = new ODSFileList();
			String filesList[] = null;
			if(m_ODSConfigurationMode != ADMIN_CLUSTER_FILES_SHARED_CONFIGURATION_MODE)
			{
				DispatcherAdminImpl.this.initializeFileVersionSystem(localModifiedFileList);
			}
			else
			{
  				filesList = new String[2];
  				filesList[0] =  SystemEnvironment.getInstalledDirectory() + File.separator + "ODS.ini";
  				filesList[1] =  SystemEnvironment.getInstalledDirectory() + File.separator + "ODS.pwd";
  			}
	
			// Find out all modified files			
			ODSFileList tempFileList =
					DispatcherAdminImpl.this.m_fileVersionControlSystem.getLocalModifiedFileList(filesList);
			// Files found by the scan are merged into the list from getLocalModifiedFileList, so
			// one message carries both sources.
			tempFileList.mergeFileList(localModifiedFileList);
			
			localModifiedFileList = tempFileList;
			
			if(localModifiedFileList != null && localModifiedFileList.getFileListSize() > 0)
			{
				Message message = new Message();
				message.setInterfaceName("SlaveAdmin");
				message.setMethodName("updateModifiedFiles");
				message.setArgument(localModifiedFileList);
	
				DispatcherAdminImpl.this.sendMessageToAllNodes(message, null, null);
			}
			
			// Save the modified information right away
			DispatcherAdminImpl.this.m_fileVersionControlSystem.save();	
		} 
		
		private Timer m_timer = null;
	}

	private Dispatcher m_dispatcher = null;
	private DispatcherSocketHandler m_dispatcherSocketHandler = null;	
	private LocalFilesUpdater m_filesUpdater = null;
}
