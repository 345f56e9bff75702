package com.garsaza.rm;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.util.Date;

// A stand-in for the repository library's session of one account. It keeps the account (the
// owner of the documents it loads) and its Repository; writeMessage appends a line to
// <repository folder>/messages.log.

public class Session {
	String m_account;
	private Repository m_repository;

	Session(String account) throws ReportMartException {
		m_account = account;
		m_repository = new Repository(this);
	}

	public Repository getRepository() throws ReportMartException {
		if (m_repository == null)
			throw new ReportMartException("The session is closed");
		return m_repository;
	}

	public void close() throws ReportMartException {
		m_repository = null;
	}

	public void writeMessage(int level, String message) throws IOException {
		FileWriter w = new FileWriter(new File(Repository.folder(), "messages.log"), true);
		try {
			w.write(new Date() + " " + m_account + " (" + level + "): " + message + System.lineSeparator());
		} finally {
			w.close();
		}
	}
}
