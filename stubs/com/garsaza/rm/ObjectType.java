package com.garsaza.rm;

// A stand-in for the repository library's object type. It keeps the type's name, which is the
// "type" key of an object's file in <repository folder>/objects ("Category" for a category).

public class ObjectType {
	static final String BRIO = "BrioQuery";
	static final String CATEGORY = "Category";
	String m_name;

	ObjectType(String name) {
		m_name = name;
	}

	public static ObjectType getBrio(Session session) throws ReportMartException {
		session.getRepository();
		return new ObjectType(BRIO);
	}

	public boolean isBrio() {
		return BRIO.equals(m_name);
	}
}
