/*
 * Accepts TCP connections on a configured port and hands each accepted socket to a shared
 * SocketHandler, each on its own thread. Call the setters for port, handler and backlog before
 * startListening, which binds a ServerSocket and starts a listener thread. That thread loops on
 * accept forever and starts one ConnectionHandler per socket. Each ConnectionHandler reads the
 * manager's handler field when it runs, not when it is created.
 */
package brio.server;

import java.io.IOException;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketException;

/**
 * This class manages all connections to the server.
 */
class ConnectionManager
{
	/**
	 * Set the listening port
	 */
	public void setListeningPort(int portNum)
	{
		m_portNum = portNum;
	}

	/**
	 * Set the connection handler
	 */
	public void setSocketHandler(SocketHandler socketHandler)
	{
		m_socketHandler = socketHandler;
	}
	
	/**
	 * Set the listening backlog
	 */
	public void setTotalPendingConnections(int totalPendingConnections)
	{
		m_totalPendingConnections = totalPendingConnections;
	}

	/**
	 * Start listening on the port
	 */
	public void startListening() throws IOException
	{
		m_listenerThread = new ListenerThread(this, m_portNum, m_totalPendingConnections);
		m_listenerThread.start();
	}

	/**
	 * This thread accepts connection
	 */
	static class ListenerThread extends Thread
	{
		public ListenerThread(ConnectionManager connectionMgr, int portNum, int total) throws IOException
		{ 
			connectionManager = connectionMgr;
			// The port is bound in the constructor, so a port already in use surfaces as an
			// IOException from startListening rather than inside the thread.
			m_serverSocket = new ServerSocket(portNum, total);	
		}

		/**
		 * Get the listening port
		 */
		public int getListeningPort()  
		{ 
			return m_serverSocket.getLocalPort(); 
		}

		/**
		 * Run the thread
		 */	
		public void run() 
		{
			Socket socket = null;
			
			while(true) 
			{
				try 
				{
					socket = m_serverSocket.accept();
					ConnectionHandler connectionHandler = new ConnectionHandler(connectionManager, socket);
					connectionHandler.start();
				} 
				catch(IOException ex) 
				{
					// A failed accept is only logged; the loop continues, so the listener thread
					// never leaves run.
					Log.logException("IOException occurred when connection listener accepts a connection", ex);
				}
			}
		}

		private final ConnectionManager connectionManager;
		private ServerSocket m_serverSocket = null;
	}

	static class ConnectionHandler extends Thread
	{
		  public ConnectionHandler(ConnectionManager manager, Socket socket) 
		  {
			  connectionManager = manager;
			  m_socket = socket;
		  }

		  /**
		   * Run the thread
		   */
		  public void run() 
		  {
			  try 
			  {
				  // The handler runs synchronously on this connection thread, and the socket is
				  // closed here only after the handler returns normally.
				  connectionManager.m_socketHandler.run(m_socket);
				  
				  if(m_socket != null)
				  {
				  	m_socket.close();
				  }
			  } 
			  catch(SocketException ex) 
			  {
				  Log.logException(null, ex);
			  } 
			  catch(Exception ex) 
			  {
				  try
				  {
					  if(m_socket != null)
					   { 
					  		m_socket.close();
					   }
				  }
				  catch(IOException ex1) { }
				  Log.logException(null, ex);
			  }
	
			  m_socket = null;		  
		  }
		  
		  private final ConnectionManager connectionManager;
		  private Socket m_socket = null;
	}
	
	private int m_portNum = 0;
	/**
	 * Passed as the ServerSocket backlog unless setTotalPendingConnections changes it before
	 * startListening.
	 */
	private int m_totalPendingConnections = 1000;		// 1000 outstanding pending connections
	private ListenerThread m_listenerThread = null;
	private SocketHandler m_socketHandler = null;
}
