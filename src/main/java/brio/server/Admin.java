package brio.server;

/**
 * Contract for server administration: an admin session (connect, commit, disconnect),
 * configuration getters and setters, and process control on this server or on a named node. The
 * constants are plain ints in two separate groups, authentication modes 0 to 3 and configuration
 * modes 1 to 3.
 */
public interface Admin
	{
	/**
	 * Authentication mode -- database authentication (for the B1 system)
	 */
	public final static int ADMIN_DATABASE_AUTHENTICATION_MODE  = 1;

	/**
	 * Constant indicating default authentication mode (for the server)
	 */
	public final static int ADMIN_DEFAULT_AUTHENTICATION_MODE  = 0;

	/**
	 * Constants indicating the cluster mode
	 */
	public final static int ADMIN_SINGLE_CONFIGURATION_MODE          = 1;
	/**
	 * Configuration modes start at ADMIN_SINGLE_CONFIGURATION_MODE (1); the two cluster modes take
	 * 2 and 3.
	 */
	public final static int ADMIN_CLUSTER_FILES_SHARED_CONFIGURATION_MODE   = 2;
	/**
	 * The value 3 is also ADMIN_USER_DEFINED_AUTHENTICATION_MODE, so compare an int only with
	 * constants from the group it was read from.
	 */
	public final static int ADMIN_CLUSTER_FILES_SYNCHED_CONFIGRURATION_MODE = 3;

        /**
         * User-defined authentication mode - user name/password authentication via a user supplied Java bean 
         */
        public final static int ADMIN_USER_DEFINED_AUTHENTICATION_MODE  = 3;

	/**
	 * Authentication mode -- Web server authentication (for the Web enabling)
	 */
	public final static int ADMIN_WEB_SERVER_AUTHENTICATION_MODE = 2;

	/**
	 * Method to check if the specified OCE exists
	 * 
	 * @param oceName OCE file name
	 */
	boolean OCEExists(String oceName);

	/**
	 * Method to commit transactions
	 * 
	 * @return boolean commit success(true)/fail(false) 
	 */
	boolean commit();

	/**
	 * Method to connect as an Admin
	 * 
	 * @param username Administrator user name
	 * 
	 * @param password Administrator password
	 * 
	 * @return boolean connection established(true)/unable to connect(false)
	 */
	boolean connect(String username, String password);

	/**
	 * Method to delete file associated with a stored document
	 * 
	 * @param documentName Name of the document file to delete
	 * 
	 */
	void deleteDocument(String documentName);

	/**
	 * Method to delete the specified OCE file
	 * 
	 * @param oceName OCE file name
	 * 
	 */
	void deleteOCE(String oceName);

	/**
	 * Method to disconnect from an admin
	 * 
	 */
	void disconnect();

	/**
	 * Method to check if the specified document file exists
	 * 
	 * @param documentName Document file name
	 * 
	 * @return boolean true if the document exists, fals if not
	 */
	boolean documentExists(String documentName);

	/**
	 * Gets the OCE used for admin server processing
	 * 
	 * @return String oce file name
	 */
	String getAdminOCE();

	/**
	 * Method to get the database table owner associated with the Admin OCE 
	 * 
	 * @return String Admin OCE table owner
	 */
	String getAdminOCETableOwner();

	/**
	 * Method to obtain the authentication mode supported by the
	 *     server.
	 * 
	 * @return int Returns the authentication mode as an integer
	 */
	int getAuthenticationMode();

	/**
	 * Counterpart of setBQExecPath.
	 */
	String getBQExecPath();

	/**
	 * Get default logon information for the specified OCE file
	 * 
	 * @param oceName OCE file name
	 * 
	 * @return String the username portion of the default logon information. If the OCE 
	 *    has no default logon information the method returns an empty string (not null).
	 */
	String getDefaultDBUsername(String oceName, boolean isPrimaryDataBase);

	/**
	 * Get default logon information for the specified OCE file
	 * 
	 * @param oceName OCE file name
	 * @param isPrimaryDataBase boolean to determine if the target is the primary database.
	 *    If the parameter is true, the default information for the primary database is returned. 
	 * 
	 * @return String the password portion of the default logon information. If the OCE 
	 *    has no default logon information the method returns an empty string (not null).
	 */
	String getDefaultDBPassword(String oceName, boolean isPrimaryDataBase);

	/**
	 * Method to obtain a listing of available document files (documents) 
	 * 
	 * @return String[] document file list
	 */
	String[] getDocumentFileList();

	/**
	 * Method to obtain the directory at which document files are stored 
	 * 
	 * @return String path to document files
	 */
	String getDocumentPath();

	/**
	 * Method to obtain the number of pre-spawned processes the configuration file indicates be started.
	 * 
	 * @return int  This is the number of inital processes that are started the first time a client connects to a Java middle-tier server.
	 */
	int getInitialPrespawnedProcesses();

	/**
	 * Method to get the port to which the server listens for the incoming connection
	 * 
	 * @return int The port number
	 */
	int getListeningPort();

	/**
	 * Method to the directory at which server log files are maintained 
	 * 
	 * @return String log file path
	 */
	String getLogDirectory();

	/**
	  * Method to the maximum number of BrioQuery processes that can be executed by a single server.
	  * 
	  * @return int maximum number of BrioQuery processes 
	  */
	int getMaximumBQProcesses();

	/**
	 * Method to get the maximum processing memory for the JVM as specified
	 *     in the configuration file
	 * 
	 * @return int The maximum memory
	 */
	int getMaximumProcessingMemory();

	/**
	 * Method to obtain the names of all nodes registered in the configuration file
	 * 
	 * @return String[] Names of all nodes registered in the configuration file
	 */
	String[] getNodeNames();

	/**
	 * Method to query the status of all processes that are associated with the specified node
	 * 
	 * @param nodeName Node name
	 * 
	 * @param userName Administrator user name
	 * 
	 * @param password Administrator password
	 * 
	 * @return Result[]  The caller must decode the results array on the node to discern where each is for Each node. 
	 */
	Result[] getNodeProcessStatus(String userName, String password, String nodeName);

	/**
	 * Method to obtain a listing of available OCE files
	 * 
	 * @return String[] OCE file list
	 */
	String[] getOCEFileList();

	/**
	 * Method to obtain the directory at which OCE files are stored 
	 * 
	 * @return String OCE file path
	 */
	String getOCEPath();

	/**
	 * Method to get status for all active processes
	 * 
	 * @return ProcessInfo[] Status for all active processes
	 */
	ProcessInfo[] getProcessStatus();

	/**
	 * Method to obtain the admin setting for the public load folder. 
	 * 
	 * @return boolean public folder read permission
	 */
	boolean getPublicFolderReadPermission();

	/**
	 * Method to return a "list" of query names (references)
	 * 
	 * @param documentName the name of the document requested
	 * 
	 * @param repDocGroupName repository group name of the document requested
	 * 
	 * @param result holder reference for the "list" information
	 * 
	 * @return Object[] returns a list of queries
	 */
	Object[] getQueryList(String documentName, ODSFile file, UlongObject docLocation, String repDocGroupName, int repDocType, Result result);

	/**
	 * Method to obtain the directory use the server for temporary files 
	 * 
	 * @return String temporary file path
	 */
	String getTempDirectory();

	/**
	 * Method to get the translation Bundle
	 * 
	 * @return Translation Translation bundle
	 */
	Translation getTranslationBundle();

	/**
	 * This getter and the four after it are counterparts of the setUserAuthBean setters.
	 */
	String getUserAuthBeanClassName();

	/**
	 * Counterpart of setUserAuthBeanHostName.
	 */
	String getUserAuthBeanHostName();

	/**
	 * Counterpart of setUserAuthBeanOptStr1.
	 */
	String getUserAuthBeanOptStr1();

	/**
	 * Counterpart of setUserAuthBeanOptStr2.
	 */
	String getUserAuthBeanOptStr2();

	/**
	 * Counterpart of setUserAuthBeanPortNum; an int, unlike the string settings beside it.
	 */
	int getUserAuthBeanPortNum();

	/**
	 * Method to determine whether or not the source is a dispatcher
	 * 
	 * @return boolean Returns true if the caller is itself a dispatcher
	 */
	boolean isDispatcher();

	/**
	 * Method to kill a single process on a specified server
	 * 
	 * @param processID process ID
	 * 
	 * @return boolean Success(true)/fail(false)
	 */
	boolean killProcess(String processID);

	/**
	 * Method to kill a single process at a specified node
	 * 
	 * @param nodeName Node name
	 * 
	 * @param adminName Administrator user name
	 * 
	 * @param adminPassword Administrator password
	 * 
	 * @param processID process ID
	 * 
	 * @return boolean Success(true)/fail(false)
	 */
	boolean killProcessAtNode(String adminName, String adminPassword, String processID, String nodeName);

	/**
	 * Method to store a document on the server 
	 * 
	 * @param request document file request
	 * 
	 * @return boolean Success(true Fail(false)
	 */
	boolean registerDocument(Request request);

	/**
	 * Sets the OCE used for admin server processing  
	 * 
	 * @param String oceFileName
	 */
	void setAdminOCE(String oce);

	/**
	 * Method to set the database table owner associated with the Admin OCE
	 * 
	 * @param String Admin OCE table owner
	 */
	void setAdminOCETableOwner(String tableOwner);

	/**
	 * Method to set the authentication mode supported by the
	 *     server.
	 * 
	 * @param int authentication mode
	 */
	void setAuthenticationMode(int authenticationMode);

	/**
	 * Method to set the BrioQuery executable path for the server
	 * 
	 * @param String path
	 */
	void setBQExecPath(String bQExecPath);

	/**
	 * Sets the default logon information for the specified OCE
	 * 
	 * @param oceName OCE file name
	 * 
	 * @param isPrimaryDataBase boolean to determine if the target is the primary database.
	 *    If the parameter is true, the default logon information for the primary database is set.
	 *
	 * @param username Default user name
	 * 
	 * @param password Default password
	 */
	void setDefaultDBLogonInfo(String oceName, boolean isPrimaryDataBase, String username, String password);

	/**
	 * Method to set the directory at which documents are stored
	 * 
	 * @param String path
	 */
	void setDocumentPath(String documentPath);

	/**
	 * Method to set how many pre-spawned processes the configuration file indicates be 
	 * started. This is the number of inital processes that are started the first time a client 
	 * connects to a Java middle-tier server.
	 * 
	 * @param int pre-spawned
	 */
	void setInitialPrespawnedProcesses(int prespawnedProcesses);

	/**
	 * Method to set the port to which the server listens for the incoming connection
	 * 
	 * @param int port number
	 */
	void setListeningPort(int portNumber);

	/**
	 * Method to set the directory at which server log files are maintained
	 * 
	 * @param String log file path
	 */
	void setLogDirectory(String logDirectory);

	/**
	 * Method to set the maximum number of BrioQuery processes that can be executed by a single server.
	 * 
	 * @param int maximum number of BrioQuery processes 
	 */
	void setMaximumBQProcesses(int maxBQProcesses);

	/**
	 * Method to set the maximum processing memory for the JVM as specified
	 *     in the configuration file
	 * 
	 * @param int maximum memory
	 */
	void setMaximumProcessingMemory(int maximumMemory);

	/**
	 * Method to set the directory at which OCE files are stored
	 * 
	 * @param String OCE path
	 */
	void setOCEPath(String oce);

	/**
	 * Method to set the Password for the Admin user
	 * 
	 * @param String password
	 */
	void setPassword(String password);

	/**
	 * Method to set the administrator setting for the public load folder
	 * 
	 * @param boolean read permission
	 */
	void setPublicFolderReadPermission(boolean ReadPermission);

	/**
	 * Method to set the directory to be used by the server for temporary files
	 * 
	 * @param String temporary file path
	 */
	void setTempDirectory(String tempDirectory);

	/**
	 * This setter and the four after it store the settings that go with
	 * ADMIN_USER_DEFINED_AUTHENTICATION_MODE.
	 */
	void setUserAuthBeanClassName(String classname);

	/**
	 * Pairs with getUserAuthBeanHostName.
	 */
	void setUserAuthBeanHostName(String hostName);

	/**
	 * Pairs with getUserAuthBeanOptStr1.
	 */
	void setUserAuthBeanOptStr1(String optStr1);

	/**
	 * Pairs with getUserAuthBeanOptStr2.
	 */
	void setUserAuthBeanOptStr2(String optStr2);

	/**
	 * Pairs with getUserAuthBeanPortNum.
	 */
	void setUserAuthBeanPortNum(int portNum);

	/**
	 * Method to set the Administrator user name
	 * 
	 * @param String username
	 */
	void setUsername(String username);

	/**
	 * Method to shutdown the server
	 * 
	 * 
	 */
	void shutdownSystem();

	/**
	 * Method to synchronize the contents of a configuration file
	 * 
	 * @param configFile Configuration file to copy to nodes
	 * 
	 * @return boolean Success(true)/Failure(false) flag
	 */
	boolean synchronizeIniFile(ODSFile configFile, boolean reinitialize);

	/**
	 * Method to synchronize the contents of a password file
	 * 
	 * @param passwordFile Password file to copy to nodes
	 * 
	 * @return boolean Success(true)/Failure(false) flag
	 */
	boolean synchronizePwdFile(ODSFile passwordFile);

	}
