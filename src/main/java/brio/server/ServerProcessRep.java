package brio.server;

import java.io.File;
import java.util.Calendar;
import java.util.Date;
import java.util.Enumeration;
import java.util.GregorianCalendar;
import java.util.Hashtable;
import java.util.Vector;

/**
 * Pool of server processes. The registry maps a process name first to an Integer port, stored by
 * registerProcess, and then to its ServerProcess once newProcess finishes. Locks are taken in the
 * order available list, registry, counter lock; keep that order when adding code.
 */
final class ServerProcessRep implements ServerProcessRegistry, TimeOutHandler
{
    private static final int ONE_SECOND         = 1000;
    private static final int TWO_SECOND         = 2000;
    /**
     * From here down the durations are in seconds, while ONE_SECOND and TWO_SECOND are
     * milliseconds.
     */
    private static final int TWO_MINUTES        = 2 * 60;
    private static final int FIVE_MINUTES       = 5 * 60;
    private static final int FIFTEEN_MINUTES    = 15 * 60; 
    private static final int THIRTY_MINUTES     = 30 * 60;

    // assume default client wait time of 5 seconds
    private static final int GET_PROCESS_WAIT_TIME = 5000;
    
    // Total trials
    private static final int TOTAL_NUMBER_OF_TRIALS = 4 * 60;

    // constants for default values
    private static final int DEFAULT_MAXIMUM_PROCESSESS   = 10;

    // maximum number of execution
    private static final int MAXIMUM_NUMBER_OF_EXECUTION  = 5;
    
    // default maximum processing memory
    private static final int DEFAULT_MAXIMUM_PROCESSING_MEMORY = 1000;

	/**
	 * Handles of removed factory processes are sent to the factory in batches of this size.
	 */
	private static final int TOTAL_BATCH_PROCESS_PID = 10; 
	
    // prefix for the process name
    private static final String s_namePrefix = "BQServer_";

    // unique name index for the process
    private static int s_nameIndex = 0;

    // a list of all processes
    private Hashtable   m_processRegistry = null;

    // socket listening port number
    private int m_listeningPortNum = 0;

    // available process list
    private Vector  m_availableProcessList = null;

    // the path of process executable 
    private String m_execPath = null;

    // total pre spwaned processes
    private int m_totalPreSpawnedProcess = 0;

    // total maximum processes 
    private int m_maximumProcesses = DEFAULT_MAXIMUM_PROCESSESS;

    // a lock used to protect the changes to m_currentTotalProcesses
    private Object m_processCounterLock = null;

    // a lock used to protect the registration process criticl section
    private Object m_processRegistrationLock = null;

    // the current total processes, must always acquire the above lock
    // before access it
    private int m_currentTotalProcesses = 0;

    private int m_processFactoryPortNum = 0;

    //  the maximum process execution memory
    private int m_maximumProcessingMemory = DEFAULT_MAXIMUM_PROCESSING_MEMORY;  

    // the timer used to clean up process list
    private Timer m_cleanupTimer = null;

    // the database username and password, used to create process
    private String m_databaseUsername = null;   
    private String m_databasePassword = null;   

    // file name for synonym information
    private String m_OCEFile = null;

    // default table owner
    private String m_tableOwner = null;

    // temporary file path
    private String m_OCEPath = null;

    // document path
    private String m_docPath = null;

    // password file
    private String m_passwordFileName = null;
    
    // whether or not a thread is waiting for a process to become available
    private boolean m_isWaitingForProcess = false;

    // whether or not the system is being shutdown
    private boolean m_isShuttingDownSystem = false;
    
    // whether or not we are in the data compression mode
    private boolean m_dataCompressionMode = false;

    // whether or not we are using the database authentication mechanism
    private boolean m_useDatabaseAuth = false;

    // whether or not we are allowing public folders to be read by everyone
    private boolean m_publicFolderReadPermission = false;

