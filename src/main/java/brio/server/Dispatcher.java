package brio.server;

import java.net.InetAddress;
import java.util.Date;
import java.util.Vector;

/**
 * The dispatcher manages a set of java service processes, creating new
 * java service processes when necessary. The dispatcher also selects
 * the most suitable node in order to immediately perform a request.
 */

final class Dispatcher {

    // time between the running of service monitor
    private final static int SERVICE_MONITOR_SLEEP_TIME = 1800;


    /**
     * Action codes for the six-argument newObjectAction. They apply to HostServiceInfo entries in
     * m_serviceList.
     */
    private final static int REGISTER_JAVA_SERVICE_ACTION = 1;
    private final static int JAVA_SERVICE_SHUTDOWN_ACTION = 2;
    private final static int UPDATE_JAVE_SERVICE_ALIVE_STATUS_ACTION = 3;
    private final static int REMOVE_UNREACHABLE_JRE_SERVICE_ACTION = 4;
    private final static int PROCESS_FACTORY_SHUT_DOWN_ACTION = 5;
    private final static int REMOVE_ZOMBIE_SERVICE_ACTION = 6;
    private final static int GET_SERVICE_NET_ADDRESS_ACTION = 7;
    private final static int SEND_MESSAGE_TO_NODE_ACTION = 8;


    /**
     * Holds one HostServiceInfo per registered host. Lookups by host name are case-insensitive
     * (see newStringFinderCondition).
     */
    private List m_serviceList = null;  // HostServiceInfo objects

    private int m_factoryNameIndex = 0;

    /**
     * Round-robin cursor over m_serviceList. It is reduced modulo the current size before each
     * use, so it may exceed the list size between calls.
     */
    private int m_nextServerNum = 0;
    /**
     * Starts at 1, so message ID 0 never falls inside a reserved range. Callers use 0 to mean "no
     * particular message".
     */
    private int m_globalMessageID = 1;

    private ServiceMonitor m_serviceMonitor = null;

    private boolean m_isSingleConfiguration = true;

    // Java Service Info
    /**
     * The class is responsible for grouping and accessing all related
     * information for a java service.
     * A java service represents a single java virtual machine at a node
     * , which is identified through a port number via this node's INet address.
     */
    class JavaServiceInfo {
        public InetAddress m_JavaServiceInetAddress = null; // ip address
        public String m_JavaServiceName = null; // a unique valid java identifier
        public int m_JavaServicePortNumber = 0;  // port number
        public int m_totalForwardRequests = 0;
        public long m_timeDeleted = 0;  // time it was deleted
        public long m_lastAliveCheckTime = 0; // time of last alive check

        public int m_lastMessageID = 0;
        public int m_startMessageID = 0;
        public int m_nextMessageID = 0;


        /**
         * Construct a JavaServiceInfo object
         * @param name A String that is the name of the Java service
         * @param address  address of the java service
         * @param portNumber port number of the java service
         */

        public JavaServiceInfo(String name, InetAddress address,
                               int portNumber) {
            m_JavaServiceName = name;
            m_JavaServiceInetAddress = address;
            m_JavaServicePortNumber = portNumber;
        }


        /**
         * Retrieves the next message identifier that is unique in all
         * the nodes registered with the Dispatcher object
         *
         * @return next valid message identifier
         */
        public synchronized int getNextMessageID() {
            int id = 0;

            id = m_nextMessageID;
            if (id >= m_lastMessageID) {  // re-use the message id
                m_nextMessageID = m_startMessageID;
            }

            m_nextMessageID++;
            return id;
        }

        /**
         * Retrieves a java service object which contains the address
         * of the java service.
         *
         * @return a java service object which is the address of this java service
         */

        public ServiceNetInfo getServiceNetInfo() {
            ServiceNetInfo netInfo = null;

            netInfo = new ServiceNetInfo();
            netInfo.m_hostName = Util.getHostName(m_JavaServiceInetAddress);
            netInfo.m_portNum = m_JavaServicePortNumber;
            netInfo.m_messageID = getNextMessageID();
            return netInfo;
        }

        /**
         * Checks whether the java service is alive or not
         *
         * @return true if the java service is alive, false otherwise
         */
        public boolean isAlive() {
            Object reply = null;
            SimpleMessage msg = null;
            SimpleResult result = null;
            String replyName = null;
            boolean status = false;

            msg = new SimpleMessage();
            msg.m_opCode = SimpleMessage.IS_ALIVE;

            reply = sendMessage(msg,m_JavaServiceInetAddress,
                                m_JavaServicePortNumber,
                                15000,
                                true);

            if (reply != null) {
                result = (SimpleResult)reply;
                replyName = result.m_strValue;
                if (replyName.equals(m_JavaServiceName)) {
                    status = true;
                }
            }
            return status;
        }  // end of isAlive() method


        /**
         * Reinitializes a java service. Some changes are made in system
         * environment and the java service needs to reflect those
         * changes.
         */
        public void reinitialize() {
            SimpleMessage msg = null;

            msg = new SimpleMessage();
            msg.m_opCode = SimpleMessage.REINITIALIZE_SERVICE;

            sendMessage(msg,m_JavaServiceInetAddress, m_JavaServicePortNumber,
                        0, false);
        }

