/*
 * Manages a fixed table of up to 100 sessions, each a ThreadLock stored in the static m_lock array
 * at its session id and served by its own worker thread named after that id. Connect allocates a
 * slot through GenNewSession. Most other operations call CheckThreadId to match the request
 * against the slot's stored user, password, host and port, set fields on the slot's current
 * action, call DoAction and return the lock's m_result. Each worker's run loops on Action until it
 * returns true, and the shared Timer's onTimeOut callback expires idle sessions. Every change to
 * the table synchronizes on the m_lock array, with m_sessionid naming the next free slot and
 * m_maxsessionid the highest occupied one.
 */
package brio.server;

import com.garsaza.rm.ReportMartException;

import java.util.Vector;

final class Blender implements Runnable, TimeOutHandler
{
	/**
	 * Session ids run from 0 to 99; a request id outside that range makes getThreadLock throw
	 * ArrayIndexOutOfBoundsException, which CheckThreadId catches.
	 */
	private static final int MaxSessionNum = 100;
	private static final int MaxTimeout = 600;
	private static final String m_ConnectError = "Connection loss";

    /**
     * One worker Thread per live session, named with the decimal session id so RemoveThread can
     * find it by name.
     */
    private static Vector       m_thread= new Vector();
    /**
     * Next candidate slot; GenNewSession requires it to name a free slot and advances it after
     * each allocation.
     */
    private static int          m_sessionid = 0;
		private static int          m_maxsessionid = -1; // the maximum session Id that has been assigned to a user. 
    /**
     * Slot table indexed by session id, and also the monitor that guards m_thread, m_sessionid and
     * m_maxsessionid.
     */
    private static ThreadLock[] m_lock = null;
    public static Timer         m_timer = null;

	/**
	 * The table and the single shared timer are created only by the first instance; later
	 * instances reuse the static state.
	 */
	public Blender()
	{
		if (m_lock == null)
		{
			m_lock = new ThreadLock[MaxSessionNum];
			for (int i=0; i<MaxSessionNum; i++)
				m_lock[i] = null;
		}
        if (m_timer == null)
        {
            m_timer = new Timer(MaxTimeout, this);
            m_timer.start();
        }

	}

    /**
     * Falls back to creating a new session when the request does not match an existing one.
     */
    private int CheckThreadId(BlenderRequest aReq)
    { return CheckThreadId(aReq, 1); }

    /**
     * Returns the request's id only when that slot is occupied and all four stored values match,
     * with the password compared after decrypt or as given if decrypt returns null; otherwise -1,
     * or with aCheckAutoID 1 a fresh id from GenNewSession (still -1 when the table is full).
     * Example: id 5 with matching credentials returns 5, while id 150 is caught as out of range
     * and leads to a new session.
     */
    private int CheckThreadId(BlenderRequest aReq, int aCheckAutoID)
    {
        int retVal = -1;
		// decode the password
		String pwd;
		
        try 
        {
			ThreadLock lock = getThreadLock(aReq.m_sessionid);
			pwd = BrioStringEncryption.decrypt(aReq.m_password);
			
			/**
			 * decrypt returns null if the password is not in the
			 * encrypted form, so we assign the original password to pwd 
			 */
			if (pwd == null)
				pwd = aReq.m_password;
            if (lock != null &&
				lock.m_account.compareTo(aReq.m_username)==0 &&
				lock.m_password.compareTo(pwd)==0 &&
				lock.m_rmhostAddress.compareTo(aReq.m_rmHostAddress)==0 &&
				lock.m_port == aReq.m_port)
            { retVal = aReq.m_sessionid; }
        }
        catch (ArrayIndexOutOfBoundsException e)
		{ retVal = -1;}

		
		// Commit, DisConnect and Rollback pass 0, so a mismatch there never creates a session.
		if (retVal<0 && aCheckAutoID==1)
			retVal = GenNewSession(aReq);
			

        return retVal;
    }

