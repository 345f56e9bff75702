package com.garsaza.rm;

// A stand-in for the repository library's user. It keeps the name and the group names of the
// user's line in the users file (<repository folder>/users).

public class User extends ReportMartEntity {
	private String[] m_groups;

	User(String name, String[] groups) {
		m_id = new ObjectID("user:" + name);
		setName(name);
		m_groups = groups;
	}

	public boolean isMemberOf(Group group) {
		for (int i = 0; group != null && i < m_groups.length; i++)
			if (m_groups[i].equals(group.getName()))
				return true;
		return false;
	}

	public QueryVector getGroups() {
		QueryVector qv = new QueryVector();
		for (int i = 0; i < m_groups.length; i++)
			qv.addElement(new Group(m_groups[i]));
		return qv;
	}
}
