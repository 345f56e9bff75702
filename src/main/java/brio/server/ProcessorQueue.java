package brio.server;

import java.beans.Beans;
import java.io.File;
import java.io.IOException;

/**
 * This class processes a queue of requests and distributes them to a pool of processes
 */
class ProcessorQueue implements MessageQueueProcessor
{
    //-========================= METHODS =============================

    public ProcessorQueue(int messageType)
    {
        m_objectRepository = ObjectRepositoryImpl.getObjectRepository();

        m_processRepository = (ServerProcessRep)
            m_objectRepository.getAnInstance("brio.server.ServerProcessRep", null);

        m_messageQueue = (MessageQueue)
            m_objectRepository.getAnInstance("brio.server.MessageQueue", null);

        m_messageType = messageType;

        // Registration comes last, so the queue only sees this processor once its repositories and
        // message type are set.
        m_messageQueue.addMessageProcessor(this);
    }

    /**
     * gets a port number from the process
     * @param msgID the message id
     * @return the port number that the process is running on
     */
    public int  GetPortNumber(int msgID)
    {
        //-- check if this message is in the queue
        MessageQueue.QueueMessage msg = m_messageQueue.GetQueueMessage(msgID);
        // MESSAGE_NOT_FOUND is 0 and MESSAGE_IS_DONE is -1, so a port of 0 cannot be told apart
        // from a missing message.
        if (msg == null) return MESSAGE_NOT_FOUND;

        //-- check if the current status is done
        if (msg.isCurrentStatusEqual(MessageQueue.DONE_STATUS))
            return MESSAGE_IS_DONE;

        return msg.m_portNumber.val;
    }

    /**
     * An exception thrown while a call is served comes back to the caller as error 2009 with its
     * message
     */
    protected static Result exceptionResult(Exception e)
    {
        Result result = new Result();
        result.setErrorCode(ErrorCode.SERVER_EXCEPTION_IS_THROWN);
        result.setErrorMsg(e.getMessage());
        return result;
    }

    /**
     * authenticates a user; returns null on success, otherwise an error result
     */
    protected Result authenticateUser(String username, String password)
    {
        return authenticateUser(username, password, null, 0);
    }

    /**
     * authenticates a user; returns null on success, otherwise an error result
     */
    protected Result authenticateUser(String username, String password, String objName, int connect)
    {
        boolean isOkay = false;
        try {
            // The password arrives URL-encoded and encrypted. If decryption yields null, the raw
            // string is used as the password.
            String decodedStr =
                BrioStringEncryption.decrypt(BrioStringEncryption.URLDecode(password));

            if (decodedStr == null) decodedStr = password;

            // Either branch returns error 1000 and logs it when authentication fails. A null
            // return means success.
            if (connect > 0) {
                isOkay = m_userAuthentication.authenticate(username, decodedStr);
                if (!isOkay) {
                    Result result = new Result();
                    result.setErrorCode(ErrorCode.SERVER_INVALID_USER);
                    String str = ErrorCode.getErrorString(ErrorCode.SERVER_INVALID_USER);
                    Log.logStandardMessage(str);
                    return result;
                }
            }
            else {
                isOkay = m_userAuthentication.authenticate(username, decodedStr);
                if (!isOkay) {
                    Result result = new Result();
                    result.setErrorCode(ErrorCode.SERVER_INVALID_USER);
                    String str = ErrorCode.getErrorString(ErrorCode.SERVER_INVALID_USER);
                    Log.logStandardMessage(str);
                    return result;
                }
            }

            return null;
        }
        catch (CantConnectToHostException e) {
            Result result = new Result();
            result.setErrorCode(ErrorCode.SERVER_CANT_CONNECT_TO_USER_AUTH_BEAN_HOST);
            String str = ErrorCode.getErrorString(ErrorCode.SERVER_CANT_CONNECT_TO_USER_AUTH_BEAN_HOST);
            Log.logException(str, e);
            return result;
        }
    }

