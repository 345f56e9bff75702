/*
 * Exposes server administration operations as synchronized methods that check the caller's admin
 * credentials and pass the work on to an Admin delegate. Every operation but setAdmin starts with
 * clearResult. All but connect and disconnect then call m_admin.connect with the supplied
 * credentials and, if that fails, return at once with SERVER_INVALID_ADMIN_USERNAME_PASSWORD.
 * Otherwise the delegate's answer goes into the Result slot that matches its type: boolean, ulong,
 * string, string array or object array. setAdmin must run before any other call, and callers must
 * read the shared Result before the next call overwrites it.
 */
package brio.server;

import java.net.MalformedURLException;
import java.net.URL;

final class RMAdmin
{
	private URL m_URL = null;

	/**
	 * Delegate that does the real work and also checks the credentials. It is null until setAdmin
	 * runs, so any operation called earlier throws NullPointerException at its first m_admin call.
	 */
	private Admin m_admin = null;

	private boolean m_isConnected = false;

	private String m_username = null;

	private String m_password = null;

	/**
	 * The one Result instance, created in the constructor and returned by every operation. Because
	 * each call resets and refills this same object, a value read after a later call reflects that
	 * later call.
	 */
	private Result m_result = null;

	public RMAdmin()
	{
		m_result = new Result();
	}

	/**
	 * Typical guarded query. On bad credentials, only the error code changes and the boolean stays
	 * at the false that clearResult set. On good credentials, the boolean holds the delegate's
	 * existence answer.
	 */
	public synchronized Result OCEExists(String username, String password,
					String OCEName)
	{
		// Runs before the credential check, so even a rejected call returns a Result with no data
		// left over from the previous operation.
		clearResult();
		if (!m_admin.connect(username, password))
		{
			m_result.setErrorCode(ErrorCode.SERVER_INVALID_ADMIN_USERNAME_PASSWORD);
			return m_result;
		}

		m_result.setBooleanValue(m_admin.OCEExists(OCEName));
		return m_result;
	}

	/**
	 * Puts every slot back to its neutral value (success, false, 0, null). Operations that fill no
	 * slot therefore report SERVER_SUCCESS with these defaults. Each slot must be reset here, or a
	 * value from an earlier operation would appear in a later caller's answer.
	 */
	private void clearResult()
	{
		m_result.setErrorCode(ErrorCode.SERVER_SUCCESS);
		m_result.setBooleanValue(false);
		m_result.setUlongValue(0);
		m_result.setStringValue(null);
		m_result.setStringArray(null);
		m_result.setObjectArray(null);
	}

	/**
	 * The delegate's commit outcome goes into the boolean slot. The error code stays
	 * SERVER_SUCCESS even when that boolean is false.
	 */
	public synchronized Result commit(String username, String password)
					throws MalformedURLException
	{
		clearResult();
		if (!m_admin.connect(username, password))
		{
			m_result.setErrorCode(ErrorCode.SERVER_INVALID_ADMIN_USERNAME_PASSWORD);
			return m_result;
		}

		m_result.setBooleanValue(m_admin.commit());
		return m_result;
	}

	/**
	 * The only operation that does not turn a failed login into an error code. The connect outcome
	 * is returned in the boolean slot and the code stays SERVER_SUCCESS, so callers must test the
	 * boolean.
	 */
	public synchronized Result connect(String username, String password)
					throws MalformedURLException
	{
		clearResult();

		m_result.setBooleanValue(m_admin.connect(username, password));
		return m_result;
	}

	/**
	 * Nothing from the deletion is stored, so SERVER_SUCCESS here means only that the credentials
	 * were accepted and the delegate call returned without throwing.
	 */
	public synchronized Result deleteDocument(String username,
					String password, String docName)
	{
		clearResult();
		if (!m_admin.connect(username, password))
		{
			m_result.setErrorCode(ErrorCode.SERVER_INVALID_ADMIN_USERNAME_PASSWORD);
			return m_result;
		}

		m_admin.deleteDocument(docName);
		return m_result;
	}

	public synchronized Result deleteOCE(String username, String password,
					String OCEName)
	{
		clearResult();
		if (!m_admin.connect(username, password))
		{
			m_result.setErrorCode(ErrorCode.SERVER_INVALID_ADMIN_USERNAME_PASSWORD);
			return m_result;
		}

		m_admin.deleteOCE(OCEName);
		return m_result;
	}

