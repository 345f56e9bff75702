/*
 * Adds lookup of an object by interface name to InterfaceRepository.
 */
package brio.server;

public interface RemoteInterfaceManager extends InterfaceRepository
{
	public Object getInterfaceObject(String interfaceName);

}
