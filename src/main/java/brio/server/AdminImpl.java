/*
 * Loads the server's configuration from an ini file and a password file in the installed
 * directory, exposes each setting through getters and setters, and pushes the values into
 * subsystems that a subclass creates. readIniFile must run first: it reads both files into
 * Properties tables, and initializeProperties copies them into typed fields. initializeSystem then
 * optionally builds the log and subsystems, and hands the fields to whichever subsystems exist.
 * Each setter updates its field, forwards the value to any live subsystem, writes the whole table
 * back through saveProperty, and for several settings resets the processes. Cluster
 * synchronization merges a received ini file into the local one, skipping keys on a no-sync list,
 * and a nested timer task periodically deletes old temporary files.
 */
package brio.server;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Reader;
import java.io.Writer;
import java.util.Date;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Locale;
import java.util.Properties;

/**
 * Abstract base for the admin service; subclasses supply createSubSystems, node queries,
 * dispatcher status and start/stop, while this class owns all configuration state and its
 * persistence.
 */
abstract class AdminImpl implements Admin {
  /**
   * Fallback installed directory, used whenever setServerInstalledDirectory has not supplied one:
   * for locating the ini and password files, for the temp directory and for the HTML query
   * service.
   */
  protected static final String ODS_INI_DIR = "..";
  /**
   * Appended to the installed directory to form the default temp directory when the ini file names
   * none.
   */
  protected static final String ODS_TEMP_DIR = "ODSTemp";
  /**
   * File names resolved against the installed directory by readIniFile and registered with the
   * version controller by initializeFileVersionSystem.
   */
  protected static final String ODS_INI_FILE = "ODS.ini";
  protected static final String ODS_PASSWORD_FILE = "ODS.pwd";
  /**
   * Keys looked up through getIniProperty, which tries an exact match, then a case-insensitive
   * match, then the translation bundle.
   */
  protected static final String ODS_COUNTRY = "BQ_COUNTRY";
  protected static final String ODS_LANGUAGE = "BQ_LANGUAGE";
  protected static final String ODS_ADMIN_OCE = "BQ_ADMIN_OCE";
  protected static final String ODS_ADMIN_USERNAME = "BQ_ADMIN_USERNAME";
  protected static final String ODS_ADMIN_PASSWORD = "BQ_ADMIN_PASSWORD";
  protected static final String ODS_ADMIN_TABLE_OWNER = "BQ_ADMIN_TABLE_OWNER";
  protected static final String ODS_OCE_PATH_LABEL = "BQ_OCE_DIRECTORY";
  protected static final String ODS_DOC_PATH_LABEL = "BQ_DOCUMENT_DIRECTORY";
  protected static final String ODS_EXE_PATH_LABEL = "BQ_EXEC_PATH";
  protected static final String ODS_LOG_PATH_LABEL = "BQ_LOG_DIRECTORY";
  protected static final String ODS_MAX_PROC_LABEL = "BQ_MAXIMUM_PROCESS";
  protected static final String ODS_PORT_NUM_LABEL = "BQ_PORT_NUM";
  protected static final String ODS_START_LOG_LABEL = "BQ_START_LOG";
  protected static final String ODS_KEEP_TEMP_FILES_LABEL = "BQ_KEEP_TEMP_FILES";
  protected static final String ODS_TOTAL_PRESPAWNED_PROCESS = "BQ_TOTAL_PRESPAWNED_PROCESS";
  protected static final String ODS_MAXIMUM_PROCESSING_MEMORY = "BQ_MAXIMUM_PROCESSING_MEMORY";
  protected static final String ODS_TEMP_DIRECTORY_LABEL = "BQ_TEMP_DIRECTORY";
  protected static final String ODS_DATA_COMPRESSION_MODE_LABEL = "BQ_DATA_COMPRESSION_MODE";
  protected static final String ODS_USER_AUTH_CLASS_NAME = "BQ_USER_AUTH_CLASS_NAME";
  protected static final String ODS_USER_AUTH_HOST_NAME = "BQ_USER_AUTH_HOST_NAME";
  protected static final String ODS_USER_AUTH_PORT_NUM = "BQ_USER_AUTH_PORT_NUM";
  protected static final String ODS_USER_AUTH_MODE = "BQ_USER_AUTH_MODE";
  protected static final String ODS_USER_AUTH_OPT_STR1 = "BQ_USER_AUTH_OPT_STR1";
  protected static final String ODS_USER_AUTH_OPT_STR2 = "BQ_USER_AUTH_OPT_STR2";
  protected static final String ODS_PUBLIC_FOLDER_READ_PERMISSION = "BQ_PUBLIC_FOLDER_READ_PERMISSION";
  protected static final String ODS_HEARTBEAT_RATE = "BQ_HEARTBEAT_RATE";
  protected static final String ODS_USERCACHE_POLLING_RATE = "ODS_USERCACHE_POLLING_RATE";
  protected static final String ODS_USERCACHE_MAX_SIZE = "ODS_USERCACHE_MAX_SIZE";
  protected static final String ODS_INI_FILE_VERSION_NUM = "BQ_INI_FILE_VERSION_NUM";
  /**
   * Used only as the label passed to the version controller when registering the installed
   * directory, not as a key read from the ini file.
   */
  protected static final String ODS_INSTALLED_DIRECTORY = "ODS_INSTALLED_DIRECTORY";
  protected static final String ODS_FILE_SHARING_MODE = "BQ_FILE_SHARING_MODE";
  protected static final String ODS_CONFIGURATION_MODE = "BQ_CONFIGURATION_MODE";
  protected static final String ODS_SCRIPT_DIRECTORY = "BQ_SCRIPT_DIRECTORY";
  protected static final String ODS_FILE_SYNCRHONIZATION_PERIOD = "BQ_FILE_SYNCHRONIZATION_PERIOD";
  protected static final String ODS_TEMP_DIRECTORY_CLEANUP_PERIOD = "BQ_TEMP_DIRECTORY_CLEANUP_PERIOD";
  protected static final String ODS_NOSYNC_ATTRIBUTES = "BQ_NOSYNC_ATTRIBUTES";
  protected static final String ODS_SHARE_ALL_MODE = "all";
  /**
   * Accepted values of BQ_CONFIGURATION_MODE; getConfigurationMode compares against them ignoring
   * case.
   */
  protected static final String ODS_SINGLE_CONFIGURATION_MODE = "Single";
  protected static final String ODS_CLUSTER_SYNC_CONFIGURATION_MODE = "Cluster_Files_Synched";
  protected static final String ODS_CLUSTER_SHARED_CONFIGURATION_MODE = "Cluster_Files_Shared";
  protected static final String ODS_NO_SHARE_MODE = "none";
  
  /* CREOLE MODE */
  protected static final String ODS_PORTAL_MODE = "BQ_PORTAL_SERVICE";
  /**
   * Portal settings read near the end of initializeProperties; verifyAdminSetting fails when
   * portal mode is on and the URL, the host name or a nonzero port is absent.
   */
  protected static final String ODS_PORTAL_HOSTNAME = "BQ_PORTAL_HOSTNAME";
  protected static final String ODS_PORTAL_PORT_NUM = "BQ_PORTAL_PORT_NUM";
  protected static final String ODS_BQ_URL = "BQ_ODS_URL";
  protected static final String ODS_LOCAL_AUTH_ACCEPTED = "ODS_LOCAL_AUTH_ACCEPTED";
  protected static final String ODS_NODE_BY_HOSTNAME = "ODS_NODE_BY_HOSTNAME";
  
  /**
   * Read only by initializeSystem when it creates the log, with 5 as the default.
   */
  protected static final String ODS_MAXIMUM_LOG_FILES_LABEL = "BQ_MAXIMUM_LOG_FILES";
  protected static final String ODS_AUDIT_LOG_LABEL = "BQ_AUDIT_LOG";
  protected static final String ODS_VERSION_CHECKING_LABEL = "BQ_VERSION_CHECK";
  protected static final String ODS_VERSION_MISMATCH_MSG_LABEL = "BQ_VERSION_MISMATCH_MSG";

  private static final String DEFAULT_USER_NAME     = "system";
  /**
   * Plain password applied through setPassword when the ini file has no admin password, which also
   * writes the result into the ini file.
   */
  private static final String DEFAULT_USER_PASSWORD = "manager";

  private String m_ODSInstalledDir = null;
  private String m_ODSLogFileName = null;
  /**
   * Set by getLogMode from the start-log setting and passed to the Log constructor in
   * initializeSystem.
   */
  private int  m_logMode = Log.STANDARD_LOG_MODE;
  /**
   * getLogMode only ever clears this flag (for a missing or "off" setting); initializeSystem
   * copies it into SystemEnvironment.
   */
  private boolean m_isLoggingEnabled = true;
  private int m_fileID = 0;
  private int m_processFactoryPortNum = 0;
  private Translation m_translationBundle = null;
  /**
   * Set by readProperties when the stored admin password is in the older non-numeric form and has
   * been converted; initializeProperties then rewrites the ini file once and clears it.
   */
  private boolean m_old55Password = false;
  private int m_auditLogMode = AuditLog.OFF_LOG_MODE;

