/*
 * Keeps created objects in a two-level table that maps class name to object name to descriptor,
 * and hands them out again by class or by name. Each constructor call publishes the new instance
 * through the static accessor, which ObjectSerialization uses to find a shared
 * MemoryPageBufferManager. Every table read and write synchronizes on m_classTable.
 */
package brio.server;

import java.util.Enumeration;
import java.util.Hashtable;

public class ObjectRepositoryImpl implements ObjectRepository {

	private Hashtable m_classTable = null;
	private static ObjectRepository s_objectRepository = null;

	class InstanceDescriptor {
		public String m_objectName = null;
		public String m_className = null;
		public Object m_object = null;
		public LockMode m_lockMode = null;
	}


	public ObjectRepositoryImpl() {
		m_classTable = new Hashtable();
		s_objectRepository = this;
	}

	/**
	 * Returns whichever descriptor the inner table's enumeration yields first. Hashtable order is
	 * unspecified, so when a class has several instances the choice is arbitrary. Returns null
	 * when the class has no entry.
	 */
	public Object getAnInstance(String className, LockMode lockMode) {
		synchronized (m_classTable) {
			Hashtable h = (Hashtable) m_classTable.get(className);
			if (h != null) {
				Enumeration e = h.elements();
				while (e.hasMoreElements()) {
					InstanceDescriptor d = (InstanceDescriptor) (e.nextElement());
					return d.m_object;
				}
				return null;
			} else {
				return null;
			}
		}
	}

	public Object getInstance(String objectName, String className, LockMode lockMode) {
		synchronized (m_classTable) {
			Hashtable h = (Hashtable) m_classTable.get(className);
			if (h != null) {
				InstanceDescriptor d = (InstanceDescriptor) h.get(objectName);
				if (d == null) {
					return null;
				} else {
					return d.m_object;
				}
			} else {
				return null;
			}
		}
	}

	public static ObjectRepository getObjectRepository() {
		return s_objectRepository;
	}

	/**
	 * The object name is the instance's toString(), so two instances with equal strings share a
	 * key and the later put replaces the earlier descriptor. Any failure to load or instantiate
	 * the class returns null. Creation happens outside the lock, and only the table update is
	 * synchronized.
	 */
	public Object newInstance(
			String className, LockMode lockMode) {
		try {
			Object o = Class
					.forName(
							className)
					.newInstance();
			// the instance's toString() serves as its object name
			String objectName = o.toString();

			InstanceDescriptor d = new InstanceDescriptor();
			d.m_className = className;
			d.m_objectName = objectName;
			d.m_object = o;

			synchronized (
					m_classTable) {
				Hashtable h =
						(Hashtable) m_classTable.get(
								className);
				if (h == null) {
					h = new Hashtable();
					m_classTable.put(
							className,
							h);
				}
				h.put(objectName, d);
			}
			return o;
		} catch (Exception e) {
			return null;
		}
	}

	/**
	 * Returns null for an unknown class; otherwise returns the names in the enumeration's order.
	 */
	public String[] queryObjectNames(String className) {
		synchronized (m_classTable) {
			Hashtable h = (Hashtable) m_classTable.get(className);
			if (h != null) {
				int size = h.size();
				if (size == 0) {
					return null;
				} else {
					String[] names = new String[size];
					Enumeration e = h.elements();
					int pos = 0;
					while (e.hasMoreElements()) {
						InstanceDescriptor d = (InstanceDescriptor) (e.nextElement());
						names[pos++] = d.m_objectName;
					}
					return names;
				}
			} else {
				return null;
			}
		}
	}
}
