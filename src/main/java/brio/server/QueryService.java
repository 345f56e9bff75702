package brio.server;

/**
 * The QueryService is an interface that specifies which query API methods are available and what
 * the parameter specifications are for each API method.
 */
public interface QueryService
{
    /**
     * This method executes a query as defined in the request.
     * @param request an object that contains SQL code, database resources, database
     * connection parameters, and output formatting properties.
     * @param objCount a reference to a counter object.
     * @return a wrapper object that will contain the result of the request.
     * @exception CantCreateProcessException if a process can't be created to service the request
     * @exception CantCommunicateToProcessException if a process can't be communicated to
     */
    public Result executeQuery(Request request, UlongObject objCount)
        throws CantCreateProcessException, CantCommunicateToProcessException;


    /**
     * This method executes a query as defined in the request.
     * @param request an object that contains SQL code, database resources, database
     * connection parameters, and output formatting properties.
     * @param folderServerInstance specifies the folder server.
     * @param objCount a reference to a counter object.
     * @return a wrapper object that will contain the result of the request.
     * @exception CantCreateProcessException if a process can't be created to service the request
     * @exception CantCommunicateToProcessException if a process can't be communicated to
     */
    public Result executeQuery(Request request, String folderServerInstance, UlongObject objCount)
        throws CantCreateProcessException, CantCommunicateToProcessException;

    /**
     * This method is similar to <code>executeQuery</code> but also takes a timer flag.
     * @param request an object that contains SQL code, database resources, database
     * connection parameters, and output formatting properties.
     * @param folderServerInstance specifies the folder server.
     * @param timerFlag the timer flag
     * @param objCount a reference to a counter object.
     * @return a wrapper object that will contain the result of the request.
     * @exception CantCreateProcessException if a process can't be created to service the request
     * @exception CantCommunicateToProcessException if a process can't be communicated to
     */
    public Result executeQuery(Request request, String folderServerInstance, Integer timerFlag, UlongObject objCount)
        throws CantCreateProcessException, CantCommunicateToProcessException;

    /**
     * This method is similar to <code>executeQuery</code> but also takes a work group server.
     * @param request an object that contains SQL code, database resources, database
     * connection parameters, and output formatting properties.
     * @param folderServerInstance specifies the folder server.
     * @param workGroupServer specifies the work group server.
     * @param timerFlag the timer flag
     * @param objCount a reference to a counter object.
     * @return a wrapper object that will contain the result of the request.
     * @exception CantCreateProcessException if a process can't be created to service the request
     * @exception CantCommunicateToProcessException if a process can't be communicated to
     */
    public Result executeQuery(
        Request request,
        String  folderServerInstance,
        String  workGroupServer,
        Integer timerFlag,
        UlongObject objCount)
        throws CantCreateProcessException, CantCommunicateToProcessException;

    /**
     * This method executes a stored procedure query.
     * @param request an object that contains SQL code, database resources, database
     * connection parameters, and output formatting properties.
     * @param objCount a reference to a counter object.
     * @return a wrapper object that will contain the result of the request.
     * @exception CantCreateProcessException if a process can't be created to service the request
     * @exception CantCommunicateToProcessException if a process can't be communicated to
     */
    public Result executeSPQuery(Request request, UlongObject objCount)
        throws CantCreateProcessException, CantCommunicateToProcessException;

    /**
     * This method executes a stored procedure query.
     * @param request an object that contains SQL code, database resources, database
     * connection parameters, and output formatting properties.
     * @param folderServerInstance specifies the folder server.
     * @param objCount a reference to a counter object.
     * @return a wrapper object that will contain the result of the request.
     * @exception CantCreateProcessException if a process can't be created to service the request
     * @exception CantCommunicateToProcessException if a process can't be communicated to
     */
    public Result executeSPQuery(
        Request request,
        String folderServerInstance,
        UlongObject objCount)
        throws CantCreateProcessException, CantCommunicateToProcessException;

    /**
     * This method executes a stored procedure query.
     * @param request an object that contains SQL code, database resources, database
     * connection parameters, and output formatting properties.
     * @param folderServerInstance specifies the folder server.
     * @param workGroupServer specifies the work group server.
     * @param timerFlag the timer flag
     * @param objCount a reference to a counter object.
     * @return a wrapper object that will contain the result of the request.
     * @exception CantCreateProcessException if a process can't be created to service the request
     * @exception CantCommunicateToProcessException if a process can't be communicated to
     */
    public Result executeSPQuery(
        Request request,
        String  folderServerInstance,
        String  workGroupServer,
        Integer timerFlag,
        UlongObject objCount)
        throws CantCreateProcessException, CantCommunicateToProcessException;

    /**
     * This method schedules a job.
     * @param request the request
     * @param odsJob the job to schedule
     * @param objCount a reference to a counter object.
     * @return a wrapper object that will contain the result of the request.
     */
    public Result scheduleJob(Request request, ODSJob odsJob, UlongObject objCount);

