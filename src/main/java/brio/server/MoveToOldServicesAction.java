/*
 * Retires an active java service: it moves the service from the host's active list to its old
 * list, stamps the retirement time, and adds it to a caller-supplied Vector.
 */
package brio.server;

import java.util.Date;
import java.util.Vector;

class MoveToOldServicesAction extends Dispatcher.SimpleListAction {
    private final Object collection;

    MoveToOldServicesAction(Dispatcher.HostServiceInfo hostServiceInfo, Object collection) {
        // SimpleListAction is an inner class of Dispatcher, so its constructor needs the enclosing
        // dispatcher as qualifier.
        hostServiceInfo.getDispatcher().super();
        this.collection = collection;
        this.hostServiceInfo = hostServiceInfo;
    }

    public void apply(Object object) {
        hostServiceInfo.m_javaServiceList.removeElement(object);
        ((Dispatcher.JavaServiceInfo)object).m_timeDeleted = (new Date()).getTime();
        hostServiceInfo.m_javaOldServiceList.addElement(object);
        ((Vector)collection).addElement(object);
    }

    final Dispatcher.HostServiceInfo hostServiceInfo;
}
