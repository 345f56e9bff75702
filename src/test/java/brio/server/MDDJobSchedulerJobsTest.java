/*
 * Runs MDDQueryService and JobSchedulerService calls against one node of a cluster that is started
 * once for the class and closed after it. call() sends each call with a fresh message id (op 12),
 * and returned() sends a bare Message without one. text() asserts success and turns the returned
 * blob into a string. Each expected text repeats what the engine echoes: the method it ran, the
 * user, the document and any extra argument. Error cases are checked only by their codes.
 */
package brio.server;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.io.File;
import java.nio.file.Files;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * J21-J23: MDDQueryService and JobSchedulerService on a node queue their calls to a BQ engine (the
 * stand-in, which describes each call) and hand back its output file or its answer.
 */
public class MDDJobSchedulerJobsTest
{
	/**
	 * Shared by every test, so all calls draw message ids from this cluster's one counter.
	 */
	private static OdsCluster s_cluster;
	private static SimpleResult s_node;

	@BeforeClass
	public static void start() throws Exception
	{
		s_cluster = new OdsCluster();
		// Dispatcher op 1 gives the node's host (m_strValue), port (m_intValue) and base message
		// id (m_intValue1), which every helper below reads.
		s_node = s_cluster.node();
	}

	@AfterClass
	public static void stop() throws Exception
	{
		// If the constructor threw, s_cluster was never assigned and the cluster had already
		// closed itself.
		if (s_cluster != null)
			s_cluster.close();
	}

	@Test(timeout = 120000)
	public void mddExecuteQueryAndFileCallsAttachTheOutputFile()
	{
		// The trailing "en" reaches the engine as an extra argument and comes back as the
		// "argument=en" line; document is null because request() sets no document name.
		Result result = call("MDDQueryService", "executeQuery", request("secret"), "en");
		assertEquals("method=processQuery\nuser=alice\ndocument=null\nargument=en\n", text(result));
		// These file calls take only the MDDRequest, so the echoed file has no argument line.
		for (String method : new String[] {"buildOutliner", "getDimensionNodeList", "getFilterList", "getFunctionList", "getMemberList", "getVariableFilterParams"})
			assertEquals(method, "method=" + method + "\nuser=alice\ndocument=null\n", text(call("MDDQueryService", method, mdd("secret"))));
	}

	@Test(timeout = 120000)
	public void mddMetadataCallsAnswerTheEngineStrings()
	{
		for (String method : new String[] {"getAliasList", "getSubstitutionVarList", "getDimensionList", "getMeasureList", "getLevelList", "getUDAList"})
		{
			// Metadata calls answer in the string array instead of a blob, one echoed line per
			// element with no newline.
			Result result = call("MDDQueryService", method, mdd("secret"));
			assertEquals(method, 0, result.getErrorCode());
			assertNull(method, result.getByteBlob());
			assertArrayEquals(method, new String[] {"method=" + method, "user=alice", "document=null"}, result.getStringArray());
		}
	}

	// the engine takes 91 s, longer than a call waits (90 s): getResult then fetches its result
	@Test(timeout = 300000)
	public void mddGetResultFetchesATimedOutQuery() throws Exception
	{
		Result result = call("MDDQueryService", "executeQuery", request("secret"), "wait=91");
		// 2006 is what the node answers once its own wait runs out; the Result still carries the
		// request id that getResult needs.
		assertEquals(2006, result.getErrorCode());
		// The id is wrapped in a UlongObject, which is how the node receives getResult's request
		// id.
		result = call("MDDQueryService", "getResult", new UlongObject(result.getRequestID()));
		assertEquals(0, result.getErrorCode());
		// Here the answer is a path to a file the node wrote on this machine, not a blob, so the
		// file is read directly.
		assertEquals("method=processQuery\nuser=alice\ndocument=null\nargument=wait=91\n", Files.readString(new File(result.getStringValue()).toPath()));
	}

	@Test(timeout = 120000)
	public void jobSchedulerCallsAttachTheOutputFile()
	{
		for (String method : new String[] {"scheduleJob", "getJobInfo", "getJobList", "removeJob"})
			assertEquals(method, "method=" + method + "\nuser=alice\ndocument=null\n", text(call("JobSchedulerService", method, job("secret"))));
	}

	@Test(timeout = 120000)
	public void blankPasswordGives1000AndAnUnknownResult2001()
	{
		// A null password is refused with 1000 for each request type: Request, MDDRequest and
		// JobSchedulerRequest.
		assertEquals(1000, call("MDDQueryService", "executeQuery", request(null)).getErrorCode());
		assertEquals(1000, call("MDDQueryService", "getFilterList", mdd(null)).getErrorCode());
		assertEquals(1000, call("MDDQueryService", "getAliasList", mdd(null)).getErrorCode());
		assertEquals(1000, call("JobSchedulerService", "getJobList", job(null)).getErrorCode());
		// Id 1 is not an outstanding request on this node, so both services answer 2001.
		assertEquals(2001, call("MDDQueryService", "getResult", new UlongObject(1)).getErrorCode());
		Result result = call("JobSchedulerService", "getResult", new UlongObject(1));
		assertEquals(2001, result.getErrorCode());
		assertNull(result.getByteBlob());
	}

	@Test(timeout = 120000)
	public void callsWithoutTheirRequestContextAnswerError2009()
	{
		// A null of class UlongObject stands where the call's request context would go; because
		// returned() adds no op 12, this null is the last argument the node sees.
		NullObject none = new NullObject("brio.server.UlongObject");
		assertEquals(2009, returned("MDDQueryService", "executeQuery", request("secret"), none).getErrorCode());
		for (String method : new String[] {"getAliasList", "getSubstitutionVarList", "getFilterList"})
			assertEquals(method, 2009, returned("MDDQueryService", method, mdd("secret"), none).getErrorCode());
		assertEquals(2009, returned("JobSchedulerService", "getJobList", job("secret"), none).getErrorCode());
	}

	private static Request request(String password)
	{
		Request request = new Request();
		request.setUsername("alice");
		request.setPassword(password);
		return request;
	}

	private static MDDRequest mdd(String password)
	{
		MDDRequest request = new MDDRequest();
		request.setUsername("alice");
		request.setPassword(password);
		return request;
	}

	private static JobSchedulerRequest job(String password)
	{
		JobSchedulerRequest request = new JobSchedulerRequest();
		request.setUsername("alice");
		request.setPassword(password);
		return request;
	}

	/**
	 * Goes through the cluster, which sends op 12 with its next message id before the Message.
	 */
	private static Result call(String interfaceName, String method, Object... arguments)
	{
		return (Result)s_cluster.call(s_node, interfaceName, method, arguments);
	}

	// a plain Message without a message id (op 12)
	private static Result returned(String interfaceName, String method, Object... arguments)
	{
		// Sends straight to the node's own host and port from op 1, bypassing the message-id step.
		return (Result)OdsCluster.returned(s_node.m_strValue, s_node.m_intValue, interfaceName, method, arguments);
	}

	private static String text(Result result)
	{
		// The error code is checked first, so a failed call reports its code rather than failing
		// on a missing blob.
		assertEquals(0, result.getErrorCode());
		return new String(OdsCluster.bytes(result.getByteBlob()));
	}
}
