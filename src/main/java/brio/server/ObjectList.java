/*
 * Wraps one Object[] as a MemberAccessor with a single OBJECTARRAY_TYPE field, so a whole array
 * can pass through ObjectSerialization; setMembers reads it back from index 0.
 */
package brio.server;

public final class ObjectList implements MemberAccessor {
	private Object[] m_objectArray = null;

	public ObjectDescription describeObject() {

		ObjectDescription objDesc = new ObjectDescription();
		objDesc.setFieldType(ObjectDescription.OBJECTARRAY_TYPE);

		return objDesc;
	}

	public ObjectDescription getMembers()

	{
		ObjectDescription objDesc = new ObjectDescription();
		objDesc.setField(m_objectArray);
		return objDesc;
	}

	public Object[] getObjectArray() {
		return m_objectArray;
	}

	public void setMembers(ObjectDescription obj) {
		m_objectArray = obj.getObjectArray(0);
	}

	public void setObjectArray(Object[] value) {
		m_objectArray = value;
	}

}
