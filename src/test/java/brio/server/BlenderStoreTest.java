/*
 * Calls Blender's methods directly in the test's own JVM against a repository in a temp folder,
 * seeded with two users and two categories before the single Blender is built. connect() opens a
 * session whose token is kept in the BlenderRequest passed to each later call, and tree() and
 * child() walk the returned category tree. The three tests share the instance and the folder, so
 * each registers its own document names.
 */
package brio.server;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;

import org.junit.BeforeClass;
import org.junit.Test;

// Drives Blender (and through it ThreadLock) in-process against the com.garsaza.rm stand-in,
// whose repository is a temp folder with a users file and two hand-made categories.
public class BlenderStoreTest {
	/**
	 * One instance for all tests, built only after the repository and environment settings exist.
	 */
	static Blender s_blender;

	@BeforeClass
	public static void setUp() throws Exception {
		File dir = Files.createTempDirectory("rm").toFile();
		// Must be set before new Blender() so the repository finds its folder.
		System.setProperty("com.garsaza.rm.dir", dir.getPath());
		// Each line is name:password:groups; the first user is in both groups, the second in sales
		// only.
		Files.write(new File(dir, "users").toPath(), "ann:pw1:sales,admins\nbob:pw2:sales\n".getBytes());
		new File(dir, "objects").mkdir();
		category(dir, "reports", "111110000");
		category(dir, "private", "110000000");
		// Temp directory and ODS URL are set before the Blender is created.
		SystemEnvironment.setTempFileDirectory(dir.getPath());
		SystemEnvironment.setODSURL("http://127.0.0.1/ods");
		s_blender = new Blender();
	}

	static void category(File dir, String name, String permissions) throws Exception {
		Files.write(new File(dir, "objects/" + name + ".properties").toPath(), ("type=Category\nname=" + name
				+ "\nparent=root\nowner=ann\ngroup=sales\npermissions=" + permissions + "\n").getBytes());
	}

	static BlenderRequest connect(String user, String pwd, int expected) {
		BlenderRequest r = new BlenderRequest();
		r.m_username = user;
		r.m_password = pwd;
		r.m_rmHostAddress = "127.0.0.1";
		// No port is set here, unlike the calls made over TCP.
		Result res = s_blender.Connect(r);
		assertEquals(res.getStringValue(), expected, res.getErrorCode());
		r.m_sessionid = res.getPriviledgeToken();
		return r;
	}

	static Request groups(String... names) {
		Request q = new Request();
		q.setStringArray(names);
		return q;
	}

	static BlenderCategoryInfo child(BlenderCategoryInfo parent, String name) {
		for (BlenderCategoryInfo c = parent.m_firstChild; c != null; c = c.m_nextSibling)
			if (c.m_Name.equals(name))
				return c;
		return null;
	}

	static BlenderCategoryInfo tree(Result res) {
		assertEquals(res.getStringValue(), 0, res.getErrorCode());
		return (BlenderCategoryInfo) res.getObjectArray()[0];
	}

	@Test
	public void registeredDocumentIsListedInALaterConnectAndBadPasswordGives1008() {
		BlenderRequest r = connect("ann", "pw1", 0);
		// Files Q1 by path, with the category id argument null.
		Result res = s_blender.RegisterDocument("/reports", "Q1", "42", "first quarter", null, groups("sales"), r);
		assertEquals(res.getStringValue(), 0, res.getErrorCode());
		// The same name again in the same category is refused with 1002.
		assertEquals(1002, s_blender.RegisterDocument("/reports", "Q1", "42", "", null, groups(), r).getErrorCode());
		assertEquals(0, s_blender.Commit(r).getErrorCode());
		// The owner may write to private, so it appears among writable categories.
		assertNotNull(child(tree(s_blender.ListAllCategories(r)), "private"));
		s_blender.DisConnect(r);

		r = connect("bob", "pw2", 0);
		BlenderCategoryInfo doc = child(child(tree(s_blender.ListAllDocuments(r)), "reports"), "Q1");
		assertEquals("first quarter", doc.m_description);
		assertEquals("111110000", doc.m_permission);
		// bob may write reports through its group, but not private (owner ann only)
		BlenderCategoryInfo writable = tree(s_blender.ListAllCategories(r));
		assertNotNull(child(writable, "reports"));
		assertNull(child(writable, "private"));
		s_blender.DisConnect(r);

		// Even a refused connect's request is passed to DisConnect.
		s_blender.DisConnect(connect("ann", "wrong", 1008));
	}