  /**
   * In-memory copy of the ini file; every persisted setter puts its key here and, unless
   * read-only, rewrites the whole file from this table.
   */
  protected Properties m_iniProperties; 
  /**
   * Keys have the form prefix plus connect string, such as "AdminUsername_" or "Password_"
   * followed by the connect string; see getDefaultDBUsername and setDefaultDBLogonInfo.
   */
  protected Properties m_passwordProperties; 
  /**
   * Both file references stay null until readIniFile runs, and initializeSystem and
   * verifyAdminSetting dereference the password file.
   */
  protected File m_ODSIniFile = null;
  protected File m_ODSPasswordFile = null;
 
  /* CREOLE MODE */
  protected boolean m_PortalMode = false;
  /**
   * Creole-mode settings; filled by initializeProperties and checked by verifyAdminSetting.
   */
  protected String  m_portalHostname = null;
  protected int  m_portalPortNum = 0;
  protected String  m_ODSURL = null;
  /**
   * Copied into SystemEnvironment by initializeSystem; each is true only when its ini value is
   * "true", ignoring case.
   */
  protected boolean m_local_auth_accept = false;
  protected boolean m_node_by_hostname = false;
  
  /**
   * Directory and admin settings copied from the ini file by initializeProperties and overwritten
   * by the matching setters.
   */
  protected String  m_ODSOCEPath = null;
  protected String  m_ODSEXECPath = null;
  protected String  m_ODSDocPath = null;
  protected String  m_ODSLogPath = null;
  protected String  m_ODSAdminOCE = null;
  protected String  m_ODSAdminUsername = null;
  protected String  m_ODSAdminPassword = null;
  protected String  m_ODSAdminTableOwner = null;
  protected String  m_ODSTempDirectory = null;
  protected String  m_ODSUserAuthClassName = null;
  protected String  m_ODSUserAuthHostName = null;
  protected String  m_ODSUserAuthOptStr1 = null;
  protected String  m_ODSUserAuthOptStr2 = null;
  protected String  m_ODSScriptDirectory = null;
  
  protected int  m_ODSUserAuthPortNum = 0;
  protected int  m_ODSUserAuthMode = 0;
  /**
   * Stays at the single mode unless getConfigurationMode recognises the configured string; an
   * unknown string keeps the previous value.
   */
  protected int  m_ODSConfigurationMode = ADMIN_SINGLE_CONFIGURATION_MODE;
  protected boolean m_ODSPublicFolderReadPermission = false;
  /**
   * When true, saveProperty changes only the in-memory table; the direct saveProperties calls in
   * initializeProperties and synchronizeIniFile do not consult it.
   */
  protected boolean m_isODSIniFileReadOnly = false;
  protected int  m_maximumBQProcesses = 0;
  protected int  m_listeningPort = 0;
  protected int  m_totalPreSpawnedProcess = 0;
  protected int  m_maximumProcessingMemory = 0;
  protected int m_versionNum = 0;
  /**
   * These defaults survive only when the ini key is absent or fails to parse, because
   * getIntIniProperty receives the current field value as its fallback.
   */
  protected int m_heartBeatRate = 1;
  protected int m_userCachePollingRate = 0;
  protected int m_userCacheMaxSize = 64;
  protected int m_fileSyncrhonizationPeriod = 5;
  protected int m_tempDirectoryCleanupPeriod = 60;
  
  /**
   * initializeProperties overwrites this with true only for "on", so a missing key turns
   * compression off despite the initial value.
   */
  protected boolean m_dataCompressionMode = true;
  protected boolean m_keepTempFiles = false;
  /**
   * connect passes the supplied password through Util.getDigestString only when this is true,
   * before comparing it with the stored value.
   */
  protected boolean m_isRoleMaster = true;
  /**
   * Stays true unless the ini value is "false", ignoring case.
   */
  protected boolean m_version_check = true;
  protected String  m_version_mismatch_errmsg = null;

  /**
   * Subsystem references assigned by the subclass in createSubSystems; initializeSystem and the
   * setters skip any that are still null, but several public methods dereference them directly.
   */
  protected SystemEnvironment     m_systemEnvironment = null;
  protected ServerFileDirectory   m_serverFileDirectory = null;
  protected MessageQueue          m_messageQueue        = null;
  protected ServerProcessRep      m_processRep          = null;
  protected RemoteInterfaceManager m_remoteInterfaceMgr = null;
  protected QueryServiceImpl       m_queryService       = null;
  protected MDDQueryService        m_MDDQueryService    = null;
  protected HTMLQueryService       m_htmlQueryService   = null;  
  protected ObjectRepository    m_objectRepository = null;
  protected Log                 m_ODSLogFile = null;
  protected ConnectionManager   m_connectionMgr = null;
  protected FileVersionController m_fileVersionControlSystem = null;
  protected DocumentContents    m_documentContents = null;
  protected String              m_noSyncAttributes = null;

  /**
   * isPropertyInNoSyncList matches these directory keys, so copyPropertyList keeps the local
   * values of them when merging another node's ini file.
   */
  protected String[] m_clusterNoSyncSettings = {
    ODS_OCE_PATH_LABEL, 
    ODS_EXE_PATH_LABEL, 
    ODS_DOC_PATH_LABEL, 
    ODS_TEMP_DIRECTORY_LABEL,
    ODS_LOG_PATH_LABEL,
    ODS_SCRIPT_DIRECTORY
  };

  protected String[] m_clusterModifiableSettings = {
    ODS_MAX_PROC_LABEL,
    ODS_KEEP_TEMP_FILES_LABEL,
    ODS_MAXIMUM_PROCESSING_MEMORY,
    ODS_TEMP_DIRECTORY_CLEANUP_PERIOD,
    ODS_TOTAL_PRESPAWNED_PROCESS,
    ODS_START_LOG_LABEL,
  };

  /**
   * Captured in the constructor and written to the log at the end of initializeSystem.
   */
  private String m_jreVersion = null;

  /**
   * Thrown by readProperties when fewer than 20 characters follow the admin password's '='; its
   * own catch block logs it and stops parsing, keeping entries already read.
   */
  class CantReadAdminPasswordException extends Exception {}

  /**
   * Flags SystemEnvironment by prefix of java.version: "1.1.8" sets the JRE 1.1 flag, while
   * "1.8.0" clears it because it starts with neither "1.1" nor "1.0". The file version controller
   * is created by class name through the object repository; no files are read here.
   */
  public AdminImpl() {
    m_jreVersion = System.getProperty("java.version");
    if (m_jreVersion.startsWith("1.1") || m_jreVersion.startsWith("1.0")) {
      SystemEnvironment.setJRE11(true);
    } else {
      SystemEnvironment.setJRE11(false);
    }
    m_iniProperties = new Properties();
    m_passwordProperties = new Properties();
    m_objectRepository = ObjectRepositoryImpl.getObjectRepository();
    m_fileVersionControlSystem = (FileVersionController)m_objectRepository.newInstance(
                                 "brio.server.FileVersionController", null);
  }

  /**
   * Requires m_serverFileDirectory, which is only set once createSubSystems has run.
   */
  public boolean OCEExists(String oceName) {
    return m_serverFileDirectory.OCEExists(oceName).getBooleanValue();
  }

  /**
   * Resets processes, then waits for the message queue to drain: the loop counts 600 down in steps
   * of 5, so it polls at most 120 times, stopping early once the queue is empty. A final shutdown
   * follows, and any exception from it is logged rather than thrown. m_messageQueue must be
   * non-null.
   */
  public void closeDownSystem(){
    if(m_processRep != null){
      m_processRep.resetProcess();	   
    }
    Util.sleep(15);
    //give time to finish up
    for(int i=600; i>0 && !m_messageQueue.isEmpty() ; i-=5) {
      Util.sleep(5);
    }
    Util.sleep(10);

    try{
      m_processRep.shutdownSystem(true);
    }catch(Exception e){
      Log.logException("Exception in shutdown "+ e, e);
    }
    Util.sleep(10);
  }

  /**
   * Nothing to flush, since every setter already writes its value through saveProperty.
   */
  public boolean commit(){
    return true;
  }

  /**
   * The stored admin password is held in the form produced by setPassword, so on the master the
   * supplied one is converted the same way before comparing. A null admin username raises an
   * exception that is caught, so the result is false.
   */
  public boolean connect(String username, String password){
    try {
      if(m_isRoleMaster){
        password = Util.getDigestString(password);
      }
      return (m_ODSAdminUsername.equals(username)) && (m_ODSAdminPassword.equals(password));
    } catch(Exception e) {
      Log.logException(getClass()+".connect() throws a "+e, e);
    }
    return false;
  }