    // whether or not the process is spawned locally or through the
    // process factory
    private boolean m_localProcessSpawning = false;
    
	private String m_serviceName = null;

	// process factory agent
	private ProcessFactory m_processFactory = null;

	// used during batch removal of process ids
	private Vector m_processPidArray = new Vector();

    // constructor
    public ServerProcessRep() {
        m_processRegistry = new Hashtable();
        m_availableProcessList = new Vector();
        m_processCounterLock = new Object();
        m_processRegistrationLock = new Object();

        // fetch the data compression mode flag
        m_dataCompressionMode = SystemEnvironment.getDataCompressionMode();
        // The timer calls onTimeOut to prune exited, reset and expired processes; it runs as soon
        // as the object exists.
        m_cleanupTimer = new Timer(FIVE_MINUTES, this);
        m_cleanupTimer.start();
    }

    // create a BQServer process directly
    private Process createLocalProcess(String serverExecutable, String arg) {
        try {
            Runtime rt = Runtime.getRuntime();
            Process process;

            // A '/' separator marks a Unix-like system, where the executable also gets "-daemon"
            // and the arguments go as an array; otherwise the whole command goes as one string.
            if (File.separatorChar == '/') {
                String[] args = new String[3];
                args[0] = serverExecutable;
                args[1] = "-daemon";
                args[2] = arg;

                process = rt.exec(args);
            }
            else {
                process = rt.exec(serverExecutable + " " + arg);
            }
            return process;
        }
        catch (Exception e) {
            // Any failure yields null, which newProcess turns into CantCreateProcessException.
            Log.logException("Can't create a process", e);
            return null;
        }
    }

    // create a new process
    private int createProcess(String serverExecutable, String arg,
							  String processName) {
		// Asks the process factory to start the executable and returns the value it reports, later
		// used to kill the process; 0 means failure.
		int retCode = 0;
		int retry = 2;

		// first, format the argument
		Message request = new Message();
		request.setArgument(serverExecutable);
		request.setArgument(arg);
		request.setArgument(m_serviceName);
	
		// if the file debugging option is turned on
		if (SystemEnvironment.isLoggingEnabled() &&
			Log.getLogMode() == Log.DEBUG_LOG_MODE) {
			
			// Only in debug logging mode does the factory get a fourth argument, a per-process
			// directory under the log directory.
			String debugDir = 
				SystemEnvironment.getLogFileDirectory() + File.separator + 
				"DbgPrint-" + processName;

			request.setArgument(debugDir);
		}
	
		while (true) {
			RemoteCommunication rc = null;
	
			try {
				rc = new RemoteCommunication(SystemEnvironment.getLocalHost(),
											 m_processFactoryPortNum);
				
				// send it to the process factory to create the process
				SimpleResult result =
					(SimpleResult)rc.sendRecv(request, 60000, true);

				// A reply that is not a SimpleResult throws here and counts as a failed attempt.
				retCode = result.m_intValue;
				break;
			}
			catch (Exception e) {
		        Log.logException("createProcess", e);
			}
			finally {
				if (rc != null)
					rc.close();
			}

			// Worked: retry starts at 2, drops to 1 after the first failure and to 0 after the
			// second, so there are two attempts, each failure followed by a pause.
			retry--;
			Util.sleep(1);
        
			if (retry <= 0)
				break;
		}

		return retCode;
	}

    // decrement the current number of total processes
    private void decrementTotalProcesses() {
        synchronized (m_processCounterLock) {
            // The guard keeps the count from going below zero.
            if (m_currentTotalProcesses > 0)
                m_currentTotalProcesses--;
        }
    }

    // delete a server process
    private void deleteProcess(ServerProcess process) {
        // Removal from the pool, stop and unregistering happen under the pool monitor, so no
        // caller can pick up the process in between.
        synchronized (m_availableProcessList) {
            m_availableProcessList.removeElement(process);
            process.stopProcess();
            removeProcess(process.getName());
        }
    }

