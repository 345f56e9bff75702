/*
 * Tells each java service it is applied to that it should reinitialize; the request expects no
 * reply.
 */
package brio.server;

class ReinitializeServiceAction extends Dispatcher.SimpleListAction {
    ReinitializeServiceAction(Dispatcher.HostServiceInfo hostServiceInfo) {
        // Supplies the enclosing Dispatcher that the inner SimpleListAction needs.
        hostServiceInfo.getDispatcher().super();
        this.hostServiceInfo = hostServiceInfo;
    }

    public void apply(Object object) {
        ((Dispatcher.JavaServiceInfo)object).reinitialize();
    }

    final Dispatcher.HostServiceInfo hostServiceInfo;
}