  /**
   * Copies each source key that is not on the no-sync list into the destination; keys present only
   * in the destination are left untouched.
   */
  private void copyPropertyList(Properties distinationProperties, Properties sourceProperties)
  {
    Enumeration keys = sourceProperties.keys();

    if (keys != null) {
      for ( ;(keys.hasMoreElements()); ) {
        String key = (String)keys.nextElement();
        if (!isPropertyInNoSyncList(key)) {
          Log.logDebugMessage("Copying data for key --> "+key);
          copyPropertyValue(distinationProperties, sourceProperties, key);
        } else {
          Log.logDebugMessage("No sync key --> " + key);
        }
      }
    }
  }

  /**
   * Puts the source value for the key, or removes the key from the destination when the source has
   * no value for it.
   */
  private void copyPropertyValue(Properties distinationProperties, Properties sourceProperties,
      String key)
  {
    String value = null;
    if ((value = (String)sourceProperties.get(key)) != null) {
      distinationProperties.put(key, value);      
    }
    else {
      distinationProperties.remove(key);
    }
  }

  /**
   * initializeSystem(true) calls this after creating the log, then configures whichever subsystem
   * fields are non-null afterwards.
   */
  protected abstract void createSubSystems();
  
  /**
   * Deletes only when the resolved path lies under the document directory; a name such as
   * "../ODS.ini" resolves outside it and nothing happens. Failures are silent.
   */
  public void deleteDocument(String filename){
    File file = new File(m_ODSDocPath + File.separator + filename);
    if(isInsideDirectory(m_ODSDocPath + File.separator, file) && file.exists()){
      file.delete();
    }
  }

  /**
   * Same containment check as deleteDocument, against the OCE directory.
   */
  public void deleteOCE(String ocefile){
    File file = new File(m_ODSOCEPath + File.separator + ocefile);
    if(isInsideDirectory(m_ODSOCEPath + File.separator, file) && file.exists()){
      file.delete();
    }
  }

  /**
   * Compares canonical paths, so ".." segments are resolved first. The separator is appended so
   * that "/data/docs2/x" is not treated as inside "/data/docs", and the base itself (a name of
   * ".") fails the test because its canonical path lacks the trailing separator. An IOException
   * during resolution counts as outside.
   */
  private static boolean isInsideDirectory(String baseDir, File file) {
    try {
      String base = new File(baseDir).getCanonicalPath();
      if (!base.endsWith(File.separator)) {
        base += File.separator;
      }
      return file.getCanonicalPath().startsWith(base);
    } catch (IOException e) {
      return false;
    }
  }

  public void disconnect(){
  }

  public boolean documentExists(String filename){
    return m_serverFileDirectory.documentExists(filename).getBooleanValue();
  }

  private boolean fileExists(String path) {
    File testFile = new File(path);
    return testFile.exists();
  }

  /**
   * Returns false, with a log entry, when the key is undefined or the path does not exist; it
   * checks existence only, not that the path is a directory.
   */
  private boolean filePathSetupChecking(String pathLabel) {
    if (!isOSDSettupAttributeDefined(pathLabel))
      return false;

    boolean retValue = false;
    String path = getIniProperty(pathLabel);
    File dir = new File(path);
    
    if (dir.exists()) {
      retValue = true;
    } else {
      Log.logStandardMessage("ODS Configuration Error: "+pathLabel+" doesn't exist.");
    }

    return retValue;
  }

  public String getAdminOCE(){
    return m_ODSAdminOCE;
  }

  public String getAdminOCETableOwner(){
    return m_ODSAdminTableOwner;
  }

  public int getAuditLogMode() {
    return m_auditLogMode;
  }

  public int getAuthenticationMode(){
    return m_ODSUserAuthMode;
  }
 
  /**
   * Reads the table with the exact key, so unlike getIniProperty there is no case-insensitive or
   * translation fallback; setBQExecPath updates this table even when the file is read-only.
   */
  public String getBQExecPath(){
    return (String)m_iniProperties.get(ODS_EXE_PATH_LABEL);
  }
  
  /**
   * Maps the ini string, ignoring case, to the admin mode constant; null or any other string
   * leaves the current mode.
   */
  private void getConfigurationMode(String mode) {
    if (mode == null) return;

    if (mode.equalsIgnoreCase(ODS_SINGLE_CONFIGURATION_MODE)) 
      m_ODSConfigurationMode = ADMIN_SINGLE_CONFIGURATION_MODE;
    else if (mode.equalsIgnoreCase(ODS_CLUSTER_SHARED_CONFIGURATION_MODE)) 
      m_ODSConfigurationMode = ADMIN_CLUSTER_FILES_SHARED_CONFIGURATION_MODE;
    else if (mode.equalsIgnoreCase(ODS_CLUSTER_SYNC_CONFIGURATION_MODE)) 
      m_ODSConfigurationMode = ADMIN_CLUSTER_FILES_SYNCHED_CONFIGRURATION_MODE;
  }

  /**
   * For admin use with connect string "sales" the key is "AdminPassword_sales"; returns null when
   * no such entry exists.
   */
  public String getDefaultDBPassword(String connectString, boolean isForAdmin){
    String key = isForAdmin ? "AdminPassword_" : "Password_";
    String value = (String)m_passwordProperties.get(key+connectString);

    return value;
  }

  public String getDefaultDBUsername(String connectString, boolean isForAdmin){
    String key = isForAdmin ? "AdminUsername_" : "Username_";
    String value = (String)m_passwordProperties.get(key+connectString);
    
    return value;
  }

  public String[] getDocumentFileList(){
    return m_serverFileDirectory.getDocumentFileList();
  }

  public String getDocumentPath(){
    return (String)m_iniProperties.get(ODS_DOC_PATH_LABEL);
  }

  public int getIniFileVersionNum(){
    return m_versionNum;
  }
  
  /**
   * Three-step lookup: exact key, then the first key in enumeration order that matches ignoring
   * case, then the translation bundle. The bundle exists only after initializeProperties creates
   * it, so on the first pass only the keys read after that point can fall back to it.
   */
  private String getIniProperty(String propName) {
    String value = (String)m_iniProperties.get(propName);
    if (value == null) {
      // fall back to a case-insensitive key lookup
      for(Enumeration names = m_iniProperties.propertyNames() ;names.hasMoreElements();){
        String key = (String)names.nextElement();
        if(key.equalsIgnoreCase(propName)) {
          return (String)m_iniProperties.get(key);
        }
      }
    }

    if (value == null && m_translationBundle != null)
      value = m_translationBundle.getString(propName);
 
    return value;
  }

  public int getInitialPrespawnedProcesses(){
    return m_totalPreSpawnedProcess;
  }

  /**
   * Returns the directory given to setServerInstalledDirectory, or ".." when none was given.
   */
  private String getInstalledDir() {
    if(m_ODSInstalledDir != null) {
      return m_ODSInstalledDir;
    }
    return ODS_INI_DIR;
  }

  /**
   * A missing key returns the default silently; a value that fails Integer.parseInt, such as
   * "ten", is logged and also yields the default. Values arrive trimmed from readProperties, so
   * surrounding spaces do not cause failures.
   */
  private int getIntIniProperty(String propName, int defaultValue) {
    String strVal;    
    try {
      if ((strVal = getIniProperty(propName)) != null)
        return Integer.parseInt(strVal);
    } catch(Exception e) {
      Log.logException("This property was badly formated: "+ propName +
                       " Check ODS.ini file or the odsi18n*.properties file", e);
    }

    return defaultValue;
  }

  public int getLastMessageID() {
    return m_messageQueue.getLastMessageID();
  }

  public int getListeningPort(){
    return m_listeningPort;
  }

  public String getLogDirectory(){
    return m_ODSLogPath;
  }

  /**
   * "off" or a missing setting disables logging; "standard", "trace" and "debug" select a mode
   * ignoring case, and anything else keeps the current mode.
   */
  private void getLogMode(String strLogMode) {
    if (strLogMode == null || strLogMode.equalsIgnoreCase("off")) {
      m_logMode = Log.DISABLED_LOG_MODE;
      m_isLoggingEnabled = false;
    } else if (strLogMode.equalsIgnoreCase("standard"))
      m_logMode = Log.STANDARD_LOG_MODE;
    else if (strLogMode.equalsIgnoreCase("trace"))
      m_logMode = Log.TRACE_LOG_MODE;
    else if (strLogMode.equalsIgnoreCase("debug"))
      m_logMode = Log.DEBUG_LOG_MODE;
  }

  public int getMaximumBQProcesses(){
    return m_maximumBQProcesses;
  }

  public int getMaximumProcessingMemory() {
    return m_maximumProcessingMemory;
  }

  public abstract String[] getNodeNames();
  public abstract Result[] getNodeProcessStatus(String username, String password,
      String nodename);

  public String[] getOCEFileList(){
    return m_serverFileDirectory.getOCEFileList();
  }
  
  public String getOCEPath(){
    return (String)m_iniProperties.get(ODS_OCE_PATH_LABEL);
  }