    // enables the system's shutdown
    private synchronized void enableSystemShutdown() {
        m_isShuttingDownSystem = true;
    }

    // used to search for an existing, non-busy process in the cache list
    // caller must acquire the m_availableProcessList monitor before calling 
    // this method
    private ServerProcess findFirstProcess(boolean isGUIMode) {
        // Returns the earliest returned process whose GUI mode matches the request, or null; a
        // process of the other mode is never handed out.
        int size = m_availableProcessList.size();

        for (int i = 0; i < size; i++) {
            ServerProcess process = (ServerProcess)
                m_availableProcessList.elementAt(i);

            if (isGUIMode && process.isGUIMode())
                return process;
            else if (!isGUIMode && !process.isGUIMode())
                return process;
        }

        // not found
        return null;
    }

    // get an available process from the repository
    public ServerProcess getAvailableProcess(boolean isGUIMode)
		throws CantCreateProcessException {
		
        // During shutdown callers get null rather than an exception.
        if (isShuttingDownSystem())
            return null;
            
        ServerProcess process = getServerProcess(isGUIMode);
        return process;
    }

    // get document path
    public String getDocPath() {
        return m_docPath;
    }

    // get the current maximum processes
    public synchronized int getMaximumProcesses() {
        return m_maximumProcesses;
    }

    // get the current maximum process execution memory
    public int getMaximumProcessingMemory() {
        return m_maximumProcessingMemory;
    }

    // retrieve the next available process name
    public String getProcessName() {
        // Returns the name last issued by newServerName, or "BQServer_0" before any has been
        // issued.
        return(s_namePrefix + s_nameIndex);
    }

    // retrieve process information
    public ProcessInfo[] getProcessStatus() {
        // see if we already shut down
        if (isShuttingDownSystem())
            return null;

        // Returns null, not an empty array, when shutting down or when nothing is registered;
        // entries still holding an Integer port are left out.
        Enumeration processList = m_processRegistry.elements();
		ProcessInfo[] processInfoArray = null;

        if (processList.hasMoreElements() == false)
			return null;

        Vector procVector = new Vector();
        
        while (processList.hasMoreElements() == true) {
            Object obj = processList.nextElement();

            // an entry still holding an Integer port has no process to report
            if ((obj instanceof ServerProcess) == false)
                continue;

            ServerProcess serverProcess = (ServerProcess)obj;
            
            ProcessInfo processInfo = new ProcessInfo();
            ServerStatus processStatus = serverProcess.getStatus();

            // status codes: 1 running, 2 idle, 3 exited, 4 starting
            if (processStatus.isRunning()) {
                processInfo.m_status = ProcessInfo.RUNNING;
            }
            else if (processStatus.isIdle()) {
                processInfo.m_status = ProcessInfo.IDLE;
            }
            else if (processStatus.isStarting()) {
                processInfo.m_status = ProcessInfo.STARTING;
            }
            else if (processStatus.isExited()) {
                processInfo.m_status = ProcessInfo.EXITED;
            }

            processInfo.m_username = serverProcess.getUsername();
            processInfo.m_processName = serverProcess.getName();

            Date creationTime = serverProcess.getCreationTime();
            Date executionStartTime = serverProcess.getExecutionStartTime();
            long totalExecutionTime = serverProcess.getTotalExecutionTime();
            // Times are broken down in the default time zone; only hour, minute and second are
            // reported.
            Calendar calendar = new GregorianCalendar();

            calendar.setTime(creationTime);
            processInfo.m_creationHH = calendar.get(Calendar.HOUR_OF_DAY);
            processInfo.m_creationMM = calendar.get(Calendar.MINUTE);
            processInfo.m_creationSS = calendar.get(Calendar.SECOND);

            // Start time and duration are filled in only for running processes.
            if (processStatus.isRunning()) {
                calendar = new GregorianCalendar();
                calendar.setTime(executionStartTime);
                processInfo.m_startHH = calendar.get(Calendar.HOUR_OF_DAY);
                processInfo.m_startMM = calendar.get(Calendar.MINUTE);
                processInfo.m_startSS = calendar.get(Calendar.SECOND);
                processInfo.m_executionDuration = (int)totalExecutionTime;
            }

            procVector.addElement(processInfo);
        }
                
        int size = procVector.size();
        processInfoArray = new ProcessInfo[procVector.size()];
        
        for (int i = 0; i < size; i++)
            processInfoArray[i] = (ProcessInfo)procVector.elementAt(i);

        return processInfoArray;                                                           
    }

