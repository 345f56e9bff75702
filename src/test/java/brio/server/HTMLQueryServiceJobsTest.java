/*
 * Runs HTMLQueryService calls against one node of a cluster shared by all tests and checks the
 * pages and cookies that come back. start() brings up the cluster and node once and adds a Reports
 * folder with a copy of Sales.bqy named Budget.bqy; stop() closes the cluster. Calls go through
 * html(), via cluster.call, or through plain() for methods given an explicit message id among
 * their arguments. text() and password() read the page and the password cookie out of a Result.
 */
package brio.server;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.net.URLEncoder;
import java.nio.file.Files;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * J17-J20: HTMLQueryService on a node fills the html/ templates: script URLs, the document list
 * of the BQ engine stand-in (the two sample documents), alert pages for errors.
 */
public class HTMLQueryServiceJobsTest
{
	/**
	 * Pages show either the full script URL or only its path, SCRIPT. Logon forms and links use
	 * the path, while failed-logon redirects use the full URL.
	 */
	private static final String CGI = "http://webhost/cgi-bin/ods.cgi";
	private static final String SCRIPT = "/cgi-bin/ods.cgi";
	/**
	 * NullObject values fill String and ScriptInfo arguments that carry no value.
	 */
	private static final NullObject NONE = new NullObject("java.lang.String");
	private static final NullObject NO_SCRIPT = new NullObject("brio.server.ScriptInfo");
	private static OdsCluster s_cluster;
	/**
	 * The node's message id field is the base for the explicit ids that plain() calls pass.
	 */
	private static SimpleResult s_node;

	@BeforeClass
	public static void start() throws Exception
	{
		s_cluster = new OdsCluster();
		s_node = s_cluster.node();
		File folder = new File(s_cluster.m_directory, "documents/Reports");
		folder.mkdir();
		// Budget.bqy exists only under Reports, so the folder listing gives exactly one document.
		Files.copy(new File(folder.getParentFile(), "Sales.bqy").toPath(), new File(folder, "Budget.bqy").toPath());
	}

	@AfterClass
	public static void stop() throws Exception
	{
		if (s_cluster != null)
			s_cluster.close();
	}

	@Test(timeout = 120000)
	public void logonScreensCarryTheScriptUrlsAndTheErrorAlert()
	{
		// The third argument names the requested document, which both the form action and the
		// change-password link carry along.
		Result result = html("getLogonScreen", CGI, "Sales.bqy", NONE);
		assertEquals(SystemEnvironment.getTranslationBundle().getHTMLTextHeader(), result.getResponseHeader());
		String page = text(result);
		assertTrue(page, page.contains("ACTION=\"" + SCRIPT + "?Method=logon&Docname=Sales.bqy\""));
		assertTrue(page, page.contains("HREF=\"" + SCRIPT + "?Method=getChangePasswordScreen&Docname=Sales.bqy\""));
		// No <ODS tag may survive, and without an error no alert appears.
		assertFalse(page, page.contains("<ODS") || page.contains("alert"));

		page = text(html("generateLogonScreen", CGI, NONE, "Bad password", NONE));
		assertTrue(page, page.contains("alert(\"Bad password\")") && page.contains("ACTION=\"" + SCRIPT + "?Method=logon\""));

		page = text(html("getChangePasswordScreen", CGI, NONE, "getDocument"));
		assertTrue(page, page.contains("ACTION=\"" + SCRIPT + "?Method=logon&PrevMethod=getDocument\""));
	}