	@Test
	public void commitKeepsAReplaceAndRollbackUndoesMoveAndRegister() {
		BlenderRequest r = connect("ann", "pw1", 0);
		String id = s_blender.RegisterDocument("/reports", "Q2", "7", "", null, groups("sales"), r).getStringValue();
		assertEquals(0, s_blender.Commit(r).getErrorCode());
		// Replaces by path and name, then commits so the new text stays.
		assertEquals(0, s_blender.ReplaceDocument("/reports", "Q2", "8", null, r).getErrorCode());
		assertEquals(0, s_blender.Commit(r).getErrorCode());

		// The update is expected to outlast the Rollback below, while the move and register are
		// undone.
		assertEquals(0, s_blender.UpdateDocument(null, "Q2b", "9", "renamed", id, groups("admins"), r).getErrorCode());
		assertEquals(0, s_blender.MoveDocument("root", id, r).getErrorCode());
		assertEquals(0, s_blender.RegisterDocument("/reports", "Q3", "10", "", null, groups(), r).getErrorCode());
		assertEquals(0, s_blender.Rollback(r).getErrorCode());
		s_blender.DisConnect(r);

		r = connect("ann", "pw1", 0);
		BlenderCategoryInfo root = tree(s_blender.ListAllDocuments(r));
		assertNull(child(root, "Q2b"));
		assertNull(child(child(root, "reports"), "Q3"));
		assertEquals("renamed", child(child(root, "reports"), "Q2b").m_description);
		// The group list set by the update stays after the rollback.
		assertArrayEquals(new String[] { "admins" }, s_blender.GetDocGroupList(null, id, r).getStringArray());
		assertEquals(0, s_blender.RemoveDocument("/reports/Q2b", null, r).getErrorCode());
		assertEquals(0, s_blender.Commit(r).getErrorCode());
		// After a committed remove, lookup by name gives a null array.
		assertNull(s_blender.GetDocument("Q2b", r).getObjectArray());
		s_blender.DisConnect(r);
	}

	@Test
	public void groupListsAndDocumentByName() throws Exception {
		BlenderRequest r = connect("bob", "pw2", 0);
		String id = s_blender.RegisterDocument("/reports", "G1", "5", "", null, groups("sales", "admins"), r)
				.getStringValue();
		// Group order follows the order given at register.
		assertArrayEquals(new String[] { "sales", "admins" }, s_blender.GetDocGroupList(null, id, r).getStringArray());
		assertEquals(0, s_blender.UpdateDocGroupList("/reports/G1", groups("sales"), r).getErrorCode());
		assertArrayEquals(new String[] { "sales" }, s_blender.GetDocGroupList("/reports/G1", null, r).getStringArray());
		// The second user's only group.
		assertArrayEquals(new String[] { "sales" }, s_blender.GetUserGroupList(r).getStringArray());
		// Every repository group, here in alphabetical order; in process a plain null serves as
		// the Request.
		assertArrayEquals(new String[] { "admins", "sales" }, s_blender.GroupRetrieve(null, r).getStringArray1());
		assertTrue(s_blender.CheckUser("ann", "admins", null, r).getBooleanValue());
		assertFalse(s_blender.CheckUser("bob", "admins", null, r).getBooleanValue());
		// In process the result is a BlenderCategoryInfo array and can be cast whole.
		BlenderCategoryInfo[] found = (BlenderCategoryInfo[]) s_blender.GetDocument("G1", r).getObjectArray();
		assertEquals(id, found[0].m_id);
		s_blender.DisConnect(r);
	}
}
