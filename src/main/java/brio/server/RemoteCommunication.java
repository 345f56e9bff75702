package brio.server;

import java.io.IOException;
import java.net.InetAddress;
import java.net.Socket;

/**
 * Sends and receives objects over one socket. The serializer is created on first use and kept, and
 * each call rebinds it to the socket's current stream.
 */
class RemoteCommunication
{
	private Socket m_socket = null;

	private InetAddress m_inetAddress = null;

	private int m_portNumber = 0;

	private ObjectSerialization m_serialization = null;
	

	/**
	 * Constructor. It initializes the socket attribute.
	 * @param inetAddress
	 *            - the IP Address of the server.
	 * @param portNum
	 *            - the port number that server is listening.
	 */
	public RemoteCommunication(InetAddress inetAddress, int portNum)throws Exception
	{
		// Connects right away, so an unreachable host makes the constructor throw.
		m_socket = new Socket(inetAddress, portNum);
	}

	/**
	 * Constructor. It initializes the socket attribute with the given socket.
	 * @param socket
	 */
	public RemoteCommunication(Socket socket)
	{
		m_socket = socket;
	}

	/**
	 * Close the socket.
	 */
	public void close()
	{
		// An IOException from closing is dropped, so close never reports failure. A socket that is
		// already closed or null is left as it is.
		try
		{
			if (m_socket != null)
			{
				m_socket.close();
			}
		}
		catch (IOException ioex)
		{
		}
	}

	/**
	 * This method is used to receive the data from the socket.
	 * @return the read object.
	 * @throws Exception
	 */
	public Object receiveObject() throws Exception
	{
		if (m_serialization == null)
		{
			m_serialization = new ObjectSerialization();
		}
		m_serialization.setInputStream(m_socket.getInputStream());
		return m_serialization.deserialize();
	}

	/**
	 * It sends the data to the remote object through socket.
	 * @param obj -
	 *            It can be any predefined Java Class or any user class that is
	 *            implementing Externalizable interface.
	 * @throws IOException
	 * @throws OutOfBufferSpaceException
	 * @throws UnsupportedDataTypeException
	 */
	public void sendObject(Object obj) throws IOException,
					OutOfBufferSpaceException, UnsupportedDataTypeException
	{
		if (m_serialization == null)
		{
			m_serialization = new ObjectSerialization();
		}
		m_serialization.setOutputStream(m_socket.getOutputStream());
		m_serialization.serialize(obj);
	}

	/**
	 * This method is used to send,receive object.
	 * @param obj
	 *            - data to be sent.
	 * @param msec
	 *            - number of milliseconds to wait for the reply.
	 * @param receive -
	 *            to receive the data from the remote object. If it is false
	 *            then the it will not wait for the reply from remote object.
	 * @return returns the received data if receive flag is true.
	 * @throws Exception
	 */
	public Object sendRecv(Object obj, int msec, boolean receive)
					throws Exception
	{
		// A value of zero or less keeps the socket's current timeout. A positive value stays set
		// on the socket for later reads too.
		if (msec > 0)
		{
			m_socket.setSoTimeout(msec);
		}
		sendObject(obj);
		if (receive)
		{
			return receiveObject();
		}
		return null;
	}

}
