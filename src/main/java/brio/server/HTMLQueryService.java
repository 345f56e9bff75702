/*
 * Builds the HTML pages for logon, password change and document listings by filling templates kept
 * under the installed html directory. Each entry point sets up an array of tag handlers, and
 * HTMLParser copies the template into a uniquely named file while each handler's replaceTag writes
 * the text for its tag. That file becomes the Result's byte blob, sent with the bundle's HTML
 * header. Logon and password change call the QueryService first and set user and password cookies
 * on success; on failure they return an alert-and-redirect page. DocListTagHandler fetches the
 * document list, polling while the server is busy, and writes it as HTML links, a JavaScript array
 * or a tree.
 */
package brio.server;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.PrintWriter;
import java.io.Reader;
import java.io.Writer;
import java.net.URLEncoder;
import java.util.Date;
import java.util.Hashtable;
import java.util.StringTokenizer;

/**
 * Per-request data lives only in locals and in handlers made for each call, so the three fields
 * act as configuration set through the setters. Without setInstalledDirectory, page paths start
 * from the string "null". Without setQueryService, service calls throw and end in the generic
 * error result.
 */
class HTMLQueryService
{
  /**
   * htmlPagePath resolves every template as installed directory, then html, then the page name,
   * and rejects names that resolve outside that directory.
   */
  private static final String HTML_DIR = "html";
  /**
   * Default templates, used when the caller names no page of its own.
   */
  private static final String LOGON_HTML = "logon.html";
  private static final String POST_LOGON_HTML = "postlogon.html";
  private static final String CONTENT_TABLE_HTML = "contenttable.html";
  private static final String CHANGE_PASSWORD_HTML = "changepwd.html";
  private static final String CHANGE_PASSWORD_RESULT_PAGE = "postchangepwd.html";
  /**
   * Tag names that templates contain; HTMLParser pairs each one with the handler whose getTag
   * returns the same name.
   */
  private static final String LOGON_TAG = "ODSLogonMethodTag";
  private static final String GET_DOC_LIST_TAG = "ODSGetDocListMethodTag";
  private static final String ERROR_TAG = "ODSErrorTag";
  private static final String DOC_LIST_TAG = "ODSDocListTag";
  private static final String CHANGE_PASSWORD_SCREEN_TAG = "ODSChangePasswordScreenTag";
  private static final String CHANGE_PASSWORD_TAG = "ODSChangePasswordTag";
  private static final String SECURITY_TAG = "ODSSecurityTag";
  /**
   * Privilege codes that buildDocumentList maps to icon images. Any value outside 1 to 6 gets the
   * same icon as QUICKVIEW.
   */
  public static final int QUICKVIEW = 1;
  public static final int QUICKVIEW_WITH_REFRESH = 2;
  public static final int INSIGHT = 3;
  public static final int INSIGHT_WITH_REFRESH = 4;
  public static final int INQUERY = 5;
  public static final int DATAMODEL = 6;
  /**
   * Base directory for htmlPagePath; it stays null until setInstalledDirectory is called.
   */
  private String m_installedDirectory = null;
  private QueryService m_queryService = null;
  /**
   * Written into the logon page as the text "true" or "false" in place of SECURITY_TAG.
   */
  private boolean m_isDefaultSecurityModeOn = true;

  /**
   * Checks the confirmation, asks the service to change the password, and on success renders the
   * result page with cookies holding the user name and the encrypted password that the service
   * returns. Any other failure gives an alert page that redirects to the script path.
   */
  public Result changePassword(String cgiurl, String username, String password, String newPassword, String confirmNewPassword, String userAgent, String changePasswordScreenHTMLPage, UlongObject messageID)
  {
    // The screen-page argument names the page shown after a successful change. It is trimmed and
    // unquoted; null falls back to postchangepwd.html.
    String changePasswordResultPage = changePasswordScreenHTMLPage != null ? removeBeginEndDoubleQuotes(changePasswordScreenHTMLPage.trim()) : null;

    String htmlfile = getScriptPath(cgiurl);
    try
    {
      Reader inStream;
      Writer outStream;
      // The mismatch is caught before any service call. A null newPassword throws here and ends in
      // the generic SERVER_UNKNOWN_PROCESS_ERROR result built after the catch.
      if (!newPassword.equals(confirmNewPassword))
      {
        return generateHTMLErrorFile(htmlfile, ErrorCode.getErrorString(ErrorCode.SERVER_NEW_PASSWORD_ISNT_CONFIRMED));
      }

      Result result = this.m_queryService.changePassword(username, password, newPassword, messageID);

      if (result.getErrorCode() == 0)
      {
        String encryptedPassword = result.getEncryptedPassword();
        String[] cookie = new String[2];
        // With user name user1 this builds "BRIOUSER=user1; PATH=/;". The password cookie carries
        // the encrypted value, never the plain one.
        cookie[0] = new StringBuffer("BRIOUSER=").append(username).append("; PATH=/;").toString();
        cookie[1] = new StringBuffer("BRIOPASSWORD=").append(encryptedPassword).append("; PATH=/;").toString();

        inStream = SystemEnvironment.getTranslationBundle().openReader(htmlPagePath(changePasswordResultPage == null ? CHANGE_PASSWORD_RESULT_PAGE : changePasswordResultPage));

        String postLogonHTMLFileName = BQFile.uniqueFileName();
        outStream = SystemEnvironment.getTranslationBundle().openWriter(postLogonHTMLFileName);

        // GET_DOC_LIST_TAG becomes the script path plus ?Method=getAllDocuments. DOC_LIST_TAG
        // queries the service with the encrypted password and writes the live list.
        HTMLTagHandler[] tagHandlers = new HTMLTagHandler[2];
        StringTagHandler getDocListMethodTagHandler = new GetDocListMethodTagHandler(GET_DOC_LIST_TAG);
        getDocListMethodTagHandler.setStringContents(new StringBuffer(String.valueOf(htmlfile)).append("?Method=getAllDocuments").toString());
        tagHandlers[0] = getDocListMethodTagHandler;
        tagHandlers[1] = new DocListTagHandler(DOC_LIST_TAG, username, encryptedPassword, htmlfile, this.m_queryService, messageID);

        HTMLParser.replaceTagWithString(inStream, outStream, tagHandlers);

        // Both streams are closed before the file is wrapped, so all buffered output is in the
        // file that BQFile reads back.
        inStream.close();
        outStream.close();

        Result getDocResult = new Result();
        getDocResult.setCookies(cookie);
        getDocResult.setResponseHeader(SystemEnvironment.getTranslationBundle().getHTMLTextHeader());
        BQFile postLogonFile = new BQFile();
        postLogonFile.newInputFile(postLogonHTMLFileName);
        getDocResult.setByteBlob(postLogonFile);

        return getDocResult;
      }

      // getErrorString turns a busy server into the server-loaded message, and the service's own
      // message is appended on a new line.
      return generateHTMLErrorFile(htmlfile, getErrorString(result), result.getErrorMsg());
    }
    catch (Exception e)
    {
      Log.logException(null, e);
    }
    Result result = new Result();
    result.setErrorCode(ErrorCode.SERVER_UNKNOWN_PROCESS_ERROR);
    return result;
  }

