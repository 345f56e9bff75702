package com.garsaza.rm;

// A stand-in for the repository library's exception for a repository host that cannot be
// reached (here: a host name that does not resolve, or one that is not this machine). Code 3001.

public class UnknownReportMartException extends ReportMartException {
	public UnknownReportMartException(String message) {
		super(3001, message);
	}
}