    /**
     * gets the method name to process the message request
     * @param msgID the message id
     */
    public String   getMessageMethodName(int msgID)
    {
        try {
            // Returns null when the id is no longer in the queue.
            ArgumentsHolder args = (ArgumentsHolder)m_messageQueue.getMessageRequestInfo(msgID);
            return args.m_methodName;
        }
        catch  (MessageQueueNotFoundException e) {
            return null;
        }
    }

    /**
     * gets the output file name of the job-scheduler request held by the message
     * @param msgID the message id
     * @return the output file name
     */
    public String   getMessageOutFileName(int msgID)
    {
        try {
            // precondition: this method will be call for job-scheduler request only
            ArgumentsHolder args = (ArgumentsHolder)m_messageQueue.getMessageRequestInfo(msgID);
            // Any request type other than JobSchedulerRequest in m_arg1 fails here with a
            // ClassCastException.
            JobSchedulerRequest jsRequest = (JobSchedulerRequest)args.m_arg1;
            return jsRequest.getOutputFileName();
        }
        catch  (MessageQueueNotFoundException e) {
            return null;
        }
    }

    /**
     * gets the output result from the query process
     * @param msgID the message id
     * @return the result
     */
    public Result   getMessageResult(int msgID)
    {
        Object resultObj = null;
        Result result = null;

        try {
            // Waits up to MESSAGE_WAIT_TIME. The reply is fetched before the message is removed,
            // so a second call for the same id gets 2001.
            if (m_messageQueue.isMessageDone(
                msgID, MESSAGE_WAIT_TIME)) {
                result = (Result)m_messageQueue.getMessageReply(msgID);
                m_messageQueue.removeMessage(msgID);
            }
            else {
                // On timeout the message stays queued and the result carries the request id, so
                // the client can ask again by id.
                result = new Result();
                result.setRequestID(msgID);
                result.setErrorCode(ErrorCode.SERVER_REQUEST_IS_PROCESSING);
            }
        }
        catch  (MessageQueueNotFoundException e) {

            // An unknown id gets 2001 with no request id set.
            result = new Result();
            result.setErrorCode(ErrorCode.SERVER_REQUEST_NOT_FOUND);

            Log.logException(ErrorCode.getErrorString(ErrorCode.SERVER_REQUEST_NOT_FOUND), e);
        }

        catch (MessageQueueTimeOutException e) {
            result = new Result();
            result.setRequestID(msgID);
            result.setErrorCode(ErrorCode.SERVER_REQUEST_IS_PROCESSING);

            String str = ErrorCode.getErrorString(ErrorCode.SERVER_REQUEST_IS_PROCESSING);
            Log.logStandardMessage(str);
        }

        return result;
    }


    /**
     * gets the process message type
     * @return the message type
     */
    public int      getMessageType()
    {
        return m_messageType;
    }

    /**
     * returns the server process repository object
     */
    public ServerProcessRep getServerProcess()
    {
        return m_processRepository;
    }

    /**
     * initializes the brio query server process queue and authentication bean
     */
    public void     initialize()
        throws CantCreateUserAuthenticationBean
    {
        //-- create, initialize, and connect to user authentication object
        if (m_userAuthBeanClassName != null) {
            // Nothing is created when no class name was configured, so m_userAuthentication stays
            // null.
            try {
                Object bean = Beans.instantiate(
                    getClass().getClassLoader(), m_userAuthBeanClassName);

                Class classname = Class.forName("brio.server.UserAuthentication");
                // A bean that is not a UserAuthentication is ignored without error, leaving
                // m_userAuthentication null.
                if (Beans.isInstanceOf(bean, classname) == true) {
                    m_userAuthentication = (UserAuthentication)
                        Beans.getInstanceOf(bean, classname);

                    // Host, port and options must be set before connect, which uses them.
                    m_userAuthentication.setHostName(m_userAuthHostName);
                    m_userAuthentication.setPortNum(m_userAuthPortNum);
                    m_userAuthentication.setOptionStr1(m_userAuthOptStr1);
                    m_userAuthentication.setOptionStr2(m_userAuthOptStr2);

                    m_userAuthentication.connect();
                }
            }
            catch (ClassNotFoundException e) {
                throw new CantCreateUserAuthenticationBean(
                    "Can't find user authentication bean class");
            }
            catch (IOException e) {
                throw new CantCreateUserAuthenticationBean(
                    "Can't create user authentication bean class because of IO error");
            }
            catch (HostNotFoundException e) {
                throw new CantCreateUserAuthenticationBean(
                    "Can't create user authentication bean class because of host not found");
            }
            catch (CantConnectToHostException e) {
                throw new CantCreateUserAuthenticationBean(
                    "Can't create user authentication bean class because of failing to " +
                    "connecting to host");
            }
        }
    }

