package com.garsaza.rm;

// A stand-in for the repository library's (com.garsaza.rm) checked exception: a code and a
// message. The stand-in uses 3000 for a general repository error, 3001 for a host it cannot
// reach and 1008 for a bad account or password, the codes of brio.server.ErrorCode.

public class ReportMartException extends Exception {
	private int m_code;

	public ReportMartException(int code, String message) {
		super(message);
		m_code = code;
	}

	public ReportMartException(String message) {
		this(3000, message);
	}

	public int getCode() {
		return m_code;
	}
}
