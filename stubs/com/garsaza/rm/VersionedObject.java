package com.garsaza.rm;

// A stand-in for the repository library's document with content: it keeps the client file name
// under "file"; the content is <repository folder>/objects/<id>.content. A move is written at once.

public class VersionedObject extends BaseObject {
	public void move(Category category) throws ReportMartException {
		m_repository.move(this, category);
	}

	public String getClientFileName() {
		return m_props.getProperty("file");
	}
}
