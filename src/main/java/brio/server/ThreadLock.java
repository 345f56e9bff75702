/*
 * Passes requests from a client-facing thread to a worker thread that owns a repository session,
 * runs the requested operation and hands the outcome back. The two threads meet at two slots,
 * ACTION and RESULT, each made of a flag and a monitor object. DoAction fills the ACTION slot and
 * then waits on RESULT. Action waits on ACTION, connects when needed, dispatches on the action
 * code and always fills RESULT. Request parameters travel in the shared m_currentaction and
 * outcomes in the shared m_result. Successful register, update, replace, remove, move and
 * group-list changes are copied into a list that a later commit request finalizes or a rollback
 * request undoes in reverse order.
 */
package brio.server;

import com.garsaza.rm.BaseObject;
import com.garsaza.rm.Category;
import com.garsaza.rm.DataObject;
import com.garsaza.rm.Group;
import com.garsaza.rm.ObjectID;
import com.garsaza.rm.ObjectType;
import com.garsaza.rm.Permissions;
import com.garsaza.rm.QueryVector;
import com.garsaza.rm.ReportMartException;
import com.garsaza.rm.Repository;
import com.garsaza.rm.Session;
import com.garsaza.rm.SessionFactory;
import com.garsaza.rm.UnknownReportMartException;
import com.garsaza.rm.UserValidationException;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.net.URLEncoder;
import java.util.Enumeration;
import java.util.Properties;
import java.util.Vector;

// This class uses lock objects to control the flow between the thread that
// sets up the connection and executes the ReportMart actions and the thread
// that accepts the client requests. This class also manages the 2-phase
// commit actions for 'transaction' requests.
// This class triggers the actual ReportMart actions when a client request is
// received.

class ThreadLock {
	/**
	 * One Result object reused by every request: ClearResult resets it at the start of each
	 * Action, and the operations write into it rather than creating a new one.
	 */
	public Result m_result;
	public String m_ErrorMsg;
	/**
	 * Connection credentials read by Connect; a null host makes Connect use the two-argument
	 * factory call.
	 */
	public String m_account;
	public String m_password;
	public String m_rmhostAddress;
	public int m_port;
	/**
	 * Action codes stored in m_currentaction.m_action by Put and switched on in Action; RM_COMMIT
	 * and RM_ROLLBACK end a transaction built from earlier requests.
	 */
	public static final int RM_CONNECT = 0;
	public static final int RM_DISCONNECT = 1;
	public static final int RM_LIST_ALL_DOCUMENT = 2;
	public static final int RM_REGISTER_DOCUMENT = 3;
	public static final int RM_UPDATE_DOCUMENT = 4;
	public static final int RM_REPLACE_DOCUMENT = 5;
	public static final int RM_REMOVE_DOCUMENT = 6;
	public static final int RM_LIST_ALL_CATEGORY = 7;
	public static final int RM_GET_DOC_GROUPLIST = 8;
	public static final int RM_UPDATE_DOC_GROUPLIST = 9;
	public static final int RM_MOVE_DOCUMENT = 10;
	public static final int RM_GET_DOCUMENT = 11;
	public static final int RM_GET_USER_GROUPLIST = 12;
	public static final int RM_COMMIT = 13;
	public static final int RM_ROLLBACK = 14;
	public static final int RM_CHECKUSER = 15;
	public static final int RM_GROUPRETRIEVE = 16;
	/**
	 * Indexes into m_flag and m_LockObject, one slot for each direction of the handshake.
	 */
	public static final int ACTION = 0;
	public static final int RESULT = 1;
	/**
	 * Value that m_lifetime is reset to by the constructors and by each ClearResult; this class
	 * only ever resets it.
	 */
	private static final int MaxLifeTime = 2;

	/**
	 * A non-null session is what IsConnected treats as connected; Connect sets it and disconnect
	 * clears it.
	 */
	public Session m_Session;
	public Repository m_Repository;


	/**
	 * m_flag[type] true means the slot holds an item that Get has not yet taken; it is read and
	 * written only while holding m_LockObject[type].
	 */
	public boolean[] m_flag;
	public Object[] m_LockObject;
	/**
	 * Carries the parameters of the current request in and some outputs back (group list, object
	 * id, updated data object); Put also stores the action code here.
	 */
	ReportMartAction m_currentaction;
	/**
	 * Copies of traced actions, in the order they ran, waiting for Commit or Rollback.
	 */
	private Vector m_actionlist;
	public int m_lifetime;

	/**
	 * Prefix of the group properties sys_group_0, sys_group_1 and so on, numbered without gaps
	 * from 0, because getODSProperties stops at the first missing index.
	 */
	private static final String GroupKey = "sys_group_";
	private static final String Sys_ODS_URL = "sys_ods_url";

	/**
	 * Leaves the account and host null, so a connection made later uses the two-argument factory
	 * call with a null account.
	 */
	public ThreadLock() {
		m_Session = null;
		m_Repository = null;
		m_result = null;
		m_ErrorMsg = null;
		m_account = null;
		m_password = null;
		m_rmhostAddress = null;
		m_port = 0;
		m_flag = null;
		m_LockObject = null;
		m_currentaction = null;
		m_actionlist = null;
		m_lifetime = MaxLifeTime;
		initialize();
	}