	@Test(timeout = 120000)
	public void logonGivesTheDocumentListOrTheNamedDocument() throws Exception
	{
		// A logon without a document answers with the document-list page plus user and password
		// cookies.
		Result result = logon("logon", "odsadmin", NONE);
		assertEquals("BRIOUSER=admin; PATH=/;", result.getCookies()[0]);
		assertEquals("odsadmin", password(result));
		String page = text(result);
		assertTrue(page, page.contains("urlpath = \"" + SCRIPT + "?Method=getDocument&Docname=%40%24%40%24\""));
		assertTrue(page, page.contains("docList[0][0] = \"Inventory\"") && page.contains("docList[1][0] = \"Sales\"")
			&& page.contains("docList[1][5] = \"root\""));
		assertTrue(page, page.contains("HREF=\"" + SCRIPT + "?Method=getAllDocuments\""));

		// the page's link to Sales: urlpath + its id
		Matcher id = Pattern.compile("docList\\[1\\]\\[2\\] = \"(\\d+)\"").matcher(page);
		assertTrue(page, id.find());
		// Requesting the document by its listed id returns the raw .bqy bytes with the brioquery
		// content type instead of a page.
		result = logon("logon", "odsadmin", "@$@$" + id.group(1));
		assertEquals("application/x-brioquery", result.getResponseHeader());
		assertEquals("BRIOUSER=admin; PATH=/;", result.getCookies()[0]);
		assertArrayEquals(Files.readAllBytes(new File("install/documents/Sales.bqy").toPath()), OdsCluster.bytes(result.getByteBlob()));

		// the Lite list names each document's OCE file
		page = text(logon("liteLogon", "odsadmin", NONE));
		// In the Lite list the sixth column holds the OCE file name, where the full list holds the
		// folder, root.
		assertTrue(page, page.contains("docList[1][0] = \"Sales\"") && page.contains("docList[1][5] = \"admin.oce\""));
	}

	@Test(timeout = 120000)
	public void changePasswordMismatchGives2013ElseTheDocumentList()
	{
		// Mismatched new passwords still return error code 0. The failure shows only as error
		// 2013's alert in the page, and no cookies are set.
		Result result = html("changePassword", CGI, "admin", "odsadmin", "new1", "new2", "Mozilla", NONE);
		assertEquals(0, result.getErrorCode());
		assertNull(result.getCookies());
		String page = text(result);
		assertTrue(page, page.contains("alert(\"" + ErrorCode.getErrorString(2013) + "\");location.replace(\"" + SCRIPT + "\")"));

		// Matching passwords set the cookies with the new password and show a confirmation
		// together with the document list.
		result = html("changePassword", CGI, "admin", "odsadmin", "new1", "new1", "Mozilla", NONE);
		assertEquals("BRIOUSER=admin; PATH=/;", result.getCookies()[0]);
		assertEquals("new1", password(result));
		page = text(result);
		assertTrue(page, page.contains("Password changed") && page.contains("docList[1][0] = \"Sales\""));
	}

	@Test(timeout = 120000)
	public void documentListsAndSearchGiveTheContentTable() throws Exception
	{
		// These methods take the password in its cookie form: encrypted, then URL-encoded.
		String password = URLEncoder.encode(BrioStringEncryption.encrypt("odsadmin"));
		String page = text(html("getUserAccessibleDocuments", "admin", password, CGI, NONE));
		assertTrue(page, page.contains("docList[0][0] = \"Inventory\"") && page.contains("docList[1][0] = \"Sales\"") && !page.contains("<ODS"));
		assertTrue(page, page.contains("urlpath = \"" + SCRIPT + "?Method=getDocument&Docname=%40%24%40%24\""));

		page = text(html("getUserAccessibleLiteDocuments", "admin", password, CGI, NONE));
		assertTrue(page, page.contains("docList[0][0] = \"Inventory\"") && page.contains("docList[1][0] = \"Sales\""));

		// The explicit message id is 900 above the node's own id.
		page = text(plain("getUserAccessibleFolderDocuments", "admin", password, CGI, NONE, new UlongObject(s_node.m_intValue1 + 900), "Reports"));
		assertTrue(page, page.contains("docList[0][0] = \"Budget\"") && !page.contains("docList[1]"));

		// Searching for "sal" finds Sales alone, not Budget in Reports.
		page = text(plain("search", "admin", password, CGI, NONE, new UlongObject(s_node.m_intValue1 + 901), "sal", new UlongObject(0)));
		assertTrue(page, page.contains("docList[0][0] = \"Sales\"") && !page.contains("docList[1]"));
	}

