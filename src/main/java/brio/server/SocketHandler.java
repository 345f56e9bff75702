package brio.server;

import java.net.Socket;

/**
 *	Interface to be used to implement the Runnable interface
 *	of the thread, to handle an incoming socket
 *	connection
 */
interface SocketHandler
{
	/**
	 *	Starts the execution of the handler
	 *
	 *	@param socketConnection The socket connection
	 */
	public void run( Socket socketConnection );
}