        /**
         * Shuts down a java service
         *
         * @return true if success, false if fail
         */
        public boolean shutdown() {
            boolean status = true;
            SimpleMessage msg = null;
            SimpleResult result = null;

            Log.logDebugMessage("shutdown() - send out SimpleMessage.SHUT_DOWN_SERVICE "
                                + "command: addr:"
                                + m_JavaServiceInetAddress
                                + " port num:"
                                + m_JavaServicePortNumber);
            msg = new SimpleMessage();
            msg.m_opCode = SimpleMessage.SHUT_DOWN_SERVICE;

            result = (SimpleResult)sendMessage(
                                               msg,m_JavaServiceInetAddress,
                                               m_JavaServicePortNumber, 0,true);
            if (result == null) {
                status = false;
            }
            return status;
        }  // end of shutdown() method
    }


    // HostServiceInfo Class Definition

    /**
     * This class assists the Dispatcher in keeping track of java
     * services (java server processes).
     */

    class HostServiceInfo {
        public String m_hostName = null; // Node's host name
        public ProcessFactory m_processFactory = null;  // created process factory instance
        public List m_javaServiceList = null;
        public List m_javaOldServiceList = null;
        public int m_nextServiceIndex = 0; // what service to use next
        public int m_nameIndex = 1;
        public String m_currentJREName = null;

        /**
         * Action and condition codes for this class's newObjectAction and newFinderCondition. They
         * are separate from the Dispatcher-level codes of the same kind.
         */
        public final int REMOVE_SERVICE_ACTION = 1;
        public final int REMOVE_DOUBTFUL_JRE_ACTION = 2;
        public final int SHUTDOWN_SERVICE_ACTION = 3;
        public final int REINITIALIZE_SERVICE_ACTION = 4;
        public final int UPDATE_JAVA_SERVICE_ALIVE_ACTION = 5;
        public final int REMOVE_EXPIRED_SERVICE_ACTION = 6;

        public final int EQUAL_MESSAGE_ID_CONDITION = 1;
        public final int EQUAL_PORT_NUM_CONDITION = 2;
        public final int EQUAL_SERVICE_NAME_CONDITION = 3;
        public final int EQUAL_SERVICE_EXPIRATION_CONDITION = 4;


        /**
         * 660000 ms, i.e. 11 minutes after m_timeDeleted. After that an old service is killed even
         * if it still answers.
         */
        private long MAXIMUM_SERVICE_EXPIRED_TIME = 660000;
        /**
         * Serializes createNewService on this host, so concurrent callers that find no service
         * start only one JVM between them.
         */
        private Object m_newJavaServiceLock = new Object();

        /**
         * CONSTRUCTOR
         * @param hostName host name which the object associates with
         * @param address InetAddress which the object associates with
         * @param portNumber port number which the object associate with
         * @exception CantEstablishFactoryIdentityException
         */
        public HostServiceInfo(String hostName, InetAddress address, int portNumber)
          throws CantEstablishFactoryIdentityException
            {
                m_javaServiceList = new List();
                m_javaOldServiceList = new List();
                m_hostName = hostName;
                String factoryName = new StringBuffer("ODS_PROCESS_FACTORY_")
                    .append(getNextFactoryNameIndex()).toString();
                m_processFactory = new ProcessFactory(factoryName, address,portNumber);

                if (!m_processFactory.establishIdentity()) {
                    throw(new CantEstablishFactoryIdentityException());
                }
            }

        // Gives the helper action and condition classes access to the enclosing dispatcher
        Dispatcher getDispatcher() {
            return Dispatcher.this;
        }

        public void cleanupOldServices() {
            int i = 0;
            int serviceNum = 0;
            Date time = new Date();
            JavaServiceInfo jservice = null;
            boolean needToRemove = false;

            synchronized(m_javaOldServiceList) {
                // clean up old java service list
                serviceNum = m_javaOldServiceList.size();
                while (!m_javaOldServiceList.isEmpty() && i < serviceNum) {
                    needToRemove = false;
                    // from the last one back, so that a removal does not move the ones still to
                    // be looked at
                    jservice = (JavaServiceInfo)
                        m_javaOldServiceList.elementAt(serviceNum - 1 - i);
                    // Probes an old service at most once per 5000 ms, and stamps the check time
                    // whether or not the probe succeeded.
                    if ((time.getTime() - jservice.m_lastAliveCheckTime) > 5000) {
                        if (!jservice.isAlive()) {
                            needToRemove = true;
                        }
                        jservice.m_lastAliveCheckTime = time.getTime();
                    }

                    // An old service is killed when it fails the probe, or when it has been old
                    // longer than MAXIMUM_SERVICE_EXPIRED_TIME. The kill happens whether or not it
                    // still responds.
                    if (needToRemove || ((time.getTime() - jservice.m_timeDeleted) >
                                         MAXIMUM_SERVICE_EXPIRED_TIME)) {
                        m_javaOldServiceList.removeElement(jservice);
                        m_processFactory.killJavaService(jservice.m_JavaServiceName);
                    }
                    i++;
                }     // end of while loop
            }       // end of synchronized statement block
        }

        /**
         * Requests a process factory to create a new java virtual machine.
         * Returns a ServiceNetInfo associated with just created java
         * virtual machine. If the new java service is still not responding
         * after all polling attempts, the function returns with null. Obviously,
         * the administrator needs to check the node to see what's wrong.
         *
         * @return a ServiceNetInfo associated with just created java
         * virtual machine.
         */

