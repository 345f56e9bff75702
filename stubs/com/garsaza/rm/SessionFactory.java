package com.garsaza.rm;

import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.net.UnknownHostException;

// A stand-in for the repository library's session factory. There is no repository server: the
// repository is the folder on this machine named by the system property com.garsaza.rm.dir
// (see Repository). The host must resolve to this machine (else 3001); the port is not used.
// Account and password are checked against the users file of that folder (else 1008).

public class SessionFactory {
	public static Session getInstance(String account, String pwd, String host, int port)
			throws ReportMartException {
		try {
			InetAddress address = InetAddress.getByName(host);
			if (!address.isLoopbackAddress() && NetworkInterface.getByInetAddress(address) == null)
				throw new UnknownReportMartException(host + " is not this machine, which keeps the repository");
		} catch (UnknownHostException e) {
			throw new UnknownReportMartException("Unknown host " + host);
		} catch (SocketException e) {
			throw new UnknownReportMartException(host + ": " + e.getMessage());
		}
		return getInstance(account, pwd);
	}

	public static Session getInstance(String account, String pwd) throws ReportMartException {
		String[][] users = Repository.users();
		for (int i = 0; i < users.length; i++)
			if (users[i][0].equals(account) && users[i][1].equals(pwd))
				return new Session(account);
		throw new UserValidationException("Invalid user name or password for " + account);
	}
}
