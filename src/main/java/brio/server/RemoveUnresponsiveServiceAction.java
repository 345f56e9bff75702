/*
 * Removes a java service that stays silent over repeated probes unless it was confirmed alive
 * recently; a silent one is killed through the process factory and dropped from the given list.
 */
package brio.server;

import java.util.Date;

class RemoveUnresponsiveServiceAction extends Dispatcher.SimpleListAction {
    private final Object collection;

    RemoveUnresponsiveServiceAction(Dispatcher.HostServiceInfo hostServiceInfo, Object collection) {
        hostServiceInfo.getDispatcher().super();
        this.collection = collection;
        this.hostServiceInfo = hostServiceInfo;
    }

    public void apply(Object object) {
        boolean isAlive = false;
        int trials = 4;
        Date date = new Date();
        long timeStamp = ((Dispatcher.JavaServiceInfo)object).m_lastAliveCheckTime;
        // A last alive check under 15 seconds old skips probing: a stamp 10 s old returns at once,
        // one 20 s old goes on to probe.
        if(date.getTime() - timeStamp < 15000)
            return;
        // Up to four probes, stopping at the first answer; each isAlive call may wait up to 15
        // seconds.
        do {
            isAlive = ((Dispatcher.JavaServiceInfo)object).isAlive();
            trials--;
        } while(!isAlive && trials > 0);
        if(!isAlive) {
            // Kill and removal happen while holding the list's lock, so code synchronizing on the
            // same list never sees one without the other.
            synchronized(collection) {
                hostServiceInfo.m_processFactory.killJavaService(((Dispatcher.JavaServiceInfo)object).m_JavaServiceName);
                ((List)collection).removeElement(object);
            }
        }
    }

    final Dispatcher.HostServiceInfo hostServiceInfo;
}
