/*
 * Tracks one worker server process on the local host, started either natively through a
 * ProcessFactory or as a Java Process, and reached through a port. execute sends a named method
 * call to that port, moves the ServerStatus between running, idle and exited, and sums call counts
 * and run time. On an error reply, or on stopProcess, terminateProcess sends an exitProcess
 * message and, for native processes, kills the process through the factory.
 */
package brio.server;

import java.net.InetAddress;
import java.net.SocketException;
import java.util.Date;

final class ServerProcess
{
	private String m_serverName = null;
	/**
	 * Zero when built from a Java Process; the Java handle below is null when built from a native
	 * handle.
	 */
	private int m_nativeServerProcessHandle = 0;
	private Process m_javaServerProcessHandle = null;
	private int m_portNum = 0;
	private int m_totalNumberOfExecution = 0;
	private Date m_creationTime = null;
	private Date m_executionStartTime = null;
	private Date m_executionEndTime = null;
	private ServerStatus m_serverStatus = null;
	/**
	 * Whole seconds summed over calls that got a reply; see execute.
	 */
	private long m_totalExecutionTime = 0;
	private ResultContainer m_resultContainer = null;
	private boolean m_isRunningInAThread = false;
	private boolean m_resetServerProcess = false;
	private String m_username = null;
	private boolean m_GUIMode = false;
	/**
	 * Only the native constructor sets this, so processes built from a Java Process are stopped by
	 * message alone.
	 */
	private ProcessFactory m_processFactory = null;
	private String m_JREServiceName = null;

