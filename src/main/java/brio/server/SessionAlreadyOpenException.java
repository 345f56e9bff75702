package brio.server;

/** The exception to be thrown when the session is already open. */
class SessionAlreadyOpenException extends Exception  {
    /**
     * Carries no message or cause; the type alone signals the condition.
     */
    public SessionAlreadyOpenException() {
        super();
    }
}
