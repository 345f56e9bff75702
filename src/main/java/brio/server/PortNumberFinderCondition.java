/*
 * Matches the java service that listens on a given port number; objects that are not java services
 * never match.
 */
package brio.server;

class PortNumberFinderCondition implements ListFinderCondition {
    private final int portNumber;

    PortNumberFinderCondition(Dispatcher.HostServiceInfo hostServiceInfo, int portNumber) {
        this.portNumber = portNumber;
        this.hostServiceInfo = hostServiceInfo;
    }

    public boolean isFound(Object object) {
        // Starts true and is cleared on a port mismatch or a wrong type, so only an exact port
        // match returns true.
        boolean status = true;
        if(object instanceof Dispatcher.JavaServiceInfo) {
            Dispatcher.JavaServiceInfo jservice = (Dispatcher.JavaServiceInfo)object;
            if(jservice.m_JavaServicePortNumber != portNumber)
                status = false;
        } else {
            status = false;
        }
        return status;
    }

    final Dispatcher.HostServiceInfo hostServiceInfo;
}
