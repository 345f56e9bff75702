/*
 * Probes a java service once; if it does not answer, the process factory kills it by name and it
 * is dropped from the given list.
 */
package brio.server;

class RemoveDeadServiceAction extends Dispatcher.SimpleListAction {
    private final Object collection;

    RemoveDeadServiceAction(Dispatcher.HostServiceInfo hostServiceInfo, Object collection) {
        hostServiceInfo.getDispatcher().super();
        this.collection = collection;
        this.hostServiceInfo = hostServiceInfo;
    }

    public void apply(Object object) {
        // A service that answers is left untouched.
        if(!((Dispatcher.JavaServiceInfo)object).isAlive()) {
            hostServiceInfo.m_processFactory.killJavaService(((Dispatcher.JavaServiceInfo)object).m_JavaServiceName);
            ((List)collection).removeElement(object);
        }
    }

    final Dispatcher.HostServiceInfo hostServiceInfo;
}
