/*
 * Checks how a dispatcher in synchronized or shared file mode passes settings and documents to its
 * nodes, through DispatcherAdmin, RMAdmin and SlaveAdmin calls sent as plain messages. start()
 * builds one cluster that leaves BQ_USER_AUTH_HOST_NAME out of synchronization and points the
 * local temp directory into it until stop() restores it. synchronize() offers a fresh version
 * table with every file at version 1 and reports what the dispatcher sends back as newer, so tests
 * compare that answer before and after a setting changes or a document is registered. The
 * shared-mode test starts and closes a cluster of its own.
 */
package brio.server;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.util.Map;
import java.util.TreeMap;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * J30: a cluster in BQ_CONFIGURATION_MODE Cluster_Files_Synched (and one in Cluster_Files_Shared).
 * The dispatcher's DispatcherAdmin tells a node the mode, answers its synchronizeFiles with the files
 * its version table holds newer, registers documents for the nodes; settings reach a node through
 * SlaveAdmin.registerODSSettings unless BQ_NOSYNC_ATTRIBUTES names them.
 */
public class ClusterFilesJobsTest
{
	private static OdsCluster s_cluster;
	/**
	 * Holds the prior temp directory so stop() can put it back for later tests.
	 */
	private static String s_tempDirectory;

	@BeforeClass
	public static void start() throws Exception
	{
		s_cluster = new OdsCluster("BQ_CONFIGURATION_MODE=Cluster_Files_Synched", "BQ_NOSYNC_ATTRIBUTES=BQ_USER_AUTH_HOST_NAME");
		// files received here (ODSFile) are written to the temp directory
		s_tempDirectory = SystemEnvironment.getTempFileDirectory();
		SystemEnvironment.setTempFileDirectory(new File(s_cluster.m_directory, "temp").getPath());
	}

	@AfterClass
	public static void stop() throws Exception
	{
		// Restored before closing, even though the cluster may be null.
		SystemEnvironment.setTempFileDirectory(s_tempDirectory);
		if (s_cluster != null)
			s_cluster.close();
	}

	/**
	 * Sends interfaceName.methodName with its arguments as a plain Message to host:port.
	 */
	private static Result call(String host, int port, String interfaceName, String methodName, Object... arguments)
	{
		return (Result)OdsCluster.returned(host, port, interfaceName, methodName, arguments);
	}

	private static Result admin(OdsCluster cluster, String methodName, Object... arguments)
	{
		// Prepends the dispatcher's admin user and plain password ahead of the method's own
		// arguments.
		Object[] all = new Object[arguments.length + 2];
		all[0] = "admin";
		all[1] = "odsadmin";
		System.arraycopy(arguments, 0, all, 2, arguments.length);
		return call(OdsCluster.HOST, cluster.m_port, "RMAdmin", methodName, all);
	}

	private static Result nodeAdmin(SimpleResult node, String methodName)
	{
		// A node's RMAdmin gets the password as Util.getDigestString rather than plain.
		return call(node.m_strValue, node.m_intValue, "RMAdmin", methodName, "admin", Util.getDigestString("odsadmin"));
	}

	/**
	 * Registers newContent as document name through DispatcherAdmin.registerServerDocument.
	 */
	private static Result registerDocument(OdsCluster cluster, String name, String newContent) throws Exception
	{
		// The new content is staged in the cluster's temp folder, e.g. temp/Sales.bqy.new, and
		// named in the request.
		File source = new File(cluster.m_directory, "temp/" + name + ".new");
		Files.writeString(source.toPath(), newContent);
		Request request = new Request();
		request.setDocumentName(name);
		request.setDocFileName(source.getPath());
		return call(OdsCluster.HOST, cluster.m_port, "DispatcherAdmin", "registerServerDocument", request);
	}

	/**
	 * Sends the dispatcher the version table of a node that holds ODS.ini, ODS.pwd, Sales.bqy,
	 * Inventory.bqy and admin.oce at version 1 in directories of its own; returns the files of the
	 * answer by name, "version content" each.
	 */
	private static Map<String, String> synchronize(OdsCluster cluster) throws Exception
	{
		// A fresh directory per call keeps each table starting at version 1.
		File directory = Files.createTempDirectory(cluster.m_directory.toPath(), "node").toFile();
		FileVersionController table = new FileVersionController();
		table.open(new File(directory, "table").getPath(), true);
		// The symbolic names become prefixes of the returned names, e.g.
		// ODS_INSTALLED_DIRECTORY||ODS.ini.
		table.newDirectory(directory.getPath(), "ODS_INSTALLED_DIRECTORY");
		table.newDirectory(directory.getPath() + "/documents", "BQ_DOCUMENT_DIRECTORY");
		table.newDirectory(directory.getPath() + "/oce", "BQ_OCE_DIRECTORY");
		for (String name : new String[] {"ODS.ini", "ODS.pwd", "documents/Sales.bqy", "documents/Inventory.bqy", "oce/admin.oce"})
		{
			File file = new File(directory, name);
			file.getParentFile().mkdirs();
			// Every file gets the same content, so only versions decide what comes back.
			Files.writeString(file.toPath(), "old");
			table.newFileEntry(file.getPath(), null, true);
		}
		// Sorted, so keySet().toString() compares in a fixed order.
		Map<String, String> files = new TreeMap<String, String>();
		for (Object object : call(OdsCluster.HOST, cluster.m_port, "DispatcherAdmin", "synchronizeFiles", table.getODSVersionFile()).getObjectArray())
		{
			ODSFile file = (ODSFile)object;
			// an empty file (ODS.pwd, which the node on this host rewrites with no logons) arrives without a local file
			files.put(file.getOriginalFileName(), file.getVersionNumber() + " "
				+ ((file.getFileName() == null) ? "" : Files.readString(new File(file.getFileName()).toPath())));
			// Deletes the received copy so nothing piles up in the temp folder.
			if (file.getFileName() != null)
				file.delete();
		}
		return files;
	}