        public ServiceNetInfo createNewService() {
            // The budget falls by 2 per poll, so 120 allows at most 60 polls for the new JVM to
            // register under its name.
            int trials = 120;
            JavaServiceInfo jservice = null;
            ServiceNetInfo result = null;
            String serviceName = null;

            synchronized (m_newJavaServiceLock) {
                // An existing active service is reused before a new JVM is started. The lock keeps
                // a second caller from also starting one.
                jservice = getService();
                if (jservice == null) {
                    serviceName = newServiceName();
                    // The JVM only becomes visible once it calls back into registerNewService.
                    // Until then getService(serviceName) returns null.
                    m_processFactory.newJavaService(serviceName);
                    while (((jservice=getService(serviceName)) == null) &&
                           trials > 0) {
                        Util.sleep(2);
                        trials -= 2;
                    }
                }
            }

            if (jservice != null) {
                result = jservice.getServiceNetInfo();
            } else {
                Log.logDebugMessage(new StringBuffer("The newly created service ")
                                    .append(serviceName)
                                    .append(" is not responding.  ")
                                    .append("Please check with your administrator")
                                    .toString());
            }

            return result;
        }

        /**
         * Removes the old java service with the given port number
         * if it no longer responds.
         *
         * @param portNumber calling object port number
         */
        public void deleteExpiredService(int portNumber) {
            m_javaOldServiceList.applyActionOnOneObject(true,
                                                        newFinderCondition(EQUAL_PORT_NUM_CONDITION,
                                                                           null, portNumber),
                                                        newObjectAction(REMOVE_SERVICE_ACTION,
                                                                        m_javaOldServiceList,
                                                                        0));
        }

        /**
         * Retrieves a JavaServiceInfo object
         *
         * @return a JavaServiceInfo object
         */
        public JavaServiceInfo getService() {
            return getService(0, null);
        }



        public JavaServiceInfo getService(int globalMessageID) {
            return getService(globalMessageID, null);
        }

        /**
         * Bottom line: each search condition makes only one JavaService
         * object to conform to its requirement, for instance,
         * MESSAGE_ID_CONDITION gives only one JavaService object that
         * a given message ID is within its range.
         *
         * STAGE_1: Try to find the JavaService, which is responsible
         *  for the given message id, in the old service list. If the action
         *  succeeds, the search result will be returned
         *
         * STAGE_2: Try to find the JavaService, which is responsible
         *  for the given message id, in the active service list. If the
         *  action succeeds, the search result will be returned
         */
        private JavaServiceInfo getService(int globalMessageID, String serviceName) {
            JavaServiceInfo rtnJavaService = null;
            ListFinderCondition condition = null;

            // Neither key given: pick the next active service in round-robin order. The method
            // returns null when the host has no active services.
            if (globalMessageID == 0 && serviceName == null) {
                synchronized(m_javaServiceList) {
                    int totalJService = 0;
                    totalJService = m_javaServiceList.size();
                    if (totalJService > 0) {
                        // The modulo keeps the cursor valid after the list has shrunk. For
                        // example, cursor 5 with 3 services selects index 2.
                        this.m_nextServiceIndex =
                            this.m_nextServiceIndex % totalJService;
                        rtnJavaService = (JavaServiceInfo)
                            m_javaServiceList.elementAt(m_nextServiceIndex);
                        this.m_nextServiceIndex = m_nextServiceIndex + 1;
                    }
                }
                return rtnJavaService;
            }

            if (globalMessageID != 0) {
                condition = newFinderCondition(EQUAL_MESSAGE_ID_CONDITION,
                                               null, globalMessageID);
            } else {
                condition = newFinderCondition(EQUAL_SERVICE_NAME_CONDITION,
                                               serviceName, 0);
            }

            // Old services are searched first, so a message that belongs to a retired JVM still
            // reaches that JVM.
            rtnJavaService = (JavaServiceInfo)m_javaOldServiceList.findObject(true,
                                                                              condition);

            if (rtnJavaService == null) {
                rtnJavaService = (JavaServiceInfo)m_javaServiceList.findObject(true,
                                                                               condition);
            }
            return rtnJavaService;
        }



        public JavaServiceInfo getService(String serviceName) {
            return getService(0, serviceName);
        }

        /**
         * Checks whether the process factory is alive or not
         *
         * @return true if the factory is alive, false otherwise
         */
        public boolean isAlive() {
            return m_processFactory.isAlive();
        }



        private ListFinderCondition newFinderCondition(int condition, Object obj,
                                                       int val) {
            ListFinderCondition lfc = null;

            switch (condition) {
                // Matches when val lies in the service's inclusive ID block. Blocks never overlap
                // because getARangeOfGlobalMessageIDs advances by size+1.
                case EQUAL_MESSAGE_ID_CONDITION:
                    {
                        // val is a global MessageID
                        lfc = new ListFinderCondition() {
                                public boolean isFound(Object object) {
                                    boolean status = false;

                                    if (object instanceof JavaServiceInfo) {
                                        JavaServiceInfo jservice = (JavaServiceInfo)object;
                                        status = (jservice.m_startMessageID <= val) &&
                                            (jservice.m_lastMessageID >= val);
                                    }
                                    return status;
                                }
                            };
                    }
                    break;
                case EQUAL_PORT_NUM_CONDITION:
                    {
                        // val is a java service port number
                        lfc = new ListFinderCondition() {
                                public boolean isFound(Object object) {
                                    boolean status = true;

                                    if (object instanceof JavaServiceInfo) {
                                        JavaServiceInfo jservice = (JavaServiceInfo)object;
                                        if (jservice.m_JavaServicePortNumber != val) {
                                            status = false;
                                        }
                                    } else {
                                        status = false;
                                    }
                                    return status;
                                }
                            };
                    }
                    break;

                case EQUAL_SERVICE_NAME_CONDITION:
                    {
                        // obj is the JRE name
                        lfc = new ListFinderCondition() {
                                public boolean isFound(Object object) {
                                    boolean status = true;

                                    if (object instanceof JavaServiceInfo) {
                                        JavaServiceInfo jservice = (JavaServiceInfo)object;
                                        if (!jservice.m_JavaServiceName.equals((String)obj)) {
                                            status = false;
                                        }
                                    } else {
                                        status = false;
                                    }

                                    return status;
                                }
                            };
                    }
                    break;
                case EQUAL_SERVICE_EXPIRATION_CONDITION:
                    {
                        // matches any java service while the old service list is empty
                        lfc = new ListFinderCondition() {
                                public boolean isFound(Object object) {
                                    boolean status = false;

                                    if (object instanceof JavaServiceInfo) {
                                        status = m_javaOldServiceList.isEmpty();
                                    }
                                    return status;
                                }
                            };
                    }
                    break;
            }
            return lfc;
        }


