/*
 * Runs the Blender repository methods end to end over TCP against a live OdsCluster, on the
 * dispatcher and on one node, with the cluster's repository folder seeded in start() with two
 * users and one category. Each helper wraps one step: blender() sends a method and its arguments
 * as a message, connect() opens a session whose token rides in the BlenderRequest that every later
 * call passes, and tree() and child() walk the returned category tree by first-child and
 * next-sibling links. All tests share one cluster and repository, so what one test registers stays
 * visible to the next, and each test therefore uses document names of its own. The last tests go
 * through QueryService on the node, which asks Blender for the user's groups, and one of them
 * starts a second cluster with a user authentication bean.
 */
package brio.server;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.garsaza.blender.util.BlenderObfuscator;

import java.io.File;
import java.io.FileReader;
import java.io.Reader;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Properties;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * J32-J36: Blender in portal mode, called over TCP as a client would, on the dispatcher and on
 * node ODSJRE_1, against the repository stand-in in the cluster copy's rm-repository/.
 */
public class BlenderJobsTest
{
	/**
	 * Expected prefix of the custom.sys_ods_url a registered document gets; the third
	 * RegisterDocument argument is appended, so "42" is stored as URL + "42".
	 */
	static final String URL = "http://localhost:7001/ods?Method=getDocument&Docname=%40%24%40%24";
	static OdsCluster s_cluster;
	static File s_repository;
	/**
	 * Host in m_strValue and port in m_intValue, as blender() uses them; m_intValue1 is sent to
	 * the node's getDocument.
	 */
	static SimpleResult s_node;

	@BeforeClass
	public static void start() throws Exception
	{
		// The portal port 7200 here is the one connect() puts into every request, so the two must
		// change together.
		s_cluster = new OdsCluster("BQ_PORTAL_SERVICE=true", "BQ_PORTAL_HOSTNAME=localhost", "BQ_PORTAL_PORT_NUM=7200",
			"BQ_ODS_URL=http://localhost:7001/ods");
		s_repository = new File(s_cluster.m_directory, "rm-repository");
		// Each line is name:password:groups; the group order is what GetUserGroupList returns,
		// e.g. Sales then Everyone.
		Files.writeString(new File(s_repository, "users").toPath(), "demo:demo:Sales,Everyone\nbob:pw:Everyone\n");
		new File(s_repository, "objects").mkdir();
		// The permission string is what ListAllDocuments reports for documents filed under this
		// category.
		Files.writeString(new File(s_repository, "objects/reports.properties").toPath(),
			"type=Category\nname=reports\nparent=root\nowner=demo\ngroup=Sales\npermissions=111110000\n");
		// The node is fetched only after the repository files exist.
		s_node = s_cluster.node();
	}

	@AfterClass
	public static void stop() throws Exception
	{
		// Guards the case where the cluster constructor threw, leaving the field unset.
		if (s_cluster != null)
			s_cluster.close();
	}

	// calls Blender.method on the dispatcher (node == null) or on the node with a plain Message
	static Result blender(SimpleResult node, String method, Object... arguments)
	{
		// A null cannot be sent as is, so it becomes a NullObject typed as String; this rewrites
		// the caller's varargs array in place.
		for (int i = 0; i < arguments.length; i++)
			if (arguments[i] == null)
				arguments[i] = new NullObject("java.lang.String");
		// The dispatcher is reached at OdsCluster.HOST on the cluster port, a node at its own host
		// and port.
		return (Result)((node == null) ? OdsCluster.returned(OdsCluster.HOST, s_cluster.m_port, "Blender", method, arguments)
			: OdsCluster.returned(node.m_strValue, node.m_intValue, "Blender", method, arguments));
	}

	static BlenderRequest connect(SimpleResult node, String user, String password, int expected)
	{
		BlenderRequest r = new BlenderRequest();
		r.m_username = user;
		r.m_password = password;
		r.m_rmHostAddress = "localhost";
		r.m_port = 7200;
		Result res = blender(node, "Connect", r);
		// The server's string value is the assertion message, so a wrong code shows its text.
		assertEquals(res.getStringValue(), expected, res.getErrorCode());
		// The token is stored even on a refused connect; tests then reuse the request to show that
		// a missing session is refused as well.
		r.m_sessionid = res.getPriviledgeToken();
		return r;
	}

