package brio.server;

import java.util.Calendar;
import java.util.Date;
import java.util.Enumeration;
import java.util.GregorianCalendar;
import java.util.Hashtable;
import java.util.Vector;

/**
 * Queue of messages dispatched to a pool of processor threads.
 */
class MessageQueue {

    // Maximum thread we are allow to spawn here
    private static int MAX_THREADS = 50;

    // Minimum thread we are allow to spawn here
    private static int MIN_THREADS = 10;

    // id meaning "no message"; generated ids are never zero
    public static int NULL_MESSAGE_ID = 0;

    // default status of a message
    public static int WAITING_STATUS = 1;

    // messsage is being processed
    public static int PROCESSING_STATUS = 2;

    // messsage is done
    public static int DONE_STATUS = 3;

    // starting ID number for last processed message
    // We will use negative number for local message ID here.
    private static final int LOCAL_STARTING_ID = -100000;

    // store the last processed userConnectionID
    // for reference purpose only
    private static int s_localID = LOCAL_STARTING_ID;

    // Hashtable for holding all the processor object
    private Hashtable m_messageProcessorRepository = null;

    // Repository of the message, unique enough to hold the reply
    // reply maybe nothing at the beginning
    private Hashtable m_messageRepository = null;

    // Queue of messaage waiting to be processed
    private Vector m_messageQueue = null;

    // Queue of thread and its state
    private Vector m_threadQueue = null;

    // Object for lock queue that only one thread can view it at a time
    private Object m_messageLock = null;

    // Object for lock on a thread on availability
    // Only one thread can view the status at a time
    private Object m_availableThreadLock = null;

    // Object for lock on the total number of running thread
    // Only one thread can view the total running thread at a time
    private Object m_totalRunningThreadLock = null;

    // Calendar used to retrieve current time
    private Calendar m_calendar = null;

    // local messageID
    private int m_messageID = NULL_MESSAGE_ID;

    // maximum threads allow
    private int m_maximumThreads = MAX_THREADS;

    // minimum threads allow
    private int m_minimumThreads = MIN_THREADS;

    // total running threads
    private int m_totalRunningThreads = 0;

    // total waiting threads
    private int m_totalWaitingThreads = 0;

    // message waiting time
    private int m_messageWaitTime = 0;

    // available threads
    private int m_availableThreadsCount = 0;

    // Message Queue wil be closed when got shutdown command
    private boolean m_isMessageQueueClosed = false;

    /**
     * m_messageLock guards the waiting queue and the inserts into the repository; each of the
     * other two locks guards one thread counter.
     */
    public MessageQueue() {
        super();
        m_messageRepository = new Hashtable();
        m_messageQueue = new Vector();
        m_messageLock = new Object();
        m_threadQueue = new Vector();
        m_calendar = new GregorianCalendar();
        m_messageProcessorRepository = new Hashtable();
        m_availableThreadLock = new Object();
        m_totalRunningThreadLock = new Object();
    }

    /**
     * This method will return the queue message object by ID. Null means that
     * we can't find message related to the ID we are looking for.
     * 
     * @return brio.server.MessageQueue.QueueMessage
     * @param id
     *            int
     */
    public QueueMessage GetQueueMessage(int id) {

        // Unlike the other lookups, an unknown id gives null here instead of
        // MessageQueueNotFoundException.
        QueueMessage msg = null;

        try {

            msg = findQueueMessage(id);
        } catch (MessageQueueNotFoundException e) {

            msg = null;
        }

        return msg;
    }

    /**
     * Register a processor for the message type it handles.
     */
    public void addMessageProcessor(MessageQueueProcessor processor) {

        int messageType = processor.getMessageType();

        // One processor per message type; registering a second one for the same type replaces the
        // first.
        m_messageProcessorRepository.put(new Integer(messageType), processor);
    }

    /**
     * Stop accepting new messages.
     */
    public void closeMessageQueue() {

        // Only insertMessage checks this flag; messages already queued are still processed and the
        // processor threads keep running.
        m_isMessageQueueClosed = true;
    }