  /* CREOLE MODE */

  public String getPortalHostname() {
    return m_portalHostname;
  }

  public int getPortalPortNum() {
    return m_portalPortNum;
  }

  protected int getProcessFactoryPortNum() {
    return m_processFactoryPortNum;
  }

  public ProcessInfo[] getProcessStatus(){
    return m_processRep.getProcessStatus();
  }

  public boolean getPublicFolderReadPermission(){
    return m_ODSPublicFolderReadPermission;
  }

  /**
   * Identifies the document by the file's name when an ODSFile is given, otherwise by
   * documentName; docLocation must be non-null in both cases.
   */
  public Object[] getQueryList(String documentName, ODSFile file, UlongObject docLocation, 
                               String repDocGroupName, int repDocType, Result result) {
    Object[] contents = null;
    if (file != null)
      contents = m_documentContents.getQueryList(file.getFileName(), docLocation.getValue(), 
                                                 repDocGroupName, repDocType, result);
    else
      contents = m_documentContents.getQueryList(documentName, docLocation.getValue(), repDocGroupName, 
                                                 repDocType, result);

    return contents;
  }

  public String getTempDirectory(){
    return m_ODSTempDirectory;    
  }

  public Translation getTranslationBundle() {
    return m_translationBundle;
  }

  public String getUserAuthBeanClassName() {
    return m_ODSUserAuthClassName;
  }

  public String getUserAuthBeanHostName() {
    return m_ODSUserAuthHostName;
  }

  public String getUserAuthBeanOptStr1() {
    return m_ODSUserAuthOptStr1;
  }

  public String getUserAuthBeanOptStr2() {
    return m_ODSUserAuthOptStr2;
  }

  public int getUserAuthBeanPortNum() {
    return m_ODSUserAuthPortNum;
  }

  public boolean initialize(){
    return initializeSystem(true);
  }
   
  /**
   * Registers entries with individual versioning turned on.
   */
  protected boolean initializeFileVersionSystem(ODSFileList newDocList) {
    return initializeFileVersionSystem(newDocList, true);
  }

  /**
   * Registers, in order, the installed directory, the ini and password files, the document
   * directory with each entry in it, and the OCE directory with each entry, skipping anything the
   * controller already knows. Each new file entry is added to newDocList when one is given. The
   * first directory or registration failure returns false, and registrations made before it
   * remain.
   */
  protected boolean initializeFileVersionSystem(ODSFileList newDocList, boolean individualVersion) {
    try {
      ODSFile file = null;
      String docFileName = null;
      // Comes from SystemEnvironment, which setServerInstalledDirectory updates.
      String fullPath = SystemEnvironment.getInstalledDirectory();

      if (!m_fileVersionControlSystem.directoryExists(fullPath)) {
        m_fileVersionControlSystem.newDirectory(fullPath, ODS_INSTALLED_DIRECTORY);
      }
      if (!m_fileVersionControlSystem.fileExists(fullPath + 
                                                 File.separator + ODS_INI_FILE)) {
        docFileName = fullPath + File.separator + ODS_INI_FILE;
        m_fileVersionControlSystem.newFileEntry(fullPath + File.separator + 
                                                ODS_INI_FILE, null, individualVersion);
        if (newDocList != null)
          newDocList.addODSFile(m_fileVersionControlSystem.getFile(docFileName));
      }
      if (!m_fileVersionControlSystem.fileExists(fullPath + File.separator + 
                                                 ODS_PASSWORD_FILE)) {
        docFileName = fullPath + File.separator + ODS_PASSWORD_FILE;
        m_fileVersionControlSystem.newFileEntry(fullPath + File.separator + ODS_PASSWORD_FILE,
                                                null, individualVersion);
        if (newDocList != null)
          newDocList.addODSFile(m_fileVersionControlSystem.getFile(docFileName));
      }
      if (!m_fileVersionControlSystem.directoryExists(m_ODSDocPath)) {
        m_fileVersionControlSystem.newDirectory(m_ODSDocPath, ODS_DOC_PATH_LABEL);
      }
      File tempFile = new File(m_ODSDocPath);
      // File.list returns null when the path is missing or not a directory, so the loop is
      // skipped; subdirectory names appear in the list like files.
      String[] tempFileList = tempFile.list();
      if(tempFileList != null){
        // registers files in the document directory not yet known to the version system
        for(int i=0; i < tempFileList.length ; i++){
          if (!m_fileVersionControlSystem.fileExists(m_ODSDocPath + File.separator + tempFileList[i])) {
            docFileName = m_ODSDocPath + File.separator + tempFileList[i];
            m_fileVersionControlSystem.newFileEntry(m_ODSDocPath + File.separator + tempFileList[i],
                                                    null, individualVersion);
            if (newDocList != null)
              newDocList.addODSFile(m_fileVersionControlSystem.getFile(docFileName));
          }
        }
      }
      if (!m_fileVersionControlSystem.directoryExists(m_ODSOCEPath)) {
        m_fileVersionControlSystem.newDirectory(m_ODSOCEPath, ODS_OCE_PATH_LABEL);
      }
      tempFile = new File(m_ODSOCEPath);
      tempFileList = tempFile.list(); 
      if(tempFileList != null){
        // registers files in the OCE directory not yet known to the version system
        for(int i=0; i < tempFileList.length ; i++){
          if (!m_fileVersionControlSystem.fileExists(m_ODSOCEPath + File.separator + tempFileList[i])) {
            docFileName = m_ODSOCEPath + File.separator + tempFileList[i];
            m_fileVersionControlSystem.newFileEntry(m_ODSOCEPath + File.separator + tempFileList[i], null, 
                                                    individualVersion);
            if (newDocList != null)
              newDocList.addODSFile(m_fileVersionControlSystem.getFile(docFileName));
          }
        }
      }
    } catch (DirectoryNotFoundException e) {
      return false;
    } catch (CantRegisterFileToSystemException e) {
      return false;
    }
    return true;
  }