    /**
     * implements the message queue processor interface
     */
    public Object   processMessage(int msgId, Object msgBlob)
    {
        //-- processes the message without an execution status to monitor
        return processMessage(msgId, msgBlob, null);
    }

    /**
     * implements the message queue processor interface
     * @param msgId the message id
     * @param msgBlob the message object
     */
    public Object   processMessage(int msgId, Object msgBlob, MyInteger executionStatus)
    {
        // msgBlob must be the ArgumentsHolder built in processRequest.
        ArgumentsHolder args = (ArgumentsHolder)msgBlob;
        String methodName = args.m_methodName;
        String username = args.m_username;
        Object arg1 = args.m_arg1;
        Object arg2 = args.m_arg2;
        Object arg3 = args.m_arg3;
        Object arg4 = args.m_arg4;
        Result result = null;
        ServerProcess process = null;

        //-- number of times to try the request before returning the error to the client
        boolean isRetryWithGUIMode = false;
        // With cntr starting at 1, the loop body runs once whatever the error code.
        int cntr = 1;

        do {
            boolean remove = false;

            try {
                // If no process is available, result stays null and null is returned. The while
                // test stops at --cntr before it reaches getErrorCode.
                if ((process = m_processRepository.getAvailableProcess(isRetryWithGUIMode)) != null) {
                    process.setUsername(username);
                    result = process.execute(methodName, arg1, arg2, arg3, arg4, executionStatus);
                }
            }
            catch (CantCreateProcessException e) {
                result = new Result();
                result.setErrorCode(ErrorCode.SERVER_CANT_COMMUNICATE_TO_PROCESS);
            }
            catch (CantCommunicateToProcessException e) {
                // A process that could not be reached, or that threw, is returned with remove set
                // so the repository can drop it. A failed creation leaves it in place.
                remove = true;
                result = new Result();
                result.setErrorCode(ErrorCode.SERVER_CANT_COMMUNICATE_TO_PROCESS);
            }
            catch (Exception e) {
                remove = true;

                result = new Result();
                result.setErrorCode(ErrorCode.SERVER_EXCEPTION_IS_THROWN);

                Log.logException(null, e);
            }
            finally {
                // The user name is cleared even on failure, so a pooled process never carries the
                // previous caller's name.
                if (process != null)
                    process.setUsername(null);
            }

            // The process goes back only after its user name is cleared.
            if (process != null)
                m_processRepository.returnProcess(process, remove);

            //-- this is use a flag to indicate that retry with GUI, if not
            //   available retry with Java
            isRetryWithGUIMode = args.m_retryWithGUIMode;

        } while (--cntr > 0 && result.getErrorCode() != 0);

        return result;
    }

