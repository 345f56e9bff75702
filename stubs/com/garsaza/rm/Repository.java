package com.garsaza.rm;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.Arrays;
import java.util.Properties;
import java.util.UUID;
import java.util.Vector;

// A stand-in for the repository library's repository. Everything lives in the folder named by
// the system property com.garsaza.rm.dir (default: rm-repository under the working directory):
//   users                        one line per user, name:password:group1,group2 (# starts a comment)
//   objects/<id>.properties      one category or document (keys: see BaseObject); the root
//                                category is objects/root.properties, made on first use with no
//                                owner or group and permissions 111111111
//   objects/<id>.content         the content of a document, copied from the file it was loaded from
//   messages.log                 lines written by Session.writeMessage
// Every call reads the files anew, so sessions see each other's changes and a restart loses nothing.

public class Repository {
	static final String ROOT = "root";
	private static final Object s_lock = new Object();
	private Session m_session;
	private File m_objects;

	Repository(Session session) throws ReportMartException {
		m_session = session;
		m_objects = new File(folder(), "objects");
		synchronized (s_lock) {
			m_objects.mkdirs();
			if (load(ROOT) == null) {
				Properties p = new Properties();
				p.setProperty("type", ObjectType.CATEGORY);
				p.setProperty("name", "Root");
				p.setProperty("permissions", "111111111");
				write(ROOT, p);
			}
		}
	}

	static File folder() {
		return new File(System.getProperty("com.garsaza.rm.dir", "rm-repository"));
	}

	// Each user as { name, password, group names separated by commas }.
	static String[][] users() throws ReportMartException {
		File file = new File(folder(), "users");
		try {
			Vector users = new Vector();
			// java.io, not java.nio: Blender stops this thread, and NIO's per-thread buffers
			// must not be freed by a stopped thread
			BufferedReader reader = new BufferedReader(new FileReader(file));
			for (String line = reader.readLine(); line != null; line = reader.readLine()) {
				line = line.trim();
				int i = line.indexOf(':');
				int j = line.lastIndexOf(':');
				if (!line.startsWith("#") && i > 0 && j > i)
					users.addElement(new String[] { line.substring(0, i), line.substring(i + 1, j), line.substring(j + 1) });
			}
			reader.close();
			return (String[][]) users.toArray(new String[0][]);
		} catch (IOException e) {
			throw new ReportMartException("Cannot read the users file " + file + ": " + e);
		}
	}

	static String[] groups(String list) {
		list = list.trim();
		return list.length() == 0 ? new String[0] : list.split("\\s*,\\s*");
	}

	public User getUser(String name) throws ReportMartException {
		String[][] users = users();
		for (int i = 0; i < users.length; i++)
			if (users[i][0].equals(name))
				return new User(name, groups(users[i][2]));
		throw new ReportMartException("No user " + name);
	}

	public Group getGroup(String name) throws ReportMartException {
		String[][] users = users();
		for (int i = 0; i < users.length; i++)
			if (Arrays.asList(groups(users[i][2])).contains(name))
				return new Group(name);
		throw new ReportMartException("No group " + name);
	}

	public Category getCategory(String path) throws ReportMartException {
		BaseObject o = getObjectByPath(path);
		if (!(o instanceof Category))
			throw new ReportMartException(path + " is not a category");
		return (Category) o;
	}

	public Query getQuery() {
		return new Query();
	}

	public RMBase getObjectByID(ObjectID id) throws ReportMartException {
		return load(id.toString());
	}

	// Empty parts of the path are skipped, so "/a//b" is "/a/b" and "/" is the root.
	public BaseObject getObjectByPath(String path) throws ReportMartException {
		BaseObject o = load(ROOT);
		String[] names = String.valueOf(path).split("/");
		for (int i = 0; i < names.length; i++) {
			if (names[i].length() == 0)
				continue;
			QueryVector qv = children(o.m_id.toString());
			o = null;
			for (int j = 0; o == null && j < qv.size(); j++)
				if (names[i].equals(((BaseObject) qv.elementAt(j)).getName()))
					o = (BaseObject) qv.elementAt(j);
			if (o == null)
				throw new ReportMartException("No object at " + path);
		}
		return o;
	}

