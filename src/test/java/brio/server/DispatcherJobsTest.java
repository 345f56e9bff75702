package brio.server;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.Comparator;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Stream;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * J1-J4: the dispatcher's start, the node's registration and heartbeat, the dispatcher's node
 * lookup ops and the ways to shut a node or the dispatcher down. The shared cluster (trace log on,
 * so the dispatcher logs each heartbeat) keeps node ODSJRE_1; tests that end processes start their
 * own. The heartbeat test sorts last, so the time of the others counts towards its wait.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class DispatcherJobsTest
{
	private static OdsCluster s_cluster;

	@BeforeClass
	public static void startCluster() throws Exception
	{
		s_cluster = new OdsCluster("BQ_START_LOG=trace");
	}

	@AfterClass
	public static void stopCluster() throws Exception
	{
		if (s_cluster != null)
			s_cluster.close();
	}

	/** J3 op 13 after op 3 ended the node, op 11 for an id of the removed node; J4 op 8. */
	@Test(timeout = 300000)
	public void deadNodeIsReplacedOnReconnectAndOp8EndsNode() throws Exception
	{
		try (OdsCluster cluster = new OdsCluster())
		{
			SimpleResult old = cluster.node();
			assertNull(OdsCluster.send(old.m_strValue, old.m_intValue, OdsCluster.op(3)));
			await(() -> name(old) == null, 30, "op 3 did not end the node");

			SimpleResult next = dispatcher(cluster, 13, old.m_intValue1);
			assertEquals("ODSJRE_2", name(next));
			assertEquals(0, dispatcher(cluster, 11, old.m_intValue1).m_intValue);
			assertEquals(next.m_intValue, dispatcher(cluster, 11, next.m_intValue1).m_intValue);

			assertNotNull(OdsCluster.send(next.m_strValue, next.m_intValue, OdsCluster.op(8)));
			await(() -> name(next) == null, 120, "op 8 did not end the node");
		}
	}

	/** J1: a dispatcher whose installation has no ODS.pwd does not start and keeps its startup log. */
	@Test(timeout = 120000)
	public void dispatcherStartsOnlyWithItsSettingsFiles() throws Exception
	{
		assertFalse(new File(s_cluster.m_directory, "ODSManagerStartup.log").exists());
		assertTrue(new File(s_cluster.m_directory, "logs/ODSManager.log").exists());

		File directory = Files.createTempDirectory("ods").toFile();
		try
		{
			Path source = new File("install").toPath();
			try (Stream<Path> paths = Files.walk(source))
			{
				for (Path path : (Iterable<Path>)paths::iterator)
					Files.copy(path, directory.toPath().resolve(source.relativize(path).toString()), StandardCopyOption.REPLACE_EXISTING);
			}
			new File(directory, "ODS.pwd").delete();
			File ini = new File(directory, "ODS.ini");
			Files.writeString(ini.toPath(), Files.readString(ini.toPath())
				.replaceAll("BQ_EXEC_PATH=.*", "BQ_EXEC_PATH=" + Matcher.quoteReplacement(new File("stubs/bin/bqengine").getAbsolutePath())));
			Process dispatcher = new ProcessBuilder(new File(System.getProperty("java.home"), "bin/java").getPath(), "-cp",
				System.getProperty("java.class.path"), "brio.server.ServerMain", directory.getAbsolutePath())
				.directory(directory).redirectErrorStream(true).redirectOutput(new File(directory, "out.txt")).start();
			try
			{
				assertTrue("the dispatcher still runs", dispatcher.waitFor(60, TimeUnit.SECONDS));
			}
			finally
			{
				dispatcher.destroyForcibly();
			}
			String log = Files.readString(new File(directory, "ODSManagerStartup.log").toPath());
			assertTrue(log, log.contains("ODS password file"));
		}
		finally
		{
			try (Stream<Path> paths = Files.walk(directory.toPath()))
			{
				paths.sorted(Comparator.reverseOrder()).forEach(path -> path.toFile().delete());
			}
		}
	}

	/** J3: op 1 hands out the node with consecutive message ids, op 11 finds the node of an id, op 14 keeps a live node, op 9. */
	@Test(timeout = 120000)
	public void lookupHandsOutNodesAndMessageIds() throws Exception
	{
		SimpleResult first = s_cluster.node();
		SimpleResult second = s_cluster.node();
		assertEquals(first.m_strValue, second.m_strValue);
		assertEquals(first.m_intValue, second.m_intValue);
		assertEquals(first.m_intValue1 + 1, second.m_intValue1);

		SimpleResult holder = dispatcher(s_cluster, 11, first.m_intValue1);
		assertEquals(first.m_strValue, holder.m_strValue);
		assertEquals(first.m_intValue, holder.m_intValue);
		assertEquals(first.m_intValue1, holder.m_intValue1);
		SimpleResult none = dispatcher(s_cluster, 11, first.m_intValue1 + 1000000);
		assertNull(none.m_strValue);
		assertEquals(0, none.m_intValue);

		SimpleResult same = dispatcher(s_cluster, 14, first.m_intValue1);
		assertEquals(first.m_intValue, same.m_intValue);
		assertEquals("ODSJRE_1", name(same));
		assertTrue(OdsCluster.send(OdsCluster.HOST, s_cluster.m_port, OdsCluster.op(9)) instanceof SimpleResult);
	}

	/** J4 op 7: a setting changed on the node (temp directory) takes effect only when op 7 reinitialises it. */
	@Test(timeout = 120000)
	public void reinitialiseAppliesChangedSettings() throws Exception
	{
		SimpleResult node = s_cluster.node();
		Result result = (Result)returned(node, "RMAdmin", "setTempDirectory", "admin", adminDigest(), "temp2");
		assertEquals(0, result.getErrorCode());
		File temp2 = new File(s_cluster.m_directory, "temp2");
		assertEquals(0, query(node).getErrorCode());
		assertFalse(temp2.exists());

		assertNull(OdsCluster.send(node.m_strValue, node.m_intValue, OdsCluster.op(7)));
		assertEquals(0, query(node).getErrorCode());
		assertTrue(temp2.isDirectory());
	}

	/** J4: LocalMachineServiceController.shutdownSystem ends a node; RMAdmin.shutdownSystem (admin password) the dispatcher. */
	@Test(timeout = 300000)
	public void shutdownSystemEndsNodeAndDispatcher() throws Exception
	{
		try (OdsCluster cluster = new OdsCluster())
		{
			SimpleResult node = cluster.node();
			// an engine that registers after its start was given up leaves only its port behind
			ProcessInfo late = new ProcessInfo();
			late.m_processName = "BQServer_0";
			late.m_portNum = 9;
			returned(node, "ProcessRegistry", "registerProcess", late);
			returned(node, "LocalMachineServiceController", "shutdownSystem");
			await(() -> name(node) == null, 30, "LocalMachineServiceController.shutdownSystem did not end the node");

			SimpleResult dispatcher = new SimpleResult();
			dispatcher.m_strValue = OdsCluster.HOST;
			dispatcher.m_intValue = cluster.m_port;
			assertEquals(1008, ((Result)returned(dispatcher, "RMAdmin", "shutdownSystem", "admin", "wrong")).getErrorCode());
			assertNotNull(OdsCluster.send(OdsCluster.HOST, cluster.m_port, OdsCluster.op(9)));
			returned(dispatcher, "RMAdmin", "shutdownSystem", "admin", "odsadmin");
			await(() -> OdsCluster.send(OdsCluster.HOST, cluster.m_port, OdsCluster.op(9)) == null, 30, "RMAdmin.shutdownSystem did not end the dispatcher");
			cluster.processes().forEach(ProcessHandle::destroy);	// the factory stays up
		}
	}

	/** J2: the node keeps answering the alive check and stays the one op 1 hands out through two heartbeats. */
	@Test(timeout = 300000)
	public void theNodeStaysRegisteredThroughHeartbeats() throws Exception
	{
		SimpleResult node = s_cluster.node();
		assertEquals("ODSJRE_1", name(node));
		File log = new File(s_cluster.m_directory, "logs/ODSManager.log");
		await(() -> heartbeats(log) >= 2, 200, "fewer than two heartbeats");
		SimpleResult later = s_cluster.node();
		assertEquals(node.m_strValue, later.m_strValue);
		assertEquals(node.m_intValue, later.m_intValue);
		assertEquals("ODSJRE_1", name(later));
		assertEquals(node.m_intValue1 + 1, later.m_intValue1);
	}

	private static int heartbeats(File log)
	{
		try
		{
			Matcher matcher = Pattern.compile("ODS Node alive signal").matcher(Files.readString(log.toPath()));
			int count = 0;
			while (matcher.find())
				count++;
			return count;
		}
		catch (Exception e)
		{
			return 0;
		}
	}

	private static String adminDigest() throws Exception
	{
		Matcher matcher = Pattern.compile("BQ_ADMIN_PASSWORD=(\\S+)").matcher(Files.readString(new File(s_cluster.m_directory, "ODS.ini").toPath()));
		assertTrue(matcher.find());
		return matcher.group(1);
	}

	private static Result query(SimpleResult node)
	{
		Request request = new Request();
		request.setUsername("alice");
		request.setPassword("secret");
		request.setDocumentName("Sales.bqy");
		return (Result)s_cluster.call(node, "QueryService", "executeQuery", request);
	}

	/** Sends the dispatcher op code with m_intArg = argument and returns its reply. */
	private static SimpleResult dispatcher(OdsCluster cluster, int opCode, int argument)
	{
		SimpleMessage msg = OdsCluster.op(opCode);
		msg.m_intArg = argument;
		return (SimpleResult)OdsCluster.send(OdsCluster.HOST, cluster.m_port, msg);
	}

	/** The name a node at the address answers op 17 with, null when none answers. */
	private static String name(SimpleResult node)
	{
		SimpleResult reply = (SimpleResult)OdsCluster.send(node.m_strValue, node.m_intValue, OdsCluster.op(17));
		return (reply == null) ? null : reply.m_strValue;
	}

	/** Sends interfaceName.methodName(arguments) as a plain Message; the return value, null when none came. */
	private static Object returned(SimpleResult server, String interfaceName, String methodName, Object... arguments)
	{
		return OdsCluster.returned(server.m_strValue, server.m_intValue, interfaceName, methodName, arguments);
	}

	private static void await(BooleanSupplier condition, int seconds, String failure) throws InterruptedException
	{
		long deadline = System.currentTimeMillis() + seconds * 1000L;
		while (!condition.getAsBoolean())
		{
			if (System.currentTimeMillis() > deadline)
				fail(failure);
			Thread.sleep(500);
		}
	}
}