        private ListObjectAction newObjectAction(int action, Object obj, int val) {
            SimpleListAction loa = null;

            switch (action) {
                // Kills and removes the service from the list passed as obj, but only if its alive
                // check fails.
                case REMOVE_SERVICE_ACTION:
                    {
                        // obj is javaService collection
                        loa = new SimpleListAction() {
                                public void apply(Object object) {
                                    if (!((JavaServiceInfo)object).isAlive()) {
                                        m_processFactory.killJavaService(
                                                                         ((JavaServiceInfo)object).m_JavaServiceName);
                                        ((List)obj).removeElement(object);
                                    }
                                }
                            };
                    }
                    break;
                case REMOVE_DOUBTFUL_JRE_ACTION:
                    {
                        // val is undefined
                        loa = new SimpleListAction() {
                                public void apply(Object object) {
                                    boolean isAlive = false;
                                    int trials = 4;
                                    Date time = null;
                                    long timeStamp = 0;

                                    time = new Date();
                                    timeStamp = ((JavaServiceInfo)object).m_lastAliveCheckTime;

                                    // A service checked within the last 15000 ms is left alone.
                                    // This limits repeated probing when several requests report
                                    // the same service.
                                    if (time.getTime() - timeStamp < 15000) { // checked within the last 15 seconds
                                        return;
                                    }

                                    // Up to 4 alive probes. A single success keeps the service.
                                    do {
                                        isAlive = ((JavaServiceInfo)object).isAlive();
                                        trials--;
                                    } while (!isAlive && trials > 0);

                                    if (!isAlive) {
                                        // The kill and the removal are done while holding the
                                        // list's monitor, so the service leaves the list together
                                        // with its kill.
                                        synchronized (obj) {
                                            m_processFactory.killJavaService(
                                               ((JavaServiceInfo)object).m_JavaServiceName);
                                            ((List)obj).removeElement(object);
                                        }
                                    }
                                }
                            };
                    }
                    break;
                case SHUTDOWN_SERVICE_ACTION:
                    {
                        // val is undefined
                        loa = new SimpleListAction() {
                                public void apply(Object object) {
                                    ((JavaServiceInfo)object).shutdown();
                                }
                            };
                    }
                    break;
                case REINITIALIZE_SERVICE_ACTION:
                    {
                        loa = new SimpleListAction() {
                                public void apply(Object object) {
                                    ((JavaServiceInfo)object).reinitialize();
                                }
                            };
                    }
                    break;
                case UPDATE_JAVA_SERVICE_ALIVE_ACTION:
                    {
                        // EQUAL_PORT_NUM_CONDITION
                        loa = new SimpleListAction() {
                                // Only stamps the time. The obj passed to newObjectAction is not
                                // used.
                                public void apply(Object object) {
                                    ((JavaServiceInfo)object).m_lastAliveCheckTime =
                                        new Date().getTime();
                                }
                            };
                    }
                    break;
                case REMOVE_EXPIRED_SERVICE_ACTION:
                    {
                        // Retires an active service. It moves the service to the old list and
                        // stamps m_timeDeleted, which starts the 11-minute expiry in
                        // cleanupOldServices. It also records the service in the Vector passed as
                        // obj.
                        loa = new SimpleListAction() {
                                public void apply(Object object) {
                                    m_javaServiceList.removeElement(object);
                                    ((JavaServiceInfo)object).m_timeDeleted =
                                        new Date().getTime();
                                    m_javaOldServiceList.addElement(object);
                                    ((Vector)obj).addElement(object);
                                }
                            };
                        // val is undefined, obj is an expired java services collector
                    }
                    break;
            }
            return loa;
        }


        /**
         * Synchronized so that each call gets a distinct suffix: ODSJRE_1, ODSJRE_2 and so on.
         */
        private synchronized String newServiceName() {
            m_currentJREName = new String(new StringBuffer("ODSJRE_").append(m_nameIndex).toString());
            m_nameIndex++;
            return m_currentJREName;
        }


        /**
         * Registers a new java service
         *
         * @param address InetAddress of the new created java service
         * @param portNumber port number of the new created java service
         */
        public void registerNewService(InetAddress address, int portNumber) {
            JavaServiceInfo jservice = null;
            int messageID = 0;

            jservice = new JavaServiceInfo(m_currentJREName, address,
                                           portNumber);

            // Reserves 100000 IDs. The stored block is start..start+100000 inclusive; for example,
            // a first block of 1..100001 leaves the global counter at 100002.
            messageID = getARangeOfGlobalMessageIDs(100000);
            jservice.m_startMessageID = messageID;
            jservice.m_lastMessageID = messageID + 100000;
            jservice.m_nextMessageID = messageID;
            m_javaServiceList.addElement(jservice);
        }