    /**
     * Create one instance of the thread, start the thread immediately and
     * return.
     */
    private void createProcessorThread() {

        // The thread is counted as available and running only after it has started. When called
        // from notifyNewMessage, m_messageLock is held, so the new thread cannot take a message
        // until that caller releases the lock.
        Thread thread = new ProcessorThread(this);

        thread.start();

        m_threadQueue.addElement(thread);
        incrementAvailableThreadCount();
        incrementTotalRunningThreadsCount();
    }

    /**
     * Decrement available thread count
     */
    public void decrementAvailableThreadCount() {

        synchronized (m_availableThreadLock) {
            m_availableThreadsCount = m_availableThreadsCount - 1;
        }
    }

    /**
     * Decrement running thread count
     */
    public void decrementTotalRunningThreadsCount() {

        synchronized (m_totalRunningThreadLock) {
            m_totalRunningThreads = m_totalRunningThreads - 1;
        }
    }

    /**
     * Look up a message by ID; throws if it is not in the repository.
     * 
     * @return brio.server.MessageQueue.QueueMessage
     * @param id
     *            int
     */
    private final QueueMessage findQueueMessage(int id)
            throws MessageQueueNotFoundException {

        QueueMessage msg;
        msg = (QueueMessage) m_messageRepository.get(new Integer(id));
        if (msg == null) {
            Log.logDebugMessage("Can't find message id = " + id);
            throw new MessageQueueNotFoundException();
        }
        return msg;
    }

    /**
     * get available thread count
     */
    public int getAvailableThreadCount() {

        int val = 0;

        synchronized (m_availableThreadLock) {

            val = m_availableThreadsCount;
        }

        return val;
    }

    /**
     * Get current time in millisecond.
     * 
     * @return long
     */
    private final long getCurrentTime() {

        // Wall-clock milliseconds; waitStatusEqual uses differences of these values, so a clock
        // change alters the measured wait.
        Date dt = new Date();

        return (dt.getTime());
    }

    /**
     * @return int
     */
    public int getLastMessageID() {

        // Last generated id across all queues, since s_localID is static; ids passed in by callers
        // do not change it.
        return s_localID;
    }

    /**
     * @return the processor registered for the message type
     */
    private MessageQueueProcessor getMessageQueueProcessor(int messageType) {

        return ((MessageQueueProcessor) m_messageProcessorRepository
                .get(new Integer(messageType)));
    }

    /**
     * Return message reply based on the specific message ID.
     * 
     * @return java.lang.Object
     * @param id
     *            int
     */
    public Object getMessageReply(int id) throws MessageQueueNotFoundException {

        Object reply;
        QueueMessage msg = findQueueMessage(id);

        reply = msg.m_reply;

        return reply;
    }

    /**
     * Get the message by ID.
     * 
     * @return java.lang.Object
     * @param id
     *            int
     */
    public Object getMessageRequestInfo(int id)
            throws MessageQueueNotFoundException {

        Object message;
        QueueMessage msg = findQueueMessage(id);

        message = msg.m_message;

        return message;
    }

    /**
     * @return int
     * @param id
     *            int
     */
    public int getMessageStatus(int id) throws MessageQueueNotFoundException {
        int status;
        QueueMessage msg = findQueueMessage(id);

        status = msg.m_status;

        return status;
    }

    /**
     * Generate unique message ID number.
     * 
     * @return int
     */
    private static synchronized int getNextMessageID() {

        // Ids run from -99999 up to -1 and then wrap: after -1 the counter resets to -100000, so
        // the next id is -99999 again. Generated ids are never zero or positive, so they never
        // equal NULL_MESSAGE_ID.
        int id;

        // Start over again before the number reaches zero
        if (s_localID + 1 == 0)
            s_localID = LOCAL_STARTING_ID;

        s_localID = s_localID + 1;

        id = s_localID;

        return id;
    }