	public ServerProcess(int processHandle, String serverName, int portNum, boolean GUIMode, String JREServiceName, ProcessFactory factory)
	{
		m_nativeServerProcessHandle = processHandle;
		m_processFactory = factory;
		m_JREServiceName = JREServiceName;
		initialize(portNum, serverName, GUIMode);
	}
	public ServerProcess(Process processHandle, String serverName, int portNum, boolean GUIMode)
	{
		m_javaServerProcessHandle = processHandle;
		initialize(portNum, serverName, GUIMode);
	}
	public Result execute(String methodName, Object par1, Object par2, Object par3, Object par4)
	throws CantCommunicateToProcessException, ProcessInUseException, UnmatchedDataTypeException, IllegalMemoryAccessException
	{
		return execute(methodName, par1, par2, par3, par4, null);
	}
	/**
	 * Opens one connection per call and closes it in finally. Only non-null arguments are added,
	 * so a null in the middle shifts the later ones: (a, null, c) arrives as two arguments, a and
	 * c. If portNum is given, it receives the port used. A nonzero error code terminates the
	 * process and marks it exited, and the result is still returned; a reply without a result
	 * does the same and returns error 2000.
	 */
	public Result execute(String methodName, Object par1, Object par2, Object par3, Object par4, MyInteger portNum)
	throws CantCommunicateToProcessException, ProcessInUseException, UnmatchedDataTypeException, IllegalMemoryAccessException
	{
		RemoteCommunication communication = null;
		Message replyMessage = null;
		try
		{
			// Status turns running before the connection is opened, so a failure to connect still
			// ends in the exited status set by the catch blocks.
			m_serverStatus.setRunningStatus();
			m_executionStartTime = new Date();
			communication = new RemoteCommunication(SystemEnvironment.getLocalHost(), m_portNum);
			Message tmpMessage = new Message();
			tmpMessage.setMethodName(methodName);
			setArgument(tmpMessage, par1);
			setArgument(tmpMessage, par2);
			setArgument(tmpMessage, par3);
			setArgument(tmpMessage, par4);
			if (portNum != null)
			{
				portNum.val = m_portNum;
			}
			replyMessage = (Message)communication.sendRecv(tmpMessage, 0, true);
			// A reply value that is not a Result raises ClassCastException, which the general
			// catch turns into CantCommunicateToProcessException.
			Result result = (Result)replyMessage.getReturnValue();
			// validate the return value  from the server process
			if (result != null && result.getErrorCode() == 0)
			{
				// process is ready for new work
				m_serverStatus.setIdleStatus();
			}
			else
			{
				// a reply without a result is an error of the process too
				if (result == null)
				{
					result = new Result();
					result.setErrorCode(ErrorCode.SERVER_CANT_COMMUNICATE_TO_PROCESS);
				}
				Log.logDebugMessage("Error number " + result.getErrorCode() + ":" + ErrorCode.getErrorString(result.getErrorCode()));
				// The process is told to exit, and killed if native, before its status is marked
				// exited.
				terminateProcess(SystemEnvironment.getLocalHost(), m_portNum);
				m_serverStatus.setExitedStatus();
			}
			if (result != null)
			{
				if (result.getErrorMsg() != null)
				{
					Log.logTraceMessage(result.getErrorMsg());
				}
				result.getLogStrArray();
			}
			m_executionEndTime = new Date();
			// Each timestamp is truncated to seconds before subtracting: 10.9 s to 11.1 s adds 1,
			// while 10.1 s to 10.9 s adds 0.
			long startTimeInSeconds = m_executionStartTime.getTime()/1000;
			long endTimeInSeconds = m_executionEndTime.getTime()/1000;
			m_totalExecutionTime = m_totalExecutionTime + (endTimeInSeconds-startTimeInSeconds);
			// Counted for every call that got a reply, including error replies; calls ending in an
			// exception are neither counted nor timed.
			m_totalNumberOfExecution++;
			return result;
		}
		catch (UnmatchedDataTypeException exception)
		{
			// reply could not be unmarshalled
			Log.logDebugMessage(ErrorCode.getErrorString(ErrorCode.SERVER_UNMATCHED_DATA_TYPE));
			Result result = new Result();
			result.setErrorCode(ErrorCode.SERVER_UNMATCHED_DATA_TYPE);
			m_serverStatus.setExitedStatus();
			// The original exception is rethrown after the process is marked exited, unlike the
			// other failures, which become CantCommunicateToProcessException.
			throw exception;
		}
		catch (SocketException exception)
		{
			Result result = new Result();
			result.setErrorCode(ErrorCode.SERVER_CANT_COMMUNICATE_TO_PROCESS);
			m_serverStatus.setExitedStatus();
			// throw occurred because can't communicate to server process
			throw new CantCommunicateToProcessException();
		}
		catch (Exception exception)
		{
			Log.logException("send message to process", exception);
			Result result = new Result();
			result.setErrorCode(ErrorCode.SERVER_CANT_COMMUNICATE_TO_PROCESS);
			m_serverStatus.setExitedStatus();
			// throw occurred because can't communicate to server process
			throw new CantCommunicateToProcessException();
		}
		finally
		{
			if (communication != null)
			{
				communication.close();
			}
		}
	}
	public Date getCreationTime()
	{
		return m_creationTime;	
	}
	public Date getExecutionEndTime()
	{
		return m_executionEndTime;	
	}
	public Date getExecutionStartTime()
	{
		return m_executionStartTime;	
	}
	public String getName()
	{
		return m_serverName;	
	}
	public int getNativeProcessHandle()
	{
		return m_nativeServerProcessHandle;
	}
	public ServerStatus getStatus()
	{
		return m_serverStatus;	
	}
	public long getTotalExecutionTime()
	{
		return m_totalExecutionTime;	
	}
	public int getTotalNumberOfExecution()
	{
		return m_totalNumberOfExecution;	
	}
	public String getUsername()
	{
		return m_username;
	}
	/**
	 * Shared by both constructors: a fresh ServerStatus set to idle, and the creation time taken
	 * now.
	 */
	private void initialize(int portNum, String serverName, boolean GUIMode)
	{
		m_serverStatus = new ServerStatus();
		m_portNum = portNum;
		m_creationTime = new Date();
		m_serverName = serverName;
		// set process status to idle
		m_serverStatus.setIdleStatus();
		m_GUIMode = GUIMode;
	}
	public boolean isExited()
	{
		return m_serverStatus.isExited();	
	}
	public boolean isGUIMode()
	{
		return m_GUIMode;	
	}
	public boolean isIdle()
	{
		return m_serverStatus.isIdle();	
	}
	public boolean isProcessReset()
	{
		return m_resetServerProcess;	
	}
	public boolean isRunning()
	{
		return m_serverStatus.isRunning();	
	}
	public boolean isStarting()
	{
		return m_serverStatus.isStarting();	
	}
	/**
	 * Only sets the flag reported by isProcessReset; the process itself is not contacted.
	 */
	public void resetProcess()
	{
		m_resetServerProcess = true;
	}
	private final void setArgument(Message tmpMessage, Object par)
	{
		if (par != null)
		{
			tmpMessage.setArgument(par);
		}
	}
	public void setResultContainer(ResultContainer resultContainer)
	{
		m_resultContainer = resultContainer;
	}
	public void setRunningInAThread(boolean truth)
	{
		m_isRunningInAThread = truth;
	}
	/**
	 * Marks the status as starting; the next execute sets it to running.
	 */
	public void setStartState()
	{
		m_serverStatus.setStartStatus();
	}
	public void setUsername(String username)
	{
		m_username = username;
	}
	/**
	 * Unlike the error path in execute, this leaves the status unchanged.
	 */
	public void stopProcess()
	{
		terminateProcess(SystemEnvironment.getLocalHost(), m_portNum);
	}
	/**
	 * The exit message is sent one way with sendObject, without waiting for a reply. The factory
	 * kill runs both after sending and when sending fails, so a native process is killed even if
	 * it cannot be reached; an exception while sending is logged, not rethrown.
	 */
	private void terminateProcess(InetAddress localHost, int portNum)
	{
		RemoteCommunication communication = null;
		try
		{
			Log.logDebugMessage("Going to terminate process " + getName());
			communication = new RemoteCommunication(localHost, portNum);
			Message tmpMessage = new Message();
			tmpMessage.setMethodName("exitProcess");
			communication.sendObject(tmpMessage);
			if (m_processFactory != null)
			{
				// kill native server process
				m_processFactory.killBQProcess(m_JREServiceName, m_nativeServerProcessHandle);
				Log.logDebugMessage("Finished terminating process " + getName());
			}
		}
		catch (Exception exception)
		{
			Log.logStandardMessage("terminate Process " + getName() + " with exception: " + exception.getMessage());
			if (m_processFactory != null)
			{
				// kill native server process
				m_processFactory.killBQProcess(m_JREServiceName, m_nativeServerProcessHandle);
			}
		}
		finally
		{
			if (communication != null)
			{
				communication.close();
			}
		}
	}
	/**
	 * For example, name worker on port 5000 prints Process[name=worker:5000].
	 */
	public String toString()
	{
		return "Process[name=" + m_serverName + ":" + m_portNum + "]";	
	}
}
