/*
 * Matches any java service, but only while the host's old service list is empty; other objects
 * never match.
 */
package brio.server;

class NoOldServicesCondition implements ListFinderCondition {
    NoOldServicesCondition(Dispatcher.HostServiceInfo hostServiceInfo) {
        this.hostServiceInfo = hostServiceInfo;
    }

    public boolean isFound(Object object) {
        boolean status = false;
        if(object instanceof Dispatcher.JavaServiceInfo) {
            status = hostServiceInfo.m_javaOldServiceList.isEmpty();
        }
        return status;
    }

    final Dispatcher.HostServiceInfo hostServiceInfo;
}