	public Result  CheckUser(String aUser, String aGroup, Request aPrivildge, BlenderRequest aReq) throws ReportMartException
	{
        int sid = CheckThreadId(aReq);
        if (sid < 0)
            return SessionsInUse();
        ThreadLock lock = getThreadLock(sid);
        // The action object belongs to the slot, so the fields set here are what the following
        // DoAction call sees; other operations reuse the same object.
        ReportMartAction action = lock.m_currentaction;
		action.m_user = aUser;
		action.m_group = aGroup;
        lock.DoAction(ThreadLock.RM_CHECKUSER);
        return lock.m_result;
	}

    /**
     * An unknown or mismatched session gets an empty Result instead of the all-sessions-in-use
     * error.
     */
    public Result  Commit(BlenderRequest aReq)
    {
        int sid = CheckThreadId(aReq, 0);
        if (sid < 0)
        {
            return new Result();
        }

        ThreadLock lock = getThreadLock(sid);
        lock.DoAction(ThreadLock.RM_COMMIT);
        return lock.m_result;
    }

    /**
     * Always takes a new slot, even when an existing session has the same credentials, and stores
     * them again before running the connect action.
     */
    public Result Connect(BlenderRequest aReq)
    {
        int sid = GenNewSession(aReq);
        if (sid < 0)
        {
            return SessionsInUse();
        }
        
        ThreadLock lock = getThreadLock(sid);
		
		lock.m_account = aReq.m_username;
		lock.m_password = BrioStringEncryption.decrypt(aReq.m_password);
		
		/**
		 * decrypt returns null if the password is not in the
		 * encrypted form, so we assign the original password to lock.m_password 
		 */
		if (lock.m_password == null)
			lock.m_password = aReq.m_password;
		lock.m_rmhostAddress = aReq.m_rmHostAddress;
		lock.m_port = aReq.m_port;
        lock.DoAction(ThreadLock.RM_CONNECT);
        return lock.m_result;
    }

	public Result DisConnect(BlenderRequest aReq)
	{
        int sid = CheckThreadId(aReq, 0);
        if (sid < 0) 
        {
            return new Result();
        }

        ThreadLock lock = getThreadLock(sid);
        // The result is read before the disconnect action and before RemoveThread clears the slot.
        Result retVal = lock.m_result;
        lock.DoAction(ThreadLock.RM_DISCONNECT);
        RemoveThread(sid);
        return retVal;
	}
    
    /**
     * Runs entirely under the table monitor so that finding a free slot, installing the lock and
     * advancing m_sessionid happen as one step; returns -1 when no slot is free.
     */
    private int GenNewSession(BlenderRequest aReq)
    {
        int retVal = -1;
        synchronized (m_lock)
        {
            // m_sessionid must name a free slot; with none free the table is full
            if (SetNextSessionId() == false)
                return retVal;

			// run parses this name back into the slot index, so the name must stay the bare
			// decimal id.
			java.lang.Thread aThread = new Thread (this, Integer.toString(m_sessionid));

            m_thread.addElement(aThread);

			// decrypt password before we put it in m_password
			String pwd = BrioStringEncryption.decrypt(aReq.m_password);
			
			/**
			 * decrypt returns null if the password is not in the
			 * encrypted form, so we assign the original password back to pwd 
			 */
			if (pwd == null)
				pwd = aReq.m_password;
            ThreadLock lock = new ThreadLock(aReq.m_username, pwd, 
				aReq.m_rmHostAddress, aReq.m_port);
            // The privilege token handed back to the client is the session id it must send in
            // later requests' m_sessionid.
            lock.m_result.setPriviledgeToken(m_sessionid);

            if(m_lock[m_sessionid] != null)
            {
                m_lock[m_sessionid].clean();
                m_lock[m_sessionid] = null;
            }
            m_lock[m_sessionid] = lock;
            retVal = m_sessionid;
            if (m_sessionid > m_maxsessionid)
            	m_maxsessionid = m_sessionid; 
            //
            // Set next session; when this one took the last free slot, the next connect finds the table full
            //
            SetNextSessionId();
            // Started only after the slot is filled, because run reads its lock from the table as
            // soon as it begins.
            aThread.start();
		}
		return retVal;

    }

