package com.garsaza.rm;

// A stand-in for the repository library's category: a stored object of type "Category" whose
// children are the objects whose "parent" key names its id.

public class Category extends BaseObject {
	public QueryVector getChildren() throws ReportMartException {
		return m_repository.children(m_id.toString());
	}
}