	/**
	 * Only stores the credentials; the session is opened later by RM_CONNECT or by TestConnection
	 * on the first other action.
	 */
	public ThreadLock(String account, String pwd, String rmhost, int port) {
		m_Session = null;
		m_Repository = null;
		m_result = null;
		m_ErrorMsg = null;
		m_account = account;
		m_password = pwd;
		m_rmhostAddress = rmhost;
		m_port = port;
		m_flag = null;
		m_LockObject = null;
		m_currentaction = null;
		m_actionlist = null;
		m_lifetime = MaxLifeTime;
		initialize();
	}

	// This method is called to setup the database connection for the specified
	// user and also triggers the required ReportMart action.

	public boolean Action() {
		// Returned as true only for RM_DISCONNECT, so the caller can stop its loop.
		boolean termflag = false;
		// Blocks until DoAction has filled the ACTION slot, then empties the slot and returns the
		// action code.
		int action = Get(ACTION);
		ClearResult();
		try {
			// If the library classes cannot be loaded, the error is still posted to RESULT so that
			// the thread waiting in DoAction is released.
			Class.forName("com.garsaza.rm.SessionFactory");
		} catch (ClassNotFoundException e) {
			SetResultError(ErrorCode.SERVER_REPORTMART_CLASS_NOT_FOUND_ERROR,"ONE/Integrator classes not found. Please check your jre classpath of ODS.");
			Put(-1, RESULT);
			return termflag;
		}

		// Every other action needs a session; TestConnection connects on demand, and on failure
		// Connect_thread has already written the error into m_result.
		if ((action != RM_CONNECT) && (action != RM_DISCONNECT)) {
			if (!TestConnection()) {
				Put(-1, RESULT);
				return termflag;
			}
		}

		try {
			switch (action) {
			case RM_CONNECT:
				// Connect_thread also writes an error message into m_result on failure; here its
				// return value overwrites the error code.
				m_result.setErrorCode(Connect_thread());
				break;
			case RM_REGISTER_DOCUMENT:
				// Registration is traced only when the code is 0, because a duplicate name or a
				// temp-file failure is reported through m_result without throwing; in the other
				// cases an exception skips TraceAction.
				RegisterDocument(m_currentaction);
				if (m_result.getErrorCode() == 0)
					TraceAction();
				break;
			case RM_UPDATE_DOCUMENT:
				UpdateDocument();
				TraceAction();
				break;
			case RM_REPLACE_DOCUMENT:
				ReplaceDocument();
				TraceAction();
				break;
			case RM_REMOVE_DOCUMENT:
				RemoveDocument();
				TraceAction();
				break;
			case RM_LIST_ALL_DOCUMENT:
				ListAllDocuments(false);
				break;
			case RM_LIST_ALL_CATEGORY:
				ListAllDocuments(true);
				break;
			case RM_GET_DOC_GROUPLIST:
				GetDocGroupList();
				break;
			case RM_UPDATE_DOC_GROUPLIST:
				UpdateDocGroupList();
				TraceAction();
				break;
			case RM_MOVE_DOCUMENT:
				MoveDocument();
				TraceAction();
				break;
			case RM_GET_DOCUMENT:
				GetDocument();
				break;
			case RM_GET_USER_GROUPLIST:
				GetUserGroupList();
				break;
			// Commit and Rollback work on actions traced by earlier requests, not on
			// m_currentaction.
			case RM_COMMIT:
				Commit();
				break;
			case RM_ROLLBACK:
				Rollback();
				break;
			case RM_CHECKUSER:
				CheckUser(m_currentaction);
				break;
			case RM_GROUPRETRIEVE:
				GroupRetrieve();
				break;
			case RM_DISCONNECT:
				// The disconnect also clears the credentials, so a later RM_CONNECT needs them set
				// again.
				termflag = true;
				DisConnect();
				break;
			}
		} catch (ReportMartException e) {
			SetResultError(ErrorCode.SERVER_REPORTMART_ERROR, e.getMessage());
		} catch (Exception e) {
			SetResultError(ErrorCode.SERVER_REPORTMART_ERROR, e.getMessage());
		}
		// Every return path of this method posts RESULT, including after an error.
		Put(-1, RESULT);
		return termflag;
	}

	// Sets the boolean result to whether the specified user is a member of the
	// specified group.

	public Result CheckUser(ReportMartAction action) throws ReportMartException {
		// A failing lookup throws, and Action then reports SERVER_REPORTMART_ERROR with the
		// message.
		Group g = m_Repository.getGroup(action.m_group);
		com.garsaza.rm.User u = m_Repository.getUser(action.m_user);

		if (u.isMemberOf(g)) {
			m_result.setBooleanValue(true);
		} else {
			m_result.setBooleanValue(false);
		}
		return m_result;
	}

	/**
	 * Grants write access in this order: world write; group write where the connected account
	 * belongs to the category's group; owner write where the account name equals the owner. Any
	 * library exception is logged and counts as not writable.
	 */
	private boolean CheckWritePerm(Category category) {
		try {
			Permissions per = category.getPermissions();

			if (per.hasWorldWritePermission()) {
				return true;
			}

			com.garsaza.rm.User user = m_Repository.getUser(m_account);

			if (per.hasGroupWritePermission()) {

				if (user.isMemberOf(category.getGroup()))

					return true;
			}

			if (per.hasOwnerWritePermission()) {
				if (user.getName().equals(
						category.getOwner()))
					return true;
			}
		} catch (Exception ze) {
			Log.logStandardMessage("program Error: " + ze.getMessage());
		}
		return false;
	}

	// Clears the result of the previous request.