	/**
	 * No credentials are needed. The Result always comes back as the cleared defaults after the
	 * delegate disconnects.
	 */
	public synchronized Result disconnect()
	{
		clearResult();

		m_admin.disconnect();
		return m_result;
	}

	public synchronized Result documentExists(String username,
					String password, String docName)
	{
		clearResult();
		if (!m_admin.connect(username, password))
		{
			m_result.setErrorCode(ErrorCode.SERVER_INVALID_ADMIN_USERNAME_PASSWORD);
			return m_result;
		}

		m_result.setBooleanValue(m_admin.documentExists(docName));
		return m_result;
	}

	public synchronized Result getAdminOCE(String username, String password)
	{
		clearResult();
		if (!m_admin.connect(username, password))
		{
			m_result.setErrorCode(ErrorCode.SERVER_INVALID_ADMIN_USERNAME_PASSWORD);
			return m_result;
		}

		m_result.setStringValue(m_admin.getAdminOCE());
		return m_result;
	}

	public synchronized Result getAdminOCETableOwner(String username,
					String password)
	{
		clearResult();
		if (!m_admin.connect(username, password))
		{
			m_result.setErrorCode(ErrorCode.SERVER_INVALID_ADMIN_USERNAME_PASSWORD);
			return m_result;
		}

		m_result.setStringValue(m_admin.getAdminOCETableOwner());
		return m_result;
	}

	public synchronized Result getAuthenticationMode(String username,
					String password)
	{
		clearResult();
		if (!m_admin.connect(username, password))
		{
			m_result.setErrorCode(ErrorCode.SERVER_INVALID_ADMIN_USERNAME_PASSWORD);
			return m_result;
		}

		// The numeric mode is passed through unchanged in the ulong slot. setAuthenticationMode
		// takes the same ulong form.
		m_result.setUlongValue(m_admin.getAuthenticationMode());
		return m_result;
	}

	public synchronized Result getBQExecPath(String username, String password)
	{
		clearResult();
		if (!m_admin.connect(username, password))
		{
			m_result.setErrorCode(ErrorCode.SERVER_INVALID_ADMIN_USERNAME_PASSWORD);
			return m_result;
		}

		m_result.setStringValue(m_admin.getBQExecPath());
		return m_result;
	}

	/**
	 * The ulong flag becomes a boolean by testing for nonzero: 0 gives false, while 1 or 7 give
	 * true. isOCEUlong must not be null, or getValue throws.
	 */
	public synchronized Result getDefaultDBPassword(String username,
					String password, String DBName, UlongObject isOCEUlong)
	{
		clearResult();
		if (!m_admin.connect(username, password))
		{
			m_result.setErrorCode(ErrorCode.SERVER_INVALID_ADMIN_USERNAME_PASSWORD);
			return m_result;
		}

		m_result.setStringValue(m_admin.getDefaultDBPassword(DBName,
						(isOCEUlong.getValue() != 0)));
		return m_result;
	}

	public synchronized Result getDefaultDBUsername(String username,
					String password, String DBName, UlongObject isOCEUlong)
	{
		clearResult();
		if (!m_admin.connect(username, password))
		{
			m_result.setErrorCode(ErrorCode.SERVER_INVALID_ADMIN_USERNAME_PASSWORD);
			return m_result;
		}

		// getDefaultDBUsername returns a String
		m_result.setStringValue(m_admin.getDefaultDBUsername(DBName,
						(isOCEUlong.getValue() != 0)));
		return m_result;
	}

	/**
	 * The file list goes into the string-array slot. It stays null in the Result if the delegate
	 * returns null.
	 */
	public synchronized Result getDocumentFileList(String username,
					String password)
	{
		clearResult();
		if (!m_admin.connect(username, password))
		{
			m_result.setErrorCode(ErrorCode.SERVER_INVALID_ADMIN_USERNAME_PASSWORD);
			return m_result;
		}

		// getDocumentFileList returns a list of Strings
		m_result.setStringArray(m_admin.getDocumentFileList());
		return m_result;
	}

	public synchronized Result getDocumentPath(String username, String password)
	{
		clearResult();
		if (!m_admin.connect(username, password))
		{
			m_result.setErrorCode(ErrorCode.SERVER_INVALID_ADMIN_USERNAME_PASSWORD);
			return m_result;
		}

		m_result.setStringValue(m_admin.getDocumentPath());
		return m_result;
	}