	public BaseObject getObjectByPathAndType(String path, ObjectType type) throws ReportMartException {
		BaseObject o = getObjectByPath(path);
		if (!type.m_name.equals(o.getObjectType().m_name))
			throw new ReportMartException("No " + type.m_name + " at " + path);
		return o;
	}

	// A new document takes the category's group and permissions, and the session's account as owner.
	public DataObject loadDataObject(String parentPath, String name, ObjectType type, String localFile)
			throws ReportMartException {
		Category parent = getCategory(parentPath);
		String id = UUID.randomUUID().toString();
		Properties p = new Properties();
		p.setProperty("type", type.m_name);
		p.setProperty("name", name);
		p.setProperty("parent", parent.m_id.toString());
		p.setProperty("owner", m_session.m_account);
		p.setProperty("group", parent.m_props.getProperty("group", ""));
		p.setProperty("permissions", parent.m_props.getProperty("permissions", ""));
		p.setProperty("file", new File(localFile).getName());
		try {
			Files.copy(new File(localFile).toPath(), file(id, ".content").toPath());
		} catch (IOException e) {
			throw new ReportMartException("Cannot load " + localFile + ": " + e);
		}
		write(id, p);
		return (DataObject) load(id);
	}

	public void removeObjectByID(ObjectID id) throws ReportMartException {
		synchronized (s_lock) {
			BaseObject o = load(id.toString());
			if (o == null)
				throw new ReportMartException("No object " + id);
			if (o instanceof Category && ((Category) o).getChildren().size() > 0)
				throw new ReportMartException("Category " + o.getName() + " is not empty");
			file(id.toString(), ".content").delete();
			file(id.toString(), ".properties").delete();
		}
	}

	QueryVector children(String id) throws ReportMartException {
		QueryVector qv = new QueryVector();
		String[] names = m_objects.list();
		Arrays.sort(names);
		for (int i = 0; i < names.length; i++) {
			BaseObject o = names[i].endsWith(".properties") ? load(names[i].substring(0, names[i].length() - 11)) : null;
			if (o != null && id.equals(o.m_props.getProperty("parent")))
				qv.addElement(o);
		}
		return qv;
	}

	// Writes name, description and custom properties; the parent stays as stored (see move).
	void update(BaseObject o) throws ReportMartException {
		synchronized (s_lock) {
			BaseObject stored = load(o.m_id.toString());
			if (stored == null)
				throw new ReportMartException("No object " + o.m_id);
			String parent = stored.m_props.getProperty("parent");
			if (parent != null)
				o.m_props.setProperty("parent", parent);
			write(o.m_id.toString(), o.m_props);
		}
	}

	void move(BaseObject o, Category category) throws ReportMartException {
		synchronized (s_lock) {
			BaseObject stored = load(o.m_id.toString());
			if (stored == null)
				throw new ReportMartException("No object " + o.m_id);
			stored.m_props.setProperty("parent", category.m_id.toString());
			write(o.m_id.toString(), stored.m_props);
			o.m_props.setProperty("parent", category.m_id.toString());
		}
	}

	private File file(String id, String ext) {
		return new File(m_objects, id + ext);
	}

	private BaseObject load(String id) throws ReportMartException {
		File f = file(id, ".properties");
		if (id == null || id.indexOf('/') >= 0 || id.indexOf(File.separatorChar) >= 0 || !f.exists())
			return null;
		BaseObject o = null;
		try {
			Properties p = new Properties();
			InputStream in = new FileInputStream(f);
			try {
				p.load(in);
			} finally {
				in.close();
			}
			o = ObjectType.CATEGORY.equals(p.getProperty("type")) ? new Category() : new DataObject();
			o.m_props = p;
		} catch (IOException e) {
			throw new ReportMartException("Cannot read " + f + ": " + e);
		}
		o.m_id = new ObjectID(id);
		o.m_repository = this;
		return o;
	}

	private void write(String id, Properties p) throws ReportMartException {
		File tmp = file(id, ".tmp");
		try {
			OutputStream out = new FileOutputStream(tmp);
			try {
				p.store(out, null);
			} finally {
				out.close();
			}
			Files.move(tmp.toPath(), file(id, ".properties").toPath(), StandardCopyOption.REPLACE_EXISTING,
					StandardCopyOption.ATOMIC_MOVE);
		} catch (IOException e) {
			throw new ReportMartException("Cannot write " + file(id, ".properties") + ": " + e);
		}
	}
}