        public void reinitializeService() {
            m_javaServiceList.applyActionOnAllObjects(true,
                                                      newObjectAction(REINITIALIZE_SERVICE_ACTION,
                                                                      null,0));
        }

        /**
         * Removes a java service which does not responding
         * @param messageID a unique message identifier
         */
        public void removeDoubtfulJRE(int messageID) {
            if (messageID <= 0) {
                return;
            }

            ListFinderCondition condition = newFinderCondition(EQUAL_MESSAGE_ID_CONDITION,
                                                               null, messageID);
            m_javaOldServiceList.applyActionOnOneObject(true, condition,
                                                        newObjectAction(REMOVE_DOUBTFUL_JRE_ACTION, m_javaOldServiceList, 0));

            m_javaServiceList.applyActionOnOneObject(true, condition,
                                                     newObjectAction(REMOVE_DOUBTFUL_JRE_ACTION, m_javaServiceList,0));
        }

        /**
         * Removes a java service which does not respond
         */
        public void removeZombieService() {
            m_javaServiceList.applyActionOnAllObjects(false,
                                                      newObjectAction(REMOVE_SERVICE_ACTION, m_javaServiceList, 0));
        }

        /**
         * Sets designated java service's (in terms of its port number)
         * last alive check time stamp field to current time system
         *
         * @param portNumber port number of a java service that
         * helps identify whether the service is in the new JRE service
         * list or old JRE service list.
         */

        public void setJavaServiceIsAlive(int portNumber) {
            ListFinderCondition condition = newFinderCondition(EQUAL_PORT_NUM_CONDITION,
                                                               null, portNumber);

            // Two list searches, searching in new JRE service list and
            // in old JRE service list
            m_javaOldServiceList.applyActionOnOneObject(true, condition,
                                                        newObjectAction(UPDATE_JAVA_SERVICE_ALIVE_ACTION,
                                                                        m_javaOldServiceList,0));

            // The list argument is not used by UPDATE_JAVA_SERVICE_ALIVE_ACTION, so passing the
            // old list here has no effect.
            m_javaServiceList.applyActionOnOneObject(true, condition,
                                                     newObjectAction(UPDATE_JAVA_SERVICE_ALIVE_ACTION,
                                                                     m_javaOldServiceList,0));
        }


        /**
         * Shuts down all java services associated with this
         * HostServiceInfo object
         */
        public void shutdown() {
            Log.logDebugMessage("Going to shutdown a factory");
            // Services are shut down one by one only when the factory's own shutdown reports
            // failure.
            if (!m_processFactory.shutdown()) {
                m_javaServiceList.applyActionOnAllObjects(true,
                                                          newObjectAction(SHUTDOWN_SERVICE_ACTION,null,0));

                m_javaOldServiceList.applyActionOnAllObjects(true,
                                                             newObjectAction(SHUTDOWN_SERVICE_ACTION, null,0));
            }
        }
    }   // end of HostServiceInfo class


    // Service Monitor inner class definition
    class ServiceMonitor implements TimeOutHandler {
        private Timer m_timer = null;

        public ServiceMonitor() {
            m_timer = new Timer(SERVICE_MONITOR_SLEEP_TIME, this);
        }

        // Make Dispatcher to contact all the Available services periodically
        // If a JavaService can't be reached, remove it to save time checking
        // it out from a request


        public void onTimeOut() {
            m_serviceList.applyActionOnAllObjects(false,
                                                  newObjectAction(REMOVE_ZOMBIE_SERVICE_ACTION,
                                                                  null, null, null, null, 0));
        }

        public void start() {
            m_timer.start();
        }
    }   // end of ServiceMonitor inner class defintion


    /**
     * Contstructs the Dispatcher
     */
    public Dispatcher() {
        // The monitor starts immediately, so periodic sweeps begin as soon as the Dispatcher is
        // constructed.
        m_serviceList = new List();
        m_serviceMonitor = new ServiceMonitor();

        // start up ServiceMonitor

        m_serviceMonitor.start();
    }

    /**
     * Reserves a set of global message identifiers for a java service.
     *
     * @param size how many message identifiers need being reserved
     * @return the first message identifier
     */

    private synchronized int getARangeOfGlobalMessageIDs(int size){
        int startID = m_globalMessageID;

        m_globalMessageID += (size+1);
        return startID;
    }

    private synchronized int getNextFactoryNameIndex() {
        return ++m_factoryNameIndex;
    }

    /**
     * Retrieves a ServiceNetInfo which is associated with the next
     * available service in the service list.
     *
     * @return a ServiceNetInfo of the next available service
     */
    public ServiceNetInfo getNextAvailableService() {
        ServiceNetInfo nodeNetInfo = null;
        HostServiceInfo dService = null;
        JavaServiceInfo jService = null;
        int totalService = 0;
        int errorCount = 0;
        int serviceNumber = 0;
        int i = 0;

        if (m_serviceList.isEmpty()) {
            return null;
        }

        dService = null;
        jService = null;
        totalService = m_serviceList.size();
        // Round robin across hosts: each pass advances the shared cursor. Up to totalService hosts
        // without an active service are skipped before giving up.
        while (errorCount < totalService) {

            synchronized(m_serviceList) {
                serviceNumber = (m_nextServerNum %
                                 m_serviceList.size());
                m_nextServerNum = serviceNumber+1;
                jService = ((HostServiceInfo)
                            m_serviceList.elementAt(serviceNumber)).getService();

                if (jService == null) {
                    errorCount++;
                    continue;
                } else {
                    nodeNetInfo = jService.getServiceNetInfo();
                    break;
                }
            }
        }   // end of while loop

        // creating new service and return one of them
        if ((nodeNetInfo == null) &&
            (errorCount == totalService)) {
            Vector serviceList = new Vector();
            for (i=0; i < totalService; i++) {
                serviceList.addElement(new Integer(i));
            }

            while (!serviceList.isEmpty()) {
                synchronized(m_serviceList) {
                    serviceNumber = ((Integer)
                                     serviceList.firstElement()).intValue();
                    serviceList.removeElementAt(0);
                    dService =(HostServiceInfo)
                        m_serviceList.elementAt(serviceNumber);
                }

                // just create a new JRE and return the request node info
                if ((nodeNetInfo = dService.createNewService()) != null) {
                    break;
                }

            }   // end of while loop:createNewService
        }

        return nodeNetInfo;
    }   // end of getNextAvailableService method

