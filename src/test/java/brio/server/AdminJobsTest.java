package brio.server;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.FileReader;
import java.nio.file.Files;
import java.nio.file.StandardOpenOption;
import java.util.Arrays;
import java.util.Properties;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * J24-J29, J31 on a single-mode cluster: RMAdmin, ServerFileDirectory and the process calls, sent as
 * plain Messages to the dispatcher's port (admin password odsadmin) or to node ODSJRE_1's port (which
 * compares the stored digest as given).
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class AdminJobsTest
{
	/**
	 * Shared by every test; created once in start() and closed in stop().
	 */
	private static OdsCluster s_cluster;
	/**
	 * Host (m_strValue) and port (m_intValue) of the cluster's node, as call() reads them.
	 */
	private static SimpleResult s_node;

	@BeforeClass
	public static void start() throws Exception
	{
		s_cluster = new OdsCluster();
		s_node = s_cluster.node();
	}

	@AfterClass
	public static void stop() throws Exception
	{
		// start() may fail before the cluster exists, so stop() checks for null.
		if (s_cluster != null)
			s_cluster.close();
	}

	/**
	 * Sends interfaceName.methodName with its arguments to the dispatcher (node false) or the node.
	 */
	private static Result call(boolean node, String interfaceName, String methodName, Object... arguments)
	{
		// Without the node flag the request goes to OdsCluster.HOST at the cluster's own port.
		return (Result)OdsCluster.returned(node ? s_node.m_strValue : OdsCluster.HOST, node ? s_node.m_intValue : s_cluster.m_port,
			interfaceName, methodName, arguments);
	}

	/**
	 * RMAdmin.methodName(admin, password, arguments...) with the right admin password for the side.
	 */
	private static Result admin(boolean node, String methodName, Object... arguments)
	{
		Object[] all = new Object[arguments.length + 2];
		all[0] = "admin";
		// The dispatcher checks the plain password, while a node compares the argument with its
		// stored digest as given, so the node is sent the digest itself.
		all[1] = node ? Util.getDigestString("odsadmin") : "odsadmin";
		System.arraycopy(arguments, 0, all, 2, arguments.length);
		return call(node, "RMAdmin", methodName, all);
	}

	private static Properties read(String name) throws Exception
	{
		Properties properties = new Properties();
		// Reads a file the server writes, relative to the cluster directory, as Java properties,
		// so a later line for the same key wins over an earlier one.
		try (FileReader reader = new FileReader(new File(s_cluster.m_directory, name)))
		{
			properties.load(reader);
		}
		return properties;
	}

	/**
	 * Each test has a time limit so that a stuck server call fails the test instead of hanging the
	 * run.
	 */
	@Test(timeout = 120000)
	public void j24ConnectDisconnectAndBadPassword() throws Exception
	{
		assertTrue(call(false, "RMAdmin", "connect", "admin", "odsadmin").getBooleanValue());
		// A wrong password yields false rather than an error code.
		assertFalse(call(false, "RMAdmin", "connect", "admin", "wrong").getBooleanValue());
		assertEquals(0, call(false, "RMAdmin", "disconnect").getErrorCode());
		assertEquals(0, call(true, "RMAdmin", "disconnect").getErrorCode());
		// A failed check gives error 1008 and no string value.
		Result result = call(false, "RMAdmin", "getAdminOCE", "admin", "wrong");
		assertEquals(1008, result.getErrorCode());
		assertNull(result.getStringValue());
		// a node holds the digest and compares what it gets as given
		assertEquals(1008, call(true, "RMAdmin", "getAdminOCE", "admin", "odsadmin").getErrorCode());
		// Sending the digest through admin(true, ...) passes the node's check.
		assertEquals("admin.oce", admin(true, "getAdminOCE").getStringValue());
	}

	@Test(timeout = 120000)
	public void j25GettersReadTheSettingsBack() throws Exception
	{
		Properties ini = read("ODS.ini");
		String[] strings = {"getAdminOCE", "BQ_ADMIN_OCE", "getAdminOCETableOwner", "BQ_ADMIN_TABLE_OWNER",
			"getBQExecPath", "BQ_EXEC_PATH", "getDocumentPath", "BQ_DOCUMENT_DIRECTORY", "getOCEPath", "BQ_OCE_DIRECTORY",
			"getTempDirectory", "BQ_TEMP_DIRECTORY", "getLogDirectory", "BQ_LOG_DIRECTORY"};
		// Pairs of method name and ini key: each getter must return the ini value, and the method
		// name serves as the assertion message.
		for (int i = 0; i < strings.length; i += 2)
			assertEquals(strings[i], ini.getProperty(strings[i + 1]), admin(false, strings[i]).getStringValue());
		String[] numbers = {"getListeningPort", "BQ_PORT_NUM", "getMaximumBQProcesses", "BQ_MAXIMUM_PROCESS",
			"getInitialPrespawnedProcesses", "BQ_TOTAL_PRESPAWNED_PROCESS", "getMaximumProcessingMemory",
			"BQ_MAXIMUM_PROCESSING_MEMORY", "getAuthenticationMode", "BQ_USER_AUTH_MODE"};
		for (int i = 0; i < numbers.length; i += 2)
			assertEquals(numbers[i], Integer.parseInt(ini.getProperty(numbers[i + 1])), admin(false, numbers[i]).getUlongValue());
		// No ini key backs this one; the expected value 1 is fixed.
		assertEquals(1, admin(false, "getPublicFolderReadPermission").getUlongValue());
	}

	@Test(timeout = 180000)
	public void j26SettersSaveToTheFilesAndCommitPushesThemToTheNode() throws Exception
	{
		// The setters' results are not checked; their effect is read back from the files below.
		admin(false, "setMaximumBQProcesses", new UlongObject(6));
		admin(false, "setUserAuthBeanHostName", "authhost");
		admin(false, "setUserAuthBeanOptStr1", "ou=people");
		admin(false, "setDefaultDBLogonInfo", "sales", new UlongObject(0), "dbuser", "dbpassword");
		Properties ini = read("ODS.ini"), pwd = read("ODS.pwd");
		assertEquals("6", ini.getProperty("BQ_MAXIMUM_PROCESS"));
		assertEquals("authhost", ini.getProperty("BQ_USER_AUTH_HOST_NAME"));
		assertEquals("dbuser", pwd.getProperty("Username_sales"));
		assertEquals("dbpassword", pwd.getProperty("Password_sales"));
		assertEquals("dbuser", admin(false, "getDefaultDBUsername", "sales", new UlongObject(0)).getStringValue());

		// edited on disk behind the dispatcher's back: only commit takes them to the node
		File iniFile = new File(s_cluster.m_directory, "ODS.ini"), pwdFile = new File(s_cluster.m_directory, "ODS.pwd");
		// The leading CRLF makes the new key start its own line whatever the file ended with.
		Files.writeString(iniFile.toPath(), "\r\nBQ_MAXIMUM_PROCESSING_MEMORY=2000\r\n", StandardOpenOption.APPEND);
		Files.writeString(pwdFile.toPath(), "\r\nUsername_hr=hruser\r\n", StandardOpenOption.APPEND);
		// The node still holds the old 1000 until commit sends it the files.
		assertEquals(1000, admin(true, "getMaximumProcessingMemory").getUlongValue());
		assertTrue(admin(false, "commit").getBooleanValue());
		assertEquals(2000, admin(true, "getMaximumProcessingMemory").getUlongValue());
		assertEquals("ou=people", admin(true, "getUserAuthBeanOptStr1").getStringValue());
		assertEquals("hruser", admin(true, "getDefaultDBUsername", "hr", new UlongObject(0)).getStringValue());
		// The dispatcher still answers 1000 after commit, so commit takes the disk files to the
		// node without reloading them into the dispatcher.
		assertEquals(1000, admin(false, "getMaximumProcessingMemory").getUlongValue());
	}

	@Test(timeout = 120000)
	public void j27DocumentAndOceFilesListedCheckedRegisteredAndDeleted() throws Exception
	{
		File directory = s_cluster.m_directory, source = new File(directory, "temp/upload");
		// The names are expected in sorted order.
		assertArrayEquals(new String[] {"Inventory.bqy", "Sales.bqy"}, admin(false, "getDocumentFileList").getStringArray());
		assertTrue(admin(false, "documentExists", "Sales.bqy").getBooleanValue());
		assertTrue(admin(false, "OCEExists", "admin.oce").getBooleanValue());
		// A name that climbs out of the document directory is reported as absent.
		assertFalse(admin(false, "documentExists", "../ODS.ini").getBooleanValue());

		// Written with the document stamp so that, once registered, it shows up in
		// getDocumentFileList.
		Files.writeString(source.toPath(), "#BRIF BIN001\nquery=New\n");
		Request request = new Request();
		request.setDocumentName("New.bqy");
		request.setDocFileName(source.getPath());
		assertTrue(admin(false, "registerDocument", request).getBooleanValue());
		assertEquals("#BRIF BIN001\nquery=New\n", Files.readString(new File(directory, "documents/New.bqy").toPath()));
		assertArrayEquals(new String[] {"Inventory.bqy", "New.bqy", "Sales.bqy"}, admin(false, "getDocumentFileList").getStringArray());
		admin(false, "deleteDocument", "New.bqy");
		assertFalse(admin(false, "documentExists", "New.bqy").getBooleanValue());
		request.setDocFileName(new File(directory, "temp/missing").getPath());
		// A source file that does not exist gives error 2005 rather than false.
		assertEquals(2005, admin(false, "registerDocument", request).getErrorCode());

		// only files stamped as documents are listed
		Files.writeString(new File(directory, "oce/Extra.oce").toPath(), "#BRIF BIN001\n");
		Files.writeString(new File(directory, "oce/Plain.oce").toPath(), "no stamp\n");
		// Plain.oce stays on disk but is not listed; upper-case names sort before admin.oce.
		assertArrayEquals(new String[] {"Extra.oce", "admin.oce"}, admin(false, "getOCEFileList").getStringArray());
		admin(false, "deleteOCE", "Extra.oce");
		assertFalse(admin(false, "OCEExists", "Extra.oce").getBooleanValue());
	}

	@Test(timeout = 180000)
	public void j28QueryListOfADocumentFromAnEngine() throws Exception
	{
		Request request = new Request();
		request.setDocFileName("Sales.bqy");
		// The result echoes the document name and holds one SDocQueryInfo per query, whose first
		// member string is the query name.
		Result result = admin(false, "getQueryList", request, new UlongObject(DocumentContents.ODS_FILE));
		assertEquals(0, result.getErrorCode());
		assertEquals("Sales.bqy", result.getStringValue());
		Object[] queries = result.getObjectArray();
		assertEquals(2, queries.length);
		assertEquals("Sales by Region", ((SDocQueryInfo)queries[0]).getMembers().getString(0));
		assertEquals("Quarterly Totals", ((SDocQueryInfo)queries[1]).getMembers().getString(0));
		request.setDocFileName("Missing.bqy");
		assertEquals(2005, admin(false, "getQueryList", request, new UlongObject(DocumentContents.ODS_FILE)).getErrorCode());

		// no engine to be had: an error, not a crash
		int maximum = admin(false, "getMaximumBQProcesses").getUlongValue();
		admin(false, "setMaximumBQProcesses", new UlongObject(0));
		try
		{
			request.setDocFileName("Sales.bqy");
			// With no engine allowed the call fails with 2000.
			assertEquals(2000, admin(false, "getQueryList", request, new UlongObject(DocumentContents.ODS_FILE)).getErrorCode());
		}
		finally
		{
			admin(false, "setMaximumBQProcesses", new UlongObject(maximum));
		}
	}

	@Test(timeout = 180000)
	public void j29ProcessStatusAndKillAtNode() throws Exception
	{
		Request request = new Request();
		request.setUsername("alice");
		request.setPassword("secret");
		request.setDocumentName("Sales.bqy");
		// Running a query makes the node start an engine, which then shows as its only process.
		assertEquals(0, ((Result)s_cluster.call(s_node, "QueryService", "executeQuery", request)).getErrorCode());
		Result own = admin(true, "getProcessStatus");
		assertEquals(1, own.getObjectArray().length);
		String process = ((ProcessInfo)own.getObjectArray()[0]).m_processName;

		// A single-mode cluster has one node, named by the host.
		String[] nodes = admin(false, "getNodeNames").getStringArray();
		assertArrayEquals(new String[] {OdsCluster.HOST}, nodes);
		Object[] status = admin(false, "getNodeProcessStatus", nodes[0]).getObjectArray();
		assertEquals(1, status.length);
		// Each node's entry is itself a Result whose object array holds that node's ProcessInfo
		// records.
		assertEquals(process, ((ProcessInfo)((Result)status[0]).getObjectArray()[0]).m_processName);
		assertTrue(admin(false, "killProcessAtNode", nodes[0], process).getBooleanValue());
		// After the kill the node reports a null array, not an empty one.
		assertNull(admin(true, "getProcessStatus").getObjectArray());

		// an engine that registers after its start was given up leaves only its port: the status
		// passes over it, and a setting that resets the engines still ends the idle one
		assertEquals(0, ((Result)s_cluster.call(s_node, "QueryService", "executeQuery", request)).getErrorCode());
		ProcessInfo late = new ProcessInfo();
		late.m_processName = "BQServer_0";
		late.m_portNum = 9;
		call(true, "ProcessRegistry", "registerProcess", late);
		assertEquals(1, admin(true, "getProcessStatus").getObjectArray().length);
		// setAdminOCE is the setting that resets the engines; it writes back admin.oce, the value
		// j24 read, so no other setting changes.
		assertEquals(0, admin(true, "setAdminOCE", "admin.oce").getErrorCode());
		assertNull(admin(true, "getProcessStatus").getObjectArray());
	}

	@Test(timeout = 120000)
	public void j31ServerFileDirectoryGetsSavesAndDeletesFiles() throws Exception
	{
		File directory = s_cluster.m_directory, upload = new File(directory, "temp/up");
		byte[] sales = Files.readAllBytes(new File(directory, "documents/Sales.bqy").toPath());
		Result result = call(true, "ServerFileDirectory", "getFileFromDocumentDirectory", "Sales.bqy");
		assertArrayEquals(sales, OdsCluster.bytes(result.getByteBlob()));
		// The node refuses a path leaving the directory with error 1001, where the dispatcher in
		// j27 only answered false.
		assertEquals(1001, call(true, "ServerFileDirectory", "getFileFromDocumentDirectory", "../ODS.ini").getErrorCode());

		Files.writeString(upload.toPath(), "#BRIF BIN001\nup\n");
		ODSFile file = new ODSFile(upload.getPath());
		file.setOriginalFileName("Up.bqy");
		// The original name decides the stored name, so the same temp file is saved again below as
		// Up.oce.
		assertTrue(call(true, "ServerFileDirectory", "saveFileToDocumentDirectory", file).getBooleanValue());
		file.setOriginalFileName("Up.oce");
		assertTrue(call(true, "ServerFileDirectory", "saveFileToOCEDiectory", file).getBooleanValue());
		assertEquals("#BRIF BIN001\nup\n", Files.readString(new File(directory, "documents/Up.bqy").toPath()));
		assertArrayEquals(new String[] {"Inventory.bqy", "Sales.bqy", "Up.bqy"},
			call(true, "ServerFileDirectory", "getRemoteDocumentFileList").getStringArray());
		// Up.oce is listed because the uploaded content carries the document stamp.
		assertArrayEquals(new String[] {"Up.oce", "admin.oce"}, call(true, "ServerFileDirectory", "getRemoteOCEFileList").getStringArray());
		assertEquals("#BRIF BIN001\nup\n", new String(OdsCluster.bytes(call(true, "ServerFileDirectory", "getFileFromOCEDirectory", "Up.oce").getByteBlob())));

		// This call takes the full directory path as well as the file name.
		assertTrue(call(true, "ServerFileDirectory", "deleteFileFromDocDirectory", new File(directory, "documents").getPath(), "Up.bqy").getBooleanValue());
		assertFalse(new File(directory, "documents/Up.bqy").exists());
	}
}
