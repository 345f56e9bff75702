package com.garsaza.rm;

// A stand-in for the repository library's object id. It keeps the id as text: for categories
// and documents it is the base name of the object's file in <repository folder>/objects.

public class ObjectID {
	private String m_id;

	public ObjectID(String id) {
		m_id = id;
	}

	public String toString() {
		return m_id;
	}
}