	public void ClearResult() {
		// m_result is null only after clean(); the lifetime is reset even then.
		if (m_result != null) {
			m_result.setErrorCode(ErrorCode.SERVER_SUCCESS);
			m_result.setBooleanValue(false);
			m_result.setStringValue(null);
			m_result.setStringArray(null);
			m_result.setObjectArray(null);
		}
		m_lifetime = MaxLifeTime;
	}

	/**
	 * Commits in execution order and empties the list only after all succeed; if one throws, the
	 * list is kept and Action reports the error.
	 */
	private void Commit() throws ReportMartException, Exception {
		for (int i = 0; i < m_actionlist.size(); i++) {
			ReportMartAction action = (ReportMartAction) m_actionlist
					.elementAt(i);
			action.commit();
		}
		m_actionlist.removeAllElements();
	}

	// This method is called for connection to a database.

	private void Connect() throws UserValidationException,
			UnknownReportMartException, ReportMartException {
		// Uses the host and port when a host was given, otherwise the two-argument call; the
		// counter is shared by all instances and guarded by the class lock, and disconnect
		// decrements it.
		if (m_rmhostAddress != null)
			m_Session = SessionFactory.getInstance(m_account, m_password,
					m_rmhostAddress, m_port);
		else
			m_Session = SessionFactory.getInstance(m_account, m_password);
		synchronized (ThreadLock.class) {
			++counter;
		}

		Log.logStandardMessage("Connect, counter: " + counter);

		// The repository is taken from the new session, so it is replaced on every reconnect.
		m_Repository = m_Session.getRepository();
	}

	/**
	 * Sessions opened minus sessions closed, across all instances; used only for logging.
	 */
	private static int counter = 0;

	/**
	 * Makes up to three attempts, each first closing any old session. Code 1008, version mismatch
	 * and class-not-found end the loop at once. For example, two library errors followed by a
	 * success return 0 on the third pass; three library errors return SERVER_REPORTMART_ERROR,
	 * with the last message left in m_result.
	 */
	private int Connect_thread() {
		int trycount = 3;
		int res_errorcode = 0;
		do {

			String err_string;
			// disconnect() returns at once when there is no session, so the first attempt needs no
			// check.
			try {
				// clean up old connection, if exists
				disconnect();

				Connect();
				return 0;
			} catch (UnknownReportMartException re) {

				SetResultError(ErrorCode.SERVER_UNKNOWN_REPORTMART_ERROR,
						"Unable to connect to specified host- "
								+ re.getMessage());
				re.printStackTrace();
				Log.logStandardMessage("Unknown Brio.Portal error received="
						+ re.getMessage());
				res_errorcode = ErrorCode.SERVER_UNKNOWN_REPORTMART_ERROR;
			} catch (UserValidationException ue) {
				// 1008 is the code that this method returns for validation failures and that the
				// loop condition treats as final.
				SetResultError(1008, "Invalid account or password- "
						+ ue.getMessage());
				Log.logStandardMessage("UserValidationException="
						+ ue.getMessage());
				res_errorcode = 1008;
			} catch (ReportMartException re) {
				err_string = "Brio.Portal error received ("
						+ Integer.toString(re.getCode()) + ") "
						+ re.getMessage();
				res_errorcode = ErrorCode.SERVER_REPORTMART_ERROR;
				SetResultError(ErrorCode.SERVER_REPORTMART_ERROR, err_string);
				Log.logStandardMessage("Brio.Portal error received ="
						+ re.getMessage());
			} catch (Exception e) {
				res_errorcode = ErrorCode.SERVER_REPORTMART_ERROR;
				SetResultError(ErrorCode.SERVER_REPORTMART_ERROR, e.getMessage());
			}
		} while ((--trycount) > 0 && res_errorcode != 0
				&& res_errorcode != 1008 && res_errorcode != ErrorCode.SERVER_REPORTMART_VERSION_MISMATCH_ERROR
				&& res_errorcode != ErrorCode.SERVER_REPORTMART_CLASS_NOT_FOUND_ERROR);

		return res_errorcode;
	}

	/**
	 * Prints a subtree depth-first to standard output: children one tab deeper, then siblings at
	 * the same level.
	 */
	private void DebugTree(int level, BlenderCategoryInfo blenderinfo) {

		for (int i = 0; i < level; i++) {
			System.out.print("\t");
		}

		System.out.print(blenderinfo.m_Name + " writeable:"
				+ blenderinfo.m_writeable + " " + blenderinfo.m_type + " "
				+ blenderinfo.m_description + " " + blenderinfo.m_permission);

		BlenderCategoryInfo child = blenderinfo.m_firstChild;
		if (child != null) {
			DebugTree(level + 1, child);
		}
		BlenderCategoryInfo sibling = blenderinfo.m_nextSibling;

		if (sibling != null) {
			DebugTree(level, sibling);
		}
	}

	// Disconnect the user and reset all the cached variables.

	private void DisConnect() {
		// Closes the session through disconnect() and then forgets the credentials and host.
		disconnect();
		m_account = null;
		m_password = null;
		m_rmhostAddress = null;
		m_port = 0;
		return;
	}

	// This method is called to trigger a particular action.

	public void DoAction(int action) {
		// The caller must fill m_currentaction before calling, because the worker reads it after
		// Get. Put waits while an earlier action has not been taken, and the call returns only
		// after the worker posts RESULT, when m_result holds the outcome.
		Put(action, ACTION);
		Get(RESULT);
	}

