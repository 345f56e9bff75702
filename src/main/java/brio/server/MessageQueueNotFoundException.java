package brio.server;

/**
 * MessageQueueNotFoundException -- used in @see MessageQueue class to indicate
 * a queue message not found.
 * 
 */
class MessageQueueNotFoundException extends java.lang.Exception {

    /**
     * Carries no message; findQueueMessage logs the missing id before throwing.
     */
    public MessageQueueNotFoundException() {
        super();
    }
}