    /**
     * Retrieves a ServiceNetInfo which is associated with a destined
     * host separately.
     *
     * @param hostName a String which represents the host name
     * @param messageID a unique identifier
     * @return the associated ServiceNetInfo of a java service
     * which belongs to the specifical host.
     */
    public ServiceNetInfo
        getService(String hostName, int messageID) {

        return (ServiceNetInfo) m_serviceList.applyActionOnOneObject(true,
                                                                     newStringFinderCondition(hostName),
                                                                     newObjectAction(GET_SERVICE_NET_ADDRESS_ACTION,
                                                                                     null, null, null, null, messageID), true);
    }

    /**
     * Next service on the named host, in round-robin order.
     */
    public ServiceNetInfo getServiceAddressAtHost(String destHost){
        return (ServiceNetInfo) m_serviceList.applyActionOnOneObject(true,
                                                                     newStringFinderCondition(destHost),
                                                                     newObjectAction(GET_SERVICE_NET_ADDRESS_ACTION,
                                                                                     null, null, null, null, 0), true);
    }



    /**
     * Returns the host names of all services whose process factory is
     * alive, or null if there are none. Services whose process factory
     * is dead are removed from the service list.
     */
    public String[]
        getServiceHostNames() {
        String retNames[] = null;
        HostServiceInfo dService = null;
        int serviceCount = 0;
        int i = 0;

        // Probes every factory while holding the list lock. Hosts whose factory is dead are
        // removed, and the method returns null when none are alive.
        synchronized(m_serviceList) {
            serviceCount = m_serviceList.size();

            Vector deadServiceList = new Vector();
            Vector safeServiceList = new Vector();

            if (serviceCount > 0) {
                retNames = null;
                for (i=0; i<serviceCount; i++) {
                    dService = (HostServiceInfo) m_serviceList.elementAt(i);
                    if (!dService.isAlive()) {
                        deadServiceList.addElement(dService);
                    } else {
                        safeServiceList.addElement(dService);
                    }
                }

                if ((serviceCount = safeServiceList.size()) > 0) {
                    retNames = new String[serviceCount];

                    for (i=0; i<serviceCount; i++) {
                        dService = (HostServiceInfo)safeServiceList.elementAt(i);
                        retNames[i] = dService.m_hostName;
                    }
                }

                if ((serviceCount = deadServiceList.size()) > 0) {
                    for (i=0; i<serviceCount; i++) {
                        m_serviceList.removeElement(deadServiceList.elementAt(i));
                    }
                }
            }   // end of if service list size > 0 statement block
        }   // end of synchronized statement block
        return (retNames);
    }   // end of getServiceHostNames method


    /**
     * Retrieves the java service object which is associated with the
     * input message identifier
     *
     * @param messageID a unique identifier
     * @return a ServiceNetInfo of the java service
     */
    public ServiceNetInfo getServiceWithMsgID(int messageID) {
        ServiceNetInfo node = null;
        JavaServiceInfo jService = null;
        HostServiceInfo dService = null;
        int totalService = 0;
        int i = 0;

        if (m_serviceList.isEmpty()) {
            return null;
        }

        jService = null;
        dService = null;
        totalService = m_serviceList.size();
        while (i < totalService) {
            synchronized (m_serviceList) {
                dService = (HostServiceInfo)m_serviceList.elementAt(i);
                jService = dService.getService(messageID);
                if (jService == null) {
                    i++;
                } else {
                    node = jService.getServiceNetInfo();
                    break;
                }
            }   // end of synchronized statement block
        }   // end of while loop

        return (node);
    }


    /**
     * Shutdown the java service
     *
     * @param hostName a String which represents the host name
     * @param portNumber j service port number
     */
    public void javaServiceShutdown(String hostName, int portNumber) {
        m_serviceList.applyActionOnOneObject(true,
                                             newStringFinderCondition(hostName),
                                             newObjectAction(JAVA_SERVICE_SHUTDOWN_ACTION,
                                                             null, null, null, null, portNumber));
    }



