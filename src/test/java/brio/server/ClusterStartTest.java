/*
 * Drives the whole cluster from one test. It asks the dispatcher for a node, makes three
 * QueryService calls on that node and checks each reply, then sends op 20 to the dispatcher and
 * waits for every process it listed to exit.
 */
package brio.server;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.util.List;

import org.junit.Test;

/**
 * J1-J4, J8, J11, J12: the dispatcher and the process factory stand-in bring up node ODSJRE_1; a
 * client gets it from op 1, runs executeQuery there through an engine the factory spawns, lists and
 * downloads a document; op 20 ends every process.
 */
public class ClusterStartTest
{
	@Test(timeout = 300000)
	public void clientRunsQueryAndGetsDocumentThenOp20EndsAll() throws Exception
	{
		// Try-with-resources closes the cluster on any outcome, so a failed assertion does not
		// leave its processes running.
		try (OdsCluster cluster = new OdsCluster())
		{
			SimpleResult node = cluster.node();
			Request request = new Request();
			request.setUsername("alice");
			request.setPassword("secret");
			request.setDocumentName("Sales.bqy");
			Result result = (Result)cluster.call(node, "QueryService", "executeQuery", request);
			assertEquals(0, result.getErrorCode());
			String output = new String(OdsCluster.bytes(result.getByteBlob()));
			// The assertion message is the whole output, so a failure shows exactly what the
			// engine wrote back.
			assertTrue(output, output.contains("method=processQuery\nuser=alice\ndocument=Sales.bqy"));

			result = (Result)cluster.call(node, "QueryService", "getUserAccessibleDocuments", "alice", "secret");
			assertEquals(0, result.getErrorCode());
			assertEquals(2, result.getObjectArray().length);
			DocumentInfo sales = (DocumentInfo)result.getObjectArray()[1];
			assertEquals("Sales", sales.getDocumentDisplayName());

			// The document is named by the unique id taken from the listing just above, behind a
			// fixed prefix. A NullObject naming ScriptInfo fills the script argument.
			result = (Result)cluster.call(node, "QueryService", "getDocument", "ods", "alice", "secret",
				"@$@$" + sales.getDocUniqueId(), new NullObject("brio.server.ScriptInfo"));
			assertEquals(0, result.getErrorCode());
			assertArrayEquals(Files.readAllBytes(new File("install/documents/Sales.bqy").toPath()), OdsCluster.bytes(result.getByteBlob()));

			// The list is taken before op 20, while all four processes still run. All of them are
			// then checked against one shared 30-second deadline, so later processes only get the
			// time that is left.
			List<ProcessHandle> processes = cluster.processes();
			assertEquals("dispatcher, factory, node, engine", 4, processes.size());
			assertNotNull(OdsCluster.send(OdsCluster.HOST, cluster.m_port, OdsCluster.op(20)));
			long deadline = System.currentTimeMillis() + 30000;
			for (ProcessHandle process : processes)
				assertTrue(process.info().commandLine().orElse("") + " still runs", OdsCluster.ends(process, deadline));
		}
	}
}