	static Request groups(String... names)
	{
		Request q = new Request();
		q.setStringArray(names);
		return q;
	}

	static void ok(Result res)
	{
		assertEquals(res.getStringValue(), 0, res.getErrorCode());
	}

	static BlenderCategoryInfo child(BlenderCategoryInfo parent, String name)
	{
		// Searches one level only and returns null when absent; nested calls need each named
		// parent to exist.
		for (BlenderCategoryInfo c = parent.m_firstChild; c != null; c = c.m_nextSibling)
			if (name.equals(c.m_Name))
				return c;
		return null;
	}

	static BlenderCategoryInfo tree(Result res)
	{
		ok(res);
		// The first element of the object array is the root of the tree.
		return (BlenderCategoryInfo)res.getObjectArray()[0];
	}

	static String url(String id) throws Exception
	{
		Properties p = new Properties();
		// Reads the properties file the repository writes for object id; getProperty gives null if
		// the key is missing.
		try (Reader in = new FileReader(new File(s_repository, "objects/" + id + ".properties")))
		{
			p.load(in);
		}
		return p.getProperty("custom.sys_ods_url");
	}

	@Test(timeout = 120000)
	public void j32ConnectGivesASessionAndAWrongAccountGives1008()
	{
		BlenderRequest r = connect(null, "demo", "demo", 0);
		BlenderRequest other = connect(null, "demo", "demo", 0);
		// Two connects by the same account get distinct sessions.
		assertNotEquals(r.m_sessionid, other.m_sessionid);
		ok(blender(null, "DisConnect", other));
		assertEquals("reports", tree(blender(null, "ListAllCategories", r)).m_firstChild.m_Name);
		ok(blender(null, "DisConnect", r));
		// each DisConnect ends its session thread and leaves the dispatcher serving
		for (int i = 0; i < 100; i++)
			ok(blender(null, "DisConnect", connect(null, "demo", "demo", 0)));
		// A wrong password is refused with 1008 and opens no session.
		connect(null, "demo", "wrong", 1008);
	}

	@Test(timeout = 120000)
	public void j32AFullSessionTableRefusesAConnectAndKeepsTheOpenSessions()
	{
		BlenderRequest demo = connect(null, "demo", "demo", 0);
		ArrayList<Integer> ids = new ArrayList<>();
		ids.add(demo.m_sessionid);
		Result res;
		// Reconnecting with the same request opens one more session per call until the table is
		// full and Connect returns 3004.
		while ((res = blender(null, "Connect", demo)).getErrorCode() == 0)
			ids.add(res.getPriviledgeToken());
		assertEquals(3004, res.getErrorCode());
		// A second account is refused too, so the limit counts sessions, not users.
		BlenderRequest refused = connect(null, "bob", "pw", 3004);
		// a call whose session is not found needs a new one, and is refused the same way
		assertEquals(3004, blender(null, "GetUserGroupList", refused).getErrorCode());
		// a freed slot goes to the next connect, also when that fills the table again
		demo.m_sessionid = ids.remove(0);
		ok(blender(null, "DisConnect", demo));
		ids.add(connect(null, "demo", "demo", 0).m_sessionid);
		for (int id : ids)
		{
			demo.m_sessionid = id;
			// Every session, including the one in the freed slot, still answers with its user's
			// groups; each is then closed so later tests find free slots.
			assertArrayEquals(new String[] { "Sales", "Everyone" }, blender(null, "GetUserGroupList", demo).getStringArray());
			ok(blender(null, "DisConnect", demo));
		}
	}