    /**
     * This method sends an abort query request to the server to make it stop an ongoing query
     * @param objCount a reference to a counter object.
     * @param appExecID the application execution identifier.
     * @return a wrapper object that will contain the result of the request.
     */
    public Result NukeQuery(UlongObject objCount,UlongObject appExecID);

    /**
     * This method logs a user in.
     * @param userName a String that provides a user name.
     * @param password a String that provides a password.
     * @param objCount a reference to a counter object.
     * @return a wrapper object that will contain the result of the request.
     */
    public Result login(String userName, String password,UlongObject objCount);

   /**
     * This method returns the list of folder documents accessible to the user.
     * @param userName a String that provides a user name.
     * @param password a String that provides a password
     * @param objCount a reference to a counter object.
     * @return a wrapper object that will contain the result of the request.
     */
    public Result getUserAccessibleFolderDocuments(String userName, String password,UlongObject objCount,String pDirectoryPath,boolean forSearch,String searchName);

   /**
     * This method returns the list of documents accessible to the user.
     * @param userName a String that provides a user name.
     * @param password a String that provides a password
     * @param objCount a reference to a counter object.
     * @return a wrapper object that will contain the result of the request.
     */
    public Result getUserAccessibleDocuments(String userName, String password,UlongObject objCount,String directory,boolean forSearch);

   /**
     * This method returns the list of documents accessible to the user.
     * @param userName a String that provides a user name.
     * @param password a String that provides a password
     * @param objCount a reference to a counter object.
     * @return a wrapper object that will contain the result of the request.
     */
    public Result getUserAccessibleLiteDocuments(String userName, String password,UlongObject objCount,String directory, boolean forSearch);


     /**
     * This method returns the status of whether the get document has finished processing
     * @param pStatusId the status identifier
     * @param objCount a reference to a counter object.
     * @return a wrapper object that will contain the result of the request.
     */
    public Result checkStatusOfGetDocuments(String pStatusId,UlongObject objCount);

   /**
     * This method returns the list of documents accessible to the user.
     * @param userName a String that provides a user name.
     * @param password a String that provides a password
     * @param objCount a reference to a counter object.
     * @return a wrapper object that will contain the result of the request.
     */

    public Result getUserAccessibleDocuments(String userName, String password,UlongObject objCount);

     /**
     * This method returns the list of documents accessible to the user.
     * @param userName a String that provides a user name.
     * @param password a String that provides a password
     * @param objCount a reference to a counter object.
     * @param pPattern a string that contains the user search pattern
     * @return a wrapper object that will contain the result of the request.
     */

    public Result getUserAccessibleDocuments(String userName, String password,UlongObject objCount,String pPattern);

    /**
    * This method returns the list of documents accessible to the user matching a search.
    * @param userName a String that provides a user name.
    * @param password a String that provides a password
    * @param objCount a reference to a counter object.
    * @param pPattern a string that contains the user search pattern
    * @return a wrapper object that will contain the result of the request.
    */

   public Result getUserAccessibleSearchDocuments(String userName, String password,UlongObject objCount,String pPattern,boolean forSearch, String folderName, boolean pListFollding);


    /**
     * This method retrieves a specific document.
     * @param userName the user's name.
     * @param pUserSecurityHashKey a user password hash key.
     * @param databaseInstance specifies where the request should be directed.
     * @param strDocumentName the selected document
     * @param pScriptInfo specifies the script, package, trend or cube.
     * @param pObjCount a reference to a counter object.
     * @return a wrapper object that will contain the result of the request.
     */
    public Result getDocument(
        String userName,
        String pUserSecurityHashKey,
        String databaseInstance,
        String strDocumentName,
        ScriptInfo pScriptInfo,
        UlongObject pObjCount);

    /**
     * This method retrieves a specific document.
     * @param userName the user's name.
     * @param pUserSecurityHashKey a user password hash key.
     * @param databaseInstance specifies where the request should be directed.
     * @param strDocumentName the selected document
     * @param pScriptInfo specifies the script, package, trend or cube.
     * @param pObjCount a reference to a counter object.
     * @param folderServerInstance specifies the folder server.
     * @param timerFlag the timer flag
     * @return a wrapper object that will contain the result of the request.
     */
    public Result getDocument(
        String userName,
        String pUserSecurityHashKey,
        String databaseInstance,
        String strDocumentName,
        ScriptInfo pScriptInfo,
        UlongObject pObjCount,
        String folderServerInstance,
        Integer timerFlag);

     /**
     * This method changes a user's password
     * @param userName a String that provides a user name.
     * @param oldPassword user's old password
     * @param newPassword user's new password
     * @param objCount a reference to a counter object.
     * @return a wrapper object that will contain the result of the request.
     */
    public Result changePassword(String userName, String oldPassword, String newPassword,UlongObject objCount);