	/**
	 * RemoveDocument calls this before deleting, so the document's groups stay on the action for a
	 * later rollback. Because getODSProperties returns only the URL and consecutive group keys,
	 * indices 0 to size-1 all exist.
	 */
	private void ExtractDocGroupList(DataObject dataobj) throws ReportMartException, Exception {
		Properties properties = getODSProperties(dataobj);
		m_currentaction.m_grouplist = null;
		// One entry is subtracted for sys_ods_url when it is present. For example, a URL plus
		// sys_group_0 to sys_group_2 gives 4 entries and an array of 3.
		int size = properties.size();
		if (properties.containsKey(Sys_ODS_URL))
			size--;
		m_currentaction.m_grouplist = new String[size];
		for (int i = 0; i < size; i++) {
			m_currentaction.m_grouplist[i] = properties.getProperty(GroupKey
					+ Integer.toString(i));
		}
	}

	// This method generates a dummy ODS redirection file, which is used as the
	// source to the register document.

	private String GenDummyBqiFile(String srcfile) {

		// Takes the base name between the last separator and the last dot, so "/a/b/report.bqy"
		// gives "<temp dir>/report.bqi", and "odsrep.bqi" gives "<temp dir>/odsrep.bqi". With no
		// separator the name starts at index 0; with no dot it runs to the end.
		int i = srcfile.lastIndexOf(File.separator);
		int j = srcfile.lastIndexOf(".");
		if (j < 0) {
			j = srcfile.length();
		}

		String tempfile = SystemEnvironment.getTempFileDirectory()
				+ File.separator + srcfile.substring(i + 1, j) + ".bqi";

		try {
			// Opening in "rw" mode creates the file if it is absent; an existing file is kept as
			// it is. Any failure returns null.
			RandomAccessFile f = new RandomAccessFile(tempfile, "rw");
			f.close();
		} catch (Exception e) {
			return null;
		}
		return tempfile;
	}

	// This method generates a URL for the ODS redirection file.

	private String GenURL(String name) {
		// Builds getDocument request URL on the ODS URL, with the URL-encoded unique id display
		// string from DocumentIdentifier for the given name.
		DocumentIdentifier docid = new DocumentIdentifier(name);

		return SystemEnvironment.getODSURL()
				+ "?Method=getDocument&Docname="
				+ URLEncoder.encode(docid.getUniqueIDDisplayString());
	}

	/**
	 * Waits in a loop while the slot is empty and keeps waiting after interrupts. It then clears
	 * the flag and notifies, so that a Put blocked on a full slot can go on. It returns the
	 * current action code for either slot; DoAction ignores it for RESULT.
	 */
	private int Get(int type) {
		synchronized (m_LockObject[type]) {
			while (m_flag[type] != true) {
				try {
					m_LockObject[type].wait();
				} catch (InterruptedException e) {
				}
			}
			int action = m_currentaction.m_action;
			m_flag[type] = false;
			m_LockObject[type].notify();
			return action;
		}
	}

	/**
	 * The object id takes precedence over the path; if the object found is not a DataObject, the
	 * cast throws and Action reports the error.
	 */
	private DataObject GetDataObject() throws ReportMartException {
		DataObject dataobj;
		if (m_currentaction.m_rmid != null) {
			dataobj = (DataObject) m_Repository
					.getObjectByID(new ObjectID(m_currentaction.m_rmid));
		} else {
			dataobj = (DataObject) m_Repository
					.getObjectByPath(m_currentaction.m_rmpath);
		}
		return dataobj;

	}

	private void GetDataObjectValue(BlenderCategoryInfo blendercategoryinfo,
			DataObject data_object) throws ReportMartException
	{
		// type 1 marks a document entry
		blendercategoryinfo.m_type = 1;
		blendercategoryinfo.m_Name = data_object.getName();
		blendercategoryinfo.m_id = data_object.getObjectID()
				.toString();
		blendercategoryinfo.m_description = data_object
				.getDescription();

		Permissions per = data_object.getPermissions();
		// Stored as the nine-character string built by GetPermission.
		blendercategoryinfo.m_permission = GetPermission(per);
	}

	/**
	 * The group array is left on m_currentaction as well as put into the result.
	 */
	private Result GetDocGroupList() throws ReportMartException, Exception {
		DataObject dataobj = GetDataObject();
		ExtractDocGroupList(dataobj);

		m_result.setStringArray(m_currentaction.m_grouplist);
		return m_result;
	}

	/**
	 * Searches by name from the root for objects of this type. The first match carrying any ODS
	 * property becomes a one-element result array; with no such match the object array is set to
	 * null. Each object examined is written as XML to standard output.
	 */
	private Result GetDocument() throws ReportMartException, Exception {
		Category cat = m_Repository.getCategory("/");

		QueryVector qv = m_Repository.getQuery().nameSearch(cat,
				m_currentaction.m_name, ObjectType.getBrio(m_Session), false,
				false);

		BlenderCategoryInfo blendercategoryinfo[] = null;

		for (int i = 0; i < qv.size(); i++) {

			DataObject dataobj = (DataObject) qv.elementAt(i);

			dataobj.toXML(System.out);

			dataobj.getPermissions();
			Properties properties = getODSProperties(dataobj);
			if (!properties.isEmpty()) {
				blendercategoryinfo = new BlenderCategoryInfo[1];
				blendercategoryinfo[0] = new BlenderCategoryInfo();
				GetDataObjectValue(blendercategoryinfo[0], dataobj);
				break;
			}

		}
		m_result.setObjectArray(blendercategoryinfo);
		return m_result;
	}

