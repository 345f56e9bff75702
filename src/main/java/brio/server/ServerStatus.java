package brio.server;

/**
 * Status starts at 0, which matches none of the four states, so every test returns false until a
 * setter runs. The codes 1 to 4 are the same ones getProcessStatus reports.
 */
final class ServerStatus
{
    // server is running a job
    private static final int RUNNING = 1;

    // processed has been idled
    private static final int IDLE = 2;

    // the process has exited
    private static final int EXITED = 3;

    // the server is starting
    private static final int STARTING = 4;

    // current status 
    private int m_status = 0;
    
    // constructor 
    public ServerStatus() {
    }

    // test to see if the server process has exited
    public boolean isExited() {
        return (m_status == EXITED);
    }
    
    // test to see if the server process is idle and available
    public boolean isIdle() {
        return (m_status == IDLE);
    }

    // test to see if the server process is running
    public boolean isRunning() {
        return (m_status == RUNNING);
    }

    // test to see if the server process is starting
    public boolean isStarting() {
        return (m_status == STARTING);
    }
    
    // set the status to exited
    public void setExitedStatus() {
        m_status = EXITED;
    }
    
    // set the status to idle
    public void setIdleStatus() {
        m_status = IDLE;
    }

    // set the status to running
    public void setRunningStatus() {
        m_status = RUNNING;
    }

    // set the status to starting
    public void setStartStatus() {
        m_status = STARTING;
    }
}