	@Test(timeout = 120000)
	public void j33ListsDocumentsAndWritableCategoriesAsTrees() throws Exception
	{
		// This category is owned by another user with a narrower permission string, so demo may
		// list it but not write to it.
		Files.writeString(new File(s_repository, "objects/private.properties").toPath(),
			"type=Category\nname=private\nparent=root\nowner=bob\ngroup=Everyone\npermissions=110000000\n");
		BlenderRequest r = connect(null, "demo", "demo", 0);
		// Files L1 by path, so the fifth argument, a category id, is null; the new object's id
		// comes back as the string value.
		String id = blender(null, "RegisterDocument", "/reports", "L1", "11", "listed", null, groups("Sales"), r).getStringValue();
		// No Commit comes before DisConnect, yet the next session lists L1.
		ok(blender(null, "DisConnect", r));

		r = connect(null, "demo", "demo", 0);
		BlenderCategoryInfo root = tree(blender(null, "ListAllDocuments", r));
		assertEquals("root", root.m_id);
		BlenderCategoryInfo doc = child(child(root, "reports"), "L1");
		assertEquals(id, doc.m_id);
		// Type 1 marks a document node, and its permission is the category's string.
		assertEquals(1, doc.m_type);
		assertEquals("listed", doc.m_description);
		assertEquals("111110000", doc.m_permission);
		assertNotNull(child(root, "private"));
		root = tree(blender(null, "ListAllCategories", r));
		// ListAllCategories returns only writable categories and leaves documents out.
		assertNull(child(child(root, "reports"), "L1"));
		assertNull(child(root, "private"));
		ok(blender(null, "DisConnect", r));
	}

	@Test(timeout = 120000)
	public void j34ChangesWithCommitAndRollbackShowInALaterConnect() throws Exception
	{
		BlenderRequest r = connect(null, "demo", "demo", 0);
		String id = blender(null, "RegisterDocument", "/reports", "Q1", "42", "first", null, groups("Sales"), r).getStringValue();
		// A second document of the same name in the same category is refused with 1002.
		assertEquals(1002, blender(null, "RegisterDocument", "/reports", "Q1", "42", "again", null, groups(), r).getErrorCode());
		ok(blender(null, "Commit", r));
		// After Commit the document's properties file holds its URL.
		assertEquals(URL + "42", url(id));
		ok(blender(null, "DisConnect", r));

		// a replace commits its own object, also as the first action of a session
		r = connect(null, "demo", "demo", 0);
		// Replacing by path and name takes the new text 43 at once.
		ok(blender(null, "ReplaceDocument", "/reports", "Q1", "43", null, r));
		ok(blender(null, "Commit", r));
		assertEquals(URL + "43", url(id));
		// The move and the second register are undone by the Rollback below.
		ok(blender(null, "MoveDocument", "root", id, r));
		ok(blender(null, "RegisterDocument", "/reports", "Q2", "44", null, null, groups(), r));
		ok(blender(null, "Rollback", r));
		ok(blender(null, "DisConnect", r));

		r = connect(null, "demo", "demo", 0);
		BlenderCategoryInfo root = tree(blender(null, "ListAllDocuments", r));
		assertNull(child(root, "Q1"));
		assertNull(child(child(root, "reports"), "Q2"));
		assertEquals(id, child(child(root, "reports"), "Q1").m_id);
		// The null path and given id update Q1 in place: new name, text, description and groups.
		ok(blender(null, "UpdateDocument", null, "Q1b", "45", "renamed", id, groups("Everyone"), r));
		ok(blender(null, "MoveDocument", "root", id, r));
		ok(blender(null, "Commit", r));
		ok(blender(null, "DisConnect", r));

		r = connect(null, "demo", "demo", 0);
		root = tree(blender(null, "ListAllDocuments", r));
		assertEquals("renamed", child(root, "Q1b").m_description);
		assertEquals(URL + "45", url(id));
		// The group list is replaced, not added to.
		assertArrayEquals(new String[] { "Everyone" }, blender(null, "GetDocGroupList", null, id, r).getStringArray());
		// Removes by its path under root after the move.
		ok(blender(null, "RemoveDocument", "/Q1b", null, r));
		ok(blender(null, "Commit", r));
		ok(blender(null, "DisConnect", r));

		r = connect(null, "demo", "demo", 0);
		assertNull(child(tree(blender(null, "ListAllDocuments", r)), "Q1b"));
		ok(blender(null, "DisConnect", r));
	}