    /**
     * processes a request from a client. This will dispatch the request a query process for processing.
     * The current process is monitoring the request.  It is blocked until it gets a reply
     * or until it times out.
     * @param arg1 the request blob
     * @return the result of the request
     */
    public Result   processRequest(
        String methodName, Object arg1, Object arg2, Object arg3, Object arg4,
        int  priority, String username, boolean retryWithGUI)
    {
        Result result = null;
        int msgId = 0;

        String password = null;

        // The password comes from the first argument when it is one of these three request types.
        // Any other type leaves it null, and the request is rejected.
        if (arg1 instanceof Request)
            password = ((Request)arg1).getPassword();
        else
        if (arg1 instanceof MDDRequest)
            password = ((MDDRequest)arg1).getPassword();
        else
        if (arg1 instanceof JobSchedulerRequest)
            password = ((JobSchedulerRequest)arg1).getPassword();

        //-- a missing or blank password is rejected
        if (password == null || password.length() == 0 || password.charAt(0) == '\0') {
            // A password starting with a NUL character counts as blank, like null or empty.
            result = new Result();
            result.setErrorCode(ErrorCode.SERVER_INVALID_USER);
            Log.logStandardMessage(
                "" + ErrorCode.getErrorString(ErrorCode.SERVER_INVALID_USER) +
                " (blank password)");

            return result;
        }

        ArgumentsHolder argsHolder = new ArgumentsHolder(
            methodName, username, arg1, arg2, arg3, arg4, retryWithGUI);

        //-- insert message
        msgId = m_messageQueue.insertMessage(argsHolder, m_messageType, priority);
        // An id of 0 means the message was not queued: 2014 if the queue is closed, otherwise
        // 1004.
        if (msgId == 0) {
            result = new Result();
            result.setErrorCode((m_messageQueue.isMessageQueueClosed())?
                ErrorCode.SERVER_MESSAGE_QUEUE_IS_CLOSED :
                ErrorCode.SERVER_UNKNOWN_PROCESS_ERROR);

            return result;
        }

        //-- wait for processed message
        return getMessageResult(msgId);
    }

    /**
     * remove message based on the identifier
     * @param msgID the message id
     */
    public boolean  removeMessage(int msgID)
    {
        try {
            m_messageQueue.removeMessage(msgID);
            return true;
        }
        catch  (MessageQueueNotFoundException e) {
            return false;
        }
    }

    /**
     * return a result to client
     * @param result the new result
     * @return a return result
     */
    protected Result returnResult(Result result)
    {
        //-- all success
        if (result.getErrorCode() == 0) {
            // On success the string value is taken as a file path. An existing file is attached as
            // the byte blob, and a missing one leaves the result unchanged.
            String fileName = result.getStringValue();
            if (fileName != null && (new File(fileName)).exists() == true) {
                BQFile file = new BQFile();
                file.newInputFile(fileName);
                result.setByteBlob(file);
            }
        }
        return result;
    }

    /**
     * sets the message type
     */
    public void     setMessageType(int messageType)
    {
        m_messageType = messageType;
    }

    /**
     * sets server's process repository object
     */
    public void     setServerProcessRep(ServerProcessRep processRepository)
    {
        m_processRepository = processRepository;
    }

    /**
     * sets user authentication bean class name
     */
    public void     setUserAuthClassName(String str)
    {
        m_userAuthBeanClassName = str;
    }

    /**
     * sets user authentication host name
     */
    public void     setUserAuthHostName(String str)
    {
        m_userAuthHostName = str;
    }

    /**
     * sets user authentication bean option string 1
     */
    public void     setUserAuthOptStr1(String str)
    {
        m_userAuthOptStr1 = str;
    }

    /**
     * sets user authentication bean option string 2
     */
    public void     setUserAuthOptStr2(String str)
    {
        m_userAuthOptStr2 = str;
    }

    /**
     * sets user authentication port number
     */
    public void     setUserAuthPortNum(int num)
    {
        m_userAuthPortNum = num;
    }

//*********************Member Variables*********************************************************

    private ServerProcessRep    m_processRepository = null;
    private ObjectRepository    m_objectRepository = null;
    private MessageQueue        m_messageQueue = null;
    private int                 m_messageType = 0;


    /**
     * Messages
     */
    private final static int TOTAL_REQUEST_TRIALS = 3;
    /**
     * The wait limit passed to isMessageDone by getMessageResult.
     */
    private final static int MESSAGE_WAIT_TIME = 90;
    /**
     * Returned by GetPortNumber when the id is not in the queue.
     */
    public final static int MESSAGE_NOT_FOUND = 0;
    /**
     * Returned by GetPortNumber once the message has reached DONE_STATUS.
     */
    public final static int MESSAGE_IS_DONE = -1;

    /**
     * user authentication bean attributes
     */
    protected UserAuthentication m_userAuthentication = null;
    /**
     * When null, initialize creates no authentication bean.
     */
    protected String m_userAuthBeanClassName = null;
    protected String m_userAuthHostName = null;
    protected String m_userAuthOptStr1 = null;
    protected String m_userAuthOptStr2 = null;
    protected int m_userAuthPortNum = 0;
}