  /**
   * Shared body of logon and liteLogon. It picks a plain login or a password change, then either
   * returns the requested document or renders the post-logon page. liteVersion only reaches the
   * HTMLParser call.
   */
  private Result doLogon(String username, String password, String cgiurl, String postLogonHTMLPage, String docName, ScriptInfo scriptInfo, String newPassword, String userAgent, String forgotEntityName, String brio_password, UlongObject messageID, boolean liteVersion)
  {
    try
    {
      // Same trimming and unquoting as the other page arguments; null selects postlogon.html.
      String postLogonResultPage = postLogonHTMLPage != null ? removeBeginEndDoubleQuotes(postLogonHTMLPage.trim()) : null;
      Result result;
      // No new password means a plain login with the given password.
      if (newPassword == null)
      {
        result = this.m_queryService.login(username, password, messageID);
      }
      else
      {
        boolean sameUser = false;
        // Both values must be non-null and equal; otherwise sameUser stays false and the
        // password-change path is taken.
        if ((forgotEntityName != null) && (username != null) && (forgotEntityName.equals(username)))
        {
          sameUser = true;
        }
        boolean eqPassword = false;
        String o_brio_password = null;
        if (brio_password != null)
        {
          // brio_password arrives encrypted and is decrypted before it is compared with
          // newPassword. The decrypted value, not the password argument, is then used to log in.
          o_brio_password = BrioStringEncryption.decrypt(brio_password);
          eqPassword = o_brio_password.equals(newPassword);
        }

        // Same user re-entering the stored password: log in instead of changing it
        if ((sameUser) && (eqPassword))
        {
          result = this.m_queryService.login(username, o_brio_password, messageID);
        }
        else
        {
          result = this.m_queryService.changePassword(username, password, newPassword, messageID);
        }

      }

      String[] cookie = null;
      if (result.getErrorCode() == 0)
      {
        String encryptedPassword = result.getEncryptedPassword();
        cookie = new String[2];
        cookie[0] = new StringBuffer("BRIOUSER=").append(username).append("; PATH=/;").toString();
        cookie[1] = new StringBuffer("BRIOPASSWORD=").append(encryptedPassword).append("; PATH=/;").toString();

        // When a document was requested, its result is returned directly with the cookies attached
        // and no HTML page is built.
        if (docName != null)
        {
          Result getDocResult = this.m_queryService.getDocument(cgiurl, username, encryptedPassword, docName, scriptInfo, messageID);

          if (getDocResult.getErrorCode() != 0)
          {
            // The redirect goes back to the full cgiurl with the name URL-encoded. For example, a
            // name "Sales Q1" gives ...?Method=getDocument&Docname=Sales+Q1.
            return generateHTMLErrorFile(new StringBuffer(String.valueOf(cgiurl)).append("?Method=getDocument&Docname=").append(docName == null ? "" : URLEncoder.encode(docName)).toString(), getErrorString(getDocResult), getDocResult.getErrorMsg());
          }
          getDocResult.setCookies(cookie);
          getDocResult.setResponseHeader("application/x-brioquery");
          return getDocResult;
        }

        Reader inStream = SystemEnvironment.getTranslationBundle().openReader(htmlPagePath(postLogonResultPage == null ? POST_LOGON_HTML : postLogonResultPage));

        String postLogonHTMLFileName = BQFile.uniqueFileName();
        Writer outStream = SystemEnvironment.getTranslationBundle().openWriter(postLogonHTMLFileName);
        // Here htmlfile is the path part of cgiurl, so links in the page are host-relative.
        String htmlfile = getScriptPath(cgiurl);
        HTMLTagHandler[] tagHandlers = new HTMLTagHandler[2];
        StringTagHandler getDocListMethodTagHandler = new GetDocListMethodTagHandler(GET_DOC_LIST_TAG);
        getDocListMethodTagHandler.setStringContents(new StringBuffer(String.valueOf(htmlfile)).append("?Method=getAllDocuments").toString());
        tagHandlers[0] = getDocListMethodTagHandler;
        tagHandlers[1] = new DocListTagHandler(DOC_LIST_TAG, username, encryptedPassword, htmlfile, this.m_queryService, messageID);

        // The extra true and liteVersion arguments are passed on to HTMLParser, unlike the
        // three-argument call in changePassword.
        HTMLParser.replaceTagWithString(inStream, outStream, tagHandlers, true, liteVersion);

        inStream.close();
        outStream.close();

        Result getDocResult = new Result();
        getDocResult.setCookies(cookie);
        getDocResult.setResponseHeader(SystemEnvironment.getTranslationBundle().getHTMLTextHeader());
        BQFile postLogonFile = new BQFile();
        postLogonFile.newInputFile(postLogonHTMLFileName);
        getDocResult.setByteBlob(postLogonFile);

        return getDocResult;
      }

      // A failed login redirects to the document URL when one was requested, and to the bare
      // cgiurl otherwise.
      return generateHTMLErrorFile(docName != null ? new StringBuffer(String.valueOf(cgiurl)).append("?Method=getDocument&Docname=").append(docName == null ? "" : URLEncoder.encode(docName)).toString() : cgiurl, getErrorString(result), result.getErrorMsg());
    }
    catch (Exception e)
    {
      Log.logException(null, e);
    }

    Result result = new Result();
    result.setErrorCode(ErrorCode.SERVER_UNKNOWN_PROCESS_ERROR);
    return result;
  }

  /**
   * Renders the content-table template with one DocListTagHandler. The lite, folder, search and
   * override values are passed unchanged to HTMLParser, which hands them to the handler's
   * replaceTag.
   */
  private Result fetchUserAccessibleDocuments(String username, String password, String cgiurl, String contentTableHTMLPage, UlongObject messageID, boolean liteVersion, String folderName, String searchCriteria, boolean docOverride)
  {
    try
    {
      // Null selects contenttable.html; otherwise the trimmed, unquoted name is checked by
      // htmlPagePath.
      String contentTableResultPage = contentTableHTMLPage != null ? removeBeginEndDoubleQuotes(contentTableHTMLPage.trim()) : null;

      Reader inStream = SystemEnvironment.getTranslationBundle().openReader(htmlPagePath(contentTableResultPage == null ? CONTENT_TABLE_HTML : contentTableResultPage));

      String contentTableHTMLFileName = BQFile.uniqueFileName();
      Writer outStream = SystemEnvironment.getTranslationBundle().openWriter(contentTableHTMLFileName);

      DocListTagHandler[] handler = new DocListTagHandler[1];
      // The handler is given the password exactly as the caller passes it; nothing is encrypted or
      // decrypted here.
      handler[0] = new DocListTagHandler(DOC_LIST_TAG, username, password, getScriptPath(cgiurl), this.m_queryService, messageID);

      HTMLParser.replaceTagWithString(inStream, outStream, handler, false, liteVersion, folderName, searchCriteria, docOverride);

      inStream.close();
      outStream.close();

      Result getContentResult = new Result();
      getContentResult.setResponseHeader(SystemEnvironment.getTranslationBundle().getHTMLTextHeader());
      BQFile contentFile = new BQFile();
      contentFile.newInputFile(contentTableHTMLFileName);
      getContentResult.setByteBlob(contentFile);

      return getContentResult;
    }
    catch (Exception e)
    {
      Log.logException(null, e);
    }

    Result result = new Result();
    result.setErrorCode(ErrorCode.SERVER_UNKNOWN_PROCESS_ERROR);
    return result;
  }

  // Escapes a value for a double-quoted JavaScript string inside an inline script
  private static String escapeScriptString(String value)
  {
    String text = String.valueOf(value);
    StringBuffer strBuffer = new StringBuffer();
    for (int i = 0; i < text.length(); i++)
    {
      char c = text.charAt(i);
      if ((c == '\\') || (c == '"') || (c == '\''))
      {
        strBuffer.append('\\').append(c);
      }
      else if (c == '\n')
      {
        strBuffer.append("\\n");
      }
      else if ((c < ' ') || (c == '<'))
      {
        strBuffer.append(String.format("\\u%04x", (int)c));
      }
      else
      {
        strBuffer.append(c);
      }
    }
    return strBuffer.toString();
  }

  // Writes a page that shows the message in an alert and then redirects to the given URL
  private Result generateHTMLErrorFile(String cgiurl, String errorMsg)
  {
    // The page is written with a FileOutputStream and PrintWriter, which use the platform's
    // default charset rather than the translation bundle's writer used for templates.
    String filename = null;
    Result result = null;
    try
    {
      filename = BQFile.uniqueFileName();
      FileOutputStream outputStream = new FileOutputStream(filename);
      PrintWriter printer = new PrintWriter(outputStream);

      // Both the message and the target URL pass through escapeScriptString, so neither can end
      // the string literal or the script element early.
      printer.println(new StringBuffer("<HTML>\n<BODY>\n<p><script language=\"JavaScript\">alert(\"").append(escapeScriptString(errorMsg)).append("\");").append("location.replace(\"").append(escapeScriptString(cgiurl)).append("\");").append("</script></p></BODY></HTML>").toString());

      // PrintWriter keeps its own buffer, so it must be flushed before the underlying stream is
      // closed or the page could be left empty.
      printer.flush();
      outputStream.close();

      result = new Result();
      BQFile errHTMLFile = new BQFile();
      errHTMLFile.newInputFile(filename);
      result.setResponseHeader(SystemEnvironment.getTranslationBundle().getHTMLTextHeader());
      result.setByteBlob(errHTMLFile);
    }
    catch (Exception ex)
    {
      // If the file cannot be written, the caller gets an error-code Result with no page attached.
      Log.logException(null, ex);
      result = new Result();
      result.setErrorCode(ErrorCode.SERVER_UNKNOWN_PROCESS_ERROR);
    }
    return result;
  }

  private Result generateHTMLErrorFile(String cgiurl, String errorMsg, String message)
  {
    String messages = null;
    if (message != null)
    {
      // Drop trailing line breaks before appending the detail message
      int i = message.length() - 1;
      // Walks back over trailing CR and LF characters. "Disk full\r\n" becomes "Disk full", and a
      // message made only of line breaks becomes empty but still adds a new line.
      for (; (i >= 0) && ((message.charAt(i) == '\n') || (message.charAt(i) == '\r')); i--);
      messages = message.substring(0, i + 1);
      // A null errorMsg is rendered as "null" ahead of the detail text.
      errorMsg = new StringBuffer(String.valueOf(errorMsg)).append("\n").append(messages).toString();
    }
    return generateHTMLErrorFile(cgiurl, errorMsg);
  }

