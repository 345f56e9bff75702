package brio.server;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.File;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * J7-J16: QueryService on node ODSJRE_1 (QueryServiceImpl), called over TCP as a client calls it:
 * op 12 with the message id, then the Message. The engine stand-in answers a call with its method,
 * user, document and arguments, so each answer shows which engine call the node made.
 */
public class QueryServiceJobsTest
{
	private static OdsCluster s_cluster;
	private static SimpleResult s_node;
	private static int s_id;
	private static ExecutorService s_threads = Executors.newCachedThreadPool();

	@BeforeClass
	public static void start() throws Exception
	{
		s_cluster = new OdsCluster("BQ_AUDIT_LOG=on");
		s_node = s_cluster.node();
		s_id = s_node.m_intValue1;
	}

	@AfterClass
	public static void stop() throws Exception
	{
		s_threads.shutdownNow();
		if (s_cluster != null)
			s_cluster.close();
	}

	// J7
	@Test(timeout = 120000)
	public void loginAuthenticatesThroughEngineAndRefusesBlankPasswordAndLocalAuth() throws Exception
	{
		Result result = call("login", "alice", "secret");
		assertEquals(0, result.getErrorCode());
		assertEquals("secret", BrioStringEncryption.decrypt(BrioStringEncryption.URLDecode(result.getStringValue())));

		// an empty password arrives as null, so a client sends it as a null String
		assertEquals(1000, call("login", "alice", new NullObject("java.lang.String")).getErrorCode());
		// so does the bean that BQ_USER_AUTH_MODE=2 names, which login asks instead of the engine
		UserAuthenticationBean bean = new UserAuthenticationBean();
		assertTrue(bean.authenticate("alice", "secret"));
		assertFalse(bean.authenticate("alice", null) || bean.authenticate("alice", "") || bean.authenticate("", "secret"));
		// ODS_LOCAL_AUTH_ACCEPTED=false: the login and any request flagged as locally saved are refused
		assertEquals(2016, call("localAuthLogin", "alice", "secret").getErrorCode());
		Request request = request("Sales.bqy");
		request.setislocalAuth(true);
		assertEquals(2016, call("executeQuery", request).getErrorCode());
	}

	// J8
	@Test(timeout = 120000)
	public void executeSPQueryRunsInEngineAndReturnsItsResultFile() throws Exception
	{
		Result result = call("executeSPQuery", request("Sales.bqy"), "p1");
		assertNotNull(result.getByteBlob());
		assertEquals("method=processSPQuery\nuser=alice\ndocument=Sales.bqy\nargument=p1\n", answer(result));
	}

	// J8 (ServerProcessRep.removePids)
	@Test(timeout = 120000)
	public void removedEnginesGoBackToFactoryAsPidList() throws Exception
	{
		// an engine answering an error is ended and removed; every tenth removal sends the factory
		// op 22 with the removed engines' pids in m_strArg
		for (int i = 0; i < 10; i++)
			assertEquals(1001, call("getDocument", "ods", "alice", "secret", "@$@$999", new NullObject("brio.server.ScriptInfo")).getErrorCode());
		Thread.sleep(2000);
		String output = Files.readString(new File(s_cluster.m_directory, "factory.out").toPath());
		assertFalse(output, output.contains("NumberFormatException"));
	}

	// J8 (ServerProcessRep): the engines being started count towards the maximum
	@Test(timeout = 180000)
	public void queriesAtTheSameTimeStartNoMoreEnginesThanTheMaximum() throws Exception
	{
		Object[] engines = admin("getProcessStatus").getObjectArray();
		for (int i = 0; engines != null && i < engines.length; i++)
			admin("killProcess", ((ProcessInfo)engines[i]).m_processName);
		admin("setMaximumBQProcesses", new UlongObject(1));
		try
		{
			List<Future<Object>> queries = new ArrayList<Future<Object>>();
			for (int i = 0; i < 3; i++)
				queries.add(callLater("executeQuery", request("Sales.bqy")));
			for (Future<Object> query : queries)
				query.get();
			assertEquals(1, admin("getProcessStatus").getObjectArray().length);
		}
		finally
		{
			admin("setMaximumBQProcesses", new UlongObject(4));
		}
	}

