package com.garsaza.rm;

import java.util.TreeSet;

// A stand-in for the repository library's query object: name search below a category and the
// list of all groups, both read from the repository folder at the time of the call.

public class Query {
	// Finds the objects of the type with exactly this name anywhere below the category. The
	// callers pass false for both options, and the stand-in knows no other form.
	public QueryVector nameSearch(Category category, String name, ObjectType type,
			boolean option1, boolean option2) throws ReportMartException {
		QueryVector hits = new QueryVector();
		QueryVector qv = category.getChildren();
		for (int i = 0; i < qv.size(); i++) {
			BaseObject o = (BaseObject) qv.elementAt(i);
			if (name.equals(o.getName()) && type.m_name.equals(o.getObjectType().m_name))
				hits.addElement(o);
			if (o instanceof Category)
				hits.addAll(nameSearch((Category) o, name, type, option1, option2));
		}
		return hits;
	}

	public QueryVector getGroups() throws ReportMartException {
		TreeSet names = new TreeSet();
		String[][] users = Repository.users();
		for (int i = 0; i < users.length; i++)
			names.addAll(java.util.Arrays.asList(Repository.groups(users[i][2])));
		QueryVector qv = new QueryVector();
		for (Object name : names)
			qv.addElement(new Group((String) name));
		return qv;
	}
}