  /**
   * Fills the logon template with five handlers: the change-password screen URL, the
   * change-password form target, the logon URL, the security flag and an optional error alert.
   */
  public Result generateLogonScreen(String cgiurl, String docName, String errorMsg, String logonHTMLPage, UlongObject messageID)
  {
    try
    {
      String htmlfile = getScriptPath(cgiurl);

      String logonUrl = null;
      String changePasswordScreenUrl = null;
      String modDocName;
      // Without a document, the URLs carry only the method. With one, the URL-encoded Docname is
      // added to both the logon and the change-password screen URLs so the user returns to that
      // document afterwards.
      if (docName == null)
      {
        logonUrl = new StringBuffer(String.valueOf(htmlfile)).append("?Method=logon").toString();

        changePasswordScreenUrl = new StringBuffer(String.valueOf(htmlfile)).append("?Method=getChangePasswordScreen").toString();
      }
      else
      {
        modDocName = URLEncoder.encode(docName);
        logonUrl = new StringBuffer(String.valueOf(htmlfile)).append("?Method=logon&Docname=").append(modDocName).toString();
        changePasswordScreenUrl = new StringBuffer(String.valueOf(htmlfile)).append("?Method=getChangePasswordScreen&Docname=").append(modDocName).toString();
      }

      HTMLTagHandler[] tagHandlers = new HTMLTagHandler[5];

      StringTagHandler tagHandler = new PathTagHandler(CHANGE_PASSWORD_SCREEN_TAG);
      tagHandler.setStringContents(changePasswordScreenUrl);
      tagHandlers[0] = tagHandler;

      // The change-password form always posts to the plain logon method, with no Docname.
      tagHandler = new PathTagHandler(CHANGE_PASSWORD_TAG);
      tagHandler.setStringContents(new StringBuffer(String.valueOf(htmlfile)).append("?Method=logon").toString());
      tagHandlers[1] = tagHandler;

      tagHandler = new PathTagHandler(LOGON_TAG);
      tagHandler.setStringContents(logonUrl);
      tagHandlers[2] = tagHandler;

      tagHandler = new StringTagHandler(SECURITY_TAG);
      tagHandler.setStringContents(this.m_isDefaultSecurityModeOn ? "true" : "false");
      tagHandlers[3] = tagHandler;
      tagHandler = new StringTagHandler(ERROR_TAG);
      // With no error message the contents stay null, so StringTagHandler writes nothing and the
      // tag simply disappears from the page.
      if (errorMsg != null)
      {
        tagHandler.setStringContents(new StringBuffer("<p><script language=\"JavaScript\">\nalert(\"").append(escapeScriptString(errorMsg)).append("\")\n</script>\n</p>").toString());
      }

      tagHandlers[4] = tagHandler;

      // The page name is used as given here; getLogonScreen is the entry point that trims and
      // unquotes it.
      String fixedUpLogonHTMLPage = logonHTMLPage != null ? logonHTMLPage : LOGON_HTML;
      return generateScreen(fixedUpLogonHTMLPage, tagHandlers);
    }
    catch (Exception e)
    {
      Log.logException(null, e);
    }

    Result result = new Result();
    result.setErrorCode(ErrorCode.SERVER_UNKNOWN_PROCESS_ERROR);
    return result;
  }

  /**
   * Renders any template with the given handlers into a temporary file. Every failure, including a
   * page rejected by htmlPagePath, is swallowed without logging and reported only as
   * SERVER_UNKNOWN_PROCESS_ERROR.
   */
  public Result generateScreen(String htmlpage, HTMLTagHandler[] tagHandlers)
  {
    try
    {
      Reader inStream = SystemEnvironment.getTranslationBundle().openReader(htmlPagePath(htmlpage));

      String attrFileName = BQFile.uniqueFileName();
      Writer attrOutStream = SystemEnvironment.getTranslationBundle().openWriter(attrFileName);
      HTMLParser.replaceTagWithString(inStream, attrOutStream, tagHandlers);

      inStream.close();
      attrOutStream.close();

      Result result = new Result();
      result.setResponseHeader(SystemEnvironment.getTranslationBundle().getHTMLTextHeader());

      BQFile file = new BQFile();
      file.newInputFile(attrFileName);
      result.setByteBlob(file);

      return result;
    }
    catch (Exception e)
    {
    }
    Result result = new Result();
    result.setErrorCode(ErrorCode.SERVER_UNKNOWN_PROCESS_ERROR);
    return result;
  }

  public Result getChangePasswordScreen(String cgiurl, String changePasswordScreenHTMLPage, String prevMethod, UlongObject messageID)
  {
    try
    {
      // Null selects changepwd.html; otherwise the trimmed, unquoted name is used.
      String changePasswordScreenResultPage = changePasswordScreenHTMLPage != null ? removeBeginEndDoubleQuotes(changePasswordScreenHTMLPage.trim()) : null;

      String changePasswordUrl = null;

      if (prevMethod == null)
      {
        changePasswordUrl = new StringBuffer(String.valueOf(getScriptPath(cgiurl))).append("?Method=logon").toString();
      }
      else
      {
        // PrevMethod is URL-encoded into the form target, so the logon request can tell which
        // method led to the password change.
        changePasswordUrl = new StringBuffer(String.valueOf(getScriptPath(cgiurl))).append("?Method=logon&PrevMethod=").append(URLEncoder.encode(prevMethod)).toString();
      }

      HTMLTagHandler[] tagHandlers = new HTMLTagHandler[1];
      StringTagHandler tagHandler = new PathTagHandler(CHANGE_PASSWORD_TAG);
      tagHandler.setStringContents(changePasswordUrl);
      tagHandlers[0] = tagHandler;

      String fixedUpChangePasswordScreenHTMLPage = changePasswordScreenResultPage == null ? CHANGE_PASSWORD_HTML : changePasswordScreenResultPage;
      return generateScreen(fixedUpChangePasswordScreenHTMLPage, tagHandlers);
    }
    catch (Exception e)
    {
      Log.logException(null, e);
    }

    Result result = new Result();
    result.setErrorCode(ErrorCode.SERVER_UNKNOWN_PROCESS_ERROR);
    return result;
  }

  /**
   * Builds installed/html/page and confirms that its canonical form lies inside the canonical html
   * directory. With installed directory /opt/app, "logon.html" passes, while "../conf/x" resolves
   * to /opt/app/conf/x and throws IOException. The separator appended to basePath stops a sibling
   * such as /opt/app/html2 from matching. The returned path is the non-canonical one.
   */
  private String htmlPagePath(String page) throws IOException
  {
    String htmlDir = new StringBuffer(String.valueOf(this.m_installedDirectory)).append(File.separator).append(HTML_DIR).toString();
    String path = new StringBuffer(htmlDir).append(File.separator).append(page).toString();
    String basePath = new File(htmlDir).getCanonicalPath();
    if (!new File(path).getCanonicalPath().startsWith(basePath + File.separator))
    {
      throw new IOException(new StringBuffer("Invalid HTML page: ").append(page).toString());
    }
    return path;
  }

  private String getErrorString(Result result)
  {
    // SERVER_REQUEST_IS_PROCESSING is reported with the SERVER_IS_LOADED text; every other code
    // maps to its own string.
    return ErrorCode.getErrorString(result.getErrorCode() == ErrorCode.SERVER_REQUEST_IS_PROCESSING ? ErrorCode.SERVER_IS_LOADED : result.getErrorCode());
  }

  public Result getLogonScreen(String cgiurl, String docName, String logonHTMLPage, UlongObject messageID)
  {
    // Public entry for the logon page without an error alert. It trims and unquotes the page name
    // before delegating.
    return generateLogonScreen(cgiurl, docName, null, logonHTMLPage != null ? removeBeginEndDoubleQuotes(logonHTMLPage.trim()) : null, messageID);
  }

  // Returns the path part of the URL, without scheme and host
  private String getScriptPath(String cgi)
  {
    String url = cgi.substring(cgi.indexOf("//") + 2);
    int index = url.indexOf("/");
    if (index == -1)
    {
      return null;
    }
    return url.substring(index);
  }

  /**
   * Non-lite listing with no folder, search or override; no audit line is written.
   */
  public Result getUserAccessibleDocuments(String username, String password, String cgiurl, String contentTableHTMLPage, UlongObject messageID)
  {
    return fetchUserAccessibleDocuments(username, password, cgiurl, contentTableHTMLPage, messageID, false, null, null, false);
  }

  public Result getUserAccessibleFolderDocuments(String username, String password, String cgiurl, String contentTableResultPage, UlongObject messageID, String folderName)
  {
    Date startTime = null;
    // startTime is taken only while audit mode is on. The audit line is written only when the call
    // succeeds and the mode is still on.
    if (AuditLog.getAuditLogMode())
    {
      startTime = new Date();
    }
    Result result = fetchUserAccessibleDocuments(username, password, cgiurl, contentTableResultPage, messageID, true, folderName, null, false);

    if ((result.getErrorCode() == 0) && (AuditLog.getAuditLogMode()))
    {
      Date endTime = new Date();
      String serverName = "None";
      // The server host name is recorded only when the service is a QueryServiceImpl; otherwise it
      // is logged as "None".
      if ((this.m_queryService instanceof QueryServiceImpl))
      {
        serverName = ((QueryServiceImpl)this.m_queryService).getServerHostname();
      }
      AuditLog.writeLine(startTime, endTime, username, "Retrieve Folder Docs", folderName, serverName);
    }

    return result;
  }

  /**
   * Lite listing with no folder or search filter, and without an audit entry.
   */
  public Result getUserAccessibleLiteDocuments(String username, String password, String cgiurl, String contentTableResultPage, UlongObject messageID)
  {
    return fetchUserAccessibleDocuments(username, password, cgiurl, contentTableResultPage, messageID, true, null, null, false);
  }

