package brio.server;

import java.io.IOException;
import java.net.InetAddress;
import java.net.Socket;
import java.net.UnknownHostException;

/**
 * This class holds connection information and it can make connection accordingly.
 */
class ConnectionInfo 
{
	/**
	 * Make connection to a specific host
	 */
	public Socket connect() throws UnknownHostException, IOException
	{
		Util.logActionTraceMessage("Connect to host", 
								   Util.getHostName(m_ipaddr), "Port number: " + m_portnum);
		return (new Socket(m_ipaddr, m_portnum));
	}

	/**
	 * Set the host name.
	 */
	 public void setHostName(String hostname) throws UnknownHostException
	 {
	 	if(hostname == null || hostname.equalsIgnoreCase("localhost") == true)
	 	{
	 		m_ipaddr = InetAddress.getLocalHost();
	 	}
	 	else
	 	{
		 	m_ipaddr = InetAddress.getByName(hostname);
		}
	 }

	/**
	 * Set the host port number
	 */
	 public void setHostPort(int port)
	 {
	 	m_portnum = port;
	 }

	private InetAddress m_ipaddr = null;
	private int m_portnum = 0;
}