    /**
     * This method will check if we have any pending message, if we do return
     * the message right away, if not we will sit here and wait for it.
     */
    private QueueMessage getPendingMessage() {

        // Each wait ends after at most 5 seconds and the loop checks the queue again, so an empty
        // queue keeps the thread here indefinitely. The recheck also covers a wakeup where another
        // thread already took the message.
        long timeOut = 5000; // Wait for no more than 5 seconds per round

        QueueMessage msg = null;

        synchronized (this.m_messageLock) {

            while (m_messageQueue.isEmpty()) {

                // An interrupt is swallowed and the thread goes back to waiting, so interrupting
                // cannot stop a processor thread here.
                try {

                    // Wait for thread wake up
                    this.m_messageLock.wait(timeOut);
                } catch (InterruptedException e) {

                }
            }

            // if we get here, we should have the message waiting
            msg = (QueueMessage) m_messageQueue.elementAt(0);

            // Remove the message from the queue
            m_messageQueue.removeElementAt(0);

        }

        return msg;
    }

    /**
     * get total running threads count
     */
    public int getTotalRunningThreadsCount() {

        int val = 0;

        synchronized (m_totalRunningThreadLock) {

            val = m_totalRunningThreads;

        }

        return val;
    }

    /**
     * Increment available thread count
     */
    public void incrementAvailableThreadCount() {

        synchronized (m_availableThreadLock) {
            m_availableThreadsCount = m_availableThreadsCount + 1;
        }
    }

    /**
     * Increment running thread count
     */
    public void incrementTotalRunningThreadsCount() {

        synchronized (m_totalRunningThreadLock) {

            m_totalRunningThreads += 1;
        }
    }

    /**
     * Initialize the object by starting the minimum number of threads.
     */
    public void initialize() {

        // Minimum thread, least it has
        int i;

        // Counting starts at the available threads, so only the shortfall is created: with 4
        // available and a minimum of 10, six threads start. A second call after that starts none.
        for (i = this.getAvailableThreadCount(); i < m_minimumThreads; i++) {

            this.createProcessorThread();
        }
    }

    /**
     * This one will generate new ID and file message in local message queue.
     */
    public int insertMessage(Object msg, int msgType) {

        // Passing NULL_MESSAGE_ID makes the other overload generate a fresh negative id.
        return insertMessage(msg, msgType, NULL_MESSAGE_ID);
    }

    /**
     * Queue a message under the given ID, or under a new ID if the given one
     * is the null ID.
     */
    public int insertMessage(Object msg, int msgType, int id) {

        int userConnID = NULL_MESSAGE_ID;

        // A closed queue returns NULL_MESSAGE_ID and neither stores nor queues the message.
        if (m_isMessageQueueClosed) {

            // Message will be lost if we recive it
            // while message queue is being closed
            return userConnID;
        }

        // Create a message ID and file message in
        if (id == NULL_MESSAGE_ID) {

            // if brand new message
            userConnID = getNextMessageID();

        } else
            userConnID = id;

        // Notify through LOCK that we got new message
        // to be processed
        QueueMessage newMsg = new QueueMessage(userConnID, msg, msgType);
        // A caller-supplied id is used as is; if a message with that id is still in the repository
        // it is replaced there, while the older one may remain in the waiting queue.
        notifyNewMessage(newMsg);

        return userConnID;
    }

    /**
     * Return true if queue is empty false if otherwise.
     */
    public boolean isEmpty() {

        // Reports on the repository, which keeps finished messages until removeMessage, not on the
        // waiting queue; the loop only walks the entries.
        Enumeration en = m_messageRepository.elements();

        QueueMessage qmsg;

        while (en.hasMoreElements()) {

            qmsg = (QueueMessage) en.nextElement();
        }

        return m_messageRepository.isEmpty();
    }

    /**
     * Checking if message status equal to DONE status, waiting up to the given
     * number of seconds if it is positive.
     * 
     * @return boolean
     */
    public boolean isMessageDone(int id, int secondTimeOut) throws MessageQueueNotFoundException, MessageQueueTimeOutException {

        QueueMessage msg = findQueueMessage(id);

        // With secondTimeOut zero or negative this only checks the current status; otherwise it
        // blocks and either returns true or throws MessageQueueTimeOutException.
        if (msg.isCurrentStatusEqual(MessageQueue.DONE_STATUS))
            return true;
        else if (secondTimeOut > 0) {
            return msg.waitStatusEqual(MessageQueue.DONE_STATUS, secondTimeOut);
        }

        return false;
    }