  /**
   * Same as logon but renders the page in lite mode and audits under "liteLogon".
   */
  public Result liteLogon(String username, String password, String cgiurl, String postLogonHTMLPage, String docName, ScriptInfo scriptInfo, String newPassword, String userAgent, String forgotEntityName, String brio_password, UlongObject messageID)
  {
    Date startTime = null;
    if (AuditLog.getAuditLogMode())
    {
      startTime = new Date();
    }
    Result logonResult = doLogon(username, password, cgiurl, postLogonHTMLPage, docName, scriptInfo, newPassword, userAgent, forgotEntityName, brio_password, messageID, true);

    if ((logonResult.getErrorCode() == 0) && (AuditLog.getAuditLogMode()))
    {
      Date endTime = new Date();
      String serverName = "None";
      if ((this.m_queryService instanceof QueryServiceImpl))
      {
        serverName = ((QueryServiceImpl)this.m_queryService).getServerHostname();
      }
      AuditLog.writeLine(startTime, endTime, username, "liteLogon", "None", serverName);
    }

    return logonResult;
  }

  /**
   * Non-lite logon. A successful call is written to the audit log under "logon" with the time
   * taken.
   */
  public Result logon(String username, String password, String cgiurl, String postLogonHTMLPage, String docName, ScriptInfo scriptInfo, String newPassword, String userAgent, String forgotEntityName, String brio_password, UlongObject messageID)
  {
    Date startTime = null;
    if (AuditLog.getAuditLogMode())
    {
      startTime = new Date();
    }
    Result logonResult = doLogon(username, password, cgiurl, postLogonHTMLPage, docName, scriptInfo, newPassword, userAgent, forgotEntityName, brio_password, messageID, false);

    if ((logonResult.getErrorCode() == 0) && (AuditLog.getAuditLogMode()))
    {
      Date endTime = new Date();
      String serverName = "None";
      if ((this.m_queryService instanceof QueryServiceImpl))
      {
        serverName = ((QueryServiceImpl)this.m_queryService).getServerHostname();
      }
      AuditLog.writeLine(startTime, endTime, username, "logon", "None", serverName);
    }

    return logonResult;
  }

  /**
   * If the name starts with a quote, the first and last characters are dropped whatever the last
   * one is. "\"a.html\"" becomes a.html, and a lone quote becomes an empty string. Names without a
   * leading quote are returned unchanged.
   */
  private String removeBeginEndDoubleQuotes(String fileName)
  {
    if (fileName.startsWith("\""))
    {
      StringBuffer strBuf = new StringBuffer();
      int len = fileName.length();
      for (int i = 1; i < len - 1; i++)
      {
        strBuf.append(fileName.charAt(i));
      }
      return strBuf.toString();
    }
    return fileName;
  }

  /**
   * Lite listing filtered by searchCriteria. documentOverride must be non-null; only the value 1
   * turns the override on, and any other value leaves it off.
   */
  public Result search(String username, String password, String cgiurl, String contentTableResultPage, UlongObject messageID, String searchCriteria, UlongObject documentOverride)
  {
    boolean docOverride = false;

    if (documentOverride.getValue() == 1)
    {
      docOverride = true;
    }

    Date startTime = null;
    if (AuditLog.getAuditLogMode())
    {
      startTime = new Date();
    }
    Result result = fetchUserAccessibleDocuments(username, password, cgiurl, contentTableResultPage, messageID, true, null, searchCriteria, docOverride);

    if ((result.getErrorCode() == 0) && (AuditLog.getAuditLogMode()))
    {
      Date endTime = new Date();
      String serverName = "None";
      if ((this.m_queryService instanceof QueryServiceImpl))
      {
        serverName = ((QueryServiceImpl)this.m_queryService).getServerHostname();
      }
      AuditLog.writeLine(startTime, endTime, username, "search", "None", serverName);
    }

    return result;
  }

  public void setDefaultSecurityMode(boolean securityMode)
  {
    this.m_isDefaultSecurityModeOn = securityMode;
  }

  /**
   * Sets the base directory for templates; htmlPagePath reads it on every page lookup.
   */
  public void setInstalledDirectory(String installedDirectory)
  {
    this.m_installedDirectory = installedDirectory;
  }

  public void setQueryService(QueryService queryService)
  {
    this.m_queryService = queryService;
  }

  /**
   * Describes one accepted tag argument. Lookups match tokens against m_name as a prefix, and
   * m_isStringValue requires the value to be double-quoted.
   */
  class ArgumentDescription
  {
    public String m_name = null;
    public boolean m_isStringValue = false;

    ArgumentDescription() {  }
  }

  /**
   * Parses free-form tag arguments such as bordersize=2 target="main" into a Hashtable.
   * StringTokenizer splits on whitespace, so a quoted value containing spaces arrives as several
   * tokens and is joined again.
   */
  class ArgumentParser
  {
    private final String EQUALSYMBOL = "=";
    private final String DOUBLEQUOTES = "\"";

    ArgumentParser() {  }

    /**
     * Extracts the value from a token that holds or follows the equals sign. Non-string values are
     * returned as they are. String values must begin with a quote, and the quotes are kept in the
     * result.
     */
    private String getArgValAfterEqualSign(String curTok, StringTokenizer tokens, boolean tokenContainsEqualSign, boolean isStringValue) {
      String strVal = null;
      String curTokenVal = curTok;

      if (tokenContainsEqualSign)
      {
        // A token ending in "=" takes the whole next token as its value and assumes that such a
        // token exists.
        if (curTokenVal.endsWith("="))
        {
          strVal = tokens.nextToken();
        }
        else
        {
          // Takes the text after the first '='. When the token has no '=', indexOf gives -1, so
          // the whole token is used; "2" stays "2".
          strVal = curTokenVal.substring(curTokenVal.indexOf('=') + 1);
        }
      }
      else
      {
        strVal = curTokenVal;
      }

      if (isStringValue)
      {
        if ((strVal.startsWith("\"")) == true)
        {
          if (strVal.length() > 1)
          {
            // A value quoted within one token, such as "main" with its quotes, is returned with
            // the quotes.
            if (strVal.endsWith("\""))
            {
              return strVal;
            }
            // An opening quote with more text, such as "my followed by frame", takes tokens up to
            // the closing one. The result is "my frame" with a trailing space, because
            // getStringArgumentValue puts a space before and after each token.
            String str = getStringArgumentValue(tokens, false);
            if (str != null)
            {
              strVal = new StringBuffer(strVal).append(str).toString();
              return strVal;
            }
          }
          else
          {
            // A lone quote means the value starts in the next token, which must then begin with a
            // quote.
            String str = getStringArgumentValue(tokens, true);
            if (str != null)
            {
              strVal = str;
              return strVal;
            }
          }
        }
      }
      else return strVal;

      // Reached when a string value is unquoted or never closed. The caller then stores nothing
      // for that argument.
      return null;
    }

    /**
     * Accepts name=value, name= value and name = value. For bordersize = 2 the tokens are
     * bordersize, = and 2: the lone "=" is skipped and 2 is parsed. Any token this method reads is
     * consumed, even when it returns null.
     */
    private String getArgumentValue(String curTok, StringTokenizer tokens, boolean isStringValueType) {
      int idx = curTok.indexOf('=');
      String strVal = null;
      boolean tokContainsEqal = false;

      if (idx > -1)
      {
        // The value follows '=' in this same token, so no further tokens are needed.
        if (idx + 1 < curTok.length())
        {
          return getArgValAfterEqualSign(curTok, tokens, true, isStringValueType);
        }

        // The token ends with '=', so the value must come from the next token.
        tokContainsEqal = true;
      }

      boolean tokensLeft = tokens.hasMoreTokens();
      if (tokensLeft)
      {
        String nextTok = tokens.nextToken();
        // Tokens after the name are lowercased too, so a value read from them is lowercase.
        nextTok = nextTok.toLowerCase();
        if (!tokContainsEqal)
        {
          if ((nextTok.startsWith("=")) == true)
          {
            if ((nextTok.length() == 1) && (tokens.hasMoreTokens()))
            {
              nextTok = tokens.nextToken();
              nextTok = nextTok.toLowerCase();
            }

            tokContainsEqal = true;
          }
          else
          {
            // A name not followed by '=', as in bordersize 2, gives no value, and the token 2 has
            // already been consumed.
            return null;
          }

        }

        strVal = null;
        // Rejects a next token that starts with '=' although the name token already ended with
        // one, and a token without '=' that never followed one.
        if ((((nextTok.startsWith("=")) == true) && (tokContainsEqal)) || (((nextTok.startsWith("=")) == false) && (!tokContainsEqal)))
        {
          return null;
        }

        strVal = getArgValAfterEqualSign(nextTok, tokens, tokContainsEqal, isStringValueType);

        return strVal;
      }

      return null;
    }

