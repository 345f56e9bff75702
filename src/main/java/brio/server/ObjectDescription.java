/*
 * Holds an ordered list of typed fields that serves two roles. As a schema, built with
 * setFieldType, each entry carries only a type. As a value list, built with the setField
 * overloads, the overload chosen by the argument's declared type sets both the value and the type.
 * Fields are addressed only by insertion index, so producer and consumer must agree on the order.
 * Getters cast the stored value back, so reading with the wrong getter throws ClassCastException.
 */
package brio.server;

import java.util.Vector;

public class ObjectDescription {
	/**
	 * Type tags that ObjectSerialization switches on to decide how each field is written and read.
	 */
	public static final int INTEGER_TYPE = 1;
	public static final int LONG_TYPE = 2;
	public static final int FLOAT_TYPE = 3;
	public static final int DOUBLE_TYPE = 4;
	public static final int STRING_TYPE = 5;
	public static final int BYTEBLOB_TYPE = 6;
	public static final int OBJECT_TYPE = 7;
	public static final int STRINGARRAY_TYPE = 8;
	public static final int OBJECTARRAY_TYPE = 9;

	private Vector m_fields = null;

	public ObjectDescription() {
		m_fields = new Vector();

	}

	/**
	 * Every getter looks up the entry at index, which throws ArrayIndexOutOfBoundsException at or
	 * past totalFields(), and then casts the stored value.
	 */
	public ByteBlob getByteBlob(int index) {
		ObjectField objField = (ObjectField) m_fields.elementAt(index);
		return objField.getByteBlob();
	}

	public double getDouble(int index) {
		ObjectField objField = (ObjectField) m_fields.elementAt(index);
		return objField.getDouble();
	}

	public int getFieldType(int index) {
		ObjectField objField = (ObjectField) m_fields.elementAt(index);
		return objField.getType();
	}

	public float getFloat(int index) {
		ObjectField objField = (ObjectField) m_fields.elementAt(index);
		return objField.getFloat();
	}

	/**
	 * A schema-only entry from setFieldType holds a null value, so unboxing it here throws
	 * NullPointerException.
	 */
	public int getInt(int index) {
		ObjectField objField = (ObjectField) m_fields.elementAt(index);
		return objField.getInt();
	}

	public long getLong(int index) {

		ObjectField objField = (ObjectField) m_fields.elementAt(index);
		return objField.getLong();
	}

	public Object getObject(int index) {
		ObjectField objField = (ObjectField) m_fields.elementAt(index);
		return objField.getObject();
	}

	public Object[] getObjectArray(int index) {
		ObjectField objField = (ObjectField) m_fields.elementAt(index);
		return objField.getObjectArray();
	}

	public String getString(int index) {
		ObjectField objField = (ObjectField) m_fields.elementAt(index);
		return objField.getString();
	}

	public String[] getStringArray(int index) {
		ObjectField objField = (ObjectField) m_fields.elementAt(index);
		return objField.getStringArray();
	}

	/**
	 * The constructor already creates the vector, so this allocates only when m_fields is null.
	 */
	public void initialize() {
		if (m_fields == null) {
			m_fields = new Vector();
		}
	}

	/**
	 * Shifts every remaining index down by one; on an empty list removeElementAt throws
	 * ArrayIndexOutOfBoundsException.
	 */
	public void removeFirstField() {
		m_fields.removeElementAt(0);
	}

	public void setField(double field) {
		ObjectField objField = new ObjectField();
		objField.set(field);
		m_fields.addElement(objField);
	}

	public void setField(float field) {
		ObjectField objField = new ObjectField();
		objField.set(field);
		m_fields.addElement(objField);
	}

	public void setField(int field) {
		ObjectField objField = new ObjectField();
		objField.set(field);
		m_fields.addElement(objField);
	}

	public void setField(long field) {
		ObjectField objField = new ObjectField();
		objField.set(field);
		m_fields.addElement(objField);
	}

	public void setField(ByteBlob field) {
		ObjectField objField = new ObjectField();
		objField.set(field);
		m_fields.addElement(objField);
	}

	/**
	 * Any argument whose declared type is Object lands here and is tagged OBJECT_TYPE, even if at
	 * run time it is a String or an array.
	 */
	public void setField(Object field) {
		ObjectField objField = new ObjectField();
		objField.set(field);
		m_fields.addElement(objField);
	}

	public void setField(String field) {
		ObjectField objField = new ObjectField();
		objField.set(field);
		m_fields.addElement(objField);
	}

	public void setField(Object[] field) {
		ObjectField objField = new ObjectField();
		objField.set(field);
		m_fields.addElement(objField);
	}

	/**
	 * String[] is more specific than Object[] and Object, so a String[] variable, even a null one,
	 * is tagged STRINGARRAY_TYPE.
	 */
	public void setField(String[] field) {
		ObjectField objField = new ObjectField();
		objField.set(field);
		m_fields.addElement(objField);
	}

	/**
	 * Adds an entry that has a type but no value, as describeObject schemas need.
	 */
	public void setFieldType(int fieldType) {
		ObjectField objField = new ObjectField();
		objField.setType(fieldType);
		m_fields.addElement(objField);
	}

	public int totalFields() {
		return m_fields.size();
	}

	/**
	 * Pairs one value with its type tag. The tag comes from the set overload or from setType and
	 * is never inferred from the value.
	 */
	class ObjectField {
		private int m_fieldType;
		private Object m_field;
		private byte[] m_byteBlob;

		public ObjectField() {

		}

		public ByteBlob getByteBlob() {
			return (ByteBlob) m_field;
		}

		public double getDouble() {
			return ((Double) m_field).doubleValue();
		}

		public float getFloat() {
			// set(float) stores a Float, set(double) a Double
			return ((Number) m_field).floatValue();
		}

		public int getInt() {
			return ((Integer) m_field).intValue();
		}

		public long getLong() {
			return ((Long) m_field).longValue();
		}

		public Object getObject() {
			return m_field;
		}

		public Object[] getObjectArray() {
			return (Object[]) m_field;
		}

		public String getString() {
			return (String) m_field;
		}

		public String[] getStringArray() {
			return (String[]) m_field;
		}

		public int getType() {
			return m_fieldType;
		}

		/**
		 * Each primitive set boxes its value, so every kind of field shares the single Object
		 * slot.
		 */
		public void set(double value) {
			m_field = new Double(value);
			m_fieldType = DOUBLE_TYPE;
		}

		public void set(float value) {
			m_field = new Float(value);
			m_fieldType = FLOAT_TYPE;
		}

		public void set(int value) {
			m_field = new Integer(value);
			m_fieldType = INTEGER_TYPE;
		}

		public void set(long value) {
			m_field = new Long(value);
			m_fieldType = LONG_TYPE;
		}

		public void set(ByteBlob byteBlob) {
			m_field = byteBlob;
			m_fieldType = BYTEBLOB_TYPE;
		}

		public void set(Object value) {
			m_field = value;
			m_fieldType = OBJECT_TYPE;
		}

		public void set(String value) {
			m_field = value;
			m_fieldType = STRING_TYPE;
		}

		public void set(Object[] value) {
			m_field = value;
			m_fieldType = OBJECTARRAY_TYPE;
		}

		public void set(String[] value) {
			m_field = value;
			m_fieldType = STRINGARRAY_TYPE;
		}

		public void setType(int type) {
			m_fieldType = type;
		}

	}

}