	public synchronized Result getInitialPrespawnedProcesses(String username,
					String password)
	{
		clearResult();
		if (!m_admin.connect(username, password))
		{
			m_result.setErrorCode(ErrorCode.SERVER_INVALID_ADMIN_USERNAME_PASSWORD);
			return m_result;
		}

		// The count is stored as-is in the ulong slot, which is where the matching setter takes
		// its value from too.
		m_result.setUlongValue(m_admin.getInitialPrespawnedProcesses());
		return m_result;
	}

	public synchronized Result getListeningPort(String username, String password)
	{
		clearResult();
		if (!m_admin.connect(username, password))
		{
			m_result.setErrorCode(ErrorCode.SERVER_INVALID_ADMIN_USERNAME_PASSWORD);
			return m_result;
		}

		m_result.setUlongValue(m_admin.getListeningPort());
		return m_result;
	}

	public synchronized Result getLogDirectory(String username, String password)
	{
		clearResult();
		if (!m_admin.connect(username, password))
		{
			m_result.setErrorCode(ErrorCode.SERVER_INVALID_ADMIN_USERNAME_PASSWORD);
			return m_result;
		}

		m_result.setStringValue(m_admin.getLogDirectory());
		return m_result;
	}

	public synchronized Result getMaximumBQProcesses(String username,
					String password)
	{
		clearResult();
		if (!m_admin.connect(username, password))
		{
			m_result.setErrorCode(ErrorCode.SERVER_INVALID_ADMIN_USERNAME_PASSWORD);
			return m_result;
		}

		m_result.setUlongValue(m_admin.getMaximumBQProcesses());
		return m_result;
	}

	public synchronized Result getMaximumProcessingMemory(String username,
					String password)
	{
		clearResult();
		if (!m_admin.connect(username, password))
		{
			m_result.setErrorCode(ErrorCode.SERVER_INVALID_ADMIN_USERNAME_PASSWORD);
			return m_result;
		}

		m_result.setUlongValue(m_admin.getMaximumProcessingMemory());
		return m_result;
	}

	public synchronized Result getNodeNames(String username, String password)
	{
		clearResult();
		if (!m_admin.connect(username, password))
		{
			m_result.setErrorCode(ErrorCode.SERVER_INVALID_ADMIN_USERNAME_PASSWORD);
			return m_result;
		}

		// getNodeNames returns a list of Strings
		m_result.setStringArray(m_admin.getNodeNames());
		return m_result;
	}

	/**
	 * Unlike most queries, this one passes the caller's credentials on to the delegate with the
	 * node name, and stores the returned status rows in the object-array slot.
	 */
	public synchronized Result getNodeProcessStatus(String username,
					String password, String nodeName)
	{
		clearResult();
		if (!m_admin.connect(username, password))
		{
			m_result.setErrorCode(ErrorCode.SERVER_INVALID_ADMIN_USERNAME_PASSWORD);
			return m_result;
		}

		m_result.setObjectArray(m_admin.getNodeProcessStatus(username,
						password, nodeName));
		return m_result;
	}

	public synchronized Result getOCEFileList(String username, String password)
	{
		clearResult();
		if (!m_admin.connect(username, password))
		{
			m_result.setErrorCode(ErrorCode.SERVER_INVALID_ADMIN_USERNAME_PASSWORD);
			return m_result;
		}

		// getOCEFileList returns a list of Strings
		m_result.setStringArray(m_admin.getOCEFileList());
		return m_result;
	}

	public synchronized Result getOCEPath(String username, String password)
	{
		clearResult();
		if (!m_admin.connect(username, password))
		{
			m_result.setErrorCode(ErrorCode.SERVER_INVALID_ADMIN_USERNAME_PASSWORD);
			return m_result;
		}

		m_result.setStringValue(m_admin.getOCEPath());
		return m_result;
	}

	/**
	 * Fills two slots. The object array holds the delegate's status entries, and the string slot
	 * holds the name of the host running this code, taken from SystemEnvironment.
	 */
	public synchronized Result getProcessStatus(String username, String password)
	{
		clearResult();
		if (!m_admin.connect(username, password))
		{
			m_result.setErrorCode(ErrorCode.SERVER_INVALID_ADMIN_USERNAME_PASSWORD);
			return m_result;
		}

		// process status entries plus the local host name
		m_result.setObjectArray(m_admin.getProcessStatus());
		m_result.setStringValue(SystemEnvironment.getLocalHost()
						.getHostName());
		return m_result;
	}

