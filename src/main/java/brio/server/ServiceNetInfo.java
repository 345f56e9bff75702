package brio.server;

/**
 * Public fields are read and written directly, with no checks.
 */
final class ServiceNetInfo
{
	// the locally or remotely running directory service host name.
	public String m_hostName = null;

	// the locally or remotely running directory service port number.
	public int m_portNum = 0;

	// the message ID
	public int m_messageID = 0;

	public ServiceNetInfo() {
	}
}