    /**
     * The whole token is lowercased before matching, so values come back lowercase. target="Main"
     * is stored under the key target with the value "main", quotes included. Keys are the
     * descriptors' m_name values, and the first descriptor whose name prefixes the token wins.
     * Tokens that match nothing are skipped.
     */
    public Hashtable getArgumentsValues(String args, ArgumentDescription[] argsDesc)
    {
      Hashtable argsTable = new Hashtable();
      StringTokenizer tokenizer = new StringTokenizer(args);
      String currToken = null;
      while (tokenizer.hasMoreTokens() == true)
      {
        currToken = tokenizer.nextToken();
        currToken = currToken.toLowerCase();

        String foundArgument = null;
        String argValue = null;

        for (int i = 0; i < argsDesc.length; i++)
        {
          if (currToken.startsWith(argsDesc[i].m_name.toLowerCase()) == false)
            continue;
          foundArgument = argsDesc[i].m_name;

          // Value parsing may take further tokens from the same tokenizer, so the outer loop
          // resumes after them.
          argValue = getArgumentValue(currToken, tokenizer, argsDesc[i].m_isStringValue);

          break;
        }

        // An argument whose value could not be parsed is left out of the table, and a later valid
        // repeat of it can still set it.
        if ((foundArgument != null) && (argValue != null))
        {
          argsTable.put(foundArgument, argValue);
        }
      }

      return argsTable;
    }

    // Collects tokens until the closing double quote of a quoted value
    private String getStringArgumentValue(StringTokenizer tokens, boolean checkFirstToken) {
      // Starts with a single space and appends each token followed by a space. Returns null if the
      // tokens run out before a closing quote.
      String retVal = " ";
      boolean keepTokenizing = true;

      // When the caller has only seen a lone quote, the next token must open the quoted value. A
      // token longer than one character that does not start with a quote ends the search at once
      // with null.
      if ((checkFirstToken) && (tokens.hasMoreTokens()))
      {
        String firstToken = tokens.nextToken();
        boolean startsWithDQuote = false;
        boolean endsWithDQuote = false;
        if (firstToken.length() > 1)
        {
          startsWithDQuote = firstToken.startsWith("\"");
          endsWithDQuote = firstToken.endsWith("\"");
          if ((startsWithDQuote) && (endsWithDQuote))
          {
            return firstToken;
          }
          if ((startsWithDQuote) && (!endsWithDQuote))
          {
            retVal = new StringBuffer(firstToken).append(" ").toString();
          }
          else if (!startsWithDQuote) {
            return null;
          }
        }
      }
      while ((keepTokenizing == true) && (tokens.hasMoreTokens()))
      {
        String nextTok = tokens.nextToken();
        retVal = new StringBuffer(retVal).append(nextTok).append(" ").toString();
        // A closing token is longer than one character and ends, but does not start, with a quote,
        // or it is exactly one quote character.
        if (nextTok.length() > 1)
        {
          if ((nextTok.endsWith("\"")) && (!nextTok.startsWith("\"")))
          {
            keepTokenizing = false;
          }
        }
        else
        {
          if ((nextTok.equals("\"") == true))
          {
            keepTokenizing = false;
          }
        }
      }

      return keepTokenizing ? null : retVal;
    }
  }

