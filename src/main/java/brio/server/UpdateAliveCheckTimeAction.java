/*
 * Stamps a java service's last alive check with the current time in milliseconds, which lets the
 * old-service cleanup and unresponsive-service removal skip probing it for a while.
 */
package brio.server;

import java.util.Date;

class UpdateAliveCheckTimeAction extends Dispatcher.SimpleListAction {
    UpdateAliveCheckTimeAction(Dispatcher.HostServiceInfo hostServiceInfo) {
        hostServiceInfo.getDispatcher().super();
        this.hostServiceInfo = hostServiceInfo;
    }

    public void apply(Object object) {
        ((Dispatcher.JavaServiceInfo)object).m_lastAliveCheckTime = (new Date()).getTime();
    }

    final Dispatcher.HostServiceInfo hostServiceInfo;
}