  /**
   * Copies ini values into fields; it must follow readProperties and runs again on every ini
   * synchronization. Order matters: the admin password is read before the default is applied, and
   * the translation bundle is built only after most lookups. Any exception is logged, and fields
   * assigned before it keep their new values.
   */
  protected void initializeProperties(){
    String osdDir = getInstalledDir();
    osdDir += File.separator;
    String country, localeString;

    try {
      // Log mode and log path come first so later steps can log with the configured settings.
      getLogMode(getIniProperty(ODS_START_LOG_LABEL));
      m_ODSLogPath = getIniProperty(ODS_LOG_PATH_LABEL);
      setAuditLogMode(getIniProperty(ODS_AUDIT_LOG_LABEL));
      localeString = getIniProperty(ODS_LANGUAGE);
      country = getIniProperty(ODS_COUNTRY);

      m_ODSOCEPath = getIniProperty(ODS_OCE_PATH_LABEL);
      m_ODSEXECPath = getIniProperty(ODS_EXE_PATH_LABEL);
      m_ODSDocPath = getIniProperty(ODS_DOC_PATH_LABEL);
      m_ODSAdminOCE = getIniProperty(ODS_ADMIN_OCE);
      m_ODSTempDirectory = getIniProperty(ODS_TEMP_DIRECTORY_LABEL);
      m_ODSAdminUsername = getIniProperty(ODS_ADMIN_USERNAME);

      m_ODSAdminPassword = getIniProperty(ODS_ADMIN_PASSWORD);
      getConfigurationMode(getIniProperty(ODS_CONFIGURATION_MODE));
      // With no stored password the default is converted and saved, so the ini file gains an admin
      // password entry on the first start.
      if(m_ODSAdminPassword == null)
        setPassword(DEFAULT_USER_PASSWORD);

      m_ODSAdminTableOwner = getIniProperty(ODS_ADMIN_TABLE_OWNER);
      m_ODSUserAuthClassName = getIniProperty(ODS_USER_AUTH_CLASS_NAME);
      m_ODSUserAuthHostName = getIniProperty(ODS_USER_AUTH_HOST_NAME);
      m_ODSUserAuthOptStr1 = getIniProperty(ODS_USER_AUTH_OPT_STR1);
      m_ODSUserAuthOptStr2 = getIniProperty(ODS_USER_AUTH_OPT_STR2);
      m_ODSScriptDirectory = getIniProperty(ODS_SCRIPT_DIRECTORY);
      m_noSyncAttributes = getIniProperty(ODS_NOSYNC_ATTRIBUTES);
      // Without a script directory setting, scripts are taken from the document directory.
      if(m_ODSScriptDirectory == null)
        m_ODSScriptDirectory = getIniProperty(ODS_DOC_PATH_LABEL);

      // Each integer read passes the current field as the default, so a key missing on a later
      // synchronization keeps the previous value instead of resetting.
      m_fileSyncrhonizationPeriod = getIntIniProperty(ODS_FILE_SYNCRHONIZATION_PERIOD, m_fileSyncrhonizationPeriod);
      m_tempDirectoryCleanupPeriod = getIntIniProperty(ODS_TEMP_DIRECTORY_CLEANUP_PERIOD, m_tempDirectoryCleanupPeriod);
      m_versionNum = getIntIniProperty(ODS_INI_FILE_VERSION_NUM, m_versionNum);
      m_maximumBQProcesses = getIntIniProperty(ODS_MAX_PROC_LABEL, m_maximumBQProcesses);
      m_listeningPort = getIntIniProperty(ODS_PORT_NUM_LABEL, m_listeningPort);
      m_totalPreSpawnedProcess = getIntIniProperty(ODS_TOTAL_PRESPAWNED_PROCESS, m_totalPreSpawnedProcess);
      m_maximumProcessingMemory = getIntIniProperty(ODS_MAXIMUM_PROCESSING_MEMORY, m_maximumProcessingMemory);
      m_ODSUserAuthPortNum = getIntIniProperty(ODS_USER_AUTH_PORT_NUM, m_ODSUserAuthPortNum);
      m_ODSUserAuthMode = getIntIniProperty(ODS_USER_AUTH_MODE, m_ODSUserAuthMode);
      m_heartBeatRate = getIntIniProperty(ODS_HEARTBEAT_RATE, m_heartBeatRate);
      m_userCachePollingRate = getIntIniProperty(ODS_USERCACHE_POLLING_RATE, m_userCachePollingRate);
      m_userCacheMaxSize = getIntIniProperty(ODS_USERCACHE_MAX_SIZE, m_userCacheMaxSize);

      String value = getIniProperty(ODS_KEEP_TEMP_FILES_LABEL);
      // Boolean settings are true only for the exact word "true", ignoring case; any other value,
      // or none, gives false.
      m_keepTempFiles = (value != null && value.equalsIgnoreCase("true"));

      value = getIniProperty(ODS_PUBLIC_FOLDER_READ_PERMISSION);
      m_ODSPublicFolderReadPermission = (value != null && value.equalsIgnoreCase("true"));
      value = getIniProperty(ODS_DATA_COMPRESSION_MODE_LABEL);
      m_dataCompressionMode = (value != null && value.equalsIgnoreCase("on"));

      // Bundle base name is the installed directory plus messages/odsi18n; with language "fr" and
      // no country the locale becomes ("fr", ""), and a missing language gives an empty language
      // code.
      m_translationBundle = new Translation(osdDir + "messages"+File.separator + "odsi18n",
          new Locale(localeString == null ? "" : localeString, country == null ? "" : country));
      // After readProperties converted an older admin password, the converted value is written
      // back once, and the flag is cleared so later calls do not rewrite the file.
      if(m_old55Password) {
        saveProperties(m_iniProperties, m_ODSIniFile);
        m_old55Password = false;
      }

      /* CREOLE MODE */
      value = getIniProperty(ODS_PORTAL_MODE);
      m_PortalMode = (value != null && value.equalsIgnoreCase("true"));
      m_portalHostname = getIniProperty(ODS_PORTAL_HOSTNAME);
      m_portalPortNum = getIntIniProperty(ODS_PORTAL_PORT_NUM, m_portalPortNum);
      m_ODSURL = getIniProperty(ODS_BQ_URL);
      value = getIniProperty(ODS_LOCAL_AUTH_ACCEPTED);
      m_local_auth_accept = (value != null && value.equalsIgnoreCase("true"));
      value = getIniProperty(ODS_NODE_BY_HOSTNAME);
      m_node_by_hostname = (value != null && value.equalsIgnoreCase("true"));
     
      value = getIniProperty(ODS_VERSION_CHECKING_LABEL); 
      // Version checking stays on unless the value is "false", ignoring case; a missing key leaves
      // it on.
      m_version_check = value == null || !value.equalsIgnoreCase("false");
      m_version_mismatch_errmsg = getIniProperty(ODS_VERSION_MISMATCH_MSG_LABEL);
    } catch(Exception e) {
      Log.logException("Can't read ODS.ini file", e);
    }
  }

  /**
   * With middleReinit true (from initialize) this creates the log and subsystems; with false (from
   * reinitialize) it only reapplies fields to existing subsystems. A query-service authentication
   * failure or any other exception returns false, leaving later subsystems unconfigured.
   */
  protected boolean initializeSystem(boolean middleReinit) {
    SystemEnvironment.getCurrentLocale();

    try {
      if(middleReinit) {
        int maxLogFiles = getIntIniProperty(ODS_MAXIMUM_LOG_FILES_LABEL, 5);
        m_ODSLogFile = new Log(m_ODSLogFileName, 
          m_ODSLogPath, m_logMode, maxLogFiles);
      
        createSubSystems();
      }
      if(m_systemEnvironment != null) {
        // Temp directory choice: the configured value if any; else ".." when no installed
        // directory was set; else installed plus "ODSTemp", for example "/opt/ods" gives
        // "/opt/ods/ODSTemp".
        String tmpDirec = (m_ODSTempDirectory != null ? m_ODSTempDirectory : 
                           (m_ODSInstalledDir == null ? ODS_INI_DIR : 
                            m_ODSInstalledDir + File.separator + ODS_TEMP_DIR));
        SystemEnvironment.setTempFileDirectory(tmpDirec);
        SystemEnvironment.setDataCompressionMode(m_dataCompressionMode);
        SystemEnvironment.setTranslationBundle(m_translationBundle);
        SystemEnvironment.setLogFileDirectory(m_ODSLogPath);
        SystemEnvironment.setLogEnableFlag(m_isLoggingEnabled);
        SystemEnvironment.setCurrentLanguageString(getIniProperty(ODS_LANGUAGE));
        SystemEnvironment.setScriptDirectory(m_ODSScriptDirectory);
        SystemEnvironment.setKeepTempFileSetting(m_keepTempFiles);
        SystemEnvironment.setLocalAuthAcceptFlag(m_local_auth_accept);
        SystemEnvironment.setNodeByHostNameFlag(m_node_by_hostname);        
        SystemEnvironment.setVersionCheck(m_version_check);
        SystemEnvironment.setVersionMismatchErrMsg(m_version_mismatch_errmsg); 
      }
      if (m_messageQueue != null) {
        // Thread bounds are set before initialize so the queue starts with the configured maximum
        // and pre-spawned counts.
        m_messageQueue.setMaximumThreads(m_maximumBQProcesses);
        m_messageQueue.setMinimumThreads(m_totalPreSpawnedProcess);
        m_messageQueue.initialize();
      }

      if (m_queryService != null) {
        m_queryService.setUserAuthOptStr1(m_ODSUserAuthOptStr1);
        m_queryService.setUserAuthOptStr2(m_ODSUserAuthOptStr2);
        // Called before the service initializes so it receives the authentication class, host and
        // port; note that setAuthenticationMode also saves the mode and resets processes.
        setAuthenticationMode(m_ODSUserAuthMode);
        try {
          m_queryService.initialize();
        } catch (CantCreateUserAuthenticationBean e) {
          Log.logException("Exception " + e + " occurred when ODS is " +
                       "initializing query service", e);
          return false;
        }
      }

      if (m_MDDQueryService != null) {
        m_MDDQueryService.setUserAuthOptStr1(m_ODSUserAuthOptStr1);
        m_MDDQueryService.setUserAuthOptStr2(m_ODSUserAuthOptStr2);
        setAuthenticationMode(m_ODSUserAuthMode);
        try {
          m_MDDQueryService.initialize();
        } catch (CantCreateUserAuthenticationBean e) {
          Log.logException("Exception " + e + " occurred when ODS is " +
                       "initializing query service", e);
          return false;
        }
      }

      if (m_htmlQueryService!= null) {
        m_htmlQueryService.setInstalledDirectory(m_ODSInstalledDir == null ? ODS_INI_DIR : m_ODSInstalledDir);
        m_htmlQueryService.setQueryService(m_queryService);
        // Default security applies only when the authentication mode equals the default-mode
        // constant.
        m_htmlQueryService.setDefaultSecurityMode(m_ODSUserAuthMode == ADMIN_DEFAULT_AUTHENTICATION_MODE);
      }

      if(m_serverFileDirectory != null) {
        m_serverFileDirectory.setOCEDirectory(m_ODSOCEPath);
        m_serverFileDirectory.setDocumentDirectory(m_ODSDocPath);
      }

      if(m_processRep != null) {
        m_processRep.setMaximumProcesses(m_maximumBQProcesses);
        m_processRep.setMaximumProcessingMemory(m_maximumProcessingMemory);
        m_processRep.setExecPath(m_ODSEXECPath);
        m_processRep.setTotalPreSpawnedProcess(m_totalPreSpawnedProcess);
        m_processRep.setDatabaseUsername(m_ODSAdminUsername);
        m_processRep.setDatabasePassword(m_ODSAdminPassword);
        m_processRep.setOCEFile(m_ODSAdminOCE);
        m_processRep.setTableOwner(m_ODSAdminTableOwner);
        m_processRep.setOCEPath(m_ODSOCEPath);
        m_processRep.setDocPath(m_ODSDocPath);
        // Needs readIniFile to have set the password file; otherwise the resulting exception is
        // caught and initialization returns false.
        m_processRep.setPasswordFileName(m_ODSPasswordFile.getAbsolutePath());
        m_processRep.setPublicFolderReadPermission(m_ODSPublicFolderReadPermission);
      }
      Log.logStandardMessage("JRE Version: "+m_jreVersion);
    } catch(Exception e) {
      Log.logException("Had problem with admin.initialize (exception"+e+")", e);      
      return false;
    }
    return true;
  }