    // getServerProcess internal worker
    private ServerProcess getServerProcess(boolean isGUIMode)
		throws CantCreateProcessException {
        // Preference order: a pooled process of the requested mode, then a new process. Creation
        // happens outside the pool monitor, so other callers are not held up by it.
        ServerProcess process = null;

        synchronized (m_availableProcessList) {
            Log.logDebugMessage("Total process in the list --> " +
								m_availableProcessList.size());

            if (m_availableProcessList.isEmpty()) {
                Log.logDebugMessage("No more process in the list");

                // see if we still have room for one more process
                if (((getTotalProcesses() + 1) <= m_maximumProcesses) ==
					false) {
					
                    // can't create a new process, we'd like to
                    // see if someone else will return a process
                    int waitMilliSeconds = GET_PROCESS_WAIT_TIME;

                    // the caller will wait for at most, waitMilliSeconds
                    // unless a process becomes available sooner
                    while (m_availableProcessList.isEmpty()) {  
                        Date start = new Date();
                        try {
                            if (waitMilliSeconds <= 0)
                                return null;
                            
                            // wait releases the pool monitor so returnProcess can add a process
                            // and notify.
                            m_availableProcessList.wait(waitMilliSeconds);
                        }
                        catch (InterruptedException e) {
                        }

                        Date current = new Date();
                        long delta = current.getTime() - start.getTime();
                        // Worked: woken after 1200 ms with the pool still empty, the next wait is
                        // at most 3800 ms; at or below 0, null is returned.
                        waitMilliSeconds -= (int)delta;
                    }

                    if ((process = findFirstProcess(isGUIMode)) != null) {
                        // we found a process, use it now
                        if (isServerProcessExpired(process))
                            deleteProcess(process);
                        else {
                            m_availableProcessList.removeElement(process);
                            process.setStartState();
                            return process;
                        }
                    }

                    // cannot find the process that we want, so give
                    // up and punt!
                    if (process == null)
                        return null;
                }
            }
            else {
                if ((process = findFirstProcess(isGUIMode)) != null) {
                    // we found a process, use it now
                    if (isServerProcessExpired(process))
                        deleteProcess(process);
                    else { 
                        m_availableProcessList.removeElement(process);
                        process.setStartState();
                        return process;
                    }
                }
            }

            // the new process counts while it is being created, so that callers at the same time
            // see the room it takes
            incrementTotalProcesses();
        }

        // if we reach here, create a new one
        Log.logDebugMessage("Can't find an existing process, going to" +
                            " create a new one");

        // Reached when the pool was empty below the maximum, held no process of this mode, or held
        // only an expired one.
        try {
            if ((process = newProcess(isGUIMode)) != null)
                process.setStartState();
            else
                decrementTotalProcesses();
        }
        catch (CantCreateProcessException e) {
            decrementTotalProcesses();
            throw e;
        }

        return process;
    }

    // getTotalPreSpwanedProcess
    public int getTotalPreSpwanedProcess() {
        return m_totalPreSpawnedProcess;
    }

    // get the total processes
    private int getTotalProcesses() {
        int totalProcesses;

        synchronized (m_processCounterLock) {
            totalProcesses = m_currentTotalProcesses;
        }

        return totalProcesses;
    }

    // increment the current number of total processes
    private void incrementTotalProcesses() {
        synchronized (m_processCounterLock) {
            m_currentTotalProcesses++;
        }   
    }