	public Result GetDocGroupList(String aDocId, String aRmId, BlenderRequest aReq)
	{        
        int sid = CheckThreadId(aReq);
        if (sid < 0)
            return SessionsInUse();
        ThreadLock lock = getThreadLock(sid);
        ReportMartAction action = lock.m_currentaction;
		action.m_rmpath = aDocId;
		action.m_rmid = aRmId;
        lock.DoAction(ThreadLock.RM_GET_DOC_GROUPLIST);
        return lock.m_result;
	} 

	public Result  GetDocument(String aDocName, BlenderRequest aReq)
	{     
        int sid = CheckThreadId(aReq);
        if (sid < 0)
            return SessionsInUse();
        ThreadLock lock = getThreadLock(sid);
        ReportMartAction action = lock.m_currentaction;

		action.m_name = aDocName;
		lock.DoAction(ThreadLock.RM_GET_DOCUMENT);
		return lock.m_result;
	}

	public Result  GetUserGroupList(BlenderRequest aReq)
	{
        int sid = CheckThreadId(aReq);
        if (sid < 0)
            return SessionsInUse();
        ThreadLock lock = getThreadLock(sid);
        lock.DoAction(ThreadLock.RM_GET_USER_GROUPLIST);
        return lock.m_result; 
	}

	public Result  GroupRetrieve(Request aPrivildge, BlenderRequest aReq) throws ReportMartException
	{

        int sid = CheckThreadId(aReq);
        if (sid < 0)
            return SessionsInUse();
        ThreadLock lock = getThreadLock(sid);

        lock.DoAction(ThreadLock.RM_GROUPRETRIEVE);
		return lock.m_result;
	}
    
	public Result  ListAllCategories(BlenderRequest aReq)
	{
        int sid = CheckThreadId(aReq);
        if (sid < 0)
            return SessionsInUse();
        ThreadLock lock = getThreadLock(sid);
        lock.DoAction(ThreadLock.RM_LIST_ALL_CATEGORY);
        return lock.m_result;
	} 

	public Result  ListAllDocuments(BlenderRequest aReq)
	{	    
        int sid = CheckThreadId(aReq);
        if (sid < 0)
            return SessionsInUse();
        ThreadLock lock = getThreadLock(sid);
        lock.DoAction(ThreadLock.RM_LIST_ALL_DOCUMENT);
        return lock.m_result;
	}

	public Result  MoveDocument(
		String aCatId,
		String aDocId,
        BlenderRequest aReq)
	{
        int sid = CheckThreadId(aReq);
        if (sid < 0)
            return SessionsInUse();
        ThreadLock lock = getThreadLock(sid);
        ReportMartAction action = lock.m_currentaction;
        
		action.m_rmcategoryid = aCatId;
		action.m_rmid = aDocId;
		lock.DoAction(ThreadLock.RM_MOVE_DOCUMENT);
		return lock.m_result;
	}

	public Result  RegisterDocument(
		String aDocName,
		String aDocFile,
		String aSrcFile,
		String aDesc,
		String aRmId,
		Request aDocGroupList,
		BlenderRequest aReq)
	{
        int sid = CheckThreadId(aReq);
        if (sid < 0)
            return SessionsInUse();
        ThreadLock lock = getThreadLock(sid);
        ReportMartAction action = lock.m_currentaction;
        
		action.m_rmpath = aDocName;
		action.m_rmid = aRmId;
		action.m_name = aDocFile;
		action.m_srcfile = aSrcFile;
		action.m_description = aDesc;
		action.m_grouplist = aDocGroupList.getStringArray();

		// A null group list is only logged; the register action still runs.
		if( action.m_grouplist == null )
		{
			Log.logDebugMessage ("action.m_grouplist == null" );
		}

		lock.DoAction(ThreadLock.RM_REGISTER_DOCUMENT);
		return lock.m_result;
	} 