	/**
	 * Owner, group and world read/write/execute flags, in that order, as '1' or '0'; for example
	 * owner read and write with group read only gives "110100000".
	 */
	private String GetPermission(Permissions per) throws ReportMartException {
		char nineper[] = { '0', '0', '0', '0', '0', '0', '0', '0', '0', };
		if (per.hasOwnerReadPermission()) {
			nineper[0] = '1';
		}
		if (per.hasOwnerWritePermission()) {
			nineper[1] = '1';
		}
		if (per.hasOwnerExecutePermission()) {
			nineper[2] = '1';
		}
		if (per.hasGroupReadPermission()) {
			nineper[3] = '1';
		}
		if (per.hasGroupWritePermission()) {
			nineper[4] = '1';
		}
		if (per.hasGroupExecutePermission()) {
			nineper[5] = '1';
		}
		if (per.hasWorldReadPermission()) {
			nineper[6] = '1';
		}
		if (per.hasWorldWritePermission()) {
			nineper[7] = '1';
		}
		if (per.hasWorldExecutePermission()) {
			nineper[8] = '1';
		}
		return new String(nineper);
	}

	/**
	 * Names of the connected account's groups, in the order the query returns them.
	 */
	private Result GetUserGroupList() throws ReportMartException, Exception {
		com.garsaza.rm.User user = m_Repository.getUser(m_account);
		QueryVector qv = user.getGroups();
		int size = qv.size();
		m_currentaction.m_grouplist = null;
		m_currentaction.m_grouplist = new String[size];
		for (int i = 0; i < size; i++) {
			Group group = (Group) qv.elementAt(i);
			m_currentaction.m_grouplist[i] = group.getName();
		}
		m_result.setStringArray(m_currentaction.m_grouplist);
		return m_result;
	}

	/**
	 * Returns all repository group names through setStringArray1, with the count in the ulong
	 * slot; groupsize always equals i here.
	 */
	public Result GroupRetrieve() throws ReportMartException {

		QueryVector qv = m_Repository.getQuery().getGroups();

		int size = qv.size();
		String all_groups[] = new String[size];
		int groupsize = 0;

		int i;
		for (i = 0; i < size; i++) {
			Group gup = (Group) qv.elementAt(i);
			all_groups[groupsize++] = gup.getName();

		}

		m_result.setStringArray1(all_groups);
		m_result.setUlongValue(size);
		return m_result;

	}

	/**
	 * Checks only that a session reference is held, not that the session still works.
	 */
	private boolean IsConnected() {
		if (m_Session != null) {
			return true;
		}
		return false;
	}

	/**
	 * True when no child is a category, so a category holding only documents, or nothing, counts
	 * as a leaf.
	 */
	private boolean IsLeafCategory(Category category)
			throws ReportMartException {
		QueryVector qv = category.getChildren();
		for (int i = 0; i < qv.size(); i++) {
			BaseObject baseobject = (BaseObject) qv.elementAt(i);
			if (baseobject instanceof Category) {
				return false;
			}
		}
		return true;
	}

	// This method lists the contents of the repository starting at the root
	// category.

	private Result ListAllDocuments(boolean category) throws ReportMartException,
			Exception {

		// The flag goes to TraceTree as TraceOnlyWriteableItems: RM_LIST_ALL_CATEGORY passes true
		// for writable categories only, RM_LIST_ALL_DOCUMENT passes false for all categories plus
		// documents with ODS properties. Both give a one-element array holding the root node.
		Category root_category = null;

		root_category = m_Repository.getCategory("/");

		BlenderCategoryInfo[] blenderinfo;
		if (category) {
			blenderinfo = new BlenderCategoryInfo[1];
			blenderinfo[0] = new BlenderCategoryInfo();
			TraceTree(root_category, blenderinfo[0], category);
		} else {
			blenderinfo = new BlenderCategoryInfo[1];
			blenderinfo[0] = new BlenderCategoryInfo();
			TraceTree(root_category, blenderinfo[0], category);
		}

		m_result.setObjectArray(blenderinfo);

		return m_result;
	}

	private Result MoveDocument() throws ReportMartException, Exception {

		// The no-argument form serves requests; Rollback calls the other form with a traced
		// action.
		return MoveDocument(m_currentaction);
	}

	private Result MoveDocument(ReportMartAction action)
			throws ReportMartException, Exception {

		// m_rmcategoryid names the target category; a null lookup is reported as
		// SERVER_REPORTMART_ERROR without moving anything.
		Category category = (Category) m_Repository.getObjectByID(new ObjectID(
				action.m_rmcategoryid));
		if (category == null) {
			m_result.setErrorCode(ErrorCode.SERVER_REPORTMART_ERROR);
			return m_result;
		}

		DataObject dataobj = (DataObject) m_Repository.getObjectByID(new ObjectID(
				action.m_rmid));
		// need to set rmcategoryid for rollback reference
		action.m_rmcategoryid = dataobj
				.getParentCategory().getObjectID().toString();
		// Because the old parent is written to the action before the move, the traced copy can
		// later move the document back; for example, moving from category A to B leaves A in
		// m_rmcategoryid.
		dataobj.move(category);

		return m_result;
	}

	/**
	 * Indents by two spaces per level on standard output.
	 */
	private void Print(int level) {
		for (int i = 0; i < level; i++) {
			System.out.print("  ");
		}
	}