  /**
   * Writes the document list for DOC_LIST_TAG. Its layout comes from the tag's arguments, and the
   * list itself from the query service using the stored credentials.
   */
  class DocListTagHandler
    implements HTMLTagHandler
  {
    private final String TARGET = "target";
    private final String TABLE = "usetable";
    private final String INCLUDEICONS = "includeicons";
    private final String BGCOLOR = "bgcolor";
    private final String BORDER = "bordersize";
    private final String BORDERCOLOR = "bordercolor";
    private final String CELLPADDING = "cellpadding";
    private final String CELLSPACING = "cellspacing";
    private final String HSPACE = "hspace";
    private final String VALIGN = "valign";
    private final String ALIGN = "align";
    private final String VSPACE = "vspace";
    private final String TABLE_WIDTH = "tablewidth";
    private final String LINK_TD_WIDTH = "linktdwidth";
    private final String FONTSIZE = "fontsize";
    private final String FONTFACE = "fontface";
    private final String FORMAT = "format";
    private final String EQUALSIGN = "=";
    private final String DOUBLEQUOTE = "\"";
    private final String HTML_TD = "<TD>\n";
    private final String HTML_END_TD = "</TD>\n";
    private final String NEWLINE = "\n";
    /**
     * Must equal the number of descriptors filled in getArgumentsValues, which are indices 0 to
     * 15.
     */
    private final int TOTAL_ARGUMENTS = 16;
    private String m_tagName = null;
    private String m_username = null;
    private String m_password = null;
    private String m_CGIURL = null;
    private QueryService m_queryService = null;
    private HTMLQueryService.DocumentInfoArraySorter m_documentSorter = null;
    private UlongObject m_messageID = null;
    /**
     * Counter behind the f0, f1, ... JavaScript variable names written by buildFolder.
     */
    private int m_totalFolders = 0;

    /**
     * Leaves the credentials and URL null, so replaceTag writes nothing until setUsername,
     * setPassword and setCGIURL have all been called.
     */
    public DocListTagHandler(String tag)
    {
      this.m_tagName = tag;
      this.m_documentSorter = new HTMLQueryService.DocumentInfoArraySorter();
    }

    public DocListTagHandler(String tag, String username, String password, String cgi, QueryService queryService, UlongObject messageID)
    {
      this.m_tagName = tag;
      this.m_username = username;
      this.m_password = password;
      this.m_CGIURL = cgi;
      this.m_queryService = queryService;
      this.m_messageID = messageID;
      this.m_documentSorter = new HTMLQueryService.DocumentInfoArraySorter();
    }

    /**
     * Emits JavaScript: urlpath, the getDocument URL plus the encoded unique-id prefix, and
     * docList, an array whose entries follow writeDocListArrayItem's layout. The documents must be
     * in list order, with each folder's contents directly after it at higher folder levels.
     */
    private void buildDocListArray(Object[] documents, Writer writer, boolean docOverride) throws IOException
    {
      if ((documents == null) || (documents.length <= 0))
      {
        return;
      }

      DocumentInfo docInfo = null;
      int privilege = 0;
      String docDisplayName = null;
      String docURL = null;
      String odcFile = "root";

      String urlpath = new StringBuffer(String.valueOf(this.m_CGIURL)).append("?Method=getDocument&Docname=").append(URLEncoder.encode(SystemEnvironment.getUniqueIdPrefix())).toString();
      writer.write(new StringBuffer("urlpath = \"").append(urlpath).append("\";\n").toString());
      writer.write("docList = new Array;\n");
      // The index moves by one for a document, or past a folder's whole subtree when
      // buildDocListArrayFolder returns.
      for (int i = 0; i < documents.length; )
      {
        docInfo = (DocumentInfo)documents[i];
        boolean isFolder = docInfo.isFolder();
        privilege = docInfo.getPriviledge();
        uniqueDocName(docInfo);
        docDisplayName = docInfo.getDocumentDisplayName();
        docURL = buildDocURL(URLEncoder.encode(Integer.toString(docInfo.getDocUniqueId())), null);
        if (isFolder)
        {
          i = buildDocListArrayFolder(i, "root", documents, writer);
        }
        else
        {
          // With override on, a top-level document's group slot holds its OCE file, and a null or
          // empty value becomes "root". With it off, the group is always "root".
          if (docOverride)
          {
            odcFile = docInfo.getOCEFile();
            if ((odcFile == null) || (odcFile.equals("")))
              odcFile = "root";
          }
          // Passing i keeps each docList index equal to the entry's position in documents, nested
          // entries included.
          writeDocListArrayItem(i, odcFile, docDisplayName, docURL, docInfo.getDescription(), false, privilege, docInfo.getCreateDate(), writer);

          i++;
        }
      }
    }

    // Writes the folder and everything nested below it; returns the index after the folder's content
    private int buildDocListArrayFolder(int index, String folderParentName, Object[] documents, Writer writer)
      throws IOException
    {
      // Writes the folder, then every following entry with a higher folder level. For levels F1:0,
      // D1:1, F2:1, D2:2, D3:0 starting at F1, D1 and F2 are grouped under F1, D2 under F2, and
      // the method returns 4, the index of D3.
      DocumentInfo folderInfo = (DocumentInfo)documents[index];
      int folderLevel = folderInfo.getFolderLevel();
      int privilege = folderInfo.getPriviledge();
      uniqueDocName(folderInfo);
      String folderDisplayName = folderInfo.getDocumentDisplayName();
      String docURL = buildDocURL(URLEncoder.encode(Integer.toString(folderInfo.getDocUniqueId())), null);
      // Folder entries always record privilege 0, whatever the folder's own privilege.
      privilege = 0;
      writeDocListArrayItem(index, folderParentName, folderDisplayName, docURL, folderInfo.getDescription(), true, privilege, folderInfo.getCreateDate(), writer);
      index++;

      DocumentInfo docInfo = null;
      while ((index < documents.length) && ((docInfo = (DocumentInfo)documents[index]).getFolderLevel() > folderLevel))
      {
        if (docInfo.isFolder())
        {
          // A nested folder's group slot is this folder's display name, not an OCE file.
          index = buildDocListArrayFolder(index, folderDisplayName, documents, writer);
        }
        else
        {
          String docDisplayName = docInfo.getDocumentDisplayName();
          docURL = buildDocURL(URLEncoder.encode(Integer.toString(docInfo.getDocUniqueId())), null);
          privilege = docInfo.getPriviledge();
          writeDocListArrayItem(index, folderDisplayName, docDisplayName, docURL, docInfo.getDescription(), false, privilege, docInfo.getCreateDate(), writer);

          index++;
        }
      }

      return index;
    }

    /**
     * docName arrives already URL-encoded, while the display name is written as it is. Any
     * exception is swallowed, which ends only this link's output.
     */
    private void buildDocNameLink(String docName, String docDisplayName, String target, boolean usingTable, Writer writer, Hashtable argsTable)
    {
      try
      {
        String tdTag = null;
        if (usingTable)
        {
          tdTag = buildTDTag(argsTable);
          writer.write(tdTag);
        }

        writer.write("<NOBR>\n");
        String fontFace = (String)argsTable.get(FONTFACE);
        if (fontFace != null)
        {
          writer.write(new StringBuffer("<Font face=").append(fontFace).append(">\n").toString());
        }

        String fontSize = (String)argsTable.get(FONTSIZE);
        if (fontSize != null)
        {
          writer.write(new StringBuffer("<font size=").append(fontSize).append(">\n").toString());
        }

        String encDocName = docName;
        if (target != null)
        {
          // target is the parsed value with its quotes, so the result looks like TARGET="main".
          writer.write(new StringBuffer("<A HREF=\"").append(this.m_CGIURL).append("?Method=getDocument&Docname=").append(encDocName).append("\"").append(" TARGET=").append(target).append(">").append(docDisplayName).append("</A>\n").toString());
        }
        else
        {
          writer.write(new StringBuffer("<A HREF=\"").append(this.m_CGIURL).append("?Method=getDocument&Docname=").append(encDocName).append("\">").append(docDisplayName).append("</A>\n").toString());
        }

        if (usingTable)
        {
          writer.write(HTML_END_TD);
          writer.write("</TR>\n");
        }
        else
        {
          writer.write("<BR>\n");
        }
      }
      catch (Exception ex)
      {
      }
    }

    /**
     * Every call in this class passes a null target, so it returns the encoded id unchanged.
     */
    private String buildDocURL(String urldocName, String target)
    {
      if (target != null)
      {
        return new StringBuffer(String.valueOf(urldocName)).append("\"").append(" TARGET=").append(target).toString();
      }
      return urldocName;
    }

    private void buildDocumentList(Object[] documents, String args, Writer writer, boolean docOverride)
      throws IOException
    {
      // With null args the table stays null, and nothing at all is written.
      Hashtable argsTable = null;
      if (args != null)
        argsTable = getArgumentsValues(args);
      if (argsTable == null)
        return;
      String format = (String)argsTable.get(FORMAT);
      // A missing format means HTML. "array" selects the JavaScript array, and any other value
      // writes nothing.
      boolean isHTMLFormat = (format == null) || (format.equalsIgnoreCase("html"));
      if (isHTMLFormat)
      {
        buildDocumentList(documents, argsTable, writer);
      }
      else if ((format != null) && (format.equalsIgnoreCase("array")))
      {
        buildDocListArray(documents, writer, docOverride);
      }
    }

    /**
     * Writes one link per non-folder document, sorted by display name, in a table by default. The
     * array form is not sorted, because it depends on folder contents following their folder.
     */
    private void buildDocumentList(Object[] objectArray, Hashtable argsTable, Writer writer)
      throws IOException
    {
      if ((objectArray == null) || (objectArray.length <= 0))
      {
        return;
      }
      DocumentInfo docInfo = null;
      boolean isFolder = false;
      objectArray = this.m_documentSorter.sort(objectArray);
      String iconInfo = (String)argsTable.get(INCLUDEICONS);
      // Icons are on unless includeicons has a value other than yes.
      boolean useIcon = (iconInfo == null) || (iconInfo.equals("yes"));
      String tableTag = buildTableTag(argsTable);
      if (tableTag != null)
        writer.write(tableTag);
      for (int i = 0; i < objectArray.length; i++)
      {
        docInfo = (DocumentInfo)objectArray[i];
        isFolder = docInfo.isFolder();
        // Folders are skipped, so this form is a flat list of documents only.
        if (isFolder)
          continue;
        String icon = null;
        switch (docInfo.getPriviledge())
        {
        case QUICKVIEW:
          icon = "/odsimage/bqv.gif";
          break;
        case QUICKVIEW_WITH_REFRESH:
          icon = "/odsimage/bqvr.gif";
          break;
        case INSIGHT:
          icon = "/odsimage/bqi.gif";
          break;
        case INSIGHT_WITH_REFRESH:
          icon = "/odsimage/bqir.gif";
          break;
        case INQUERY:
          icon = "/odsimage/bqy.gif";
          break;
        case DATAMODEL:
          icon = "/odsimage/bqdm.gif";
          break;
        default:
          icon = "/odsimage/bqv.gif";
        }

        String docName = uniqueDocName(docInfo);

        String target = (String)argsTable.get(TARGET);

        // In table mode each document gets a TR, an optional TD with its icon and a TD with the
        // link, which buildDocNameLink closes. Without a table, links are separated by BR.
        if (tableTag != null)
          writer.write(buildTRTag(argsTable));
        if (useIcon)
        {
          if (tableTag != null)
            writer.write(HTML_TD);
          writer.write(new StringBuffer("<IMG src=\"").append(icon).append("\">\n").toString());
          if (tableTag != null)
            writer.write(HTML_END_TD);
        }
        buildDocNameLink(URLEncoder.encode(docName), docInfo.getDocumentDisplayName(), target, tableTag != null, writer, argsTable);
      }

      if (tableTag != null)
        writer.write("</TABLE>\n");
    }

    /**
     * Emits a generateTree JavaScript function that builds nested gFld, insFld, insDoc and gLnk
     * calls, under a root named Documents, from the same level-ordered list as the array form.
     */
    private void buildDocumentTree(Object[] documents, Hashtable argsTable, Writer writer)
    {
      try
      {
        writer.write("function generateTree()\n{\n");

        writer.write("var rootName=\"Documents\"\n");

        writer.write("foldersTree=gFld(rootName)\n");
        if (documents != null)
        {
          int curIndx = 0;
          while (curIndx < documents.length)
          {
            if (((DocumentInfo)documents[curIndx]).isFolder())
            {
              curIndx = buildFolder("foldersTree", documents, argsTable, curIndx, writer);
            }
            else
            {
              buildTreeLink((DocumentInfo)documents[curIndx], "foldersTree", argsTable, writer);
              curIndx++;
            }
          }
          writer.write("clickOnFolderRec(foldersTree,rootName)\n");
        }

        writer.write("}\n");
      }
      catch (IOException e)
      {
        Log.logException("Generate Tree exception", e);
      }
    }

    /**
     * Despite its name, curLevel is an index into documents. Like buildDocListArrayFolder, this
     * method writes the folder's entries and returns the index of the first entry at or above the
     * folder's level.
     */
    private int buildFolder(String rootVarName, Object[] documents, Hashtable argsTable, int curLevel, Writer writer)
      throws IOException
    {
      int folderLevel = ((DocumentInfo)documents[curLevel]).getFolderLevel();
      String folderDocName = null;
      // Names come from m_totalFolders, so they stay unique within one handler unless
      // resetFolderIndex runs.
      String folderVarName = new StringBuffer("f").append(nextFolderIndex()).toString();
      folderDocName = ((DocumentInfo)documents[curLevel]).getDocumentDisplayName();
      writer.write(new StringBuffer("var ").append(folderVarName).append("=").append("insFld").append("(").append(rootVarName).append(",gFld(\"").append(encodeString(folderDocName)).append("\"))\n").toString());

      DocumentInfo docInfo = null;
      curLevel++;

      docInfo = curLevel < documents.length ? (DocumentInfo)documents[curLevel] : null;
      while ((curLevel < documents.length) && (docInfo.getFolderLevel() > folderLevel))
      {
        if (docInfo.isFolder())
        {
          curLevel = buildFolder(folderVarName, documents, argsTable, curLevel, writer);
        }
        else
        {
          buildTreeLink(docInfo, folderVarName, argsTable, writer);
          curLevel++;
        }
        // docInfo is refreshed only while the index is in range, and the loop test checks the
        // bound before using it.
        if (curLevel < documents.length)
        {
          docInfo = (DocumentInfo)documents[curLevel];
        }
      }

      return curLevel;
    }

    /**
     * Gives "<TD WIDTH=30 >" for linktdwidth=30, or a bare "<TD >" without it.
     */
    private String buildTDTag(Hashtable argsTable)
    {
      String tag = null;
      tag = "<TD ";
      String width = null;
      if ((width = (String)argsTable.get(LINK_TD_WIDTH)) != null)
      {
        tag = new StringBuffer(tag).append("WIDTH=").append(width).append(" ").toString();
      }

      tag = new StringBuffer(tag).append(">\n").toString();

      return tag;
    }

    /**
     * VALIGN is written before ALIGN, each only if present; the align variable is reused for both.
     */
    private String buildTRTag(Hashtable argsTable)
    {
      String tag = null;
      tag = "<TR ";
      String align = null;
      if ((align = (String)argsTable.get(VALIGN)) != null)
      {
        tag = new StringBuffer(tag).append("VALIGN=").append(align).append(" ").toString();
      }

      if ((align = (String)argsTable.get(ALIGN)) != null)
      {
        tag = new StringBuffer(tag).append("ALIGN=").append(align).append(" ").toString();
      }

      tag = new StringBuffer(tag).append(">\n").toString();

      return tag;
    }

    /**
     * Returns null when usetable has a value other than yes. That null turns off table mode in
     * buildDocumentList. Each attribute is copied as parsed, quotes included.
     */
    private String buildTableTag(Hashtable argsTable)
    {
      String tag = null;
      String table = (String)argsTable.get(TABLE);
      boolean useTable = table == null || table.equals("yes");
      if (useTable)
      {
        tag = "<Table ";
        String bgcolor = null;
        if ((bgcolor = (String)argsTable.get(BGCOLOR)) != null)
        {
          tag = new StringBuffer(tag).append("BGCOLOR=").append(bgcolor).append(" ").toString();
        }

        String border = null;
        if ((border = (String)argsTable.get(BORDER)) != null)
        {
          tag = new StringBuffer(tag).append("BORDER=").append(border).append(" ").toString();
        }

        String bordercolor = null;
        if ((bordercolor = (String)argsTable.get(BORDERCOLOR)) != null)
        {
          tag = new StringBuffer(tag).append("BORDERCOLOR=").append(bordercolor).append(" ").toString();
        }

        String cellpadding = null;
        if ((cellpadding = (String)argsTable.get(CELLPADDING)) != null)
        {
          tag = new StringBuffer(tag).append("CELLPADDING=").append(cellpadding).append(" ").toString();
        }

        String cellspacing = null;
        if ((cellspacing = (String)argsTable.get(CELLSPACING)) != null)
        {
          tag = new StringBuffer(tag).append("CELLSPACING=").append(cellspacing).append(" ").toString();
        }

        String hspace = null;
        if ((hspace = (String)argsTable.get(HSPACE)) != null)
        {
          tag = new StringBuffer(tag).append("HSPACE=").append(hspace).append(" ").toString();
        }

        String vspace = null;
        if ((vspace = (String)argsTable.get(VSPACE)) != null)
        {
          tag = new StringBuffer(tag).append("VSPACE=").append(vspace).append(" ").toString();
        }

        String tableWidth = null;
        if ((tableWidth = (String)argsTable.get(TABLE_WIDTH)) != null)
        {
          tag = new StringBuffer(tag).append("WIDTH=").append(tableWidth).append(" ").toString();
        }

        tag = new StringBuffer(tag).append(">\n").toString();
      }
      return tag;
    }

    private void buildTreeLink(DocumentInfo documentInfo, String rootVarName, Hashtable argsTable, Writer writer)
      throws IOException
    {
      String docName = uniqueDocName(documentInfo);

      String encDocName = URLEncoder.encode(docName);

      String target = (String)argsTable.get(TARGET);

      String docURL = buildURL(encDocName, target);

      int priv = 0;
      // With icons off, the privilege passed to gLnk is 0.
      if (showIcons(argsTable))
      {
        priv = documentInfo.getPriviledge();
      }

      String docDisplayName = documentInfo.getDocumentDisplayName();

      writer.write(new StringBuffer("insDoc(").append(rootVarName).append(",gLnk(").append(priv).append(",\"").append(encodeString(docDisplayName)).append("\", \"").append(docURL).append("\"))\n").toString());
    }

    /**
     * With a target, a quote and a TARGET attribute are appended after the URL. Otherwise this is
     * the plain getDocument URL.
     */
    private String buildURL(String encDocName, String target)
    {
      if (target != null)
      {
        return new StringBuffer(String.valueOf(this.m_CGIURL)).append("?Method=getDocument&Docname=").append(encDocName).append("\"").append(" TARGET=").append(target).toString();
      }

      return new StringBuffer(String.valueOf(this.m_CGIURL)).append("?Method=getDocument&Docname=").append(encDocName).toString();
    }

    // Escapes quotes, backslashes and line breaks for use inside a JavaScript string
    private String encodeString(String value)
    {
      // Puts a backslash before each character isSpecialChar accepts; O'Neil becomes O\'Neil. Null
      // input returns null.
      if (value != null)
      {
        StringBuffer strBuffer = new StringBuffer();
        int len = value.length();
        for (int i = 0; i < len; i++)
        {
          char c = value.charAt(i);
          if (isSpecialChar(c))
          {
            strBuffer.append('\\');
          }
          strBuffer.append(c);
        }
        return strBuffer.toString();
      }
      return null;
    }

    private Hashtable getArgumentsValues(String args)
    {
      HTMLQueryService.ArgumentParser parser = new HTMLQueryService.ArgumentParser();
      HTMLQueryService.ArgumentDescription[] argsDesc = new HTMLQueryService.ArgumentDescription[TOTAL_ARGUMENTS];
      for (int i = 0; i < TOTAL_ARGUMENTS; i++)
      {
        argsDesc[i] = new HTMLQueryService.ArgumentDescription();
      }
      // Index order sets match priority, because getArgumentsValues takes the first descriptor
      // whose name prefixes the token.
      argsDesc[0].m_name = INCLUDEICONS;
      argsDesc[0].m_isStringValue = false;
      argsDesc[1].m_name = TARGET;
      argsDesc[1].m_isStringValue = true;
      argsDesc[2].m_name = TABLE;
      argsDesc[2].m_isStringValue = false;
      argsDesc[3].m_name = BGCOLOR;
      argsDesc[3].m_isStringValue = true;
      argsDesc[4].m_name = BORDER;
      // Descriptors without an explicit flag keep the default false, so they take unquoted values.
      argsDesc[5].m_name = BORDERCOLOR;
      argsDesc[5].m_isStringValue = true;
      argsDesc[6].m_name = CELLPADDING;
      argsDesc[7].m_name = CELLSPACING;
      argsDesc[8].m_name = HSPACE;
      argsDesc[9].m_name = LINK_TD_WIDTH;
      argsDesc[10].m_name = FONTSIZE;
      argsDesc[11].m_name = FONTFACE;
      argsDesc[11].m_isStringValue = true;
      argsDesc[12].m_name = VALIGN;
      argsDesc[13].m_name = ALIGN;
      argsDesc[14].m_name = TABLE_WIDTH;
      argsDesc[15].m_name = FORMAT;

      Hashtable tagArguments = parser.getArgumentsValues(args, argsDesc);

      return tagArguments;
    }

    public String getTag() {
      return this.m_tagName;
    }

    private boolean isSpecialChar(char c) {
      return (c == '\'') || (c == '\\') || (c == '"') || (c == '\r') || (c == '\n');
    }

    /**
     * Returns the current count and then increments it, so the first folder gets 0.
     */
    private int nextFolderIndex()
    {
      int n = this.m_totalFolders;
      this.m_totalFolders += 1;
      return n;
    }

    /**
     * The short form never refreshes: it uses the full list with no folder, search or override.
     */
    public void replaceTag(Writer writer, String arguments, boolean queryFlag)
    {
      replaceTag(writer, arguments, queryFlag, false, null, null, false);
    }

    public void replaceTag(Writer writer, String arguments, boolean queryFlag, boolean refresh, String folderName, String searchCriteria, boolean docOverride)
    {
      try
      {
        // Without a user name, password and URL the tag is replaced with nothing.
        if ((this.m_username == null) || (this.m_password == null) || (this.m_CGIURL == null))
        {
          return;
        }

        Result result = null;

        // With refresh set, a search takes priority over a folder, and a folder over the lite
        // list.
        if (refresh)
        {
          if (searchCriteria != null)
          {
            result = this.m_queryService.getUserAccessibleSearchDocuments(this.m_username, this.m_password, this.m_messageID, this.m_CGIURL, queryFlag, searchCriteria, docOverride);
          }
          else if (folderName != null) {
            result = this.m_queryService.getUserAccessibleFolderDocuments(this.m_username, this.m_password, this.m_messageID, this.m_CGIURL, queryFlag, folderName);
          }
          else
          {
            result = this.m_queryService.getUserAccessibleLiteDocuments(this.m_username, this.m_password, this.m_messageID, this.m_CGIURL, queryFlag);
          }

        }
        else
        {
          result = this.m_queryService.getUserAccessibleDocuments(this.m_username, this.m_password, this.m_messageID, this.m_CGIURL, queryFlag);
        }

        if (result.getStringValue() != null)
        {
          Log.logDebugMessage(new StringBuffer("hierarchy file ").append(result.getStringValue()).append(" is found").toString());
        }

        if (result.getErrorCode() == 0)
        {
          // The refresh flag, not docOverride, is what buildDocumentList uses as its override, so
          // in array form the OCE file groups appear only in refreshed listings.
          buildDocumentList(result.getDocumentList(), arguments, writer, refresh);
        }
        else if (result.getErrorCode() == ErrorCode.SERVER_REQUEST_IS_PROCESSING)
        {
          Log.logDebugMessage(new StringBuffer("ErrorCode = SERVER_REQUEST_IS_PROCESSING Request ID = ").append(result.getRequestID()).toString());

          // Poll the server while it is still building the document list
          int nTries = 0;
          // Polls checkStatusOfGetDocuments up to 10 times while the server reports it is still
          // processing, and builds the list as soon as a poll succeeds.
          while ((result.getErrorCode() == ErrorCode.SERVER_REQUEST_IS_PROCESSING) && (nTries < 10))
          {
            result = this.m_queryService.checkStatusOfGetDocuments(this.m_username, this.m_messageID);
            Log.logDebugMessage(new StringBuffer("After retry: ErrorCode = ").append(result.getErrorCode()).append(" Request ID = ").append(result.getRequestID()).toString());

            if (result.getErrorCode() == 0)
            {
              buildDocumentList(result.getDocumentList(), arguments, writer, refresh);
            }
            // The pause also runs after the poll that succeeded, before the loop test ends
            // polling.
            Util.sleep(2);
            nTries++;
          }
          if (result.getErrorCode() == ErrorCode.SERVER_REQUEST_IS_PROCESSING)
          {
            Log.logDebugMessage(new StringBuffer("*** Unable to get userAccessibleDocumentlist for user: ").append(this.m_username).append(" after 10 attempts ***").toString());

            // After 10 busy replies the local result is marked SERVER_FAIL_TO_QUERY_DOCUMENT_LIST,
            // and the tag is left empty.
            result.setErrorCode(ErrorCode.SERVER_FAIL_TO_QUERY_DOCUMENT_LIST);
          }
        }
      }
      catch (Exception e)
      {
        Log.logException(null, e);
      }
    }

    private void resetFolderIndex()
    {
      this.m_totalFolders = 0;
    }

    public void setCGIURL(String cgiurl) {
      this.m_CGIURL = cgiurl;
    }

    public void setMessageID(UlongObject messageID) {
      this.m_messageID = messageID;
    }

    public void setPassword(String password) {
      this.m_password = password;
    }

    public void setQueryService(QueryService queryService) {
      this.m_queryService = queryService;
    }

    public void setUsername(String username) {
      this.m_username = username;
    }

    /**
     * Uses the same includeicons rule as buildDocumentList: on unless given a value other than
     * yes.
     */
    private boolean showIcons(Hashtable argsTable) {
      String iconInfo = (String)argsTable.get(INCLUDEICONS);
      boolean useIcon = (iconInfo == null) || (iconInfo.equals("yes"));
      return useIcon;
    }

    /**
     * The URL document id is the name used in getDocument links and tree entries.
     */
    private String uniqueDocName(DocumentInfo documentInfo) {
      return documentInfo.getURLDocID();
    }

    /**
     * Each entry is a seven-slot array: title, privilege, URL, description, "f" or "d", group and
     * creation date. Every slot is a quoted string. A null description or date is written as
     * empty, and the title and group are escaped.
     */
    private void writeDocListArrayItem(int index, String groupOCEFile, String title, String docURL, String description, boolean isFolder, int privilege, String createDate, Writer writer)
      throws IOException
    {
      writer.write(new StringBuffer("docList[").append(index).append("] = new Array(7)\n").toString());
      writer.write(new StringBuffer("docList[").append(index).append("][0] = \"").append(encodeString(title)).append("\"").append("\n").toString());

      writer.write(new StringBuffer("docList[").append(index).append("][1] = \"").append(privilege).append("\"").append("\n").toString());

      writer.write(new StringBuffer("docList[").append(index).append("][2] = \"").append(docURL).append("\"").append("\n").toString());

      writer.write(new StringBuffer("docList[").append(index).append("][3] = \"").append(description == null ? "" : encodeString(description)).append("\"").append("\n").toString());

      writer.write(new StringBuffer("docList[").append(index).append("][4] = \"").append(isFolder ? "f" : "d").append("\"").append("\n").toString());

      writer.write(new StringBuffer("docList[").append(index).append("][5] = \"").append(encodeString(groupOCEFile)).append("\"").append("\n").toString());

      writer.write(new StringBuffer("docList[").append(index).append("][6] = \"").append(createDate == null ? "" : encodeString(createDate)).append("\"").append("\n").toString());
    }
  }