	public Result RemoveDocument(String aDocName, String aRmId, BlenderRequest aReq)
	{
        int sid = CheckThreadId(aReq);
        if (sid < 0)
            return SessionsInUse();
        ThreadLock lock = getThreadLock(sid);
        ReportMartAction action = lock.m_currentaction;
		action.m_rmpath = aDocName;
		action.m_rmid = aRmId;
		lock.DoAction(ThreadLock.RM_REMOVE_DOCUMENT);
        return lock.m_result;
	}
    
    /**
     * Under the table monitor, finds the worker by name, disconnects and cleans its lock, empties
     * the slot and stops the thread. If that slot was the highest in use, m_maxsessionid steps
     * down to the next occupied slot, e.g. slots 0 and 7 used with 7 removed gives 0, and it
     * becomes -1 when none remain. The monitor is reentrant, so onTimeOut can call this while
     * holding it.
     */
    private void RemoveThread(int aSesId)
    {
        String sesId = Integer.toString(aSesId);
		Thread t = null;
		synchronized (m_lock)
		{
			for (int i=0; i<m_thread.size(); i++)
			{
				t = (java.lang.Thread)m_thread.elementAt(i);
				if (t.getName().equals(sesId))
				{
					m_thread.removeElement(t);

					m_lock[aSesId].disconnect();
					
					// release the session's resources
					m_lock[aSesId].clean();
					m_lock[aSesId] = null;

						//stop the thread
					t.stop();

				}
			}		
			if (aSesId == m_maxsessionid) // We have to change the max session id. 			
			{	
				//
				// Now, it is time to track down which index is 
				// the current maximum of all sessions. 
				//
				while ((m_maxsessionid >= 0) && (m_lock[m_maxsessionid] == null))
					m_maxsessionid --; 
			}
		}

    }

    public Result  ReplaceDocument(
		String aDocName,       
		String aDocFile,
		String aSrcFile,          
		String aRmId,          
		BlenderRequest aReq)
    {
        int sid = CheckThreadId(aReq);
        if (sid < 0)
            return SessionsInUse();
        ThreadLock lock = getThreadLock(sid);
        ReportMartAction action = lock.m_currentaction;
		action.m_rmpath = aDocName;
		action.m_rmid = aRmId;
		action.m_name = aDocFile;
		action.m_srcfile = aSrcFile;
		lock.DoAction(ThreadLock.RM_REPLACE_DOCUMENT);
		return lock.m_result;
    }

    public Result  Rollback(BlenderRequest aReq)
    {
        int sid = CheckThreadId(aReq, 0);
       	if (sid < 0)
        {
            return new Result();
        } 
       
        ThreadLock lock = getThreadLock(sid);
        lock.DoAction(ThreadLock.RM_ROLLBACK);
        return lock.m_result;
    }

    // the answer when a new session is needed and every slot is in use
    private Result SessionsInUse()
    {
        Result retVal = new Result();
        retVal.setErrorCode(ErrorCode.SERVER_ALL_SESSION_IN_USE_ERROR);
        retVal.setStringValue("All available sessions are in use");
        return retVal;
    }

    /**
     * Walks forward from m_sessionid, wrapping to 0 after slot 99, until it reaches an empty slot.
     * Each wrap increments count, so a full table ends the search on the third wrap with
     * m_sessionid at 0 and returns false. Example: slot 98 in use and 99 free stops at 99 and
     * returns true.
     */
    private boolean SetNextSessionId()
    {
		boolean retVal = false;
		synchronized (m_lock)
		{
	        int  count = 0;
	        //
	        // The count limits the search for a free session id
	        // to a few full passes over the table. 
	        // 
	        while ((m_lock[m_sessionid] != null) && (count < 3))
	       	{
	        	m_sessionid ++;
	       		if(m_sessionid >= MaxSessionNum)
	       		{
	       			m_sessionid = 0;
					count ++;
			   	}
		   	}
	        if (count < 3)
			    retVal = true;
			else
			    retVal = false;
		}
		return retVal;
    } 