	/**
	 * Waits in a loop while the slot is still full, then marks it full and wakes the waiting Get.
	 * Only the ACTION slot stores the item, in m_currentaction.m_action; for RESULT the item is
	 * ignored.
	 */
	private void Put(int item, int type) {
		synchronized (m_LockObject[type]) {
			while (m_flag[type] == true) {
				try {
					m_LockObject[type].wait();
				} catch (InterruptedException e) {
				}
			}
			if (type == ACTION) {
				m_currentaction.m_action = item;
			}
			m_flag[type] = true;
			m_LockObject[type].notify();
			return;
		}
	}

	/**
	 * Serves both new registrations and the rollback of a removal; in the rollback case m_rmid
	 * holds the parent category id and m_srcfile holds the client file name without its extension.
	 */
	private Result RegisterDocument(ReportMartAction action) throws ReportMartException, Exception {
		Log.logDebugMessage("RegisterDocument");
		String tempfile = null;
		if (action.m_srcfile == null) {
			tempfile = GenDummyBqiFile("odsrep.bqi");
		} else {
			tempfile = GenDummyBqiFile(action.m_srcfile);
		}
		// Without a temp file there is nothing to upload, so the request ends with
		// SERVER_DUMMYFILE_GENERATION_ERROR.
		if (tempfile == null) {
			SetResultError(ErrorCode.SERVER_DUMMYFILE_GENERATION_ERROR,
					"Server failed to create an ODS redirection file.");
			return m_result;
		}

		ObjectType objecttype = ObjectType.getBrio(m_Session);
		// A given id names the parent category, and its path replaces m_rmpath.
		if (action.m_rmid != null) {
			action.m_rmpath = ((BaseObject) m_Repository.getObjectByID(new ObjectID(
					action.m_rmid))).getPath();

		}

		try {
			objecttype = ObjectType.getBrio(m_Session);
			// A successful lookup means a document of this type already exists at that path and
			// name; a not-found lookup throws, and the catch below does the registration.
			m_Repository.getObjectByPathAndType(action.m_rmpath + "/"
					+ action.m_name, objecttype);
			SetResultError(ErrorCode.SERVER_INVALID_DOCUMENT_NAME,"A BrioQuery document with this name already exists in BrioONE. Please choose a different name");
			return m_result;
		} catch (ReportMartException e) {
			// The empty temp file is loaded as the content of the new document; the real source is
			// reached through the ODS URL set below.
			DataObject dataobj = m_Repository.loadDataObject(action.m_rmpath,
					action.m_name, objecttype, tempfile);

			setDescription(dataobj, action);

			Properties properties = new Properties();
			if ((action.m_grouplist) != null) {
				setGroupList(properties, action.m_grouplist);
			} else {
				Log.logDebugMessage("action.m_grouplist == null");
			}

			if (action.m_srcfile != null) {
				// The URL is built from the source file name when one is given, otherwise from the
				// document name.
				properties.put(Sys_ODS_URL, GenURL(action.m_srcfile));
			} else {
				properties.put(Sys_ODS_URL, GenURL(action.m_name));
			}

			dataobj.setCustomProperties(properties);

			// re-set the name before calling update()
			dataobj.setName(dataobj.getName());

			dataobj.update();

			// The id of the new document replaces the parent id on the action, so the traced copy
			// lets Rollback remove it by id.
			action.m_rmid = dataobj.getObjectID().toString();
			m_result.setStringValue(action.m_rmid);

			// The temp file was only the upload source and is deleted after the update.
			File fd = new File(tempfile);
			fd.delete();
			Log.logDebugMessage("registerdoc finish");
			return m_result;
		}
	}

	private Result RemoveDocument() throws ReportMartException, Exception {
		DataObject dataobj = null;
		// A path used here must be the document's full path, unlike ReplaceDocument, which appends
		// the name.
		if (m_currentaction.m_rmid != null) {
			dataobj = (DataObject) m_Repository.getObjectByID(new ObjectID(
					m_currentaction.m_rmid));
		} else {
			dataobj = (DataObject) m_Repository
					.getObjectByPath(m_currentaction.m_rmpath);
		}
		// keep parent id, file name without its extension (the document id that GenURL takes),
		// description and name for a later rollback
		m_currentaction.m_rmid = dataobj.getParentObjectID()
				.toString();
		String clientfile = dataobj.getClientFileName();
		// For example, a client file "sales.bqy" gives "sales".
		m_currentaction.m_srcfile = clientfile.substring(0,
				clientfile.lastIndexOf("."));

		m_currentaction.m_description = dataobj
				.getDescription();
		m_currentaction.m_name = dataobj.getName();

		ExtractDocGroupList(dataobj);
		// The group list is read before the removal, while the object still exists.
		m_Repository.removeObjectByID(dataobj.getObjectID());
		return m_result;
	}

	private Result ReplaceDocument() throws ReportMartException, Exception {
		DataObject dataobj = null;
		if (m_currentaction.m_rmid != null) {
			dataobj = (DataObject) m_Repository.getObjectByID(new ObjectID(
					m_currentaction.m_rmid));
		} else {
			// Here the path is the category path, joined with the document name.
			dataobj = (DataObject) m_Repository
					.getObjectByPath(m_currentaction.m_rmpath + "/"
							+ m_currentaction.m_name);
		}

		// Existing group properties are kept; only the URL is rewritten.
		Properties properties = getODSProperties(dataobj);

		if (m_currentaction.m_srcfile != null) {
			properties.put(Sys_ODS_URL, GenURL(m_currentaction.m_srcfile));
		} else {
			properties.put(Sys_ODS_URL, GenURL(m_currentaction.m_name));
		}

		dataobj.setCustomProperties(properties);

		// re-set the name before calling update()
		dataobj.setName(dataobj.getName());

		dataobj.update();
		// Leaves the updated object on the action for the caller.
		m_currentaction.m_dataobj = dataobj;
		return m_result;
	}