    /**
     * Return true if the message queue has been closed.
     */
    public boolean isMessageQueueClosed() {

        return m_isMessageQueueClosed;
    }

    /**
     * Store and queue a new message and wake up the processor threads.
     */
    private void notifyNewMessage(QueueMessage msg) {

        synchronized (m_messageLock) {

            // Both inserts happen under m_messageLock, the lock getPendingMessage takes, so a
            // processor thread never finds a queued message that is missing from the repository.
            // notifyAll then wakes every waiting thread; those that find the queue empty wait
            // again.
            m_messageRepository.put(new Integer(msg.m_id), msg);
            m_messageQueue.addElement(msg);

            // If total waiting messages exceed the available threads
            // and we can still create one more thread
            // do it now

            if ((m_messageQueue.size() > this.getAvailableThreadCount())
                    && (this.getTotalRunningThreadsCount() < m_maximumThreads)) {

                // At most one thread is added per insert. Example: 3 queued, 2 available, 12
                // running and a maximum of 50 starts one thread; with 50 running none starts and
                // the message waits.
                createProcessorThread();
            }

            // Wake up waiting processor threads
            m_messageLock.notifyAll();
        }
    }

    /**
     * Remove a processed message from the waiting queue.
     */
    private void notifyNewReply(QueueMessage msg) {
        // getPendingMessage has normally already taken the message off the queue;
        // Vector.removeElement then finds nothing and changes nothing.
        m_messageQueue.removeElement(msg);
    }

    /**
     * Remove the message form the hashtable.
     * 
     * @param id
     *            int
     */
    public void removeMessage(int id) throws MessageQueueNotFoundException {
        // Throws MessageQueueNotFoundException for an unknown id. Finished messages stay in the
        // repository until this is called.
        QueueMessage msg = findQueueMessage(id);

        if (msg != null)
            m_messageRepository.remove(new Integer(id));
    }

    /**
     * @param maximumThreads
     *            int
     */
    public void setMaximumThreads(int maximumThreads) {

        // Read on each insert; running threads are not stopped when the limit is lowered.
        m_maximumThreads = maximumThreads;
    }

    /**
     * @param waitTime
     *            int
     */
    public void setMessageWaitTime(int waitTime) {
        m_messageWaitTime = waitTime;
    }

    /**
     * @param minimumThreads
     *            int
     */
    public void setMinimumThreads(int minimumThreads) {

        // Only read by initialize.
        m_minimumThreads = minimumThreads;
    }

    /**
     * A message held by the queue together with its reply and status.
     */
    class QueueMessage {
        public Object m_message = null;

        public Object m_reply = null;

        public int m_type = 0;

        /**
         * Starts as WAITING_STATUS; a processor thread moves it to PROCESSING_STATUS and then
         * DONE_STATUS. It stays WAITING if no processor is registered for m_type.
         */
        public int m_status = WAITING_STATUS;

        public int m_id = NULL_MESSAGE_ID;

        /**
         * Set by the processor thread to a fresh holder just before processMessage; null until
         * then.
         */
        public MyInteger m_portNumber = null;

        /**
         * @param id
         *            int
         * @param msg
         *            java.lang.Object
         * @param msgType
         *            int
         */
        public QueueMessage(int id, Object msg, int msgType) {

            m_id = id;

            m_message = msg;

            m_type = msgType;
        }

        /**
         * @return boolean
         * @param status
         *            int
         */
        public boolean isCurrentStatusEqual(int status) {

            return (m_status == status);
        }

        /**
         * @param newReply
         *            java.lang.Object
         */
        public void setReply(Object newReply) {

            m_reply = newReply;

            // Notify the message queue to remove this message from the
            // waiting queue since the message has been processed
            notifyNewReply(this);
        }

