package com.garsaza.rm;

import java.io.PrintStream;
import java.util.Iterator;
import java.util.Properties;
import java.util.TreeSet;

// A stand-in for the repository library's base of every stored thing. It keeps the thing's id
// and its fields in m_props, which for categories and documents is the content of their file
// <repository folder>/objects/<id>.properties, and writes them as one XML element.

public class RMBase {
	ObjectID m_id;
	Properties m_props = new Properties();
	Repository m_repository;

	public ObjectID getObjectID() {
		return m_id;
	}

	public void toXML(PrintStream out) {
		out.print("<" + getClass().getSimpleName() + " id=\"" + m_id + "\"");
		for (Iterator i = new TreeSet(m_props.stringPropertyNames()).iterator(); i.hasNext();) {
			String key = (String) i.next();
			out.print(" " + key + "=\"" + m_props.getProperty(key).replace("&", "&amp;")
					.replace("<", "&lt;").replace("\"", "&quot;") + "\"");
		}
		out.println("/>");
	}
}
