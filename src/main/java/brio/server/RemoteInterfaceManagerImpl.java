package brio.server;

import java.util.Hashtable;

class RemoteInterfaceManagerImpl implements RemoteInterfaceManager
{
    private Hashtable m_interfaceTable = null ;

    private ObjectRepository m_objectRepository = null;

    private SocketHandler m_socketHandler = null;

    /**
     * Creates RemoteInterfaceManagerImpl.
     */
    public RemoteInterfaceManagerImpl()
    {
		m_interfaceTable = new Hashtable();
		m_objectRepository = ObjectRepositoryImpl.getObjectRepository();
    }
    
    /**
     * Gets the Object for the given Interface name.
     * @param ifName - Interface name
     * @return Object - Interface object 
     */
    public Object getInterfaceObject(String ifName)
    {
		String className = (String)m_interfaceTable.get(ifName);
		// An unregistered name returns null without touching the repository.
		if(className == null)
			return null; 
		  
		// An instance already in the repository is reused; a new one is made only when none comes
		// back.
		Object interfaceObject = m_objectRepository.getAnInstance(className,new LockMode(LockMode.READ_LOCK));
		if(interfaceObject == null)
		{
			interfaceObject = m_objectRepository.newInstance(className,new LockMode(LockMode.READ_LOCK));
		}
		  
		return interfaceObject;
    }

    /**
     * Adds Interface name and its class name to the interface table.
     * @param ifName - Interface name
     * @param className - class name of the interface object
     */
    public void registerInterface(String ifName,String className)
    {

		// Hashtable throws NullPointerException for a null name or class name. Registering a name
		// again replaces its class name.
		m_interfaceTable.put(ifName,className);
    }

    /**
     * Removed Interface and its name from the interface table, if 
     * exists.
     * @param ifName - Interface name
     */
    public void unregisterInterface(String ifName)
    {
		m_interfaceTable.remove(ifName);
    }
}