    private ListObjectAction newObjectAction(int action, Object obj, Object message,
                                             Object request, Object docName, int val) {
        SimpleListAction loa = null;

        switch (action) {
            case REGISTER_JAVA_SERVICE_ACTION:
                {
                    // val is portNum, and obj is InetAddress
                    loa = new SimpleListAction() {
                            public void apply(Object object) {
                                ((HostServiceInfo)object).registerNewService(
                                                                             (InetAddress)obj, val);
                            }
                        };
                }
                break;
            case JAVA_SERVICE_SHUTDOWN_ACTION:
                {
                    // val is portNum
                    loa = new SimpleListAction() {
                            public void apply(Object object) {
                                ((HostServiceInfo)object).deleteExpiredService(val);
                            }
                        };
                }
                break;
            case UPDATE_JAVE_SERVICE_ALIVE_STATUS_ACTION:
                {
                    // val is portNum
                    loa = new SimpleListAction() {
                            public void apply(Object object) {
                                ((HostServiceInfo)object).setJavaServiceIsAlive(val);
                            }
                        };
                }
                break;
            case REMOVE_UNREACHABLE_JRE_SERVICE_ACTION:
                {
                    // val is a message ID
                    loa = new SimpleListAction() {
                            public void apply(Object object) {
                                ((HostServiceInfo)object).removeDoubtfulJRE(val);
                            }
                        };
                }
                break;
            case PROCESS_FACTORY_SHUT_DOWN_ACTION:
                {
                    // val is undefined
                    loa = new SimpleListAction() {
                            public void apply(Object object) {
                                int index1 = -1;
                                int index2 = -1;
                                HostServiceInfo dService = (HostServiceInfo)object;
                                String localhost = Util.getHostName(SystemEnvironment.getLocalHost());

                                // With node-by-host-name, only the part before the first dot is
                                // compared, case-insensitively. For example, node1.lan matches
                                // NODE1. A name that starts with a dot is compared whole.
                                if (SystemEnvironment.isNodeByHostName()) {
                                    index1 = dService.m_hostName.indexOf('.');
                                    index2 = localhost.indexOf('.');
                                }

                                if ((index1 > 0
                                     ? dService.m_hostName.substring(0,index1)
                                     : dService.m_hostName)
                                    .equalsIgnoreCase(
                                                      index2 > 0
                                                      ? localhost.substring(0,index2)
                                                      : localhost)) {
                                    dService.shutdown();
                                }
                            }
                        };
                }
                break;
            case REMOVE_ZOMBIE_SERVICE_ACTION:
                {
                    loa = new SimpleListAction() {
                            public void apply(Object object) {
                                ((HostServiceInfo)object).removeZombieService();
                                ((HostServiceInfo)object).cleanupOldServices();
                            }
                        };
                }
                break;

            case GET_SERVICE_NET_ADDRESS_ACTION:
                {
                    loa = new SimpleListAction() {
                            public Object applyForResult(Object object) {
                                ServiceNetInfo node = null;
                                // val 0 means "any service", picked round robin. Any other value
                                // selects the service owning that message ID.
                                JavaServiceInfo jService = ((val == 0)
                                                            ? ((HostServiceInfo)object).getService()
                                                            : ((HostServiceInfo)object).getService(val));
                                if (jService != null) {
                                    node = jService.getServiceNetInfo();
                                }
                                return node;
                            }
                        };
                }
                break;
            case SEND_MESSAGE_TO_NODE_ACTION:
                {
                    // obj is the reply collector
                    loa = new SimpleListAction() {
                            public Object applyForResult(Object object) {
                                ServiceNetInfo netInfo = null;
                                Object reply = null;
                                JavaServiceInfo jService = null;
                                if ((jService = ((HostServiceInfo)object).getService()) != null) {
                                    netInfo = jService.getServiceNetInfo();
                                    try {
                                        // When a request or document name is given, the request's
                                        // document contents are loaded from the named file before
                                        // sending. This happens once per target host.
                                        if (request != null || docName != null) {
                                            composeRequest(request, docName);
                                        }
                                        // Only non-null replies are collected, so hosts that fail
                                        // or do not reply are simply absent from the result.
                                        if ((reply=sendMessage(message,
                                                               InetAddress.getByName(netInfo.m_hostName),
                                                               netInfo.m_portNum, 0, true)) != null) {
                                            ((Vector)obj).addElement(reply);
                                        }
                                    } catch (java.net.UnknownHostException unknown) {
                                        Log.logException("UnknownHostException is thrown when sending " +
                                                         "message to node netInfo.m_hostName", unknown);
                                    } catch (Exception e) {
                                        Log.logException("Can't receive message in SEND_MESSAGE_TO_NODE_ACTION",
                                                         e);
                                    }
                                }
                                // Returns the shared collector so the same Vector accumulates
                                // replies across hosts.
                                return obj;
                            }

                            private void composeRequest(Object request, Object name) {
                                Request req = null;
                                BQFile file = null;
                                file = new BQFile(false);
                                req = (Request)request;
                                file.newInputFile((String)name);
                                req.setDocContents(file);
                            }
                        };
                }
                break;
        }
        return loa;
    }


    /**
     * Registers a java service with this Dispatcher object
     *
     * @param hostName a String which represents the host name
     * @param address InetAddress of the java service
     * @param portNumber port number of the java service
     */
    public void registerJavaService ( String hostName,
                                      InetAddress address,
                                      int portNumber ) {

        m_serviceList.applyActionOnOneObject(false,
                                             newStringFinderCondition(hostName),
                                             newObjectAction(REGISTER_JAVA_SERVICE_ACTION,
                                                             address, null, null, null, portNumber));
    }


