/*
 * Defines an authentication contract: setters supply host, port and two option strings, connect
 * reaches the host, and authenticate checks a credential pair.
 */
package brio.server;

public interface UserAuthentication {
    boolean authenticate(String usernameOrDomain, String passwordOrRoleType)
	    throws CantConnectToHostException;

    void connect() throws HostNotFoundException, CantConnectToHostException;

    void setHostName(String hname);

    void setOptionStr1(String optionStr1);

    void setOptionStr2(String optionStr2);

    void setPortNum(int port);
}
