package brio.server;

import java.util.Date;

/**
 *	This class can be used for creating a timer that runs in its own thread
 */
final class Timer implements Runnable
{
	// Constants
	private final static int ONE_SECOND = 1000;

	/**
	 *	Constructor
	 *
	 *	@param seconds The seconds to be configured as the threshold for timeout
	 *	@param timerHandler The object that needs to be informed of timeout occurrence.
	 *	The object should implement the interface TimeOutHandler
	 */
	public Timer( int seconds, TimeOutHandler timerHandler )
	{
		m_lockObject = new Integer( 0 );
		m_seconds = seconds;
		m_timerHandler = timerHandler;
	}

	/**
	 *	Returns the elapse time configured for the timer
	 *
	 *	@return The seconds to be configured as the threshold for timeout
	 */
	public int getElapseTime()
	{
		synchronized( m_lockObject )
		{
			return m_seconds;
		}
	}

	/**
	 *	This method is used to change the elapse time for the timer dynamically
	 *
	 *	@param seconds The seconds to be configured as the threshold for timeout
	 */
	public void setElapseTime( int seconds )
	{
		synchronized( this )
		{
			synchronized( m_lockObject )
			{
				m_seconds = seconds;
			}

			// Without a thread (before start or after stop) the new time is used at the next start
			if( m_thisThread == null )
				return;

			synchronized( m_thisThread )
			{
				// Set a request for the thread to wake up
				m_thisThread.interrupt();

				// Wait for the thread to wake up, unless it has ended already
				try
				{
					if( m_thisThread.isAlive() )
						m_thisThread.wait();
				}
				catch( InterruptedException ie )
				{
				}
			}
		}
	}

	/**
	 * This is the method that implements the Runnable interface.
	 * The thread wakes up after every elapse time, checks for the
	 * time elapsed based on whether the timer was active and once
	 * expiration of the time is detected, calls the method
	 * onTimeOut of the object that was especified as the handler
	 */
	public void run()
	{
		// Variables
		boolean bWakeUpAndStopThread;
	    int remainingMillis;
		int iMillis;

	    // Convert to milliseconds
	    iMillis = m_seconds * ONE_SECOND;

		bWakeUpAndStopThread = false;
	    remainingMillis = iMillis;

		// Keep the thread alive as long as the timer has not been stopped and
		// the elapse time is positive
	    while( ( bWakeUpAndStopThread == false ) && ( getElapseTime() > 0 ) )
		{

			// Capture the current time
			Date dateObject = new Date();

			// Now wait for the remaining time to expire
			try
			{
				// Sleep for the time remaining
				Thread.sleep( remainingMillis );
			}
			catch ( InterruptedException e )
			{
			}

			// Calculate the new remaining time
			remainingMillis = ( int ) ( remainingMillis - ( ( new Date() ).getTime() - dateObject.getTime() ) );

			// Check to see if the time has elapsed
        	if( remainingMillis <= 0 )
			{

				// Inform the handler of timeout
				if( m_timerHandler != null )
					m_timerHandler.onTimeOut();

				// Reset to the total milliseconds
				remainingMillis = iMillis;
			}

			// A new elapse time set by setElapseTime counts from now
			if( getElapseTime() * ONE_SECOND != iMillis )
			{
				iMillis = getElapseTime() * ONE_SECOND;
				remainingMillis = iMillis;
			}

			// Check to see if thread stoppage was requested
			synchronized( m_thisThread )
			{
				if( m_isStoppingThread == true )
					bWakeUpAndStopThread = true;

				// Wakeup the thread that is waiting to stop this thread
				m_thisThread.notify();
			}
		}
	}

	/**
	 *	This method enables starting the timer dynamically. This only creates the
	 *	thread, without having to change the time limit
	 */
	public void start()
	{
		synchronized( this )
		{
			if( ( m_thisThread == null ) || ( m_thisThread.isAlive() == false ) )
			{
				// Create a thread that will execute the thread
				m_thisThread = new Thread( this );

				// Start the thread
				m_thisThread.start();
			}
		}
	}

	/**
	 *	This method enables closing the timer dynamically
	 */
	public void stop()
	{
		synchronized( this )
		{
			// Nothing to stop before start or after an earlier stop
			if( m_thisThread == null )
				return;

			synchronized( m_thisThread )
			{
				// Set a request for the thread to stop
				m_isStoppingThread = true;

				// Set a request for the thread to wake up
				m_thisThread.interrupt();

				// Wait for the thread to wake up, unless it has ended already
				try
				{
					if( m_thisThread.isAlive() )
						m_thisThread.wait();
				}
				catch ( InterruptedException ie )
				{
				}
			}

			m_isStoppingThread = false;
			m_thisThread = null;
		}
	}

	// Members
	private Object m_lockObject = null;

	private int m_seconds = 0;

	private Thread m_thisThread = null;

	private TimeOutHandler m_timerHandler = null;

	private boolean m_isStoppingThread = false;
}
