/*
 * Tests HTMLParser.replaceTagWithString with tag handlers from HTMLQueryService. The first test
 * feeds a page with handler tags in text, in attribute values and inside a script, and compares
 * the exact output. The second sends one document-list tag through a proxy QueryService and checks
 * which query method each overload of replaceTagWithString reaches, and with which trailing
 * arguments.
 */
package brio.server;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.StringReader;
import java.io.StringWriter;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.Arrays;

import org.junit.Test;

public class HTMLParserTest {

	private final HTMLQueryService m_service = new HTMLQueryService();

	@Test
	public void replacesHandlerTagsAnywhereAndCopiesTheRest() throws Exception {
		// Handlers are inner classes of HTMLQueryService, so they are built from the shared
		// m_service instance.
		HTMLQueryService.StringTagHandler error = m_service.new StringTagHandler("ODSErrorTag");
		error.setStringContents("E");
		HTMLQueryService.StringTagHandler logon = m_service.new PathTagHandler("ODSLogonMethodTag");
		logon.setStringContents("/ods?Method=logon");
		// Tag names match regardless of case but only in full: <ODSErrorTagX> and <ODSError x>
		// pass through unchanged, as does the bare < in the script.
		String page = "<p><odserrortag></p>\n"
				+ "<FORM ACTION=\"<ODSLogonMethodTag>\">\n"
				+ "<A HREF=\"<ODSLOGONMETHODTAG htmlfile=\"a>b.html\">\">\n"
				+ "<script>if (a<b) s = \"<ODSErrorTag>\";</script>\n"
				+ "<ODSErrorTagX><ODSError x>";
		StringWriter w = new StringWriter();
		HTMLParser.replaceTagWithString(new StringReader(page), w, new HTMLTagHandler[] { error, logon });
		// The htmlfile attribute's quoted value holds a >, which does not end the tag. That value
		// is appended URL-encoded as an HTMLFile parameter.
		assertEquals("<p>E</p>\n"
				+ "<FORM ACTION=\"/ods?Method=logon\">\n"
				+ "<A HREF=\"/ods?Method=logon&HTMLFile=%22a%3Eb.html%22\">\n"
				+ "<script>if (a<b) s = \"E\";</script>\n"
				+ "<ODSErrorTagX><ODSError x>", w.toString());
	}

	@Test
	public void eachFormReachesTheDocListHandlerWithItsValues() throws Exception {
		final StringBuffer calls = new StringBuffer();
		QueryService queryService = (QueryService) Proxy.newProxyInstance(QueryService.class.getClassLoader(),
				new Class[] { QueryService.class }, new InvocationHandler() {
					public Object invoke(Object proxy, Method method, Object[] args) {
						// Records the method name with its arguments from the fifth on, skipping
						// the first four. It then answers with a list of one document whose id is
						// 7.
						calls.append(method.getName()).append(Arrays.asList(args).subList(4, args.length)).append(';');
						DocumentInfo doc = new DocumentInfo();
						doc.setDocUniqueId(7);
						Result result = new Result();
						result.setDocumentList(new Object[] { doc });
						return result;
					}
				});
		HTMLTagHandler[] h = { m_service.new DocListTagHandler("ODSDocListTag", "u", "p", "/ods", queryService, new UlongObject(1)) };
		String page = "x\n<ODSDocListTag format=array>\ny";
		// One writer per overload, so each output is checked on its own.
		StringWriter[] w = new StringWriter[5];
		for (int i = 0; i < w.length; i++) {
			w[i] = new StringWriter();
		}
		HTMLParser.replaceTagWithString(new StringReader(page), w[0], h);
		HTMLParser.replaceTagWithString(new StringReader(page), w[1], h, true, false);
		HTMLParser.replaceTagWithString(new StringReader(page), w[2], h, true, true);
		HTMLParser.replaceTagWithString(new StringReader(page), w[3], h, false, true, "F", null, false);
		HTMLParser.replaceTagWithString(new StringReader(page), w[4], h, false, true, null, "crit", true);
		// The default overload passes false to getUserAccessibleDocuments. Two true flags pick the
		// Lite list. A folder name picks the folder query, and search criteria pick the search
		// query with the last flag.
		assertEquals("getUserAccessibleDocuments[false];getUserAccessibleDocuments[true];getUserAccessibleLiteDocuments[true];"
				+ "getUserAccessibleFolderDocuments[false, F];getUserAccessibleSearchDocuments[false, crit, true];", calls.toString());
		for (int i = 0; i < w.length; i++) {
			String out = w[i].toString();
			// Every output keeps the text around the tag and lists the single document, with id 7
			// in its third column.
			assertTrue(out, out.startsWith("x\nurlpath = \"/ods?Method=getDocument&Docname=") && out.endsWith("\"\n\ny")
					&& out.contains("\ndocList[0][2] = \"7\"\n"));
		}
	}
}