    // used to test whether or not we like to decommission this process
    private boolean isServerProcessExpired(ServerProcess process) {
        // Expired when more than THIRTY_MINUTES (1800) whole seconds have passed since creation,
        // e.g. 1801, or when the total execution time exceeds FIFTEEN_MINUTES (900).
        Date creationTime = process.getCreationTime();
        Date currentTime  = new Date();
        long executionTime = process.getTotalExecutionTime();
        
        // based on their total execution time, decide whether or not
        // to clean them up
        if ((currentTime.getTime()/ONE_SECOND - 
             creationTime.getTime()/ONE_SECOND) > THIRTY_MINUTES) {
            return true;
        }
        else if (executionTime > FIFTEEN_MINUTES) {
            return true;
        }

        return false;
    }

    // test if we are shutting down
    private synchronized boolean isShuttingDownSystem() {
        return m_isShuttingDownSystem;
    }
    
    // format an argument as "<length>=<value> "
    private String makeArgument(String strValue)
    {
        // The length prefix lets the reader split values that contain spaces: "/tmp/x" gives
        // "6=/tmp/x ". A null value throws here, which newProcess reports as
        // CantCreateProcessException.
        return Integer.toString(strValue.length()) + "=" + strValue + " ";
    }
    
    // create a new server process 
    private ServerProcess newProcess(boolean isGUIMode)
		throws CantCreateProcessException {
		
        // Starts a process, waits for it to register its port, then stores it. Returns
        // null only during shutdown; every other failure, including any exception, becomes
        // CantCreateProcessException.
        int portNum = 0;
        ServerProcess serverProcess = null;
        
        try {
            if (isShuttingDownSystem())
                return null;
            
            String processName = newServerName();
            
            // maximum processing memory passed to the process
            int maximumProcessingMemory;
            // A zero or negative setting falls back to 1000.
            maximumProcessingMemory = m_maximumProcessingMemory > 0 ? 
				m_maximumProcessingMemory : DEFAULT_MAXIMUM_PROCESSING_MEMORY;  
            
            String serverExecutable = m_execPath;
            // The mode flag and the name come first without prefix; the rest are length-prefixed
            // in a fixed order. The process name is also the registry key.
            String arg = (isGUIMode ? " /daemon-back " : " /background ") +
				processName + " " + makeArgument(Integer.toString(m_listeningPortNum)) +
				makeArgument(Integer.toString(maximumProcessingMemory)) +
				makeArgument(m_tableOwner) + makeArgument(m_passwordFileName) +
				makeArgument(m_OCEFile) + makeArgument(m_OCEPath) +
				makeArgument(m_docPath) + 
				makeArgument(m_dataCompressionMode ? "Y" : "N") + 
				makeArgument(m_useDatabaseAuth ? "Y" : "N") +
				makeArgument(m_publicFolderReadPermission ? "Y" : "N");
            
            Process process = null;
			int processHandle = 0;

            // In factory mode a zero reply means no process was started.
            if (m_localProcessSpawning == false) {
				// used the process factory to create the process
				if ((processHandle =
					 createProcess(serverExecutable, arg,
								   processName)) == 0)
					throw new CantCreateProcessException();
			}
            else if ((process = createLocalProcess(serverExecutable, arg)) ==
					 null)
				throw new CantCreateProcessException();
			
            // make sure we didn't close while creating, then wait at most
            // 60 seconds for the process to register its port number
            if (isShuttingDownSystem() == false &&
                (portNum = queryProcessPortNum(processName, 60)) != 0) {
				if (m_localProcessSpawning == false) {
					serverProcess = new ServerProcess(processHandle, processName,
													  portNum, isGUIMode,
													  m_serviceName,
													  m_processFactory);
				}
				else {
					serverProcess = new ServerProcess(process, processName,
													  portNum, isGUIMode);
				}

				// Overwrites the Integer port stored by registerProcess with the ServerProcess;
				// getServerProcess counted the process before it was created.
				synchronized (m_processRegistry) {
	                //  server socket port number and put it to the
					//  registry
					m_processRegistry.put(processName, serverProcess);
				}
			}
			else {
				// see if we have exited
				if (isShuttingDownSystem())
					return null;
				else {
					// A process that never registered, started by the factory or locally, is
					// ended so it is not left running uncounted.
					if (processHandle != 0)
						m_processFactory.killBQProcess(m_serviceName,
													   processHandle);
					if (process != null)
						process.destroy();
					
					throw new CantCreateProcessException();
				}
			}
        }
        catch (Exception e) {
            throw new CantCreateProcessException();
        }
        
        return serverProcess;
    }
    
