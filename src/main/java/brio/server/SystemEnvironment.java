package brio.server;

import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.Locale;

/**
 * Final class that defines the System Environment
 */
final class SystemEnvironment
{

	// Data compression mode
	private static boolean s_dataCompressionMode = false;

	private static boolean s_isLoggingEnabled = false;

	private static boolean s_keepTempFile = false;

	// SSL Encryption Mode
	private static SSLEncryptionMode s_encryptionMode = null;

	// Information about the local host
	private static InetAddress s_localHostNetAddress = null;

	private static int s_pulse = 30000;		// default Pulse interval

	private static boolean s_local_auth_accept = false;	// default no local authentication

	private static boolean s_node_by_hostname = true;	// default to reverse lookup Hostname for node identifier


	// Translation variables
	private static Locale s_USLocale = new Locale( "en", "US" );

	// U.S. Locale

	private static Locale s_currentLocale = s_USLocale;

	// Default locale is US locale to start with

	private static Translation s_translationBundle = null;

	private static int s_JRERequestLimit = 0; // No limit by default

	private static String s_languageString = "en"; // default as en

	private static String s_debugIniString = null; // default initially set to null

	private static String s_UniqueIdPrefix = "@$@$"; // default to @$@$

	public static String debugFlag( String sFlag )
	{
		if ( s_debugIniString == null )
		{
			return null;
		}
		int iBegin = s_debugIniString.indexOf( sFlag );

		if ( iBegin == -1 )
		{
			return null;
		}

		int iEnd1 = s_debugIniString.indexOf( " ", iBegin );
		int iEnd2 = s_debugIniString.indexOf( "\t", iBegin );

		int iEnd;

		if ( iEnd1 == -1 && iEnd2 == -1 )
		{
			iEnd = s_debugIniString.length();
		}
		else if ( iEnd1 != -1 && ( iEnd2 == -1 || iEnd1 < iEnd2 ) )
		{
			iEnd = iEnd1;
		}
		else
		{
			iEnd = iEnd2;
		}

		return s_debugIniString.substring( iBegin, iEnd );
	}

	/**
	 * Method to get 128-bit encryption class instance
	 * @return true if 128-bit encryption is allowed; otherwise false.
	 */
	public static boolean get128SSLEncryption()
	{
		if( s_encryptionMode == null )
		{
			try
			{
				s_encryptionMode = ( SSLEncryptionMode ) Class.forName("brio.server.SSLEncryptionMode").newInstance();
			}
			catch( Exception e )
			{
				return false;
			}
		}

		return true;
	}

	public static String getCurrentLanguageString()
	{
		return s_languageString;
	}

	/**
	 * Returns the current locale
	 * @return The locale
	 */
	public static Locale getCurrentLocale()
	{
		return s_currentLocale;
	}

	/**
	 * Gets the data compression mode
	 * @return If the data compression mode is on
	 */
	public static boolean getDataCompressionMode()
	{
		return s_dataCompressionMode;
	}

	/**
	 * Gets the directory of the installed software
	 * @return The installed directory of the software
	 */
	public static String getInstalledDirectory()
	{
		return s_installedDirectory;
	}

	public static int getJRERequestLimit()
	{
		return s_JRERequestLimit;
	}

	public static boolean getKeepTempFileSetting()
	{
		return s_keepTempFile;
	}

	/**
	 * Learns about the locally running machine
	 * @return The local machine
	 */
	public static InetAddress getLocalHost()
	{
		if( s_localHostNetAddress == null )
		{
			try
			{
				s_localHostNetAddress = InetAddress.getLocalHost();
			}
			catch ( UnknownHostException e )
			{
			}
		}

		return s_localHostNetAddress;
	}

	/**
	 * Returns the log file directory
	 * @return The log file directory
	 */
	public static String getLogFileDirectory()
	{
		return s_logFileDirectory;
	}

	/**
	 * Returns the connected odsURL, if any
	 * @return odsUrl As a string
	 */
	public static String getODSURL() {
		return s_ODSURL;
	}

	/**
	 * Returns the pulse interval for this service, default is 30000.
	 * @return pulse interval for service.
	 */
	public static int getPulse() {
		return s_pulse;
	}

	public static String getScriptDirectory()
	{
		return s_scriptDirectory;
	}

	/**
	 * Gets the directory used for temporary files
	 * @return The temporary files directory
	 */
	public static String getTempFileDirectory()
	{
		return s_tempFileDirectory;
	}

	/**
 	 *	Returns the translation bundle for the current locale.
 	 *
 	 *	@return The Translation Bundle
 	 */
 	public static Translation getTranslationBundle()
 	{
  		return s_translationBundle;
 	}

    /**
     * Returns the us locale.
	 *
     * @return The US Locale
     */
    public static Locale getUSLocale()
    {
        return s_USLocale;
    }
	/**
	 * Returns the prefix used when constructing unique ids
	 * @return The unique ids prefix
	 */
	public static String getUniqueIdPrefix()
	{
		return s_UniqueIdPrefix;
	}