	// J8 (ServerProcess): an engine's reply without a result is an error that ends the engine
	@Test(timeout = 60000)
	public void engineReplyWithoutResultEndsEngine() throws Exception
	{
		try (ServerSocket engine = new ServerSocket(0, 5, SystemEnvironment.getLocalHost()))
		{
			Future<String> methods = s_threads.submit(() -> {
				String names = "";
				for (int i = 0; i < 2; i++)
					try (Socket socket = engine.accept())
					{
						ObjectSerialization serializer = new ObjectSerialization();
						serializer.setInputStream(socket.getInputStream());
						serializer.setOutputStream(socket.getOutputStream());
						names += ((Message)serializer.deserialize()).getMethodName() + " ";
						if (i == 0)
							serializer.serialize(new Message());
					}
				return names;
			});
			ServerProcess process = new ServerProcess(null, "BQServer_0", engine.getLocalPort(), false);
			assertEquals(2000, process.execute("processQuery", request("Sales.bqy"), null, null, null).getErrorCode());
			assertTrue(process.isExited());
			assertEquals("processQuery exitProcess ", methods.get());
		}
	}

	// J9
	@Test(timeout = 180000)
	public void passThroughCallsReachEngineUnderTheirOwnName() throws Exception
	{
		String[] withInput = {"GetDBNameList", "GetIdentifierQuoteStr", "GetSProcList", "SQLSend", "showRemarks",
			"GetCountFuncRowCount", "getJoinFlagsInfo", "isInClauseAllowed"};
		for (String method : withInput)
			assertEquals(method, "method=" + method + "\nuser=alice\ndocument=Sales.bqy\nargument=in " + method + "\n",
				answer(call(method, request("Sales.bqy"), "in " + method)));
		for (String method : new String[] {"getDocumentOceList", "getDocumentQueryList"})
			assertEquals(method, "method=" + method + "\nuser=alice\ndocument=Sales.bqy\n", answer(call(method, request("Sales.bqy"))));
	}

	// J10
	@Test(timeout = 180000)
	public void dataFileCallsReturnEngineFileAndDropClientDocFile() throws Exception
	{
		for (String method : new String[] {"GetSProc", "buildCatalog", "createDMTable", "getForeignKeys"})
		{
			File docFile = File.createTempFile("doc", ".tmp", s_cluster.m_directory);
			Request request = request("Sales.bqy");
			request.setDocFileName(docFile.getPath());
			Result result = call(method, request, "in " + method);
			assertNotNull(method, result.getByteBlob());
			assertEquals(method, "method=" + method + "\nuser=alice\ndocument=Sales.bqy\nargument=in " + method + "\n", answer(result));
			assertFalse(method, docFile.exists());	// BQ_KEEP_TEMP_FILES=false
		}
	}

	// J12
	@Test(timeout = 120000)
	public void documentByNameComesWithHeaderAndScriptArguments() throws Exception
	{
		// a document is named by its 5.0 id, name and display name, as the document list gives them
		Result header = call("getDocumentHeader", "ods", "alice", "secret", "Sales.bqySales");
		assertEquals(0, header.getErrorCode());
		assertEquals("Sales.bqy", header.getStringValue());

		ScriptInfo script = new ScriptInfo();
		script.setFormInputArgumentStr("a=1&b=%41");
		script.setCookieEnvironment("BRIOPASSWORD=secret; c=3");
		script.setURLArgumentStr("u=4");
		Result document = call("getDocument", "ods", "alice", "secret", "Sales.bqySales", script);
		assertEquals(0, document.getErrorCode());
		assertArrayEquals(Files.readAllBytes(new File("install/documents/Sales.bqy").toPath()), OdsCluster.bytes(document.getByteBlob()));
		// count and values of the form, cookie and URL arguments; the blanked password arrives as null
		assertArrayEquals(new String[] {"2", "a=1", "b=A", "2", null, "c=3", "1", "u=4"}, document.getStringArray());

		assertEquals(1001, call("getDocument", "ods", "alice", "secret", "Nope.bqyNope", new NullObject("brio.server.ScriptInfo")).getErrorCode());
	}

	// J13
	@Test(timeout = 120000)
	public void passwordChangesGoToEngine() throws Exception
	{
		// the engine answers with the new password, encrypted as login's
		Result result = call("changePassword", "alice", "secret", "new");
		assertEquals("new", BrioStringEncryption.decrypt(BrioStringEncryption.URLDecode(result.getEncryptedPassword())));
		assertEquals("method=changeDBPassword\nuser=alice\ndocument=null\n",
			answer(call("changeDBPassword", "alice", "secret", "dbuser", "dbpass", "<xml/>", new NullObject("java.lang.String"))));
	}

