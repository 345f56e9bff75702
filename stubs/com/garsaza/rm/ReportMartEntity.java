package com.garsaza.rm;

// A stand-in for the repository library's named entity (category, document, user, group). It
// keeps name, description and group name under the keys "name", "description" and "group" of
// m_props. Only categories and documents can be written back (BaseObject.update); users and
// groups are read from the users file.

public class ReportMartEntity extends RMBase {
	public String getName() {
		return m_props.getProperty("name");
	}

	public void setName(String name) {
		m_props.setProperty("name", name);
	}

	public String getDescription() {
		return m_props.getProperty("description", "");
	}

	public void setDescription(String description) {
		m_props.setProperty("description", description);
	}

	public Group getGroup() {
		String name = m_props.getProperty("group", "");
		return name.length() == 0 ? null : new Group(name);
	}

	public void update() throws ReportMartException {
		throw new ReportMartException(getName() + " is kept in the users file and cannot be updated");
	}
}