  /**
   * Orders documents by display name with String.compareTo, so upper case sorts before lower case.
   * A null display name throws NullPointerException.
   */
  class DocumentInfoArraySorter
    implements SortCompare
  {
    private Util m_util = null;

    public DocumentInfoArraySorter() { this.m_util = new Util();
    }

    public int compareObject(Object object1, Object object2)
    {
      DocumentInfo di1 = (DocumentInfo)object1;
      DocumentInfo di2 = (DocumentInfo)object2;
      String displayName1 = di1.getDocumentDisplayName();
      String displayName2 = di2.getDocumentDisplayName();
      return displayName1.compareTo(displayName2);
    }

    public Object[] sort(Object[] objectArray) {
      Object[] sortedObjectArray = this.m_util.sortObjectArray(objectArray, this);

      return sortedObjectArray;
    }
  }

  /**
   * Writes the stored list URL. When the tag has htmlfile="...", &HTMLFile= and the URL-encoded
   * value are added, quotes included, so htmlfile="a.html" adds &HTMLFile=%22a.html%22.
   */
  class GetDocListMethodTagHandler extends HTMLQueryService.StringTagHandler
  {
    private final String HTMLFILE = "htmlfile";

    public GetDocListMethodTagHandler(String tagName)
    {
      super(tagName);
    }