	// J14
	@Test(timeout = 120000)
	public void scheduleJobHandsJobToEngineAndDropsDocFile() throws Exception
	{
		File docFile = File.createTempFile("doc", ".tmp", s_cluster.m_directory);
		Request request = request("Sales.bqy");
		request.setDocFileName(docFile.getPath());
		assertEquals("method=scheduleJob\nuser=alice\ndocument=Sales.bqy\nargument=brio.server.ODSJob\n",
			answer(call("scheduleJob", request, new ODSJob())));
		assertFalse(docFile.exists());
	}

	// J15 getResult, J11 checkStatusOfGetDocuments
	@Test(timeout = 240000)
	public void timedOutRequestsAreCollectedLaterByGetResultAndCheckStatusOfGetDocuments() throws Exception
	{
		// four slow queries hold every queue thread (BQ_MAXIMUM_PROCESS=4), so the document list waits behind them
		List<Future<Object>> slow = new ArrayList<Future<Object>>();
		for (int i = 0; i < 4; i++)
			slow.add(callLater("executeQuery", request("Sales.bqy"), "wait=100"));
		int firstId = s_id - 3;
		Thread.sleep(2000);
		Future<Object> list = callLater("getUserAccessibleDocuments", "alice", "secret");
		int listId = s_id;

		// the node answers 2006 after 90 seconds, naming the request
		for (int i = 0; i < 4; i++)
			assertEquals(2006, ((Result)slow.get(i).get()).getErrorCode());
		Result timedOut = (Result)slow.get(0).get();
		assertEquals(firstId, timedOut.getRequestID());
		assertEquals(2006, ((Result)list.get()).getErrorCode());
		assertEquals(listId, ((Result)list.get()).getRequestID());

		Result result = call("getResult", new UlongObject(firstId));
		assertEquals("method=processQuery\nuser=alice\ndocument=Sales.bqy\nargument=wait=100\n", answer(result));
		assertEquals(2001, call("getResult", new UlongObject(firstId)).getErrorCode());

		Result documents = (Result)call(listId, "checkStatusOfGetDocuments", "alice");
		assertEquals(0, documents.getErrorCode());
		assertEquals(2, documents.getObjectArray().length);
		assertEquals("Inventory", ((DocumentInfo)documents.getObjectArray()[0]).getDocumentDisplayName());
	}

	// J15 NukeQuery
	@Test(timeout = 120000)
	public void nukeQueryCancelsRunningQuery() throws Exception
	{
		long start = System.currentTimeMillis();
		Future<Object> query = callLater("executeQuery", request("Sales.bqy"), "wait=60");
		int queryId = s_id;
		Thread.sleep(2000);
		while (!query.isDone())
		{
			call("NukeQuery", new UlongObject(queryId));
			Thread.sleep(1000);
		}
		// NukeQuery removes the message once the engine has cancelled the call, so the waiting caller
		// mostly finds no reply (2001) rather than the engine's 1024
		int errorCode = ((Result)query.get()).getErrorCode();
		assertTrue("cancelled after " + (System.currentTimeMillis() - start) + " ms", System.currentTimeMillis() - start < 40000);
		assertTrue("error code " + errorCode, errorCode == 2001 || errorCode == 1024);
	}

	// J15: a call whose method throws, getResult without a message id, is answered with 2009
	@Test(timeout = 120000)
	public void callWhoseMethodThrowsIsAnsweredWithError() throws Exception
	{
		assertEquals(2009, call("getResult", new NullObject("brio.server.UlongObject")).getErrorCode());
	}

	// J16: the node's HTMLQueryService writes getServerHostname() into its audit lines
	@Test(timeout = 120000)
	public void serverHostnameNamesEngineInAuditLog() throws Exception
	{
		Result result = (Result)OdsCluster.returned(s_node.m_strValue, s_node.m_intValue, "HTMLQueryService", "getUserAccessibleFolderDocuments",
			"alice", "secret", "http://localhost/cgi-bin/ods.cgi", new NullObject("java.lang.String"), new UlongObject(++s_id),
			new NullObject("java.lang.String"));
		assertEquals(0, result.getErrorCode());
		String log = Files.readString(new File(s_cluster.m_directory, "logs/ODSNodeAuditLog.txt").toPath());
		assertTrue(log, log.matches("(?s).*\talice\tRetrieve Folder Docs\t_\tBQServer_[1-9][0-9]*\t.*"));
	}