    /**
     * This method changes a user's database password
     * @param databaseInstance the database instance
     * @param userName user's name
     * @param oldPassword user's old password
     * @param newPassword user's new password
     * @param perlScriptName server's perlscript name for changing user's password
     * @param folderServerInstance folder server instance
     * @param objCount a reference to a counter object.
     * @return a wrapper object that will contain the result of the request.
     */
    public Result changeDBPassword(String databaseInstance, String userName, String oldPassword, String newPassword, String perlScriptName, String folderServerInstance, UlongObject objCount);

    /**
     * This method gets the list of remarks.
     * @param request an object that contains the SQL, database resources, database connection parameters and output formatting properties.
     * @param folderServerInstance specifies the folder server.
     * @param objCount a reference to a counter object.
     * @throws brio.server.CantCreateProcessException
     * @throws brio.server.CantCommunicateToProcessException
     * @return a wrapper object that will contain the result of the request.
     */
    public Result showRemarks(Request request, String folderServerInstance, UlongObject objCount)
            throws CantCreateProcessException, CantCommunicateToProcessException;
    /**
     * This method gets the list of remarks.
     * @param request an object that contains the SQL, database resources, database connection
     * parameters and output formatting properties.
     * @param objCount a reference to a counter object.
     * @exception CantCreateProcessException if a process can't be created to service the request
     * @exception CantCommunicateToProcessException if a process can't be communicated to
     * @return a wrapper object that will contain the result of the request.
     */
    public Result showRemarks(Request request, UlongObject objCount)
        throws CantCreateProcessException, CantCommunicateToProcessException;
    /**
     * This method gets the result object posted for an application execution identifier.
     * @param appExecID the application execution identifier.
     * @param offset the starting offset.
     * @return a wrapper object that will contain the result of the request.
     */
    public Result getResult(UlongObject appExecID, UlongObject offset);



    /**
         * This method returns the database identifier quotation string.
         * @param request a Request object.
         * @param objCount a reference to a counter object.
         * @return a wrapper object that will contain the result of the request.
         * @throws brio.server.CantCreateProcessException if a process cannot be created.
         * @throws brio.server.CantCommunicateToProcessException if communication cannot be established to a process.
         */
    public Result GetIdentifierQuoteStr(Request request, UlongObject objCount) throws CantCreateProcessException,CantCommunicateToProcessException ;

    /**
          * This method returns the database identifier quotation string.
          *
          * @param request a Request object.
          * @param folderServerInstance specifies the folder server.
          * @param objCount a reference to a counter object.
          * @return a wrapper object that will contain the result of the request.
          * @throws brio.server.CantCreateProcessException if a process cannot be created.
          * @throws brio.server.CantCommunicateToProcessException if communication cannot be established to a process.
          */
    public Result GetIdentifierQuoteStr(
        Request request,
        String folderServerInstance,
        UlongObject objCount)
        throws CantCreateProcessException,CantCommunicateToProcessException ;

    /**
          * This method returns the database identifier quotation string.
          *
          * @param request a Request object.
          * @param folderServerInstance specifies the folder server.
          * @param tokenizedOrNot the tokenized flag
          * @param objCount a reference to a counter object.
          * @return a wrapper object that will contain the result of the request.
          * @throws brio.server.CantCreateProcessException if a process cannot be created.
          * @throws brio.server.CantCommunicateToProcessException if communication cannot be established to a process.
          */
    public Result GetIdentifierQuoteStr
            (Request request,
             String folderServerInstance,
            Integer tokenizedOrNot,
             UlongObject objCount
              )
        throws CantCreateProcessException,CantCommunicateToProcessException ;

     /**
          * This method returns the database identifier quotation string.
          *
          * @param request a Request object.
          * @param folderServerInstance specifies the folder server.
          * @param folderName the folder name
          * @param tokenizedOrNot the tokenized flag
          * @param objCount a reference to a counter object. */
     public Result GetIdentifierQuoteStr
        (Request request,
         String folderServerInstance,
         String folderName,
         Integer tokenizedOrNot,
         UlongObject objCount
            )


throws CantCreateProcessException,CantCommunicateToProcessException ;

    /**
     * This method executes a stored procedure query.
     * @param folderServerInstance specifies the folder server.
     * @param timerFlag the timer flag
     * @param request a Request object.
     * @param objCount a reference to a counter object.
     * @return a wrapper object that will contain the result of the request.
     * @throws brio.server.CantCreateProcessException if a process cannot be created.
     * @throws brio.server.CantCommunicateToProcessException if communication cannot be established to a process.
     */
    public Result executeSPQuery
        ( Request request,
          String folderServerInstance,
          Integer  timerFlag,
          UlongObject objCount)
        throws CantCreateProcessException,CantCommunicateToProcessException ;

    /**
     * Takes a request and a counter object like the other methods, but unlike the executeQuery
     * overloads it declares no checked exceptions, so process failures must come back inside the
     * Result.
     */
    public Result getDocumentOceList(Request request,UlongObject objCount)  ;


} // end of QueryService
