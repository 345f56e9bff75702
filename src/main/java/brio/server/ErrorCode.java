/*
 * Defines the server's numeric error codes, with 0 for success and failures grouped into the 1000,
 * 2000 and 3000 ranges, plus one static method that turns a code into display text. getErrorString
 * builds the lookup key "ODSError" followed by the code's decimal digits and asks the translation
 * bundle held by SystemEnvironment for its text. Until that bundle is set, callers get only the
 * bracketed code tag.
 */
package brio.server;

/**
 * This class has the Ecxeption values to be used by the exception.
 * This class provides static integer values to identify exceptions.
 */
public final class ErrorCode {
  /** error code 0 means success */
    public final static int SERVER_SUCCESS                                = 0;

    /**
     * Every value must be unique because getErrorString derives its lookup key from the number
     * alone, so two constants with one value would share one message. A new code is shown with
     * text only if the bundle has a key such as "ODSError1001" for code 1001.
     */
    public final static int SERVER_INVALID_USER                            = 1000;
    public final static int SERVER_CANT_FIND_DOCUMENT                      = 1001;
    public final static int SERVER_INVALID_DOCUMENT_NAME                   = 1002;
    public final static int SERVER_INVALID_DATABASE_LOGON                  = 1003;
    public final static int SERVER_UNKNOWN_PROCESS_ERROR                   = 1004;
    public final static int SERVER_INVALID_URL_PATH                        = 1005;
    public final static int SERVER_UNKNOWN_WEB_COMMUNICATION_ERROR         = 1006;
    public final static int SERVER_INVALID_ACCESS_PRIVILEGE                = 1007;
    public final static int SERVER_INVALID_ADMIN_USERNAME_PASSWORD         = 1008;
    public final static int SERVER_CANT_CONNECT_TO_ADMIN_REPOSITORY        = 1009;
    public final static int SERVER_HTTP_ERROR                              = 1010;
    public final static int SERVER_EXCEPTION_THROWN_IN_REC_RESULT          = 1011;
    public final static int SERVER_UNKNOWN_ERROR_MESSAGE                   = 1012;
    public final static int SERVER_CANT_SERIALIZE_REQUEST_TO_FILE          = 1013;
    public final static int SERVER_NO_DB_CONNECTION_INFORMATION            = 1014;
    public final static int SERVER_FAIL_TO_CHANGE_PASSWORD_ERROR           = 1015;
    public final static int SERVER_WHILE_PROCESSING_SHOWREMARKS_ERROR      = 1016;
    public final static int SERVER_BQ_COMMAND_FAILED_ERROR                 = 1017;
    public final static int SERVER_IS_LOADED                               = 1018;
    public final static int SERVER_FAIL_TO_EXECUTE_A_QUERY                 = 1019;
    public final static int SERVER_FAIL_TO_DOWNLOAD_DOCUMENT               = 1020;
    public final static int SERVER_FAIL_TO_EXECUTE_SCRIPT                  = 1021;
    public final static int SERVER_SCHEDULER_ERROR                         = 1022;
    public final static int SERVER_CANT_SAVE_RESULT_TO_FILE                = 1023;
    public final static int SERVER_QUERY_ABORTED                           = 1024;
    public final static int SERVER_FAIL_TO_QUERY_DOCUMENT_LIST             = 1025;

    /**
     * This second block runs from 2000 to 2018 with no gaps. Its values follow the same key
     * scheme, so 2007 is looked up as "ODSError2007".
     */
    public final static int SERVER_CANT_COMMUNICATE_TO_PROCESS             = 2000;
    public final static int SERVER_REQUEST_NOT_FOUND                       = 2001;
    public final static int SERVER_UNKNOWN_MESSAGES                        = 2002;
    public final static int SERVER_INTERFACE_NOT_FOUND                     = 2003;
    public final static int SERVER_ILLEGAL_ACCESS_TO_DOCUMENT              = 2004;
    public final static int SERVER_CANT_REGISTER_DOCUMENT                  = 2005;
    public final static int SERVER_REQUEST_IS_PROCESSING                   = 2006;
    public final static int SERVER_IS_BUSY                                 = 2007;
    public final static int SERVER_IS_INUSE_BY_OTHER_THREADS               = 2008;
    public final static int SERVER_EXCEPTION_IS_THROWN                     = 2009;
    public final static int SERVER_UNMATCHED_DATA_TYPE                     = 2010;
    public final static int SERVER_ILLEGAL_MEMORY_ACCESS                   = 2011;
    public final static int SERVER_CANT_CONNECT_TO_USER_AUTH_BEAN_HOST     = 2012;
    public final static int SERVER_NEW_PASSWORD_ISNT_CONFIRMED             = 2013;
    public final static int SERVER_MESSAGE_QUEUE_IS_CLOSED                 = 2014;
    public final static int SERVER_CANT_FIND_SCRIPT_FILE                   = 2015;
    public final static int SERVER_CANT_ACCEPT_LOCAL_AUTH                  = 2016;
    public final static int SERVER_VERSION_MISMATCH                        = 2017;
    public final static int SERVER_CANT_CANCEL_QUERY                       = 2018;
    
    // ReportMart error messages
    public final static int SERVER_REPORTMART_ERROR                         = 3000;
    /**
     * These codes follow on from 3000 without gaps and end at 3006. A new code added here needs a
     * matching "ODSError300n" entry in the bundle before its text can appear.
     */
    public final static int SERVER_UNKNOWN_REPORTMART_ERROR                 = 3001;
    public final static int SERVER_SESSION_DISCONNECTED_ERROR               = 3002;
    public final static int SERVER_DUMMYFILE_GENERATION_ERROR               = 3003;
    public final static int SERVER_ALL_SESSION_IN_USE_ERROR                 = 3004;
    public final static int SERVER_REPORTMART_VERSION_MISMATCH_ERROR        = 3005;
    public final static int SERVER_REPORTMART_CLASS_NOT_FOUND_ERROR         = 3006;
  
  /** Makes up the Exception message string
    * This method makes up the Error message according to the return ErrorCode value.
    * It allows having string value of error message according to the request message Locale
    * @param     int this value represents the request error code
    * @return    String returns the string value of Error message
    */
  public static String getErrorString(int error) {
    // Code 0 returns the fixed word "Success" without a bundle lookup, so it works even before any
    // translation bundle has been set.
    if (error == SERVER_SUCCESS) // SpeedUp - bypass all these following actions
      return "Success";
    else {
      // The decimal form is used twice, once as the visible tag and once as the lookup key. For
      // example, 1024 gives "1024", which becomes the tag "(ODSError1024)" and the key
      // "ODSError1024".
      String sError = Integer.toString(error);
      // The bundle stays null until SystemEnvironment.setTranslationBundle is called, and in that
      // case only the tag is returned. With a bundle present, the translated text is appended
      // straight after the closing bracket with no space between them.
      if (SystemEnvironment.getTranslationBundle() != null)
        return "(ODSError" + sError + ")" + SystemEnvironment.getTranslationBundle().getString("ODSError" + sError);
      else
        return "(ODSError" + sError + ")";
    }
  }
}
