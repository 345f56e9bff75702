/*
 * Contract for fetching, creating and listing objects by class name, with each call taking a lock
 * mode.
 */
package brio.server;

public interface ObjectRepository {

	public Object getAnInstance(String className, LockMode lockMode);

	public Object getInstance(String objectName, String className,
			LockMode lockMode);

	public Object newInstance(String className, LockMode lockMode);

	public String[] queryObjectNames(String className);

}
