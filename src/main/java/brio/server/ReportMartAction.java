/*
 * Holds the public fields that describe one report action. commit later writes the attached
 * DataObject back only for the action codes its switch handles.
 */
package brio.server;

import com.garsaza.rm.DataObject;
import com.garsaza.rm.ReportMartException;

class ReportMartAction
{
	public int m_action = -1;
	public String m_rmpath = null;
	public String m_rmcategoryid = null;
	public String m_rmid = null;
	public String m_name = null;
	public String m_srcfile = null;
	public String m_description = null;
	public String[] m_grouplist = null;
	public DataObject m_dataobj = null;
	public String m_user = null;
	public String m_group = null;

	ReportMartAction()
	{
	}

	/**
	 * Copies every field except m_user and m_group, which stay null in the copy. The m_grouplist
	 * array and m_dataobj are shared by reference, so changes through either action show in both.
	 */
	ReportMartAction(ReportMartAction rmaction)
	{
		m_action = rmaction.m_action;
		m_rmpath = rmaction.m_rmpath;
		m_rmcategoryid = rmaction.m_rmcategoryid;
		m_rmid = rmaction.m_rmid;
		m_name = rmaction.m_name;
		m_srcfile = rmaction.m_srcfile;
		m_description = rmaction.m_description;
		m_grouplist = rmaction.m_grouplist;
		m_dataobj = rmaction.m_dataobj;
	}

	public void commit() throws ReportMartException
	{
		// Only actions 4 and 5 write anything; every other value, including the default -1, does
		// nothing.
		switch (m_action)
		{
			case ThreadLock.RM_UPDATE_DOCUMENT:
			case ThreadLock.RM_REPLACE_DOCUMENT:
			{
				// m_dataobj must be non-null for these two action codes, or commit throws before
				// update runs.
				m_dataobj.setName(m_dataobj.getName());
				m_dataobj.update();
				break;
			}
		}
	}
}