	/**
	 * Undoes traced actions from newest to oldest: a registration is removed by its stored id, a
	 * removal is registered again, a move goes back to the stored source category. Updates,
	 * replacements and group-list changes are traced but not undone here. For example, [register
	 * A, move A] undoes the move first and then removes A.
	 */
	private void Rollback() throws ReportMartException, Exception {
		for (int i = m_actionlist.size() - 1; i >= 0; i--) {
			ReportMartAction action = (ReportMartAction) m_actionlist
					.elementAt(i);
			switch (action.m_action) {
			case RM_REGISTER_DOCUMENT:
				m_Repository.removeObjectByID(new ObjectID(action.m_rmid));
				break;
			case RM_REMOVE_DOCUMENT:
				RegisterDocument(action);
				break;
			case RM_MOVE_DOCUMENT:
				MoveDocument(action);
				break;
			}
		}
		m_actionlist.removeAllElements();
	}

	// This method allows setting a predefined error message with the specified
	// error code and message string to result variable.

	public void SetResultError(int errorcode, String errormsg) {
		m_result.setErrorCode(errorcode);
		m_result.setStringValue(errormsg);
	}

	/**
	 * Connects only when no session exists; the error is already in m_result when this returns
	 * false.
	 */
	private boolean TestConnection() {
		if (!IsConnected()) {
			if (Connect_thread() != 0) {
				return false;
			}
		}
		return true;
	}

	/**
	 * Stores a new ReportMartAction built from m_currentaction, because m_currentaction itself is
	 * reused by the next request.
	 */
	private void TraceAction() {
		ReportMartAction action = new ReportMartAction(m_currentaction);
		m_actionlist.addElement(action);
	}

	// This method gets the list of all the objects under the specified category
	// along with name,description and access permissions of the category.

	public boolean TraceTree(Category category,
			BlenderCategoryInfo blenderinfo, boolean TraceOnlyWriteableItems)
			throws ReportMartException {
		// Fills the node from the category. In writable mode a category that fails CheckWritePerm
		// gets m_writeable 0, and the method returns true only when a kept child category exists
		// or m_writeable is positive.
		blenderinfo.m_Name = category.getName();
		blenderinfo.m_description = category
				.getDescription();
		Permissions per = category.getPermissions();
		blenderinfo.m_permission = GetPermission(per);
		blenderinfo.m_id = category.getObjectID().toString();
		boolean istracewritable = TraceOnlyWriteableItems
				&& CheckWritePerm(category);

		if ((TraceOnlyWriteableItems) && !istracewritable) {
			blenderinfo.m_writeable = 0;
		}

		BlenderCategoryInfo lastchild = null;
		boolean firstchild = true;
		boolean hasChild = false;
		QueryVector qv = category.getChildren();
		for (int i = 0; i < qv.size(); i++) {
			BaseObject baseobj = (BaseObject) qv.elementAt(i);
			DataObject data_object = null;
			// In writable mode documents are skipped; otherwise only documents of this object type
			// carrying ODS properties are kept.
			if (baseobj instanceof DataObject) {
				if (TraceOnlyWriteableItems)
					continue;
				data_object = (DataObject) baseobj;
				if (false == data_object.getObjectType().isBrio())
					continue;

				Properties properties = getODSProperties(data_object);

				if (properties.isEmpty()) {
					continue;
				}
			} else if (baseobj instanceof Category) {
				// In writable mode, leaf categories without write permission are skipped without
				// recursion; other categories are recursed into and kept only if the call returns
				// true.
				if (TraceOnlyWriteableItems) {
					Category qcategory = (Category) baseobj;
					if (IsLeafCategory(qcategory)
							&& (false == CheckWritePerm(qcategory))) {
						continue;
					}
				}
			} else {
				continue;
			}

			// The child is linked before recursion. If it is pruned, the link from the parent or
			// from the last kept sibling is cleared and lastchild stays unchanged, so for children
			// [X kept, Y pruned, Z kept] Z becomes X's next sibling.
			BlenderCategoryInfo childInfo = new BlenderCategoryInfo();
			if (firstchild == true) {
				blenderinfo.m_firstChild = childInfo;
			} else {
				if (lastchild != null) {
					lastchild.m_nextSibling = childInfo;
				}
			}
			if (baseobj instanceof Category) {
				if (TraceTree((Category) baseobj, childInfo,
						TraceOnlyWriteableItems)) {
					hasChild = true;
				} else {
					if (TraceOnlyWriteableItems) {
						if (firstchild == true) {
							blenderinfo.m_firstChild = null;
						} else {
							if (lastchild != null) {
								lastchild.m_nextSibling = null;
							}
						}
						childInfo = null;
					}
				}
			} else if (baseobj instanceof DataObject) {
				GetDataObjectValue(childInfo, data_object);
			}

			if (childInfo != null) {
				lastchild = childInfo;
				if (firstchild == true) {
					firstchild = false;
				}
			}
		}
		// hasChild is set only by kept child categories, never by documents.
		return (hasChild || blenderinfo.m_writeable > 0);
	}