	@Test(timeout = 120000)
	public void j34RollbackBringsBackARemovedDocumentAndUndoesOnlyWhatWasDone() throws Exception
	{
		BlenderRequest r = connect(null, "demo", "demo", 0);
		ok(blender(null, "RegisterDocument", "/reports", "Keep", "950", "keep me", null, groups("Sales"), r));
		ok(blender(null, "Commit", r));
		// A committed document removed and rolled back must come back with its description, URL
		// and groups.
		ok(blender(null, "RemoveDocument", "/reports/Keep", null, r));
		ok(blender(null, "Rollback", r));
		// the refused register carries the category's id, which the rollback must leave alone
		ok(blender(null, "RegisterDocument", null, "Fresh", "960", null, "reports", groups("Sales"), r));
		// A duplicate name under the category id is refused; the rollback below undoes Fresh but
		// not the existing Keep.
		assertEquals(1002, blender(null, "RegisterDocument", null, "Keep", "961", null, "reports", groups(), r).getErrorCode());
		ok(blender(null, "Rollback", r));
		ok(blender(null, "DisConnect", r));

		r = connect(null, "demo", "demo", 0);
		BlenderCategoryInfo reports = child(tree(blender(null, "ListAllDocuments", r)), "reports");
		BlenderCategoryInfo keep = child(reports, "Keep");
		assertEquals("keep me", keep.m_description);
		assertEquals(URL + "950", url(keep.m_id));
		assertArrayEquals(new String[] { "Sales" }, blender(null, "GetDocGroupList", null, keep.m_id, r).getStringArray());
		assertNull(child(reports, "Fresh"));
		ok(blender(null, "DisConnect", r));
	}

	@Test(timeout = 120000)
	public void j34DocumentRegisteredOnTheNodeGetsTheOdsUrl() throws Exception
	{
		BlenderRequest r = connect(s_node, "demo", "demo", 0);
		// Registered on the node, the document still gets the URL built from BQ_ODS_URL.
		Result res = blender(s_node, "RegisterDocument", "/reports", "N1", "77", null, null, groups("Sales"), r);
		ok(res);
		assertEquals(URL + "77", url(res.getStringValue()));
		ok(blender(s_node, "DisConnect", r));
	}

	@Test(timeout = 120000)
	public void j35GroupListsAndUserCheck()
	{
		BlenderRequest r = connect(null, "demo", "demo", 0);
		String id = blender(null, "RegisterDocument", "/reports", "G1", "5", null, null, groups("Sales", "Everyone"), r).getStringValue();
		// Document groups come back in the order they were given.
		assertArrayEquals(new String[] { "Sales", "Everyone" }, blender(null, "GetDocGroupList", null, id, r).getStringArray());
		ok(blender(null, "UpdateDocGroupList", "/reports/G1", groups("Sales"), r));
		ok(blender(null, "DisConnect", r));

		r = connect(null, "demo", "demo", 0);
		// Looked up by path, with the id argument left null.
		assertArrayEquals(new String[] { "Sales" }, blender(null, "GetDocGroupList", "/reports/G1", null, r).getStringArray());
		assertArrayEquals(new String[] { "Sales", "Everyone" }, blender(null, "GetUserGroupList", r).getStringArray());
		// A typed null standing for the optional Request argument.
		NullObject none = new NullObject("brio.server.Request");
		// Returns every repository group, here in alphabetical order.
		assertArrayEquals(new String[] { "Everyone", "Sales" }, blender(null, "GroupRetrieve", none, r).getStringArray1());
		assertTrue(blender(null, "CheckUser", "demo", "Sales", none, r).getBooleanValue());
		// The second account is in Everyone but not in Sales.
		assertFalse(blender(null, "CheckUser", "bob", "Sales", none, r).getBooleanValue());
		ok(blender(null, "DisConnect", r));
	}

	@Test(timeout = 120000)
	public void j36GetDocumentByName()
	{
		BlenderRequest r = connect(null, "demo", "demo", 0);
		String id = blender(null, "RegisterDocument", "/reports", "D1", "6", "by name", null, groups(), r).getStringValue();
		ok(blender(null, "DisConnect", r));
		r = connect(null, "demo", "demo", 0);
		// The first entry of the object array is the document of that name.
		BlenderCategoryInfo found = (BlenderCategoryInfo)blender(null, "GetDocument", "D1", r).getObjectArray()[0];
		assertEquals(id, found.m_id);
		assertEquals("by name", found.m_description);
		// An unknown name gives a null array rather than an empty one.
		assertNull(blender(null, "GetDocument", "none", r).getObjectArray());
		ok(blender(null, "DisConnect", r));
	}

