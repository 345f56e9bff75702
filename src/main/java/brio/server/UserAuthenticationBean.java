/*
 * Implements UserAuthentication without contacting any host: connect does nothing, only host and
 * port are stored, and authenticate checks just that both credentials contain text. The Visibility
 * methods report that no GUI is needed.
 */
package brio.server;

import java.beans.SimpleBeanInfo;
import java.beans.Visibility;

public class UserAuthenticationBean extends SimpleBeanInfo implements UserAuthentication, Visibility {

	private String m_hostName = null;
	private int m_portNum = 0;

	public UserAuthenticationBean() {

	}

	public boolean authenticate(String username, String password) throws CantConnectToHostException {
		// Trimming first makes a blank value such as "  " fail just as null or empty does.
		return username != null && username.trim().length() > 0 && password != null && password.trim().length() > 0;

	}

	public boolean authenticate(String username, String password, String optionStr1, int portNum)	
		throws CantConnectToHostException {
			// Ignores the option string and port and applies only the two-argument check.
			return authenticate(username, password);
	}
	
	public boolean avoidingGui() {
		return true;
	}

	public void connect() throws CantConnectToHostException, HostNotFoundException {
	}

	public void dontUseGui() {
		
	}
	
	public boolean needsGui() {
		return false;
	}
	
	public void okToUseGui() {
		
	}

	public void setHostName(String hname) {
		m_hostName = hname;
	
	}

	public void setOptionStr1(String optionStr1) {

	}

	public void setOptionStr2(String optionStr2) {

	}

	public void setPortNum(int port) {
		m_portNum = port;
	}
}
