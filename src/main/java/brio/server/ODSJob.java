/*
 * Holds the settings of one job as plain fields and converts them to and from an ObjectDescription
 * so ObjectSerialization can store and rebuild it. describeObject lists the 23 field types,
 * getMembers appends the current values, and setMembers reads them back by position. All three
 * must keep the same order and count, because nothing ties a value to its field except its index.
 */
package brio.server;

public class ODSJob implements MemberAccessor {
	private int m_jobId = -1;
	private String m_creatorStr = null;
	private String m_catalogStr = null;
	private String m_objectStr = null;
	private int m_storeJobOnDisk = 0;
	private String m_bcsURL = null;
	private String m_jobStorageDirectory = null;
	private String[] m_passID = null;
	private String[] m_passName = null;
	private String[] m_actionID = null;
	private String[] m_jobAction = null;

	private String m_catalogUpdateSQL = null;
	private String m_userId = null;
	private int m_updateActions = 0;
	private int m_updateDocument = 0;
	private int m_arraySize = 0;
	private String[] m_parameter1 = null;
	private String[] m_parameter2 = null;
	private String[] m_parameter3 = null;
	private String[] m_parameter4 = null;
	private String[] m_parameter5 = null;
	private String m_username = null;
	private String m_password = null;

	/**
	 * Schema only: each setFieldType adds an entry with a type and no value, and the deserializer
	 * reads field n according to entry n, e.g. index 4 is INTEGER_TYPE for m_storeJobOnDisk.
	 * Adding a member means inserting its type here at the same position it takes in getMembers
	 * and setMembers.
	 */
	public ObjectDescription describeObject() {
		ObjectDescription objDes = new ObjectDescription();

		objDes.setFieldType(ObjectDescription.INTEGER_TYPE);
		objDes.setFieldType(ObjectDescription.STRING_TYPE);
		objDes.setFieldType(ObjectDescription.STRING_TYPE);
		objDes.setFieldType(ObjectDescription.STRING_TYPE);
		objDes.setFieldType(ObjectDescription.INTEGER_TYPE);
		objDes.setFieldType(ObjectDescription.STRING_TYPE);
		objDes.setFieldType(ObjectDescription.STRING_TYPE);
		objDes.setFieldType(ObjectDescription.STRINGARRAY_TYPE);
		objDes.setFieldType(ObjectDescription.STRINGARRAY_TYPE);
		objDes.setFieldType(ObjectDescription.STRINGARRAY_TYPE);
		objDes.setFieldType(ObjectDescription.STRINGARRAY_TYPE);
		objDes.setFieldType(ObjectDescription.STRING_TYPE);
		objDes.setFieldType(ObjectDescription.STRING_TYPE);
		objDes.setFieldType(ObjectDescription.INTEGER_TYPE);
		objDes.setFieldType(ObjectDescription.INTEGER_TYPE);
		objDes.setFieldType(ObjectDescription.INTEGER_TYPE);
		objDes.setFieldType(ObjectDescription.STRINGARRAY_TYPE);
		objDes.setFieldType(ObjectDescription.STRINGARRAY_TYPE);
		objDes.setFieldType(ObjectDescription.STRINGARRAY_TYPE);
		objDes.setFieldType(ObjectDescription.STRINGARRAY_TYPE);
		objDes.setFieldType(ObjectDescription.STRINGARRAY_TYPE);
		objDes.setFieldType(ObjectDescription.STRING_TYPE);
		objDes.setFieldType(ObjectDescription.STRING_TYPE);
		return objDes;
	}

	/**
	 * The overload chosen by each field's declared type sets the entry's type tag, so a null
	 * String still records STRING_TYPE and a null String[] records STRINGARRAY_TYPE. doSerialize
	 * writes each entry according to these tags, so they must match describeObject.
	 */
	public ObjectDescription getMembers() {
		ObjectDescription objDes = new ObjectDescription();

		objDes.setField(m_jobId);
		objDes.setField(m_creatorStr);
		objDes.setField(m_catalogStr);
		objDes.setField(m_objectStr);
		objDes.setField(m_storeJobOnDisk);
		objDes.setField(m_bcsURL);
		objDes.setField(m_jobStorageDirectory);
		objDes.setField(m_passID);
		objDes.setField(m_passName);
		objDes.setField(m_actionID);
		objDes.setField(m_jobAction);
		objDes.setField(m_catalogUpdateSQL);
		objDes.setField(m_userId);
		objDes.setField(m_updateActions);
		objDes.setField(m_updateDocument);
		objDes.setField(m_arraySize);
		objDes.setField(m_parameter1);
		objDes.setField(m_parameter2);
		objDes.setField(m_parameter3);
		objDes.setField(m_parameter4);
		objDes.setField(m_parameter5);
		objDes.setField(m_username);
		objDes.setField(m_password);

		return objDes;
	}

	/**
	 * i runs from 0 to 22 in step with getMembers. A description with fewer entries makes
	 * elementAt throw, and a getter whose stored value has another class throws
	 * ClassCastException.
	 */
	public void setMembers(ObjectDescription objDes) {
		int i = 0;

		m_jobId = objDes.getInt(i++);
		m_creatorStr = objDes.getString(i++);
		m_catalogStr = objDes.getString(i++);
		m_objectStr = objDes.getString(i++);
		m_storeJobOnDisk = objDes.getInt(i++);
		m_bcsURL = objDes.getString(i++);
		m_jobStorageDirectory = objDes.getString(i++);
		m_passID = objDes.getStringArray(i++);
		m_passName = objDes.getStringArray(i++);
		m_actionID = objDes.getStringArray(i++);
		m_jobAction = objDes.getStringArray(i++);
		m_catalogUpdateSQL = objDes.getString(i++);

		m_userId = objDes.getString(i++);
		m_updateActions = objDes.getInt(i++);
		m_updateDocument = objDes.getInt(i++);
		m_arraySize = objDes.getInt(i++);
		m_parameter1 = objDes.getStringArray(i++);
		m_parameter2 = objDes.getStringArray(i++);
		m_parameter3 = objDes.getStringArray(i++);
		m_parameter4 = objDes.getStringArray(i++);
		m_parameter5 = objDes.getStringArray(i++);
		m_username = objDes.getString(i++);
		m_password = objDes.getString(i++);

	}
}
