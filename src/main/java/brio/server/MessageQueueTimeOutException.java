package brio.server;

/**
 * Thrown when waiting for a queue message status times out.
 */
class MessageQueueTimeOutException extends java.lang.Exception {

    /**
     * Thrown by waitStatusEqual when its time budget runs out first.
     */
    public MessageQueueTimeOutException() {
        super();
    }
}
