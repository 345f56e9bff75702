package com.garsaza.rm;

// A stand-in for the repository library's group. It keeps only the name; the groups are those
// named in the users file (<repository folder>/users).

public class Group extends ReportMartEntity {
	Group(String name) {
		m_id = new ObjectID("group:" + name);
		setName(name);
	}
}
