package brio.server;

/**
 * Lets processes register themselves, and lets callers wait a number of seconds for a process's
 * port by name.
 */
public interface ServerProcessRegistry 
{
	public int queryProcessPortNum(String name, int timeOutSeconds);
	public Result registerProcess(ProcessInfo processinfo);
	public void setListeningPort(int portNum);
}
