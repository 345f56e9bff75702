/*
 * Matches the java service whose name equals a given name, compared case-sensitively; objects that
 * are not java services never match.
 */
package brio.server;

class ServiceNameFinderCondition implements ListFinderCondition {
    private final Object serviceName;

    ServiceNameFinderCondition(Dispatcher.HostServiceInfo hostServiceInfo, Object serviceName) {
        this.serviceName = serviceName;
        this.hostServiceInfo = hostServiceInfo;
    }

    public boolean isFound(Object object) {
        boolean status = true;
        if(object instanceof Dispatcher.JavaServiceInfo) {
            Dispatcher.JavaServiceInfo jservice = (Dispatcher.JavaServiceInfo)object;
            // The stored name is cast to String, so it must be a String or null, and the service's
            // own name must not be null.
            if(!jservice.m_JavaServiceName.equals((String)serviceName))
                status = false;
        } else {
            status = false;
        }
        return status;
    }

    final Dispatcher.HostServiceInfo hostServiceInfo;
}