    public void replaceTag(Writer writer, String args, boolean lite)
    {
      if (this.m_stringContents != null)
      {
        HTMLQueryService.ArgumentParser parser = new HTMLQueryService.ArgumentParser();
        HTMLQueryService.ArgumentDescription[] argsDesc = new HTMLQueryService.ArgumentDescription[1];
        argsDesc[0] = new HTMLQueryService.ArgumentDescription();
        argsDesc[0].m_name = HTMLFILE;
        argsDesc[0].m_isStringValue = true;
        // A missing or unquoted htmlfile leaves the table without that key, and the bare URL is
        // written.
        Hashtable tagArguments = parser.getArgumentsValues(args, argsDesc);
        try
        {
          String htmlfile = (String)tagArguments.get(HTMLFILE);
          if (htmlfile != null)
          {
            String encHTMLFile = URLEncoder.encode(htmlfile);

            writer.write(new StringBuffer(this.m_stringContents).append("&HTMLFile=").append(encHTMLFile).toString());
          }
          else
          {
            writer.write(this.m_stringContents);
          }
        }
        catch (Exception e)
        {
        }
      }
    }
  }

  /**
   * Same output rule as GetDocListMethodTagHandler, but a write failure is printed to standard
   * output instead of being ignored.
   */
  class PathTagHandler extends HTMLQueryService.StringTagHandler
  {
    private final String HTMLFILE = "htmlfile";

    public PathTagHandler(String tagName)
    {
      super(tagName);
    }

    public void replaceTag(Writer writer, String args, boolean lite)
    {
      if (this.m_stringContents != null)
      {
        HTMLQueryService.ArgumentParser parser = new HTMLQueryService.ArgumentParser();
        HTMLQueryService.ArgumentDescription[] argsDesc = new HTMLQueryService.ArgumentDescription[1];
        argsDesc[0] = new HTMLQueryService.ArgumentDescription();
        argsDesc[0].m_name = HTMLFILE;
        argsDesc[0].m_isStringValue = true;
        Hashtable tagArguments = parser.getArgumentsValues(args, argsDesc);
        try
        {
          String htmlfile = (String)tagArguments.get(HTMLFILE);
          if (htmlfile != null)
          {
            String encHTMLFile = URLEncoder.encode(htmlfile);

            writer.write(new StringBuffer(this.m_stringContents).append("&HTMLFile=").append(encHTMLFile).toString());
          }
          else
          {
            writer.write(this.m_stringContents);
          }
        }
        catch (Exception e)
        {
          System.out.println(e);
        }
      }
    }
  }

  /**
   * Replaces a tag with fixed text, or with nothing while the contents are null. Subclasses
   * override the three-argument replaceTag, and the seven-argument form reaches their version
   * through normal method dispatch.
   */
  class StringTagHandler implements HTMLTagHandler
  {
    private String m_tagName = null;
    protected String m_stringContents = null;

    public StringTagHandler(String tagName) {
      this.m_tagName = tagName;
    }

    public String getTag()
    {
      return this.m_tagName;
    }

    public void replaceTag(Writer writer, String args, boolean lite)
    {
      if (this.m_stringContents != null)
        try
        {
          writer.write(this.m_stringContents);
        } catch (Exception ex) {
        }
    }

    /**
     * The refresh, folder, search and override values are ignored; only the writer matters here.
     */
    public void replaceTag(Writer writer, String args, boolean lite, boolean refresh, String folderName, String searchCriteria, boolean docOverride)
    {
      replaceTag(writer, args, lite);
    }

    public void setStringContents(String stringContents) {
      this.m_stringContents = stringContents;
    }

    public void setTag(String tag) {
      this.m_tagName = tag;
    }
  }
}