    // create a new name for a new server
    private synchronized String newServerName() {
        // Increment first, so the first name issued is "BQServer_1".
        s_nameIndex++;

        String newName = s_namePrefix + Integer.toString(s_nameIndex);
        return newName;
    }
            
    // invoked when time came to do cleanup
    public void onTimeOut() {
        // Entries still holding an Integer port fail the instanceof test and are skipped. A
        // process is removed when exited, reset while not running, or expired while neither
        // running nor starting.
        Enumeration processList = m_processRegistry.elements();
        
        while (processList.hasMoreElements()) {
            Object obj = processList.nextElement(); 
            
            if (obj instanceof ServerProcess) {
                ServerProcess serverProcess = (ServerProcess)obj;
                // check to see whether we need to decommission it 
                if ((serverProcess.isExited() ||
					 ((serverProcess.isRunning() == false) &&
					  (serverProcess.isProcessReset() == true)) ||
					 ((serverProcess.isRunning() == false) &&
					  (serverProcess.isStarting() == false) &&
					  (isServerProcessExpired(serverProcess) == true)))) {
                    deleteProcess(serverProcess);
                }
            }
        }
    }

    // after a process has been started, call this method to get
    // the process' listening port
    public int queryProcessPortNum(String processName, int timeOutSeconds) {
        // Seconds to milliseconds: 60 gives 60000.
        long timeOutMilliSeconds = timeOutSeconds * 1000;
        
        synchronized (m_processRegistrationLock) {
            Integer portNumber;
            
            // Any value under the name ends the wait; registerProcess stores it and notifies this
            // lock.
            while ((portNumber = (Integer)m_processRegistry.get(processName)) ==
				   null) {   
                Date start = new Date();
                // note when we come to this place, we've released the monitor,
                // so other thread can come in and put register the process's 
                // port number to the registry, so when we wake up we should 
                // check the registry again
                
                try {
                    if (timeOutMilliSeconds <= 0)
                        break;
                    
                    // Waking by notify or by timeout both lead to a fresh registry check with the
                    // time left.
                    m_processRegistrationLock.wait(timeOutMilliSeconds);
                }
                catch (InterruptedException e) {
                }
                
                // we have woke up
                Date current = new Date();
                long delta = current.getTime() - start.getTime();
                timeOutMilliSeconds -= delta;
            }
            
            if (portNumber != null)
                return(portNumber.intValue());
        }
        
        // 0 means no port was registered before the timeout.
        return 0;
    }

    // a server process uses this method to notify the registry that it
    // is up and running
    public Result registerProcess(ProcessInfo processInfo) {
        // Called for a started process; keying by name lets the waiting newProcess find its port.
        synchronized (m_processRegistrationLock) {
            // put it into the hashbtable indexing by process name
            Integer portNum = new Integer(processInfo.m_portNum);
            m_processRegistry.put(processInfo.m_processName, portNum);

            // use notifyAll() here because we don't know on which
            // process name the blocked threads are waiting
            m_processRegistrationLock.notifyAll();
        }

        return new Result();
    }

