/*
 * Wraps a single int for the MemberAccessor interface: describeObject declares one integer field,
 * getMembers packs the current value into a description, and setMembers reads it back.
 */
package brio.server;

public final class UlongObject implements MemberAccessor {  
	private int m_value = 0;

	public UlongObject() {

	}

	public UlongObject(int value) {
		m_value = value;
	}

	public ObjectDescription describeObject() {
		ObjectDescription result = new ObjectDescription();
		result.setFieldType(ObjectDescription.INTEGER_TYPE);
		return result;
	}

	public ObjectDescription getMembers() {
		ObjectDescription result = new ObjectDescription();
		result.setField(m_value);
		return result;
	}

	public int getValue() {
		return m_value;
	}

	public void setMembers(ObjectDescription description) {
		// Reads index 0, the one field that getMembers writes, so a round trip returns the same
		// value.
		m_value = description.getInt(0);
	}
}