	private Result UpdateDocGroupList() throws ReportMartException, Exception {

		// Looks the document up by full path only.
		DataObject dataobj = (DataObject) m_Repository
				.getObjectByPath(m_currentaction.m_rmpath);
		Properties properties = getODSProperties(dataobj);
		// Clears every old group key on the object, so a shorter list leaves no stale keys: going
		// from groups 0 to 3 down to two groups clears keys 2 and 3.
		clearCustomProperties(properties, dataobj);
		String url = (String) properties.get(Sys_ODS_URL);
		properties.clear();

		if (url != null)
			properties.put(Sys_ODS_URL, url);
		setGroupList(properties, m_currentaction.m_grouplist);
		dataobj.setCustomProperties(properties);

		// re-set the name before calling update()
		dataobj.setName(dataobj.getName());

		dataobj.update();
		return m_result;
	}

	/**
	 * Renames when a name is given, and only then builds a new URL. A new group list replaces all
	 * old group keys while keeping the URL; with a rename and no list, only the URL is overwritten
	 * and the groups are kept.
	 */
	private Result UpdateDocument() throws ReportMartException, Exception {
		DataObject dataobj = GetDataObject();

		if (m_currentaction.m_name != null) {
			dataobj.setName(m_currentaction.m_name);
		}
		setDescription(dataobj, m_currentaction);

		String url = null;
		if (m_currentaction.m_name != null) {
			if (m_currentaction.m_srcfile != null) {
				url = GenURL(m_currentaction.m_srcfile);
			} else {
				url = GenURL(m_currentaction.m_name);
			}
		}

		if ((m_currentaction.m_grouplist != null) || (url != null)) {
			Properties properties = getODSProperties(dataobj);

			if (m_currentaction.m_grouplist != null) {
				clearCustomProperties(properties, dataobj);

				if (url == null)
					url = (String) properties.get(Sys_ODS_URL);

				properties.clear();
				setGroupList(properties, m_currentaction.m_grouplist);
			}

			if (url != null)
				properties.put(Sys_ODS_URL, url);

			dataobj.setCustomProperties(properties);
		}

		// re-set the name before calling update()
		dataobj.setName(dataobj.getName());

		dataobj.update();

		m_currentaction.m_dataobj = dataobj;
		return m_result;
	}

	/**
	 * Drops every reference, including the lock arrays, so no Put, Get or Action may run on this
	 * instance afterwards.
	 */
	public void clean() {

		m_Session = null;
		m_Repository = null;
		m_result = null;
		m_ErrorMsg = null;
		m_account = null;
		m_password = null;
		m_rmhostAddress = null;
		m_flag = null;
		m_LockObject = null;
		m_currentaction = null;
		m_actionlist = null;

	}

	/**
	 * Sets each listed key to null on the object. A failure is written to the session message
	 * channel and the loop goes on; an IOException from that write is ignored.
	 */
	private void clearCustomProperties(Properties properties, DataObject dataobj)
			throws ReportMartException {
		for (Enumeration e = properties.keys(); e.hasMoreElements();) {
			String key = (String) e.nextElement();
			try {
				dataobj.setCustomPropertyValue(key, (String) null);
			} catch (ReportMartException ex) {
				try {
					m_Session.writeMessage(1, ex.getMessage());
				} catch (IOException ie) {
				}
			}
		}
	}

	/**
	 * Does nothing without a session; otherwise it decrements the shared counter before closing,
	 * and logs a close failure without throwing it.
	 */
	public void disconnect() {
		if (!IsConnected())
			return;

		synchronized (ThreadLock.class) {
			--counter;
		}

		Log.logStandardMessage("DisConnect, counter: " + counter);
		try {
			if (m_Session != null) {
				m_Session.close();
				m_Session = null;
			}
		} catch (ReportMartException re) {
			Log.logStandardMessage("disconnect ReportMartError: "
					+ re.getMessage());
		}
	}

	/**
	 * Reads the URL and then sys_group_0, sys_group_1 and so on until the first missing index. A
	 * library exception ends the reading and keeps what was collected; for example, groups 0, 1
	 * and 3 return only the URL and groups 0 and 1.
	 */
	private Properties getODSProperties(DataObject dataobj) {
		Properties properties = new Properties();
		try {
			String key = Sys_ODS_URL;
			String value = dataobj
					.getCustomPropertyValue(Sys_ODS_URL);
			if (value != null) {
				properties.put(key, value);
			}

			for (int i = 0;; i++) {
				key = GroupKey + i;
				value = dataobj.getCustomPropertyValue(key);
				if (value == null)
					break;

				properties.put(key, value);
			}
		} catch (ReportMartException rmex) {
		}

		return properties;
	}

	/**
	 * Both slots start empty, so the first Get on either slot waits for a Put.
	 */
	private void initialize() {

		m_result = new Result();
		m_flag = new boolean[2];
		m_LockObject = new Object[2];
		m_currentaction = new ReportMartAction();
		m_actionlist = new Vector(1, 1);

		for (int i = 0; i < 2; i++) {
			m_flag[i] = false;
			m_LockObject[i] = new Object();
		}
	}

	/**
	 * A null description leaves the existing one unchanged.
	 */
	private void setDescription(DataObject dataobj, ReportMartAction action)
			throws ReportMartException, Exception {
		if (action.m_description != null) {
			dataobj.setDescription(action.m_description);
		}
	}

	/**
	 * Writes group i under sys_group_i from 0; it removes no existing higher keys, so callers
	 * clear them first.
	 */
	private void setGroupList(Properties properties, String[] grouparray)
			throws ReportMartException, Exception {

		Log.logDebugMessage("grouplist.length == " + grouparray.length);

		for (int i = 0; i < grouparray.length; i++) {
			properties.put(GroupKey + Integer.toString(i), grouparray[i]);
		}
	}
}