    /**
     * A registered host whose factory is still alive is kept, and the newly built factory is shut
     * down and discarded. A dead one is shut down and replaced. On a successful add, one JVM is
     * started on the new host immediately.
     */
    public void registerProcessFactory(String hostName,
                                       InetAddress address,int portNumber) {

        HostServiceInfo processFactory = null;
        HostServiceInfo existingService = null;

        existingService = (HostServiceInfo)
            m_serviceList.findObject(true, newStringFinderCondition(hostName));

        try {
            processFactory = new HostServiceInfo(hostName,address,portNumber);
        } catch (CantEstablishFactoryIdentityException e) {
            Log.logException(new StringBuffer("Dispatcher has problem to ")
                             .append("assign a unique identity to the process factory")
                             .toString(), e);
            return;
        }

        if (existingService != null) {
            if (existingService.isAlive()) {
                processFactory.shutdown();
                return;
            } else {
                existingService.shutdown();
                m_serviceList.removeElement(existingService);
            }
        }

        m_serviceList.addElement(processFactory);
        processFactory.createNewService();
    }


    private ListFinderCondition newStringFinderCondition(String keyValue) {
        // Case-insensitive match on HostServiceInfo.m_hostName. Any other object never matches.
        return new ListFinderCondition() {
                public boolean isFound(Object obj) {
                    boolean status = false;

                    if (obj instanceof HostServiceInfo) {
                        status = ((HostServiceInfo)obj).m_hostName.equalsIgnoreCase(keyValue);
                    }

                    return status;
                }
            };
    }

    /**
     * Asks every host to drop the service owning messageID. It is removed only after it fails
     * repeated alive probes.
     */
    public void removeUnreachableJRE(int messageID) {
        m_serviceList.applyActionOnAllObjects(true,
                                              newObjectAction(REMOVE_UNREACHABLE_JRE_SERVICE_ACTION, null,
                                                              null, null, null, messageID));
    }

    /**
     * One connection per message, always closed afterwards. Any exception is logged and turns into
     * a null return.
     */
    final Object sendMessage (Object msg,
                              InetAddress destAddress,
                              int destPort, int timeOut,
                              boolean getReply) {
        Object retObject = null;
        RemoteCommunication rc = null;

        try {
            rc = new RemoteCommunication(destAddress, destPort);
            retObject = rc.sendRecv(msg, timeOut, getReply);

        } catch (Exception e) {
            Log.logException("sendMessage", e);
            retObject = null;
        }
        finally {
            if (rc != null) rc.close();
        }
        return retObject;
    }



    /**
     * sendToAll sends to one service on every host. Otherwise obj is resolved and normalized with
     * Util.getHostName so it matches registered host names. An unresolvable name yields an empty
     * Vector.
     */
    public Vector sendMessageToNode(String obj,
                                    boolean sendToAll,
                                    Object message,
                                    Object request,
                                    Object docName) {
        Vector respList = new Vector();

        if (sendToAll) {
            // get all the host service info & send the message
            m_serviceList.applyActionOnAllObjects(true,
                                                  newObjectAction(SEND_MESSAGE_TO_NODE_ACTION,
                                                                  respList, message, request, docName, 0), true);

        } else {
            InetAddress addr = null;
            String hostName = null;
            try {
                addr = InetAddress.getByName(obj);
                hostName = Util.getHostName(addr);

                m_serviceList.applyActionOnOneObject(true,
                                                     newStringFinderCondition(hostName),
                                                     newObjectAction(SEND_MESSAGE_TO_NODE_ACTION,
                                                                     respList, message, request, docName, 0),
                                                     true);

            } catch (java.net.UnknownHostException e) {
                Log.logException("Send Message to Node", e);
            }
        }

        return respList;
    }   // end of sendMessageToNode() method

    public void setIsSingleConfigurationFlag(boolean value) {
        m_isSingleConfiguration = value;
    }

    /**
     * Advances the global message id by the given range.
     *  @param range the range to add to the global message id
     *  @return the last global message id now.
     */
    private synchronized int setLastGlobalMessageIDByRange(int range)
        {
            m_globalMessageID += range;

            return (m_globalMessageID);
        } // the setLastGlobalMessageIDByRange function


    /**
     * Shuts down the process factory of the local host and clears
     * the service list
     */
    public void shutdownService() {
        // Only the local host's factory is shut down, yet every host entry is removed from the
        // list afterwards.
        m_serviceList.applyActionOnAllObjects(true,
                                              newObjectAction(PROCESS_FACTORY_SHUT_DOWN_ACTION, null, null, null, null, 0));

        m_serviceList.removeAllElements();
    }

    /**
     * Sets designated java service's (in terms of its port number)
     * last alive check time stamp field to current time system
     *
     * @param hostName a String which is the host name
     * @param portNumber port number of a java service that
     * helps identify whether the service is in the new JRE service
     * list or old JRE service list.
     */
    public boolean updateJavaServiceIsAlive(String hostName, int portNumber) {
        HostServiceInfo hostServiceInfo = (HostServiceInfo)m_serviceList.findObject(true,
                                                                                    newStringFinderCondition(hostName));

        if (hostServiceInfo == null) {
            return false;
        } else {
            m_serviceList.applyActionOnOneObject(true,
                                                 newStringFinderCondition(hostName),
                                                 newObjectAction(UPDATE_JAVE_SERVICE_ALIVE_STATUS_ACTION,
                                                                 null, null, null, null, portNumber));

            return true;
        }
    }

    class CantEstablishFactoryIdentityException extends Exception { }

    /**
     * Base for list actions. apply does nothing and applyForResult returns null, so a subclass
     * overrides whichever one its caller invokes.
     */
    class SimpleListAction implements ListObjectAction {
        public Object m_objectAttribute = null;
        public int m_intAttribute = 0;
        public String m_stringAttribute = null;

        public void apply(Object obj) {

        }

        public Object applyForResult(Object obj) {
            return null;
        }
    }
}