	@Test(timeout = 120000)
	public void failuresGiveAnAlertPageThatLeadsBack()
	{
		// no password: 1000, back to the logon script
		Result result = html("logon", "admin", NONE, CGI, NONE, NONE, NO_SCRIPT, NONE, "Mozilla", NONE, NONE);
		assertNull(result.getCookies());
		assertTrue(text(result).contains("alert(\"" + ErrorCode.getErrorString(1000) + "\");location.replace(\"" + CGI + "\")"));

		// an unknown document: 1001, back to its getDocument URL
		String page = text(logon("logon", "odsadmin", "Nope.bqy"));
		assertTrue(page, page.contains("alert(\"" + ErrorCode.getErrorString(1001) + "\");location.replace(\"" + CGI + "?Method=getDocument&Docname=Nope.bqy\")"));

		// a page outside html/
		assertEquals(1004, html("getLogonScreen", CGI, NONE, "../ODS.ini").getErrorCode());
	}

	@Test(timeout = 120000)
	public void quotesInNamesAndMessagesStayInsideTheirStrings()
	{
		// the error text in the logon screen's alert
		String page = text(html("generateLogonScreen", CGI, NONE, "Say \"hi\"", NONE));
		// Quotes in the error text are backslash-escaped inside the JavaScript string.
		assertTrue(page, page.contains("alert(\"Say \\\"hi\\\"\")"));
		// the previous method in the change-password form's action
		page = text(html("getChangePasswordScreen", CGI, NONE, "get\"Document"));
		// Inside a URL, the same quote is percent-encoded instead.
		assertTrue(page, page.contains("ACTION=\"" + SCRIPT + "?Method=logon&PrevMethod=get%22Document\""));
		// the requested document in the failed logon's redirect
		page = text(logon("logon", "odsadmin", "My \"Q\" Report.bqy"));
		// Form encoding turns each space into + and each quote into %22.
		assertTrue(page, page.contains("location.replace(\"" + CGI + "?Method=getDocument&Docname=My+%22Q%22+Report.bqy\")"));
	}

	@Test
	public void modifiedDocumentUrlCarriesItsScriptEncoded()
	{
		DocModificationInfo info = new DocModificationInfo();
		info.m_docName = "Sales.bqy";
		info.m_javascript = "total = a & b";
		// createURL starts with & and form-encodes the script: a space becomes +, = becomes %3D
		// and & becomes %26.
		assertEquals("&Docname=Sales.bqy&Script=total+%3D+a+%26+b", info.createURL());
	}

	private static Result logon(String method, String password, Object docName)
	{
		// Positional arguments: user, password, script URL, then the document name fifth, the
		// ScriptInfo sixth and the browser string eighth. The other places are empty.
		return html(method, "admin", password, CGI, NONE, docName, NO_SCRIPT, NONE, "Mozilla", NONE, NONE);
	}

	private static Result html(String method, Object... arguments)
	{
		return (Result)s_cluster.call(s_node, "HTMLQueryService", method, arguments);
	}

	// a call whose message id is not its last argument
	private static Result plain(String method, Object... arguments)
	{
		return (Result)OdsCluster.returned(s_node.m_strValue, s_node.m_intValue, "HTMLQueryService", method, arguments);
	}

	// the password of the BRIOPASSWORD cookie
	private static String password(Result result)
	{
		String cookie = result.getCookies()[1];
		assertTrue(cookie, cookie.startsWith("BRIOPASSWORD="));
		// Skips the 13 characters of BRIOPASSWORD= and stops at the first semicolon, then
		// URL-decodes and decrypts what lies between.
		return BrioStringEncryption.decrypt(BrioStringEncryption.URLDecode(cookie.substring(13, cookie.indexOf(';'))));
	}

	private static String text(Result result)
	{
		// Page bytes are decoded with the platform's default charset.
		return new String(OdsCluster.bytes(result.getByteBlob()));
	}
}