	public synchronized Result getPublicFolderReadPermission(String username,
					String password)
	{
		clearResult();
		if (!m_admin.connect(username, password))
		{
			m_result.setErrorCode(ErrorCode.SERVER_INVALID_ADMIN_USERNAME_PASSWORD);
			return m_result;
		}

		// The boolean is stored as a ulong, true as 1 and false as 0. This mirrors
		// setPublicFolderReadPermission, which treats any nonzero value as true.
		m_result.setUlongValue(m_admin.getPublicFolderReadPermission() ? 1 : 0);
		return m_result;
	}

	/**
	 * The shared Result is passed into the delegate so that it can set its own error code. The
	 * steps after the call read that code to tell a failure apart from an empty answer.
	 */
	public synchronized Result getQueryList(String username, String password,
					Request request, UlongObject ulongDocLocation)
	{
		clearResult();
		if (!m_admin.connect(username, password))
		{
			m_result.setErrorCode(ErrorCode.SERVER_INVALID_ADMIN_USERNAME_PASSWORD);
			return m_result;
		}

		// An ODSFile is built only when the request names a document file. Otherwise queryFile
		// stays null and the string slot is never set.
		ODSFile queryFile = (request.getDocFileName() == null) ? null
						: new ODSFile(request.getDocFileName());

		Object[] values = m_admin.getQueryList(request.getDocumentName(),
						queryFile, ulongDocLocation, request.getRepDocGroupName(),
						request.getRepDocType(), m_result);

		// A null array together with a non-success code means the delegate has already recorded
		// the failure. A null array with SERVER_SUCCESS falls through and is not treated as an
		// error.
		if ((values == null) && (m_result.getErrorCode() != ErrorCode.SERVER_SUCCESS))
			return m_result; // error was already set
		else if (queryFile != null)
			m_result.setStringValue(queryFile.getFileName());

		// When values is null the object-array slot keeps the null from clearResult, so the caller
		// gets success with no entries.
		if (values != null)
			m_result.setObjectArray(values);
		return m_result;
	}

	public synchronized Result getTempDirectory(String username, String password)
	{
		clearResult();
		if (!m_admin.connect(username, password))
		{
			m_result.setErrorCode(ErrorCode.SERVER_INVALID_ADMIN_USERNAME_PASSWORD);
			return m_result;
		}

		m_result.setStringValue(m_admin.getTempDirectory());
		return m_result;
	}

	public synchronized Result getUserAuthBeanClassName(String username,
					String password)
	{
		clearResult();
		if (!m_admin.connect(username, password))
		{
			m_result.setErrorCode(ErrorCode.SERVER_INVALID_ADMIN_USERNAME_PASSWORD);
			return m_result;
		}

		m_result.setStringValue(m_admin.getUserAuthBeanClassName());
		return m_result;
	}

	public synchronized Result getUserAuthBeanHostName(String username,
					String password)
	{
		clearResult();
		if (!m_admin.connect(username, password))
		{
			m_result.setErrorCode(ErrorCode.SERVER_INVALID_ADMIN_USERNAME_PASSWORD);
			return m_result;
		}

		m_result.setStringValue(m_admin.getUserAuthBeanHostName());
		return m_result;
	}

	public synchronized Result getUserAuthBeanOptStr1(String username,
					String password)
	{
		clearResult();
		if (!m_admin.connect(username, password))
		{
			m_result.setErrorCode(ErrorCode.SERVER_INVALID_ADMIN_USERNAME_PASSWORD);
			return m_result;
		}

		m_result.setStringValue(m_admin.getUserAuthBeanOptStr1());
		return m_result;
	}

	public synchronized Result getUserAuthBeanOptStr2(String username,
					String password)
	{
		clearResult();
		if (!m_admin.connect(username, password))
		{
			m_result.setErrorCode(ErrorCode.SERVER_INVALID_ADMIN_USERNAME_PASSWORD);
			return m_result;
		}

		m_result.setStringValue(m_admin.getUserAuthBeanOptStr2());
		return m_result;
	}