  public abstract boolean isDispatcher();
  
  /**
   * Logs a configuration error naming the key when getIniProperty finds no value.
   */
  private boolean isOSDSettupAttributeDefined(String propLabel) {
    String val = getIniProperty(propLabel);
    if (val == null) {
      Log.logStandardMessage("ODS Configuration Error:  "+
          propLabel+" is not defined in ODS.ini file");
      return false;
    }

    return true;
  }

  /**
   * Matches the fixed directory keys exactly, then checks whether the key appears anywhere in the
   * BQ_NOSYNC_ATTRIBUTES string. There is no splitting: with "BQ_PORT_NUM,BQ_HEARTBEAT_RATE"
   * configured, "BQ_PORT_NUM" is found as a substring.
   */
  protected boolean isPropertyInNoSyncList(String propLabel) {
    for(int i=0; i < m_clusterNoSyncSettings.length ; i++) {
      if(m_clusterNoSyncSettings[i].equals(propLabel))
        return true;
    }
    
    return (m_noSyncAttributes != null && m_noSyncAttributes.indexOf(propLabel) >= 0);
  }

  /**
   * Accepts only '-' and the ten digits; readProperties uses this to tell the current admin
   * password format from the older one.
   */
  private boolean isValidNumberChar(int ch) {
    switch(ch) {
      case '-':
      case '0':
      case '1':
      case '2':
      case '3':
      case '4':
      case '5':
      case '6':
      case '7':
      case '8':
      case '9':
        return true;
    }
    return false;
  }

  /**
   * Returns true whatever stopProcess does with the id.
   */
  public boolean killProcess(String pid) {
    m_processRep.stopProcess(pid);
    return true;
  }

  public abstract boolean killProcessAtNode(String username, String password, String pid, String nodename);

  /**
   * Resolves both files against the installed directory, so setServerInstalledDirectory must run
   * first to read from anywhere other than "..". Returns null on success and an error message on
   * an exception.
   */
  protected String readIniFile() {
    String osdDir = getInstalledDir();
    osdDir += File.separator;

    try {
      m_ODSIniFile = new File(osdDir+ODS_INI_FILE);
      m_ODSPasswordFile = new File(osdDir+ODS_PASSWORD_FILE);
      readProperties(m_iniProperties, m_ODSIniFile);
      readProperties(m_passwordProperties, m_ODSPasswordFile);
      initializeProperties();
    }
    catch(Exception e){
      return "Exception " + e + " occured when ODS is reading ODS.ini file";
    }
    return null;
  }

  /**
   * Line-based parser for "key=value" lines rather than Properties.load: no escapes or comment
   * handling, with key and value trimmed. Existing entries in the table are kept, and a later
   * duplicate key overwrites an earlier one.
   */
  private void readProperties(Properties properties, File inFile) {
    BufferedReader in = null;
    try {
      FileInputStream fis = new FileInputStream(inFile);
      InputStreamReader irs = new InputStreamReader (fis); 
      in = new BufferedReader(irs); 

      boolean done = false;

      while (!done)
      {		
        // read key
        StringBuffer key = new StringBuffer();
        StringBuffer value= new StringBuffer();
        int ch = 0;
       
        // Collects key characters until '=', a line break or end of input.
        while((ch = in.read()) != -1 && 
            ch != '=' && ch != '\r' && ch != '\n')
        {
          key.append((char)ch);
        }
       
        // CR LF
        if(ch == '\r'){
          ch = in.read();
          if(ch == '\n'){
            // advance a line
            continue;
          }
        }else if(ch == '\n'){
          // advance a line
          continue;
        }
       
        // End of input, or a lone CR followed by anything but '=', ends parsing.
        if (ch != '=')
          break;
       
        String keyString = key.toString().trim();

        // read value
        if (keyString.equals(ODS_ADMIN_PASSWORD)) {
          char[] buffer = new char[20];
          int total = 0;

          if (in.read(buffer, total, 20) != 20) {
            throw new CantReadAdminPasswordException();
          }
          // If any of the 20 characters is not a digit or '-', the value is treated as the older
          // format and each character is replaced by its decimal code, so 'A' becomes "65" and the
          // value grows longer.
          for(int i=0; i<20; i++) {
            if(!isValidNumberChar(buffer[i])) {
              // Sets the instance flag that tells initializeProperties to save the converted
              // value.
              m_old55Password = true;
              break;
            }
          }
          if(m_old55Password) {
            for(int i=0; i<20; i++) {
              value.append(Integer.toString(buffer[i]));
            }
          } else {
            for(int i=0; i<20; i++) {
              value.append(buffer[i]);
            }           
          }
        }

        // Appends the rest of the line: the whole value for ordinary keys, or the characters after
        // the first 20 for the admin password.
        while ((ch = in.read()) != -1 && 
            ch != '\r' && ch != '\n')
        {
          value.append((char)ch);
        }
  
        String valueString = value.toString().trim();

        // A CR not followed by LF ends parsing without storing the current entry.
        if(ch == '\r' && in.read() != '\n'){   
          break;
        }
        properties.put(keyString, valueString);
      }
      in.close();
    } catch (Exception e) {
      // Errors are printed and logged, and entries read before the failure stay in the table.
      System.out.println("Exception ---> "+e);
      Log.logException("Can't read properties from " + inFile.getName()+
                       " (exception "+e+")", e);
      try {
        if (in != null)
          in.close();
      } catch (IOException ioe) {
      }
    }
  }

  public boolean registerDocument(Request request) {
    return registerFileToVersionSystem(request);
  }

  /**
   * Uses the request's string value as the file name when present, otherwise its document file
   * name; the original name is built from the document-path label and the document name. Any
   * exception is logged and returns false.
   */
  protected boolean registerFileToVersionSystem(Request request) {
    try {
      String fullFileName = null;

      if(request.getStringVal() != null)
        fullFileName = request.getStringVal();
      else
        fullFileName = request.getDocFileName();

      ODSFile newFile = new ODSFile(fullFileName);
      newFile.setOriginalFileName(FileVersionController.makeSystemIndepFileName(ODS_DOC_PATH_LABEL,
                                  request.getDocumentName()));
      m_fileVersionControlSystem.updateFile(newFile, true);
    } catch (Exception e) {
      Log.logException("Register file to version controller", e);
      return false;
    }
    return true;
  }

  public boolean reinitialize(){
    return initializeSystem(false);
  }

  /**
   * Deletes the file, then writes one "key=value" line per entry with CRLF endings, in the table's
   * enumeration order rather than the original file order, and with no escaping. This is the
   * format readProperties parses. Exceptions are only printed.
   */
  protected void saveProperties(Properties properties, File file) {
    FileOutputStream fos = null;
    try {
      file.delete();
      fos = new FileOutputStream(file);
      Writer out = new OutputStreamWriter (fos); 
  
      for(Enumeration keys = properties.keys() ;keys.hasMoreElements();){
        String key = (String)keys.nextElement();
        String value = (String)properties.get(key);
        out.write(key+"=");
        out.write(value+"\r\n");
      }

      out.close();
    } catch(Exception e) {
      System.out.println("Can't save a property");
      try {
        if (fos != null)
          fos.close();
      } catch (IOException ioe) {
      }
    }
  }

  /**
   * Null becomes an empty string because a Properties table rejects null values. The table always
   * changes, but the file is rewritten only when the read-only flag is clear.
   */
  protected void saveProperty(Properties properties, File file, String key, String value) {
    if (value == null) value = "";
    properties.put(key, value);

    if (!m_isODSIniFileReadOnly)
      saveProperties(properties, file);
  }

  /**
   * The process repository receives the new value before the reset, so processes started after the
   * reset use it.
   */
  public void setAdminOCE(String ocefile){
    m_ODSAdminOCE = ocefile;
    if(m_processRep != null) {
      m_processRep.setOCEFile(m_ODSAdminOCE);
    }
    saveProperty(m_iniProperties, m_ODSIniFile, ODS_ADMIN_OCE, m_ODSAdminOCE);
    if(m_processRep != null)
      m_processRep.resetProcess();
  }

