package com.garsaza.rm;

import java.util.Enumeration;
import java.util.Properties;

// A stand-in for the repository library's stored object (category or document). Its file
// <repository folder>/objects/<id>.properties keeps "type", "name", "parent" (the parent's id,
// none for the root), "owner", "group", "permissions" (nine bits), "description", "file" (client
// file name) and each custom property as "custom.<key>". Changes are written by update().

public class BaseObject extends ReportMartEntity {
	private static final String CUSTOM = "custom.";

	public Permissions getPermissions() {
		return new Permissions(m_props.getProperty("permissions", ""));
	}

	public String getOwner() {
		return m_props.getProperty("owner");
	}

	public String getPath() throws ReportMartException {
		Category parent = getParentCategory();
		if (parent == null)
			return "/";
		String path = parent.getPath();
		return (path.equals("/") ? "" : path) + "/" + getName();
	}

	public Category getParentCategory() throws ReportMartException {
		ObjectID id = getParentObjectID();
		return id == null ? null : (Category) m_repository.getObjectByID(id);
	}

	public ObjectID getParentObjectID() {
		String id = m_props.getProperty("parent");
		return id == null ? null : new ObjectID(id);
	}

	public void setCustomProperties(Properties properties) throws ReportMartException {
		for (Enumeration e = properties.keys(); e.hasMoreElements();) {
			String key = (String) e.nextElement();
			setCustomPropertyValue(key, properties.getProperty(key));
		}
	}

	public String getCustomPropertyValue(String key) throws ReportMartException {
		return m_props.getProperty(CUSTOM + key);
	}

	public void setCustomPropertyValue(String key, String value) throws ReportMartException {
		if (value == null)
			m_props.remove(CUSTOM + key);
		else
			m_props.setProperty(CUSTOM + key, value);
	}

	public ObjectType getObjectType() {
		return new ObjectType(m_props.getProperty("type"));
	}

	public void update() throws ReportMartException {
		m_repository.update(this);
	}
}
