package brio.server;

import java.io.File;
import java.io.IOException;
import java.util.Locale;

/**
 * This is a main class for FTP Server.
 * This instantiates various support class FTP Server, such as ConnectionManager,
 * RemoteInterfaceManager, SlaveSocketHandler.
 */
public class FTPServer {
  private String                  m_documentDirectory = null;
  private RemoteInterfaceManager  m_remoteInterfaceMgr = null;
  private ConnectionManager       m_connectionMgr = null;
  private ServerFileDirectory     m_serverFileDirectory = null;
  private ObjectRepositoryImpl    m_objectRepository = new ObjectRepositoryImpl();
  private Log                     m_log = null;
  protected Log                   m_LogFile = null;
  private SlaveSocketHandler      m_socketHandler = new SlaveSocketHandler();

  private File                    m_ODSIniFile = null;
  private String                  m_LogFileName = null;
  private int                     m_logMode = Log.STANDARD_LOG_MODE;
  private boolean                 m_isLoggingEnabled = true;
  private String                  m_installedDirectory = null;
  private String                  m_Lang = null;

  private String                  FTPSERVER_LOG_FILE = "FTPserver.log";


  /** This class creates following principal classes(RemoteInterfaceManager, ConnectionManager,
    * ServerFileDirectory) that contribute to ODS server
    */
  public FTPServer() {
    // All three managers are created by class name through the object repository. The casts rely
    // on those names resolving to these types.
    m_remoteInterfaceMgr = (RemoteInterfaceManager) m_objectRepository.newInstance("brio.server.RemoteInterfaceManagerImpl", null);
    m_serverFileDirectory = (ServerFileDirectory) m_objectRepository.newInstance("brio.server.ServerFileDirectory",null);
    m_connectionMgr = (ConnectionManager) m_objectRepository.newInstance("brio.server.ConnectionManager", null);
    // The socket handler receives the interface manager before the connection manager receives the
    // handler, so the handler is fully wired before listening can start.
    m_socketHandler.setRemoteInterfaceManager(m_remoteInterfaceMgr);
    m_connectionMgr.setSocketHandler(m_socketHandler);

    // Registers the class under the interface name "ServerFileDirectory".
    m_remoteInterfaceMgr.registerInterface("ServerFileDirectory", "brio.server.ServerFileDirectory");
  }

  public boolean InitProperties() {
    try {
      // default error log file name and log class needs to be initialized first so we catch errors properly
      m_LogFile = new Log(FTPSERVER_LOG_FILE, m_installedDirectory, m_logMode);

      // This reads m_installedDirectory, so setServerInstalledDirectory must run before this
      // method. The bundle base becomes <installed dir>/messages/odsi18n.
      String translationPath = m_installedDirectory + File.separator;
      // A null language falls back to "en", and the locale is given no country part.
      SystemEnvironment.setTranslationBundle(new Translation(translationPath + "messages" + File.separator + "odsi18n",
          new Locale((m_Lang == null? "en" : m_Lang), "")));
      return true;
    }
    catch (Exception e) {
      // Any failure is logged and reported as false instead of being thrown, so callers must check
      // the result.
      Log.logException("Had problem with ftpserver initialize (exception" + e + ")", e);
      return false;
    }

  }

  public static void main(String[] args) {
    int i = 0;
    String installedDirectory = new String(".");
    String lang = new String("en");
    int portNumber = 0;

    FTPServer ftpServer = null;

    // Arguments are positional: installed directory, language, then port. A later argument is read
    // only when the earlier ones are present, and missing ones keep the defaults ".", "en" and 0.
    if (args.length > i) {
      installedDirectory = args[i++];
      if (args.length > i) lang = args[i++];
      // A non-numeric port throws NumberFormatException here, outside the try block.
      if (args.length > i) portNumber = Integer.parseInt(args[i++]);
    }
    try {
      Log errLog = new Log("FTPserver.log", installedDirectory, Log.DEBUG_LOG_MODE);

      ftpServer = new FTPServer();

      // All setters run before InitProperties, which depends on the installed directory and the
      // language.
      ftpServer.setPortNumber(portNumber);
      ftpServer.setServerInstalledDirectory(installedDirectory);
      ftpServer.setLang(lang);

      if (ftpServer.InitProperties()) { // make sure data structures are initialized correctly first
        ftpServer.start();
      }
    }
    catch (Exception e) {
      Log.logException("ODS can't start up", e);
      System.exit(1);
    }
  }

  public void setDocumentDirectory(String path) {
     m_serverFileDirectory.setDocumentDirectory(path);
  }
  public void setLang(String lang) {
     m_Lang = lang;
  }

  /** This will set the port number for this server
  * @param port takes the int value of port number
  */
  public void setPortNumber(int port) {
    m_connectionMgr.setListeningPort(port);
  }

  /** This will set the installed directory for this system
   * @param path takes the path of the installed directory for the system
   */
  public void setServerInstalledDirectory(String path) {
    m_installedDirectory = path;
    SystemEnvironment.setInstalledDirectory(path);
  }

  /** Starts listening with socket. */
  public void start() {
    try {
      m_connectionMgr.startListening();
    }
    catch (IOException ioe) {
      // The IOException is logged and not rethrown, so start returns normally even when listening
      // fails.
      Log.logException("Can't listen on the port", ioe);
    }
  }
}
