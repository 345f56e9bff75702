package brio.server;

/**
 *	This interface need to be implemented by the object interested in
 *	receiving a timeout event
 */
interface TimeOutHandler
{
	/**
	 *	This method will be called by the timer object when the elapse
	 *	time expires
	 */
	void onTimeOut();
}