	@Test(timeout = 300000)
	public void j36NodeQueriesAndDocumentsFetchTheUsersGroupsThroughBlender() throws Exception
	{
		Request request = new Request();
		request.setUsername("demo");
		request.setPassword("demo");
		request.setDocumentName("Sales.bqy");
		Result result = (Result)s_cluster.call(s_node, "QueryService", "executeQuery", request);
		ok(result);
		request.setPassword("wrong");
		// A wrong password on executeQuery is refused with 1000.
		assertEquals(1000, ((Result)s_cluster.call(s_node, "QueryService", "executeQuery", request)).getErrorCode());

		result = (Result)s_cluster.call(s_node, "QueryService", "getUserAccessibleDocuments", "demo", "demo");
		// The second accessible document is Sales; its unique id takes the prefix the node's
		// getDocument expects.
		String sales = "@$@$" + ((DocumentInfo)result.getObjectArray()[1]).getDocUniqueId();
		// the user's document list is cached now, so getDocument asks Blender for the groups
		result = (Result)OdsCluster.returned(s_node.m_strValue, s_node.m_intValue, "QueryService", "getDocument", "ods",
			BlenderObfuscator.encryptUsername("demo"), BlenderObfuscator.encryptUsername("demo"), sales,
			new NullObject("brio.server.ScriptInfo"), new UlongObject(s_cluster.node().m_intValue1));
		ok(result);
		// The returned blob must equal the installed Sales.bqy byte for byte.
		assertArrayEquals(Files.readAllBytes(new File("install/documents/Sales.bqy").toPath()), OdsCluster.bytes(result.getByteBlob()));
	}

	// a user authentication bean (BQ_USER_AUTH_MODE=3) that knows the repository's user demo
	public static class DemoAuthentication implements UserAuthentication
	{
		/**
		 * Accepts only the pair demo and demo; the connect and setter methods do nothing.
		 */
		public boolean authenticate(String username, String password)
		{
			return "demo".equals(username) && "demo".equals(password);
		}

		public void connect()
		{
		}

		public void setHostName(String hostName)
		{
		}

		public void setOptionStr1(String optionStr1)
		{
		}

		public void setOptionStr2(String optionStr2)
		{
		}

		public void setPortNum(int port)
		{
		}
	}

	// with a user authentication bean, the portal's getDocument authenticates the password that the
	// portal hook hands over plain, also where the user's document list is fetched first
	@Test(timeout = 120000)
	public void j36PortalGetDocumentAuthenticatesThePlainPasswordWithTheBean() throws Exception
	{
		// A separate cluster in auth mode 3 loads this bean by class name; try-with-resources
		// closes it.
		try (OdsCluster cluster = new OdsCluster("BQ_PORTAL_SERVICE=true", "BQ_PORTAL_HOSTNAME=localhost", "BQ_PORTAL_PORT_NUM=7200",
			"BQ_ODS_URL=http://localhost:7001/ods", "BQ_USER_AUTH_MODE=3", "BQ_USER_AUTH_CLASS_NAME=" + DemoAuthentication.class.getName()))
		{
			SimpleResult node = cluster.node();
			// Here the document is named directly rather than by a prefixed unique id.
			Result result = (Result)OdsCluster.returned(node.m_strValue, node.m_intValue, "QueryService", "getDocument", "ods",
				BlenderObfuscator.encryptUsername("demo"), BlenderObfuscator.encryptUsername("demo"), "Sales.bqySales",
				new NullObject("brio.server.ScriptInfo"), new UlongObject(node.m_intValue1));
			ok(result);
			assertArrayEquals(Files.readAllBytes(new File("install/documents/Sales.bqy").toPath()), OdsCluster.bytes(result.getByteBlob()));
		}
	}

	// the portal host and port stay with the hooked call that brought them: a later call that the
	// node does not hook goes to the engine without asking Blender for the groups of its user
	@Test(timeout = 120000)
	public void j36PortalValuesStayWithTheirOwnCall()
	{
		Request request = new Request();
		request.setUsername("demo");
		request.setPassword("demo");
		request.setDocumentName("Sales.bqy");
		// This hooked call carries the portal values.
		ok((Result)s_cluster.call(s_node, "QueryService", "executeQuery", request));
		// This account is not in the repository users file, so a Blender group lookup for it could
		// not succeed.
		request.setUsername("alice");
		request.setPassword("secret");
		// GetDBNameList is not hooked, so it must pass straight to the engine.
		ok((Result)s_cluster.call(s_node, "QueryService", "GetDBNameList", request, "in"));
	}
}
