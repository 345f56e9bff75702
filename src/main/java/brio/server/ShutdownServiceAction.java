/*
 * Sends a shutdown command to each java service it is applied to and asks for a reply, ignoring
 * whether it succeeded.
 */
package brio.server;

class ShutdownServiceAction extends Dispatcher.SimpleListAction {
    ShutdownServiceAction(Dispatcher.HostServiceInfo hostServiceInfo) {
        hostServiceInfo.getDispatcher().super();
        this.hostServiceInfo = hostServiceInfo;
    }

    public void apply(Object object) {
        ((Dispatcher.JavaServiceInfo)object).shutdown();
    }

    final Dispatcher.HostServiceInfo hostServiceInfo;
}
