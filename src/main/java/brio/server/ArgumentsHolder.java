/*
 * Bundles a method name, a user name, four untyped arguments and a GUI-mode retry flag into one
 * object whose public fields the constructor fills once and callers may reassign.
 */
package brio.server;

class ArgumentsHolder
	{
	public String m_methodName = null;
	public String m_username = null;
	/**
	 * Each slot is typed Object and holds exactly what the constructor received, null included, so
	 * readers must cast back to the type that was stored.
	 */
	public Object m_arg1 = null;
	public Object m_arg2 = null;
	public Object m_arg3 = null;
	public Object m_arg4 = null;
	public boolean m_retryWithGUIMode = false;
	
	public ArgumentsHolder(String methodName,
	                       String username,
	                       Object arg1, Object arg2, Object arg3, Object arg4,
	                       boolean retryWithGUIMode)
		{
		m_methodName = methodName;
		m_username = username;
		m_arg1 = arg1;
		m_arg2 = arg2;
		m_arg3 = arg3;
		m_arg4 = arg4;
		m_retryWithGUIMode = retryWithGUIMode;
		}
	}