        /**
         * @param status
         *            int
         */
        public void setStatus(int status) {

            // Status changes happen under the message's own monitor and wake every thread in
            // waitStatusEqual, which rechecks the status.
            synchronized (this) {

                m_status = status;

                this.notifyAll();
            }
        }

        /**
         * Wait until the status equals the given one, for at most timeOut
         * seconds.
         * 
         * @param status
         *            int
         */
        public boolean waitStatusEqual(int status, long timeOut)
                throws MessageQueueTimeOutException {

            long runTime = 0; // Maximum time to wait

            long startTime = 0;

            synchronized (this) {

                // timeOut is in seconds; for example 3 gives 3000 ms. Each round subtracts the
                // time actually waited, so a wakeup for another status does not restart the full
                // wait.
                runTime = timeOut * 1000;

                while (m_status != status) {

                    startTime = getCurrentTime();

                    try {

                        // Checked before every wait, so a timeOut of zero or less throws at once
                        // unless the status already matches, and a used-up budget throws rather
                        // than returning false.
                        if (runTime <= 0) {

                            throw new MessageQueueTimeOutException();
                        }

                        this.wait(runTime);

                    } catch (InterruptedException e) {

                    }

                    // Total amout computation
                    runTime = runTime - (getCurrentTime() - startTime);

                }

                // Only reached once the status matches; a timeout always leaves through the
                // exception.
                return true;
            }
        }

    } // End QueueMessage Class

    /**
     * Worker thread that takes pending messages and runs their processor.
     */
    static class ProcessorThread extends Thread {

        // Parent
        private final MessageQueue queue;

        /**
         * Generic thread child class constructor
         */
        public ProcessorThread(MessageQueue mqueue) {

            queue = mqueue;
        }

        public void run() {

            MessageQueueProcessor mqp;

            QueueMessage qmsg = null;

            Object message = null;

            try {

                while (true) {

                    /**
                     * Task 0 : sit here, means this thread is now employed
                     * basically
                     */
                    qmsg = queue.getPendingMessage();
                    // The thread counts as busy only after it has taken a message; the count goes
                    // back up at Task 6.
                    queue.decrementAvailableThreadCount();

                    /**
                     * Task 1 : process incoming message using a queue
                     * receiver
                     */
                    mqp = queue
                            .getMessageQueueProcessor(qmsg.m_type);
                    // Without a processor for the type the message stays in WAITING_STATUS with no
                    // reply, so callers waiting in isMessageDone time out.
                    if (mqp != null) {
                        /**
                         * Task 2 : signify message is being processed
                         */
                        qmsg.setStatus(MessageQueue.PROCESSING_STATUS);

                        /**
                         * Task 3 : notify the caller that we have done the
                         * processing with the reply
                         */

                        message = null;
                        try {
                            qmsg.m_portNumber = new MyInteger();
                            message = mqp.processMessage(qmsg.m_id,
                                qmsg.m_message, qmsg.m_portNumber);
                        } catch (Exception e) {
                            // A failing processor is logged and the message still gets a null
                            // reply and DONE_STATUS, so waiting callers are released.
                            Log
                                    .logException(
                                        "Exception is thrown inside processor thread",
                                        e);
                        }
                        // The reply is stored before DONE_STATUS is set, so a caller woken by DONE
                        // finds it in place.
                        qmsg.setReply(message);
                        /**
                         * Task 4 : set status to done to notify the caller
                         * that processing of the message is completed
                         */
                        qmsg.setStatus(MessageQueue.DONE_STATUS);
                    } else {

                        Log.logDebugMessage("Can't find processor in "
                                + "Message Processor Thread");
                    }

                    /**
                     * Task 6 : go back to sleep
                     */
                    queue.incrementAvailableThreadCount();

                    // Drops the reference so the finished message is not held while this thread
                    // waits for the next one.
                    qmsg = null;
                }

            } catch (Exception e) {

                // The loop never ends normally; only an exception outside the processor call ends
                // this thread.
                Log.logException(null, e);
            } finally {

                // We are terminating this thread, update the totalRunning
                // thread
                queue.decrementTotalRunningThreadsCount();
                queue.decrementAvailableThreadCount();
            }
        }

    }

}