	public synchronized Result getUserAuthBeanPortNum(String username,
					String password)
	{
		clearResult();
		if (!m_admin.connect(username, password))
		{
			m_result.setErrorCode(ErrorCode.SERVER_INVALID_ADMIN_USERNAME_PASSWORD);
			return m_result;
		}

		m_result.setUlongValue(m_admin.getUserAuthBeanPortNum());
		return m_result;
	}

	public synchronized Result killProcess(String username, String password,
					String processId)
	{
		clearResult();
		if (!m_admin.connect(username, password))
		{
			m_result.setErrorCode(ErrorCode.SERVER_INVALID_ADMIN_USERNAME_PASSWORD);
			return m_result;
		}

		// The delegate's kill outcome goes into the boolean slot. The error code stays
		// SERVER_SUCCESS even when the kill returns false.
		m_result.setBooleanValue(m_admin.killProcess(processId));
		return m_result;
	}

	public synchronized Result killProcessAtNode(String username, String password,
					String nodeName, String processid)
	{
		clearResult();
		if (!m_admin.connect(username, password))
		{
			m_result.setErrorCode(ErrorCode.SERVER_INVALID_ADMIN_USERNAME_PASSWORD);
			return m_result;
		}

		// The delegate gets the process id before the node name, the reverse of this method's own
		// parameter order, along with the caller's credentials.
		m_result.setBooleanValue(m_admin.killProcessAtNode(username, password, processid, nodeName));
		return m_result;
	}
	
	public synchronized Result registerDocument(String username,
					String password, Request request)
	{
		clearResult();
		if (!m_admin.connect(username, password))
		{
			m_result.setErrorCode(ErrorCode.SERVER_INVALID_ADMIN_USERNAME_PASSWORD);
			return m_result;
		}

		// A refused registration is reported twice: the boolean slot becomes false and the error
		// code becomes SERVER_CANT_REGISTER_DOCUMENT. Callers may check either one.
		boolean result = m_admin.registerDocument(request);
		m_result.setBooleanValue(result);
		if (!result)
		{
			m_result.setErrorCode(ErrorCode.SERVER_CANT_REGISTER_DOCUMENT);
		}
		return m_result;
	}

	/**
	 * The parameter has the same name as the field, so this. is what makes the assignment reach
	 * the field. Must be called before any other operation.
	 */
	public synchronized void setAdmin(Admin m_admin)
	{
		this.m_admin = m_admin;
	}

	/**
	 * Setters like this one store nothing in the Result. Success means the credentials passed and
	 * the delegate call returned without throwing.
	 */
	public synchronized Result setAdminOCE(String username, String password,
					String adminOCEUser)
	{
		clearResult();
		if (!m_admin.connect(username, password))
		{
			m_result.setErrorCode(ErrorCode.SERVER_INVALID_ADMIN_USERNAME_PASSWORD);
			return m_result;
		}

		m_admin.setAdminOCE(adminOCEUser);
		return m_result;
	}

	public synchronized Result setAdminOCETableOwner(String username,
					String password, String adminTableOwner)
	{
		clearResult();
		if (!m_admin.connect(username, password))
		{
			m_result.setErrorCode(ErrorCode.SERVER_INVALID_ADMIN_USERNAME_PASSWORD);
			return m_result;
		}

		m_admin.setAdminOCETableOwner(adminTableOwner);
		return m_result;
	}

	public synchronized Result setAuthenticationMode(String username,
					String password, UlongObject ulongMode)
	{
		clearResult();
		if (!m_admin.connect(username, password))
		{
			m_result.setErrorCode(ErrorCode.SERVER_INVALID_ADMIN_USERNAME_PASSWORD);
			return m_result;
		}

		// The ulong mode is handed over without any range check.
		m_admin.setAuthenticationMode(ulongMode.getValue());
		return m_result;
	}

	public synchronized Result setBQExecPath(String username, String password,
					String bqExecPath)
	{
		clearResult();
		if (!m_admin.connect(username, password))
		{
			m_result.setErrorCode(ErrorCode.SERVER_INVALID_ADMIN_USERNAME_PASSWORD);
			return m_result;
		}

		m_admin.setBQExecPath(bqExecPath);
		return m_result;
	}

