package brio.server;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * Writes tab-separated audit lines. The writer, formatter and host name are static, so the most
 * recently built AuditLog decides where every writeLine call goes.
 */
public final class AuditLog
{
	// Class variables
	public static int OFF_LOG_MODE = 0;
	public static int ON_LOG_MODE  = 1;

	// Instance data
	private String  m_logPath        = null;
	private File m_logFile        = null;
	private File m_logBackupFile  = null;
	private int     m_logMode         = 0;
	//
	private static FileWriter       m_fileWriter    = null;
	private static PrintWriter      m_printWriter   = null;
	private static boolean          m_enableLogging = false;
	private static SimpleDateFormat m_dateFormatter = null;
	private static String           m_localhost     = null;

public AuditLog(String  fileName,
							  String  directory,
							  int     mode) throws IOException
{
	m_logPath = directory;
	m_logMode = mode;

	// Create a reference to the underlying log file
	m_logFile = new File(m_logPath + File.separator + fileName);

	// Handle overwriting previous instance of audit log
	if ((m_logMode == ON_LOG_MODE) && (m_logFile.exists() == true))
	{
		// Now verify and handle existence or non-existence of backup
		m_logBackupFile = new File(m_logPath + File.separator + fileName + ".old");
		if (m_logBackupFile.exists() == true)
			m_logBackupFile.delete();

		// Now we will rename the existing file
		m_logFile.renameTo(m_logBackupFile);

		// Now finally re-establish a reference to the original log file
		m_logFile = new File(m_logPath + File.separator + fileName);
	}

	// Set-up logging unless we are turning it off
	m_enableLogging = (m_logMode == OFF_LOG_MODE ? false : true);
	
	if (m_enableLogging == true)
	{
		// Close previous file writer (if one exits) to make sure the file is released
		if (m_fileWriter != null)
			m_fileWriter.close();
		
		// FileWriter without append truncates the log, so the header below is always the first
		// line.
		m_fileWriter = new FileWriter(m_logFile);
		m_printWriter = new PrintWriter(m_fileWriter);

		// US locale keeps the timestamps the same whatever the default locale; for example
		// 05-03-2004 14:07:09.
		m_dateFormatter = new SimpleDateFormat("dd-MM-yyyy HH:mm:ss", SystemEnvironment.getUSLocale());
	
		// Create the header for the log file
		m_printWriter.write("Start TS\tEnd TS\tUser\tOperation\tDocument\tProc_Num\tNode");
		m_printWriter.println();
		m_printWriter.flush();
		
		// If the host name cannot be resolved, m_localhost stays null and the Node column is
		// logged as "_".
		try
			{
			m_localhost = InetAddress.getLocalHost().getHostName();
			}
		catch (UnknownHostException e)
			{
			}
	}
}

/*---------------------------------------------------------------------
                      getAuditLogMode
  ---------------------------------------------------------------------*/

public static boolean getAuditLogMode()
{
	return m_enableLogging;
}

/*---------------------------------------------------------------------
                      validateStringValue
	If the string value passed in is not null or empty, we will just
	return it ...

	If we get a null or empty string we will log an underscore char '_'
	---------------------------------------------------------------------*/

public static String validateStringValue(String string)
{
	String returnString = string;

	if ( (returnString == null) ||
	(returnString.length() == 0) )
	returnString = "_";

	return returnString;
}

/*---------------------------------------------------------------------
                      writeLine
  ---------------------------------------------------------------------*/

public static synchronized void writeLine(Date startTimeStamp,
								Date endTimeStamp,
								String user,
								String operation,
								String document,
								String processNumber)
{
	// Only write to the log if AuditLog is turned on
	if (m_enableLogging)
	{
		m_printWriter.write(m_dateFormatter.format(startTimeStamp) + "\t");
		m_printWriter.write(m_dateFormatter.format(endTimeStamp)   + "\t");
		m_printWriter.write(validateStringValue(user)              + "\t");
		m_printWriter.write(validateStringValue(operation)         + "\t");
		m_printWriter.write(validateStringValue(document)          + "\t");
		m_printWriter.write(validateStringValue(processNumber)     + "\t");
		m_printWriter.write(validateStringValue(m_localhost));
		m_printWriter.println();
		m_printWriter.flush();
	}
}

}