    public Result  UpdateDocGroupList(
		String aDocName,
		Request aDocGroupList,
		BlenderRequest aReq)
	{
		int sid = CheckThreadId(aReq);
		if (sid < 0)
			return SessionsInUse();
		ThreadLock lock = getThreadLock(sid);
		ReportMartAction action = lock.m_currentaction;
		action.m_rmpath = aDocName;
		action.m_grouplist = aDocGroupList.getStringArray();
		lock.DoAction(ThreadLock.RM_UPDATE_DOC_GROUPLIST);
		return lock.m_result;
	}


	public Result UpdateDocument(
		String aDocName,
		String aDocFile,
		String aSrcFile,
		String aDesc,          // description
		String aRmId,          // rm_Id
		Request aDocGroupList,
		BlenderRequest aReq)
	{
		int sid = CheckThreadId(aReq);
		if (sid < 0)
			return SessionsInUse();
		ThreadLock lock = getThreadLock(sid);
		ReportMartAction action = lock.m_currentaction;
		action.m_rmpath = aDocName;
		action.m_rmid = aRmId;
		action.m_name = aDocFile;
		action.m_srcfile = aSrcFile;
		action.m_description = aDesc;
		action.m_grouplist = aDocGroupList.getStringArray();
				lock.DoAction(ThreadLock.RM_UPDATE_DOCUMENT);
				return lock.m_result;
	}
    
    /**
     * Returns null for an empty slot and throws ArrayIndexOutOfBoundsException for an id outside 0
     * to 99.
     */
    private ThreadLock getThreadLock(int aSesId)
    {
        ThreadLock retVal = null;
        synchronized (m_lock)
        { retVal = m_lock[aSesId]; }
        return retVal;
    }
    

	/**
	 * Opens a temporary session, reads the user's groups and disconnects it, returning null on a
	 * failed connect, a failed group read or any exception.
	 */
	public String[] getUserGroups(String user, String password, int port, String rmHostAddress)
	{
		try
		{
			BlenderRequest breq = new BlenderRequest();
			breq.m_username = user;
			breq.m_password = password;
			breq.m_rmHostAddress = rmHostAddress;
			breq.m_port = port;
			Result result = Connect(breq);
					
			if(result.getErrorCode() != 0)
			{
				// If no session was created, DisConnect finds no matching slot and returns without
				// touching the table.
				breq.m_sessionid = result.getPriviledgeToken();
				DisConnect(breq);
				return null;
			}

			int priv = result.getPriviledgeToken();
			breq.m_sessionid = priv;

			Result usergroups = GetUserGroupList(breq);

			breq.m_sessionid = priv;
			DisConnect(breq);

			if(usergroups.getErrorCode() != 0)
			{
				return null;
			}

			return usergroups.getStringArray();
		}
		catch (Exception e)
		{
			Log.logException(null, e);
			return null;
		}    
	}
    
    
    /**
     * Timer callback: under the table monitor, lowers the lifetime of each occupied slot up to
     * m_maxsessionid and disconnects and removes any slot whose lifetime drops below zero. The
     * loop bound is read again on each pass, so it shrinks when a removal lowers m_maxsessionid.
     */
    public void onTimeOut()
	{
	    ThreadLock lock = null;
		synchronized(m_lock)
		{
	        for(int i = 0; i <=  m_maxsessionid; i++)
	        {
	            if(m_lock[i] != null)
	            {
					lock = m_lock[i];
					m_lock[i].m_lifetime--;
	                if(m_lock[i].m_lifetime < 0)
	                {
						//
						// Disconnect the connection between the system and DB.			 			
						//
	                    lock.DoAction(ThreadLock.RM_DISCONNECT);
	                    RemoveThread(i);
	                }
	            }
	        }  // for
		}  // synchronized
	}
    
	/**
	 * Worker body: finds its slot once from its own thread name and keeps calling Action until it
	 * returns true.
	 */
	public void run()
	{
		ThreadLock lock = getThreadLock(Integer.valueOf(Thread.currentThread().getName()).intValue());
        boolean quit = false;
		do 
		{
            quit = lock.Action();
        } 
        while (!quit);
	}
}