	// J8, J11: a call that comes without its message id is answered with error 2009
	@Test(timeout = 120000)
	public void callsWithoutTheirMessageIdAnswerError2009()
	{
		NullObject none = new NullObject("brio.server.UlongObject");
		assertEquals(2009, ((Result)OdsCluster.returned(s_node.m_strValue, s_node.m_intValue, "QueryService", "executeQuery",
			request("Sales.bqy"), none)).getErrorCode());
		assertEquals(2009, ((Result)OdsCluster.returned(s_node.m_strValue, s_node.m_intValue, "QueryService", "getUserAccessibleDocuments",
			"alice", "secret", none)).getErrorCode());
	}

	// J8, J12: BQFile, the result and document files, on its own
	@Test
	public void fileOpenedForOutputByNameGivesItsSize() throws Exception
	{
		BQFile file = new BQFile();
		file.newOutputFile(new File(s_cluster.m_directory, "named.tmp").getPath());
		file.writeBytes("abc".getBytes(), 3);
		file.close();
		assertEquals(3, file.getSize());
	}

	// J8: a Request as the node reads it, with version checking on: a client older than the accepted
	// version is refused, also when the document it sends is empty
	@Test(timeout = 60000)
	public void outdatedClientIsRefusedAlsoWithAnEmptyDocument() throws Exception
	{
		BQFile empty = new BQFile();
		empty.newInputFile(File.createTempFile("empty", ".bqy", s_cluster.m_directory).getPath());
		Request request = request("Sales.bqy");
		request.setDocContents(empty);
		SystemEnvironment.setVersionCheck(true);
		try (ServerSocket server = new ServerSocket(0, 1, InetAddress.getLoopbackAddress());
			Socket client = new Socket(server.getInetAddress(), server.getLocalPort()); Socket node = server.accept())
		{
			ObjectSerialization serializer = new ObjectSerialization();
			serializer.setOutputStream(client.getOutputStream());
			serializer.serialize(request);
			serializer = new ObjectSerialization();
			serializer.setInputStream(node.getInputStream());
			serializer.deserialize();
			fail("client version 0.0.0.0 accepted");
		}
		catch (VersionMisMatchException e)
		{
		}
		finally
		{
			SystemEnvironment.setVersionCheck(false);
		}
	}

	// calls QueryService.method with message id (op 12) id, which the node adds as the last argument
	private static Object call(int id, String method, Object... arguments)
	{
		SimpleMessage messageId = OdsCluster.op(12);
		messageId.m_intArg = id;
		return OdsCluster.returnValue(OdsCluster.send(s_node.m_strValue, s_node.m_intValue, messageId,
			OdsCluster.message("QueryService", method, arguments)));
	}

	// RMAdmin.method on the node, which holds the admin password's digest
	private static Result admin(String method, Object... arguments)
	{
		Object[] all = new Object[arguments.length + 2];
		all[0] = "admin";
		all[1] = Util.getDigestString("odsadmin");
		System.arraycopy(arguments, 0, all, 2, arguments.length);
		return (Result)OdsCluster.returned(s_node.m_strValue, s_node.m_intValue, "RMAdmin", method, all);
	}

	private static Result call(String method, Object... arguments)
	{
		return (Result)call(++s_id, method, arguments);
	}

	private static Future<Object> callLater(String method, Object... arguments)
	{
		int id = ++s_id;
		return s_threads.submit(() -> call(id, method, arguments));
	}

	private static Request request(String document)
	{
		Request request = new Request();
		request.setUsername("alice");
		request.setPassword("secret");
		request.setDocumentName(document);
		return request;
	}

	// the engine's answer: the data file sent back, the lines returned, or the node's file named
	private static String answer(Result result) throws Exception
	{
		assertEquals(0, result.getErrorCode());
		if (result.getByteBlob() != null)
			return new String(OdsCluster.bytes(result.getByteBlob()));
		if (result.getStringArray() != null)
			return String.join("\n", result.getStringArray()) + "\n";
		return Files.readString(new File(result.getStringValue()).toPath());
	}
}