	public synchronized Result setDefaultDBLogonInfo(String username,
					String password, String dbName, UlongObject isOCEUlong,
					String dbUser, String dbPassword)
	{
		clearResult();
		if (!m_admin.connect(username, password))
		{
			m_result.setErrorCode(ErrorCode.SERVER_INVALID_ADMIN_USERNAME_PASSWORD);
			return m_result;
		}

		// As in the getters, the ulong flag is reduced to a boolean by a nonzero test before the
		// user and password are passed on.
		m_admin.setDefaultDBLogonInfo(dbName, (isOCEUlong.getValue() != 0),
						dbUser, dbPassword);
		return m_result;
	}

	public synchronized Result setDocumentPath(String username,
					String password, String docPath)
	{
		clearResult();
		if (!m_admin.connect(username, password))
		{
			m_result.setErrorCode(ErrorCode.SERVER_INVALID_ADMIN_USERNAME_PASSWORD);
			return m_result;
		}

		m_admin.setDocumentPath(docPath);
		return m_result;
	}

	public synchronized Result setInitialPrespawnedProcesses(String username,
					String password, UlongObject ulongInitProcesses)
	{
		clearResult();
		if (!m_admin.connect(username, password))
		{
			m_result.setErrorCode(ErrorCode.SERVER_INVALID_ADMIN_USERNAME_PASSWORD);
			return m_result;
		}

		// The count is forwarded unchecked. Any limit is left to the delegate.
		m_admin.setInitialPrespawnedProcesses(ulongInitProcesses.getValue());
		return m_result;
	}

	public synchronized Result setListeningPort(String username, String password,
					UlongObject ulongPort)
	{
		clearResult();
		if (!m_admin.connect(username, password))
		{
			m_result.setErrorCode(ErrorCode.SERVER_INVALID_ADMIN_USERNAME_PASSWORD);
			return m_result;
		}

		// The port value is forwarded unchecked.
		m_admin.setListeningPort(ulongPort.getValue());
		return m_result;
	}

	public synchronized Result setLogDirectory(String username, String password,
					String logDir)
	{
		clearResult();
		if (!m_admin.connect(username, password))
		{
			m_result.setErrorCode(ErrorCode.SERVER_INVALID_ADMIN_USERNAME_PASSWORD);
			return m_result;
		}

		m_admin.setLogDirectory(logDir);
		return m_result;
	}

	public synchronized Result setMaximumBQProcesses(String username,
					String password, UlongObject ulongMax)
	{
		clearResult();
		if (!m_admin.connect(username, password))
		{
			m_result.setErrorCode(ErrorCode.SERVER_INVALID_ADMIN_USERNAME_PASSWORD);
			return m_result;
		}

		m_admin.setMaximumBQProcesses(ulongMax.getValue());
		return m_result;
	}

	public synchronized Result setMaximumProcessingMemory(String username,
					String password, UlongObject ulongMax)
	{
		clearResult();
		if (!m_admin.connect(username, password))
		{
			m_result.setErrorCode(ErrorCode.SERVER_INVALID_ADMIN_USERNAME_PASSWORD);
			return m_result;
		}

		m_admin.setMaximumProcessingMemory(ulongMax.getValue());
		return m_result;
	}

	public synchronized Result setOCEPath(String username, String password,
					String oceDir)
	{
		clearResult();
		if (!m_admin.connect(username, password))
		{
			m_result.setErrorCode(ErrorCode.SERVER_INVALID_ADMIN_USERNAME_PASSWORD);
			return m_result;
		}

		m_admin.setOCEPath(oceDir);
		return m_result;
	}

	public synchronized Result setPublicFolderReadPermission(String username,
					String password, UlongObject ulongAllowed)
	{
		clearResult();
		if (!m_admin.connect(username, password))
		{
			m_result.setErrorCode(ErrorCode.SERVER_INVALID_ADMIN_USERNAME_PASSWORD);
			return m_result;
		}

		// Any nonzero value grants permission: 1 gives true and 0 gives false.
		// getPublicFolderReadPermission sends the value back as 1 or 0.
		m_admin.setPublicFolderReadPermission(ulongAllowed.getValue() != 0);
		return m_result;
	}

	public synchronized Result setTempDirectory(String username, String password,
					String tempDir)
	{
		clearResult();
		if (!m_admin.connect(username, password))
		{
			m_result.setErrorCode(ErrorCode.SERVER_INVALID_ADMIN_USERNAME_PASSWORD);
			return m_result;
		}

		m_admin.setTempDirectory(tempDir);
		return m_result;
	}

