package brio.server;

/**
 * Lets processes register themselves, and lets callers look up a process's port by name and
 * handle.
 */
public interface ServerProcessRegistry 
{
	public int queryProcessPortNum(String name, int processHandle);
	public Result registerProcess(ProcessInfo processinfo);
	public void setListeningPort(int portNum);
}