	public static String getVersionMismatchErrMsg()
	{
		return s_version_mismatch_errmsg;
	}

	/**
	 * Gets the status of whether the version of Java
	 * is 1.1 or higher
	 * @return If the version of Java is 1.1 or higher
	 */
	public static boolean isJRE11()
	{
		return s_jre1_1;
	}

		public static boolean isLocalAuthAccepted()
		{
				return s_local_auth_accept;
		}

		public static boolean isLoggingEnabled()
		{
				return s_isLoggingEnabled;
		}

	/**
	 * Returns whether node id is obtained from node's hostname.
	 * @return true if node id is obtained from node's hostname, false otherwise.
	 */
	public static boolean isNodeByHostName() {
		return s_node_by_hostname;
	}

	public static boolean isVersionCheckOn()
	{
		return s_versionCheck;
	}

	public static void setCurrentLanguageString(String languageString )
	{
		s_languageString = languageString;
	}

	/**
	 * Sets the current locale to the one given
	 * @param locale The locale to set the current locale to
	 */
	public static void setCurrentLocale( Locale locale )
	{
		s_currentLocale = locale;
	}

	/**
	 * Sets the data compression mode
	 * @param value The value to set the data compression mode to
	 */
	public static void setDataCompressionMode( boolean value )
	{
		s_dataCompressionMode = value;
	}

	public static void setDebugString( String sDebugIniString )
	{
		s_debugIniString = sDebugIniString;
	}

	/**
	 * Sets the directory of the installed software
	 * @param directory The directory to set the installed directory to
	 */
	public static void setInstalledDirectory( String directory )
	{
		s_installedDirectory = directory;
	}

	/**
	 * Sets status of whether the version of
	 * Java is 1.1 or higher
	 * @param value The value to set the status to
	 */
	public static void setJRE11( boolean value )
	{
		s_jre1_1 = value;
	}

	/**
	 * Sets the JRE request limit
	 * @param value The limit
	 */
	public static void setJRERequestLimit( int value )
	{
		s_JRERequestLimit = value;
	}

	public static void setKeepTempFileSetting( boolean keepTempFile )
	{
		s_keepTempFile = keepTempFile;
	}

	public static void setLocalAuthAcceptFlag( boolean localAuthAcceptFlag )
	{
		s_local_auth_accept = localAuthAcceptFlag;
	}

	public static void setLogEnableFlag(boolean isLoggingEnabled )
	{
		s_isLoggingEnabled = isLoggingEnabled;
	}

	/**
	 * Sets the directory for the log file
	 * @param directory The directory for the log file
	 */
	public static void setLogFileDirectory( String directory )
	{
		s_logFileDirectory = directory;
	}

	/**
	 * Instructs whether node id is obtained from node by hostname.
	 * @param nodeByHostname flag to instruct whether node id is obtained from node by hostname.
	 */
	public static void setNodeByHostNameFlag( boolean nodeByHostname )
	{
		s_node_by_hostname = nodeByHostname;
	}

	/**
	 * Sets the connected odsURL
	 * @param odsURL As a string
	 */
	public static void setODSURL( String odsURL )
	{
		s_ODSURL = odsURL;
	}

	/**
	 * Sets the pulse interval
	 * @param interval As int
	 */
	public static void setPulse( int interval )
	{
		s_pulse = interval;
	}

	public static void setScriptDirectory(String scriptDirectory)
	{
		s_scriptDirectory = scriptDirectory;
	}

	/**
	 * Sets the directory for temporary files
	 * Preconditions: None
	 * @param directory The directory path
	 */
	public static void setTempFileDirectory( String directory )
	{
		s_tempFileDirectory = directory;
	}

	/**
	 *	Sets the translation bundle to the one given
	 *	@param translationBundle The translation bundle
	 */
	public static void setTranslationBundle( Translation translationBundle )
	{
		s_translationBundle = translationBundle;
	}

	public static void setVersionCheck(boolean versionCheck)
	{
		s_versionCheck = versionCheck;
	}

	public static void setVersionMismatchErrMsg(String str_from_server)
	{
		s_version_mismatch_errmsg = str_from_server;
	}

	// Variables
	// Directory for the temporary files
	private static String s_tempFileDirectory = "..";
	// Directory for the log file
	private static String s_logFileDirectory     = null;
	// Directory for the installed software
	private static String s_installedDirectory = "..";
	// Directory for script files storage
	private static String s_scriptDirectory	 = null;

	// Variable to store if the version of Java is 1.1 or higher
	private static boolean s_jre1_1 = true;

	private static boolean s_versionCheck = false;

	private static String s_version_mismatch_errmsg = null;

	// ODS URL.
	private static String s_ODSURL = null;

} // End class SystemEnvironment
