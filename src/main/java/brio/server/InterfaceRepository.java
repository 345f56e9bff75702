/*
 * Contract for mapping an interface name to an implementation name and removing that mapping.
 */
package brio.server;

public interface InterfaceRepository {
  void registerInterface(String intrName,String intrImplName);
  void unregisterInterface(String intrName);
}