	@Test(timeout = 180000)
	public void synchronizeFilesReturnsTheDispatchersNewerSettingsAndDocuments() throws Exception
	{
		Result mode = call(OdsCluster.HOST, s_cluster.m_port, "DispatcherAdmin", "isFileSharedModeOn");
		// Synchronized mode reports 3; the string value carries the BQ_NOSYNC_ATTRIBUTES list.
		assertEquals(3, mode.getUlongValue());
		assertEquals("BQ_USER_AUTH_HOST_NAME", mode.getStringValue());

		Map<String, String> before = synchronize(s_cluster);
		// Before any change only the settings files are newer; the documents are not sent.
		assertEquals("[ODS_INSTALLED_DIRECTORY||ODS.ini, ODS_INSTALLED_DIRECTORY||ODS.pwd]", before.keySet().toString());

		admin(s_cluster, "setMaximumBQProcesses", new UlongObject(6));
		admin(s_cluster, "setDefaultDBLogonInfo", "sales", new UlongObject(0), "dbuser", "dbpassword");
		assertEquals(0, registerDocument(s_cluster, "Sales.bqy", "#BRIF BIN001\nquery=Changed\n").getErrorCode());
		Map<String, String> after = synchronize(s_cluster);
		assertEquals("[BQ_DOCUMENT_DIRECTORY||Sales.bqy, ODS_INSTALLED_DIRECTORY||ODS.ini, ODS_INSTALLED_DIRECTORY||ODS.pwd]",
			after.keySet().toString());
		// Registering once lifts Sales.bqy to version 2, one above the table's 1.
		assertEquals("2 #BRIF BIN001\nquery=Changed\n", after.get("BQ_DOCUMENT_DIRECTORY||Sales.bqy"));
		// Pairs of returned file name and a line that file must now hold, read two at a time.
		String[] settings = {"ODS_INSTALLED_DIRECTORY||ODS.ini", "BQ_MAXIMUM_PROCESS=6\r\n", "ODS_INSTALLED_DIRECTORY||ODS.pwd", "Username_sales=dbuser\r\n"};
		for (int i = 0; i < settings.length; i += 2)
		{
			String file = after.get(settings[i]);
			// Each settings file must have a higher version than before and contain its new line.
			assertTrue(file, version(file) > version(before.get(settings[i])) && file.contains(settings[i + 1]));
		}
	}

	private static int version(String file)
	{
		// Parses the digits before the first space, e.g. "3 abc" gives 3.
		return Integer.parseInt(file.substring(0, file.indexOf(' ')));
	}

	@Test(timeout = 180000)
	public void settingsReachTheNodeUnlessNotSynchronised() throws Exception
	{
		SimpleResult node = s_cluster.node();
		admin(s_cluster, "setMaximumProcessingMemory", new UlongObject(1500));
		admin(s_cluster, "setUserAuthBeanHostName", "authhost");
		// The memory setting reaches the node's own RMAdmin.
		assertEquals(1500, nodeAdmin(node, "getMaximumProcessingMemory").getUlongValue());
		// The excluded attribute does not reach the node, though the dispatcher keeps it.
		assertNull(nodeAdmin(node, "getUserAuthBeanHostName").getStringValue());
		assertEquals("authhost", admin(s_cluster, "getUserAuthBeanHostName").getStringValue());
	}

	@Test(timeout = 180000)
	public void nodeTakesModifiedFilesUnlessOnTheDispatchersHost() throws Exception
	{
		SimpleResult node = s_cluster.node();
		File source = new File(s_cluster.m_directory, "temp/pushed");
		Files.writeString(source.toPath(), "#BRIF BIN001\n");
		// The original name's prefix selects the node's document directory as target.
		ODSFile file = new ODSFile(source.getPath());
		file.setOriginalFileName("BQ_DOCUMENT_DIRECTORY||Pushed.bqy");
		ODSFileList list = new ODSFileList();
		list.addODSFile(file);
		assertEquals(0, call(node.m_strValue, node.m_intValue, "SlaveAdmin", "updateModifiedFiles", list).getErrorCode());
		// the node runs on the dispatcher's host, where the files are already in place
		assertFalse(new File(s_cluster.m_directory, "documents/Pushed.bqy").exists());
	}

	@Test(timeout = 240000)
	public void sharedModeSynchronisesOnlyTheSettings() throws Exception
	{
		try (OdsCluster cluster = new OdsCluster("BQ_CONFIGURATION_MODE=Cluster_Files_Shared"))
		{
			// Shared mode reports 2.
			assertEquals(2, call(OdsCluster.HOST, cluster.m_port, "DispatcherAdmin", "isFileSharedModeOn").getUlongValue());
			assertEquals(0, registerDocument(cluster, "Sales.bqy", "#BRIF BIN001\n").getErrorCode());
			// Even after a register, only the settings files come back in shared mode.
			assertEquals("[ODS_INSTALLED_DIRECTORY||ODS.ini, ODS_INSTALLED_DIRECTORY||ODS.pwd]", synchronize(cluster).keySet().toString());
		}
	}
}
