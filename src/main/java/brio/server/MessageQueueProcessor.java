package brio.server;

/**
 * This interface class defines the method call for all the processor in the
 * message queue.
 * 
 */
interface MessageQueueProcessor {

    /**
     * Return the message type that this processor is looking for.
     * 
     * @return int
     */
    int getMessageType(); // Message type to process

    /**
     * Function will be called externally to process the message.
     * 
     * @param userConnectionID
     *            int
     * @param message
     *            java.lang.Object
     */
    Object processMessage(int userConnectionID, Object message);

    /**
     * Function will be called externally to process the message, with a
     * holder for a port number.
     * 
     */
    Object processMessage(int userConnectionID, Object message,
            MyInteger portNumber);
}
