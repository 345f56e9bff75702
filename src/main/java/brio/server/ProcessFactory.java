/*
 * Sends control requests to a remote process factory at a fixed address and port, opening one
 * short-lived connection per request. Each public method fills a SimpleMessage with an opcode and
 * string or int arguments and hands it to sendMessage. Identity, liveness and shutdown wait for a
 * reply, and each returns true when a non-null reply arrives. The kill, new-service and
 * PID-removal calls are one-way. Communication failures are logged rather than thrown, so callers
 * see only false or nothing.
 */
package brio.server;

import java.io.File;
import java.net.InetAddress;

class ProcessFactory
{
    public ProcessFactory(String factName, InetAddress addr, int portNum)
    {
        m_factoryName = factName;
        m_InetAddress = addr;
        m_portNumber = portNum;
    }

    public boolean establishIdentity()
    {
        SimpleMessage msg = new SimpleMessage();
        msg.m_opCode = SimpleMessage.ASSIGN_FACTORY_IDENTITY;
        msg.m_strArg = m_factoryName;
        // True means only that some reply came back; its contents are never examined.
        SimpleResult result = (SimpleResult)sendMessage(msg, true);
        return result != null;
    }

    public boolean isAlive()
    {
        SimpleMessage msg = new SimpleMessage();
        msg.m_opCode = SimpleMessage.IS_ALIVE;
        msg.m_strArg = m_factoryName;
        SimpleResult result = (SimpleResult)sendMessage(msg, true);
        return result != null;
    }

    public void killBQProcess(String serviceName, int processHandle)
    {
        SimpleMessage msg = new SimpleMessage();
        msg.m_opCode = SimpleMessage.KILL_BQ_PROCESS;
        msg.m_strArg = serviceName;
        msg.m_intArg = processHandle;
        // One-way, so nothing tells the caller whether the factory received the kill or acted on
        // it.
        sendMessage(msg, false);
    }

    /**
     * One-way request. Unlike killBQProcess, it sends this factory's name along with the service name.
     */
    public void killJavaService(String serviceName)
    {
        SimpleMessage msg = new SimpleMessage();
        msg.m_opCode = SimpleMessage.CLEANUP_JRE_RESOURCES;
        msg.m_strArg = m_factoryName;
        msg.m_str1Arg = serviceName;
        sendMessage(msg, false);
    }

    public void newJavaService(String user)
    {
        // When logging is on, the directory is sent with a trailing separator (a directory named
        // logs becomes logs/ on Unix-like systems); otherwise m_str1Arg is null.
        String logDirName = SystemEnvironment.isLoggingEnabled() ?
            SystemEnvironment.getLogFileDirectory() + File.separator : null;
        SimpleMessage msg = new SimpleMessage();
        msg.m_opCode = SimpleMessage.NEW_JAVA_SERVICE;
        msg.m_strArg = user;
        msg.m_str1Arg = logDirName;
        sendMessage(msg, false);
    }

    public void removePids(String pids, String factName)
    {
        SimpleMessage msg = new SimpleMessage();
        msg.m_opCode = SimpleMessage.REMOVE_PID_LIST;
        msg.m_strArg = pids;
        // The name sent is the argument, which may differ from this factory's own m_factoryName.
        msg.m_str1Arg = factName;
        sendMessage(msg, false);
    }

    /**
     * sends a message to the factory; waits for and returns the reply only when isRecv is set
     */
    private Object sendMessage(SimpleMessage msg, boolean isRecv)
    {
        RemoteCommunication remote = null;
        try {
            // A fresh connection is opened for each message and closed in finally, so no
            // connection state carries over between calls.
            remote = new RemoteCommunication(m_InetAddress, m_portNumber);

            if (!isRecv) {
                remote.sendObject(msg);
                return null;
            }

            return remote.sendRecv(msg, 0, isRecv);
        }
        catch (Exception e) {
            // Any exception, including a failed connect, is logged here and ends in the null
            // return below.
            Log.logException("Process Factory send message", e);
        }
        finally {
            if (remote != null) remote.close();
        }
        return null;
    }

    public boolean shutdown()
    {
        SimpleMessage msg = new SimpleMessage();
        msg.m_opCode = SimpleMessage.SHUT_DOWN_SYSTEM;
        msg.m_strArg = m_factoryName;
        SimpleResult result = (SimpleResult)sendMessage(msg, true);
        return result != null;
    }

    /**
     * Public, and set only by the constructor here; each request reads address and port anew, so
     * changing them redirects later requests.
     */
    public InetAddress m_InetAddress = null;
    public int          m_portNumber = 0;
    public String       m_factoryName = null;
}
