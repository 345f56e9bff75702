/*
 * Matches a java service whose reserved message-ID range contains a given ID, which tells which
 * service a message ID belongs to.
 */
package brio.server;

class MessageIdFinderCondition implements ListFinderCondition {
    private final int messageId;

    MessageIdFinderCondition(Dispatcher.HostServiceInfo hostServiceInfo, int messageId) {
        this.messageId = messageId;
        this.hostServiceInfo = hostServiceInfo;
    }

    public boolean isFound(Object object) {
        boolean status = false;
        if(object instanceof Dispatcher.JavaServiceInfo) {
            Dispatcher.JavaServiceInfo jservice = (Dispatcher.JavaServiceInfo)object;
            // Both bounds are inclusive: a service registered with start 1 and last 100001 matches
            // every ID from 1 through 100001.
            status = jservice.m_startMessageID <= messageId && jservice.m_lastMessageID >= messageId;
        }
        return status;
    }

    final Dispatcher.HostServiceInfo hostServiceInfo;
}