  public void setAdminOCETableOwner(String tableOwner){
    m_ODSAdminTableOwner = tableOwner;
	// Null is stored as an empty owner in the field and in the process repository; saveProperty
	// applies the same mapping to the saved value.
	if(m_ODSAdminTableOwner == null) m_ODSAdminTableOwner = "";
    if(m_processRep != null)
      m_processRep.setTableOwner(m_ODSAdminTableOwner);
    saveProperty(m_iniProperties, m_ODSIniFile, ODS_ADMIN_TABLE_OWNER, tableOwner);
    if(m_processRep != null)
      m_processRep.resetProcess();
  }

  /**
   * Audit logging is on only for "true" or "on", ignoring case; null or any other value turns it
   * off.
   */
  private void setAuditLogMode(String strAuditLogMode) {
    if (strAuditLogMode == null || 
      !(strAuditLogMode.equalsIgnoreCase("true") || strAuditLogMode.equalsIgnoreCase("on")))
      m_auditLogMode = AuditLog.OFF_LOG_MODE;
     else
      m_auditLogMode = AuditLog.ON_LOG_MODE;
  }

  /**
   * Derives the authentication class from the mode: web-server mode uses the built-in bean class,
   * user-defined mode uses the configured class name, and every other mode passes null. Database
   * mode is flagged to the process repository, and default mode to the HTML service. The mode is
   * then saved and processes are reset.
   */
  public void setAuthenticationMode(int mode) {
    m_ODSUserAuthMode = mode;
    
    if(m_processRep != null) {
      m_processRep.setUseDatabaseAuth(m_ODSUserAuthMode == ADMIN_DATABASE_AUTHENTICATION_MODE);
    }

    if (m_htmlQueryService != null) {
      m_htmlQueryService.setDefaultSecurityMode(m_ODSUserAuthMode == ADMIN_DEFAULT_AUTHENTICATION_MODE);
    }
    String classname = null;
    switch (m_ODSUserAuthMode) {
      case ADMIN_WEB_SERVER_AUTHENTICATION_MODE :
        classname = "brio.server.UserAuthenticationBean";
        break;
      case ADMIN_USER_DEFINED_AUTHENTICATION_MODE :
        classname = m_ODSUserAuthClassName;
        break;
    }

    if (m_queryService!= null) {
      m_queryService.setUserAuthClassName(classname);
      m_queryService.setUserAuthHostName(m_ODSUserAuthHostName);
      m_queryService.setUserAuthPortNum(m_ODSUserAuthPortNum);
    }

    if (m_MDDQueryService!= null) {
      m_MDDQueryService.setUserAuthClassName(classname);
      m_MDDQueryService.setUserAuthHostName(m_ODSUserAuthHostName);
      m_MDDQueryService.setUserAuthPortNum(m_ODSUserAuthPortNum);
    }

    // Runs even when called from initializeSystem, so initialization itself rewrites the ini file
    // unless it is read-only.
    saveProperty(m_iniProperties, m_ODSIniFile, ODS_USER_AUTH_MODE, Integer.toString(m_ODSUserAuthMode));
    if(m_processRep != null)
      m_processRep.resetProcess();
  }


  public void setBQExecPath(String path){
    m_ODSEXECPath = path;
    if(m_processRep != null) {
      m_processRep.setExecPath(m_ODSEXECPath);
    }

    saveProperty(m_iniProperties, m_ODSIniFile, ODS_EXE_PATH_LABEL, path);
    if(m_processRep != null)
      m_processRep.resetProcess();
  }

  /**
   * Writes the username and password entries separately, with null stored as an empty string; each
   * write rewrites the password file.
   */
  public void setDefaultDBLogonInfo(String connectString, boolean isForAdmin, String username, String password){
    String key = isForAdmin ? "AdminUsername_" : "Username_";
    
    saveProperty(m_passwordProperties, m_ODSPasswordFile, key+connectString, 
        username == null ? "" : username);
    key = isForAdmin ? "AdminPassword_" : "Password_";
    saveProperty(m_passwordProperties, m_ODSPasswordFile, key+connectString, 
        password == null ? "" : password);
  }

  public void setDocumentPath(String docpath){
    m_ODSDocPath = docpath;
    if(m_processRep != null)
      m_processRep.setDocPath(m_ODSDocPath);

    if(m_serverFileDirectory != null)
      m_serverFileDirectory.setDocumentDirectory(m_ODSDocPath);

    saveProperty(m_iniProperties, m_ODSIniFile, ODS_DOC_PATH_LABEL, docpath);
    if(m_processRep != null)
      m_processRep.resetProcess();
  }

  public void setIniFileVersionNum(int versionNum) {
    m_versionNum = versionNum;
    
    saveProperty(m_iniProperties, m_ODSIniFile, ODS_INI_FILE_VERSION_NUM,
                  Integer.toString(m_versionNum));
  }

  public void setInitialPrespawnedProcesses(int num){
    m_totalPreSpawnedProcess = num;
    if(m_processRep != null) {
      m_processRep.setTotalPreSpawnedProcess(m_totalPreSpawnedProcess);
    }
    saveProperty(m_iniProperties, m_ODSIniFile, ODS_TOTAL_PRESPAWNED_PROCESS, 
      Integer.toString(m_totalPreSpawnedProcess));
  }

  /**
   * The new port goes to the process repository and the connection manager but triggers no process
   * reset.
   */
  public void setListeningPort(int portNum) {
    m_listeningPort = portNum;
    if(m_processRep != null)
      m_processRep.setListeningPort(portNum);
      
    if(m_connectionMgr != null) {
      m_connectionMgr.setListeningPort(portNum);
    }
    saveProperty(m_iniProperties, m_ODSIniFile, ODS_PORT_NUM_LABEL, Integer.toString(portNum));
  }

  public void setLogDirectory(String logpath){
    m_ODSLogPath = logpath;
    saveProperty(m_iniProperties, m_ODSIniFile, ODS_LOG_PATH_LABEL, logpath);
  }

  /**
   * Saved before the process repository is updated; no reset follows.
   */
  public void setMaximumBQProcesses(int max){
    m_maximumBQProcesses = max;
    saveProperty(m_iniProperties, m_ODSIniFile, ODS_MAX_PROC_LABEL, Integer.toString(max));
    if(m_processRep != null)
      m_processRep.setMaximumProcesses(m_maximumBQProcesses);
  }

  public void setMaximumProcessingMemory(int memsize) {
    m_maximumProcessingMemory = memsize;
	if(m_processRep != null)
	  m_processRep.setMaximumProcessingMemory(m_maximumProcessingMemory);
	saveProperty(m_iniProperties, m_ODSIniFile, ODS_MAXIMUM_PROCESSING_MEMORY, Integer.toString(memsize));
  }

  public void setOCEPath(String ocepath){
    m_ODSOCEPath = ocepath;
    if(m_processRep != null)
      m_processRep.setOCEPath(m_ODSOCEPath);
    if(m_serverFileDirectory != null)
      m_serverFileDirectory.setOCEDirectory(m_ODSOCEPath);
    saveProperty(m_iniProperties, m_ODSIniFile, ODS_OCE_PATH_LABEL, ocepath);
    if(m_processRep != null)
      m_processRep.resetProcess();
  }

  protected void setODSIniFileReadOnlyFlag(boolean readOnly) {
    m_isODSIniFileReadOnly = readOnly;
  }
  protected void setODSLogFileName(String filename) {
    m_ODSLogFileName = filename;
  }
  
  /**
   * Stores the Util.getDigestString form of the plain password, the same form connect compares
   * against; any exception is swallowed and the previous password stays.
   */
  public void setPassword(String password){
    try{
      m_ODSAdminPassword = Util.getDigestString(password);
      saveProperty(m_iniProperties, m_ODSIniFile, ODS_ADMIN_PASSWORD, m_ODSAdminPassword);
    }catch(Exception e){
    }
  }

  public void setProcessFactoryPortNum(int portNum) {
    m_processFactoryPortNum = portNum;
  }

  public void setPublicFolderReadPermission(boolean permission){
    m_ODSPublicFolderReadPermission = permission;
    if(m_processRep != null)
      m_processRep.setPublicFolderReadPermission(m_ODSPublicFolderReadPermission);
    String boolValue = m_ODSPublicFolderReadPermission ? "true" : "false";
    saveProperty(m_iniProperties, m_ODSIniFile, ODS_PUBLIC_FOLDER_READ_PERMISSION, boolValue);
    if(m_processRep != null)
      m_processRep.resetProcess();
  }

  /**
   * Affects file locations only if it runs before readIniFile; SystemEnvironment gets the value
   * for initializeFileVersionSystem.
   */
  public void setServerInstalledDirectory(String value) {
    m_ODSInstalledDir = value;
    SystemEnvironment.setInstalledDirectory(m_ODSInstalledDir);
    if(m_processRep != null)
      m_processRep.resetProcess();
  }

  public void setTempDirectory(String tempDirectory){
    m_ODSTempDirectory = tempDirectory;
    saveProperty(m_iniProperties, m_ODSIniFile, ODS_TEMP_DIRECTORY_LABEL, tempDirectory);
  }