    // remove a server process
    private void removeProcess(String serverName) {
		Object o = null;

        // The count drops only when an entry was actually removed, so stopping the same name twice
        // counts once.
        synchronized (m_processRegistry) {
            // check to see if things still exist in the hashtable                    
            if ((o = m_processRegistry.remove(serverName)) != null) {
				int i, size;

				if (m_localProcessSpawning == false) {
					// Removed processes collect here; at 10 their handles go to the factory as one
					// comma-separated list such as "101,102,...". Fewer than 10 are held until
					// more are removed.
					m_processPidArray.addElement(o);

					if ((size = m_processPidArray.size()) == TOTAL_BATCH_PROCESS_PID) {
						String nativeProcessHandleList = null;

						for (i = 0; i < size; i++) {
							ServerProcess serverProcess = (ServerProcess)
								m_processPidArray.elementAt(i);

							if (nativeProcessHandleList == null) {
								nativeProcessHandleList =
									Integer.toString(serverProcess.
													 getNativeProcessHandle());
							}
							else {
								nativeProcessHandleList =
									nativeProcessHandleList + "," +
									Integer.toString(serverProcess.
													 getNativeProcessHandle());
							}
						}

						m_processFactory.removePids(nativeProcessHandleList,
													m_serviceName);

						m_processPidArray.removeAllElements();
					}
				}

                // a process has been removed from the list, so
                // decrement the total count
                decrementTotalProcesses();
			}
        }
    }

    // resets all processes
    public void resetProcess() {
        // Processes not running are removed; running ones are told to reset and are removed later
        // by returnProcess or onTimeOut.
        synchronized (m_availableProcessList) {
            Enumeration processList = m_processRegistry.elements();
        
            while (processList.hasMoreElements()) {
                Object obj = processList.nextElement();

                // an entry still holding an Integer port has no process to reset
                if ((obj instanceof ServerProcess) == false)
                    continue;

                ServerProcess serverProcess = (ServerProcess)obj;
            
                if (serverProcess.isRunning() == false)
                    deleteProcess(serverProcess);
                else
                    serverProcess.resetProcess();
            }
        }
    }

    // return a process to the repository
    public void returnProcess(ServerProcess process, boolean forceKill) {
        synchronized (m_availableProcessList) { 
            // An exited, reset, expired or forced process is stopped rather than pooled. During
            // shutdown stopProcess returns at once, so such a process is neither pooled nor
            // stopped.
            if (process.isExited() || process.isProcessReset() ||
				isServerProcessExpired(process) || forceKill) {
				
                Log.logDebugMessage("Killing process " + process.getName());
                stopProcess(process.getName());
            }
            else { 
                Log.logDebugMessage("Returning process " + process.getName() +
									" to the pool");

                m_availableProcessList.addElement(process);
            }   

            // notify the waiting threads to wake up and compete
            // for an available process
            m_availableProcessList.notifyAll();
        }           
    }

    // set set the database password
    public void setDatabasePassword(String passwd) {
        m_databasePassword = passwd;
    }

    // set the database username
    public void setDatabaseUsername(String username) {
        m_databaseUsername = username;
    }

    // set the document path
    public void setDocPath(String docPath) {
        m_docPath = docPath;
    }

    // set the process executable path
    public void setExecPath(String execPath) {
        m_execPath = execPath;
    }

    // set a process low-level socket listening port
    public void setListeningPort(int portNum) {
        m_listeningPortNum = portNum;
    }

    // set the process spawning mode
    public void setLocalProcessSpawning(boolean mode) {
        m_localProcessSpawning = mode;
    }

    // set the maximum processes
    public synchronized void setMaximumProcesses(int maximumProcesses) {
        m_maximumProcesses = maximumProcesses;
    }

    // set the maximum process execution memory
    public void setMaximumProcessingMemory(int maximumProcessingMemory) {
        m_maximumProcessingMemory = maximumProcessingMemory;
    }

    // set synonym file name
    public void setOCEFile(String OCEFile) {
        m_OCEFile = OCEFile;
    }