	public synchronized Result setUserAuthBeanClassName(String username,
					String password, String className)
	{
		clearResult();
		if (!m_admin.connect(username, password))
		{
			m_result.setErrorCode(ErrorCode.SERVER_INVALID_ADMIN_USERNAME_PASSWORD);
			return m_result;
		}

		m_admin.setUserAuthBeanClassName(className);
		return m_result;
	}

	public synchronized Result setUserAuthBeanHostName(String username,
					String password, String hostname)
	{
		clearResult();
		if (!m_admin.connect(username, password))
		{
			m_result.setErrorCode(ErrorCode.SERVER_INVALID_ADMIN_USERNAME_PASSWORD);
			return m_result;
		}

		m_admin.setUserAuthBeanHostName(hostname);
		return m_result;
	}

	public synchronized Result setUserAuthBeanOptStr1(String username,
					String password, String optStr1)
	{
		clearResult();
		if (!m_admin.connect(username, password))
		{
			m_result.setErrorCode(ErrorCode.SERVER_INVALID_ADMIN_USERNAME_PASSWORD);
			return m_result;
		}

		m_admin.setUserAuthBeanOptStr1(optStr1);
		return m_result;
	}

	public synchronized Result setUserAuthBeanOptStr2(String username,
					String password, String optStr2)
	{
		clearResult();
		if (!m_admin.connect(username, password))
		{
			m_result.setErrorCode(ErrorCode.SERVER_INVALID_ADMIN_USERNAME_PASSWORD);
			return m_result;
		}

		m_admin.setUserAuthBeanOptStr2(optStr2);
		return m_result;
	}

	public synchronized Result setUserAuthBeanPortNum(String username,
					String password, UlongObject ulongPortNum)
	{
		clearResult();
		if (!m_admin.connect(username, password))
		{
			m_result.setErrorCode(ErrorCode.SERVER_INVALID_ADMIN_USERNAME_PASSWORD);
			return m_result;
		}

		// The port number is taken from the ulong wrapper and forwarded unchecked. ulongPortNum
		// must not be null.
		m_admin.setUserAuthBeanPortNum(ulongPortNum.getValue());
		return m_result;
	}

	/**
	 * The old credentials must pass connect before the new pair is applied. A rejected attempt
	 * leaves both the username and the password unchanged.
	 */
	public synchronized Result setUsernamePassword(String oldUsername,
					String oldPassword, String username, String password)
	{
		clearResult();
		if (!m_admin.connect(oldUsername, oldPassword))
		{
			m_result.setErrorCode(ErrorCode.SERVER_INVALID_ADMIN_USERNAME_PASSWORD);
			return m_result;
		}

		// change the username/password for the admin login
		m_admin.setUsername(username);
		// The username and password are set in two separate calls, username first. An exception
		// thrown between them would leave only the username changed.
		m_admin.setPassword(password);
		return m_result;
	}

	public synchronized Result shutdownSystem(String username, String password)
	{
		clearResult();
		if (!m_admin.connect(username, password))
		{
			m_result.setErrorCode(ErrorCode.SERVER_INVALID_ADMIN_USERNAME_PASSWORD);
			return m_result;
		}

		// The Result is returned only after the delegate's shutdown call comes back. The
		// credentials must be valid for the shutdown to run.
		m_admin.shutdownSystem();
		return m_result;
	}

	public synchronized Result synchronizeIniFile(String username,
					String password, ODSFile iniFile)
	{
		clearResult();
		if (!m_admin.connect(username, password))
		{
			m_result.setErrorCode(ErrorCode.SERVER_INVALID_ADMIN_USERNAME_PASSWORD);
			return m_result;
		}

		// The constant true argument is fixed for every call from here. The delegate's boolean
		// outcome goes into the boolean slot with the error code left at success.
		m_result.setBooleanValue(m_admin.synchronizeIniFile(iniFile, true));
		return m_result;
	}

	public synchronized Result synchronizePwdFile(String username,
					String password, ODSFile pwdFile)
	{
		clearResult();
		if (!m_admin.connect(username, password))
		{
			m_result.setErrorCode(ErrorCode.SERVER_INVALID_ADMIN_USERNAME_PASSWORD);
			return m_result;
		}

		// Same shape as synchronizeIniFile, but this delegate method takes only the file. Its
		// outcome is in the boolean slot.
		m_result.setBooleanValue(m_admin.synchronizePwdFile(pwdFile));
		return m_result;
	}
}