  public void setUserAuthBeanClassName(String classname) {
    m_ODSUserAuthClassName = classname;

    if(m_queryService != null)
      m_queryService.setUserAuthClassName(m_ODSUserAuthClassName);
    if(m_MDDQueryService != null)
      m_MDDQueryService.setUserAuthClassName(m_ODSUserAuthClassName);
    saveProperty(m_iniProperties, m_ODSIniFile, ODS_USER_AUTH_CLASS_NAME, m_ODSUserAuthClassName);
  }

  public void setUserAuthBeanHostName(String hostName) {
    m_ODSUserAuthHostName = hostName;

    if(m_queryService != null)
      m_queryService.setUserAuthHostName(m_ODSUserAuthHostName);
    if(m_MDDQueryService != null)
      m_MDDQueryService.setUserAuthHostName(m_ODSUserAuthHostName);
    saveProperty(m_iniProperties, m_ODSIniFile, ODS_USER_AUTH_HOST_NAME, m_ODSUserAuthHostName);
  }

  public void setUserAuthBeanOptStr1(String optStr1) {
    m_ODSUserAuthOptStr1= optStr1;

    if(m_queryService != null)
      m_queryService.setUserAuthOptStr1(m_ODSUserAuthOptStr1);
    if(m_MDDQueryService != null)
      m_MDDQueryService.setUserAuthOptStr1(m_ODSUserAuthOptStr1);
    saveProperty(m_iniProperties, m_ODSIniFile, ODS_USER_AUTH_OPT_STR1, m_ODSUserAuthOptStr1);
  }

  public void setUserAuthBeanOptStr2(String optStr2) {
    m_ODSUserAuthOptStr2 = optStr2;

    if(m_queryService != null)
      m_queryService.setUserAuthOptStr2(m_ODSUserAuthOptStr2);
    if(m_MDDQueryService != null)
      m_MDDQueryService.setUserAuthOptStr2(m_ODSUserAuthOptStr2);
    saveProperty(m_iniProperties, m_ODSIniFile, ODS_USER_AUTH_OPT_STR2, m_ODSUserAuthOptStr2);
  }

  public void setUserAuthBeanPortNum(int portNum) {
    m_ODSUserAuthPortNum = portNum;

    if(m_queryService != null)
      m_queryService.setUserAuthPortNum(m_ODSUserAuthPortNum);
    if(m_MDDQueryService != null)
      m_MDDQueryService.setUserAuthPortNum(m_ODSUserAuthPortNum);
    saveProperty(m_iniProperties, m_ODSIniFile, ODS_USER_AUTH_PORT_NUM, Integer.toString(m_ODSUserAuthPortNum));
  }

  public void setUsername(String username){
    m_ODSAdminUsername = username;
    saveProperty(m_iniProperties, m_ODSIniFile, ODS_ADMIN_USERNAME, m_ODSAdminUsername);
  }

  /**
   * Stops processes through the repository and then ends the JVM; m_processRep must be set.
   */
  public void shutdownSystem(){
    m_processRep.shutdownSystem(true);
    System.exit(0);
  }

  /**
   * Creates a timer-driven cleaner and starts it; the cleaner runs until the timer stops.
   */
  protected void startAutoDirectoryCleanup(int cleanupPeriod, String directory, int fileLifeExistence, 
                                           String[] exceptionFiles) {
    AutoDirectoryCleanup cleaner = new AutoDirectoryCleanup(cleanupPeriod, directory, fileLifeExistence, 
                                                            exceptionFiles);
    cleaner.start();
  }
  
  public abstract void startSystem();
  public abstract void stopSystem();

  /**
   * Reads the incoming file into a fresh table and takes its no-sync list first, so that list
   * governs which keys are merged. It then merges, re-derives all fields, writes the local ini
   * file and optionally reapplies settings. Returns false only when the incoming file does not
   * exist.
   */
  public boolean synchronizeIniFile(ODSFile iniFile, boolean reinitialize) {
    File file = new File(iniFile.getFileName());
    if (!file.exists()) {
      return false;
    }

    Properties newIni = new Properties();
    readProperties(newIni, file);

    //update no sync list first
    m_noSyncAttributes = (String)newIni.get(ODS_NOSYNC_ATTRIBUTES);

    copyPropertyList(m_iniProperties, newIni);
    initializeProperties();
    saveProperties(m_iniProperties, m_ODSIniFile);
    
    if (reinitialize) reinitialize();
    return true;
  }

  /**
   * Replaces the password table wholesale, with no no-sync filtering, then writes it to the local
   * password file.
   */
  public boolean synchronizePwdFile(ODSFile pwdFile) {
    File file = new File(pwdFile.getFileName());
    if (!file.exists()) {
      return false;
    }

    Properties newPwd = new Properties();
    readProperties(newPwd, file);

    m_passwordProperties = newPwd;
    
    saveProperties(m_passwordProperties, m_ODSPasswordFile);

    return true;
  }

  /**
   * Runs every check, logging each failure, instead of stopping at the first, and prints a console
   * warning when any failed. The password file check requires readIniFile to have run.
   */
  public boolean verifyAdminSetting(){
    boolean failed = false;

    if (!fileExists(getInstalledDir())) {
      Log.logStandardMessage("ODS Configuration Error: Installed Directory "+getInstalledDir()+" does not exist.");
      failed = true;
    }

    if (!m_ODSPasswordFile.exists()) {
      Log.logStandardMessage("ODSSetup Error: ODS password file "+m_ODSPasswordFile+" doesn't exists");
      failed = true;
    }
    if (!filePathSetupChecking(ODS_OCE_PATH_LABEL))
      failed = true;
    if (!filePathSetupChecking(ODS_DOC_PATH_LABEL))
      failed = true;
    if (!filePathSetupChecking(ODS_TEMP_DIRECTORY_LABEL))
      failed = true;
    if (!filePathSetupChecking(ODS_EXE_PATH_LABEL))
      failed = true;
    if (!filePathSetupChecking(ODS_LOG_PATH_LABEL))
      failed = true;

    /* CREOLE MODE */
    if (m_PortalMode && (m_ODSURL == null))  {
       failed = true;
       Log.logStandardMessage("\"BQ_ODS_URL\" has to be defined in ODS.ini file for Creole mode");
    }

    // Portal mode needs both a host name and a nonzero port.
    if ((m_PortalMode && (m_portalHostname == null)) ||
        (m_PortalMode && (m_portalPortNum == 0))) {
       failed = true;
       Log.logStandardMessage("\"BQ_PORTAL_HOSTNAME\" and \"BQ_PORTAL_PORT_NUM\" must " +
                  "be defined in ODS.ini file for Creole mode");
    }

    if (failed) {
      System.out.println(" ");
      System.out.println("Warning! You may have an incomplete ODS.ini file, there may be components missing.");
      System.out.println("Please check the Startup log(s) in the server directory for more information.");
    }
    return !failed;
  }

  /**
   * Timer callback that deletes aged temporary files from one directory, sparing files whose names
   * are listed as exceptions.
   */
  class AutoDirectoryCleanup implements TimeOutHandler {
    private Timer m_timer = null;
    private String m_directory = null;
    private Hashtable m_exceptionFileHashtable = new Hashtable();
    private int m_fileExistenceTime = 0;

    public AutoDirectoryCleanup(int cleanupPeriod, String dirName, int fileExistenceTime, 
                                String[] exceptions) {
      m_timer = new Timer(cleanupPeriod, this);
      m_directory = dirName;
      m_fileExistenceTime = fileExistenceTime;
      if (exceptions != null) {
        for (int i = 0; i < exceptions.length ; i++) {
          // Exception names are stored as both key and value, and matched against bare file names,
          // not paths.
          m_exceptionFileHashtable.put(exceptions[i], exceptions[i]);
        }
      }
    }

    /**
     * Deletes only files whose names start with "ODS" or "BQ" and are not exceptions, when they
     * were last modified longer ago than the existence time in seconds. With 60, a file untouched
     * for more than 60000 ms is removed. A directory is removed only if it is empty, because
     * File.delete cannot remove a non-empty directory.
     */
    public void onTimeOut() {
      String[] fileList = new File(m_directory).list();
      Date currentDate = new Date();

      if (fileList != null) {
        for (int i = 0; i < fileList.length ; i++) {
          boolean deletionFlag = true;

          if (m_exceptionFileHashtable.get(fileList[i]) == null &&
              (fileList[i].startsWith("ODS") || fileList[i].startsWith("BQ"))) {
            File tempFile = new File(m_directory+File.separator+fileList[i]);
            long timeDiff = currentDate.getTime() - tempFile.lastModified(); 
            if ((timeDiff) > (m_fileExistenceTime *1000)) {
              tempFile.delete();
            }
          }
        }
      }
    }

    /**
     * Nothing is cleaned until this starts the timer.
     */
    public void start() {
      m_timer.start();
    }
  }
}