    // set OCE path
    public void setOCEPath(String OCEPath) {
        m_OCEPath = OCEPath;
    }

    // set server password file
    public void setPasswordFileName(String fileName) {
        m_passwordFileName = fileName;
    }

    // set the process factory port number
    public void setProcessFactoryPortNum(int processListeningPortNum) {
        m_processFactoryPortNum = processListeningPortNum;
		// m_processFactory exists only after this runs; factory mode needs it to kill and remove
		// processes.
		m_processFactory = new ProcessFactory(null, 
											  SystemEnvironment.getLocalHost(),
											  processListeningPortNum);
    }

    // set public folder read permission
    public void setPublicFolderReadPermission(boolean readPermission) {
        m_publicFolderReadPermission = readPermission;
    }

	// set the service name
	public void setServiceName(String serviceName) {
		m_serviceName = serviceName;
	}
	
    // set the default table owner
    public void setTableOwner(String tableOwner) {
        m_tableOwner = tableOwner;
    }

    // set total prespawned Process
    public void setTotalPreSpawnedProcess(int totalPreSpawnedProcess) {
        m_totalPreSpawnedProcess = totalPreSpawnedProcess;
    }

    // set whether or not to use database authentication
    public void setUseDatabaseAuth(boolean mode) {
        // Processes get this flag on their command line at start, so existing ones are reset to
        // pick up the new value.
        m_useDatabaseAuth = mode;

        // reset all processes
        resetProcess();
    }

    // notifies all server processes to shutdown, completes the work
    // before exiting it
    public void shutdownSystem(boolean fireShutdownEvent) {
        // first mark the system as shutting down
        enableSystemShutdown();
    
        // The flag is set first so new requests, process creation and stopProcess stop acting
        // during this loop.
        Enumeration processList;
        synchronized (m_availableProcessList) {
            processList = m_processRegistry.elements();

            while (processList.hasMoreElements()) {
                Object obj = processList.nextElement();

                // an entry still holding an Integer port has no process to stop
                if ((obj instanceof ServerProcess) == false)
                    continue;

                ServerProcess serverProcess = (ServerProcess)obj;
            
                // Without a shutdown event, running processes are reset instead of stopped; all
                // others, and all processes when the event is fired, are stopped. Registry entries
                // stay in place.
                if (((fireShutdownEvent == false)) &&
                    (serverProcess.isRunning())) {
                    // server process is doing work, so reset the process
                    // instead of stopping it
                    if (serverProcess.isRunning()) {
                        serverProcess.resetProcess();
                    }
                }
                else 
                    serverProcess.stopProcess();
            }
        }
    }

    // startSystem
    public void startSystem() throws CantCreateProcessException {
        // All pre-spawned processes are taken before any is returned, so each call creates a fresh
        // process instead of reusing one just returned. Calls beyond the maximum wait, get null
        // and are skipped.
        if (m_totalPreSpawnedProcess > 0) {
            ServerProcess[] processArray = null;
            processArray = new ServerProcess[m_totalPreSpawnedProcess];

            for (int i = 0; i < m_totalPreSpawnedProcess; i++) {
                // get a process now because we want it to be created and
                // returned to the list now, the creation is synchronized for us
                processArray[i] = getAvailableProcess(false);
            }

            // now return the processes to the motherland
            for (int i = 0; i < m_totalPreSpawnedProcess; i ++) {
                if (processArray[i] != null)
                    returnProcess(processArray[i], false);
            }
		}
    }
    
    // stop the designated process
    public void stopProcess(String processName) {
        // Does nothing during shutdown or for a name not in the registry.
        if (isShuttingDownSystem())
            return;

        synchronized (m_availableProcessList) {
            ServerProcess serverProcess;
        
            if ((serverProcess = (ServerProcess)
                 m_processRegistry.get(processName)) != null) {
                deleteProcess(serverProcess);
            }
        }
    }
}
